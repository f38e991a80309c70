package com.ixtenix.ads.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that works around a quirk of the grid data.
 */
@Target(ElementType.TYPE)
public @interface Workaround {
}
