package com.elnorex.phonelocation.net;

import org.json.JSONObject;

/**
 * Every backend reply: {"head":{"resultCode":"0" on success,"resultMsg":...},"data":...}. The
 * parsed JSON is kept as the request data.
 */
public class ResponseBaseBean<T> {
    private Head head;
    private T data;
    private transient JSONObject requestData;

    public Head getHead() {
        return head;
    }

    public T getData() {
        return data;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    public static class Head {
        private String resultCode;
        private String resultMsg;

        public String getResultCode() {
            return resultCode;
        }

        public String getResultMsg() {
            return resultMsg;
        }
    }
}
