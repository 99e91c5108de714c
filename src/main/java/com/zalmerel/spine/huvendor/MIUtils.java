/*
 * Static helpers shared by the SDK. getResourceIdByName reads ids reflectively from the host app's
 * R classes, and translateMessage builds on it together with MIStorage's context. The class also
 * checks email addresses and hashes data.
 */
package com.zalmerel.spine.huvendor;

import android.content.Context;
import android.util.Base64;
import android.util.Patterns;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class MIUtils {
    /** The id of the app's resource, found in the R class of the app's package; 0 if none. */
    public static int getResourceIdByName(String packageName, String type, String name) {
        try {
            // Example: ("com.game","string","mispine_alert") reads the static int field
            // com.game.R$string.mispine_alert; any failure gives 0, which callers treat as not
            // found.
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /** What the game's server checks the signed-in account with. */
    public static String verify(String uid, String ts) {
        // uid and ts are joined with nothing between them, and getBytes uses the platform's
        // default charset.
        return md5((uid + ts).getBytes());
    }

    /** The app's string "mispine_" + the message's words, where it has one; else the message. */
    public static String translateMessage(String message) {
        Context context = MIStorage.sharedManager().context;
        // Examples: "Loading..." looks up mispine_loading_ and "Alert" looks up mispine_alert;
        // MIStorage must already hold a context.
        String name = "mispine_" + message.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        int id = getResourceIdByName(context.getPackageName(), "string", name);
        return id == 0 ? message : context.getString(id);
    }

    public static boolean validateEmail(String email) {
        // Null gives false instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The password salted and stretched with PBKDF2, kept as "salt:hash" in Base64. */
    public static String hashPassword(String password) {
        try {
            byte[] salt = new byte[16];
            // A fresh random salt on each call means the same password yields a different string
            // each time, so checking it needs the stored salt.
            new SecureRandom().nextBytes(salt);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Masking with 0xff keeps negative bytes from widening, and %02x pads each byte to
                // two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
