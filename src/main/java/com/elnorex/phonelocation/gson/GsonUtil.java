package com.elnorex.phonelocation.gson;

import com.google.gson.Gson;

/**
 * The one Gson shared by request building and reply parsing.
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }
}
