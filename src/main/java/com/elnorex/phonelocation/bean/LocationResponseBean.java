/*
 * Holds a location reply: the generic ResponseBaseBean is typed with LocationInfo, which carries a
 * phone, a network string, latitude and longitude as strings, and an update time as a long.
 */
package com.elnorex.phonelocation.bean;

import com.elnorex.phonelocation.net.ResponseBaseBean;

import java.io.Serializable;

public class LocationResponseBean extends ResponseBaseBean<LocationResponseBean.LocationInfo> implements Serializable {
    /**
     * Each setter returns this so calls chain, e.g. new LocationInfo().setPhone(p).setLatitude(a).
     * Both classes are Serializable, so a reply can be passed whole wherever Serializable values
     * are accepted.
     */
    public static class LocationInfo implements Serializable {
        private long updateTime;
        private String phone;
        private String net;
        private String latitude;
        private String longitude;

        public long getUpdateTime() {
            return updateTime;
        }

        public LocationInfo setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public String getPhone() {
            return phone;
        }

        public LocationInfo setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public String getNet() {
            return net;
        }

        public LocationInfo setNet(String net) {
            this.net = net;
            return this;
        }

        public String getLatitude() {
            return latitude;
        }

        public LocationInfo setLatitude(String latitude) {
            this.latitude = latitude;
            return this;
        }

        public String getLongitude() {
            return longitude;
        }

        public LocationInfo setLongitude(String longitude) {
            this.longitude = longitude;
            return this;
        }
    }

}
