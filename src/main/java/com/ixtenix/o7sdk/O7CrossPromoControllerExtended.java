/*
 * Games that need only the ready and closed callbacks implement the base interface; this one adds
 * one yes/no query.
 */
package com.ixtenix.o7sdk;

/**
 * A controller that can also decide whether auto news is reset when the game starts.
 */
public interface O7CrossPromoControllerExtended extends O7CrossPromoController {
    boolean onAutoNewsResetOnStart();
}
