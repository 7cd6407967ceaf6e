package com.dranenix.mobileloc;

import java.io.File;

import com.dranenix.acmn.abs.VLib;

/**
 * Paths of the app's files, relative to VLib.getSdcardDir().
 */
public class FileStorage {
	private static final String CACHE = "cache";
	private static final String THUMBNAIL = "cache/thumbnail";
	private static final String AVATAR = "avatar";
	private static final String CHAT_AUDIO = "chat/audio";
	private static final String CHAT_IMG = "chat/img";
	private static final String APK = "apk";

	private static String build(String dir, String fileName) {
		// callers pass the name with or without a leading "/"
		while (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		// the folder exists before anyone writes a file into it
		new File(VLib.getSdcardDir(), dir).mkdirs();
		return dir + "/" + fileName;
	}

	public static String buildCachePath(String fileName) {
		return build(CACHE, fileName);
	}

	public static String buildThumbnailPath(String fileName) {
		return build(THUMBNAIL, fileName);
	}

	public static String buildAvatarPath(String fileName) {
		return build(AVATAR, fileName);
	}

	public static String buildChatAudioPath(String fileName) {
		return build(CHAT_AUDIO, fileName);
	}

	public static String buildChatImgPath(String fileName) {
		return build(CHAT_IMG, fileName);
	}

	public static String buildApkPath(String fileName) {
		return build(APK, fileName);
	}
}
