/*
 * Keeps one byte array in a file at a fixed path. Reads and writes lock on the instance, so calls
 * on one cache object do not interleave. A read returns null when the file is absent, and a write
 * creates missing parent directories first.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Logger;

import java.io.File;
import java.io.IOException;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

public class PromoCreativeImageCache {

    protected String TAG = getClass().getSimpleName();

    private final String filePath;

    public PromoCreativeImageCache(String filePath) {
        Assert.hasText(filePath, "filePath must not be empty");
        this.filePath = filePath;
    }

    public byte[] readData() throws IOException {
        synchronized(this) {
            return readFile(filePath);
        }
    }

    private byte[] readFile(String filePath) throws IOException {
        byte[] data = null;

        // An absent file is not an error: it is logged and null is returned, so callers must check
        // for null.
        if (!new File(filePath).exists()) {
            Logger.verbose(TAG, "No file: " + filePath);
        } else {
            Logger.verbose(TAG, "Reading data from file: " + filePath);
            data = FileCopyUtils.copyToByteArray(new File(filePath));
        }
        return data;
    }

    public void writeData(byte[] content) throws IOException {
        synchronized(this) {
            String directory = new File(filePath).getParent();
            // getParent returns null for a bare file name, so no directories are made and the path
            // resolves against the working directory.
            if (directory != null) {
                new File(directory).mkdirs();
            }
            writeFile(filePath, content);
        }
    }

    private void writeFile(String filePath, byte[] data) throws IOException {
        // A null content array fails here with a NullPointerException before the file is touched.
        Logger.verbose(TAG, String.format("Writing data (%d B) to file %s", data.length, filePath));
        FileCopyUtils.copy(data, new File(filePath));
    }

    public String getFilePath() {
        return filePath;
    }
}
