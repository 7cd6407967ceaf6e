/*
 * Reply to the Login request; its data carries the user's id as userid.
 */
package com.elnorex.phonelocation.net;

public class LoginResponseBean extends ResponseBaseBean<LoginResponseBean.LoginInfo> {
    public static class LoginInfo {
        private String userid;

        public String getUserid() {
            return userid;
        }
    }
}
