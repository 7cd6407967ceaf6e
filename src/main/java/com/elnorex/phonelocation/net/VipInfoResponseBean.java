/*
 * Reply to VipInfo: whether the user is a VIP, plus the start and end times of the membership as
 * the backend's strings.
 */
package com.elnorex.phonelocation.net;

public class VipInfoResponseBean extends ResponseBaseBean<VipInfoResponseBean.VipInfo> {
    public static class VipInfo {
        private boolean vip;
        private String starttime;
        private String endtime;

        public boolean isVip() {
            return vip;
        }

        public String getStarttime() {
            return starttime;
        }

        public String getEndtime() {
            return endtime;
        }
    }
}
