/*
 * Runs file jobs as cancellable tasks that report progress: zipping a list of files found under a
 * base directory, and moving a filtered directory tree by copying it and then deleting the
 * originals. FilesTask drives both jobs. Its run method calls execute and reports 100% on success.
 * On a false return, or on an exception raised before commit, it calls rollback to undo partial
 * output. Subclasses call startFiles first to total the byte sizes, then copy each file, so
 * progress is bytes done over bytes total. The inherited _cancel flag is checked between files and
 * between buffers.
 */
package com.teltevio.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.file.PathUtils;

public class DirUtils {
    private static final int BUFFER_SIZE = 64 * 1024;

    public static void createDirIfNotExist(String path) throws IOException {
        // Also creates missing parents and does nothing if the directory already exists; it throws
        // if the path exists as a regular file.
        Files.createDirectories(new File(path).toPath());
    }

    /**
     * Builds the task without starting it; the caller must run it. The file list is copied at
     * construction, so later changes to that list are not seen.
     */
    public static ZipDirTask createZipDirTask(File dir, File zipFile, String comment, List<Path> files,
                                              MonitorableTask.IProgressListener progressListener,
                                              MonitorableTask.ICompletedCallback completedCallback,
                                              MonitorableTask.IErrorCallback errorCallback) {
        return new ZipDirTask(dir, zipFile, comment, files, progressListener, completedCallback, errorCallback);
    }

    public static MonitorableTask createMoveDirTask(File sourceDir, File destDir, DirectoryStream.Filter<Path> filter,
                                                    MonitorableTask.IProgressListener progressListener,
                                                    MonitorableTask.ICompletedCallback completedCallback,
                                                    MonitorableTask.IErrorCallback errorCallback) {
        return new MoveDirTask(sourceDir, destDir, filter, progressListener, completedCallback, errorCallback);
    }

    /**
     * Shared base that holds the callbacks and the byte counters, and turns execute's outcome into
     * a rollback, an error callback or a completion callback.
     */
    private static abstract class FilesTask extends MonitorableTask {
        private final MonitorableTask.IProgressListener _progressListener;
        private final MonitorableTask.ICompletedCallback _completedCallback;
        private final MonitorableTask.IErrorCallback _errorCallback;
        /**
         * _totalBytes is set by startFiles, and _doneBytes grows with every buffer that copy
         * writes.
         */
        private long _totalBytes, _doneBytes;
        private String _message = "";
        /**
         * Starts at -1 so that the first report, even at 0%, differs from it and is passed on.
         */
        private int _lastPercent = -1;
        /**
         * Set by a subclass just before it starts deleting sources. After that point an exception
         * no longer triggers rollback, since the copies may be the only remaining data.
         */
        protected boolean _committed;

        FilesTask(MonitorableTask.IProgressListener progressListener, MonitorableTask.ICompletedCallback completedCallback,
                  MonitorableTask.IErrorCallback errorCallback) {
            _progressListener = progressListener;
            _completedCallback = completedCallback;
            _errorCallback = errorCallback;
        }

        /**
         * Returns true when the work finished and false when it stopped on cancel; it throws on
         * failure.
         */
        protected abstract boolean execute() throws Exception;

        protected abstract void rollback();

        @Override
        public void run() {
            boolean done;
            try {
                // There are three outcomes. True reports 100% and then completes with false. False
                // rolls back and then completes with true. An exception rolls back unless the task
                // has committed, then goes only to the error callback and skips completion.
                done = execute();
                if (done)
                    report(1f);
                else
                    rollback();
            } catch (Exception e) {
                if (!_committed)
                    rollback();
                if (_errorCallback != null)
                    _errorCallback.onFail(e);
                return;
            }
            if (_completedCallback != null)
                _completedCallback.onCompleted(!done);
        }

        protected void startFiles(List<Path> files) throws IOException {
            // Sums the size of every file up front; Files.size throws if a file has vanished.
            _totalBytes = 0;
            for (Path f : files)
                _totalBytes += Files.size(f);
            report(0f);
        }

        protected void copy(Path file, OutputStream out) throws IOException {
            _message = file.getFileName().toString();
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream in = Files.newInputStream(file)) {
                int n;
                // Cancel is checked before each buffer, so a cancelled task stops mid-file and
                // leaves that file partly written.
                while (!_cancel && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    _doneBytes += n;
                    // An empty set of files counts as fully done. Otherwise, for example, 3 MB
                    // copied out of 12 MB reports 0.25.
                    report(_totalBytes == 0 ? 1f : (float) _doneBytes / _totalBytes);
                }
            }
        }

        private void report(float progress) {
            // Truncates to a whole percent and caps it at 100, then calls the listener only when
            // that number changes. For example, 0.254 and 0.259 both give 25, so the listener is
            // called once.
            int percent = (int) (Math.min(progress, 1f) * 100);
            if (_progressListener != null && percent != _lastPercent) {
                _lastPercent = percent;
                _progressListener.onProgress(percent / 100f, _message, this);
            }
        }
    }

    /**
     * Zips a given list of files into one archive and names each entry by its path relative to the
     * base directory. The output goes to a temp file beside the target, which is moved over the
     * target only on success.
     */
    public static class ZipDirTask extends FilesTask {
        private final Path _dir;
        private final File _zipFile;
        private final String _comment;
        private final List<Path> _files;
        private Path _tempFile;

        ZipDirTask(File dir, File zipFile, String comment, List<Path> files, MonitorableTask.IProgressListener progressListener,
                   MonitorableTask.ICompletedCallback completedCallback, MonitorableTask.IErrorCallback errorCallback) {
            super(progressListener, completedCallback, errorCallback);
            // Normalized absolute form, so that relativize below also works for files given as
            // relative paths or with redundant parts.
            _dir = dir.toPath().toAbsolutePath().normalize();
            _zipFile = zipFile;
            _comment = comment;
            _files = new ArrayList<>(files);
        }

        @Override
        protected boolean execute() throws Exception {
            startFiles(_files);
            Path target = _zipFile.toPath().toAbsolutePath();
            Files.createDirectories(target.getParent());
            // The temp file sits in the target's own directory and is named from the target name
            // with a .tmp suffix.
            _tempFile = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(_tempFile))) {
                if (_comment != null)
                    zip.setComment(_comment);
                // Tracks which directory entries have been written, so a shared parent gets a
                // single entry. For example, a/b/x.txt and a/c/y.txt write a/ only once.
                Set<String> dirEntries = new HashSet<>();
                for (Path file : _files) {
                    if (_cancel)
                        return false;
                    Path relative = _dir.relativize(file.toAbsolutePath().normalize());
                    // Walks up from the file's own folder, so a/b/x.txt adds a/b/ and then a/
                    // before the file entry.
                    for (Path parent = relative.getParent(); parent != null; parent = parent.getParent()) {
                        // Zip names use forward slashes, and a trailing slash marks a directory
                        // entry.
                        String dirEntry = zipName(parent) + "/";
                        if (dirEntries.add(dirEntry)) {
                            zip.putNextEntry(new ZipEntry(dirEntry));
                            zip.closeEntry();
                        }
                    }
                    ZipEntry entry = new ZipEntry(zipName(relative));
                    entry.setTime(Files.getLastModifiedTime(file).toMillis());
                    zip.putNextEntry(entry);
                    copy(file, zip);
                    zip.closeEntry();
                }
            }
            // A cancel during the last file's copy ends the loop without hitting the check inside
            // it, so the check is repeated here to avoid moving a truncated archive into place.
            if (_cancel)
                return false;
            Files.move(_tempFile, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        }

        private static String zipName(Path relative) {
            // Swaps the platform separator for a forward slash, so a backslash-separated path
            // becomes a/b/x.txt.
            return relative.toString().replace(File.separatorChar, '/');
        }

        @Override
        protected void rollback() {
            try {
                if (_tempFile != null)
                    Files.deleteIfExists(_tempFile);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Moves a directory tree by copying the accepted files into the destination, then deleting the
     * sources and any source folders left empty.
     */
    private static class MoveDirTask extends FilesTask {
        private final Path _sourceDir, _destDir;
        private final DirectoryStream.Filter<Path> _filter;
        /**
         * The destination files and folders this task itself created, so that rollback removes
         * only its own output.
         */
        private final List<Path> _copiedFiles = new ArrayList<>();
        private final List<Path> _createdDirs = new ArrayList<>();

        MoveDirTask(File sourceDir, File destDir, DirectoryStream.Filter<Path> filter, MonitorableTask.IProgressListener progressListener,
                    MonitorableTask.ICompletedCallback completedCallback, MonitorableTask.IErrorCallback errorCallback) {
            super(progressListener, completedCallback, errorCallback);
            _sourceDir = sourceDir.toPath().toAbsolutePath().normalize();
            _destDir = destDir.toPath().toAbsolutePath().normalize();
            _filter = filter;
        }

        @Override
        protected boolean execute() throws Exception {
            // Rejects a destination inside the source, a source inside the destination, and the
            // same directory, because startsWith is true for equal paths.
            if (_destDir.startsWith(_sourceDir) || _sourceDir.startsWith(_destDir))
                throw new IOException("Cannot move " + _sourceDir + " into " + _destDir);

            List<Path> dirs = new ArrayList<>();
            List<Path> files = new ArrayList<>();
            Files.walkFileTree(_sourceDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The root is always kept; a rejected subfolder skips its whole subtree, so
                    // its files are never tested.
                    if (!dir.equals(_sourceDir) && !_filter.accept(dir))
                        return FileVisitResult.SKIP_SUBTREE;
                    dirs.add(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Only regular files that the filter accepts are taken; links are not
                    // followed, so symbolic links and other special files stay behind.
                    if (attrs.isRegularFile() && _filter.accept(file))
                        files.add(file);
                    return FileVisitResult.CONTINUE;
                }
            });
            startFiles(files);

            // Recreates every kept folder, including empty ones, before copying; only folders that
            // did not already exist are recorded for rollback.
            for (Path dir : dirs) {
                Path target = _destDir.resolve(_sourceDir.relativize(dir));
                if (!Files.isDirectory(target)) {
                    Files.createDirectories(target);
                    _createdDirs.add(target);
                }
            }

            for (Path file : files) {
                if (_cancel)
                    return false;
                Path target = _destDir.resolve(_sourceDir.relativize(file));
                // CREATE_NEW fails if the target exists, so an existing file is never overwritten.
                // The target is recorded as soon as it is created, so rollback removes it even if
                // the copy fails midway.
                try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    _copiedFiles.add(target);
                    copy(file, out);
                }
                Files.setLastModifiedTime(target, Files.getLastModifiedTime(file));
            }
            if (_cancel)
                return false;

            // Every file has been copied at this point, so from here on an exception no longer
            // rolls back; deleting the copies now could lose files whose sources are already gone.
            _committed = true;
            for (Path file : files)
                Files.delete(file);
            // Removes the source folders left empty, deepest first; a folder that still holds
            // rejected files stays.
            deleteEmptyDirs(dirs);
            return true;
        }

        @Override
        protected void rollback() {
            // Removes the copied files, then only those created folders that are now empty; the
            // first IO error silently stops the rest.
            try {
                for (Path file : _copiedFiles)
                    Files.deleteIfExists(file);
                deleteEmptyDirs(_createdDirs);
            } catch (IOException ignored) {
            }
        }

        /** Deletes those of the directories that are empty, the deepest first. */
        private static void deleteEmptyDirs(List<Path> dirs) throws IOException {
            // Sorts the given list in place by path depth, deepest first, so a child folder is
            // removed before its parent is checked for emptiness.
            dirs.sort(Comparator.comparingInt(Path::getNameCount).reversed());
            for (Path dir : dirs) {
                if (PathUtils.isEmptyDirectory(dir))
                    Files.delete(dir);
            }
        }
    }
}
