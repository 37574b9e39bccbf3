/*
 * Stand-in for StringUtils of the maker's library com.eltador.sdk.library, which no registry
 * serves; see README.md.
 */
package com.eltador.sdk.library.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class StringUtils {

    public static boolean isNullOrEmpty(String text) {
        return null == text || text.isEmpty();
    }

    public static ArrayList<String> toArrayList(String[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
