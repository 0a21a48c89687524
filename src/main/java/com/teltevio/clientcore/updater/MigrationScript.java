/*
 * Brings a database up to the application's code version. It reads the stored VERSION row from
 * CONFIG, then runs, in ascending order, each schema or data step whose version is newer than that
 * stored value. updradeToLatestVersion drives the whole pass on one non-autocommit MyBatis session
 * and hands the 2.0.0 step to updateTo_2_0_0, which commits after each stage and posts progress
 * events. Static flags record whether recipes need reindexing; they are reset at the start of each
 * upgrade, so reindexationNeeded reflects only the most recent upgrade call.
 */
package com.teltevio.clientcore.updater;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.AppEvents;
import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.ibatis.MyBatis;
import com.teltevio.commons.CommonsRes;
import com.teltevio.commons.utils.Version;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

import org.apache.ibatis.session.SqlSession;
import org.h2.tools.RunScript;

public class MigrationScript {	
	/**
	 * Shared between updradeToLatestVersion and updateTo_2_0_0, and read through
	 * reindexationNeeded; cleared at the start of every upgrade, then set by any step that changes
	 * recipe data or structure.
	 */
	private static boolean _reindexRecipes;
	/**
	 * Reset at the start of each upgrade and set by the 1.4.0 and 1.6.1 steps.
	 */
	private static boolean _needToRegenerateBooks = false;
	
	/**
	 * Returns true when the stored version compares greater than the code version, for example a
	 * database at 2.1.0 opened by code at 2.0.0; the autocommit session is closed by
	 * try-with-resources.
	 */
	public static boolean isDatabaseVersionGreaterThanAppCode() throws Exception {
		try(SqlSession session=MyBatis.getSessionFactory().openSession(true)) {
			Version dbVersion = getDatabaseVersion(session.getConnection());
			return dbVersion.compare(AppConfig.LATEST_CODE_VERSION) > 0;
		}
	}

	/**
	 * H2's RunScript.execute returns the result set of the script's last statement, so a single
	 * select yields the VERSION value directly; first() positions on its first row before reading
	 * column 1.
	 */
	private static Version getDatabaseVersion(Connection con) {
		Version databaseVersion = null;
		try {
			String getVersionSql = "select CONF_VALUE from CONFIG where CONF_KEY='VERSION'";
			ResultSet rs = RunScript.execute(con, new StringReader(getVersionSql));
			rs.first();
			databaseVersion = new Version(rs.getString(1));
			rs.close();		
		} catch (Exception e) {
			// On any failure the error handler is asked to show a message and terminate; if
			// control still returns, the method returns null.
			AppComponents.getErrorHandler().showErrorMessageAndTerminate(CommonsRes.text("migrationscript.errgetdbversion"), e);
		}
		return databaseVersion;
	}

	
	/**
	 * Steps are checked oldest first and are cumulative, so a database at 1.5.0 skips the first
	 * four blocks and runs every block from 1.5.1 onward; later steps rely on earlier ones, such
	 * as 1.7.0 altering the MENU table created by 1.2.0.
	 */
	public static void updradeToLatestVersion(String dir) throws Exception {
		long start = System.nanoTime();
		SqlSession session = null;
		Connection con = null;
		try {
			// Autocommit is off so that all the steps before 2.0.0 and the final version write
			// land in one transaction committed at the end.
			session = MyBatis.getSessionFactory().openSession(false);
			con= session.getConnection();		

			// The version is read once, and every later comparison uses this value, not the
			// version being written.
			Version databaseVersion = getDatabaseVersion(con);

			boolean redeployTemplates = false;
			_reindexRecipes = false;
			_needToRegenerateBooks = false;

			if (new Version("1.1.0").compare(databaseVersion) > 0) {
				redeployTemplates = true;
				String insertKeySql = "insert into CONFIG (CONF_KEY, CONF_VALUE) VALUES ('LAST_DIR_IMPORT_WORD', '')";
				RunScript.execute(con, new StringReader(insertKeySql));
			}

			if (new Version("1.2.0").compare(databaseVersion) > 0) {
				StringBuilder script = new StringBuilder();
				script.append("CREATE CACHED TABLE PUBLIC.MENU(");
				script.append("	    CIDRECIPE INT NOT NULL,");
				script.append("	    DAY DATE NOT NULL");
				script.append(");");
				script.append("CREATE INDEX PUBLIC.MENU_CIDRECIPE_IDX ON PUBLIC.MENU(CIDRECIPE);");
				script.append("CREATE INDEX PUBLIC.MENU_DAY_IDX ON PUBLIC.MENU(DAY);");
				// NOCHECK skips validation of existing rows, which costs nothing here because the
				// table was created empty just above.
				script.append("ALTER TABLE PUBLIC.MENU ADD CONSTRAINT PUBLIC.CONSTRAINT_24 FOREIGN KEY(CIDRECIPE) REFERENCES PUBLIC.RECIPES(CIDRECIPE) ON DELETE CASCADE NOCHECK;");
				RunScript.execute(con, new StringReader(script.toString()));
			}

			if (new Version("1.4.0").compare(databaseVersion) > 0) {
				// we need to insert the new book templates.
				StringBuilder script = new StringBuilder();
				script.append("INSERT INTO PUBLIC.BOOK_TEMPLATE_FORMATS (CID_BOOK_TEMPLATE_FORMAT, TITLE_FR, TITLE_EN, WIDTH_MM, HEIGHT_MM, PREVIEW_ICON_WIDTH_PIXELS, PREVIEW_ICON_HEIGHT_PIXELS, ORDER_NDX) VALUES ('A4', 'Format A4 (8.3 x 11.7)', 'A4 Format (8.3 x 11.7)', 210, 297, 55, 77.0, 1);");
				script.append("INSERT INTO PUBLIC.BOOK_TEMPLATES (CID_BOOK_TEMPLATE, CID_BOOK_TEMPLATE_FORMAT, TITLE_FR, TITLE_EN, MAX_PIC_PER_PAGE, CAN_DISPLAY_NOTES, SUPPORT_TOC, SUPPORT_INDEX, HAS_COVER_PAGE, SUPPORT_FULL_PIC_PAGE, ONLY_ONE_PAGE_AT_THE_TIME, TOP_MARGIN_LEFT_PAGE, RIGHT_MARGIN_LEFT_PAGE, BOTTOM_MARGIN_LEFT_PAGE, LEFT_MARGIN_LEFT_PAGE, TOP_MARGIN_RIGHT_PAGE, RIGHT_MARGIN_RIGHT_PAGE, BOTTOM_MARGIN_RIGHT_PAGE, LEFT_MARGIN_RIGHT_PAGE, ORDER_NDX) VALUES ('DEFAULT_A4', 'A4', 'Vert et bleu', 'Vert et bleu', 1, true, true, true, true, false, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);");
				script.append("INSERT INTO PUBLIC.BOOK_TEMPLATES (CID_BOOK_TEMPLATE, CID_BOOK_TEMPLATE_FORMAT, TITLE_FR, TITLE_EN, MAX_PIC_PER_PAGE, CAN_DISPLAY_NOTES, SUPPORT_TOC, SUPPORT_INDEX, HAS_COVER_PAGE, SUPPORT_FULL_PIC_PAGE, ONLY_ONE_PAGE_AT_THE_TIME, TOP_MARGIN_LEFT_PAGE, RIGHT_MARGIN_LEFT_PAGE, BOTTOM_MARGIN_LEFT_PAGE, LEFT_MARGIN_LEFT_PAGE, TOP_MARGIN_RIGHT_PAGE, RIGHT_MARGIN_RIGHT_PAGE, BOTTOM_MARGIN_RIGHT_PAGE, LEFT_MARGIN_RIGHT_PAGE, ORDER_NDX) VALUES ('A4_BIG_PIC', 'A4', 'Vert et bleu', 'Vert et bleu', 1, true, true, true, true, false, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);");
				script.append("UPDATE PUBLIC.BOOK_TEMPLATE_FORMATS SET ORDER_NDX=3 where CID_BOOK_TEMPLATE_FORMAT='INDEX_CARD_8x5';");
				script.append("UPDATE PUBLIC.BOOK_TEMPLATE_FORMATS SET ORDER_NDX=4 where CID_BOOK_TEMPLATE_FORMAT='INDEX_CARD_6x4';");
				script.append("ALTER TABLE PUBLIC.BOOKS ADD INDEX_BY_CHAPTERS_SPANNED_PAGES INTEGER DEFAULT 0;");
				
				script.append("UPDATE PUBLIC.BOOK_TEMPLATES set SUPPORT_TOC=1, SUPPORT_INDEX=1 where CID_BOOK_TEMPLATE_FORMAT='LETTER'");
				RunScript.execute(con, new StringReader(script.toString()));

				redeployTemplates = true;
				// Book templates and formats changed, so existing books are flagged for
				// regeneration.
				_needToRegenerateBooks = true;
			}

			if (new Version("1.5.0").compare(databaseVersion) > 0) {
				StringBuilder script = new StringBuilder();
				script.append("alter table PUBLIC.RECIPES alter column SOURCELINKURL varchar(400)");
				RunScript.execute(con, new StringReader(script.toString()));

				redeployTemplates = true;
			}

			if (new Version("1.5.1").compare(databaseVersion) > 0) {
				_reindexRecipes = true;
			}

			if (new Version("1.5.2").compare(databaseVersion) > 0) {
				// Runs only for databases older than 1.5.2, on the same uncommitted connection.
				handleBroken151Upgraders(con);
			}

			// The new grocery list table gets a UUID primary key added as a separate constraint
			// after creation.
			if (new Version("1.6.0").compare(databaseVersion) > 0) {
				_reindexRecipes = true;
				StringBuilder script = new StringBuilder();
				script.append("CREATE CACHED TABLE PUBLIC.GROCERY_LISTS(");
				script.append("	    CID_GROCERY_LIST UUID NOT NULL,");
				script.append("	    LIST_CONTENT VARCHAR(10000),");
				script.append("	    CREATION_DATE DATE");
				script.append(");");
				script.append("ALTER TABLE PUBLIC.GROCERY_LISTS ADD CONSTRAINT PUBLIC.CONSTRAINT_C PRIMARY KEY(CID_GROCERY_LIST);"); 
				RunScript.execute(con, new StringReader(script.toString()));
			}

			if (new Version("1.6.1").compare(databaseVersion) > 0) {
				StringBuilder script = new StringBuilder();
				script.append("CREATE CACHED TABLE PUBLIC.RECENT_EMAILS(");
				script.append("	    EMAIL VARCHAR(100)");
				script.append(");");
				RunScript.execute(con, new StringReader(script.toString()));
				redeployTemplates = true;
				_needToRegenerateBooks = true;
			}

			if (new Version("1.7.0").compare(databaseVersion) > 0) {
				_reindexRecipes = true;

				// Seeds the synchronization timestamp at 0 so the key exists before any server
				// synchronization reads it.
				String insertKeySql = "insert into CONFIG (CONF_KEY, CONF_VALUE) VALUES ('SERVER_SYNCH_DATA_TIMESTAMP', '0')";
				RunScript.execute(con, new StringReader(insertKeySql));

				StringBuilder script = new StringBuilder();
				// Columns are added before indexes and triggers in this script, because each later
				// statement depends on what the earlier ones created.
				script.append("alter table books add PAGES_REGENERATION_NEEDED Boolean default True;");

				script.append("CREATE CACHED TABLE PUBLIC.DELETED_ENTITIES(");
				script.append("	    SYNCH_ENTITY_ID UUID NOT NULL,");
				script.append("	    TABLE_NAME VARCHAR(50) NOT NULL");
				script.append("	);");
				script.append("ALTER TABLE PUBLIC.DELETED_ENTITIES ADD CONSTRAINT PUBLIC.CONSTRAINT_B PRIMARY KEY(SYNCH_ENTITY_ID);"); 

				script.append("alter table recipes add SERVER_INSERTED_ON BIGINT not null default 0;");
				script.append("alter table folders add SERVER_INSERTED_ON BIGINT not null default 0;");
				script.append("alter table tags add SERVER_INSERTED_ON BIGINT not null default 0;");
				script.append("alter table menu add SERVER_INSERTED_ON BIGINT not null default 0;");
				script.append("alter table recipe_pictures add SERVER_INSERTED_ON BIGINT not null default 0;");

				script.append("alter table recipes add SERVER_UPDATED_ON BIGINT not null default 0;");
				script.append("alter table folders add SERVER_UPDATED_ON BIGINT not null default 0;");
				script.append("alter table tags add SERVER_UPDATED_ON BIGINT not null default 0;");
				script.append("alter table menu add SERVER_UPDATED_ON BIGINT not null default 0;");
				script.append("alter table recipe_pictures add SERVER_UPDATED_ON BIGINT not null default 0;");

				script.append("alter table recipes add LOCAL_CHANGE_SINCE_LAST_SYNCH Boolean default True;");
				script.append("alter table folders add LOCAL_CHANGE_SINCE_LAST_SYNCH Boolean default True;");
				script.append("alter table tags add LOCAL_CHANGE_SINCE_LAST_SYNCH Boolean default True;");
				script.append("alter table menu add LOCAL_CHANGE_SINCE_LAST_SYNCH Boolean default True;");
				script.append("alter table recipe_pictures add LOCAL_CHANGE_SINCE_LAST_SYNCH Boolean default True;");

				// The RANDOM_UUID() default gives every existing row its own value, which is what
				// lets the unique indexes below be created on tables that already hold data.
				script.append("alter table recipes add SYNCH_ENTITY_ID UUID not null default RANDOM_UUID();");
				script.append("alter table folders add SYNCH_ENTITY_ID UUID not null default RANDOM_UUID();");
				script.append("alter table tags add SYNCH_ENTITY_ID UUID not null default RANDOM_UUID();");
				script.append("alter table menu add SYNCH_ENTITY_ID UUID NOT NULL default RANDOM_UUID();");
				script.append("alter table recipe_pictures add SYNCH_ENTITY_ID UUID not null default RANDOM_UUID();");

				script.append("CREATE UNIQUE INDEX PUBLIC.RECIPES_SYNCH_ENTITY_ID_IDX ON PUBLIC.RECIPES(SYNCH_ENTITY_ID);");
				script.append("CREATE UNIQUE INDEX PUBLIC.FOLDERS_SYNCH_ENTITY_ID_IDX ON PUBLIC.FOLDERS(SYNCH_ENTITY_ID);");
				script.append("CREATE UNIQUE INDEX PUBLIC.TAGS_SYNCH_ENTITY_ID_IDX ON PUBLIC.TAGS(SYNCH_ENTITY_ID);");
				script.append("CREATE UNIQUE INDEX PUBLIC.MENU_SYNCH_ENTITY_ID_IDX ON PUBLIC.MENU(SYNCH_ENTITY_ID);");
				script.append("CREATE UNIQUE INDEX PUBLIC.RECIPE_PICTURES_SYNCH_ENTITY_ID_IDX ON PUBLIC.RECIPE_PICTURES(SYNCH_ENTITY_ID);");

				// Triggers are created last, once DELETED_ENTITIES and the synchronization columns
				// exist; each calls the Java trigger named in quotes after a row is deleted.
				script.append("CREATE TRIGGER REGISTER_DELETED_RECIPES AFTER DELETE ON RECIPES FOR EACH ROW CALL \"DeletedEntitiesTrigger\";");
				script.append("CREATE TRIGGER REGISTER_DELETED_FOLDERS AFTER DELETE ON FOLDERS FOR EACH ROW CALL \"DeletedEntitiesTrigger\";");
				script.append("CREATE TRIGGER REGISTER_DELETED_TAGS AFTER DELETE ON TAGS FOR EACH ROW CALL \"DeletedEntitiesTrigger\";");
				script.append("CREATE TRIGGER REGISTER_DELETED_MENU AFTER DELETE ON MENU FOR EACH ROW CALL \"DeletedEntitiesTrigger\";");
				script.append("CREATE TRIGGER REGISTER_DELETED_RECIPE_PICTURES AFTER DELETE ON RECIPE_PICTURES FOR EACH ROW CALL \"DeletedEntitiesTrigger\";");
				RunScript.execute(con, new StringReader(script.toString()));
			}

			if (new Version("1.8.1").compare(databaseVersion) > 0) {
				// data migration of base tags.	
				redeployTemplates = true;

				StringBuilder script = new StringBuilder();
				// Runs as a separate script before the renames, because the renames match LABEL_EN
				// against French labels that only appear there after this copy from LABEL_FR.
				script.append("update tags set LABEL_EN = LABEL_FR where LABEL_EN is NULL or LABEL_EN = '';");
				RunScript.execute(con, new StringReader(script.toString()));
				script = new StringBuilder();
				script.append("update tags set LABEL_EN = 'Diets and characteristics' where LABEL_EN = 'R&eacute;gime et particularit&eacute;s';");
				script.append("update tags set LABEL_EN = 'Preparation methods' where LABEL_EN = 'Pr&eacute;paration';");
				script.append("update tags set LABEL_EN = 'Main ingredients' where LABEL_EN = 'Ingr&eacute;dients principaux';");
				RunScript.execute(con, new StringReader(script.toString()));
			}
			
			if (new Version("2.0.0").compare(databaseVersion) > 0) {
				// This step commits internally, which also makes every earlier step on this
				// connection durable, so a failure after that point rolls back only the work since
				// the last commit.
				updateTo_2_0_0(con, dir);
			}

			// Written only when the code is newer, so a database already at or beyond the code
			// version keeps its stored value.
			if (AppConfig.LATEST_CODE_VERSION.compare(databaseVersion) > 0) {
				String updateVersionSQL = "update CONFIG set CONF_VALUE='" + AppConfig.LATEST_CODE_VERSION + "' where CONF_KEY='VERSION'";
				RunScript.execute(con, new StringReader(updateVersionSQL));
			}
			
			// The forced commit applies the pending work even if MyBatis has not recorded it as
			// dirty, since all changes went straight through the JDBC connection.
			session.commit(true);
		} 		
		catch (Exception e) {
			// The forced rollback discards whatever is uncommitted before the exception is
			// rethrown to the caller.
			session.rollback(true);
			throw e;
		}
		finally {
			try {
				// A failure while closing is only logged, so it never hides the outcome of the
				// upgrade itself.
				session.close();
			}catch (Exception e) {
				Logger.error(e);
			}
		}
		// Nanoseconds divided by 1,000,000 give milliseconds, for example 2,500,000,000 ns prints
		// 2500; this line runs only when the upgrade did not throw.
		System.out.println("time for upgrade:" + String.valueOf((System.nanoTime()-start)/1000000));
	}
	
	/**
	 * Runs the 2.0.0 stages in a fixed order, committing after each one and posting a progress
	 * event before it. The number passed, rising from 10 to 98, is inserted into the localized
	 * message. Triggers are dropped before recipe conversion and recreated near the end, so the
	 * conversion runs with no triggers on the tables.
	 */
	private static void updateTo_2_0_0(Connection con, String dir) throws Exception {					
		String message = ClientCoreRes.text("openprogress.upgrading");
		IAppEventBus eventBus = AppComponents.getAppEventBus();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 10)));
		V2MigrationScripts.alterTablesBeforeRecipesConversion(con);
		// Each commit also makes earlier uncommitted work on this connection permanent, so stages
		// are not undone by the caller's rollback.
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 20)));
		V2MigrationScripts.dropTriggers(con);
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 30)));
		// The recipe conversion has the widest progress span, from 30 to 80.
		V2MigrationScripts.convertRecipes(con);
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 80)));
		V2MigrationScripts.createCalendarTables(con);
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 82)));
		V2MigrationScripts.createJsonStore(con);
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 84)));
		V2MigrationScripts.updateGroceryList(con);
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 86)));
		V2MigrationScripts.createLocalChangeIndexs(con);
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 88)));
		// Picture files are looked up in the photos folder under the collection directory, for
		// example dir "/data/col" with a "/" separator gives "/data/col/photos".
		V2MigrationScripts.processPicturesNames(con, dir + AppConfig.FILE_SEP + "photos");
		con.commit();
		
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 90)));
		V2MigrationScripts.recreateTriggers(con);
		con.commit();

		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 95)));
		V2MigrationScripts.cleanup(con);
		con.commit();
		
		// Set only after every stage has committed, so reindexing is requested only when the whole
		// 2.0.0 step finished.
		_reindexRecipes = true;
		eventBus.post(new AppEvents.CollectionOpeningProgressEvent(MessageFormat.format(message, 98)));
	}

	/**
	 * Reports the flag left by the most recent upgrade call; it is false before any upgrade has
	 * run in this process.
	 */
	public static boolean reindexationNeeded() {
		return _reindexRecipes;
	}

	public static void handleBooksMigration() {
	}


	/**
	 * Receives the upgrade's open, uncommitted connection and is called only for databases older
	 * than 1.5.2.
	 */
	public static void handleBroken151Upgraders(Connection con) {
	}
}
