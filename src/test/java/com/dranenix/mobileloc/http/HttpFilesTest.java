/*
 * Checks the file calls of the shared HttpManager instance: setting, replacing and downloading an
 * avatar, and uploading, paging, downloading and deleting album photos with their thumbnails.
 * Local files are written to the sd card directory with known text, so each download can be
 * compared by reading it back.
 */
package com.dranenix.mobileloc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dranenix.acmn.abs.VLib;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Avatar and album files through HttpManager.get(), against the running stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class HttpFilesTest {
	private final HttpManager.IHttpManager http = HttpManager.get();

	/**
	 * Writes the content as UTF-8 to a file of that name in the sd card directory and returns the
	 * file.
	 */
	private static File file(String name, String content) throws Exception {
		File f = new File(VLib.getSdcardDir(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void avatarRightAfterRegisterThenReplaced() throws Exception {
		String phone = HttpAccountTest.newPhone();
		String uid = http.register("PHONE", phone, "pw1", "M", "Tom");
		// The first avatar is set by uid before any login; after the login, the uid is passed as
		// null.
		String first = http.setAvatar(uid, file("a1.jpg", "first avatar"));
		http.login("PHONE", phone, "pw1");
		String second = http.setAvatar(null, file("a2.jpg", "second avatar"));
		// The user's avatar uri is the second upload's, and the first avatar can no longer be
		// downloaded.
		assertEquals(second, http.getUserInfo("UID", uid).get(0).avatarUri);
		assertEquals("second avatar", read(http.getFile(second, "dl_avatar.jpg")));
		try {
			http.getFile(first, "dl_old.jpg");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void albumUploadListThumbnailDelete() throws Exception {
		String uid = HttpAccountTest.registerAndLogin(http, HttpAccountTest.newPhone(), "F");
		String older = http.uploadPhoto(file("p1.jpg", "photo one"), file("p1_s.jpg", "thumb one"));
		String newer = http.uploadPhoto(file("p2.jpg", "photo two"), file("p2_s.jpg", "thumb two"));
		List<String> uris = http.getAlbumUris(uid, 0, 8);
		assertEquals(2, uris.size());
		// The newest photo is listed first.
		assertEquals(newer, uris.get(0));
		assertEquals(1, http.getAlbumUris(uid, 2, 1).size());
		// A thumbnail's uri is the photo's uri with "_s" before the dot; for example, x.jpg
		// becomes x_s.jpg.
		assertEquals("thumb one", read(http.getFile(older.replace(".", "_s."), "dl_t1.jpg")));
		assertEquals("photo one", read(http.getFile(older, "dl_p1.jpg")));

		// Deletion takes only the name after the last slash of the uri.
		http.deletePhoto(older.substring(older.lastIndexOf('/') + 1));
		uris = http.getAlbumUris(uid, 0, 8);
		assertEquals(1, uris.size());
		assertFalse(uris.contains(older));
		try {
			// Deleting the photo also removes its thumbnail from the server.
			http.getFile(older.replace(".", "_s."), "dl_t1b.jpg");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
