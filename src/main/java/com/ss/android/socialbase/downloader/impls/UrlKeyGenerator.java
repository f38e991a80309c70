/*
 * Derives an int task id from a download's url and save path, so one url and path pair maps to one
 * id.
 */
package com.ss.android.socialbase.downloader.impls;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.TaskIdResolver;
import com.ss.android.socialbase.downloader.i.DownloadUtils;

public final class UrlKeyGenerator implements TaskIdResolver {
    @Override
    public final int generateId(String url, String savePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            return 0;
        }
        // For example, url "u" and path "p" are digested as "u_p". A result of 0 means no id could
        // be made.
        String digest = DownloadUtils.digest(String.format("%s_%s", url, savePath));
        if (TextUtils.isEmpty(digest)) {
            return 0;
        }
        return digest.hashCode();
    }
}
