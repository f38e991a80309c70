/*
 * Callbacks the game implements; each ready callback carries a boolean, so both true and false can
 * arrive for the same news.
 */
package com.ixtenix.o7sdk;

/**
 * The game's side of cross promotion: told when auto and manual news become ready and when they
 * close.
 */
public interface O7CrossPromoController {
    void onAutoNewsReady(boolean ready);

    void onManualNewsReady(boolean ready);

    void onAutoNewsClosed();

    void onManualNewsClosed();
}
