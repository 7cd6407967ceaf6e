/*
 * Keeps an in-memory list of EfenceInfo entries in one shared instance obtained from get. Lookup
 * by uid returns the first matching entry, or else a new EfenceInfo carrying that uid that is not
 * placed in the list. Such a new entry is kept only if it is later passed to addEfenceUserInfo.
 */
package com.dranenix.mobileloc.managers;

import com.dranenix.mobileloc.vos.EfenceInfo;

import java.util.ArrayList;
import java.util.List;

public class EfenceSetManager {
    private List<EfenceInfo> mEfenceInfo = new ArrayList<EfenceInfo>();

    private static EfenceSetManager sInstance;

    public static EfenceSetManager get() {
        if (sInstance == null) {
            sInstance = new EfenceSetManager();
        }
        return sInstance;
    }

    /**
     * An info already held (the edit screen saves the one it got on every visit) is not added again.
     */
    public void addEfenceUserInfo(EfenceInfo efenceInfo) {
        // Duplicates are detected with List.contains, which compares entries by equals.
        if (!mEfenceInfo.contains(efenceInfo)) {
            mEfenceInfo.add(efenceInfo);
        }
    }

    /**
     * 电子围栏建立者可能存在为未被建立过的用户，此时应该新建一个用户供调用
     */
    public EfenceInfo getEfenceUserInfoByUid(String uid) {
        for (EfenceInfo info : mEfenceInfo) {
            if (info.uid.equals(uid)) {
                return info;
            }
        }
        // The fallback entry has only uid set and is not stored here.
        EfenceInfo info = new EfenceInfo();
        info.uid = uid;
        return info;
    }

    public void removeEfenceUserInfoByUid(String uid) {
        EfenceInfo found = null;
        for (EfenceInfo info : mEfenceInfo) {
            if (info.uid.equals(uid)) {
                found = info;
                break;
            }
        }
        // If no entry matches, found stays null and remove(null) leaves the list unchanged. Only
        // the first entry with the uid is removed.
        mEfenceInfo.remove(found);
    }
}
