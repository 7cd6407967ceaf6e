package com.elnorex.phonelocation.net;

import com.elnorex.phonelocation.bean.LocationResponseBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply bean for each request name the Pk10 client reports; null for names the app ignores.
 */
public class ResponseManager {
    private static final Map<String, Class<? extends ResponseBaseBean>> CLASSES = new HashMap<>();

    static {
        CLASSES.put("Login", LoginResponseBean.class);
        CLASSES.put("Register", RegisterResponseBean.class);
        CLASSES.put("VipInfo", VipInfoResponseBean.class);
        CLASSES.put("VipList", VipListResponseBean.class);
        CLASSES.put("Pay", PayResponseBean.class);
        CLASSES.put("LocationQuery", LocationResponseBean.class);
    }

    public static Class<? extends ResponseBaseBean> classByName(String name) {
        return CLASSES.get(name);
    }
}
