/*
 * Migrates a v1 H2 recipe database to the v2 schema through static steps. Each step runs an SQL
 * script through H2's RunScript on one shared Connection. Recipes are first snapshotted into
 * RECIPES_V1 and their v1 columns dropped. Each old row is then rebuilt as a RecipeContent, stored
 * as JSON in the new CONTENT column, and hashed into MD5_HASH. Menu rows become MEALS_RECIPES
 * rows, and picture files are renamed on disk to their entity UUID. The steps depend on each
 * other's renamed columns and new tables, so the calling order matters.
 */
package com.teltevio.clientcore.updater;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.AppEvents;
import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.commons.items.IngredientList;
import com.teltevio.commons.items.InstructionsList;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeContent;
import com.teltevio.commons.items.TimesList;
import com.teltevio.commons.items.XMLIngredients;
import com.teltevio.commons.items.XMLInstructions;
import com.teltevio.commons.utils.JSon;
import com.teltevio.commons.utils.RecipeMD5;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.h2.tools.RunScript;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class V2MigrationScripts {

    /**
     * Removes the v1 delete triggers by name. IF EXISTS turns each statement into a no-op when
     * that trigger is absent, so the script succeeds on databases missing some of them.
     */
    static void dropTriggers(Connection con) throws Exception {
        String script = "DROP TRIGGER IF EXISTS REGISTER_DELETED_MEALS;" +
                "DROP TRIGGER IF EXISTS REGISTER_DELETED_CALENDAR_NOTES;" +
                "DROP TRIGGER IF EXISTS REGISTER_DELETED_MEALS_RECIPES;" +
                "DROP TRIGGER IF EXISTS REGISTER_DELETED_RECIPE_PICTURES;" +
                "DROP TRIGGER IF EXISTS REGISTER_DELETED_RECIPES;" +
                "DROP TRIGGER IF EXISTS REGISTER_DELETED_TAGS;" +
                "DROP TRIGGER IF EXISTS REGISTER_DELETED_FOLDERS;";
        RunScript.execute(con, new StringReader(script));
    }

    /**
     * Attaches DeletedEntitiesTrigger after every row delete and UpdateLocalChangeTrigger before
     * every insert and update on each synced table. Every table named here must already exist,
     * including JSON_ITEMS, GROCERY_LIST_ITEMS, MEALS_RECIPES, CALENDAR_NOTES and
     * DELETED_ENTITIES. This means it can only run after createJsonStore, updateGroceryList,
     * createCalendarTables and alterTablesBeforeRecipesConversion.
     */
    static void recreateTriggers(Connection con) throws Exception {
        String script = "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_CALENDAR_NOTES AFTER DELETE ON PUBLIC.CALENDAR_NOTES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_MEALS_RECIPES AFTER DELETE ON PUBLIC.MEALS_RECIPES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_RECIPE_PICTURES AFTER DELETE ON PUBLIC.RECIPE_PICTURES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_RECIPES AFTER DELETE ON PUBLIC.RECIPES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_TAGS AFTER DELETE ON PUBLIC.TAGS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_FOLDERS AFTER DELETE ON PUBLIC.FOLDERS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_JSON_ITEMS AFTER DELETE ON PUBLIC.JSON_ITEMS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.REGISTER_DELETED_GROCERY_LIST_ITEMS AFTER DELETE ON PUBLIC.GROCERY_LIST_ITEMS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.DeletedEntitiesTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_CALENDAR_NOTES_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.CALENDAR_NOTES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_MEALS_RECIPES_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.MEALS_RECIPES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_RECIPE_PICTURES_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.RECIPE_PICTURES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_RECIPES_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.RECIPES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_TAGS_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.TAGS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_FOLDERS_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.FOLDERS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_JSON_ITEMS_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.JSON_ITEMS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.ON_DELETED_ENTITIES_UPDATED BEFORE INSERT, UPDATE ON PUBLIC.DELETED_ENTITIES FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";\n" +
                "CREATE FORCE TRIGGER PUBLIC.GROCERY_LIST_ITEMS BEFORE INSERT, UPDATE ON PUBLIC.GROCERY_LIST_ITEMS FOR EACH ROW CALL \"com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger\";;";
        RunScript.execute(con, new StringReader(script));
    }


    /**
     * Indexes LOCAL_CHANGE on each synced table. The column exists only once
     * alterTablesBeforeRecipesConversion, convertRecipes and the table-creating methods have run,
     * so this step must follow them.
     */
    static void createLocalChangeIndexs(Connection con) throws Exception {
        String script =
                "CREATE INDEX PUBLIC.CALENDAR_NOTES_LOCAL_CHANGE_NDX ON PUBLIC.CALENDAR_NOTES(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.MEALS_RECIPES_LOCAL_CHANGE_NDX ON PUBLIC.MEALS_RECIPES(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.RECIPE_PICTURES_LOCAL_CHANGE_NDX ON PUBLIC.RECIPE_PICTURES(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.RECIPES_LOCAL_CHANGE_NDX ON PUBLIC.RECIPES(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.TAGS_LOCAL_CHANGE_NDX ON PUBLIC.TAGS(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.FOLDERS_LOCAL_CHANGE_NDX ON PUBLIC.FOLDERS(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.JSON_ITEMS_LOCAL_CHANGE_NDX ON PUBLIC.JSON_ITEMS(LOCAL_CHANGE);\n" +
                        "CREATE INDEX PUBLIC.GROCERY_LIST_ITEMS ON PUBLIC.GROCERY_LIST_ITEMS(LOCAL_CHANGE);";
        RunScript.execute(con, new StringReader(script));
    }

    /**
     * Converts recipes in committed stages, posting opening-progress percentages 31, 35, 40, 45
     * and 75 as it goes. The old values survive only in the RECIPES_V1 copy, which is read row by
     * row to fill CONTENT before the MD5 step. Any failed statement or conversion throws out of
     * this method.
     */
    static void convertRecipes(Connection con) throws Exception {
        long start = System.nanoTime();
        // The copy must be taken before the drops below, since the converter reads portion, times,
        // nutrition, tags, notes, ingredients and instructions from it after they are gone from
        // RECIPES.
        String script = "create table recipes_v1 as select * from recipes;";
        RunScript.execute(con, new StringReader(script));
        con.commit();
        AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(ClientCoreRes.text("openprogress.upgrading"), 31)));
        // CIDRECIPE is made NOT NULL on the copy because the primary key created on it further
        // down requires non-null values. The dropped RECIPES columns are exactly those folded into
        // the JSON content.
        script =
                "alter table recipes_v1 alter cidrecipe set NOT NULL;" +
                        "alter table recipes drop column portionName;" +
                        "alter table recipes drop column prepTime;" +
                        "alter table recipes drop column cookTime;" +
                        "alter table recipes drop column marinadeTime;" +
                        "alter table recipes drop column coolingTime;" +
                        "alter table recipes drop column ingredients;" +
                        "alter table recipes drop column instructions;" +
                        "alter table recipes drop column tags;" +
                        "alter table recipes drop column freeTags;" +
                        "alter table recipes drop column blogged;" +
                        "alter table recipes drop column mainpicturefilename;" +
                        "alter table recipes drop column NUTRITION_DESCRIPTION;" +
                        "alter table recipes drop column nutrition_calories;" +
                        "alter table recipes drop column nutrition_lipides;" +
                        "alter table recipes drop column nutrition_glucides;" +
                        "alter table recipes drop column nutrition_protein;" +
                        "alter table recipes drop column nutrition_cholest;" +
                        "alter table recipes drop column nutrition_fibers;" +
                        "alter table recipes drop column notes;";

        // Elapsed time in milliseconds: nanoseconds divided by 1,000,000 with integer division, so
        // 2,345,678,901 ns prints 2345.
        System.out.println("time to alter table:" + String.valueOf((System.nanoTime() - start) / 1000000L));
        RunScript.execute(con, new StringReader(script));

        con.commit();

        AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(ClientCoreRes.text("openprogress.upgrading"), 35)));
        // The main-picture flag leaves RECIPE_PICTURES; the main picture is recorded instead in
        // RECIPES.ID_MAIN_PIC, which processPicturesNames fills.
        script =
                "alter table recipe_pictures drop column mainpic;";

        // Renaming CIDRECIPE to ID_RECIPE is what the update statement and createCalendarTables'
        // foreign key rely on. The defaults fill every existing row with LOCAL_CHANGE 1 and
        // REVISION -1.
        script +=
                "alter table recipes add id_main_pic VARCHAR(36);" +
                        "alter table recipes add CONTENT LONGVARCHAR(16777215);" +
                        "alter table recipes drop column LOCAL_CHANGE_SINCE_LAST_SYNCH;\n" +
                        "alter table recipes drop column SERVER_UPDATED_ON;\n" +
                        "alter table recipes drop column SERVER_INSERTED_ON;\n" +
                        "alter table recipes alter column formid RENAME TO version;" +
                        "alter table recipes alter column CIDRECIPE RENAME TO ID_RECIPE;" +
                        "alter table recipes alter column CIDFOLDER RENAME TO ID_FOLDER;" +
                        "alter table recipes alter column SYNCH_ENTITY_ID RENAME TO ID_ENTITY;" +
                        "alter table recipes add column LOCAL_CHANGE BIT DEFAULT 1 NOT NULL;\n" +
                        "alter table recipes add column REVISION BIGINT DEFAULT -1 NOT NULL;\n";

        RunScript.execute(con, new StringReader(script));

        con.commit();

        AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(ClientCoreRes.text("openprogress.upgrading"), 40)));

        // The key gives the per-recipe lookup on RECIPES_V1 an index, as that lookup runs once per
        // recipe.
        script = "create primary key recipes_v1_pk ON recipes_v1(cidrecipe);";
        RunScript.execute(con, new StringReader(script));
        con.commit();

        AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(ClientCoreRes.text("openprogress.upgrading"), 45)));

        System.out.println("time to alter table :" + String.valueOf((System.nanoTime() - start) / 1000000L));

        // Both statements are prepared once, reused for every recipe, and closed in the finally
        // block whether or not a conversion throws.
        PreparedStatement getRcpStatement = con.prepareStatement("select * from recipes_v1 where cidrecipe = ?");
        PreparedStatement updateContentStatement = con.prepareStatement("update recipes set content = ? where id_recipe = ?");

        // Closing this statement at the end of the try also closes its result set.
        try (PreparedStatement st = con.prepareStatement("select cidrecipe from recipes_v1")) {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                convertRecipeToV2(getRcpStatement, updateContentStatement, id);
            }
        } finally {
            // Each close sits in its own try so a failure closing the first statement does not
            // skip the second; close errors are printed, not rethrown.
            try {
                getRcpStatement.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                updateContentStatement.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        AppComponents.getAppEventBus().post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(ClientCoreRes.text("openprogress.upgrading"), 75)));

        // Runs only after every CONTENT value is written, because the hash is computed from
        // recipes loaded in their v2 form.
        computeRecipesMD5(con);
    }

    /**
     * Looks up one snapshot row; the primary key on CIDRECIPE means the loop body runs at most
     * once. It maps the row's fields into a RecipeContent, serialises it with JSon, and writes it
     * to the matching RECIPES row. If no snapshot row matches, nothing is written and no error is
     * raised. An update count other than 1 throws, aborting the whole recipe conversion.
     */
    private static void convertRecipeToV2(PreparedStatement getRcpStatement, PreparedStatement updateContentStatement, int id) throws Exception {

        RecipeContent content = new RecipeContent();
        Document.OutputSettings outputsettings = new Document.OutputSettings().prettyPrint(false); //to keep new lines

        getRcpStatement.setInt(1, id);
        ResultSet rs = getRcpStatement.executeQuery();
        while (rs.next()) {
            content.setPortionName(rs.getString("portionName"));
            content.setTags(rs.getString("tags"));
            content.setFreeTags(rs.getString("freeTags"));

            // Notes are cleaned and stored only when non-blank; otherwise the content keeps its
            // default notes.
            String notes = rs.getString("notes");
            if (StringUtils.isNotBlank(notes)) {
                notes = notesCleaner(outputsettings, notes);
                content.setNotes(notes);
            }

            String prepTime = rs.getString("prepTime");
            String cookTime = rs.getString("cookTime");
            String coolingTime = rs.getString("coolingTime");
            String marinadeTime = rs.getString("marinadeTime");
            // The four v1 time strings become one TimesList in the standard prep, cook, marinade,
            // cooling order expected by withStandardTimeFields.
            TimesList times = TimesList.withStandardTimeFields(prepTime, cookTime, marinadeTime, coolingTime);
            content.setTimesList(times);

            content.getNutrition().setNutritionFor(rs.getString("nutrition_description"));
            content.getNutrition().setNutritionCalories(rs.getString("nutrition_calories"));
            content.getNutrition().setNutritionGlucides(rs.getString("nutrition_glucides"));
            content.getNutrition().setNutritionLipides(rs.getString("nutrition_lipides"));
            content.getNutrition().setNutritionFibers(rs.getString("nutrition_fibers"));
            content.getNutrition().setNutritionCholest(rs.getString("nutrition_cholest"));
            // The dropped v1 columns include no sugar or sodium field, so both start as empty
            // strings.
            content.getNutrition().setNutritionSugar("");
            content.getNutrition().setNutritionSodium("");
            content.getNutrition().setNutritionProtein(rs.getString("nutrition_protein"));

            // The v1 INGREDIENTS and INSTRUCTIONS columns hold XML, which is parsed into the list
            // objects stored in the JSON.
            IngredientList ingredientList = XMLIngredients.fromXML(rs.getString("ingredients"));
            InstructionsList instructionsList = XMLInstructions.fromXML(rs.getString("instructions"));
            content.setIngredients(ingredientList);
            content.setInstructions(instructionsList);

            String jsonContent = JSon.toJson(content);

            updateContentStatement.setString(1, jsonContent);
            updateContentStatement.setInt(2, id);
            int nbUpdated = updateContentStatement.executeUpdate();
            if (nbUpdated != 1) {
                throw new Exception("Conversion failed, the following recipe was not updated: " + id);
            }
        }
    }

    /**
     * Turns HTML notes into plain text with line breaks, using "|" as a temporary break marker so
     * tag stripping cannot lose breaks. Existing newlines become "|", br elements get "|"
     * appended, and p and div elements get "|" prepended. All tags are then removed, entities
     * decoded, runs collapsed, and "|" turned back into "\n". For example, "<p>a</p><p>b</p>"
     * becomes "|a|b" after cleaning and "\na\nb" at the end.
     */
    public static String notesCleaner(Document.OutputSettings outputsettings, String notes) {
        notes = StringUtils.replace(notes, "\n", "|");

        Document doc = Jsoup.parse(notes);
        doc.outputSettings(outputsettings);

        doc.select("br").append("|");
        doc.select("p").prepend("|");
        doc.select("div").prepend("|");

        notes = doc.html();

        // An empty Whitelist keeps text only, dropping every tag; the output settings passed in
        // keep the markers unindented.
        notes = Jsoup.clean(notes, "", Whitelist.none(), outputsettings);
        notes = StringEscapeUtils.unescapeHtml4(notes);

        // One replace pass is not enough because matches do not overlap: "\n\n\n" becomes "\n\n"
        // after the first pass and "\n" after the second, so the loop repeats until none remain.
        while (notes.contains("\n\n")) {
            notes = StringUtils.replace(notes, "\n\n", "\n");
        }

        // Limits markers to runs of two, so at most one blank line survives; "||||" becomes "|||"
        // and then "||".
        while (notes.contains("|||")) {
            notes = StringUtils.replace(notes, "|||", "||");
        }

        // Collapses any run of spaces to one space, again looping because a single pass leaves
        // pairs behind.
        while (notes.contains("  ")) {
            notes = StringUtils.replace(notes, "  ", " ");
        }

        notes = StringUtils.replace(notes, "|", "\n");
        return notes;
    }

    /**
     * The column is added nullable and filled row by row before NOT NULL and the index are
     * applied, since existing rows could not satisfy NOT NULL while still empty.
     */
    private static void computeRecipesMD5(Connection con) throws Exception {
        String script = "alter table recipes add column MD5_HASH UUID;";
        RunScript.execute(con, new StringReader(script));
        con.commit();

        // All ids are collected and the select closed before any update runs, so no result set
        // stays open over the per-recipe commits.
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement st = con.prepareStatement("select id_recipe from recipes")) {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            rs.close();
        }

        for (Integer id : ids) {
            // Each recipe is loaded through the application's recipe DAO inside an auto-commit
            // session from the transaction manager, so the hash sees the recipe as the v2 code
            // reads it. The update itself goes through con and is committed per recipe.
            try (ITransactionManager.DBTransaction transaction = AppComponents.getTransactionManager().openAutoCommitSession()) {
                Recipe recipe = AppComponents.getRecipeDAO().load(id);
                PreparedStatement st = con.prepareStatement("update recipes set md5_hash = ? where id_recipe = ?");
                st.setObject(1, RecipeMD5.fullhash(recipe));
                st.setInt(2, recipe.getId());
                st.executeUpdate();
                st.close();
                con.commit();
            }
        }

        script = "alter table recipes alter column MD5_HASH UUID NOT NULL;" +
                "CREATE INDEX PUBLIC.RECIPES_MD5_HASH_IDX ON PUBLIC.RECIPES(MD5_HASH);";
        RunScript.execute(con, new StringReader(script));
        con.commit();
    }

    /**
     * Creates the v2 calendar tables and copies each v1 menu row into MEALS_RECIPES. A recipe may
     * appear once per meal, day and service, and a note once per meal, day and note type. The
     * foreign key cascades deletes and updates from RECIPES(ID_RECIPE), and NOCHECK skips
     * validating rows present when it is added.
     */
    static void createCalendarTables(Connection con) throws Exception {
        String script = "CREATE CACHED TABLE PUBLIC.MEALS_RECIPES (\n" +
                "    ID_RECIPE BIGINT NOT NULL,\n" +
                "    MEAL TINYINT DEFAULT 0 NOT NULL,\n" +
                "    DAY DATE NOT NULL,\n" +
                "    ID_ENTITY UUID DEFAULT RANDOM_UUID() NOT NULL,\n" +
                "    SERVICE TINYINT DEFAULT 0 NOT NULL,\n" +
                "    RECIPE_NDX TINYINT DEFAULT 0 NOT NULL,\n" +
                "    LOCAL_CHANGE BIT DEFAULT 1 NOT NULL,\n" +
                "    REVISION BIGINT DEFAULT -1 NOT NULL\n" +
                ");\n" +
                "\n" +
                "ALTER TABLE PUBLIC.MEALS_RECIPES ADD CONSTRAINT PUBLIC.CONSTRAINT_MEALS_RECIPES_PK PRIMARY KEY(ID_ENTITY);\n" +
                "CREATE UNIQUE INDEX PUBLIC.MEALS_RECIPES ON PUBLIC.MEALS_RECIPES(ID_RECIPE, MEAL, DAY, SERVICE);\n" +
                "CREATE INDEX PUBLIC.MEALS_RECIPES_DAY_IDX ON PUBLIC.MEALS_RECIPES(DAY);\n" +
                "ALTER TABLE PUBLIC.MEALS_RECIPES ADD CONSTRAINT PUBLIC.CONSTRAINT_MR_RCP FOREIGN KEY(ID_RECIPE) REFERENCES PUBLIC.RECIPES(ID_RECIPE) ON DELETE CASCADE ON UPDATE CASCADE NOCHECK;\n";
        RunScript.execute(con, new StringReader(script));

        script = "CREATE CACHED TABLE PUBLIC.CALENDAR_NOTES(\n" +
                "    ID_ENTITY UUID DEFAULT RANDOM_UUID() NOT NULL,\n" +
                "    MEAL TINYINT DEFAULT 0 NOT NULL,\n" +
                "    DAY DATE NOT NULL,\n" +
                "    NOTE_TYPE TINYINT DEFAULT 0, " +
                "   NOTE VARCHAR(10000) NOT NULL,\n" +
                "    LOCAL_CHANGE BIT DEFAULT 1 NOT NULL,\n" +
                "    REVISION BIGINT DEFAULT -1 NOT NULL\n" +
                ");\n" +
                "ALTER TABLE PUBLIC.CALENDAR_NOTES ADD CONSTRAINT PUBLIC.CONSTRAINT_CALENDAR_NOTES_PK PRIMARY KEY(ID_ENTITY);\n" +
                "CREATE UNIQUE INDEX PUBLIC.CALENDAR_NOTES_UNIQUE_NDX ON PUBLIC.CALENDAR_NOTES(MEAL, DAY, NOTE_TYPE);";
        RunScript.execute(con, new StringReader(script));
        // Menu columns are read by position, the first as the recipe id and the second as the day.
        // A failing row is logged so the remaining rows still convert.
        try (PreparedStatement st = con.prepareStatement("select * from menu")) {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                int idRecipe = rs.getInt(1);
                Date date = rs.getDate(2);
                try {
                    convertMenuToV2(con, idRecipe, date);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }



    /**
     * Every v1 menu entry becomes a supper, main-course entry at index 0 with a new random UUID.
     * An insert that breaks the unique index, such as the same recipe twice on one day, is logged
     * and skipped, so the caller continues.
     */
    private static void convertMenuToV2(Connection con, int idRecipe, Date date) throws Exception {

        try (PreparedStatement st = con.prepareStatement("insert into meals_recipes (id_recipe, meal, day, service, id_entity, recipe_ndx) values (?, ?, ?, ?, ?, ?)")) {
            st.setInt(1, idRecipe);
            st.setInt(2, Meal.SUPPER.getVal());
            st.setDate(3, date);
            st.setInt(4, MealService.MAIN_COURSE.getVal());
            st.setObject(5, UUID.randomUUID());
            st.setInt(6, 0);
            st.executeUpdate();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Replaces the v1 grocery list with an item table; old rows are not copied. The drop has no IF
     * EXISTS, so GROCERY_LISTS must exist when this runs.
     */
    static void updateGroceryList(Connection con) throws Exception {
        RunScript.execute(con, new StringReader("drop table grocery_lists"));
        String script = "CREATE CACHED TABLE PUBLIC.GROCERY_LIST_ITEMS ( " +
                "    ID_ENTITY UUID DEFAULT RANDOM_UUID() NOT NULL, " +
                "    ITEM_TEXT VARCHAR(200) NOT NULL, " +
                "    IS_CATEG BIT NOT NULL, " +
                "    IS_CHECKED BIT NOT NULL, " +
                "    NDX TINYINT NOT NULL, " +
                "    LOCAL_CHANGE BIT DEFAULT 1 NOT NULL, " +
                "    REVISION BIGINT DEFAULT -1 NOT NULL" +
                ");" +
                "ALTER TABLE PUBLIC.GROCERY_LIST_ITEMS ADD CONSTRAINT PUBLIC.CONSTRAINT_GROCERY_LIST_ITEMS_PK PRIMARY KEY(ID_ENTITY);";
        RunScript.execute(con, new StringReader(script));
    }

    /**
     * Creates the generic JSON store keyed by UUID, with an index on ITEM_TYPE for lookups by item
     * type.
     */
    static void createJsonStore(Connection con) throws Exception {
        String script = "CREATE CACHED TABLE PUBLIC.JSON_ITEMS (" +
                "\t\tID_ENTITY UUID DEFAULT RANDOM_UUID() NOT NULL," +
                "\t\tITEM_TYPE TINYINT NOT NULL," +
                "\t\tJSON_DATA VARCHAR(102400)," +
                "\t\tLOCAL_CHANGE BIT default 1 not null,       " +
                "REVISION BIGINT DEFAULT -1 NOT NULL" +
                ");" +
                "ALTER TABLE PUBLIC.JSON_ITEMS ADD CONSTRAINT PUBLIC.CONSTRAINT_JSON_ITEMS_PK PRIMARY KEY(ID_ENTITY);" +
                "CREATE INDEX PUBLIC.JSON_ITEMS_TYPE_IDX ON PUBLIC.JSON_ITEMS(ITEM_TYPE);";
        RunScript.execute(con, new StringReader(script));
    }

    /**
     * Strips the v1 sync columns from folders, tags, recipe pictures, menu and deleted entities,
     * then adds LOCAL_CHANGE and REVISION. It also renames the id columns, which later steps query
     * by the new names. Tags keep a single label in the configured language. For example, with
     * "fr", LABEL_EN is dropped and LABEL_fr becomes LABEL; H2 upper-cases unquoted names.
     */
    static void alterTablesBeforeRecipesConversion(Connection con) throws Exception {
        String lang = AppConfig.getConfigValues().appLanguage;
        // Only "en" keeps English; any other value drops LABEL_EN, so the rename below needs a
        // LABEL_ column for that language.
        String dropLang = StringUtils.equals(lang, "en") ? "FR" : "EN";
        String script = "alter table folders drop column LOCAL_CHANGE_SINCE_LAST_SYNCH;\n" +
                "alter table folders drop column SERVER_UPDATED_ON;\n" +
                "alter table folders drop column SERVER_INSERTED_ON;\n" +
                "alter table folders add column LOCAL_CHANGE BIT DEFAULT 1 NOT NULL;\n" +
                "alter table folders add column REVISION BIGINT DEFAULT -1 NOT NULL;\n" +
                "alter table folders alter column SYNCH_ENTITY_ID rename to ID_ENTITY;\n" +
                "alter table folders alter column CIDFOLDER rename to ID_FOLDER;\n" +
                "alter table tags drop column LOCAL_CHANGE_SINCE_LAST_SYNCH;\n" +
                "alter table tags drop column SERVER_UPDATED_ON;\n" +
                "alter table tags drop column SERVER_INSERTED_ON;\n" +
                "alter table tags drop column ALTERNATE_KEYWORDS_FR;\n" +
                "alter table tags drop column ALTERNATE_KEYWORDS_EN;\n" +
                "alter table tags drop column LABEL_" + dropLang + ";\n" +
                "alter table tags alter column LABEL_" + lang + " rename to LABEL;\n" +
                "alter table tags add column LOCAL_CHANGE BIT DEFAULT 1 NOT NULL;\n" +
                "alter table tags add column REVISION BIGINT DEFAULT -1 NOT NULL;\n" +
                "alter table tags alter column SYNCH_ENTITY_ID rename to ID_ENTITY;\n" +
                "alter table tags alter column CIDTAG rename to ID_TAG;\n" +
                "alter table tags alter column CIDTAGPARENT rename to ID_TAG_PARENT;\n" +
                "alter table recipe_pictures drop column LOCAL_CHANGE_SINCE_LAST_SYNCH;\n" +
                "alter table recipe_pictures drop column SERVER_UPDATED_ON;\n" +
                "alter table recipe_pictures drop column SERVER_INSERTED_ON;\n" +
                "alter table recipe_pictures add column LOCAL_CHANGE BIT DEFAULT 1 NOT NULL;\n" +
                "alter table recipe_pictures add column REVISION BIGINT DEFAULT -1 NOT NULL;\n" +
                "alter table recipe_pictures alter column SYNCH_ENTITY_ID rename to ID_ENTITY;\n" +
                "alter table recipe_pictures alter column CIDPICTURE rename to ID_PICTURE;\n" +
                "alter table recipe_pictures alter column CIDRECIPE RENAME TO ID_RECIPE;" +
                "alter table menu drop column LOCAL_CHANGE_SINCE_LAST_SYNCH;\n" +
                "alter table menu drop column SERVER_UPDATED_ON;\n" +
                "alter table menu drop column SERVER_INSERTED_ON;\n" +
                "alter table menu add column LOCAL_CHANGE BIT DEFAULT 1 NOT NULL;\n" +
                "alter table menu add column REVISION BIGINT DEFAULT -1 NOT NULL;\n" +
                "alter table menu alter column SYNCH_ENTITY_ID rename to ID_ENTITY;\n" +
                "alter table deleted_entities alter column SYNCH_ENTITY_ID rename to ID_ENTITY;\n" +
                "alter table deleted_entities add column LOCAL_CHANGE BIT DEFAULT 1 NOT NULL;\n" +
                "alter table deleted_entities add column REVISION BIGINT DEFAULT -1 NOT NULL;\n;";

        RunScript.execute(con, new StringReader(script));
    }

    /**
     * Removes the v1 menu table and the recipe snapshot. It must follow createCalendarTables and
     * convertRecipes, which read them; IF EXISTS lets it run more than once.
     */
    static void cleanup(Connection con) throws Exception {
        String script = "drop table if exists menu;" +
                "drop table if exists recipes_v1;";
        RunScript.execute(con, new StringReader(script));
    }

    /**
     * Renames each picture and its thumbnail under photosDir/tn to "<entity UUID>.jpg" and batches
     * an update of the recipe's main picture. Rows whose file is missing are removed afterwards,
     * and the FILENAME column is dropped last because the loop reads it. Rows come in descending
     * PICNDX order, so with pictures at 2 and 0 the last batched update wins and ID_MAIN_PIC ends
     * on the PICNDX 0 picture.
     */
    static void processPicturesNames(Connection con, String photosDir) throws Exception {
        String thumbsDir = photosDir + "/tn";
        List<UUID> missingImages = new ArrayList<>();

        try (PreparedStatement updateMainImage = con.prepareStatement("update recipes set id_main_pic = ? where id_recipe = ?")) {
            Statement st = con.createStatement();
            // The statement is listed as a resource so it closes together with its result set.
            try (st; ResultSet rs = st.executeQuery("select id_recipe, filename, id_entity from recipe_pictures order by picndx desc")) {
                while (rs.next()) {

                    int idRecipe = rs.getInt(1);
                    String fileName = rs.getString(2);
                    UUID entityId = (UUID) rs.getObject(3);

                    File oldFile = new File(photosDir, fileName);
                    // A missing file is only collected; no main-picture update is batched for it.
                    if (!oldFile.exists()) {
                        missingImages.add(entityId);
                        continue;
                    } else {
                        File newFile = new File(photosDir, entityId.toString() + ".jpg");
                        // A failed rename is logged and the loop continues with the next picture.
                        if (!oldFile.renameTo(newFile)) {
                            Logger.error("Could not rename picture: " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                        }
                        // v1 thumbnails are named with V1ToV2Updater.THUMB_PREFIX before the
                        // original file name.
                        File oldThumb = new File(thumbsDir, V1ToV2Updater.THUMB_PREFIX + fileName);
                        File newThumb = new File(thumbsDir, entityId.toString() + ".jpg");
                        if (!oldThumb.renameTo(newThumb)) {
                            Logger.error("Could not rename thumbnal: " + oldThumb.getAbsolutePath() + " to " + newThumb.getAbsolutePath());
                        }
                        updateMainImage.setString(1, entityId.toString());
                    }

                    updateMainImage.setInt(2, idRecipe);
                    updateMainImage.addBatch();
                }
            }
            // The batch runs once, after the select and its result set are closed.
            updateMainImage.executeBatch();
        }

        // Deletions wait until the loop has finished reading RECIPE_PICTURES.
        if (missingImages.size() > 0) {
            try (PreparedStatement stDelete = con.prepareStatement("delete from recipe_pictures where id_entity = ?")) {
                for (UUID picId : missingImages) {
                    Logger.error("Removing reference to missing image: " + picId);
                    stDelete.setObject(1, picId);
                    stDelete.executeUpdate();
                }
            }
        }
        RunScript.execute(con, new StringReader("alter table recipe_pictures drop column FILENAME;"));
    }
}
