// Stand-in backend side of the app's EncryptUtil (transfer password and JSON-parameter encryption): undoes it.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding with the app's fixed key; text = URL-safe Base64 (no padding) of IV + cipher text. */
final class Crypto {
    private static final byte[] APP_KEY = "dRnX#mLoc$2013k!".getBytes(StandardCharsets.US_ASCII);

    private Crypto() {
    }

    static String decrypt(String text) {
        try {
            byte[] all = Base64.getUrlDecoder().decode(text.trim());
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
            return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new MobileLocApi.ApiError(MobileLocApi.ERR_INVALID_PARAM, "参数错误: not decryptable");
        }
    }
}
