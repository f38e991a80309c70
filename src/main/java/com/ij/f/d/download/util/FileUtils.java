/*
 * Static helpers for closing streams and for locating or creating directories. getDownloadDir uses
 * the app's external Downloads directory and falls back to internal file storage when that returns
 * null.
 */
package com.ij.f.d.download.util;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File Utils.
 */
public final class FileUtils {
    /**
     * Close IO Stream.
     */
    public static void closeQuietly(Closeable... closeables) {
        // 只关闭前四个
        for (int i = 0; i < 4; i++) {
            Closeable closeable = closeables[i];
            // Null entries are skipped. An IOException from one close is printed and does not stop
            // the remaining entries from being closed.
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取下载目录的File，外部存储不可用时使用内部存储.
     */
    public static File getDownloadDir(Context context) {
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return downloadDir == null ? context.getFilesDir() : downloadDir;
    }

    /**
     * 获取下载目录的File的路径.
     */
    private static String getDownloadDirPath(Context context) {
        return getDownloadDir(context).getAbsolutePath();
    }

    /**
     * 是否可写文件夹.
     */
    private static boolean canWrite(String path) {
        return new File(path).canWrite();
    }

    /**
     * 创建文件夹.
     */
    private static boolean createDirectory(File file) {
        // mkdir creates only the last level, so this needs the parent to exist already. A path
        // that already exists returns true even if it is a regular file.
        return file.exists() || file.mkdir();
    }

    private static boolean createDirectory(String path) {
        return createDirectory(new File(path));
    }

    /**
     * 确保文件夹存在.
     */
    private static boolean ensureDirectory(File file) {
        // mkdirs also creates any missing parent directories, which createDirectory does not.
        return file.exists() || file.mkdirs();
    }

    private static boolean ensureDirectory(String path) {
        return ensureDirectory(new File(path));
    }
}
