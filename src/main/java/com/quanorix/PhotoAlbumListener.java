/*
 * Reports success or failure of a photo album request with one message string.
 */
package com.quanorix;

public interface PhotoAlbumListener {
    void onSuccess(String message);

    void onFail(String message);
}
