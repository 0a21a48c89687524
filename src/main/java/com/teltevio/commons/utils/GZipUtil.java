/*
 * Compresses and decompresses whole byte arrays in gzip format, entirely in memory.
 */
package com.teltevio.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

    public static byte[] compress(byte[] data) throws IOException {
        // Sizes the buffer at half the input length, with a minimum of 32 bytes; it grows if the
        // output is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(32, data.length / 2));
        // Closing the gzip stream writes the trailer, which is why the bytes are taken only after
        // the try block.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // Input that is not gzip throws an IOException.
            return gz.readAllBytes();
        }
    }
}
