package com.anchorfree.toolkit.utils;

import androidx.annotation.*;

/**
 * Stand-in for the toolkit library's ObjectHelper, which no registry serves: only requireNonNull.
 */
public final class ObjectHelper {

    private ObjectHelper() {
    }

    public static <T> T requireNonNull(@Nullable T value) {
	if (value == null) {
	    throw new NullPointerException();
	}
	return value;
    }
}
