package csdk.gluads;

import android.text.TextUtils;
import android.util.Base64;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;

import java.nio.charset.Charset;
import java.util.Map;

public class GemsDataUtil {
  public static final String PLAYER_ID = "playerId";

  public static String base64Encode(String input) {
    // Null or empty input is returned as it is rather than encoded.
    if (TextUtils.isEmpty(input)) {
      return input;
    }

    return Base64.encodeToString(input.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP).trim();
  }

  public static String gemsPlayerIDEncoded(String playerData) {
    // Input that is not valid JSON is returned unchanged. Otherwise only playerId is kept and the
    // result is returned as base64 JSON, "e30=" when there is no playerId.
    if (TextUtils.isEmpty(playerData)) return playerData;

    Map<String, Object> playerDataMap;
    try {
      playerDataMap = JsonUtil.parseJsonObject(playerData);
    } catch (Throwable th) {
      return playerData;
    }

    Map<String, Object> gemsPlayerDataMap = Common.createMap();
    if (playerDataMap!= null && playerDataMap.containsKey(GemsDataUtil.PLAYER_ID)) {
      gemsPlayerDataMap.put(GemsDataUtil.PLAYER_ID, playerDataMap.get(GemsDataUtil.PLAYER_ID));
    }

    playerData = GemsDataUtil.base64EncodeMap(gemsPlayerDataMap);
    return playerData;
  }

  public static Map<String, Object> gemsCustomData(String customData) {
    // Returns null for empty or unparseable input. Otherwise returns every field except playerId.
    if (TextUtils.isEmpty(customData)) return null;

    Map<String, Object> map;
    try {
      map = JsonUtil.parseJsonObject(customData);
    } catch (Throwable th) {
      return null;
    }

    if (map != null) {
      map.remove(GemsDataUtil.PLAYER_ID);
    }

    return map;
  }

  /**
   * Constructs the customData to be sent to SplitID service.
   * The provided customData is included unaltered if it is valid JSON and within the size limit,
   * and the sdkData is included base64-encoded if within its size limit.
   * @param customData  The provided customData
   * @param sdkData     The sdkData to include.
   * @param tag         Tag passed to the logger on error.
   * @param logger      Logger used to report errors.
   * @return            The combined customData as JSON.
   */
  public static String buildSplitIDCustomData(String customData, Map<String, Object> sdkData, String tag, YLogger logger) {
    final int K1 = 1024;
    final int K6 = 6 * K1;

    Map<String, Object> out = Common.createMap();

    String sdkDataJson = base64EncodeMap(sdkData);
    int sdkDataLength = sdkDataJson.length();
    // The 1K limit is measured on the base64 length, not on the raw JSON.
    if (sdkDataLength <= K1) {
      out.put("sdkData", sdkDataJson);
    } else {
      logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", tag, "m", "SDK custom data exceeds 1K size limit");
    }

    // The 6K limit covers customData plus the encoded sdkData length, even when sdkData itself was
    // dropped for being over 1K.
    if (!TextUtils.isEmpty(customData) && customData.length() + sdkDataLength <= K6) {
      try {
        // The value is parsed only to validate it; the original string is what gets stored.
        JsonUtil.parseJsonObject(customData);
        out.put("customData", customData);
      } catch (Throwable th) {
        logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", tag, "m", "Custom data is not a valid json");
      }
    } else if (!TextUtils.isEmpty(customData)) {
      logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", tag, "m", "Overall custom data exceeds 6K size limit");
    }

    return JsonUtil.toJson(out);
  }

  public static String base64EncodeMap(Map<String, Object> map) {
    // A null map yields an empty string, whose length of 0 always passes the 1K check.
    if (map == null) return "";
    return base64Encode(JsonUtil.toJson(map));
  }
}
