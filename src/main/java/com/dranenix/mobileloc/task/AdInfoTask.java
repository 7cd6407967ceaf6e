package com.dranenix.mobileloc.task;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ads to show, as the backend's config URL says: show_ad_wall, show_ad_widget (interstitial)
 * and show_ad_banner. A flag the config lacks, or a config that can't be read, is off.
 */
public class AdInfoTask {
	private static final String[] AD_FLAGS = { "show_ad_wall", "show_ad_widget", "show_ad_banner" };

	/** Blocks on the network. */
	public static Map<String, Boolean> getAdInfo() {
		Map<String, String> conf = null;
		try {
			conf = HttpManager.get().getConf();
		} catch (VidException e) {
			VLog.e("test", e);
		}
		Map<String, Boolean> adInfo = new HashMap<String, Boolean>();
		for (String flag : AD_FLAGS) {
			adInfo.put(flag, conf != null && "true".equalsIgnoreCase(conf.get(flag)));
		}
		return adInfo;
	}
}
