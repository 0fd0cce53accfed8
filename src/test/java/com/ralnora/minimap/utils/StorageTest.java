package com.ralnora.minimap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.ralnora.minimap.services.IabService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exercises EncryptedPreferences over the data_os file, and IabService's expiry and device-UUID
 * checks, using Robolectric's application context and clock.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** EncryptedPreferences: values read back equal, nothing plain in the file, undecryptable reads default, removal. */
    @Test
    public void encryptedRoundTrip() throws Exception {
        SharedPreferences file = app.getSharedPreferences("data_os", Context.MODE_MULTI_PROCESS);
        String uuid = IabService.getDeviceUuid(app);
        new EncryptedPreferences(app, file).newEditor().putEncryptedString("u", uuid).putEncryptedLong("l", 1234567890123L).commit();
        EncryptedPreferences read = new EncryptedPreferences(app, file);
        assertEquals(uuid, read.getString("u", ""));
        assertEquals(1234567890123L, read.getLong("l", 0));
        // Reads the XML that SharedPreferences wrote, so the checks see exactly what is on disk.
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/data_os.xml").toPath()), "UTF-8");
        assertFalse(stored.contains(uuid));
        assertFalse(stored.contains("1234567890123"));

        // Writes raw values that bypass encryption; reading them must fall back to the caller's
        // default instead of throwing.
        file.edit().putString("u", Base64.encodeToString(new byte[20], Base64.NO_WRAP)).putString("l", "42").commit();
        assertEquals("none", read.getString("u", "none"));
        assertEquals(-1, read.getLong("l", -1));
        // removeKey drops only "u"; "l" must survive.
        read.newEditor().removeKey("u").commit();
        assertFalse(read.contains("u"));
        assertTrue(read.contains("l"));
    }

    /** IabService: the stored check expires after 12 h, and the stored UUID matches only this device. */
    @Test
    public void expiryAndDeviceMatch() {
        // 12 × 3600 × 1000 = 43,200,000 ms; one second either side of that decides expiry.
        long twelveHours = 12 * 3600 * 1000L;
        assertFalse(IabService.isExpired(ShadowSystem.currentTimeMillis() - twelveHours + 1000));
        assertTrue(IabService.isExpired(ShadowSystem.currentTimeMillis() - twelveHours - 1000));
        String own = IabService.getDeviceUuid(app);
        assertTrue(IabService.matchesDeviceUuid(app, own));
        // Changing ANDROID_ID makes the stored UUID stop matching, so the match follows that id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertFalse(IabService.matchesDeviceUuid(app, own));
    }
}
