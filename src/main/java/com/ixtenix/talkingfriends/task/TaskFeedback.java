/*
 * Generic in T, the type that onFinish receives; onError carries the failure as an Exception.
 */
package com.ixtenix.talkingfriends.task;

/**
 * Progress of a background task: exactly one of onFinish, onCancel or onError ends it.
 */
public interface TaskFeedback<T> {
    void onStart();

    void onCancel();

    void onFinish(T result);

    void onError(Exception e);
}
