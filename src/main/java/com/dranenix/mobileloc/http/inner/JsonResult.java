package com.dranenix.mobileloc.http.inner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reply envelope of the web API: {"code":0,"msg":"...","data":...}. code above zero is an
 * error; data is one value, an object or an array of T; some calls answer a top-level "list"
 * instead, read through getRawJson().
 */
public class JsonResult<T> {
    private final JSONObject rawJson;
    private final Class<T> clz;

    public JsonResult(String json, Class<T> clz) {
        this.rawJson = JSON.parseObject(json);
        this.clz = clz;
    }

    @SuppressWarnings("unchecked")
    public JsonResult(String json) {
        this(json, (Class<T>) (Class<?>) String.class);
    }

    public int getCode() {
        return rawJson.getIntValue("code");
    }

    public String getMsg() {
        return rawJson.getString("msg");
    }

    /** data as T; for String, a non-text data is given as its JSON text. */
    @SuppressWarnings("unchecked")
    public T getData() {
        Object data = rawJson.get("data");
        if (data == null || clz == String.class)
            return data == null ? null : (T) (data instanceof String ? data : JSON.toJSONString(data));
        return rawJson.getObject("data", clz);
    }

    /** One field of the data object as text. */
    public String getData(String key) {
        JSONObject data = rawJson.getJSONObject("data");
        return data == null ? null : data.getString(key);
    }

    /** The data array as a list of T (empty when there is none). */
    public List<T> getArrayData() {
        JSONArray data = rawJson.getJSONArray("data");
        return data == null ? new ArrayList<T>() : data.toJavaList(clz);
    }

    /** The data object's fields as text. */
    public Map<String, String> getDataAsMap() {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject data = rawJson.getJSONObject("data");
        if (data != null) {
            for (String key : data.keySet())
                map.put(key, data.getString(key));
        }
        return map;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }
}
