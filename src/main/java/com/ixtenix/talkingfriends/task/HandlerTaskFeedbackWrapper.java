/*
 * Posts each of the four feedback calls as a Runnable to one Handler, so they run later on that
 * handler's looper instead of inline. They run in the order they were posted.
 */
package com.ixtenix.talkingfriends.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands each feedback call on to the wrapped feedback on the handler's thread (without a handler,
 * on the thread that creates the wrapper, which must have a looper).
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {
    private final TaskFeedback<T> feedback;
    private final Handler handler;

    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
        // Looper.myLooper returns null on a thread without a looper, so use the two-argument
        // constructor on such threads.
        this(feedback, new Handler(Looper.myLooper()));
    }

    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback, Handler handler) {
        this.feedback = feedback;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        handler.post(new Runnable() {
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onCancel() {
        handler.post(new Runnable() {
            public void run() {
                feedback.onCancel();
            }
        });
    }

    @Override
    public void onFinish(final T result) {
        // The result reference is captured and handed over as it is. post's return value is
        // ignored, so a call posted after the looper has quit is dropped without notice.
        handler.post(new Runnable() {
            public void run() {
                feedback.onFinish(result);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        handler.post(new Runnable() {
            public void run() {
                feedback.onError(e);
            }
        });
    }
}
