/*
 * Three callbacks, one per outcome: registered with an id, unregistered, or failed with an error
 * id.
 */
package com.ixtenix.funnetworks.push;

/**
 * Told the outcome of push registration with the backend.
 */
public interface PushRegistrationObserver {
    void onRegistered(String registrationId);

    void onUnregistered();

    void onError(String errorId);
}
