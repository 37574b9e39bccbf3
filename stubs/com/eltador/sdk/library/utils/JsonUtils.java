/*
 * Stand-in for JsonUtils of the maker's library com.eltador.sdk.library, which no registry serves;
 * see README.md. It hands the work on to Gson.
 */
package com.eltador.sdk.library.utils;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String encode(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T decodeFormat(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
