package com.anchorfree.toolkit.utils;

/**
 * Stand-in for the toolkit library's ObjectHelper, which no registry serves.
 */
public final class ObjectHelper {

    private ObjectHelper() {
    }

    public static <T> T requireNonNull(T value) {
	if (value == null) {
	    throw new NullPointerException();
	}
	return value;
    }
}
