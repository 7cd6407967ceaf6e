// Stand-in for the pk10 backend client's reply callback (the vendor library is not available).
package com.shanlin.pk10;

/**
 * Receives every reply of {@link Pk10}: the request's name, the reply's JSON text, and an error
 * text (null when the request reached the server).
 */
public class DataCallBack {

    public DataCallBack() {
    }

    public void callBack(String name, String body, String error) {
        if (error != null) {
            System.err.println("Pk10 " + name + ": " + error);
        }
    }
}
