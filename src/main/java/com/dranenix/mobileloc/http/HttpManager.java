/*
 * Wraps InnerHttpManagerImpl in a lazily built dynamic proxy that forwards each IHttpManager call
 * and, when the call fails with a VidException of code 3, logs in again with the current user's
 * stored password and retries the call once. get() creates the proxy on first use and returns that
 * same instance afterwards, so all callers share one wrapper.
 */
package com.dranenix.mobileloc.http;

import android.location.Location;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.acmn.utils.optional.java.DynProxyUtil;
import com.dranenix.mobileloc.exeptions.VBadNetException;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.inner.InnerHttpManagerImpl;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.vos.Trace;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.vos.UserLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 获取HTTP处理实例<br>
 * 调用了非登录接口时,自动捕获Token失效错误(错误码3),并尝试重新登录调用,刷新Token
 */
public class HttpManager {
    /**
     * Holds the proxy, not the bare implementation, once get() has run.
     */
    private static IHttpManager sInstance;
    private HttpManager(){

    }
    /**
     * 获取一个动态代理,代理类为 {@link IHttpManager},代理实现类为 {@link InnerHttpManagerImpl}
     */
    public static synchronized IHttpManager get() {
        if (sInstance == null) {
            // The raw implementation exists only briefly here; the next statement replaces it with
            // the proxy wrapping it.
            sInstance = new InnerHttpManagerImpl();
             sInstance = (IHttpManager) DynProxyUtil.newProxy(sInstance, new InvocationHandler() {
                @Override
                public Object invoke(Object tgtObj, Method method, Object[] args) throws Throwable {
                    Object result;
                    try{
                        // Reflective invocation wraps the target's own exception in
                        // InvocationTargetException, which the catch unwraps before inspecting it.
                        result = method.invoke(tgtObj, args);
                    } catch (Throwable t) {
                        if (t instanceof InvocationTargetException)
                            t = t.getCause();
                        // When CommUtil.getCause yields no VidException, the unwrapped throwable
                        // is rethrown unchanged.
                        VidException ve = CommUtil.getCause(t, VidException.class);
                        if (ve == null)
                            throw t;
                        // 3: Token失效
                        if (ve.getCode() != 3) {
                            // Any code other than 3 surfaces as the extracted VidException rather
                            // than as its outer wrapper.
                            throw ve;
                        }
                        User user = AccManager.get().getCurUser();
                        // Without a current user there is no account to log in again with, so the
                        // token error propagates.
                        if(user == null)
                            throw ve;
                        IHttpManager httpMgr = (IHttpManager)tgtObj;
                        // The password is kept encrypted in preferences under this key and
                        // decrypted only for this re-login.
                        String storedPwd = SysUtil.getPref("com.dranenix.extra.PASSWORD");
                        String pwd = EncryptUtil.decryptLocalPwd(storedPwd);
                        // An exception from this login is not caught here, so it leaves invoke and
                        // the original call is not retried.
                        httpMgr.login("UID", user.uid, pwd);
                        try {
                            // Only one retry happens; a second failure, including another code 3,
                            // goes to the inner catch instead of looping.
                            result = method.invoke(tgtObj, args);
                        } catch (Throwable t2) {
                            if (t2 instanceof InvocationTargetException)
                                t2 = t2.getCause();
                            // The retry failure is reported the same way as the first: as its
                            // VidException if one is found, otherwise as the unwrapped throwable.
                            ve = CommUtil.getCause(t2, VidException.class);
                            if (ve != null) {
                                throw ve;
                            } else {
                                throw t2;
                            }
                        }
                    }
                    return result;
                }
            });
        }

        return sInstance;
    }

    /**
     * Every method is routed through the proxy above, so a code-3 failure on any of them triggers
     * the re-login and single retry.
     */
    public interface IHttpManager {

        User login(String type, String account, String pwd) throws VidException;

        void logout() throws VBadNetException;

        List<String> getRecommendUsers(Map<String, String> contactMap) throws VidException;

        List<User> getMultUserInfo(List<String> uids) throws VidException;

        List<UserLocation> searchUsersByRange(double curLon, double curLat, double distance, long time,
                                              String sex, int currentPage, int pageSize) throws VidException;

        void uploadLocation(Location loc) throws VidException;

        List<Location> downloadLocation(List<String> uids, Integer interval) throws VidException;

        String register(String type, String account, String pwd, String sex, String nick) throws VidException;

        String uploadPhoto(File srcPhoto, File thumbnail)throws VidException;

        String setAvatar(String uid, File avatar)throws VidException;

        void setUserInfo(String... params)throws VidException;

        List<String> getAlbumUris(String uid, int currentPage, int pageSize)throws VidException;

        String getAddressByPhone(String phone)throws VidException;

        void deletePhoto(String photoFileName)throws VidException;

        void findPwd(String type, String account)throws VidException;

        void submitFeedback(String category, String msg)throws VidException;

        void changePwd(String newPwd)throws VidException;

        List<User> getUserInfo(String type, String account)throws VidException;

        /**
         * A FileNotFoundException is not a VidException, so the proxy passes it through without
         * attempting re-login.
         */
        File getFile(String relUrl, String relFilePath)throws VidException, FileNotFoundException;

        void uploadTraces(List<Trace> traces)throws VidException;

        List<Trace> downloadTraces(List<Long> ids)throws VidException;

        Map<String, String> getConf() throws VidException;
    }


}
