package com.ixtenix.o7sdk;

import android.app.Application;

/**
 * The O7 SDK's Application, which the game's Application extends.
 */
public class O7Application extends Application {
}
