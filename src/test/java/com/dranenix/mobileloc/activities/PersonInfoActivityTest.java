/*
 * Tests PersonInfoActivity for a friend's profile. A second account fills in its signature and
 * email and uploads two album photos over HttpManager. The viewer then logs in, and the friend is
 * connected over XMPP and befriended. The activity is opened with the friend's uid, and the test
 * checks the profile fields, opens a thumbnail in ViewPhotoActivity and waits for the full-size
 * file to reach the cache, then checks that the button starts a chat. The friend's connection is
 * kept in a field so tearDown can close it before logging out.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.http.HttpManager;

import java.io.File;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A friend's profile, album and full-size photos. */
@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {
    /**
     * The friend's XMPP connection. It is held in a field so tearDown closes it even when an
     * assertion fails partway through.
     */
    private XMPPConnection friend;

    @After
    public void tearDown() {
        if (friend != null) {
            friend.disconnect();
        }
        SocialTestSupport.logout();
    }

    @Test
    public void profileAlbumFullSizePhotoAndChat() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        String[] f = SocialTestSupport.register("小美", "F");
        // The friend fills in her profile and album on the backend.
        HttpManager.get().login("PHONE", f[1], SocialTestSupport.PWD);
        HttpManager.get().setUserInfo("signature", "爱旅行", "email", "xm" + f[0] + "@example.cn");
        // A blank 64×48 JPEG. It is uploaded twice, passed as both arguments each time, so the
        // album ends up with two entries.
        File photo = File.createTempFile("album", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        HttpManager.get().uploadPhoto(photo, photo);
        HttpManager.get().uploadPhoto(photo, photo);
        // The viewer logs in only after the uploads, because HttpManager was signed in as the
        // friend until this point.
        SocialTestSupport.login(me[1]);
        friend = SocialTestSupport.connect(f[0]);
        SocialTestSupport.befriend(friend, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonInfoActivity.class)
                .putExtra("com.dranenix.extra.FRIEND_UID", f[0])
                .putExtra("com.dranenix.extra.IS_SEARCH_FRIEND", true);
        PersonInfoActivity act = Robolectric.buildActivity(PersonInfoActivity.class, intent).setup().get();
        final GridView album = act.findViewById(R.id.album);
        // The album adapter is set only after the profile has loaded, so once it exists the text
        // fields can be read.
        await("album", () -> album.getAdapter() != null);
        assertEquals("小美", ((TextView) act.findViewById(R.id.name)).getText().toString());
        assertEquals("女", ((TextView) act.findViewById(R.id.gender)).getText().toString());
        assertEquals("20岁", ((TextView) act.findViewById(R.id.age)).getText().toString());
        assertEquals("xm" + f[0] + "@example.cn", ((TextView) act.findViewById(R.id.email)).getText().toString());
        assertEquals("爱旅行", ((TextView) act.findViewById(R.id.signature)).getText().toString());
        assertEquals(2, album.getAdapter().getCount());

        // A thumbnail opens the photo full size, downloaded into the cache.
        album.getOnItemClickListener().onItemClick(album, null, 1, 1);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(1, view.getIntExtra("com.dranenix.extra.ALBUM_CURRENT_POSITION", -1));
        final String[] paths = view.getStringArrayExtra("com.dranenix.extra.ALBUM_PATHS");
        ViewPhotoActivity photos = Robolectric.buildActivity(ViewPhotoActivity.class, view).setup().get();
        assertEquals(2, ((Gallery) photos.findViewById(R.id.gallery)).getAdapter().getCount());
        // The original counts as downloaded once the cached file at the chosen path has the same
        // byte length as the uploaded one.
        await("original downloaded", () -> new File(paths[1]).length() == photo.length());

        // With a friend the button starts a chat.
        final Button chat = act.findViewById(R.id.add_friend);
        // The button's text and listener are set asynchronously once the friendship is known, so
        // the test waits for both.
        await("chat button", () -> "发起会话".equals(chat.getText().toString()) && chat.hasOnClickListeners());
        chat.performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), open.getComponent().getClassName());
        // The JID passed to the chat starts with the friend's uid followed by "@".
        assertTrue(open.getStringExtra("com.dranenix.extra.JID").startsWith(f[0] + "@"));
    }
}
