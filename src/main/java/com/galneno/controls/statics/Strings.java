/*
 * Static string helpers for the app: null and blank normalization where a literal "null" in any
 * case counts as empty, HTML rendering and escaping, reversible text encodings, URL encoding and
 * query-parameter handling, number parsing and formatting, Greek text normalization, stream
 * reading and text measurement. Many methods catch their own exceptions and return null, "", 0 or
 * the input instead of throwing, often after passing the exception to ErrorHandler.PrintError.
 * Many helpers build on NullToEmpty and isEmptyOrNull, so whitespace-only input is treated as
 * empty across the class. The class holds only constants; a few methods read Application.UUID,
 * Application.context or LocalFiles.CacheDirectory and depend on them being set.
 */
package com.galneno.controls.statics;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.TextView;

import com.galneno.controls.objects.Encryption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.xml.sax.InputSource;

public class Strings {

	/**
	 * Tag passed to Log.e by the encode and decode methods.
	 */
	public static final String TAG = "STRINGS";

	public static final String TRADEMARK_SYMBOL = "\u2122";
	public static final String COPYRIGHT_SYMBOL = "\u00A9";
	public static final String EURO_SYMBOL = "\u20AC";
	public static final String ELLIPSIS_SYMBOL = "\u2026";
	public static final String BULLET_SYMBOL = "\u2022";

	/**
	 * True for null, for the literal "null" in any letter case, and for strings that are empty
	 * after trimming, because NullToEmpty maps all three to "".
	 */
	public static boolean isEmptyOrNull(String strSource) {
		return NullToEmpty(strSource).equals("");
	}

	/**
	 * Null stays null; otherwise String.trim strips leading and trailing characters up to U+0020,
	 * so "  a b \t" becomes "a b".
	 */
	public static String Trim(String strSource) {
		if (strSource == null)
			return null;

		try {
			return strSource.trim();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Replaces each character in the Unicode control, format, private-use and unassigned
	 * categories with "?"; line breaks are control characters, so "a\nb" becomes "a?b". Null input
	 * throws inside the try and yields null.
	 */
	public static String RemoveNonPrintableCharacters(String strSource) {
		try {
			return strSource.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "?");
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Drops carriage returns and line feeds without inserting anything, so "a\r\nb" becomes "ab";
	 * null yields null through the caught exception.
	 */
	public static String RemoveEnters(String strSource) {
		try {
			return strSource.replace("\r", "").replace("\n", "");
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Null and any-case "null" become ""; anything else comes back trimmed, so callers never get
	 * leading or trailing whitespace.
	 */
	public static String NullToEmpty(String strSource) {
		return strSource == null || strSource.equalsIgnoreCase("null") ? ""
				: Trim(strSource);
	}

	/**
	 * Null maps to "0", the literal "null" in any case maps to "", and any other input is returned
	 * trimmed.
	 */
	public static String NullToZeroInt(String strSource) {
		return strSource == null ? "0" : strSource.equalsIgnoreCase("null") ? ""
				: Trim(strSource);
	}

	/**
	 * Same mapping as NullToZeroInt, except that null maps to "0.0".
	 */
	public static String NullToZeroDec(String strSource) {
		return strSource == null ? "0.0" : strSource.equalsIgnoreCase("null") ? ""
				: Trim(strSource);
	}

	/**
	 * Trims and returns null for null or blank input, so " x " gives "x" and "   " gives null; the
	 * literal "null" passes through here.
	 */
	public static String EmptyToNull(String strSource) {
		if (strSource == null)
			return null;
		if (Trim(strSource).equals(""))
			return null;

		return Trim(strSource);
	}

	/**
	 * Uppercases the first character and lowercases the rest in the default locale, so "hELLO"
	 * becomes "Hello"; blank input is returned as given and one-character input is just
	 * uppercased.
	 */
	public static String CapitalizeFirstLetter(String text) {
		if (isEmptyOrNull(text))
			return text;
		if (text.length() <= 1)
			return text.toUpperCase();

		return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
	}

	/**
	 * Blank input gives an empty SpannableString without reaching Html.fromHtml. On API 24 and
	 * above the flagged overload is called with FROM_HTML_MODE_LEGACY, which matches the
	 * one-argument form used on older devices.
	 */
	public static Spanned Html(String strHtml) {
		// Build.VERSION_CODES.N
		if (isEmptyOrNull(strHtml)) {
			return new SpannableString("");
		} else {
			if (Build.VERSION.SDK_INT >= 24) {
				return Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY);
			} else {
				return Html.fromHtml(strHtml);
			}
		}
	}

	public static String HtmlSafe(String strString) {
		return HtmlSafe(strString, false);
	}

	/**
	 * Null or "null" becomes "" first. Angle brackets are always replaced; with escapeQuotations
	 * true, double and single quotes also become &quot; and &apos;, so <a href="x"> turns into
	 * &lt;a href=&quot;x&quot;&gt;.
	 */
	public static String HtmlSafe(String strString, boolean escapeQuotations) {
		String result = NullToEmpty(strString);

		result = result.replace("<", "&lt;");
		result = result.replace(">", "&gt;");

		if (escapeQuotations) {
			result = result.replace("\"", "&quot;");
			result = result.replace("'", "&apos;");
		}

		return result;
	}

	public static String es(String strSource) {
		return EncryptString(strSource);
	}

	/**
	 * Three steps: Base64 of the trimmed text, wrapped between the first five and the next five
	 * characters of the uppercased Application.UUID, then Base64 of that whole string.
	 * DecryptString undoes this, so the UUID must have at least ten characters. Base64.DEFAULT
	 * inserts line breaks, so results can contain newlines. Null input or a null UUID returns ""
	 * without logging; other failures are logged and return "".
	 */
	public static String EncryptString(String strSource) {
		String result = "";

		try {
			result = Base64.encodeToString(strSource.trim().getBytes(), Base64.DEFAULT);

			String strUuid = Application.UUID.toUpperCase().substring(0, 10);

			result = strUuid.substring(0, 5) + result + strUuid.substring(5, 10);

			result = Base64.encodeToString(result.getBytes(), Base64.DEFAULT);
		} catch (NullPointerException e) {
			result = "";
		} catch (Exception ex) {
			result = "";
			Log.e(TAG, "Failed to encrypt string");
		}

		return result;
	}

	public static String ds(String strSource) {
		return DecryptString(strSource);
	}

	/**
	 * Decodes the outer Base64, drops five characters from each end (the wrapping added by
	 * EncryptString), then decodes the inner Base64; the dropped characters are not compared with
	 * the UUID. Decoded text shorter than ten characters fails in substring and yields "" with a
	 * log entry.
	 */
	public static String DecryptString(String strSource) {
		String result = "";

		try {
			result = new String(Base64.decode(strSource, Base64.DEFAULT));

			result = result.substring(5, result.length() - 5);

			result = new String(Base64.decode(result, Base64.DEFAULT));
		} catch (NullPointerException e) {
			result = "";
		} catch (Exception ex) {
			result = "";
			Log.e(TAG, "Failed to decrypt string");
		}

		return result;
	}

	public static String ewkas(String plainText, String key, String salt) {
		return EncryptWithKeyAndSalt(plainText, key, salt);
	}

	/**
	 * Builds an Encryption helper from the key, the salt and a freshly allocated 16-byte IV,
	 * constructed the same way as in DecryptWithKeyAndSalt; a null helper yields null instead of
	 * throwing.
	 */
	public static String EncryptWithKeyAndSalt(String plainText, String key,
			String salt) {
		String result = null;
		byte[] iv = new byte[16];
		Encryption helper = Encryption.getDefault(key, salt, iv);

		result = helper == null ? null : helper.encryptOrNull(plainText);

		return result;
	}

	public static String dwkas(String cipherText, String key, String salt) {
		return DecryptWithKeyAndSalt(cipherText, key, salt);
	}

	/**
	 * Mirror of EncryptWithKeyAndSalt with the same helper and IV construction, so its input is
	 * meant to come from that method with the same key and salt; a null helper gives null.
	 */
	public static String DecryptWithKeyAndSalt(String cipherText, String key,
			String salt) {
		String result = null;
		byte[] iv = new byte[16];
		Encryption helper = Encryption.getDefault(key, salt, iv);

		result = helper == null ? null : helper.decryptOrNull(cipherText);

		return result;
	}

	public static String ea(String strSource) {
		return EncryptAscii(strSource);
	}

	/**
	 * Turns each UTF-8 byte plus a position offset (index mod 10) into a four-character signed
	 * decimal, then shortens the digit string with the substitution chain below. Every byte from
	 * -128 to 127 plus an offset of 0 to 9 fits "%04d" in exactly four characters; for example
	 * "Hi" has bytes 72 and 105 with offsets 0 and 1, giving "0072" and "0106" before
	 * substitution. Blank input and errors both give "".
	 */
	public static String EncryptAscii(String strSource) {
		if (isEmptyOrNull(strSource))
			return "";

		try {
			byte[] bytes = strSource.getBytes("UTF-8");
			int offset;

			String strResult = "";

			for (int i = 0; i < bytes.length; i++) {
				offset = i % 10;
				strResult = strResult
						+ String.format("%04d", bytes[i] + offset);
			}

			// The replacements run in order and later ones can match text produced by earlier
			// ones, so DecryptAscii must undo them in exactly the reverse order; any change here
			// needs the matching change there.
			strResult = strResult.replace("00", "A").replace("A0", "B")
					.replace("A1", "C").replace("A2", "D").replace("C0", "E")
					.replace("C1", "F").replace("C2", "G").replace("C3", "H")
					.replace("C4", "I").replace("C5", "J").replace("C6", "K")
					.replace("C7", "L").replace("C8", "M").replace("C9", "N")
					.replace("D0", "O").replace("D1", "P").replace("D2", "Q")
					.replace("D3", "R").replace("D4", "S").replace("D5", "T")
					.replace("D6", "U").replace("D7", "V").replace("D8", "W")
					.replace("D9", "X").replace("-0", "Y").replace("-1", "Z")
					.replace("01", ".").replace("02", ",").replace("Y4", ":")
					.replace("Y6", ";");

			return strResult;
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return "";
	}

	public static String da(String strSource) {
		return DecryptAscii(strSource);
	}

	/**
	 * Expands the substitutions back to digits, reads four characters at a time and subtracts the
	 * same index-mod-10 offset to recover each byte; "0106" in the second slot gives 106 - 1 =
	 * 105, the letter i. Non-negative values are appended as one char; a negative value waits in
	 * byte_passed for the next negative one, and the pair is decoded together as a two-byte UTF-8
	 * sequence. On error the partial text is logged and "" returned.
	 */
	public static String DecryptAscii(String strSource) {
		if (isEmptyOrNull(strSource))
			return "";

		StringBuilder strResult = new StringBuilder();

		try {
			int offset;
			int byte_passed = 0;

			// Reverse of the chain in EncryptAscii, applied last to first so each step restores
			// what the matching forward step replaced.
			strSource = strSource.replace(";", "Y6").replace(":", "Y4")
					.replace(",", "02").replace(".", "01").replace("Z", "-1")
					.replace("Y", "-0").replace("X", "D9").replace("W", "D8")
					.replace("V", "D7").replace("U", "D6").replace("T", "D5")
					.replace("S", "D4").replace("R", "D3").replace("Q", "D2")
					.replace("P", "D1").replace("O", "D0").replace("N", "C9")
					.replace("M", "C8").replace("L", "C7").replace("K", "C6")
					.replace("J", "C5").replace("I", "C4").replace("H", "C3")
					.replace("G", "C2").replace("F", "C1").replace("E", "C0")
					.replace("D", "A2").replace("C", "A1").replace("B", "A0")
					.replace("A", "00");

			for (int i = 0; i < strSource.length(); i += 4) {
				offset = i / 4 % 10;
				int byte_number = Integer
						.parseInt(strSource.substring(i, i + 4)) - offset;

				// A decoded negative value is never zero, so a non-zero byte_passed reliably means
				// a lead byte is pending.
				if (byte_number < 0) {
					if (byte_passed != 0) {
						byte[] bytes = new byte[2];
						bytes[0] = (byte) byte_passed;
						bytes[1] = (byte) byte_number;

						strResult.append(new String(bytes, "UTF-8"));
						byte_passed = 0;
					} else
						byte_passed = byte_number;
				} else
					strResult.append(Character.toString((char) byte_number));
			}

			return strResult.toString();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
			Log.e(TAG, strResult.toString());
		}

		return "";
	}

	public static boolean isValidEmail(String value) {
		try {
			Pattern pattern = Pattern
					.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
			Matcher m = pattern.matcher(value.trim());
			return m.matches();
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Accepts 10 to 13 digits after an optional leading plus, with no spaces or dashes, so
	 * "+1234567890" passes and "123-456-7890" fails; null returns false.
	 */
	public static boolean isValidPhone(String value) {
		try {
			Pattern pattern = Pattern.compile("^[+]?[0-9]{10,13}$");
			Matcher m = pattern.matcher(value.trim());
			return m.matches();
		} catch (Exception e) {
		}

		return false;
	}

	// Raw Date in Milliseconds
	public static Long ConvertDateToMilliseconds(String strDate) {
		// Tries strict "dd/MM/yy" first, then strict "dd-MM-yy", and returns epoch milliseconds
		// for midnight in the default time zone. Non-lenient parsing rejects dates such as
		// "31/02/20"; input matching neither pattern, including null, gives 0.
		try {
			// (dd/MM/yy)
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy",
					Compatibility.GetLocale());
			dateFormat.setLenient(false);
			Date date = dateFormat.parse(strDate);

			return date.getTime();
		} catch (Exception ex) {
		}

		try {
			// (dd-MM-yy)
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy",
					Compatibility.GetLocale());
			dateFormat.setLenient(false);
			Date date = dateFormat.parse(strDate);

			return date.getTime();
		} catch (Exception e) {
		}

		return 0L;
	}

	/**
	 * Uppercases first so accented lowercase vowels become accented capitals, then maps each
	 * accented capital, and each capital preceded by a separate diaeresis or tonos mark, to the
	 * plain capital; "άλφα" becomes "ΑΛΦΑ". Null stays null.
	 */
	public static String convertToUpperNoTones(String source) {
		if (source == null)
			return null;

		source = source.toUpperCase();

		// Greek Only
		source = source.replace("Ά", "Α").replace("¨Α", "Α").replace("΅Α", "Α")
				.replace("Έ", "Ε").replace("¨Ε", "Ε").replace("΅Ε", "Ε")
				.replace("Ή", "Η").replace("¨Η", "Η").replace("΅Η", "Η")
				.replace("Ί", "Ι").replace("¨Ι", "Ι").replace("΅Ι", "Ι")
				.replace("Ό", "Ο").replace("¨Ο", "Ο").replace("΅Ο", "Ο")
				.replace("Ύ", "Υ").replace("¨Υ", "Υ").replace("΅Υ", "Υ")
				.replace("Ώ", "Ω").replace("¨Ω", "Ω").replace("΅Ω", "Ω")
				.replace("ς", "Σ");

		return source;
	}

	/**
	 * Reads in the platform default charset and appends "\n" after every line, so "\r\n" endings
	 * become "\n" and non-empty input always ends with a newline; the stream is left open for the
	 * caller.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		String line;
		StringBuilder sb = new StringBuilder();

		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}

		return sb.toString();
	}

	/**
	 * A non-null charset name goes to URLDecoder; null falls back to DecodeUTF8. Any exception
	 * here, such as an unknown charset name or a malformed escape, returns null, while DecodeUTF8
	 * itself returns its input on failure.
	 */
	public static String DecodeUrl(String strSource, String charsetName) {
		String strResult = null;

		try {
			if (charsetName != null)
				strResult = URLDecoder.decode(strSource, charsetName);
			else
				strResult = DecodeUTF8(strSource);
		} catch (Exception ex) {
		}

		return strResult;
	}

	/**
	 * Buffers the whole stream in memory and returns a new ByteArrayInputStream over the bytes, so
	 * the copy can be read independently; the source is left at its end and not closed. A read
	 * error gives null.
	 */
	public static InputStream CopyInputStream(InputStream inputStream) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			int len;
			while ((len = inputStream.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}

			baos.flush();

			return new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return null;
	}

	/**
	 * Null input is logged and gives "".
	 */
	public static String RemoveDigits(String input) {
		try {
			return input.replaceAll("[\\d]", "");
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return "";
	}

	/**
	 * Keeps only characters matched by \d, so "a1-b2 3" gives "123"; null is logged and gives "".
	 */
	public static String KeepOnlyDigits(String input) {
		try {
			return input.replaceAll("[^\\d]", "");
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return "";
	}

	/**
	 * Drops every character outside the bracketed class; null is logged and gives "".
	 */
	public static String KeepOnlyNumerics(String input) {
		try {
			return input.replaceAll("[^\\d|,]", "");
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return "";
	}

	/**
	 * Trims, then maps each Greek letter, accented or not, to one Latin letter through a fixed
	 * table; other characters pass through, so the output has the same length as the trimmed
	 * input. Null gives "".
	 */
	public static String ConvertGreekToLatin(String greekString) {
		if (greekString == null)
			return "";

		return greekString.trim().replace("α", "a").replace("ά", "a")
				.replace("β", "b").replace("γ", "g").replace("δ", "d")
				.replace("ε", "e").replace("έ", "e").replace("ζ", "z")
				.replace("η", "h").replace("ή", "h").replace("θ", "u")
				.replace("ι", "i").replace("ί", "i").replace("ϊ", "i")
				.replace("ΐ", "i").replace("κ", "k").replace("λ", "l")
				.replace("μ", "m").replace("ν", "n").replace("ξ", "j")
				.replace("ο", "o").replace("ό", "o").replace("π", "p")
				.replace("ρ", "r").replace("σ", "s").replace("τ", "t")
				.replace("υ", "y").replace("ύ", "y").replace("ϋ", "y")
				.replace("ΰ", "y").replace("φ", "f").replace("χ", "x")
				.replace("ψ", "c").replace("ω", "v").replace("ώ", "v")
				.replace("Α", "A").replace("Ά", "A").replace("Β", "B")
				.replace("Γ", "G").replace("Δ", "D").replace("Ε", "E")
				.replace("Έ", "E").replace("Ζ", "Z").replace("Η", "H")
				.replace("Ή", "H").replace("Θ", "U").replace("Ι", "I")
				.replace("Ί", "I").replace("Ϊ", "I").replace("Κ", "K")
				.replace("Λ", "L").replace("Μ", "M").replace("Ν", "N")
				.replace("Ξ", "J").replace("Ο", "O").replace("Ό", "O")
				.replace("Π", "P").replace("Ρ", "R").replace("Σ", "S")
				.replace("Τ", "T").replace("Υ", "Y").replace("Ύ", "Y")
				.replace("Ϋ", "Y").replace("Φ", "F").replace("Χ", "X")
				.replace("Ψ", "C").replace("Ω", "V").replace("Ώ", "V");
	}

	/**
	 * Renders through Html, so tags are dropped and entities decoded; blank input gives "".
	 */
	public static String stripTags(String str) {
		try {
			Spanned spanned = Html(str);

			return spanned.toString();
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns the text between the first <tagName> and the first </tagName> after it, untrimmed;
	 * an opening tag with attributes does not match. For "<a><![CDATA[x]]></a>" and tag "a",
	 * content starts at 0 + 1 + 2 = 3, giving "<![CDATA[x]]>", and the CDATA markers are then
	 * removed to leave "x".
	 */
	public static String GetTagData(String xml, String tagName) {
		if (xml == null || tagName == null)
			return null;

		int pos = xml.indexOf("<" + tagName + ">");
		if (pos < 0)
			return null;

		int endPos = xml.indexOf("</" + tagName + ">", pos);
		if (endPos < 0)
			return null;

		// Adding tagName.length() + 2 skips "<", the name and ">".
		String strContent = xml.substring(pos + tagName.length() + 2, endPos);

		// Remove CDATA
		final String strCdata = strContent.replace("<![CDATA[", "");
		// The closing "]]>" is removed only when an opening CDATA marker was found, so plain
		// content containing "]]>" stays as is.
		if (!strContent.equals(strCdata))
			strContent = strCdata.replace("]]>", "");

		return strContent;
	}

	/**
	 * Reads the string's UTF-8 bytes as a zlib stream and inflates them one byte at a time; the
	 * output becomes text in the platform default charset. A failure is logged and returns null,
	 * and the finally block closes all three streams.
	 */
	public static String unzipString(final String compressedString) {
		String decompressedString = null;
		ByteArrayOutputStream os = null;
		ByteArrayInputStream is = null;
		InflaterInputStream iis = null;

		try {
			byte[] raw = compressedString.getBytes("UTF-8");
			byte[] compressed = new byte[raw.length + 1];

			System.arraycopy(raw, 0, compressed, 0, raw.length);
			compressed[raw.length] = 0;
			is = new ByteArrayInputStream(compressed);
			iis = new InflaterInputStream(is);
			os = new ByteArrayOutputStream(512);

			int b;

			while ((b = iis.read()) != -1) {
				os.write(b);
			}

			decompressedString = os.toString();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}

			if (iis != null) {
				try {
					iis.close();
				} catch (Exception e3) {
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (Exception e4) {
				}
			}
		}

		return decompressedString;
	}

	/**
	 * Writes the text to a temp file in LocalFiles.CacheDirectory, zips it into a second temp file
	 * with one entry named after the input file's path, and returns LocalFiles.ReadFileContents of
	 * the zip; both files are deleted afterwards. On any failure the streams are closed, the temp
	 * files removed and null returned.
	 */
	public static String compressString(String strSource) {
		String strZipped = null;
		File zipIn = null;
		File zipOut = null;
		FileInputStream inputStream = null;
		FileOutputStream fileOS = null;
		ZipOutputStream zipOS = null;

		try {
			zipIn = new File(LocalFiles.CacheDirectory + "compressString_in_"
					+ System.currentTimeMillis());
			zipOut = new File(LocalFiles.CacheDirectory + "compressString_out_"
					+ System.currentTimeMillis());

			LocalFiles.WriteStringToFile(zipIn, strSource);

			inputStream = new FileInputStream(zipIn);
			fileOS = new FileOutputStream(zipOut);
			zipOS = new ZipOutputStream(fileOS);
			ZipEntry entry = new ZipEntry(zipIn.toString());

			zipOS.putNextEntry(entry);

			byte[] buf = new byte[1024];
			int len;

			while ((len = inputStream.read(buf)) > 0) {
				zipOS.write(buf, 0, len);
			}

			// Everything is closed before the zip is read back, because ZipOutputStream.close
			// writes the entry trailer and the central directory; reading earlier would give an
			// incomplete archive.
			inputStream.close();
			zipOS.close();
			fileOS.close();

			strZipped = LocalFiles.ReadFileContents(zipOut);

			zipIn.delete();
			zipOut.delete();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
				}
			}
			if (zipOS != null) {
				try {
					zipOS.close();
				} catch (Exception e3) {
				}
			}
			if (fileOS != null) {
				try {
					fileOS.close();
				} catch (Exception e4) {
				}
			}

			if (zipIn != null && zipIn.exists())
				zipIn.delete();
			if (zipOut != null && zipOut.exists())
				zipOut.delete();

			return null;
		}

		return strZipped;
	}

	/**
	 * Right-aligns to at least length characters with spaces, so (42, 5) gives "   42"; longer
	 * numbers are not truncated.
	 */
	public static String formatNumberWithLeadingSpaces(int num, int length) {
		return String.format("%1$" + length + "s", num);
	}

	/**
	 * Zero-pads to length characters with the sign counting toward the width, so (42, 5) gives
	 * "00042" and (-42, 5) gives "-0042".
	 */
	public static String formatNumberWithLeadingZeros(int num, int length) {
		return String.format("%0" + length + "d", num);
	}

	/**
	 * Rounds to i decimal places in the default locale, which decides whether the separator is a
	 * dot or a comma; (2.36, 1) gives "2.4" in an English locale.
	 */
	public static String formatDoubleDecimalPlaces(double d, int i) {
		return String.format("%." + i + "f", d);
	}

	/**
	 * Puts a backslash before each single and double quote, so it's becomes it\'s; null throws
	 * NullPointerException.
	 */
	public static String addSlashes(String text) {
		String result = text.replace("'", "\\'");
		result = result.replace("\"", "\\\"");

		return result;
	}

	/**
	 * Removes all single and double quotes; null throws NullPointerException.
	 */
	public static String stripQuotes(String text) {
		String result = text.replaceAll("'", "");
		result = result.replaceAll("\"", "");

		return result;
	}

	/**
	 * Blank input gives null; text without "#" is wrapped as "#text#", and text containing "#"
	 * gets each non-overlapping "##" collapsed to "#".
	 */
	public static String normalizeSharpString(String instr) {
		if (instr == null || instr.trim().length() == 0)
			return null;

		if (instr.contains("#") == false)
			return "#" + instr + "#";

		return instr.replace("##", "#");
	}

	/**
	 * Joins the non-empty elements with a delimiter and splits again, so {"a", "", "b"} gives
	 * {"a", "b"}. With no non-empty elements the result is {""}, because splitting "" yields one
	 * empty element. A null element throws NullPointerException.
	 */
	public static String[] ArrayRemoveEmptyElements(String[] array) {
		if (array == null)
			return null;

		final String strDeliMiTeR = "#DeLiMiTeR#";
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < array.length; i++) {
			if (array[i].length() > 0) {
				sb.append(sb.length() > 0 ? strDeliMiTeR : "").append(array[i]);
			}
		}

		String[] result = sb.toString().split(strDeliMiTeR);

		return result;
	}

	/**
	 * Over the range of each URLSpan, adds an UnderlineSpan whose draw state turns underlining
	 * off, so link text is drawn without an underline while the URLSpans stay in place. The casts
	 * rely on Html returning a Spannable object; any failure returns an empty Spannable.
	 */
	public static Spannable RemoveLinkUnderline(String strHtml) {
		try {
			Spannable spannable = (Spannable) Html(strHtml);

			for (URLSpan u : spannable.getSpans(0, spannable.length(),
					URLSpan.class)) {
				spannable.setSpan(new UnderlineSpan() {
					@Override
					public void updateDrawState(TextPaint tp) {
						tp.setUnderlineText(false);
					}
				}, spannable.getSpanStart(u), spannable.getSpanEnd(u), 0);
			}

			return spannable;
		} catch (Exception e) {
		}

		return (Spannable) Html("");
	}

	public static String encodeFullUrl(String url) {
		try {
			url = URLEncoder.encode(url, "utf-8");
			url = url.replace("%3A", ":").replace("%2F", "/");
			url = url.replace("%3F", "?");
			url = url.replace("%26", "&").replace("%3D", "=").replace("%25", "%").replace("+", "%20");
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return url;
	}

	public static String encodeUrlSegments(String url) {
		StringBuilder sb = new StringBuilder(url);

		try {
			final String strParams = "-PARAMS-DIVIDER-";

			sb = new StringBuilder(url.replace("?", strParams).substring(0,
					url.indexOf(":") + 1));

			String urlSegments = url.replace("?", strParams).substring(url.indexOf(":") + 1);
			String urls[] = urlSegments.split("/");

			for (int i = 0; i < urls.length; i++) {
				sb.append(i > 0 ? "/" : "").append(
						URLEncoder.encode(urls[i], "utf-8"));
			}

			url = sb.toString().replace(strParams, "?").replace("%3D", "=").replace("%26", "&").replace("+", "%20");

			sb = new StringBuilder(url);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return sb.toString();
	}

	/**
	 * Drops every character outside the class, then turns commas into dots, so "-1,5 kg" gives
	 * "-1.5"; null is logged and returned as null.
	 */
	public static String KeepOnlyDigitsAndPoints(String strSource) {
		try {
			return strSource.replaceAll("[^\\d|\\,|\\.|\\-]", "").replace(",", ".");
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return strSource;
	}

	/**
	 * Cuts at the first dot after filtering, so "12,9" gives 12; "abc" and values outside the int
	 * range fail to parse and give 0 after logging.
	 */
	public static int StringToInt(String strSource) {
		try {
			return Integer.parseInt(KeepOnlyDigitsAndPoints(strSource).split("\\.")[0]);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return 0;
	}

	/**
	 * Same filtering and truncation as StringToInt, using the long range.
	 */
	public static long StringToLong(String strSource) {
		try {
			return Long.parseLong(KeepOnlyDigitsAndPoints(strSource).split("\\.")[0]);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return 0L;
	}

	/**
	 * Parses the whole filtered string, so text with more than one separator, such as "1.234,5",
	 * becomes "1.234.5", fails, and gives 0.
	 */
	public static float StringToFloat(String strSource) {
		try {
			return Float.parseFloat(KeepOnlyDigitsAndPoints(strSource));
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return 0F;
	}

	/**
	 * Encodes to ISO-8859-7 bytes and reads those bytes back as UTF-8; on an exception, such as
	 * null input, the input is returned.
	 */
	public static String ConvertIso8859(String strSource) {
		try {
			return new String(strSource.getBytes("ISO-8859-7"), "UTF-8");
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return strSource;
	}

	/**
	 * Same reinterpretation with caller-chosen charset names; an unknown name throws
	 * UnsupportedEncodingException, which is logged, and the input is returned.
	 */
	public static String ConvertToCodepage(String strSource, String from,
			String to) {
		try {
			return new String(strSource.getBytes(from), to);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return strSource;
	}

	/**
	 * Form encoding with UTF-8, so spaces become "+"; the input is returned on failure.
	 */
	public static String EncodeUTF8(String strSource) {
		try {
			return URLEncoder.encode(strSource, "utf-8");
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return strSource;
	}

	/**
	 * "+" decodes to a space; a malformed "%" sequence throws IllegalArgumentException, which is
	 * logged, and the input is returned.
	 */
	public static String DecodeUTF8(String strSource) {
		try {
			return URLDecoder.decode(strSource, "utf-8");
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return strSource;
	}

	/**
	 * Returns min inclusive to max exclusive, so RandomInt(3, 5) gives 3 or 4; max must exceed min
	 * or nextInt throws IllegalArgumentException, which is not caught here.
	 */
	public static int RandomInt(int min, int max) {
		Random rand = new Random();
		return rand.nextInt(max - min) + min;
	}

	public static int GetTextSize(String strText) {
		return GetTextSize(null, strText);
	}

	/**
	 * Measures the pixel width of the text's bounding box using the view's typeface and text size;
	 * without a view, a new TextView on Application.context supplies the defaults. getTextBounds
	 * gives ink bounds, which can be narrower than measureText's advance width. Blank input gives
	 * 0.
	 */
	public static int GetTextSize(TextView txtView, String strText) {
		if (isEmptyOrNull(strText))
			return 0;

		try {
			Paint paint = new Paint();
			Rect bounds = new Rect();

			TextView tmpTxt = txtView;

			if (tmpTxt == null)
				tmpTxt = new TextView(Application.context);

			paint.setTypeface(tmpTxt.getTypeface());
			paint.setTextSize(tmpTxt.getTextSize());
			paint.getTextBounds(strText, 0, strText.length(), bounds);

			return bounds.width();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return 0;
	}

	/**
	 * Wraps the string for SAX parsing; null makes StringReader throw, which is logged, and null
	 * is returned.
	 */
	public static InputSource StringToInputSource(String strSource) {
		try {
			return new InputSource(new StringReader(strSource));
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return null;
	}

	/**
	 * Unlike HtmlSafe, blank or null input comes back as given, not as "".
	 */
	public static String ReplaceTagsWithEntities(String strSource) {
		if (isEmptyOrNull(strSource))
			return strSource;

		return strSource.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns null when Application.context is null or the resource id is not found.
	 */
	public static String getString(int resId) {
		try {
			return Application.context.getString(resId);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sums the UTF-16 char values, so "AB" gives 65 + 66 = 131 and anagrams give equal sums; very
	 * long text can overflow int, while StringToLongByAscii sums into a long.
	 */
	public static int StringToIntByAscii(String text) {
		if (isEmptyOrNull(text))
			return 0;

		int result = 0;

		for (int i = 0; i < text.length(); i++) {
			result += text.charAt(i);
		}

		return result;
	}

	public static long StringToLongByAscii(String text) {
		if (isEmptyOrNull(text))
			return 0;

		long result = 0;

		for (int i = 0; i < text.length(); i++) {
			result += text.charAt(i);
		}

		return result;
	}

	public static String GetDomainFromUrl(String strUrl) {
		try {
			URL url = new URL(strUrl);

			return url.getHost();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return "";
	}

	/**
	 * Hashes the default-charset bytes and writes each digest byte as two lowercase hex digits,
	 * padding with a leading zero, so 0x0A becomes "0a" and a successful result has 32 characters.
	 * Null input is logged and gives "".
	 */
	public static String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < array.length; ++i) {
				StringBuilder sTmp = new StringBuilder(
						Integer.toHexString(array[i] & 0xFF));

				while (sTmp.length() < 2)
					sTmp.insert(0, "0");

				sb.append(sTmp);
			}

			return sb.toString();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		return "";
	}

	/**
	 * A zero or negative count gives "".
	 */
	public static String RepeatString(String strValue, int intTimes) {
		StringBuilder sb = new StringBuilder();

		for (int i = 1; i <= intTimes; i++)
			sb.append(strValue);

		return sb.toString();
	}

	/**
	 * Reflection-based dump of the object's fields through ToStringBuilder; null gives "Null".
	 */
	public static String Raw(Object o) {
		if (o == null)
			return "Null";

		return ToStringBuilder.reflectionToString(o);
	}

	/**
	 * One line per element, with null or "null" elements as empty lines; a null array gives
	 * "Null".
	 */
	public static String PrintArray(String[] arr) {
		if (arr == null)
			return "Null";

		StringBuilder sb = new StringBuilder();

		for (String item : arr)
			sb.append(NullToEmpty(item)).append("\n");

		return sb.toString();
	}

	public static String PrintList(List<String> list) {
		if (list == null)
			return "Null";

		StringBuilder sb = new StringBuilder();

		for (String item : list)
			sb.append(NullToEmpty(item)).append("\n");

		return sb.toString();
	}

	/**
	 * Splits on "&", then on the first "=" only, so "a=1&b=x=y&c" gives a="1", b="x=y" and c=""; a
	 * later duplicate key overwrites an earlier one and empty keys are stored. With decode true,
	 * values go through single-argument URLDecoder.decode; a malformed value stops parsing but
	 * keeps the pairs already stored.
	 */
	public static Bundle UrlParamsToBundle(String pRecord, boolean decode) {
		Bundle b = new Bundle();

		if (isEmptyOrNull(pRecord))
			return b;

		try {
			String[] params = pRecord.split("&");

			for (String param : params) {
				String[] vars = param.split("=", 2);
				String prop = vars[0];
				String value = vars.length > 1 ? decode ? URLDecoder
						.decode(vars[1]) : vars[1] : "";

				b.putString(prop, value);
			}
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return b;
	}

	/**
	 * Same parsing as UrlParamsToBundle, but pairs with a blank key, as produced by "&&" or "=v",
	 * are skipped.
	 */
	public static Map<String, String> UrlParamsToMap(String pRecord,
			boolean decode) {
		Map<String, String> m = new HashMap<String, String>();

		if (isEmptyOrNull(pRecord))
			return m;

		try {
			String[] params = pRecord.split("&");

			for (String param : params) {
				String[] vars = param.split("=", 2);

				if (isEmptyOrNull(vars[0]))
					continue;

				String prop = vars[0];
				String value = vars.length > 1 ? decode ? URLDecoder
						.decode(vars[1]) : vars[1] : "";

				m.put(prop, value);
			}
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return m;
	}

	/**
	 * Decodes as UTF-8, appends "\n" after every line and always closes the stream; a read error
	 * is logged and the text read so far is returned. The UnsupportedEncodingException from
	 * building the reader is outside the try and reaches the caller.
	 */
	public static String ReadStream(InputStream in) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
        String line;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			ErrorHandler.PrintError(e);
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}

		return sb.toString();
	}

	public static boolean Contains(String needle, String haystack) {
		if (haystack == null || needle == null)
			return false;

		return haystack.contains(needle);
	}

	/**
	 * True as soon as any needle occurs in the haystack; null or empty arguments give false, and a
	 * null element throws NullPointerException.
	 */
	public static boolean Contains(String[] needles, String haystack) {
		boolean result = false;

		if (haystack == null || needles == null || needles.length == 0)
			return result;

		for (String needle : needles) {
			if (haystack.contains(needle)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Converts the list to an array and delegates to the array overload.
	 */
	public static boolean Contains(List<String> needles, String haystack) {
		if (haystack == null || needles == null || needles.size() == 0)
			return false;

		return Contains(needles.toArray(new String[needles.size()]), haystack);
	}

	public static String EmptyString(int length) {
		return EmptyString(length, " ");
	}

	/**
	 * Appends filler length times, so a multi-character filler makes the result longer than
	 * length; a non-positive length gives "".
	 */
	public static String EmptyString(int length, String filler) {
		if (length <= 0)
			return "";

		StringBuilder sb = new StringBuilder();

		for (int i = 1; i <= length; i++) {
			sb.append(filler);
		}

		return sb.toString();
	}

	/**
	 * Fits text into exactly maxLength characters: longer text is cut and blank text becomes all
	 * spaces. Gravity.RIGHT pads on the left, Gravity.CENTER splits the padding with any odd space
	 * on the right, and any other value pads on the right. With maxLength 7, centred "ab" gets (7
	 * - 2) / 2 = 2 spaces before and (7 - 2 + 1) / 2 = 3 after.
	 */
	public static String FormatString(String strText, int maxLength,
			int alignment) {

		if (maxLength <= 0)
			return "";

		String strResult = EmptyString(maxLength);

		if (isEmptyOrNull(strText))
			return strResult;

		if (strText.length() > maxLength)
			return strText.substring(0, maxLength);

		if (alignment == Gravity.RIGHT)
			return EmptyString(maxLength - strText.length()) + strText;
		else if (alignment == Gravity.CENTER)
			return EmptyString((maxLength - strText.length()) / 2) + strText
					+ EmptyString((maxLength - strText.length() + 1) / 2);

		return strText + EmptyString(maxLength - strText.length());
	}

	/**
	 * Inserts a space after each of , . ! ? ; : unless it ends the string, so "a,b." gives "a,
	 * b."; the space is added even when one already follows.
	 */
	public static String AddSpaceAfterMarks(String strSource) {
		try {
			return strSource.replaceAll("(?<=[,.!?;:])(?!$)", " ");
		} catch (Exception ex) {
		}

		return strSource;
	}

	/**
	 * && binds tighter than ||, so the result is true for any "<br>" or "<p>", or when "<", ">"
	 * and "</" all appear.
	 */
	public static boolean isHtml(String strSource) {
		if (isEmptyOrNull(strSource))
			return false;

		return strSource.contains("<br>") || strSource.contains("<p>")
				|| strSource.contains("<") && strSource.contains(">")
				&& strSource.contains("</");
	}

	/**
	 * Whole-string match against Android's Patterns.WEB_URL; blank input gives false.
	 */
	public static boolean isValidUrl(String value) {
		if (isEmptyOrNull(value))
			return false;

		return Patterns.WEB_URL.matcher(value).matches();
	}

	/**
	 * Swaps slashes, backslashes, "~", "<", ">" and ":" for "_"; null or "null" gives "".
	 */
	public static String EscapeForFileSystem(String strSource) {
		return NullToEmpty(strSource).replace("/", "_").replace("\\", "_")
				.replace("~", "_").replace(">", "_").replace("<", "_")
				.replace(":", "_");
	}

	/**
	 * Removes semicolons; turns "~", "`", "|" and a fixed list of symbols into spaces, some
	 * written as surrogate pairs so the whole character matches; trims; and collapses runs of
	 * spaces to one. Null or "null" gives "".
	 */
	public static String ReplaceInvalidSymbols(String str) {
		str = NullToEmpty(str).replace(";", "").replace("~", " ").replace("`", " ").replace("|", " ");
		str = str.replace("\u2022", " ").replace("\u221A", " ").replace("\u00F7", " ").replace("\u00D7", " ").replace("\u00B6", " ").replace("\u00A3", " ").replace("\u00A2", " ").replace("\u20AC", " ").replace("\u00A5", " ");
		str = str.replace("^", " ").replace("\u00B0", " ").replace("\u00B1", " ").replace("\u2264", " ").replace("\u2265", " ").replace("\u2260", " ").replace("\u00A9", " ");
		str = str.replace("\u00AE", " ").replace("\u2122", " ").replace("\u2713", " ").replace("\uFFFD", " ").replace("\uD83D\uDE00", " ").replace("\uD83D\uDE01", " ");
		str = str.replace("\uD83D\uDE02", " ").replace("\uD83E\uDD23", " ").replace("\uD83D\uDE03", " ").replace("\uD83D\uDE04", " ").replace("\uD83D\uDE05", " ");
		str = str.replace("\uD83D\uDE18", " ").replace("\uD83D\uDE0D", " ").replace("\uD83D\uDE0E", " ").replace("\uD83D\uDE0B", " ").replace("\uD83D\uDE0A", " ");
		str = str.replace("\uD83D\uDE09", " ").replace("\uD83D\uDE06", " ").replace("\uD83D\uDE17", " ").replace("\uD83D\uDE19", " ").replace("\uD83D\uDE1A", " ");
		str = str.replace("\u263A", " ").replace("\uD83D\uDE42", " ").replace("\uD83E\uDD17", " ").replace("\uD83E\uDD14", " ").replace("\uD83D\uDE10", " ");
		str = str.replace("\uD83D\uDE11", " ").replace("\uD83D\uDE36", " ").replace("\uD83D\uDE44", " ").replace("\uD83D\uDE0F", " ").replace("\uD83D\uDE23", " ");
		str = str.replace("\uD83D\uDE25", " ").replace("\uD83D\uDE2E", " ").replace("\uD83E\uDD10", " ").replace("\uD83D\uDE2F", " ").replace("\uD83D\uDE2A", " ");
		str = str.replace("\uD83D\uDE2B", " ").replace("\uD83D\uDE34", " ").replace("\uD83D\uDE0C", " ").replace("\uD83D\uDE1B", " ").replace("\uD83D\uDE1C", " ");
		str = str.replace("\uD83D\uDE1D", " ").replace("\uD83E\uDD24", " ").replace("\uD83D\uDE12", " ").replace("\uD83D\uDE13", " ").replace("\uD83D\uDE14", " ");
		str = str.replace("\uD83D\uDE15", " ").replace("\uD83D\uDE43", " ").replace("\uD83E\uDD11", " ").replace("\uD83D\uDE32", " ").replace("\u2639", " ");
		str = str.replace("\uD83D\uDE41", " ").replace("\uD83D\uDE16", " ").replace("\uD83D\uDE1E", " ").replace("\uD83D\uDE1F", " ").replace("\uD83D\uDE24", " ");
		str = str.replace("\uD83D\uDE22", " ").replace("\uD83D\uDE2D", " ").replace("\uD83D\uDE26", " ").trim();

		// Looped because one replace pass turns three spaces into two; it stops once no double
		// space is left.
		while (str.contains("  "))
			str = str.replace("  ", " ");

		return str;
	}

	public static String RemoveParamFromUrl(String url, String paramToRemove) {
		if (isEmptyOrNull(url) || isEmptyOrNull(paramToRemove))
			return url;

		return RemoveParamsFromUrl(url, new String[] { paramToRemove });
	}

	public static String RemoveParamsFromUrl(String url, String[] paramsToRemove) {
		if (isEmptyOrNull(url) || paramsToRemove == null
				|| paramsToRemove.length <= 0)
			return url;

		String[] urls = url.split("\\?");

		if (urls.length <= 1)
			return url;

		final List<String> paramsList = Arrays.asList(paramsToRemove);
		final StringBuilder sb = new StringBuilder();
		final String[] params = urls[1].split("&");

		for (String param : params) {
			String[] vars = param.split("=", 2);

			if (paramsList.contains(vars[0]))
				continue;

			sb.append(sb.length() > 0 ? "&" : "?").append(vars[0])
					.append(vars.length > 1 ? "=" + vars[1] : "");
		}

		return urls[0] + sb.toString();
	}

	public static boolean IsEqual(String one, String two) {
		return IsEqual(one, two, false);
	}

	/**
	 * Null, "null" and blank values count as equal to each other; other values are compared
	 * trimmed, so " a " equals "a", and ignoreCase also drops case differences.
	 */
	public static boolean IsEqual(String one, String two, boolean ignoreCase) {
		if (isEmptyOrNull(one) && isEmptyOrNull(two))
			return true;

		if (isEmptyOrNull(one) || isEmptyOrNull(two))
			return false;

		if (ignoreCase)
			return NullToEmpty(one).equalsIgnoreCase(NullToEmpty(two));

		return NullToEmpty(one).equals(NullToEmpty(two));
	}
	
	/**
	 * Null and "null" sort as "", and values are compared trimmed by UTF-16 code units.
	 */
	public static int Compare(String one, String two) {
		return NullToEmpty(one).compareTo(NullToEmpty(two));
	}

	/**
	 * Formats 0 as length zeros and swaps each zero for a, so Repeat("ab", 3) goes from "000" to
	 * "ababab".
	 */
	public static String Repeat(String a, int length) {
		return String.format("%0" + length + "d", 0).replace("0", a);
	}
}
