/*
 * Tests RegisterActivity end to end. The fill helper builds a fresh activity, plays the device's
 * part of picking and cropping an avatar in takeAvatar, types the fields, optionally taps the sex
 * control and presses register. The success test waits for MainActivity and checks the current
 * user, the XMPP login and the saved preferences. The refusal test first presses register with
 * nothing set, then walks each validation message with a fresh activity per case, and ends with an
 * account SocialTestSupport has already registered. tearDown logs out through AccManager.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @After
    public void tearDown() {
        // Logs out after each test so the next registration starts with no current user.
        AccManager.get().logout();
    }

    /** Avatar from the camera or the gallery, then the crop: the device's part is played here. */
    private static void takeAvatar(RegisterActivity act, boolean fromGallery) throws Exception {
        // Tapping the avatar opens a dialog offering the gallery or the camera.
        act.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(fromGallery ? R.id.choose_from : R.id.take_pic).performClick();
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(fromGallery ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
        // A 640×480 solid-colour photo. For the gallery it is written to a new temp file; for the
        // camera it goes to the EXTRA_OUTPUT location the activity asked for.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        Uri out = fromGallery ? Uri.fromFile(File.createTempFile("gallery", ".jpg"))
                : (Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = new FileOutputStream(new File(out.getPath()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 80, os);
        }
        // The camera result carries no data because the photo already sits at EXTRA_OUTPUT. The
        // gallery result carries the file's URI.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, fromGallery ? new Intent().setData(out) : null);
        IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request must point at the same URI the photo was written to.
        assertEquals(out, crop.intent.getData());
        // The crop result returns a 256×256 bitmap in the "data" extra.
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 256, 256, false)));
    }

    private static RegisterActivity fill(String account, String nick, boolean chooseSex, String pwd) throws Exception {
        RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Accounts that contain "@" are emails and take the gallery path; phone numbers take the
        // camera path, so the two tests together cover both.
        takeAvatar(act, account.contains("@"));
        ((EditText) act.findViewById(R.id.username)).setText(account);
        ((EditText) act.findViewById(R.id.nick)).setText(nick);
        ((EditText) act.findViewById(R.id.password)).setText(pwd);
        if (chooseSex) {
            // In the success test, one tap here leads to sex "F".
            act.findViewById(R.id.sex).performClick();
        }
        act.findViewById(R.id.register).performClick();
        return act;
    }

    /**
     * Returns the field's error text, or null when the field has no error.
     */
    private static String error(Activity act, int id) {
        CharSequence e = ((EditText) act.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void registersOnBackendAndXmppAndLogsIn() throws Exception {
        // A random address so that every run registers a new account.
        String email = "u" + new Random().nextInt(1000000000) + "@example.com";
        final RegisterActivity act = fill(email, "小芳", true, "abc_123");
        final Intent[] next = new Intent[1];
        // The queue also holds the camera and crop intents, which have no component. The loop
        // drains the queue and keeps the last intent that names a component.
        await("MainActivity", () -> {
            for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
                next[0] = i.getComponent() != null ? i : next[0]; // camera and crop came first
            }
            return next[0] != null;
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        User me = AccManager.get().getCurUser();
        assertEquals("小芳", me.nick);
        assertEquals("F", me.sex);
        assertNotNull(me.avatarUri);
        assertEquals(me.uid + "@mobileloc.local/mobileloc", XmppManager.get().conn().getUser());
        assertEquals(email, SysUtil.getPref("com.dranenix.extra.UNAME"));
        assertEquals(me.uid, SysUtil.getPref("com.dranenix.extra.UID"));
        // Waits until the activity starts finishing, after the MainActivity intent has been sent.
        await("register screen closed", act::isFinishing);
    }

    @Test
    public void refusesEachBadFieldAndAnAccountAlreadyRegistered() throws Exception {
        RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // With no avatar set, register stops at the avatar toast before any field is checked.
        act.findViewById(R.id.register).performClick();
        await("avatar toast", () -> "请设置头像".equals(ShadowToast.getTextOfLatestToast()));

        // The cases run in order: a 7-digit account is malformed, an empty nick, no sex chosen, an
        // empty password, 4 characters (below the minimum of 6), "#$" as special characters, and
        // 13 characters (above the maximum of 12).
        assertEquals("请输入合法的手机号或邮箱地址！", error(fill("1380000", "a", true, "abc123"), R.id.username));
        assertEquals("请输入昵称！", error(fill("13800000000", "", true, "abc123"), R.id.nick));
        fill("13800000000", "a", false, "abc123");
        await("sex toast", () -> "请选择性别".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("请输入密码！", error(fill("13800000000", "a", true, ""), R.id.password));
        assertEquals("密码长度至少6位！", error(fill("13800000000", "a", true, "ab12"), R.id.password));
        assertEquals("密码中有特殊字符！", error(fill("13800000000", "a", true, "ab12#$"), R.id.password));
        assertEquals("密码长度不能超过12位！", error(fill("13800000000", "a", true, "abcdef1234567"), R.id.password));

        String[] taken = SocialTestSupport.register("老王", "M");
        fill(taken[1], "a", true, "abc123");
        // The fields are valid, so the refusal comes from the backend, shown as the
        // already-registered toast.
        await("already registered", () -> "账号已经注册".equals(ShadowToast.getTextOfLatestToast()));
    }
}
