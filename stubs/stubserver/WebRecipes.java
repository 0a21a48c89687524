// Stands in for the maker's web server: web recipe search over web_recipes.tsv and the auto-import of a recipe page.
package stubserver;

import com.teltevio.commons.encoding.v2.PBMessagesV2;
import com.teltevio.commons.items.IngredientList;
import com.teltevio.commons.items.InstructionsList;
import com.teltevio.commons.items.RecipeContent;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.utils.JSon;
import com.teltevio.commons.websearch.WebRecipeSearchQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class WebRecipes {
    static final String AUTO_IMPORT_PATH = "/webapi/auto_import_recipe_v2";
    static final int PAGE_SIZE = 20;

    private static class WebRecipe {
        int _id, _siteId;
        boolean _hasPic;
        String _date, _title, _url, _words;
    }

    private final List<WebRecipe> _recipes = new ArrayList<>();

    WebRecipes() {
        try (InputStream in = WebRecipes.class.getResourceAsStream("web_recipes.tsv")) {
            String data = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of("stubs/stubserver/web_recipes.tsv"));
            for (String line : data.split("\n")) {
                String[] cols = line.split("\t");
                if (line.startsWith("#") || cols.length < 7)
                    continue;
                WebRecipe recipe = new WebRecipe();
                recipe._id = Integer.parseInt(cols[0]);
                recipe._siteId = Integer.parseInt(cols[1]);
                recipe._hasPic = cols[3].equals("1");
                recipe._date = cols[4];
                recipe._title = cols[5];
                recipe._url = cols[6].trim();
                recipe._words = " " + normalize(recipe._title);
                _recipes.add(recipe);
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("cannot read web_recipes.tsv", e);
        }
    }

    void addRoutes(Map<String, StubServer.Handler> routes) {
        routes.put("/webapi/search_web_recipes", req -> search(JSon.fromJson(req.body(), WebRecipeSearchQuery.class)));
        routes.put(AUTO_IMPORT_PATH, req -> autoImport(JSon.fromJson(req.body(), String.class)));
    }

    static String normalize(String text) {
        return Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** -1 if a keyword starts no word of the text (normalized, after a space), else 2 per whole word and 1 per prefix */
    static int score(String words, String[] keywords) {
        int score = 0;
        for (String keyword : keywords) {
            if (!words.contains(" " + keyword))
                return -1;
            score += (words + " ").contains(" " + keyword + " ") ? 2 : 1;
        }
        return score;
    }

    private byte[] search(WebRecipeSearchQuery query) throws IOException {
        String normalized = query.getKeywords() == null ? "" : normalize(query.getKeywords());
        String[] keywords = normalized.isEmpty() ? new String[0] : normalized.split(" ");
        List<WebRecipe> found = new ArrayList<>();
        Map<Integer, Integer> siteCounts = new TreeMap<>();
        Map<WebRecipe, Integer> scores = new HashMap<>();
        int[] sites = query.getSiteIds();
        for (WebRecipe recipe : _recipes) {
            int score = score(recipe._words, keywords);
            if (score < 0)
                continue;
            siteCounts.merge(recipe._siteId, 1, Integer::sum);
            if (sites != null && sites.length > 0 && Arrays.stream(sites).noneMatch(s -> s == recipe._siteId))
                continue;
            scores.put(recipe, score);
            found.add(recipe);
        }
        Comparator<WebRecipe> byTitle = Comparator.comparing(r -> r._title, String.CASE_INSENSITIVE_ORDER);
        RecipeSortFields sort = query.getSort();
        if (sort == RecipeSortFields.CreationDate)
            found.sort(Comparator.comparing((WebRecipe r) -> r._date).reversed().thenComparing(byTitle));
        else if (sort == RecipeSortFields.Relevance)
            found.sort(Comparator.comparing((WebRecipe r) -> -scores.get(r)).thenComparing(r -> r._title.length()));
        else
            found.sort(byTitle);

        int from = Math.max(0, Math.min(query.getFromNdx(), found.size()));
        List<WebRecipe> page = found.subList(from, Math.min(found.size(), from + PAGE_SIZE));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeInt(page.size());
        out.writeInt(found.size());
        out.writeInt(from);
        for (WebRecipe recipe : page)
            out.writeInt(recipe._id);
        for (WebRecipe recipe : page)
            out.writeInt(recipe._siteId);
        BitSet hasPic = new BitSet();
        for (int i = 0; i < page.size(); i++)
            hasPic.set(i, page.get(i)._hasPic);
        byte[] hasPicBytes = hasPic.toByteArray();
        out.writeInt(hasPicBytes.length);
        out.write(hasPicBytes);
        out.writeByte(from == 0 ? 1 : 0);
        if (from == 0) {
            out.writeInt(siteCounts.size());
            for (Map.Entry<Integer, Integer> count : siteCounts.entrySet()) {
                out.writeInt(count.getKey());
                out.writeInt(count.getValue());
            }
        }
        for (WebRecipe recipe : page)
            writeString(out, recipe._title);
        for (WebRecipe recipe : page)
            writeString(out, recipe._url);
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(data.length);
        out.write(data);
    }

    private byte[] autoImport(String url) throws Exception {
        Document doc;
        try {
            doc = Jsoup.connect(url).get();
        }
        catch (IOException | IllegalArgumentException e) {
            throw new StubServer.HttpError(404, "cannot read " + url + ": " + e.getMessage());
        }
        JsonObject ld = findJsonLdRecipe(doc);
        String title = ld != null ? text(ld.get("name")) : null;
        if (title == null)
            title = first(doc, "[itemtype*=Recipe] [itemprop=name]", "meta[property=og:title]", "h1", "title");
        String presentation = ld != null ? text(ld.get("description")) : null;
        if (presentation == null)
            presentation = first(doc, "[itemprop=description]", "meta[name=description]", "meta[property=og:description]");
        List<String> ingredients = ld != null ? texts(ld.get("recipeIngredient")) : new ArrayList<>();
        if (ingredients.isEmpty())
            ingredients = all(doc, "[itemprop=recipeIngredient], [itemprop=ingredients]", ".ingredients li, #ingredients li", "ul li");
        List<String> instructions = ld != null ? texts(ld.get("recipeInstructions")) : new ArrayList<>();
        if (instructions.isEmpty())
            instructions = all(doc, "[itemprop=recipeInstructions] li", "[itemprop=recipeInstructions]",
                    ".instructions li, #instructions li, .directions li, #directions li", "ol li");
        String image = ld != null ? text(ld.get("image")) : null;
        image = image != null ? new URL(new URL(doc.location()), image).toString()
                : firstUrl(doc, "meta[property=og:image]", "content", "[itemprop=image]", "src", "img[src]", "src");
        if (title == null && ingredients.isEmpty())
            throw new StubServer.HttpError(404, "no recipe found in " + url);
        String siteName = first(doc, "meta[property=og:site_name]");

        PBMessagesV2.AutoImportedWebRecipe.Builder recipe = PBMessagesV2.AutoImportedWebRecipe.newBuilder()
                .setTitle(title == null ? "" : title)
                .setPresentation(presentation == null ? "" : presentation)
                .setContent(JSon.toJson(content(ingredients, instructions)))
                .setSourceLinkName(siteName != null ? siteName : new URL(doc.location()).getHost())
                .setSourceLinkUrl(doc.location());
        if (image != null) {
            try {
                recipe.setImage1(ByteString.copyFrom(Jsoup.connect(image).ignoreContentType(true).maxBodySize(0)
                        .execute().bodyAsBytes()));
            }
            catch (IOException e) {
                System.out.println("[stub server] cannot fetch image " + image + ": " + e);
            }
        }
        return recipe.build().toByteArray();
    }

    private static RecipeContent content(List<String> ingredients, List<String> instructions) {
        RecipeContent content = new RecipeContent();
        content.setIngredients(new IngredientList(paragraphs(ingredients)));
        content.setInstructions(new InstructionsList(paragraphs(instructions)));
        return content;
    }

    private static List<RecipeParagraph> paragraphs(List<String> texts) {
        List<RecipeParagraph> paragraphs = new ArrayList<>(texts.size());
        for (String text : texts)
            paragraphs.add(new RecipeParagraph(text, false));
        return paragraphs;
    }

    private static JsonObject findJsonLdRecipe(Document doc) {
        for (Element script : doc.select("script[type=application/ld+json]")) {
            try {
                JsonObject recipe = findRecipe(JsonParser.parseString(script.data()));
                if (recipe != null)
                    return recipe;
            }
            catch (RuntimeException ignore) {
            }
        }
        return null;
    }

    private static JsonObject findRecipe(JsonElement json) {
        if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) {
                JsonObject recipe = findRecipe(item);
                if (recipe != null)
                    return recipe;
            }
        }
        else if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            JsonElement type = obj.get("@type");
            if (type != null && type.toString().contains("\"Recipe\""))
                return obj;
            if (obj.has("@graph"))
                return findRecipe(obj.get("@graph"));
        }
        return null;
    }

    private static String text(JsonElement json) {
        if (json == null || json.isJsonNull())
            return null;
        if (json.isJsonArray())
            return json.getAsJsonArray().size() == 0 ? null : text(json.getAsJsonArray().get(0));
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            return text(obj.has("text") ? obj.get("text") : obj.has("url") ? obj.get("url") : obj.get("name"));
        }
        String text = Jsoup.parse(json.getAsString()).text().trim();
        return text.isEmpty() ? null : text;
    }

    private static List<String> texts(JsonElement json) {
        List<String> texts = new ArrayList<>();
        if (json == null || json.isJsonNull())
            return texts;
        if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray())
                texts.addAll(texts(item));
        }
        else if (json.isJsonObject() && json.getAsJsonObject().has("itemListElement")) {
            texts.addAll(texts(json.getAsJsonObject().get("itemListElement")));
        }
        else if (json.isJsonPrimitive()) {
            for (String line : json.getAsString().split("\n")) {
                String text = text(new JsonPrimitive(line));
                if (text != null)
                    texts.add(text);
            }
        }
        else {
            String text = text(json);
            if (text != null)
                texts.add(text);
        }
        return texts;
    }

    private static String first(Document doc, String... queries) {
        for (String query : queries)
            for (Element element : doc.select(query)) {
                String text = element.tagName().equals("meta") ? element.attr("content") : element.text();
                if (!text.isBlank())
                    return text.trim();
            }
        return null;
    }

    private static String firstUrl(Document doc, String... queriesAndAttributes) {
        for (int i = 0; i < queriesAndAttributes.length; i += 2)
            for (Element element : doc.select(queriesAndAttributes[i])) {
                String url = element.absUrl(queriesAndAttributes[i + 1]);
                if (!url.isEmpty())
                    return url;
            }
        return null;
    }

    private static List<String> all(Document doc, String... queries) {
        List<String> texts = new ArrayList<>();
        for (String query : queries) {
            for (Element element : doc.select(query))
                if (!element.text().isBlank())
                    texts.add(element.text().trim());
            if (!texts.isEmpty())
                break;
        }
        return texts;
    }
}
