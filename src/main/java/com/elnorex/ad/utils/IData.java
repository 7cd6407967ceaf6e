package com.elnorex.ad.utils;

/**
 * Shared constants of the ad/config library.
 */
public interface IData {
    /** Name of the folder, under the app's cache, for the official-account (公众号) pages. */
    String DEFAULT_GZH_CACHE = "gzh_cache";
}
