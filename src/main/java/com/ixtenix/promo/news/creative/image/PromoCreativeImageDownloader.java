/*
 * Fetches the bytes at a fixed URL on a new background thread and reports start, then an error or
 * the finished data, through a TaskFeedback. When the caller's thread has a Looper, the feedback
 * is wrapped in HandlerTaskFeedbackWrapper before the thread starts. Otherwise the callbacks run
 * directly on the download thread.
 */
package com.ixtenix.promo.news.creative.image;

import android.net.Uri;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

public class PromoCreativeImageDownloader {

    protected final String TAG = getClass().getSimpleName();

    protected final String url;

    public PromoCreativeImageDownloader(String url) {
        Assert.hasText(url, "url must not be empty");
        this.url = url;
    }

    public void downloadDataAsync(final TaskFeedback<byte[]> feedback) {
        Assert.notNull(feedback, "feedback must not be null");
        TaskFeedback<byte[]> feedbackWrapper = feedback;

        // Looper.myLooper is null on a plain thread with no message loop, so there the original
        // feedback is used unwrapped.
        if (Looper.myLooper() != null) {
            // we have a looper, wrap the feedback on a handler
            feedbackWrapper = new HandlerTaskFeedbackWrapper<byte[]>(feedback);
        }

        // The anonymous Runnable can only capture final locals, so the chosen feedback is copied
        // into one.
        final TaskFeedback<byte[]> finalFeedback = feedbackWrapper;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadImage(finalFeedback);
            }
        });

        thread.start();
    }

    protected void downloadImage(TaskFeedback<byte[]> feedback) {
        // onStart runs on the worker thread, and each of the three exits below then makes one
        // onError or onFinish call.
        feedback.onStart();

        Uri uri = Uri.parse(url).buildUpon().build();
        URL url2;
        try {
            // A string java.net.URL rejects, such as one with no scheme, ends in the
            // MalformedURLException branch.
            url2 = new URL(uri.toString());
        } catch (MalformedURLException e) {
            Logger.debug(TAG, "MalformedURLException: " + url + "\nexception: " + e.getMessage());
            feedback.onError(e);
            return;
        }

        byte[] data;
        try {
            URLConnection conn = url2.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            try {
                data = FileCopyUtils.copyToByteArray(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Logger.debug(TAG, e.getMessage());
            feedback.onError(e);
            return;
        }

        if (data == null) {
            feedback.onError(new Exception("Downloaded data is null"));
        } else {
            feedback.onFinish(data);
        }
    }
}
