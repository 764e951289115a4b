package com.ralnora.systemglow.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Wraps another SharedPreferences so that every value is stored there as Base64 text of
 * PBEWithMD5AndDES ciphertext. The key comes from passwordChars and the salt from the device's
 * ANDROID_ID, with 20 iterations. Typed getters read the stored string, decrypt it and parse it
 * into the requested type. EncryptedEditor turns each typed put into its string form, encrypts it
 * and writes it as a string through the wrapped editor. Keys stay in plain text, so contains,
 * remove and change listeners go straight to the wrapped preferences.
 */
public class EncryptedSharedPreferences implements SharedPreferences
{

    private static final char[] passwordChars = "ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray();
    /**
     * Holds only strings: a value written with putInt comes back from getString as its decimal
     * text, e.g. 42 reads as "42".
     */
    protected SharedPreferences delegate;
    protected Context context;

    public EncryptedSharedPreferences(Context c, SharedPreferences toBeEncrypted)
    {
		delegate = toBeEncrypted;
		context = c;
    }

	public EncryptedEditor newEditor()
	{
		return new EncryptedEditor();
	}

	protected String encrypt(String value)
	{
		try
		{
			// A null value is encrypted as empty input, so a later getString for that key returns
			// "" rather than null.
			final byte[] bytes = value != null ? value.getBytes("utf-8") : new byte[0];
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(passwordChars));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			// Decryption must use the same password, salt and iteration count; any mismatch makes
			// decrypt fail and return null.
			pbeCipher.init(Cipher.ENCRYPT_MODE, key,
			new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
			// NO_WRAP keeps the ciphertext on one line; decrypt's Base64.DEFAULT accepts that
			// form.
			return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), "utf-8");
		}
		catch (Exception e)
		{
			SystemGlowUtils.logError("OSP", "Error encrypting");
		}
		// On any failure the result is null, and the editor then stores null under the key.
		return null;
	}

	protected String decrypt(String value)
	{
		try
		{
			final byte[] bytes = value != null ? Base64.decode(value, Base64.DEFAULT) : new byte[0];
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(passwordChars));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.DECRYPT_MODE, key,
			new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
			return new String(pbeCipher.doFinal(bytes), "utf-8");
		}
		catch (Exception e)
		{
			SystemGlowUtils.logError("OSP", "Error decoding");
		}
		// Returning null lets the typed getters fall back to their default value.
		return null;
	}

	@Override
	public boolean contains(String key)
	{
		return delegate.contains(key);
	}

	@Override
	public SharedPreferences.Editor edit()
	{
		return newEditor();
	}

	@Override
	public Map<String, ?> getAll()
	{
		return null;
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		final String v = delegate.getString(key, null);
		// decrypt runs twice: once to test for null and once to parse. Any text other than "true"
		// (case-insensitive) parses as false.
		return v != null ? (decrypt(v) != null ? Boolean.parseBoolean(decrypt(v)) : defValue) : defValue;
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		final String v = delegate.getString(key, null);
		return v != null ? (decrypt(v) != null ? Float.parseFloat(decrypt(v)) : defValue) : defValue;
	}

	@Override
	public int getInt(String key, int defValue)
	{
		final String v = delegate.getString(key, null);
		// Integer.parseInt throws if the key was written by another type, e.g. "true" from
		// putBoolean or "1.5" from putFloat.
		return v != null ? (decrypt(v) != null ? Integer.parseInt(decrypt(v)) : defValue) : defValue;
	}

	@Override
	public long getLong(String key, long defValue)
	{
		final String v = delegate.getString(key, null);
		return v != null ? (decrypt(v) != null ? Long.parseLong(decrypt(v)) : defValue) : defValue;
	}

	@Override
	public String getString(String key, String defValue)
	{
		final String v = delegate.getString(key, null);
		// Unlike the typed getters, a failed decryption yields null here, not defValue.
		return v != null ? decrypt(v) : defValue;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		return null;
	}

	@Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
		delegate.registerOnSharedPreferenceChangeListener(listener);
    }

	@Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
		delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

	/**
	 * Batches encrypted writes in an editor of the wrapped preferences; nothing is stored until
	 * apply or commit is called on this object.
	 */
	public class EncryptedEditor implements SharedPreferences.Editor
	{

		protected SharedPreferences.Editor delegate;

		public EncryptedEditor()
		{
		// Each EncryptedEditor owns a fresh wrapped editor, so two editors hold separate pending
		// batches.
		delegate = EncryptedSharedPreferences.this.delegate.edit();
		}

		public EncryptedEditor clearEntries()
		{
		delegate.clear();
		return this;
		}

		public EncryptedEditor removeEntry(String key)
		{
		delegate.remove(key);
		return this;
		}

		public EncryptedEditor putEncryptedFloat(String key, float value)
		{
		// Stored as the text of Float.toString, e.g. 1.5f becomes "1.5", which getFloat parses
		// back with Float.parseFloat.
		delegate.putString(key, encrypt(Float.toString(value)));
		return this;
		}

		public EncryptedEditor putEncryptedInt(String key, int value)
		{
		delegate.putString(key, encrypt(Integer.toString(value)));
		return this;
		}

		public EncryptedEditor putEncryptedLong(String key, long value)
		{
		delegate.putString(key, encrypt(Long.toString(value)));
		return this;
		}

		public EncryptedEditor putEncryptedString(String key, String value)
		{
		delegate.putString(key, encrypt(value));
		return this;
		}

		public EncryptedEditor putEncryptedBoolean(String key, boolean value)
		{
		delegate.putString(key, encrypt(Boolean.toString(value)));
		return this;
		}

		@Override
		public void apply()
		{
		delegate.apply();
		}

		@Override
		public SharedPreferences.Editor clear()
		{
		// The standard Editor methods route to the named variants, so both forms return this same
		// editor for chaining.
		return clearEntries();
		}

		@Override
		public boolean commit()
		{
		return delegate.commit();
		}


		@Override
		public SharedPreferences.Editor putBoolean(String key, boolean value)
		{
		return putEncryptedBoolean(key, value);
		}

		@Override
		public SharedPreferences.Editor putFloat(String key, float value)
		{
		return putEncryptedFloat(key, value);
		}

		@Override
		public SharedPreferences.Editor putInt(String key, int value)
		{
		return putEncryptedInt(key, value);
		}

		@Override
		public SharedPreferences.Editor putLong(String key, long value)
		{
		return putEncryptedLong(key, value);
		}

		@Override
		public SharedPreferences.Editor putString(String key, String value)
		{
		return putEncryptedString(key, value);
		}

		@Override
		public SharedPreferences.Editor putStringSet(String s, Set<String> set)
		{
			return null;
		}

		@Override
		public SharedPreferences.Editor remove(String key)
		{
		return removeEntry(key);
		}
	}
}
