/*
 * Drives the account settings screen against the backend and the XMPP server. Profile edits must
 * reach both the server's user record and the logged-in user, and a nick change must reach a
 * friend by PEP. A taken email is refused, the avatar and the album go through the camera, gallery
 * and crop intents, and logout clears the saved login. Each test logs in a fresh user, and checks
 * that depend on background work go through waitFor rather than plain asserts.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.adapters.GridViewAlbumAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.exts.UserExt;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountSetActivityTest extends AccountTestBase {

	/**
	 * Waits until the album grid has an adapter, so tests never click into a screen whose album is
	 * not yet bound.
	 */
	private AccountSetActivity open() throws Exception {
		final AccountSetActivity act = start(AccountSetActivity.class);
		waitFor(() -> ((GridView) act.findViewById(R.id.album)).getAdapter() != null);
		return act;
	}

	/**
	 * The user as the backend stores it, looked up by uid; this takes the first entry of the
	 * returned list.
	 */
	private static User onServer(String uid) throws Exception {
		return HttpManager.get().getUserInfo("UID", uid).get(0);
	}

	/**
	 * Opens a settings row's edit dialog, types the text into the dialog's EditText view and
	 * confirms it with ok().
	 */
	private static void input(int rowId, Activity act, String text) {
		act.findViewById(rowId).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(text);
		ok();
	}

	/**
	 * A small solid-colour bitmap, enough to serve as a camera shot, a crop result or a gallery
	 * image.
	 */
	private static Bitmap picture() {
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		return bm;
	}

	/**
	 * month is zero-based, as in DatePicker.updateDate: 0 is January and 4 is May.
	 */
	private static void birth(Activity act, int year, int month, int day) {
		act.findViewById(R.id.birth_set).performClick();
		((DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datepicker)).updateDate(year, month, day);
		ok();
	}

	@Test
	public void profileChangesReachServerAndOwnUser() throws Exception {
		final User me = loginNewUser();
		final AccountSetActivity act = open();
		input(R.id.name_set, act, "Al<ice"); // pasted: the invalid '<' is dropped
		// A single click toggles each of these rows; below, the screen must show 女 and the server
		// must hold sex F and shareLoc false.
		act.findViewById(R.id.gender_set).performClick();
		act.findViewById(R.id.share_loc_set).performClick();
		birth(act, 2090, 0, 1); // in the future: refused
		assertEquals("请设置合理的出生日期！", ShadowToast.getTextOfLatestToast());
		assertNotEquals("2090年1月1日", ((TextView) act.findViewById(R.id.birthday)).getText().toString());
		// Month 4 is May, so the screen shows 1990年5月20日 and the server stores 1990-05-20.
		birth(act, 1990, 4, 20);

		assertEquals("女", ((TextView) act.findViewById(R.id.gender)).getText().toString());
		assertEquals("1990年5月20日", ((TextView) act.findViewById(R.id.birthday)).getText().toString());
		waitFor(() -> "Alice".equals(((TextView) act.findViewById(R.id.name)).getText().toString()));
		// The server's record can lag behind the screen, so the test waits until nick, sex,
		// sharing and birth all match.
		waitFor(() -> {
			User u = onServer(me.uid);
			return "Alice".equals(u.nick) && "F".equals(u.sex) && "false".equals(u.shareLoc) && u.birth != null;
		});
		assertEquals("1990-05-20", new SimpleDateFormat("yyyy-MM-dd").format(onServer(me.uid).birth));
		// the own user changes only after the PEP publish to the friends went out
		waitFor(() -> "F".equals(AccManager.get().getCurUser().sex) && "false".equals(AccManager.get().getCurUser().shareLoc));
		// By the time sex and sharing have changed on the own user, the nick has too, so a plain
		// assert is enough here.
		assertEquals("Alice", AccManager.get().getCurUser().nick);
	}

	@Test
	public void nickReachesFriendOverPep() throws Exception {
		// The friend is registered on the backend but is not logged in through the app; it
		// connects as a plain Smack client.
		String[] friend = SocialTestSupport.register("friend", "F");
		final User me = loginNewUser();
		final XMPPConnection conn = SocialTestSupport.connect(friend[0]);
		try {
			final List<String> got = new CopyOnWriteArrayList<String>();
			// The listener collects each message stanza's XML from Smack's own thread, which is
			// why the list is copy-on-write.
			conn.addPacketListener(p -> got.add(p.toXML()), new PacketTypeFilter(Message.class));
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(me.jid);
			conn.sendPacket(subscribe); // the own account accepts everyone by default
			// The friend's entry appearing in the app's roster shows that the subscription went
			// through before the nick is changed.
			waitFor(() -> XmppManager.get().conn().getRoster().getEntry(friend[0] + "@" + Config.XMPP_DOMAIN) != null);
			input(R.id.name_set, start(AccountSetActivity.class), "Bobby");
			// The PEP publish arrives as a message carrying the UserExt namespace and the new
			// nick.
			waitFor(() -> got.stream().anyMatch(x -> x.contains(UserExt.NAMESPACE) && x.contains("Bobby")));
		} finally {
			// The client disconnects even when an assert fails, so its connection does not outlive
			// the test.
			conn.disconnect();
		}
	}

	@Test
	public void takenEmailIsRefused() throws Exception {
		// A unique address built from a fresh phone number, registered first by another account.
		String taken = "t" + newPhone() + "@example.com";
		HttpManager.get().register("EMAIL", taken, PWD, "F", "other");
		User me = loginNewUser();
		AccountSetActivity act = open();
		input(R.id.email_set, act, taken);
		// After the refusal toast, neither the screen, the server record nor the own user may hold
		// the address.
		waitFor(() -> "error：此邮箱已被注册使用！".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals(taken, ((TextView) act.findViewById(R.id.email)).getText().toString());
		assertNull(onServer(me.uid).email);
		assertNull(AccManager.get().getCurUser().email);
	}

	@Test
	public void avatarFromCameraIsCroppedAndUploaded() throws Exception {
		final User me = loginNewUser();
		AccountSetActivity act = open();
		ShadowActivity sAct = shadowOf(act);
		act.findViewById(R.id.avatar_set).performClick();
		// The take_pic button in the avatar dialog asks for a camera shot written to the
		// EXTRA_OUTPUT file.
		ShadowDialog.getLatestDialog().findViewById(R.id.take_pic).performClick();
		Intent camera = sAct.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the camera: it writes a picture to the requested file and returns
		// RESULT_OK with no data.
		AvatarUtil.saveBitmap2file(picture(), 90, new File(out.getPath()));
		sAct.receiveResult(camera, Activity.RESULT_OK, null);

		// The camera result leads to a crop of that same file; the crop's result carries the
		// cropped bitmap as "data".
		Intent crop = sAct.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(out, crop.getData());
		sAct.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		// The uploaded avatar shows up on the server first; the own user's avatarUri must then
		// become that same uri.
		waitFor(() -> onServer(me.uid).avatarUri != null);
		String uri = onServer(me.uid).avatarUri;
		waitFor(() -> uri.equals(AccManager.get().getCurUser().avatarUri));
	}

	@Test
	public void albumPhotoIsAddedFromGalleryThenDeleted() throws Exception {
		final User me = loginNewUser();
		final AccountSetActivity act = open();
		final GridView grid = act.findViewById(R.id.album);
		// With an empty album, the adapter holds only the add cell, at position 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // the "add" cell
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 从相册选择
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File chosen = new File(act.getCacheDir(), "chosen.jpg");
		AvatarUtil.saveBitmap2file(picture(), 90, chosen);
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

		// Once the upload is done, the server lists one photo and the grid has two cells, with the
		// photo at position 0 and its uri a server path under /photo/.
		waitFor(() -> HttpManager.get().getAlbumUris(me.uid, 0, 8).size() == 1);
		waitFor(() -> grid.getAdapter().getCount() == 2
				&& ((GridViewAlbumAdapter) grid.getAdapter()).getAlbumPhotoUri(0).startsWith("/photo/"));

		final String uri = ((GridViewAlbumAdapter) grid.getAdapter()).getAlbumPhotoUri(0);
		// Clicking a photo cell opens the viewer with the album's uris as a string-array extra.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(ViewPhotoActivity.class.getName(), view.getComponent().getClassName());
		assertArrayEquals(new String[] { uri }, view.getStringArrayExtra("com.dranenix.extra.ALBUM_URIS"));

		// A long press opens the photo's menu, where item 0 starts a crop of that photo.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 设置为头像
		// the crop is started from a worker thread; intents started before it may still be queued
		waitFor(() -> {
			Intent next = shadowOf(act).getNextStartedActivity();
			return next != null && "com.android.camera.action.CROP".equals(next.getAction());
		});

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 删除
		// Deleting removes the photo from the server, and the grid shrinks back to a single cell.
		waitFor(() -> HttpManager.get().getAlbumUris(me.uid, 0, 8).isEmpty());
		waitFor(() -> grid.getAdapter().getCount() == 1);
	}

	@Test
	public void logoutForgetsAccountAndOpensLogin() throws Exception {
		loginNewUser();
		AccountSetActivity act = open();
		// The logout row asks for confirmation, which ok() accepts.
		act.findViewById(R.id.logout).performClick();
		ok();
		assertEquals(LogRegActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// Logout clears the saved uid and password preferences, while the saved user name stays,
		// as the last assert checks.
		assertNull(SysUtil.getPref("com.dranenix.extra.UID"));
		assertNull(SysUtil.getPref("com.dranenix.extra.PASSWORD"));
		// The own user and the XMPP session go away in the background, so the test waits for both.
		waitFor(() -> AccManager.get().getCurUser() == null && !XmppManager.get().isAuthenticated());
		assertNotNull(SysUtil.getPref("com.dranenix.extra.UNAME"));
	}
}
