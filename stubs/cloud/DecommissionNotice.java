/*
 * Part of the local replacement of the cloud (see CloudServer): the service's decommission state
 * (stage, stand-alone message, warnings) that DecommissionController checks, sent encrypted as
 * the app decrypts it: AES/CBC/PKCS5 in Base64, the key the SHA-256 of decommissionKey, the IV the
 * first 16 bytes of SHA-256(decommissionIvSeed + decommissionKey) in reverse order.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DecommissionNotice {

    final String key, ivSeed;
    String stage = "normal";
    final JsonArray warnings = new JsonArray();

    DecommissionNotice(String key, String ivSeed) {
        this.key = key;
        this.ivSeed = ivSeed;
    }

    void announce(String stage, int id, long effectiveSeconds, String title, String text, String helpUrl) {
        this.stage = stage;
        JsonObject link = new JsonObject();
        link.addProperty("label", "Learn more");
        link.addProperty("url", helpUrl);
        JsonArray links = new JsonArray();
        links.add(link);
        JsonObject en = new JsonObject();
        en.addProperty("title", title);
        en.addProperty("callout", title);
        en.addProperty("text", text);
        en.addProperty("caption", "OK");
        en.add("links", links);
        JsonObject message = new JsonObject();
        message.add("en", en);
        JsonObject warning = new JsonObject();
        warning.addProperty("id", id);
        warning.addProperty("effective", effectiveSeconds);
        warning.add("message", message);
        warnings.add(warning);
    }

    String encryptedCheck() throws Exception {
        JsonObject standalone = new JsonObject();
        standalone.addProperty("title", "Use the watch without the service");
        standalone.addProperty("text", "The online service is closing. The watch keeps working with this phone alone.");
        standalone.addProperty("caption", "Continue");
        standalone.addProperty("cancel", "Not now");
        JsonObject messages = new JsonObject();
        messages.add("en", standalone);
        JsonObject check = new JsonObject();
        check.addProperty("stage", stage);
        check.add("standalone_message", messages);
        check.add("warnings", warnings);

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] keyIv = sha.digest((ivSeed + key).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = keyIv[iv.length - i - 1];
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha.digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(check.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
