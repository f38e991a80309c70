package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose names and fields must stay as they are (JSON mapping, reflection).
 */
public interface NonObfuscatable {
}
