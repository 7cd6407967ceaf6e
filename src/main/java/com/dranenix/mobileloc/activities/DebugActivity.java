/*
 * Shows a read-only diagnostic screen. It lists the package version code and name, build time,
 * debug flag, HTTP and XMPP hosts, Smack and Baidu map and location versions, the logged-in uid,
 * and whether the XMPP connection is authenticated. Every value is read once in onCreate, so the
 * screen is a snapshot and does not refresh while open. It also has a button that raises an
 * exception on demand.
 */
package com.dranenix.mobileloc.activities;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;

import org.jivesoftware.smack.SmackConfiguration;

public class DebugActivity extends AbsVidActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);

		TextView tvVer = (TextView) findViewById(R.id.debug_version);
		PackageInfo pkgInfo = SysUtil.getPkgInfo();
		tvVer.setText("version:" + pkgInfo.versionCode + "("
				+ pkgInfo.versionName + ")");

		TextView tvBuildTime = (TextView) findViewById(R.id.debug_build_time);
		tvBuildTime.setText("buildTime:" + Config.BUILD_TIME);

		TextView tvPackageName = (TextView) findViewById(R.id.debug_package);
		tvPackageName.setText("packageName:" + pkgInfo.packageName);

		TextView tvDebug = (TextView) findViewById(R.id.debug_isDebug);
		tvDebug.setText("debug:" + Config.DEBUG);

		TextView tvHttpHost = (TextView) findViewById(R.id.debug_httphost);
		tvHttpHost.setText("httphost:" + Config.WEB_API_SERVER);

		TextView tvXmppHost = (TextView) findViewById(R.id.debug_xmpphost);
		tvXmppHost.setText("xmpphost:" + Config.XMPP_HOST);

		TextView tvSmackVer = (TextView) findViewById(R.id.debug_smackver);
		tvSmackVer.setText("smack version:" + SmackConfiguration.getVersion());

		TextView tvBaiduMapVer = (TextView) findViewById(R.id.debug_baidumapver);
		// The map version is a fixed literal in this code, not a value queried from the library.
		tvBaiduMapVer.setText("baidumap version:3.2.0" );

		TextView tvBaiduLocVer = (TextView) findViewById(R.id.debug_baidulocver);
		// A LocationClient is built only to read its version. It is not started here.
		tvBaiduLocVer.setText("baiduloc version:"
				+ new LocationClient(this).getVersion());

		TextView tvCurUid = (TextView) findViewById(R.id.debug_curUid);
		User user = AccManager.get().getCurUser();
		// With no logged-in user the label shows NONE, so a null user is not dereferenced.
		tvCurUid.setText("current uid:" + (user == null ? "NONE" : user.uid));

		TextView tvConnected = (TextView) findViewById(R.id.debug_connected);
		tvConnected
				.setText("connected:" + XmppManager.get().isAuthenticated());
		
		//crash
		Button crashBtn = (Button) findViewById(R.id.crash);
		crashBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calling a method on this null reference throws NullPointerException on the main
				// thread on every click.
				Button btn=null;
				btn.setTag(null);
			}
		});
	}
}
