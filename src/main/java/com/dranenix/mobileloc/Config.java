package com.dranenix.mobileloc;

/**
 * The one settings place of the app: server addresses, XMPP settings and build facts.
 * They point at the stand-ins on this machine (stubs/).
 */
public class Config {
	public static final boolean DEBUG = false;
	public static final String BUILD_TIME = "2026-12-16";

	/** APK file name and client name ("c" of login/register, XMPP resource). */
	public static final String APK_NAME = "mobileloc";

	public static final String WEB_API_SERVER = "http://127.0.0.1:18080";
	public static final String WEB_RES_SERVER = WEB_API_SERVER + "/res";
	public static final String URL_CONF = WEB_API_SERVER + "/conf";
	public static final String URL_LATEST_APK = WEB_RES_SERVER + "/apk/" + APK_NAME + ".apk";

	public static final String XMPP_HOST = "127.0.0.1";
	public static final int XMPP_PORT = 15222;
	public static final String XMPP_DOMAIN = "mobileloc.local";
}
