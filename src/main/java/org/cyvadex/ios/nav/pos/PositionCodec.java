/*
 * Packs a position's timestamp and two profile attributes into one line, encrypts it with a Cipher
 * whose transformation, key algorithm and charset come from the strings table, and hex-encodes the
 * result. decodeInto reverses each step, splitting the decrypted line into three tokens and
 * writing the parsed values back onto a target position. Each table string passes through
 * toXorChars and then xorChars.
 */
package org.cyvadex.ios.nav.pos;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.app.nav.RecordParser;

public final class PositionCodec
{
	public static final String[] strings = new String[4];
	
	static
	{
		strings[0] = (PositionCodec.xorChars(PositionCodec.toXorChars("")));
		strings[1] = (PositionCodec.xorChars(PositionCodec.toXorChars("")));
		strings[2] = (PositionCodec.xorChars(PositionCodec.toXorChars("")));
		strings[3] = (PositionCodec.xorChars(PositionCodec.toXorChars("")));
	}

	public static final byte[] key = {};
	/**
	 * Both profiles are resolved when the class loads, so AttributeRegistry.instance must already
	 * exist by then.
	 */
	public static Profile primary = AttributeRegistry.instance.attributeByName(PositionCodec.xorChars(PositionCodec.toXorChars("")));
	public static Profile secondary = AttributeRegistry.instance.attributeByName(PositionCodec.xorChars(PositionCodec.toXorChars("")));
	
	public static String encrypt(String str)
	{
		byte[] encrypted;
		
		try
		{
			// Null input returns null, and each caught crypto or charset failure is printed and
			// also returns null, so callers see null for any of these failures.
			if (str == null) return null;
			
			byte[] utf8 = str.getBytes(strings[0]);
			
			// Encrypt
			Cipher cp = Cipher.getInstance(strings[1]);
			// The same key array serves as both key and IV; decrypt must initialise the cipher the
			// same way.
			cp.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, strings[2]), new IvParameterSpec(key));
	
			encrypted = cp.doFinal(utf8);
		}
		catch (NoSuchAlgorithmException x) { System.out.println(x);  return null; }
		catch (NoSuchPaddingException x)   { System.out.println(x);  return null; }
		catch (InvalidKeyException x)      { System.out.println(x);  return null; }
		catch (IllegalBlockSizeException x){ System.out.println(x); return null; }
		catch (BadPaddingException x)      { System.out.println(x);  return null; }
		catch (UnsupportedEncodingException x) { System.out.println(x); return null; }
		catch (InvalidAlgorithmParameterException x) { System.out.println(x); return null; }
		
		return toHex(encrypted);
	}
	
	public static String serialize(Position3D pos)
	{
		// Without attributes there is nothing to encode, so null is returned.
		if (pos.attributes == null) return null;
		String result, t, sec, pri;
		
		t = String.valueOf(pos.timestamp);
		Object x = pos.attributes.valueOf(secondary);
		sec = (x != null) ? x.toString() : "";
		// The primary value must be a Float or the cast fails; a missing one falls back to
		// strings[3].
		Float y = (Float) pos.attributes.valueOf(primary);
		pri = (y != null) ? y.toString() : strings[3];
		// The order timestamp, secondary, primary is the token order decodeInto reads back.
		result = t + "" + sec + "" + pri;
		return encrypt(result);
	}
	
	public static String toHex(byte[] bytes)
	{
		String result = "";
		for (int i = 0, n = bytes.length; i < n; i++)
		{
			// Masking with 0xff maps a negative byte into 0..255: byte −1 becomes 255 and prints
			// as FF.
			char c = (char) (bytes[i] & 0xff);
			
			if (c < 16) result += "";
			result += Integer.toHexString(c).toUpperCase();
		}
		
		return result;
	}
	
	public static void decodeInto(String str, Position3D target)
	{
		String line, t, sec, pri;
		
		line = decrypt(str);
		// A failed decrypt leaves target untouched.
		if (line == null) return;
		
		StringTokenizer tokenizer = new StringTokenizer(line, "");
		// Only a line with exactly three tokens is unpacked; otherwise all fields stay blank.
		if (tokenizer.countTokens() == 3)
		{
			t = tokenizer.nextToken();
			sec = tokenizer.nextToken();
			pri = tokenizer.nextToken();
		}
		else
		{
			sec = "";
			t = "";
			pri = "";
		}
		BlendWeights wgts = RecordParser.parseFingerprint(sec);
		// When no weights can be parsed, target is left unchanged.
		if (wgts == null) return;
		
		// pri must parse as a float, otherwise NumberFormatException propagates.
		float f = Float.valueOf(pri).floatValue();
		
		if (target.attributes == null) target.attributes = new AttributeStore(target);
		target.attributes.setValue(secondary, wgts);
		target.attributes.setValue(primary, Float.valueOf(f));
		// The timestamp is only overwritten when a timestamp token was present.
		if (!"".equals(t)) target.timestamp = Long.parseLong(t);
	}

	public static String decrypt(String str)
	{
		byte[] bytes;
		
		try
		{
			if (str == null) return null;
			bytes = fromHex(str);
			// Odd-length hex yields null and ends decryption.
			if (bytes == null) return null;
			
			// Decrypt
			Cipher cp = Cipher.getInstance(strings[1]);
			cp.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, strings[2]), new IvParameterSpec(key));
			bytes = cp.doFinal(bytes);
	
			return new String(bytes, strings[0]);
		}
		catch (NoSuchAlgorithmException x) { System.out.println(x);  return null; }
		catch (NoSuchPaddingException x)   { System.out.println(x);  return null; }
		catch (InvalidKeyException x)      { System.out.println(x);  return null; }
		catch (IllegalBlockSizeException x){ System.out.println(x); return null; }
		catch (BadPaddingException x)      { System.out.println(x);  return null; }
		catch (UnsupportedEncodingException x) { System.out.println(x); return null; }
		catch (InvalidAlgorithmParameterException x) { System.out.println(x); return null; }
	}
	
	public static byte[] fromHex(String input)
	{
		int len = input.length();
		byte[] result;
		
		if (len % 2 != 0) return null;
		result = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
		    // Each pair of hex digits forms one byte, high digit first: "3F" gives (3 << 4) + 15 =
		    // 63.
		    result[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
		}
		
		return result;
	}
	
	public static String xorChars(char[] chars)
	{
		// Each char is XORed with one of five fixed chars picked by index mod 5, changing the
		// array in place; the result is interned.
		for (int i = 0, n = chars.length; i < n; i++)
		{
			int k = i % 5;
			char x = (k == 0) ? 'h' : (k == 1) ? 'p' : (k == 2) ? '_' : (k == 3) ? 'I' : 'N';
			
			chars[i] = (char) (chars[i] ^ x);
		}
		
		return new String(chars).intern();
	}
	
	public static char[] toXorChars(String input)
	{
		char[] chars = input.toCharArray();
		int x = 0x4e;
		
		// Only a one-character input changes, XORed with 0x4e; any other length is returned as is.
		if (chars.length == 1) chars[0] ^= x;
		return chars;
	}
}
