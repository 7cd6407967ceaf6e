package com.dranenix.mobileloc.abs;

import android.os.Process;

import com.dranenix.acmn.abs.AbsBaseActivity;

/**
 * Base of the app's screens; exitAll() (from AbsBaseActivity) finishes every open one.
 */
public abstract class AbsVidActivity extends AbsBaseActivity {

	/** Closes every screen and ends the app's process. */
	public static void killProcess() {
		exitAll();
		Process.killProcess(Process.myPid());
	}
}
