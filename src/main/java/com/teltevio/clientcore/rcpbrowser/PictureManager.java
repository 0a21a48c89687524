/*
 * Produces JPEG pictures through one pipeline: read checks that the file decodes, fit or
 * squareThumbnail picks the target size, scale redraws onto a white RGB canvas in halving steps,
 * and writeJpeg creates the folder and writes. processRecipePicture writes both the full picture
 * and its thumbnail from a single read. generateSquareThumbnail rebuilds only the thumbnail from
 * the stored picture, and processImageBeforeSynch makes a reduced copy for upload. The writing
 * methods need an open collection and throw IOException without one, while deleteRecipePicture
 * quietly does nothing in that case.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.commons.items.RecipePicture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/**
 * The picture files of the open collection: photos/&lt;entity id&gt;.jpg (at most MAX_PICTURE_SIZE pixels wide or
 * high) and their square thumbnails photos/tn/&lt;entity id&gt;.jpg.
 */
public class PictureManager implements IPictureManager {
    /**
     * The limit on the longer side of a stored picture; fit never enlarges, so a smaller picture
     * keeps its size.
     */
    static final int MAX_PICTURE_SIZE = 2048;
    /**
     * The longer-side limit for upload copies; at or below it, the source file is returned
     * untouched.
     */
    static final int MAX_SYNC_SIZE = 1280;
    static final int THUMBNAIL_SIZE = 200;

    @Override
    public void processRecipePicture(final RecipePicture recPic) throws Exception {
        // This check comes before anything else, so a picture without a local file is left exactly
        // as it was.
        if (recPic.getLocalFile() == null) {
            throw new IOException("The picture has no file to process.");
        }
        // Reading first means an unreadable file throws before an id is assigned or any file is
        // written.
        final BufferedImage image = read(new File(recPic.getLocalFile()));
        if (recPic.getEntityId() == null) {
            recPic.setEntityId(UUID.randomUUID());
        }
        final CollectionDirs dirs = collectionDirs();
        // Both files get the name from generateRecipePicFileName, one in the pictures folder and
        // one in the thumbnails folder. The thumbnail is cut from the original image, not from the
        // fitted copy.
        writeJpeg(fit(image, MAX_PICTURE_SIZE), new File(dirs.getRecipePicturesDir(), generateRecipePicFileName(recPic)));
        writeJpeg(squareThumbnail(image), new File(dirs.getRecipeThumbsDir(), generateRecipePicFileName(recPic)));
    }

    @Override
    public void generateSquareThumbnail(final RecipePicture recPic) throws Exception {
        final CollectionDirs dirs = collectionDirs();
        // The full picture must already be stored in the collection's pictures folder; a missing
        // or undecodable file raises an IOException from read.
        final BufferedImage image = read(new File(dirs.getRecipePicturesDir(), generateRecipePicFileName(recPic)));
        writeJpeg(squareThumbnail(image), new File(dirs.getRecipeThumbsDir(), generateRecipePicFileName(recPic)));
    }

    @Override
    public String generateRecipePicFileName(final RecipePicture recPic) {
        // The stored name is whatever the picture's getFileName returns, and every read, write and
        // delete in this class goes through this one method.
        return recPic.getFileName();
    }

    @Override
    public void deleteRecipePicture(final RecipePicture recPic) {
        // Unlike the writing methods, a missing collection or a missing entity id here means
        // nothing is deleted; deleteQuietly also ignores files that don't exist.
        final CollectionDirs dirs = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        if (dirs != null && recPic.getEntityId() != null) {
            FileUtils.deleteQuietly(new File(dirs.getRecipePicturesDir(), generateRecipePicFileName(recPic)));
            FileUtils.deleteQuietly(new File(dirs.getRecipeThumbsDir(), generateRecipePicFileName(recPic)));
        }
    }

    /** The picture itself when small enough to upload, else a reduced copy in a temporary file. */
    @Override
    public File processImageBeforeSynch(final File srcImage) throws Exception {
        final BufferedImage image = read(srcImage);
        // Example: a 4000x3000 source exceeds 1280, so fit uses the ratio 0.32 and the upload copy
        // is 1280x960. A 1280x720 source is returned as is.
        if (Math.max(image.getWidth(), image.getHeight()) <= MAX_SYNC_SIZE) {
            return srcImage;
        }
        // The temporary file is not deleted here; a caller can tell whether a copy was made by
        // comparing the result with srcImage.
        final File reduced = File.createTempFile("sync_", ".jpg");
        writeJpeg(fit(image, MAX_SYNC_SIZE), reduced);
        return reduced;
    }

    private static CollectionDirs collectionDirs() throws IOException {
        final CollectionDirs dirs = AppComponents.getCollectionManager().getCurrentCollectionDirs();
        if (dirs == null) {
            throw new IOException("No collection is open.");
        }
        return dirs;
    }

    private static BufferedImage read(final File file) throws IOException {
        final BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a readable picture: " + file.getAbsolutePath());
        }
        return image;
    }

    private static void writeJpeg(final BufferedImage image, final File file) throws IOException {
        // Missing parent folders are created first, so a fresh collection without a photos or tn
        // folder still works.
        FileUtils.forceMkdirParent(file);
        // ImageIO.write returns false instead of throwing when no writer exists for the format, so
        // that case is turned into an IOException here.
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("No JPEG writer for " + file.getAbsolutePath());
        }
    }

    private static BufferedImage fit(final BufferedImage image, final int maxSize) {
        // The ratio is capped at 1, so a picture is never enlarged. Example: 3000x2000 with a
        // limit of 2048 gives ratio 0.6827 and a result of 2048x1365. The Math.max(1, ...) keeps
        // extreme shapes from rounding to zero: 5000x1 becomes 2048x1 instead of 2048x0.
        final double ratio = Math.min(1.0, (double) maxSize / Math.max(image.getWidth(), image.getHeight()));
        return scale(image, Math.max(1, (int) Math.round(image.getWidth() * ratio)), Math.max(1, (int) Math.round(image.getHeight() * ratio)));
    }

    /** The centred square of the image, reduced to THUMBNAIL_SIZE pixels a side. */
    public static BufferedImage squareThumbnail(final BufferedImage image) {
        // The crop is centred on the longer axis. Example: for an 800x600 image the side is 600,
        // the crop starts at x 100 and y 0, and the 600x600 square is scaled to 200x200.
        final int side = Math.min(image.getWidth(), image.getHeight());
        return scale(image.getSubimage((image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /** An RGB copy of the image at the given size, reduced by halves at most for a smooth result. */
    private static BufferedImage scale(final BufferedImage image, final int width, final int height) {
        // Each pass halves the size but never goes below the target, and the loop stops once both
        // sides equal it. Example: 2000x1500 to 200x200 goes through 1000x750, 500x375, 250x200
        // and then 200x200. A target larger than the source is reached in one pass, and the
        // do-while always makes at least one RGB copy.
        BufferedImage current = image;
        int w = image.getWidth(), h = image.getHeight();
        do {
            w = Math.max(width, w / 2);
            h = Math.max(height, h / 2);
            final BufferedImage next = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // TYPE_INT_RGB has no alpha, so the canvas is filled white first; transparent source
            // pixels then come out white.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(current, 0, 0, w, h, null);
            g.dispose();
            current = next;
        } while (w != width || h != height);
        return current;
    }
}
