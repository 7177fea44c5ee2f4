/*
 * Stateless string helpers. They decode 'g'-delimited hex segments into characters, shorten large
 * counts with K/M/B/T suffixes, trim and parse URLs into ordered query maps, turn list-item HTML
 * into bulleted Spanned text, and capitalize space-separated words.
 */
package com.veltavo.android.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.veltavo.gherbo.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtils {

	private static final String TAG = "StringUtils";

	/**
	 * Sqrt HEX nibbles delimited by 'g'
	 * */
	public static String parseHexSegments(String pStr) {

		if (pStr == null) {
			return null;
		} else if (pStr.equals("")) {
			return "";
		}

		// Each run of characters before a 'g' becomes one character; characters after the last 'g'
		// are dropped. For example, "2710g" parses hex 2710 as 10000, whose square root 100
		// becomes 'd'.
		String tempResult = "";
		String result = "";

		for (int i = 0; i < pStr.length(); ++i) {
			if (pStr.charAt(i) == 'g') {
				result += parseHexChar(tempResult);
				tempResult = "";
			} else {
				tempResult += pStr.charAt(i);
			}
		}
		return result;
	}

	/**
	 * Non-hex text throws NumberFormatException. The square root is truncated, so 10001 to 10200
	 * also give 100.
	 */
	private static char parseHexChar(String pStr) {
		int hex = Integer.parseInt(pStr, 16);
		int sqrt = (int) Math.sqrt(hex);
		char c = (char) sqrt;
		return c;
	}

	public static String formatInt(int pNum) {
		return formatCount(pNum);

	}

	/**
	 * A decimal digit is shown only when the remainder exceeds a tenth of the unit. For example,
	 * 1500 leaves 500, more than 100, so the result is "1.5K". 1050 leaves 50 and 1100 leaves 100,
	 * so both truncate to "1K". Negative numbers and values of a quadrillion or more are printed
	 * in plain digits.
	 */
	public static String formatCount(long pNum) {

		final DecimalFormat floatFormat = new DecimalFormat("#,###.#");

		double quotient;
		String result;

		if (pNum < 1000L) {
			result = String.valueOf(pNum);
		} else if (pNum < 1000000L) {
			quotient = pNum / 1000.0;
			if (pNum % 1000L > 100L) {
				result = floatFormat.format(quotient) + "K";
			} else {
				result = ((long) quotient) + "K";
			}
		} else if (pNum < 1000000000L) {
			quotient = pNum / 1000000.0;
			if (pNum % 1000000L > 100000L) {
				result = floatFormat.format(quotient) + "M";
			} else {
				result = ((long) quotient) + "M";
			}
		} else if (pNum < 1000000000000L) {
			quotient = pNum / 1000000000.0;
			if (pNum % 1000000000L > 100000000L) {
				result = floatFormat.format(quotient) + "B";
			} else {
				result = ((long) quotient) + "B";
			}
		} else if (pNum < 1000000000000000L) {
			quotient = pNum / 1000000000000.0;
			if (pNum % 1000000000000L > 100000000000L) {
				result = floatFormat.format(quotient) + "T";
			} else {
				result = ((long) quotient) + "T";
			}
		} else {
			result = String.valueOf(pNum);
		}

		return result;
	}


	/**
	 * Drops everything up to and including the first "://" and everything from the first '?',
	 * keeping host and path.
	 */
	public static String stripSchemeAndQuery(String url) {
		String result = url;

		if (result.contains("://")) {
			result = result.substring(result.indexOf("://") + 3);
		}

		if (result.indexOf('?') == -1) {
			return result;

		} else {
			return result.split("\\?")[0];
		}
	}

	/**
	 * LinkedHashMap keeps first-seen order; a repeated name overwrites the value but keeps its
	 * first position. "a=" and a name with no '=' both map to null. On a parse error, the names
	 * collected so far are returned.
	 */
	public static Map<String, String> parseQueryParams(final String url) {
		final Map<String, String> queryParams = new LinkedHashMap<>();

		try {
			URI uri = new URI(url);
			if (uri.getRawQuery() != null) {
				String[] params = uri.getRawQuery().split("&");
				for (String param : params) {
					final int equalsPos = param.indexOf("=");

					String name;
					if (equalsPos > 0) {
						name = URLDecoder.decode(param.substring(0, equalsPos), "UTF-8");
					} else {
						name = URLDecoder.decode(param, "UTF-8");
					}
					
					String value = null;
					if (equalsPos > 0 && param.length() > equalsPos + 1) {
						value = URLDecoder.decode(param.substring(equalsPos + 1), "UTF-8");
					}

					queryParams.put(name, value);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "UnsupportedEncodingException: " + url);
		} catch (URISyntaxException e) {
			Log.w(TAG, "URISyntaxException: " + url);
		}
		return queryParams;
	}
	
	/**
	 * The first <li> also gets a leading line break. replaceFirst must run before replace, which
	 * rewrites the remaining items with indent and bullet only, and each </li> becomes a line
	 * break.
	 */
	public static Spanned toBulletedHtml(Context context, String htmlString) {
		return Html.fromHtml(htmlString.replaceFirst("<li>", "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + context.getResources().getString(R.string.bullet) + "&nbsp;").replace("<li>", "&nbsp;&nbsp;&nbsp;&nbsp;" + context.getResources().getString(R.string.bullet) + "&nbsp;").replace("</li>", "<br/>"));
	}

	/**
	 * "hELLO wORLD" becomes "Hello World". Doubled inner spaces survive as empty parts, but
	 * trailing spaces are dropped by split.
	 */
	public static String capitalizeWords(String toCapitalize) {
		String[] parts = toCapitalize.split(" ");

		String result = "";
		for (int i = 0; i < parts.length; ++i) {
			String partResult = "";
			if (i != 0) {
				partResult += " ";
			}
			for (int j = 0; j < parts[i].length(); ++j) {
				if (j == 0) {
					partResult += Character.toUpperCase(parts[i].charAt(j));
				} else {
					partResult += Character.toLowerCase(parts[i].charAt(j));
				}
			}
			result += partResult;
		}

		return result;
	}

}
