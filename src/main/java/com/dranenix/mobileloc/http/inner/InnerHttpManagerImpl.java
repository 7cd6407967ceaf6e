/*
 * Implements the app's HTTP client interface. Each method sends a GET, POST or multipart request
 * to the API server, the resource server or a public phone-lookup service. Most methods pass the
 * reply through getCorrectJsonResult, which cuts the JSON object out of the raw text and turns a
 * positive result code into VidException. HttpException and IOException from the transport are
 * rethrown as VBadNetException, so callers can tell network faults apart from errors reported by
 * the server. Passwords and JSON list parameters go through EncryptUtil before sending, and the
 * trace upload and download methods also write to DbCacheHolder.
 */
package com.dranenix.mobileloc.http.inner;

import android.location.Location;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.optional.java.HttpUtil;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.cache.DbCacheHolder;
import com.dranenix.mobileloc.exeptions.VBadNetException;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.utils.DateUtil;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.vos.Trace;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.vos.UserLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;

public class InnerHttpManagerImpl implements HttpManager.IHttpManager {
    private static final int ERR_DUPLICATE = 10;
    private static final int ERR_INVALID_PARAM = 2;
    private static final int ERR = 1;
    private static final int ERR_NOT_LOGIN = 3;
    /**
     * Server code for an empty result; getUserInfo turns it into a null return instead of an
     * exception.
     */
    private static final int ERR_NO_DATA = 11;
    private static final String TAG = "HTTP";

    private static final String URL_GET_MOBILE_ADDRESS = "http://webservice.webxml.com.cn/WebServices/MobileCodeWS.asmx/getMobileCodeInfo";

    private static final String SERVER = Config.WEB_API_SERVER;
    private static final String RES_SERVER = Config.WEB_RES_SERVER;

    private static final String URL_REGISTER = (SERVER + "/api/1/register.api");// 用户注册，返回uid
    private static final String URL_LOGIN = (SERVER + "/api/1/login.api");// 用户登录
    private static final String URL_LOGOUT = (SERVER + "/api/1/logout.api");// 用户登出
    private static final String URL_GET_USERINFO = (SERVER + "/api/1/user/info/get.api");// 获取用户信息
    private static final String URL_GET_MULT_USERINFO = (SERVER + "/api/1/user/info/muluid/get.api");// 获取多个用户信息
    private static final String URL_SET_USERINFO = (SERVER + "/api/1/user/info/set.api");// 修改用户信息
    private static final String URL_SET_AVATAR = (SERVER + "/api/1/user/info/avatar/set.api");// 设置用户头像
    private static final String URL_CHG_PWD = (SERVER + "/api/1/user/changepwd.api");// 登录用户修改密码
    private static final String URL_FIND_PWD = (SERVER + "/api/1/user/findpwd.api");// 找回密码
    private static final String URL_SET_FB = (SERVER + "/api/1/feedback/set.api");// 发送反馈信息
    private static final String URL_UPLOAD_FAV = (SERVER + "/api/1/favorite/upload.api");// 上传收藏
    private static final String URL_DOWNLOAD_FAV = (SERVER + "/api/1/favorite/download.api");// 下载收藏
    private static final String URL_RECOMMEND_USER = (SERVER + "/api/1/user/recommendUser.api");// 根据提供的号码，获取已经注册的用户信息
    private static final String URL_SEARCH_USER_LOCATION = (SERVER + "/api/1/user/searchUserLocation.api");// 查询周围用户
    private static final String URL_UPLOAD_PHOTO = (SERVER + "/api/1/photo/upload.api");// 上传照片
    private static final String URL_DELETE_PHOTO = (SERVER + "/api/1/photo/delete.api");// 删除照片
    private static final String URL_GET_PHOTO = (SERVER + "/api/1/photo/get.api");// 获取照片
    private static final String URL_UPLOAD_LOCATION = (SERVER + "/api/1/user/location/upload.api");// 上传位置
    private static final String URL_GET_LOCATION = (SERVER + "/api/1/user/location/get.api");// 获取用户位置


    @Override
    public Map<String, String> getConf() throws VidException {
        try {
            // Fetched with GET; the data part of the reply is returned as a string map.
            String rawJson = HttpUtil.getStr(Config.URL_CONF);
            JsonResult<String> result = getCorrectJsonResult(rawJson);
            return result.getDataAsMap();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public File getFile(String relUrl, String relFilePath) throws VBadNetException, FileNotFoundException {
        try {
            // The file is written under the SD card directory at relFilePath and downloaded from
            // the resource server URL formed by appending relUrl.
            return HttpUtil.getFile(VLib.getSdcardDir() + File.separator +relFilePath, RES_SERVER + relUrl);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            // FileNotFoundException is a subclass of IOException, so it is singled out here to
            // reach the caller with its own type; every other IOException becomes
            // VBadNetException.
            if (e instanceof FileNotFoundException) {
                throw (FileNotFoundException) e;
            }
            throw new VBadNetException(e);
        }
    }

    @Override
    public String getAddressByPhone(String phoneNO) throws VidException {
        try {
            // The number is URL-encoded as UTF-8, and userID is sent empty.
            String addrUrl = URL_GET_MOBILE_ADDRESS + "?mobileCode=" + URLEncoder.encode(phoneNO, "UTF-8") + "&userID=";
            String addr = HttpUtil.getStr(addrUrl);
            if (addr != null) {
                // The reply is treated as markup: the regex strips the tags and the remaining text
                // is trimmed.
                addr = addr.replaceAll("</?[^>]+>", "").trim();
                if (addr.contains(" ")) {
                    // Keeps the text after the first full-width colon, up to the last space; e.g.
                    // "123：aa bb cc" gives "aa bb". With no colon, indexOf returns -1, so the cut
                    // starts at 0; text without any space yields null.
                    addr = addr.substring(addr.indexOf("：") + 1, addr.lastIndexOf(" "));
                } else
                    addr = null;
            }
            return addr;
        } catch (final IOException e) {
            throw new VBadNetException(e);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public String register(String type, String account, String pwd, String sex, String nick) throws VidException {
        try {
            String pkgName = SysUtil.getPkgInfo().packageName;
            // Last dot-separated segment of the package name; the request is refused with
            // InvalidParameterException unless it is one of the four names below.
            String lastPkgName = pkgName.substring(pkgName.lastIndexOf('.') + 1);
            if (!lastPkgName.equals("zhile") && !lastPkgName.equals("letsgo") && !lastPkgName.equals("telephone") && !lastPkgName.equals("mobileloc"))
                throw new InvalidParameterException("非法程序:" + pkgName);

            // birth is derived from a fixed age of 20, the password goes through EncryptUtil, and
            // c carries Config.APK_NAME; the new account's uid is read from the data part of the
            // reply.
            String rawJson = HttpUtil.postStr(URL_REGISTER,
                    "type", type,
                    "account", account,
                    "pwd", EncryptUtil.encryptTransferPwd(pwd),
                    "birth", DateUtil.getBirthTimeByAge(20) + "",
                    "sex", sex,
                    "nick", nick,
                    "c", Config.APK_NAME);
            return getCorrectJsonResult(rawJson).getData("uid");

        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public User login(String type, String account, String pwd) throws VidException {
        try {
            String pkgName = SysUtil.getPkgInfo().packageName;
            // Same package-name check as register.
            String lastPkgName = pkgName.substring(pkgName.lastIndexOf('.') + 1);
            if (!lastPkgName.equals("zhile") && !lastPkgName.equals("letsgo") && !lastPkgName.equals("telephone") && !lastPkgName.equals("mobileloc"))
                throw new InvalidParameterException("非法程序:" + pkgName);

            // Also sends os=android; the data part of the reply is parsed into a User.
            String rawJson = HttpUtil.postStr(URL_LOGIN, "type", type, "account", account,
                    "pwd", EncryptUtil.encryptTransferPwd(pwd), "c", Config.APK_NAME, "os", "android");
            JsonResult<User> result = getCorrectJsonResult(rawJson, User.class);
            return result.getData();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void logout() {
        try {
            // Any Exception, including an error raised while sending, is only logged, so logout
            // does not pass it to the caller; the reply is not checked.
            HttpUtil.postStr(URL_LOGOUT);
        } catch (Exception e) {
            VLog.e("test", e);
        }
    }

    @Override
    public List<User> getUserInfo(String type, String account) throws VidException {
        try {
            String rawJson = HttpUtil.postStr(URL_GET_USERINFO, "type", type, "account", account);
            JsonResult<User> result = getCorrectJsonResult(rawJson, User.class);
            return result.getArrayData();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        } catch (VidException e) {
            // Code 11 means the account has no data: it is logged and returned as null. Any other
            // server code propagates unchanged.
            if (e.getCode() == ERR_NO_DATA) {
                VLog.e("test", "用户" + account + "不存在");
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
    public List<User> getMultUserInfo(List<String> uids) throws VidException {
        try {
            // The uid list is sent as one JSON array string, passed through EncryptUtil, in the
            // uids field.
            String jsonStr = JSON.toJSONString(uids);
            String rawJson = HttpUtil.postStr(URL_GET_MULT_USERINFO, "uids", EncryptUtil.encryptJsonParam(jsonStr));
            JsonResult<User> result = getCorrectJsonResult(rawJson, User.class);
            return result.getArrayData();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public List<String> getRecommendUsers(Map<String, String> contactMap) throws VidException {
        // Each map entry becomes a name/phone object; e.g. {"A":"123"} is sent as
        // [{"name":"A","phone":"123"}].
        JSONArray jarr = new JSONArray();
        Set<String> nameSet = contactMap.keySet();
        for (String name : nameSet) {
            JSONObject jobj = new JSONObject();
            jobj.put("name", name);
            jobj.put("phone", contactMap.get(name));
            jarr.add(jobj);
        }
        String jsonStr = jarr.toJSONString();
        // Declared outside the try so the error messages can include the reply; it stays null when
        // postStr itself fails.
        String rawJson = null;
        try {
            rawJson = HttpUtil.postStr(URL_RECOMMEND_USER,
                    "accounts", EncryptUtil.encryptJsonParam(jsonStr));
            JsonResult<String> result = getCorrectJsonResult(rawJson, String.class);
            return result.getArrayData();
        } catch (final HttpException e) {
            throw new VBadNetException(e + ",[" + jsonStr + "," + rawJson + "]");
        } catch (final IOException e) {
            throw new VBadNetException(e + ",[" + jsonStr + "," + rawJson + "]");
        }
    }

    @Override
    public List<UserLocation> searchUsersByRange(double curLon, double curLat,
                                                 double distance,
                                                 long time,
                                                 String sex,
                                                 int currentPage,
                                                 int pageSize) throws VidException {
        try {
            // A negative distance or time is handed to postStr as null instead of a number; e.g.
            // time -1 becomes null.
            String rawJson = HttpUtil.postStr(URL_SEARCH_USER_LOCATION,
                    "lon", curLon + "",
                    "lat", curLat + "",
                    "distance", distance < 0 ? null : distance + "",
                    "time", time < 0 ? null : time + "",
                    "sex", sex,
                    "currentPage", currentPage + "",
                    "pageSize", pageSize + ""
            );
            JsonResult<UserLocation> result = getCorrectJsonResult(rawJson, UserLocation.class);
            return result.getArrayData();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public List<String> getAlbumUris(String uid, int currentPage, int pageSize) throws VidException {
        try {
            // Returns one page of the user's photo URIs, read as the string array in the reply.
            String rawJson = HttpUtil.postStr(URL_GET_PHOTO,
                    "uid", uid, "currentPage", currentPage + "", "pageSize", pageSize + "");
            JsonResult<String> result = getCorrectJsonResult(rawJson, String.class);
            return result.getArrayData();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public String uploadPhoto(File srcPhoto, File thumbnail) throws VidException {
        try {
            // Two multipart parts, photo and thumb; the address of the stored photo comes back in
            // the url field.
            Map<String, File> fileMap = new HashMap<String, File>();
            fileMap.put("photo", srcPhoto);
            fileMap.put("thumb", thumbnail);
            String rawJson = HttpUtil.postFile(URL_UPLOAD_PHOTO, fileMap);
            return getCorrectJsonResult(rawJson, String.class).getData("url");
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void deletePhoto(String photoFileName) throws VidException {
        try {
            // A server error code in the reply throws VidException, as for the other calls.
            String rawJson = HttpUtil.postStr(URL_DELETE_PHOTO, "photoFileName", photoFileName);
            getCorrectJsonResult(rawJson);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void setUserInfo(String... params) throws VidException {
        try {
            // params go straight to postStr, so the caller supplies them in the same alternating
            // name, value order that the other calls in this class use.
            String rawJson = HttpUtil.postStr(URL_SET_USERINFO, params);
            getCorrectJsonResult(rawJson);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public String setAvatar(String uid, File avatar) throws VidException {
        try {
            // Multipart upload with the file in avatar and uid as a text field; the data part of
            // the reply is returned as is.
            String rawJson = HttpUtil.postFile(URL_SET_AVATAR, "avatar", avatar, "uid", uid);
            JsonResult<String> result = getCorrectJsonResult(rawJson);
            return result.getData();
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void changePwd(String newPwd) throws VidException {
        try {
            // Only the new password is sent, after passing through EncryptUtil.
            String rawJson = HttpUtil.postStr(URL_CHG_PWD, "newpwd", EncryptUtil.encryptTransferPwd(newPwd));
            getCorrectJsonResult(rawJson);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void findPwd(String type, String account) throws VidException {
        try {
            String rawJson = HttpUtil.postStr(URL_FIND_PWD, "type", type, "account", account);
            getCorrectJsonResult(rawJson);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void submitFeedback(String category, String msg) throws VidException {
        try {
            String rawJson = HttpUtil.postStr(URL_SET_FB, "category", category, "content", msg);
            getCorrectJsonResult(rawJson);
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void uploadTraces(List<Trace> traces) throws VidException {
        // Besides saving a request, this return is required: the trailing-comma cut below would
        // call substring(0, -1) on an empty string.
        if(traces.size() == 0)
            return;

        try {
            // Joins each trace's JSON with commas, drops the last comma and wraps the result in
            // brackets; two traces a and b give "[a,b]".
            String json = "";
            for (Trace trace : traces) {
                String traceJson = Trace.toJson(trace);
                json += (traceJson + ",");
            }
            json = json.substring(0, json.length() - 1);
            json = "[" + json + "]";
            // Traces go to the favourite upload endpoint with type TRACE.
            String rawJson = HttpUtil.postStr(URL_UPLOAD_FAV,
                    "type", "TRACE",
                    "content", EncryptUtil.encryptJsonParam(json));
            JsonResult<String> result = getCorrectJsonResult(rawJson);
            // The reply's list holds one cloud id per uploaded trace, matched by position: entry i
            // marks traces.get(i) as synced under that id, so the server must answer in upload
            // order.
            JSONArray jArr = result.getRawJson().getJSONArray("list");
            for (int i = 0; i < jArr.size(); i++) {
                int cloudId = jArr.getIntValue(i);
                DbCacheHolder.setTraceSynced(traces.get(i).takeId(), cloudId);
            }
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public List<Trace> downloadTraces(List<Long> ids) throws VidException {
        List<Trace> traces = new ArrayList<Trace>();
        try {
            String json = JSON.toJSONString(ids);
            // Unlike most calls here, this is a GET, with the requested cloud ids sent as a JSON
            // array passed through EncryptUtil.
            String rawJson = HttpUtil.getStr(URL_DOWNLOAD_FAV,
                    "type", "TRACE",
                    "cloudIds", EncryptUtil.encryptJsonParam(json));
            JsonResult<Trace> result = getCorrectJsonResult(rawJson, Trace.class);

            JSONArray jarr = result.getRawJson().getJSONArray("list");
            for (int i = 0; i < jarr.size(); i++) {
                String jsonStr = jarr.getJSONObject(i).toJSONString();
                Trace trace = Trace.fromJson(jsonStr);
                // Each trace gets the cached last id plus one; the id is read again for every
                // entry, after the previous trace was passed to addTrace.
                trace.makeId(DbCacheHolder.getLastTraceId() + 1);
                traces.add(trace);

                DbCacheHolder.addTrace(trace, true);
            }
            return traces;
        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public void uploadLocation(Location myLoc) throws VidException {
        try {
            // Only latitude and longitude are sent; the time, accuracy and other Location fields
            // are not.
            String rawJson = HttpUtil.postStr(URL_UPLOAD_LOCATION,
                    "lat", myLoc.getLatitude() + "",
                    "lon", myLoc.getLongitude() + "");
            getCorrectJsonResult(rawJson);

        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
    }

    @Override
    public List<Location> downloadLocation(List<String> uidList, Integer interval) throws VidException {
        // An empty uid list returns null without a request, while a reply with no entries returns
        // an empty list.
        if(uidList.size() == 0)
            return null;

        List<Location> locList = new ArrayList<Location>();
        try {
            String jsonUids = JSON.toJSONString(uidList);
            String rawJson = HttpUtil.postStr(URL_GET_LOCATION,
                    "uids", EncryptUtil.encryptJsonParam(jsonUids),
                    "time", interval == null ? null : interval + "");
            JsonResult<String> result = getCorrectJsonResult(rawJson);
            JSONArray jArr = result.getRawJson().getJSONArray("list");

            // Missing lat, lon or updateTime read as 0 through the fastjson value getters; the uid
            // travels in the extras under "com.dranenix.extra.UID".
            for (int i = 0; i < jArr.size(); i++) {
                JSONObject obj = jArr.getJSONObject(i);

                Location location = new Location("BAIDU");
                location.setLatitude(obj.getDoubleValue("lat"));
                location.setLongitude(obj.getDoubleValue("lon"));
                location.setTime(obj.getLongValue("updateTime"));
                Bundle bundle = new Bundle();
                bundle.putString("com.dranenix.extra.UID", obj.getString("uid"));
                location.setExtras(bundle);

                locList.add(location);
            }

        } catch (final HttpException e) {
            throw new VBadNetException(e);
        } catch (final IOException e) {
            throw new VBadNetException(e);
        }
        return locList;
    }

    /**
     * Cuts rawJson from its first "{" to its last "}" inclusive, so text around the JSON object is
     * dropped: x{"code":0}y becomes {"code":0}. The object is parsed with clz as the data type. A
     * positive code becomes VidException carrying the server's code and msg, while zero or a
     * negative code passes.
     */
    private <T> JsonResult<T> getCorrectJsonResult(String rawJson, Class<T> clz) throws VidException {
        String json = null;
        int start = rawJson.indexOf("{");
        int end = rawJson.lastIndexOf("}") + 1;
        try {
            json = rawJson.substring(start, end);
        } catch (StringIndexOutOfBoundsException e) {
            throw new RuntimeException("getCorrectJsonResult：" + e + "," + rawJson);
        }

        JsonResult<T> result = new JsonResult<T>(json, clz);
        if (result.getCode() > 0) {
            throw new VidException(result.getCode(), result.getMsg());
        }
        return result;
    }

    /**
     * Same cut and code check as the typed overload, but the data stays untyped, and a reply
     * without "{" throws StringIndexOutOfBoundsException directly instead of a wrapped
     * RuntimeException.
     */
    private JsonResult<String> getCorrectJsonResult(String rawJson) throws VidException {
        int start = rawJson.indexOf("{");
        int end = rawJson.lastIndexOf("}");
        String json = rawJson.substring(start, end + 1);
        JsonResult<String> result = new JsonResult<String>(json);
        if (result.getCode() > 0) {
            throw new VidException(result.getCode(), result.getMsg());
        }
        return result;
    }

}
