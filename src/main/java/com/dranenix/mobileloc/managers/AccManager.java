/*
 * Gives access to the account service through one shared IAccManager, which get creates lazily as
 * an InnerAccManagerImpl on the first call. The interface covers login, registration, the current
 * user, profile and avatar updates, user lookup, deletion and logout.
 */
package com.dranenix.mobileloc.managers;

import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.managers.inner.InnerAccManagerImpl;
import com.dranenix.mobileloc.vos.User;

import java.io.File;
import java.util.Collection;

public class AccManager {
    private static IAccManager sInstance;

    public interface IAccManager {
        User login(String type, String account, String pwd) throws VidException;

        /**
         * 创建用户
         */
        User register(String type, String account, String pwd, String sex, String nick, File avatarFile)
                throws VidException;

        /**
         * 获取当前正在使用的登录用户信息
         */
        User getCurUser();

        /**
         * Every known user, as opposed to getCurUser, which returns only the logged-in one.
         */
        Collection<User> getAllUser();

        /**
         * 批量设置用户属性。
         *
         * @param kVArray key, value, key, value, .. 属性编号和属性值
         */
        void setUserInfo(String... kVArray);

        /**
         * 设置用户的头像.
         */
        String setAvatar(String uid, File data) throws VidException;

        /**
         * The listeners call this with the user part of a JID, as produced by
         * StringUtils.parseName, and read displayName from the result.
         */
        User getUserInfo(String uid);

        void deleteUser(String uid);

        void logout();
    }

    public static IAccManager get() {
        if (sInstance == null) {
            sInstance = new InnerAccManagerImpl();
        }
        return sInstance;
    }
}
