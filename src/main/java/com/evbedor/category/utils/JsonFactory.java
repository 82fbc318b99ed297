/*
 * Sends all JSON conversion through one shared Gson with default settings; the Type overload keeps
 * generic type arguments that a Class would lose.
 */
package com.evbedor.category.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonFactory {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
