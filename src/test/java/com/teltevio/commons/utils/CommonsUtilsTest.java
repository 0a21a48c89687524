/*
 * Tests shared utilities: the recipe content hash, version ordering, and the background tasks that
 * move or zip a directory. The task tests drive a MonitorableTask through a Job, which serves as
 * its progress listener and its completion and error callbacks at once. The Job cancels the task
 * once progress reaches a set threshold and hands the outcome to a future that the test waits on.
 * Files are written under a JUnit temporary directory, which is made fresh for each test.
 */
package com.teltevio.commons.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltevio.commons.items.Difficulty;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeParagraph;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonsUtilsTest
{
    @TempDir Path tmp;

    /**
     * Each call returns a new recipe with every field the hash test edits filled in, so an edit
     * made in one case cannot leak into another.
     */
    private static Recipe recipe() {
        Recipe r = new Recipe();
        r.setTitle("Leek soup");
        r.setPresentation("Winter");
        r.setRating(3);
        r.setDifficulty(Difficulty.EASY);
        r.getSourceLink().setUrl("http://example.org/soup");
        r.getRecipeContent().setNotes("Blend well");
        r.getRecipeContent().setTags("2;5");
        r.getRecipeContent().getIngredientList().getAllAsFlatList().add(new RecipeParagraph("3 leeks", false));
        r.getRecipeContent().getInstructionsList().getAllAsFlatList().add(new RecipeParagraph("Simmer", false));
        return r;
    }

    @Test
    void md5IsStableForTheSameContentAndChangesWithIt() {
        UUID hash = RecipeMD5.fullhash(recipe());
        Recipe reloaded = recipe();
        // The database id, the entity id and the creation date must not affect the hash, and
        // neither must reading the content back from its own JSON.
        reloaded.setRecipeContentJson(reloaded.getRecipeContentJson());
        reloaded.setEntityId(UUID.randomUUID());
        reloaded.setId(9);
        reloaded.setCreationDate(new java.util.Date(0));
        assertEquals(hash, RecipeMD5.fullhash(reloaded));
        // Hashing the same recipe a second time must give the same value.
        assertEquals(hash, RecipeMD5.fullhash(reloaded));

        // Each edit changes exactly one hashed detail. The last one moves "Winter" from the
        // presentation into the title: "Leek soup"+"Winter" and "Leek soupWinter"+"" concatenate
        // to the same text, yet they must still hash differently.
        List<Consumer<Recipe>> edits = List.of(
                r -> r.setTitle("Leek soups"),
                r -> r.setPresentation(null),
                r -> r.setRating(4),
                r -> r.setFavorite(true),
                r -> r.setHasBeenTried(true),
                r -> r.setDifficulty(Difficulty.AVERAGE),
                r -> r.getSourceLink().setUrl("http://example.org/other"),
                r -> r.getRecipeContent().setNotes("Blend"),
                r -> r.getRecipeContent().setTags("2"),
                r -> r.getRecipeContent().getIngredientList().getAllAsFlatList().add(new RecipeParagraph("salt", false)),
                r -> r.getRecipeContent().getInstructionsList().getAllAsFlatList().get(0).setIdPic(UUID.randomUUID()),
                r -> { r.setTitle("Leek soupWinter"); r.setPresentation(""); });
        // Each edit starts from a fresh recipe, so every case differs from the reference hash by
        // that edit alone.
        for (Consumer<Recipe> edit : edits) {
            Recipe r = recipe();
            edit.accept(r);
            assertNotEquals(hash, RecipeMD5.fullhash(r));
        }
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        // The parts are compared as numbers, not as text: 1.9 sorts before 1.10.0 because 9 < 10,
        // and 2.2.1 before 2.10. " 2.10 " is expected to print without its spaces.
        List<String> sorted = Stream.of("2.0", "1.10.0", "1.9", "2.2.1", "1.9.1", " 2.10 ", "1.5.2")
                .map(Version::new).sorted().map(v -> v.toString()).toList();
        assertEquals(List.of("1.5.2", "1.9", "1.9.1", "1.10.0", "2.0", "2.2.1", "2.10"), sorted);
        // Missing trailing parts count as zero.
        assertEquals(0, new Version("2.0").compare(new Version("2.0.0")));
        assertTrue(new Version("2.2.1").compare(new Version("2.2.0")) > 0);
        // The "-beta2" suffix is expected to be ignored, so the two versions compare as equal.
        assertTrue(new Version("1.8.1").compare(new Version("1.8.1-beta2")) == 0);
    }

    private static class Job implements MonitorableTask.IProgressListener, MonitorableTask.ICompletedCallback, MonitorableTask.IErrorCallback
    {
        /**
         * Completed with the Boolean wasCancelled when the task ends, or with the Exception when
         * it fails, so run returns one or the other.
         */
        final CompletableFuture<Object> end = new CompletableFuture<>();
        /**
         * With 2 the move test expects the task to finish uncancelled (false); with 0.5 the
         * cancelling test expects it to stop partway (true).
         */
        final float cancelAt;

        Job(float cancelAt) { this.cancelAt = cancelAt; }

        /**
         * Cancellation is requested from inside the progress callback, on whatever thread reports
         * progress.
         */
        @Override public void onProgress(float progress, String message, MonitorableTask task) { if (progress >= cancelAt) task.cancel(); }
        @Override public void onCompleted(boolean wasCancelled) { end.complete(wasCancelled); }
        @Override public void onFail(Exception error) { end.complete(error); }

        Object run(Function<Job, MonitorableTask> create) throws Exception {
            create.apply(this).start();
            // The timeout turns a task that never calls back into a test failure instead of a
            // hang.
            return end.get(30, TimeUnit.SECONDS);
        }
    }

    private Path write(String name, int size) throws Exception {
        Path p = tmp.resolve(name);
        Files.createDirectories(p.getParent());
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable for a given size, and the bytes are
        // read back later to compare against the moved copy.
        new Random(size).nextBytes(data);
        return Files.write(p, data);
    }

    @Test
    void theMoveTaskMovesOnlyWhatTheFilterAcceptsAndRefusesToMoveIntoItself() throws Exception {
        Path src = tmp.resolve("src");
        List<Path> kept = List.of(write("src/notes.txt", 10), write("src/private/a.jpg", 10));
        byte[] db = Files.readAllBytes(write("src/recipes.h2.db", 300_000));
        byte[] pic = Files.readAllBytes(write("src/photos/tn/p.jpg", 2000));
        // Matches on the entry name alone, so the whole private directory is rejected together
        // with its file.
        DirectoryStream.Filter<Path> filter = p -> !p.getFileName().toString().matches("notes.txt|private");
        File dest = tmp.resolve("dest/Moved").toFile();

        // The destination lies inside the source, so the task must fail with an exception, leave
        // the database file in place and create no destination folder.
        Object failed = new Job(2).run(j -> DirUtils.createMoveDirTask(src.toFile(), src.resolve("photos/sub").toFile(), filter, j, j, j));
        assertInstanceOf(Exception.class, failed);
        assertTrue(Files.isRegularFile(src.resolve("recipes.h2.db")));
        assertFalse(Files.exists(src.resolve("photos/sub")));

        // false means the move completed without being cancelled; dest does not exist yet, so the
        // task has to create it along with Moved.
        assertEquals(false, new Job(2).run(j -> DirUtils.createMoveDirTask(src.toFile(), dest, filter, j, j, j)));
        assertArrayEquals(db, Files.readAllBytes(dest.toPath().resolve("recipes.h2.db")));
        assertArrayEquals(pic, Files.readAllBytes(dest.toPath().resolve("photos/tn/p.jpg")));
        assertFalse(new File(dest, "notes.txt").exists() || new File(dest, "private").exists());
        // Entries the filter rejected must still be in the source.
        assertTrue(kept.stream().allMatch(Files::isRegularFile));
        // Accepted entries are gone from the source, and so is the photos directory once its
        // content has moved.
        assertFalse(Files.exists(src.resolve("recipes.h2.db")) || Files.exists(src.resolve("photos")));
    }

    @Test
    void cancellingAZipOrAMoveInTheMiddleOfAFileLeavesNothingBehind() throws Exception {
        Path src = tmp.resolve("col");
        // At 2 MB the single file is large enough that progress 0.5 is reached while that one file
        // is still being copied.
        Path db = write("col/recipes.h2.db", 2_000_000);
        byte[] content = Files.readAllBytes(db);
        File zip = tmp.resolve("bak/backup.zip").toFile();
        Files.createDirectories(zip.toPath().getParent());

        assertEquals(true, new Job(0.5f).run(j -> DirUtils.createZipDirTask(src.toFile(), zip, "meta", List.of(db), j, j, j)));
        // After the cancelled zip the backup folder must be empty, so no partial archive is left
        // behind.
        assertEquals(0, zip.getParentFile().list().length);

        File dest = tmp.resolve("moved/col").toFile();
        assertEquals(true, new Job(0.5f).run(j -> DirUtils.createMoveDirTask(src.toFile(), dest, p -> true, j, j, j)));
        // A cancelled move must leave no destination behind and the source file intact byte for
        // byte.
        assertFalse(dest.exists());
        assertArrayEquals(content, Files.readAllBytes(db));
    }
}
