/*
 * Wraps the Pk10 singleton behind one lazily created HttpManager, which sets the base URL and
 * installs a reply callback when first built. Each request method forwards a JSON string, or a
 * fixed JSON body, to Pk10 and returns its int result at once. Replies come back through CallBack,
 * which maps the reply name to a response class via ResponseManager, builds that bean with Gson
 * and posts it on EventBus for whichever screen subscribes to that type.
 */
package com.elnorex.phonelocation.net;

import android.util.Log;

import com.google.gson.Gson;
import com.shanlin.pk10.DataCallBack;
import com.shanlin.pk10.Pk10;
import com.elnorex.phonelocation.gson.GsonUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {

    private static HttpManager manager;

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both passed the first check from building two instances.
     */
    public static HttpManager instance() {
        if (manager == null) {
            synchronized (HttpManager.class) {
                if (manager == null) {
                    manager = new HttpManager();
                }
            }
        }
        return manager;
    }

    /**
     * Private, so instance() is the only way in; the callback is installed here, before any
     * request method can run through the singleton.
     */
    private HttpManager() {
        Pk10.instance().SetDataCallBack(new CallBack());
        SetBaseUrl("https://api.backend.example");
    }

    public void SetBaseUrl(String baseUrl) {
        Pk10.instance().SetBaseUrl(baseUrl);
    }

    public void SetVersion(String version) {
        Pk10.instance().SetVersion(version);
    }

    public String EncodePassword(String password) {
        return Pk10.instance().EncodePassword(password);
    }


    public int Pay(String data) {
        return Pk10.instance().Pay(data);
    }

    /**
     * VipList and RootVipList call the same Pk10 method and differ only in the fixed JSON object
     * they pass.
     */
    public int VipList() {
        return Pk10.instance().VipList("{\"dashang\":\"dashang\"}");

    }

    public int RootVipList() {
        return Pk10.instance().VipList("{\"root\":\"root\"}");
    }

    public int VipInfo() {
        return Pk10.instance().VipInfo("{}");
    }

    public int Register(String data) {
        return Pk10.instance().Register(data);
    }


    public int goldInfo() {
        return Pk10.instance().GoldInfo("{}");
    }

    public int goldType() {
        return Pk10.instance().GoldType("{}");
    }

    public int goldAdd(String data){
        return Pk10.instance().GoldAdd(data);
    }

    public int Login(String data) {
        return Pk10.instance().Login(data);
    }

    public int ResetPassword(String data) {
        return Pk10.instance().ResetPassword(data);
    }

    public int Feedback(String data) {
        return Pk10.instance().Feedback(data);
    }


    public int LocationAdd(String data) {
        return Pk10.instance().LocationAdd(data);
    }


    public int LocationQuery(String data) {
        return Pk10.instance().LocationQuery(data);
    }

    private class CallBack extends DataCallBack {
        private Gson gson = GsonUtil.gson();

        @Override
        public void callBack(String name, String body, String error) {
            super.callBack(name, body, error);
            // Names with no registered class are only logged, so nothing is posted and no screen
            // is told.
            if (ResponseManager.classByName(name) != null) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                    // The body is parsed twice: first as a JSONObject, which throws if it is not
                    // JSON and is kept, then by Gson into the class registered for the name. The
                    // raw object is attached with setRequestData before posting.
                    ResponseBaseBean result = gson.fromJson(json.toString(), ResponseManager.classByName(name));
                    result.setRequestData(json);
                    EventBus.getDefault().post(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An empty or non-JSON body is posted as a reply without head, so its screen hears of the failure.
                    EventBus.getDefault().post(gson.fromJson("{}", ResponseManager.classByName(name)));
                }
            } else {
                Log.i("HttpManager#CallBack", "class not support:" + name);
            }

        }
    }
}
