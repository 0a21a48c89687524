// Stands in for the maker's web server: an account's sync store, with its one revision counter, and the /swebapi/sync calls.
package stubserver;

import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.synch.DeletedEntity;
import com.teltevio.commons.items.synch.SyncedRecipePicture;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.CalendarChangeSet;
import com.teltevio.commons.items.syncv2.CalendarSyncResult;
import com.teltevio.commons.items.syncv2.DeletedEntitiesChangeSet;
import com.teltevio.commons.items.syncv2.DownloadedRecipeBodyWithPics;
import com.teltevio.commons.items.syncv2.FolderTagsSyncResult;
import com.teltevio.commons.items.syncv2.FoldersTagsChangeSet;
import com.teltevio.commons.items.syncv2.GroceryListItemsChangeSet;
import com.teltevio.commons.items.syncv2.ItemsSyncResult;
import com.teltevio.commons.items.syncv2.JSonItemsChangeSet;
import com.teltevio.commons.items.syncv2.RecipeMeta;
import com.teltevio.commons.items.syncv2.RecipeSyncResult;
import com.teltevio.commons.items.syncv2.RecipesChangesSet;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.items.syncv2.SynchedMealRecipe;
import com.teltevio.commons.utils.GZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

class SyncStore {
    static final String PICTURES_PATH = "/sync_pictures/";
    private static final AtomicInteger NEXT_SERVER_ID = new AtomicInteger(1);

    private final int _cookId;
    private final UUID _sequenceId = UUID.randomUUID();
    private final long _createdAt = System.currentTimeMillis();
    private long _lastRevision = 0;
    private final Map<UUID, Integer> _serverIds = new HashMap<>();
    private final Map<UUID, Folder> _folders = new HashMap<>();
    private final Map<UUID, Tag> _tags = new HashMap<>();
    private final Map<UUID, DownloadedRecipeBodyWithPics> _recipes = new HashMap<>();
    private final Map<UUID, SynchedMealRecipe> _mealRecipes = new HashMap<>();
    private final Map<UUID, CalendarNote> _notes = new HashMap<>();
    private final Map<UUID, JsonItem> _jsonItems = new HashMap<>();
    private final Map<UUID, GroceryListItem> _groceryItems = new HashMap<>();
    private final Map<UUID, DeletedEntity> _deleted = new HashMap<>();
    private final Map<UUID, byte[]> _pictureFiles = new HashMap<>();

    SyncStore(int cookId) {
        _cookId = cookId;
    }

    static void addRoutes(Map<String, StubServer.Handler> routes, StubServer server) {
        String sync = "/swebapi/sync/";
        routes.put(sync + "get_account_sync_state", req -> req._account._store.accountSyncState(req));
        routes.put(sync + "get_folders_and_tags", req -> req._account._store.foldersAndTags(req));
        routes.put(sync + "send_folders_and_tags", req -> req._account._store.storeFoldersAndTags(req));
        routes.put(sync + "get_recipes", req -> req._account._store.recipes(req));
        routes.put(sync + "get_recipe_body", req -> req._account._store.recipeBody(req));
        routes.put(sync + "send_recipe", req -> req._account._store.storeRecipe(req));
        routes.put(sync + "get_calendar_data", req -> req._account._store.calendar(req));
        routes.put(sync + "send_calendar_data", req -> req._account._store.storeCalendar(req));
        routes.put(sync + "get_json_items", req -> req._account._store.jsonItems(req));
        routes.put(sync + "send_json_items", req -> req._account._store.storeJsonItems(req));
        routes.put(sync + "get_grocery_list_items", req -> req._account._store.groceryItems(req));
        routes.put(sync + "send_grocery_list_items", req -> req._account._store.storeGroceryItems(req));
        routes.put(sync + "get_deleted_entities", req -> req._account._store.deletedEntities(req));
        routes.put(sync + "send_deleted_entities", req -> req._account._store.storeDeletedEntities(req));
        routes.put(PICTURES_PATH, req -> {
            String[] ids = req._ex.getRequestURI().getPath().substring(PICTURES_PATH.length()).split("/");
            StubServer.Account account = server.findAccount(Integer.parseInt(ids[0]));
            byte[] file = account == null ? null : account._store._pictureFiles.get(UUID.fromString(ids[1]));
            if (file == null)
                throw new StubServer.HttpError(404, "no such picture");
            return file;
        });
    }

    int serverId(UUID entityId) {
        return _serverIds.computeIfAbsent(entityId, id -> NEXT_SERVER_ID.getAndIncrement());
    }

    Collection<Folder> folders() {
        return _folders.values();
    }

    Collection<DownloadedRecipeBodyWithPics> recipeBodies() {
        return _recipes.values();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        return GZipUtil.compress(data);
    }

    private static byte[] changeSet(StubServer.Req req) throws IOException {
        return GZipUtil.decompress(req.part("changeset"));
    }

    private static <T> List<T> changes(Collection<T> items, ToLongFunction<T> revision, StubServer.Req req) {
        long from = Long.parseLong(req.param("fromRevision")), to = Long.parseLong(req.param("toRevision"));
        return items.stream().filter(e -> revision.applyAsLong(e) > from && revision.applyAsLong(e) <= to)
                .sorted(Comparator.comparingLong(revision)).collect(Collectors.toList());
    }

    private static <T extends ClientSyncedEntity> List<T> changes(Map<UUID, T> items, StubServer.Req req) {
        return changes(items.values(), ClientSyncedEntity::getRevision, req);
    }

    private SynchedItemRevision newRevision(UUID entityId) {
        _deleted.remove(entityId);
        return new SynchedItemRevision(entityId, ++_lastRevision);
    }

    private <T extends ClientSyncedEntity> List<SynchedItemRevision> store(Map<UUID, T> map, List<? extends T> items) {
        List<SynchedItemRevision> revisions = new ArrayList<>(items.size());
        for (T item : items) {
            SynchedItemRevision revision = newRevision(item.getEntityId());
            item.setRevision(revision.getRevision());
            map.put(item.getEntityId(), item);
            revisions.add(revision);
        }
        return revisions;
    }

    private byte[] accountSyncState(StubServer.Req req) {
        long lastSyncTime = Long.parseLong(req.param("lastSyncTime", "0"));
        return PBEntitiesEncoder.encode(new AccountSyncState(_cookId, _sequenceId, _lastRevision,
                lastSyncTime < _createdAt, System.currentTimeMillis()));
    }

    private byte[] foldersAndTags(StubServer.Req req) throws IOException {
        FoldersTagsChangeSet cs = new FoldersTagsChangeSet();
        cs._serverTimestamp = System.currentTimeMillis();
        cs._folders = changes(_folders, req);
        cs._tags = changes(_tags, req);
        return gzip(PBEntitiesEncoder.encodeChangeSet(cs));
    }

    private byte[] storeFoldersAndTags(StubServer.Req req) throws IOException {
        FoldersTagsChangeSet cs = PBEntitiesDecoder.decodeFoldersAndTagsChangeSet(changeSet(req));
        for (Folder folder : cs._folders)
            folder.setId(serverId(folder.getEntityId()));
        List<SynchedItemRevision> folders = store(_folders, cs._folders), tags = store(_tags, cs._tags);
        return gzip(PBEntitiesEncoder.encodeSyncResult(new FolderTagsSyncResult(_lastRevision, folders, tags)));
    }

    private byte[] recipes(StubServer.Req req) throws IOException {
        List<RecipeMeta> metas = changes(_recipes.values(), body -> body._recipe.getRevision(), req).stream()
                .map(body -> new RecipeMeta(body._recipe.getEntityId(), body._recipe.getRevision()))
                .collect(Collectors.toList());
        return gzip(PBEntitiesEncoder.encodeChangeSet(new RecipesChangesSet(System.currentTimeMillis(), metas)));
    }

    private byte[] recipeBody(StubServer.Req req) throws Exception {
        DownloadedRecipeBodyWithPics body = _recipes.get(UUID.fromString(req.param("entityId")));
        if (body == null)
            throw new StubServer.HttpError(404, "no such recipe");
        for (SyncedRecipePicture pic : body._pics)
            pic.setUrlFileToDownload(req.baseUrl() + PICTURES_PATH + _cookId + "/" + pic.getEntityId());
        return gzip(PBEntitiesEncoder.encodeRecipe(body));
    }

    private byte[] storeRecipe(StubServer.Req req) throws Exception {
        DownloadedRecipeBodyWithPics body = PBEntitiesDecoder.decodeRecipe(GZipUtil.decompress(req.part("encodedRecipe")));
        SynchedItemRevision recipeRevision = newRevision(body._recipe.getEntityId());
        body._recipe.setRevision(recipeRevision.getRevision());
        List<SynchedItemRevision> picRevisions = new ArrayList<>(body._pics.size());
        for (SyncedRecipePicture pic : body._pics) {
            SynchedItemRevision revision = newRevision(pic.getEntityId());
            pic.setRevision(revision.getRevision());
            picRevisions.add(revision);
            if (pic.getLocalFile() != null) {
                File file = new File(pic.getLocalFile());
                _pictureFiles.put(pic.getEntityId(), Files.readAllBytes(file.toPath()));
                Files.delete(file.toPath());
                pic.setLocalFile(null);
            }
        }
        _recipes.put(body._recipe.getEntityId(), body);
        return gzip(PBEntitiesEncoder.encodeSyncResult(new RecipeSyncResult(_lastRevision, recipeRevision, picRevisions)));
    }

    private byte[] calendar(StubServer.Req req) throws IOException {
        CalendarChangeSet cs = new CalendarChangeSet(changes(_mealRecipes, req), changes(_notes, req));
        cs._serverTimestamp = System.currentTimeMillis();
        return gzip(PBEntitiesEncoder.encodeChangeSet(cs));
    }

    private byte[] storeCalendar(StubServer.Req req) throws IOException {
        CalendarChangeSet cs = PBEntitiesDecoder.decodeCalendarChangeSet(changeSet(req));
        List<SynchedItemRevision> mealRecipes = store(_mealRecipes, cs._mealRecipes);
        List<SynchedItemRevision> notes = store(_notes, cs._notes);
        return gzip(PBEntitiesEncoder.encodeSyncResult(new CalendarSyncResult(_lastRevision, mealRecipes, notes)));
    }

    private byte[] jsonItems(StubServer.Req req) throws IOException {
        JSonItemsChangeSet cs = new JSonItemsChangeSet(changes(_jsonItems, req));
        cs._serverTimestamp = System.currentTimeMillis();
        return gzip(PBEntitiesEncoder.encodeChangeSet(cs));
    }

    private byte[] storeJsonItems(StubServer.Req req) throws IOException {
        List<SynchedItemRevision> revisions = store(_jsonItems, PBEntitiesDecoder.decodeJsonItemsChangeSet(changeSet(req))._items);
        return gzip(PBEntitiesEncoder.encodeSyncResult(new ItemsSyncResult(_lastRevision, revisions)));
    }

    private byte[] groceryItems(StubServer.Req req) throws IOException {
        GroceryListItemsChangeSet cs = new GroceryListItemsChangeSet(changes(_groceryItems, req));
        cs._serverTimestamp = System.currentTimeMillis();
        return gzip(PBEntitiesEncoder.encodeChangeSet(cs));
    }

    private byte[] storeGroceryItems(StubServer.Req req) throws IOException {
        List<SynchedItemRevision> revisions = store(_groceryItems,
                PBEntitiesDecoder.decodeGroceryListItemsChangeSet(changeSet(req))._items);
        return gzip(PBEntitiesEncoder.encodeSyncResult(new ItemsSyncResult(_lastRevision, revisions)));
    }

    private byte[] deletedEntities(StubServer.Req req) throws IOException {
        List<DeletedEntity> deleted = changes(_deleted.values(), DeletedEntity::getRevision, req);
        return gzip(PBEntitiesEncoder.encodeChangeSet(new DeletedEntitiesChangeSet(System.currentTimeMillis(), deleted)));
    }

    private byte[] storeDeletedEntities(StubServer.Req req) throws IOException {
        List<SynchedItemRevision> revisions = new ArrayList<>();
        for (DeletedEntity entity : PBEntitiesDecoder.decodeDeletedEntities(changeSet(req))) {
            UUID id = entity.getEntityId();
            for (Map<UUID, ?> map : List.of(_folders, _tags, _recipes, _mealRecipes, _notes, _jsonItems, _groceryItems, _pictureFiles))
                map.remove(id);
            for (DownloadedRecipeBodyWithPics body : _recipes.values())
                body._pics.removeIf(pic -> pic.getEntityId().equals(id));
            SynchedItemRevision revision = newRevision(id);
            entity.setRevision(revision.getRevision());
            _deleted.put(id, entity);
            revisions.add(revision);
        }
        return gzip(PBEntitiesEncoder.encodeSyncResult(new ItemsSyncResult(_lastRevision, revisions)));
    }
}
