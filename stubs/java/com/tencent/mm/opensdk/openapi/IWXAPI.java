// Stand-in for the WeChat OpenSDK's IWXAPI (only the members the app calls).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    /** The API level of the installed WeChat app; 0 when none is installed. */
    int getWXAppSupportAPI();

    boolean sendReq(PayReq req);
}
