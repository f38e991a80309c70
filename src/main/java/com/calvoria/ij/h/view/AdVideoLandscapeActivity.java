package com.calvoria.ij.h.view;

/** The native reward video screen for landscape slots (the manifest fixes its orientation). */
public class AdVideoLandscapeActivity extends AdVideoActivity {
}
