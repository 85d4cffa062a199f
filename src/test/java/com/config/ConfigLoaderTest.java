/*
 * Robolectric tests for ConfigLoader and PreferenceReader. The first test writes encrypted
 * properties files and checks how loadConfigs merges several URIs; the second stores preferences
 * under mixed types and checks that the safe getters convert them or fall back to the default.
 */
package com.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
	/** The key and IV that ConfigLoader decrypts with. */
	private static final byte[] KEY = new byte[16];
	private static final byte[] IV = {-5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126};

	/**
	 * Encrypts the whole UTF-8 text in one doFinal call, so the file holds padded ciphertext that
	 * loadConfigs has to decrypt, and returns a file URI.
	 */
	private static Uri write(File dir, String name, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(cipher.doFinal(text.getBytes("UTF-8")));
		}
		return Uri.fromFile(file);
	}

	@Test
	public void encryptedConfigsLoadAndLaterOnesWin() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("config").toFile();
		Uri base = write(dir, "base.properties", "server=prod\nlevels=40\n");
		Uri local = write(dir, "local.properties", "server=qa\n");
		Uri missing = Uri.fromFile(new File(dir, "none.properties"));

		// List order matters: base gives server=prod and levels=40, the absent file adds nothing
		// and raises no error, and local, coming last, changes server to qa; size 2 shows no other
		// keys appear.
		Map<String, Object> config = ConfigLoader.loadConfigs(context, Arrays.asList(base, missing, local));
		assertEquals("qa", config.get("server"));
		assertEquals("40", config.get("levels"));
		assertEquals(2, config.size());
	}

	@Test
	public void preferencesAreReadWhateverTypeTheyWereStoredAs() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("game", Context.MODE_PRIVATE);
		prefs.edit().putInt("coins", 7).putString("gems", "12").putBoolean("music", true).apply();

		// An int 7 reads as 7L and a String 12 is parsed to 12L; hearts was never stored, so the
		// default 5 comes back.
		assertEquals(7L, PreferenceReader.getLongSafe(prefs, "coins", 0));
		assertEquals(12L, PreferenceReader.getLongSafe(prefs, "gems", 0));
		assertEquals(5L, PreferenceReader.getLongSafe(prefs, "hearts", 5));
		assertEquals("7", PreferenceReader.getStringSafe(prefs, "coins", null));
		assertEquals("true", PreferenceReader.getStringSafe(prefs, "music", null));
	}
}
