package com.dranenix.mobileloc.task;

import android.app.Activity;
import android.content.Intent;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.activities.UpdateActivity;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.utils.VidUtil;

import java.util.Map;

/**
 * The update check: the backend's config URL names the latest version (version_code), where
 * to get it (update_url; the latest-APK URL when absent) and whether it must be installed
 * (update_force). A newer version than the running one opens UpdateActivity.
 */
public class UpdateTask {

	/**
	 * Blocks on the network; call it off the main thread.
	 *
	 * @param manual asked for by the user: tells also "no newer version" and failures
	 */
	public static void launchUpdateTask(final Activity act, boolean manual) {
		Map<String, String> conf;
		try {
			conf = HttpManager.get().getConf();
		} catch (VidException e) {
			if (manual) {
				VidUtil.processException(e);
			}
			return;
		}
		int latest = -1;
		try {
			latest = Integer.parseInt(conf.get("version_code").trim());
		} catch (RuntimeException e) {
			// no (readable) version in the config: nothing to update to
		}
		if (latest > SysUtil.getPkgInfo().versionCode) {
			String url = conf.get("update_url");
			final Intent intent = new Intent(act, UpdateActivity.class);
			intent.putExtra("com.dranenix.extra.UPDATE_URL", url == null || url.isEmpty() ? Config.URL_LATEST_APK : url);
			intent.putExtra("com.dranenix.extra.UPDATE_FORCE", "true".equalsIgnoreCase(conf.get("update_force")));
			MainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					act.startActivity(intent);
				}
			});
		} else if (manual) {
			MainThreadHandler.makeToast("当前已是最新版本！");
		}
	}
}
