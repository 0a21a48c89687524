/*
 * Keeps a Lucene full-text index of the recipes of the current collection in its index directory,
 * and answers list queries from it. Every write goes through write or rewriteIndex, which hold the
 * transaction lock and use a lazily opened IndexWriter. A commit refreshes the SearcherManager and
 * marks the source list as stale. The directory, writer and searchers are reopened under _openLock
 * whenever the current collection's index directory differs from the open one. A query fetches
 * every hit of the keywords query, then filters and counts them in memory, sorts them and loads
 * the requested page from the recipe manager.
 */
package com.teltevio.clientcore.indexer;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipeContent;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.utils.SparseIntArray;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The full-text index of the recipes of the open collection (its index/ directory). Writes happen between
 * beginIndexationTransaction and endIndexationTransaction, one thread at a time; searches see the last commit.
 */
public class LuceneRecipeIndexer implements IRecipeIndexer, IReindexer, IRecipeSearcher {
    /**
     * Field names. ID, FOLDER, TAG and SOURCE are indexed as exact untokenized strings, TITLE and
     * TEXT are tokenized, and the others are only stored for reading back into Hit.
     */
    private static final String ID = "id", TITLE = "title", TEXT = "text", FOLDER = "folder", TAG = "tag",
            SOURCE = "source", FAVORITE = "fav", TRIED = "tried", PICS = "pics", CREATED = "created", RATING = "rating";

    /**
     * Used both by the IndexWriter and by keywordsQuery, so typed words are normalized exactly
     * like indexed ones; for example "L'Épaule" becomes "l'épaule", then "épaule" after elision,
     * then "epaule" after ASCII folding.
     */
    private static final Analyzer ANALYZER = new Analyzer() {
        @Override
        protected TokenStreamComponents createComponents(final String fieldName) {
            final Tokenizer source = new StandardTokenizer();
            final TokenStream filtered = new ASCIIFoldingFilter(new ElisionFilter(new LowerCaseFilter(source), FrenchAnalyzer.DEFAULT_ARTICLES));
            return new TokenStreamComponents(source, filtered);
        }
    };

    private final Logger _logger = LoggerFactory.getLogger(LuceneRecipeIndexer.class);
    /**
     * Reentrant and held by one thread from beginIndexationTransaction to
     * endIndexationTransaction; write and commit test isHeldByCurrentThread to decide whether the
     * caller is inside a transaction.
     */
    private final ReentrantLock _transactionLock = new ReentrantLock();
    /**
     * Guards every swap of _indexDir, _directory, _writer and _searchers, so a query and a write
     * never see a half-opened index.
     */
    private final Object _openLock = new Object();
    /**
     * Path of the open index, or null when closed; openIndex compares it with the current
     * collection to skip reopening.
     */
    private String _indexDir;
    private Directory _directory;
    private IndexWriter _writer;
    private SearcherManager _searchers;
    /**
     * Set on open, on commit and on a new listener, and cleared by the next query, which then
     * sends the source list.
     */
    private volatile boolean _sourcesChanged = true;
    private ISourceListLoadedListener _sourceListLoadedListener;

    @FunctionalInterface
    private interface IWriteOp {
        void run(IndexWriter writer) throws IOException;
    }

    /**
     * Stored fields and score of one matching document; search filters, counts and sorts these in
     * memory.
     */
    private static class Hit {
        final int _id;
        final float _score;
        final String _title, _source;
        final Set<Integer> _folders = new HashSet<>(), _tags = new HashSet<>();
        final boolean _favorite, _tried, _withPics;
        final long _created;
        final int _rating;

        Hit(final Document doc, final float score) {
            _id = Integer.parseInt(doc.get(ID));
            _score = score;
            _title = StringUtils.defaultString(doc.get(TITLE));
            _source = doc.get(SOURCE);
            for (final IndexableField f : doc.getFields(FOLDER)) {
                _folders.add(Integer.valueOf(f.stringValue()));
            }
            for (final IndexableField f : doc.getFields(TAG)) {
                _tags.add(Integer.valueOf(f.stringValue()));
            }
            _favorite = doc.getField(FAVORITE).numericValue().intValue() == 1;
            _tried = doc.getField(TRIED).numericValue().intValue() == 1;
            _withPics = doc.getField(PICS).numericValue().intValue() == 1;
            _created = doc.getField(CREATED).numericValue().longValue();
            _rating = doc.getField(RATING).numericValue().intValue();
        }
    }

    /*----------------- index of the open collection -----------------*/

    private void openIndex() throws IOException, IndexationException {
        // Callers hold _openLock.
        final CollectionDirs dirs = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        if (dirs == null) {
            throw new IndexationException("No collection is open.");
        }
        // Same collection as last time: keep the open writer and searchers.
        if (dirs.getIndexationDir().equals(_indexDir)) {
            return;
        }
        // Releases the previous collection's writer, searchers and directory before opening the
        // new one.
        close();
        _directory = FSDirectory.open(Paths.get(dirs.getIndexationDir()));
        // A fresh directory has no commit, and a SearcherManager cannot open a reader on it, so an
        // empty commit is made first; the writer stays open.
        if (!DirectoryReader.indexExists(_directory)) {
            openWriter().commit();
        }
        _searchers = new SearcherManager(_directory, null);
        // Recorded only after the open succeeded, so a failure is retried by the next call.
        _indexDir = dirs.getIndexationDir();
        _sourcesChanged = true;
    }

    /**
     * After a rollback _writer is null, so the next call opens a new writer on the last commit;
     * with commit on close off, closing discards uncommitted changes.
     */
    private IndexWriter openWriter() throws IOException {
        if (_writer == null) {
            _writer = new IndexWriter(_directory, new IndexWriterConfig(ANALYZER).setCommitOnClose(false));
        }
        return _writer;
    }

    private IndexWriter writer() throws IOException, IndexationException {
        // Makes sure the writer belongs to the collection that is current now.
        synchronized (_openLock) {
            openIndex();
            return openWriter();
        }
    }

    private SearcherManager searchers() throws IOException, IndexationException {
        synchronized (_openLock) {
            openIndex();
            return _searchers;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (_openLock) {
            // The finally clears every field even if one close throws, so the next openIndex
            // reopens from scratch since _indexDir is null.
            try {
                if (_writer != null) {
                    _writer.close();
                }
                if (_searchers != null) {
                    _searchers.close();
                }
                if (_directory != null) {
                    _directory.close();
                }
            } finally {
                _writer = null;
                _searchers = null;
                _directory = null;
                _indexDir = null;
            }
        }
    }

    @Override
    public boolean createNewIndex() throws Exception {
        // An empty operation: deleteAll then commit leaves an empty committed index.
        rewriteIndex(writer -> { });
        return true;
    }

    /** Empties the index, lets op add the new documents and commits, in one transaction rolled back on failure. */
    private void rewriteIndex(final IWriteOp op) throws Exception {
        // Because the lock is reentrant, a caller already in a transaction can call this too; end
        // releases only the hold taken here.
        beginIndexationTransaction();
        try {
            final IndexWriter writer = writer();
            // The deletion stays in the writer until commit; a rollback brings back the last
            // committed documents.
            writer.deleteAll();
            op.run(writer);
            commit();
        } catch (Exception e) {
            // Discards the deletion and anything op added before failing.
            rollback();
            throw e;
        } finally {
            endIndexationTransaction();
        }
    }

    /*----------------- IRecipeIndexer -----------------*/

    @Override
    public void beginIndexationTransaction() throws IndexationException {
        // Blocks until another thread ends its transaction; nested calls by the same thread raise
        // the hold count, and each end releases one hold.
        _transactionLock.lock();
    }

    @Override
    public void endIndexationTransaction() throws IndexationException {
        // Ending from a thread without the lock does nothing.
        if (_transactionLock.isHeldByCurrentThread()) {
            _transactionLock.unlock();
        }
    }

    @Override
    public void prepareCommit() throws IOException {
        if (!_transactionLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("prepareCommit outside of an indexation transaction");
        }
        try {
            // First phase of a two-phase commit; commit completes it. The IndexationException is
            // wrapped to fit the IOException signature.
            writer().prepareCommit();
        } catch (IndexationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void commit() throws IndexationException {
        if (!_transactionLock.isHeldByCurrentThread()) {
            throw new IndexationException("commit outside of an indexation transaction");
        }
        try {
            writer().commit();
        } catch (IOException e) {
            throw new IndexationException(e);
        }
        // Refreshes the searchers so queries see the new commit at once.
        onIndexChanged();
    }

    @Override
    public void rollback() throws IndexationException {
        // A rollback outside a transaction is ignored.
        if (!_transactionLock.isHeldByCurrentThread()) {
            return;
        }
        synchronized (_openLock) {
            if (_writer != null) {
                try {
                    // IndexWriter.rollback also closes the writer, hence the field is cleared and
                    // writer() will open a new one.
                    _writer.rollback();
                } catch (IOException e) {
                    throw new IndexationException(e);
                } finally {
                    _writer = null;
                }
            }
        }
    }

    @Override
    public void addRecipe(final Recipe recipe, final ImmutableFoldersModel folderTree, final ImmutableTagsModel tags, final boolean commit) throws IndexationException {
        // Same as an update: updateDocument deletes any document with this id term before adding,
        // so a recipe never appears twice.
        updateRecipe(recipe, folderTree, tags, commit);
    }

    @Override
    public void updateRecipe(final Recipe recipe, final ImmutableFoldersModel folderTree, final ImmutableTagsModel tags, final boolean commit) throws IndexationException {
        // Built before write, so the transaction lock is not held while the document is assembled.
        final Document doc = toDocument(recipe, folderTree, tags);
        write(w -> w.updateDocument(new Term(ID, String.valueOf(recipe.getId())), doc), commit);
    }

    @Override
    public void deleteRecipe(final Recipe recipe, final boolean commit) throws IndexationException {
        write(w -> w.deleteDocuments(new Term(ID, String.valueOf(recipe.getId()))), commit);
    }

    @Override
    public void deleteRecipesFromFolder(final int folderId, final boolean commit) throws IndexationException {
        // Because FOLDER fields include the folders given by getFolderPath, this also removes
        // recipes indexed under those folders.
        write(w -> w.deleteDocuments(new Term(FOLDER, String.valueOf(folderId))), commit);
    }

    /** Outside of a transaction, an operation runs in its own, committed if asked. */
    private void write(final IWriteOp op, final boolean commit) throws IndexationException {
        // Inside the caller's transaction the operation just joins it and the commit flag is
        // ignored; the caller commits. Outside, commit false leaves the change pending in the
        // writer until a later commit.
        final boolean ownTransaction = !_transactionLock.isHeldByCurrentThread();
        if (ownTransaction) {
            beginIndexationTransaction();
        }
        try {
            op.run(writer());
            if (ownTransaction && commit) {
                commit();
            }
        } catch (IOException e) {
            throw new IndexationException(e);
        } finally {
            if (ownTransaction) {
                endIndexationTransaction();
            }
        }
    }

    /**
     * TEXT gathers title, presentation, notes, free tags, every ingredient and instruction
     * paragraph, known tag labels and the source name, one per line; it is searchable but not
     * stored.
     */
    private static Document toDocument(final Recipe recipe, final ImmutableFoldersModel folderTree, final ImmutableTagsModel tags) {
        final Document doc = new Document();
        doc.add(new StringField(ID, String.valueOf(recipe.getId()), Field.Store.YES));
        doc.add(new TextField(TITLE, StringUtils.defaultString(recipe.getTitle()), Field.Store.YES));

        final RecipeContent content = recipe.getRecipeContent();
        final StringBuilder text = new StringBuilder();
        appendText(text, recipe.getTitle(), recipe.getPresentation(), content.getNotes(), content.getFreeTags());
        for (final RecipeParagraph p : content.getIngredientList().getAllAsFlatList()) {
            appendText(text, p.getText());
        }
        for (final RecipeParagraph p : content.getInstructionsList().getAllAsFlatList()) {
            appendText(text, p.getText());
        }

        // With no tree or an unknown folder, only the recipe's own folder id is indexed; otherwise
        // one FOLDER field per folder returned by getFolderPath.
        final Folder folder = folderTree == null ? null : folderTree.getFolder(recipe.getIdFolder());
        if (folder == null) {
            doc.add(new StringField(FOLDER, String.valueOf(recipe.getIdFolder()), Field.Store.YES));
        } else {
            for (final Folder f : folder.getFolderPath()) {
                doc.add(new StringField(FOLDER, String.valueOf(f.getId()), Field.Store.YES));
            }
        }

        // The set removes duplicate ids and gets every id of each known tag's path; an unknown tag
        // keeps its own id but adds no label to the text.
        final Set<Integer> tagIds = new HashSet<>(content.getTagIds());
        for (final Integer tagId : content.getTagIds()) {
            final Tag tag = tags == null ? null : tags.getTag(tagId);
            if (tag != null) {
                appendText(text, tag.getLabel());
                for (final Tag t : tag.getTagPath()) {
                    tagIds.add(t.getId());
                }
            }
        }
        for (final Integer tagId : tagIds) {
            doc.add(new StringField(TAG, String.valueOf(tagId), Field.Store.YES));
        }

        // The source name is trimmed; a blank or missing name adds no SOURCE field and no text.
        final String source = recipe.getSourceLink() == null ? null : StringUtils.trimToNull(recipe.getSourceLink().getName());
        if (source != null) {
            doc.add(new StringField(SOURCE, source, Field.Store.YES));
            appendText(text, source);
        }
        doc.add(new TextField(TEXT, text.toString(), Field.Store.NO));

        // True when a main picture is in the list, or when none is listed but no picture was
        // removed and the recipe still has a main picture id.
        final boolean withPics = recipe.getMainPictures().getMainPic() != null
                || (recipe.getMainPictures().getRemovedPictures().isEmpty() && recipe.getIdMainPicture() != null);
        doc.add(new StoredField(FAVORITE, recipe.isFavorite() ? 1 : 0));
        doc.add(new StoredField(TRIED, recipe.getHasBeenTried() ? 1 : 0));
        doc.add(new StoredField(PICS, withPics ? 1 : 0));
        // Creation time in milliseconds, 0 when there is no creation date.
        doc.add(new StoredField(CREATED, recipe.getCreationDate() == null ? 0L : recipe.getCreationDate().getTime()));
        doc.add(new StoredField(RATING, recipe.getRating()));
        return doc;
    }

    private static void appendText(final StringBuilder text, final String... values) {
        for (final String value : values) {
            // Null and blank values are skipped; the newline keeps the last word of one value from
            // running into the next.
            if (StringUtils.isNotBlank(value)) {
                text.append(value).append('\n');
            }
        }
    }

    /*----------------- IReindexer -----------------*/

    @Override
    public void reindexRecipes(final IIndexerProgressListener progressListener) throws Exception {
        final List<Recipe> recipes;
        // Recipes, folders and tags are loaded in one auto-commit session; the immutable models
        // are read afterwards.
        try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openAutoCommitSession()) {
            recipes = AppComponents.getRecipeManager().getAllRecipes();
            AppComponents.getFolderManager().loadFolders(false);
            AppComponents.getTagManager().loadTags(false);
        }
        final ImmutableFoldersModel folders = AppComponents.getFolderManager().getImmutableFoldersModel();
        final ImmutableTagsModel tags = AppComponents.getTagManager().getImmutableTagsModel();

        // Runs as one transaction: the old index stays committed until every recipe was added.
        rewriteIndex(writer -> {
            for (int i = 0; i < recipes.size(); i++) {
                writer.addDocument(toDocument(recipes.get(i), folders, tags));
                if (progressListener != null) {
                    // Reports after each recipe, for example 3 of 10 after the third one.
                    progressListener.onIndexationProgress(i + 1, recipes.size());
                }
            }
        });
    }

    /*----------------- IRecipeSearcher -----------------*/

    @Override
    public void setSourceListLoadedListener(final ISourceListLoadedListener listener) {
        _sourceListLoadedListener = listener;
        // Forces the next query to send the source list to the new listener.
        _sourcesChanged = true;
    }

    @Override
    public void onIndexChanged() {
        try {
            // Waits until a searcher on the latest commit is ready; a failure is logged and
            // queries keep the old searcher.
            searchers().maybeRefreshBlocking();
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
        }
        _sourcesChanged = true;
    }

    @Override
    public RecipeQueryResult executeRecipeQuery(final RecipeQuery query, final boolean keywordsChanged, final boolean recipeListInvalid) {
        // Both flags are ignored: every query is computed again from the index.
        return executeRecipeQuery(query);
    }

    @Override
    public RecipeQueryResult executeRecipeQuery(final RecipeQuery query) {
        final RecipeQueryResult result = new RecipeQueryResult(query);
        try {
            final SearcherManager searchers = searchers();
            // Each acquired searcher must be released, or the reader it holds stays open.
            final IndexSearcher searcher = searchers.acquire();
            try {
                if (_sourcesChanged) {
                    // Cleared before notifying, so another query does not send the list again; if
                    // notifySources throws, the list is not sent until the next change.
                    _sourcesChanged = false;
                    notifySources(searcher);
                }
                search(searcher, query, result);
            } finally {
                searchers.release(searcher);
            }
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
            result.setFailed(e);
        }
        return result;
    }

    private void notifySources(final IndexSearcher searcher) throws IOException {
        final ISourceListLoadedListener listener = _sourceListLoadedListener;
        if (listener == null) {
            return;
        }
        // The TreeSet keeps distinct names in the locale's collation order; names the collator
        // finds equal are kept once.
        final Set<String> sources = new TreeSet<>(Collator.getInstance());
        for (final Hit hit : findHits(searcher, new MatchAllDocsQuery())) {
            if (hit._source != null) {
                sources.add(hit._source);
            }
        }
        listener.onSourceListLoaded(new ArrayList<>(sources));
    }

    private static List<Hit> findHits(final IndexSearcher searcher, final Query query) throws IOException {
        // Asks for maxDoc results, which counts deleted documents too and so bounds the number of
        // matches; Math.max keeps it at least 1, as Lucene rejects a count of 0.
        final ScoreDoc[] scoreDocs = searcher.search(query, Math.max(1, searcher.getIndexReader().maxDoc())).scoreDocs;
        final StoredFields storedFields = searcher.storedFields();
        final List<Hit> hits = new ArrayList<>(scoreDocs.length);
        for (final ScoreDoc sd : scoreDocs) {
            hits.add(new Hit(storedFields.document(sd.doc), sd.score));
        }
        return hits;
    }

    /** Every word of the keywords must be found, whole or as a prefix, in the title or the text of the recipe. */
    private static Query keywordsQuery(final String keywords) throws IOException {
        final BooleanQuery.Builder query = new BooleanQuery.Builder();
        boolean hasWords = false;
        if (StringUtils.isNotBlank(keywords)) {
            try (TokenStream tokens = ANALYZER.tokenStream(TEXT, keywords)) {
                final CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
                // The TokenStream contract requires reset before the first incrementToken and end
                // after the last one.
                tokens.reset();
                while (tokens.incrementToken()) {
                    final String word = term.toString();
                    query.add(new BooleanQuery.Builder()
                            .add(new BoostQuery(new TermQuery(new Term(TITLE, word)), 4f), Occur.SHOULD)
                            .add(new BoostQuery(new PrefixQuery(new Term(TITLE, word)), 2f), Occur.SHOULD)
                            .add(new TermQuery(new Term(TEXT, word)), Occur.SHOULD)
                            .add(new BoostQuery(new PrefixQuery(new Term(TEXT, word)), 0.5f), Occur.SHOULD)
                            .build(), Occur.MUST);
                    hasWords = true;
                }
                tokens.end();
            }
        }
        return hasWords ? query.build() : new MatchAllDocsQuery();
    }

    /**
     * The recipes match every criterion. The counts by folder and by source are those of the recipes matching the
     * other criteria (what selecting another folder or source would give), the counts by tag those of the recipes
     * found (tags add up), the with-pictures and tried/not-tried counts those of the recipes matching the other
     * criteria than that toggle.
     */
    private static void search(final IndexSearcher searcher, final RecipeQuery query, final RecipeQueryResult result) throws IOException {
        final List<Hit> found = new ArrayList<>();
        final SparseIntArray byFolder = new SparseIntArray(), byTag = new SparseIntArray();
        final Map<String, Integer> bySource = new HashMap<>();
        int withPics = 0, tried = 0, notTried = 0;
        // A blank source means no source criterion.
        final String source = StringUtils.trimToNull(query.getSource());

        for (final Hit hit : findHits(searcher, keywordsQuery(query.getKeywords()))) {
            // Folder id -1 means every folder.
            final boolean inFolder = query.getFolderId() == -1 || hit._folders.contains(query.getFolderId());
            // An empty tag list is contained in any set, so it filters nothing.
            final boolean inTags = hit._tags.containsAll(query.getTags());
            final boolean inSource = source == null || source.equals(hit._source);
            final boolean inFavorites = !query.getFavorites() || hit._favorite;
            // With both tried and not-tried asked, no recipe passes.
            final boolean inTried = (!query.getTried() || hit._tried) && (!query.getNotTried() || !hit._tried);
            final boolean inPics = !query.getWithPics() || hit._withPics;
            // Tags and favorites apply to every count, not only to the recipes found.
            if (!inTags || !inFavorites) {
                continue;
            }

            // The folder criterion is left out, so each folder's count is what selecting it would
            // give.
            if (inSource && inTried && inPics) {
                for (final Integer folderId : hit._folders) {
                    byFolder.put(folderId, byFolder.get(folderId) + 1);
                }
            }
            // The source criterion is left out for the same reason.
            if (inFolder && inTried && inPics && hit._source != null) {
                bySource.merge(hit._source, 1, Integer::sum);
            }
            // The pictures toggle is left out, so the count shows what switching it on would give.
            if (inFolder && inSource && inTried && hit._withPics) {
                withPics++;
            }
            // The tried toggles are left out: tried plus notTried is every recipe matching the
            // other criteria.
            if (inFolder && inSource && inPics) {
                if (hit._tried) {
                    tried++;
                } else {
                    notTried++;
                }
            }
            // Only recipes matching every criterion are found, and their tags give the tag counts.
            if (inFolder && inSource && inTried && inPics) {
                found.add(hit);
                for (final Integer tagId : hit._tags) {
                    byTag.put(tagId, byTag.get(tagId) + 1);
                }
            }
        }

        found.sort(comparator(query.getSort()));

        // Long arithmetic keeps page times size from overflowing; both ends are clamped, e.g. page
        // 2 of 20 with 45 found gives 40 to 45.
        final long from = Math.min((long) query.getPage() * query.getRcpPerPage(), found.size());
        final long to = Math.min(from + query.getRcpPerPage(), found.size());
        final List<RecipeForList> recipes = new ArrayList<>((int) (to - from));
        for (final Hit hit : found.subList((int) from, (int) to)) {
            // A recipe the manager no longer has is skipped, so a page may hold fewer recipes than
            // asked.
            final RecipeForList recipe = AppComponents.getRecipeManager().getRecipeForList(hit._id);
            if (recipe != null) {
                recipes.add(recipe);
            }
        }

        // numDocs counts the live documents, i.e. the recipes in the index.
        result.setResults(searcher.getIndexReader().numDocs(), found.size(), recipes, byFolder, byTag, bySource);
        result.setNbrWithPics(withPics);
        result.setNbrTried(tried);
        result.setNbrNotTried(notTried);
    }

    private static Comparator<Hit> comparator(final RecipeSortFields sort) {
        // Primary strength ignores case and accents when comparing titles; the id breaks ties so
        // the order is total and pages are stable.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        final Comparator<Hit> byTitle = Comparator.<Hit, String>comparing(h -> h._title, collator).thenComparingInt(h -> h._id);
        if (sort == null) {
            return byTitle;
        }
        switch (sort) {
            case Relevance:
                // Scores, dates and ratings are negated to sort highest first, then by title.
                return Comparator.<Hit>comparingDouble(h -> -h._score).thenComparing(byTitle);
            case CreationDate:
                return Comparator.<Hit>comparingLong(h -> -h._created).thenComparing(byTitle);
            case Rating:
                return Comparator.<Hit>comparingInt(h -> -h._rating).thenComparing(byTitle);
            default:
                return byTitle;
        }
    }
}
