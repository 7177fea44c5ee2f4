/*
 * Reads the app's settings from two property files bundled as assets, named by ingameFileName and
 * airshipFileName, and turns each raw entry into a string, flag, number or list. Most getters look
 * up a fixed key through readGameValue or readAirshipValue, which pass the raw text through
 * StringUtils.parseHexSegments. The readPlain helpers return the text as stored. Each getter sets
 * its own fallback for a null context or a missing entry: "" for most strings, a fixed number for
 * numeric getters, an empty array or list for lists, and true or false for flags depending on the
 * getter. GameConfig keeps no state beyond the two file names, so every call goes back to
 * AssetProperties.
 */
package com.veltavo.android.util.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.veltavo.android.util.AssetProperties;
import com.veltavo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Get Game Configuration
 */

public class GameConfig {

  /**
   * Backs readGameValue, the readPlain helpers, and the URL getters that call AssetProperties
   * directly. The field is static and not final, so reassigning it would redirect every later
   * read.
   */
  private static String ingameFileName = "ingame.properties";
  /**
   * Backs readAirshipValue and the getAirship getters that read the property themselves.
   */
  private static String airshipFileName = "airshipconfig.properties";

  /**
   * A null context returns "" before any asset is read. A null result from parseHexSegments also
   * gives "", so callers never receive null.
   */
  public static String getAirshipLocale(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    String localeString = AssetProperties.readProperty(context, airshipFileName, "02f45349fe63d35e45294");
    // The stored text is not returned as-is: parseHexSegments converts it, and a null from that
    // step counts as a missing entry.
    localeString = StringUtils.parseHexSegments(localeString);
    if (localeString == null) {
      return str;
    }
    return localeString;
  }

  public static String getAirshipAppId(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    String appId = AssetProperties.readProperty(context, airshipFileName, "4565cf0d5e4100353254");
    appId = StringUtils.parseHexSegments(appId);
    if (appId == null) {
      return str;
    }
    return appId;
  }

  /**
   * Boolean.parseBoolean returns false for null, so a null context or a missing key means off.
   * Only "true", ignoring case, turns it on.
   */
  public static boolean isAdEnabled(Context context) {
    String value = GameConfig.readGameValue(context, "9e71d5e33f252f124fc19f54");
    return Boolean.parseBoolean(value);
  }

  /**
   * isPrimary only chooses which of two keys is split. Copying into an ArrayList gives the caller
   * a resizable list, unlike the fixed-size view that Arrays.asList returns.
   */
  public static List<String> getTicketList(Context context, boolean isPrimary) {
    String[] values = isPrimary ? splitConfigList(context, "9e71d5e4f0fd5e5f945d3ecf7754f9e")
        : splitConfigList(context, "9e71d5e4f0fd5e5f945d3ecf7754ff54");
    return new ArrayList<String>(Arrays.asList(values));
  }

  public static String getHomeUrl(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    // Repeats the steps of readGameValue inline, then maps a null result to "".
    String homeUrl = AssetProperties.readProperty(context, ingameFileName, "9e71d5ee5421e8f1334f15349fe");
    homeUrl = StringUtils.parseHexSegments(homeUrl);
    if (homeUrl == null) {
      return str;
    }
    return homeUrl;
  }

  /**
   * Unlike isAdEnabled, a missing entry or null context gives true here. Any present value other
   * than "true", ignoring case, turns it off; for example "yes" gives false.
   */
  public static boolean isNetworkCheckEnabled(Context context) {
    String value = GameConfig.readGameValue(context, "9e71d5e1ccf7f3f391cf7948f54fd5d2523890");
    if (value == null) {
      return true;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getForumUrl(Context context) {
    String value = readGameValue(context, "9e71d5e38f0969e109fb59");
    return value == null ? "" : value;
  }

  public static String getDownloadUrl(Context context) {
    String value = readGameValue(context, "9e71d5e38f0969e38f0f52c");
    return value == null ? "" : value;
  }

  public static long getSessionTimeout(Context context) {
    long value = 0;
    try {
      // Long.parseLong throws NumberFormatException for null as well as for malformed text. A
      // missing entry, a null context and bad text therefore all end in 0; for example "30" gives
      // 30 and "30s" gives 0.
      value = Long.parseLong(readGameValue(context, "9e71d5ec5175594"));
    } catch(NumberFormatException e) {
      value = 0;
    }
    return value;
  }

  /**
   * An event id: -1 when the key is missing or not a whole number.
   */
  public static long getMaxSeats(Context context) {
    try {
      return Long.parseLong(readGameValue(context, "9e71d5e3b5fd5d2523890f9512c9"));
    } catch(NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Defaults to false when the entry is missing, the same result Boolean.parseBoolean(null) would
   * give.
   */
  public static boolean isTestServer(Context context) {
    String value = GameConfig.readGameValue(context, "9e71d5e580ff38f7f2ff483");
    if (value == null) {
      return false;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getPrivacyUrl(Context context) {
    String value = readGameValue(context, "9e71d5ee5421e8f109f01337f24");
    return value == null ? "" : value;
  }

  /**
   * Missing means enabled, as in isNetworkCheckEnabled.
   */
  public static boolean isLoggingEnabled(Context context) {
    String value = GameConfig.readGameValue(context, "9e71d5e38f7fc96534251df695752f3f5e4");
    if (value == null) {
      return true;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getApiBaseUrl(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    // Same steps as getHomeUrl, with a different key in the same file.
    String apiBaseUrl = AssetProperties.readProperty(context, ingameFileName, "9e71d5ee5421e8f1334fd5df154f7f0c1952f38125");
    apiBaseUrl = StringUtils.parseHexSegments(apiBaseUrl);
    if (apiBaseUrl == null) {
      return str;
    }
    return apiBaseUrl;
  }

  /**
   * Returns "" directly in both fallback cases instead of going through a local variable, but
   * behaves like getAirshipLocale.
   */
  public static String getAirshipSecret(Context context) {
    if (context == null) {
      return "";
    }
    String value = AssetProperties.readProperty(context, airshipFileName, "4565cf0d5e463d35e45294");
    value = StringUtils.parseHexSegments(value);
    if (value == null) {
      return "";
    }
    return value;
  }

  /**
   * An absent entry becomes an empty list rather than a list holding one empty string, because
   * TextUtils.split returns an empty array for "".
   */
  public static List<String> getHotSeatList(Context context) {
    return new ArrayList<String>(Arrays.asList(splitConfigList(context, "9e71d5e583c5454f30f4969f1c25d3")));
  }

  /**
   * Unlike the other string getters, this passes readGameValue's result straight through. It
   * returns null for a null context or when parseHexSegments gives null, so callers must check.
   */
  public static String getAppKey(Context context) {
    return readGameValue(context, "9e71d5e134965f49d5c9e5fc19f54f4905");
  }

  public static String getRegion(Context context) {
    String value = readGameValue(context, "9e71d5e931cf52c");
    return value == null ? "" : value;
  }

  public static String getChannelId(Context context) {
    String value = readGameValue(context, "9e71d5e452d3ff6f535f52c");
    return value == null ? "" : value;
  }

  public static boolean isBetaFeature(Context context) {
    String value = GameConfig.readGameValue(context, "9e71d5e38f7f5219f221e49e7");
    if (value == null) {
      return false;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getSupportEmail(Context context) {
    String value = readGameValue(context, "9e71d5e15349fef019d5e4fd548f4");
    return value == null ? "" : value;
  }

  public static String getThemeName(Context context) {
    String value = readGameValue(context, "9e71d5e9f54525f109fb59");
    return value == null ? "" : value;
  }

  public static String getAirshipTag(Context context) {
    if (context == null) {
      return "";
    }
    // Airship-file lookup done inline, with null mapped to "".
    String value = AssetProperties.readProperty(context, airshipFileName, "02f45349fe100b59");
    value = StringUtils.parseHexSegments(value);
    if (value == null) {
      return "";
    }
    return value;
  }

  /**
   * "" when absent, since callers compare it with equals.
   */
  public static String getPlatform(Context context) {
    String value = readGameValue(context, "9e71d5e485d5");
    return value == null ? "" : value;
  }

  /**
   * A missing entry counts as not in maintenance; only a value of "true", ignoring case, reports
   * it.
   */
  public static boolean isMaintenance(Context context) {
    String value = readGameValue(context, "9e71d5e143f5e12c54");
    if (value == null) {
      return false;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getApiUrl(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    String apiUrl = AssetProperties.readProperty(context, ingameFileName, "9e71d5ee5421e8f1334fd5df154f7");
    apiUrl = StringUtils.parseHexSegments(apiUrl);
    if (apiUrl == null) {
      return str;
    }
    return apiUrl;
  }

  /**
   * Defaults to true when absent, unlike isLiveEnabled below, which defaults to false through
   * Boolean.parseBoolean(null).
   */
  public static boolean isAutoRefresh(Context context) {
    String value = readGameValue(context, "9e71d5e93f352332929e7f1619c12c5");
    if (value == null) {
      return true;
    }
    return Boolean.parseBoolean(value);
  }

  public static boolean isLiveEnabled(Context context) {
    return Boolean.parseBoolean(readGameValue(context, "9e71d5e30c138f33255e"));
  }

  public static String getCurrency(Context context) {
    String value = readGameValue(context, "9e71d5e3fe4134f53f52c");
    return value == null ? "" : value;
  }

  /**
   * isLocal only picks which of two keys is read; both fall back to "".
   */
  public static String getSupportPhone(Context context, boolean isLocal) {
    String supportPhoneKey = null;
    if (isLocal) {
      supportPhoneKey = "9e71d5ed9801e5cf456fb59";
    } else {
      supportPhoneKey = "9e71d5ed9801e5cf109fb59";
    }
    String value = readGameValue(context, supportPhoneKey);
    return value == null ? "" : value;
  }

  public static long getRetryCount(Context context) {
    long value = 0;
    try {
      // Same fallback rules as getSessionTimeout: a missing or non-numeric entry gives 0.
      value = Long.parseLong(readGameValue(context, "9e71d5e100f5352f94"));
    } catch(NumberFormatException e) {
      value = 0;
    }
    return value;
  }

  public static String getAirshipRegion(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    String region = AssetProperties.readProperty(context, airshipFileName, "02f45349fe100353254");
    region = StringUtils.parseHexSegments(region);
    if (region == null) {
      return str;
    }
    return region;
  }

  public static String getClientId(Context context) {
    String value = readGameValue(context, "9e71d5e611f52c");
    return value == null ? "" : value;
  }

  /**
   * Missing means on; only a present value other than "true", ignoring case, turns sound off.
   */
  public static boolean isSoundEnabled(Context context) {
    String value = readGameValue(context, "9e71d5e61ef0f343");
    if (value == null) {
      return true;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getMapUrl(Context context) {
    String value = readGameValue(context, "9e71d5e6c5229e109fb59");
    return value == null ? "" : value;
  }

  public static String getTileServer(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    // Same direct-read pattern as getHomeUrl, returning "" instead of null.
    String tileServer = AssetProperties.readProperty(context, ingameFileName, "9e71d5e6f523151253c95e4353254");
    tileServer = StringUtils.parseHexSegments(tileServer);
    if (tileServer == null) {
      return str;
    }
    return tileServer;
  }

  public static boolean isTrialMode(Context context) {
    // A missing key gives false through Boolean.parseBoolean(null).
    return Boolean.parseBoolean(readGameValue(context, "9e71d5e38f0969e3500f243f9ef3514f45c96529"));
  }

  public static String getTermsUrl(Context context) {
    String value = readGameValue(context, "9e71d5ee5421e8f1334fd5238");
    return value == null ? "" : value;
  }

  public static boolean isAnalyticsEnabled(Context context) {
    return Boolean.parseBoolean(readGameValue(context, "9e71d5e61352ffbfcf79ef5e12c54"));
  }

  public static String getServerName(Context context) {
    String value = readGameValue(context, "9e71d5e305391cf565e4f94");
    return value == null ? "" : value;
  }

  public static String getServerPath(Context context) {
    String value = readGameValue(context, "9e71d5e30f496912493494");
    return value == null ? "" : value;
  }

  public static String getSeatLabel(Context context) {
    String value = readGameValue(context, "9e71d5e3c95e4353254");
    return value == null ? "" : value;
  }

  public static boolean isVibrateEnabled(Context context) {
    String value = readGameValue(context, "9e71d5e813f3f391cf1ccf412");
    if (value == null) {
      return true;
    }
    return Boolean.parseBoolean(value);
  }

  public static boolean isCrashReportEnabled(Context context) {
    return Boolean.parseBoolean(readGameValue(context, "9e71d5e312f535cfc19f54"));
  }

  public static String getSkinName(Context context) {
    String value = readGameValue(context, "9e71d5e7514852f52c");
    return value == null ? "" : value;
  }

  public static String getServerHost(Context context) {
    String value = readGameValue(context, "9e71d5e305391cf565e4f412754");
    return value == null ? "" : value;
  }

  /**
   * Double.parseDouble throws NullPointerException, not NumberFormatException, for null, hence the
   * multi-catch. A missing entry, a null context or malformed text all give the value set in the
   * initializer; "12.5" gives 12.5.
   */
  public static double getLatitude(Context context) {
    double value = 53.54858422;
    try {
      value = Double.parseDouble(readGameValue(context, "9e71d5e7259f350fc14"));
    } catch(NumberFormatException | NullPointerException e) {
      value = 53.54858422;
    }
    return value;
  }

  /**
   * Despite its name this returns a list, not a flag: the comma-split entries, or an empty list
   * when the entry is absent.
   */
  public static List<String> isTrialModeList(Context context) {
    return new ArrayList<String>(Arrays.asList(splitConfigList(context, "9e71d5e4123")));
  }

  /**
   * Same fallback scheme as getLatitude, with its own default.
   */
  public static double getLongitude(Context context) {
    double value = -113.49180115;
    try {
      value = Double.parseDouble(readGameValue(context, "9e71d5e7259f350fcfe7"));
    } catch(NumberFormatException | NullPointerException e) {
      value = -113.49180115;
    }
    return value;
  }

  public static String getRegionCode(Context context) {
    String value = readGameValue(context, "9e71d5e4794452f3fe35d52fb59");
    return value == null ? "" : value;
  }

  public static String getHelpUrl(Context context) {
    String value = readGameValue(context, "9e71d5ee5421e8f109f52c");
    return value == null ? "" : value;
  }

  public static String getContactUrl(Context context) {
    String value = readGameValue(context, "9e71d5ee5421e8f109f5352e1d5");
    return value == null ? "" : value;
  }

  public static String getLanguageCode(Context context) {
    String value = readGameValue(context, "9e71d5e4794452f3fe35d52f353254");
    return value == null ? "" : value;
  }

  public static String getUpdateUrl(Context context) {
    String value = readGameValue(context, "9e71d5e3b5fd5d2523890fdfe48c9");
    return value == null ? "" : value;
  }

  public static boolean isPushEnabled(Context context) {
    return Boolean.parseBoolean(readGameValue(context, "9e71d5e38f7f14d9ef30fe3f254f0f34f565e4f093b52"));
  }

  /**
   * Returns the raw array from splitConfigList. Entries are not trimmed, so "a, b" yields "a" and
   * " b".
   */
  public static String[] getServerList(Context context) {
    return splitConfigList(context, "9e71d5e30f49693c95e494");
  }

  public static boolean isPushSoundEnabled(Context context) {
    return Boolean.parseBoolean(readGameValue(context, "9e71d5ec9eb549efcf79ef5e12c54"));
  }

  public static String getChatUrl(Context context) {
    String value = readGameValue(context, "9e71d5e6554213bf5d19c");
    return value == null ? "" : value;
  }

  /**
   * A missing or malformed entry gives -1, so 0 can still be a real stored id.
   */
  public static long getLastSeatId(Context context) {
    long seatId = -1;
    try {
      seatId = Long.parseLong(readGameValue(context, "9e71d5e7259f350f565e4f94"));
    } catch(NumberFormatException e) {
      seatId = -1;
    }
    return seatId;
  }

  /**
   * Reads from the airship file instead of the ingame file. A missing entry or null context gives
   * false.
   */
  public static boolean isAirshipEnabled(Context context) {
    String value = GameConfig.readAirshipValue(context, "9e02f45349fe");
    return Boolean.parseBoolean(value);
  }

  public static String getGroupId(Context context) {
    String value = readGameValue(context, "9e71d5e493b543f52c");
    return value == null ? "" : value;
  }

  public static String getImageUrl(Context context) {
    String str = "";
    if (context == null) {
      return str;
    }
    // Same pattern as getHomeUrl and getApiUrl, with its own key.
    String imageUrl = AssetProperties.readProperty(context, ingameFileName, "9e71d5ee5421e8f1334fd5dfefef154f7");
    imageUrl = StringUtils.parseHexSegments(imageUrl);
    if (imageUrl == null) {
      return str;
    }
    return imageUrl;
  }

  public static String[] getSeatList(Context context) {
    return splitConfigList(context, "9e71d5e3500f2454fef49693149fe3f4173");
  }

  public static String getRegisterUrl(Context context) {
    String value = readGameValue(context, "9e71d5e3513fef35143f133f5e4fd1e1752f52c");
    return value == null ? "" : value;
  }

  public static String getWebsiteUrl(Context context) {
    String value = readGameValue(context, "9e71d5e3513fef493b543f52c");
    return value == null ? "" : value;
  }

  /**
   * Same NumberFormatException fallback to 0 as the other long getters.
   */
  public static long getBufferSize(Context context) {
    long value = 0;
    try {
      value = Long.parseLong(readGameValue(context, "9e71d5e21ee52f14f4930c19f452149fe"));
    } catch(NumberFormatException e) {
      value = 0;
    }
    return value;
  }

  public static String[] getBlockedIps(Context context) {
    return splitConfigList(context, "9e71d5e144949fe1cf397e50f695c43");
  }

  public static String[] getAllowedIps(Context context) {
    return splitConfigList(context, "9e71d5e144949fe1cf02f69c5f695c43");
  }

  public static String getSeatName(Context context) {
    String value = readGameValue(context, "9e71d5e3c95e494");
    return value == null ? "" : value;
  }

  /**
   * Reads the same entry as getSeatVersion, so the two always agree; getDeviceType builds on this
   * value.
   */
  public static long getVersionCode(Context context) {
    return getSeatVersion(context);
  }

  public static int getDeviceType (Context context) {
    // The long is narrowed to int before matching. 614, 617 and 528 give 3; 605, 613 and 615 give
    // 2; anything else, including the 0 returned for a missing or malformed entry, gives 1. For
    // example, a stored value of 613 returns 2.
    switch((int) getVersionCode(context)) {
      case 614:
      case 617:
        return 3;
      case 605:
      case 613:
      case 615:
        return 2;
      case 528:
        return 3;
      default:
        return 1;
    }
  }

  /**
   * A missing or non-numeric entry gives 0, which getDeviceType maps to 1.
   */
  public static long getSeatVersion(Context context) {
    long value = 0;
    try {
      value = Long.parseLong(readGameValue(context, "9e71d5e451d94"));
    } catch(NumberFormatException e) {
      value = 0;
    }
    return value;
  }

  public static boolean isConfigFlagSet(Context context) {
    return Boolean.parseBoolean(readGameValue(context, "9e71d5e4794452fcf79ef5e12c54"));
  }

  /**
   * A missing entry gives false, the same result Boolean.parseBoolean would give on its own.
   */
  public static boolean isConfigOptionSet(Context context) {
    String value = readGameValue(context, "9e71d5e3500f243fd5d25238903");
    if (value == null) {
      return false;
    }
    return Boolean.parseBoolean(value);
  }

  public static String getConfigCode(Context context) {
    String value = readGameValue(context, "9e71d5ed10f52c");
    return value == null ? "" : value;
  }

  public static String getConfigIdentifier(Context context) {
    String value = readGameValue(context, "9e71d5eef49693149fef100f4905");
    return value == null ? "" : value;
  }

  public static String getConfigName(Context context) {
    String value = readGameValue(context, "9e71d5e0f341cf3f45f4905");
    return value == null ? "" : value;
  }

  public static String getConfigTitle(Context context) {
    String value = readGameValue(context, "9e71d5e0296139f0fc939f52c");
    return value == null ? "" : value;
  }

  public static String getConfigPath(Context context) {
    String value = readGameValue(context, "9e71d5e6f523151253c95e494");
    return value == null ? "" : value;
  }

  public static String getConfigLink(Context context) {
    String value = readGameValue(context, "9e71d5e7ff7c5f0c1353f109fb59");
    return value == null ? "" : value;
  }

  /**
   * Same two-key choice as getTicketList, read from a different pair of keys.
   */
  public static List<String> getConfigList(Context context, boolean isPrimary) {
    String[] values = isPrimary ? splitConfigList(context, "9e71d5e2f44fdfd5e5f945d3ecf7754f9e")
        : splitConfigList(context, "9e71d5e2f44fdfd5e5f945d3ecf7754ff54");
    return new ArrayList<String>(Arrays.asList(values));
  }

  public static String getAirshipSetting(Context context) {
    // readAirshipValue returns null for a null context or a null conversion; that case is mapped
    // to "".
    String value = readAirshipValue(context, "4565cf0d5e4100b59");
    return value == null ? "" : value;
  }

  /**
   * Tab keys in bar order, "home" first so that list index and pager position agree.
   */
  public static List<String> getTabs(Context context) {
    // Read plainly, without parseHexSegments. An absent entry gives an empty list, and each call
    // builds a new list.
    return readPlainList(context, "tabs");
  }

  /**
   * Picks the home tab's fragment: tabbed, game, grey_cup, grey_cup_esks, simple or event.
   */
  public static String getTimelineType(Context context) {
    return readPlainString(context, "timeline_type");
  }

  /**
   * The More menu's item keys for a logged-in user (isPrimary) or a guest.
   */
  public static List<String> getMenuItems(Context context, boolean isPrimary) {
    return readPlainList(context, isPrimary ? "menu_items_logged_in" : "menu_items_logged_out");
  }

  /**
   * The timed splash; MainActivity handles the launch intent when it ends. Missing means shown.
   */
  public static boolean isSplashEnabled(Context context) {
    String value = readPlainValue(context, "splash_enabled");
    // A present value enables the splash only when it equals "true", ignoring case, so "no" or "0"
    // turns it off.
    return value == null || Boolean.parseBoolean(value);
  }

  /**
   * Whether the members-only gates and the member check mark apply. Missing means they do.
   */
  public static boolean isSoundOn(Context context) {
    // The entry read is members_only. As in isSplashEnabled, only a present value other than
    // "true" gives false.
    String value = readPlainValue(context, "members_only");
    return value == null || Boolean.parseBoolean(value);
  }

  public static String getBillingLicenseKey(Context context) {
    // Plain read: returns "" when the context is null or the key is absent.
    return readPlainString(context, "billing_license_key");
  }

  public static String getBillingMerchantId(Context context) {
    return readPlainString(context, "billing_merchant_id");
  }

  public static String getMapsApiKey(Context context) {
    return readPlainString(context, "maps_api_key");
  }

  /**
   * The Foursquare client id, sent with the client secret of getTileServer.
   */
  public static String getTileUrl(Context context) {
    return readPlainString(context, "foursquare_client_id");
  }

  /**
   * "zip_code" gives the signup form zip code wording, anything else postal code.
   */
  public static String getFeedbackUrl(Context context) {
    return readPlainString(context, "postal_code_format");
  }

  /**
   * Which rows and tabs notification settings show: game, grey_cup, grey_cup_19 or event.
   */
  public static String getAboutUrl(Context context) {
    return readPlainString(context, "notification_settings_type");
  }

  /**
   * The festival map image.
   */
  public static String getCityName(Context context) {
    return readPlainString(context, "festival_map_image_url");
  }

  /**
   * The privacy policy page.
   */
  public static String getShareUrl(Context context) {
    return readPlainString(context, "privacy_url");
  }

  /**
   * Plain read, with "" as the fallback.
   */
  public static String getSeasonSeatsUrl(Context context) {
    return readPlainString(context, "season_seats_url");
  }

  /**
   * Reads through readGameValue, so the list text is converted by parseHexSegments before it is
   * split. A null context returns an empty array without touching assets. A missing entry becomes
   * "", which TextUtils.split turns into an empty array. For example, "a,b" gives {"a","b"}.
   */
  public static String[] splitConfigList(Context context, String key) {
    if (context != null) {
      String value = readGameValue(context, key);
      if (value == null) {
        value = "";
      }
      return TextUtils.split(value, ",");
    } else {
      return new String[0];
    }
  }

  /**
   * Returns null for a null context. Otherwise it returns whatever parseHexSegments gives for the
   * raw property, and callers treat null as missing.
   */
  private static String readAirshipValue(Context context, String key) {
    if (context != null) {
      return StringUtils.parseHexSegments(AssetProperties.readProperty(context, airshipFileName, key));
    } else {
      return null;
    }
  }

  /**
   * Keys written plainly, for the settings that have no hidden key. Null for a null context or a
   * missing key.
   */
  private static String readPlainValue(Context context, String key) {
    // Unlike readGameValue, no conversion is applied, so these keys and values sit in the asset
    // file as they are used.
    return context == null ? null : AssetProperties.readProperty(context, ingameFileName, key);
  }

  private static String readPlainString(Context context, String key) {
    // Mapping null to "" keeps readPlainList from passing null to TextUtils.split.
    String value = readPlainValue(context, key);
    return value == null ? "" : value;
  }

  private static List<String> readPlainList(Context context, String key) {
    // TextUtils.split returns an empty array for "", so a missing entry yields an empty list. The
    // ArrayList copy makes the list resizable.
    return new ArrayList<String>(Arrays.asList(TextUtils.split(readPlainString(context, key), ",")));
  }

  /**
   * Central lookup for the ingame file, used by most getters. A null context gives null, and every
   * found value passes through parseHexSegments before the caller applies its own default.
   */
  private static String readGameValue(Context context, String key) {
    if (context != null) {
      return StringUtils.parseHexSegments(AssetProperties.readProperty(context, ingameFileName, key));
    } else {
      return null;
    }
  }
}
