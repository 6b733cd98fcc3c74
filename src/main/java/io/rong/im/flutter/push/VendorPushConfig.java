/*
 * Validates the push arguments map into per-vendor credentials, an ordered set of enabled vendor
 * codes, a list of non-fatal configuration errors and a SHA-256 fingerprint of the effective
 * setup. The Context overload adds a Honor app id read from application metadata, and both public
 * overloads funnel into one private builder. vendorsForDevice then narrows the enabled set to the
 * vendors that fit a manufacturer string. Malformed arguments throw, while incomplete vendor
 * credentials only add an error entry.
 */
package io.rong.im.flutter.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Canonical Android vendor identity derived from one logical push configuration. */
public final class VendorPushConfig {
  public static final Set<String> SUPPORTED_VENDORS =
      Collections.unmodifiableSet(
          new LinkedHashSet<>(Arrays.asList("HW", "HONOR", "MI", "VIVO", "OPPO", "MEIZU", "FCM")));

  public final String xiaomiAppId;
  public final String xiaomiAppKey;
  public final String meizuAppId;
  public final String meizuAppKey;
  public final String oppoAppKey;
  public final String oppoAppSecret;
  /**
   * Unmodifiable view in builder insertion order (HONOR, HW, VIVO, MI, MEIZU, OPPO, FCM), which
   * vendorsForDevice preserves.
   */
  public final Set<String> enabledVendors;
  /**
   * Each entry is a map with vendor, code and message keys, built by error.
   */
  public final List<Map<String, Object>> errors;
  /**
   * Lowercase hex SHA-256 of the text assembled in the private from, always 64 characters.
   */
  public final String fingerprint;

  private VendorPushConfig(
      String xiaomiAppId,
      String xiaomiAppKey,
      String meizuAppId,
      String meizuAppKey,
      String oppoAppKey,
      String oppoAppSecret,
      Set<String> enabledVendors,
      List<Map<String, Object>> errors,
      String fingerprint) {
    this.xiaomiAppId = xiaomiAppId;
    this.xiaomiAppKey = xiaomiAppKey;
    this.meizuAppId = meizuAppId;
    this.meizuAppKey = meizuAppKey;
    this.oppoAppKey = oppoAppKey;
    this.oppoAppSecret = oppoAppSecret;
    this.enabledVendors = Collections.unmodifiableSet(enabledVendors);
    this.errors = Collections.unmodifiableList(errors);
    this.fingerprint = fingerprint;
  }

  /** Builds a configuration that includes the Honor app id from application metadata. */
  public static VendorPushConfig from(Context context, Map<String, Object> arguments) {
    String honorAppId = "";
    try {
      ApplicationInfo application =
          context
              .getPackageManager()
              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // Only String or Integer values are taken, so a numeric id declared in metadata still
      // becomes text. Any other type leaves the id empty and HONOR disabled.
      Object metadata =
          application.metaData == null ? null : application.metaData.get("com.hihonor.push.app_id");
      if (metadata instanceof String || metadata instanceof Integer) {
        honorAppId = metadata.toString().trim();
      }
    } catch (PackageManager.NameNotFoundException error) {
      // A missing package surfaces as IllegalArgumentException, matching the other argument
      // failures.
      throw new IllegalArgumentException("Cannot read application push metadata", error);
    }
    return from(arguments, honorAppId);
  }

  /** Builds a configuration without application metadata. */
  public static VendorPushConfig from(Map<String, Object> arguments) {
    return from(arguments, "");
  }

  private static VendorPushConfig from(Map<String, Object> arguments, String honorAppId) {
    Object version = arguments.get("protocolVersion");
    // Any Number whose intValue is 1 passes, so both 1 and 1L are accepted.
    if (!(version instanceof Number) || ((Number) version).intValue() != 1) {
      throw new IllegalArgumentException("Unsupported Android Push protocol version");
    }
    if (!Boolean.TRUE.equals(arguments.get("enablePush"))) {
      throw new IllegalArgumentException("Android Push configure requires enablePush=true");
    }
    Object rawOptions = arguments.get("pushOptions");
    final Map<Object, Object> options;
    // A missing pushOptions means no options, and a non-map value throws. A map's keys and values
    // are read without type checks.
    if (rawOptions == null) {
      options = Collections.emptyMap();
    } else if (rawOptions instanceof Map) {
      options = (Map<Object, Object>) rawOptions;
    } else {
      throw new IllegalArgumentException("pushOptions must be a map");
    }

    // stringValue trims strings and turns missing or non-string values into empty text, so blank
    // credentials count as absent.
    String xiaomiAppId = stringValue(options.get("idMI"));
    String xiaomiAppKey = stringValue(options.get("appKeyMI"));
    String meizuAppId = stringValue(options.get("appIdMeizu"));
    String meizuAppKey = stringValue(options.get("appKeyMeizu"));
    String oppoAppKey = stringValue(options.get("appKeyOPPO"));
    String oppoAppSecret = stringValue(options.get("appSecretOPPO"));

    LinkedHashSet<String> enabled = new LinkedHashSet<>();
    List<Map<String, Object>> errors = new ArrayList<>();

    // The order of these additions fixes the order of enabledVendors and therefore of
    // vendorsForDevice results.
    if (!honorAppId.isEmpty()) enabled.add("HONOR");
    if (Boolean.TRUE.equals(options.get("enableHWPush"))) enabled.add("HW");
    if (Boolean.TRUE.equals(options.get("enableVIVOPush"))) enabled.add("VIVO");
    resolveCredentialVendor(enabled, errors, "MI", xiaomiAppId, xiaomiAppKey);
    resolveCredentialVendor(enabled, errors, "MEIZU", meizuAppId, meizuAppKey);
    resolveCredentialVendor(enabled, errors, "OPPO", oppoAppKey, oppoAppSecret);
    if (Boolean.TRUE.equals(options.get("enableFCM"))) enabled.add("FCM");

    // no_vendor is added only when nothing is enabled and no credential error already explains
    // why.
    if (enabled.isEmpty() && errors.isEmpty()) {
      errors.add(error("", "no_vendor", "No Android push vendor is enabled"));
    }

    // Each flag line holds a boolean, and credential pairs are joined by a NUL character so
    // ("ab","c") and ("a","bc") hash differently. Credentials are included even when their vendor
    // is not enabled.
    StringBuilder fingerprintSource = new StringBuilder();
    fingerprintSource
        .append("HW=").append(enabled.contains("HW"))
        .append("\nHONOR=").append(enabled.contains("HONOR"))
        .append("\nVIVO=").append(enabled.contains("VIVO"))
        .append("\nMI=").append(enabled.contains("MI"))
        .append(xiaomiAppId).append('\0').append(xiaomiAppKey)
        .append("\nMEIZU=").append(enabled.contains("MEIZU"))
        .append(meizuAppId).append('\0').append(meizuAppKey)
        .append("\nOPPO=").append(enabled.contains("OPPO"))
        .append(oppoAppKey).append('\0').append(oppoAppSecret);
    // The Honor id and FCM lines are appended only when present, so enabling FCM or adding a Honor
    // id changes the fingerprint.
    if (!honorAppId.isEmpty()) fingerprintSource.append("\nHONOR_APP_ID=").append(honorAppId);
    if (enabled.contains("FCM")) fingerprintSource.append("\nFCM=true");

    return new VendorPushConfig(
        xiaomiAppId,
        xiaomiAppKey,
        meizuAppId,
        meizuAppKey,
        oppoAppKey,
        oppoAppSecret,
        enabled,
        errors,
        sha256(fingerprintSource.toString()));
  }

  /**
   * FCM is always selected, while other vendors need their brand substring in the lowercased
   * manufacturer, and OPPO matches three substrings. For manufacturer "OnePlus" with HW, OPPO and
   * FCM enabled, the result is OPPO then FCM. A null manufacturer yields only FCM, if it is
   * enabled.
   */
  public Set<String> vendorsForDevice(String manufacturer) {
    String brand = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
    LinkedHashSet<String> selected = new LinkedHashSet<>();
    for (String vendor : enabledVendors) {
      if ("FCM".equals(vendor)
          || ("HW".equals(vendor) && brand.contains("huawei"))
          || ("HONOR".equals(vendor) && brand.contains("honor"))
          || ("MI".equals(vendor) && brand.contains("xiaomi"))
          || ("VIVO".equals(vendor) && brand.contains("vivo"))
          || ("OPPO".equals(vendor)
              && (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")))
          || ("MEIZU".equals(vendor) && brand.contains("meizu"))) {
        selected.add(vendor);
      }
    }
    return selected;
  }

  private static void resolveCredentialVendor(
      Set<String> enabled,
      List<Map<String, Object>> errors,
      String vendor,
      String part1,
      String part2) {
    // One credential without the other records an invalid_config error and leaves the vendor
    // disabled. Neither credential means the vendor was not requested.
    boolean hasAny = !part1.isEmpty() || !part2.isEmpty();
    boolean hasBoth = !part1.isEmpty() && !part2.isEmpty();
    if (!hasAny) return;
    if (hasBoth) {
      enabled.add(vendor);
    } else {
      errors.add(error(vendor, "invalid_config", "Both vendor credentials are required"));
    }
  }

  static Map<String, Object> error(String vendor, String code, String message) {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("vendor", vendor);
    value.put("code", code);
    value.put("message", message);
    return value;
  }

  private static String stringValue(Object value) {
    return value instanceof String ? ((String) value).trim() : "";
  }

  private static String sha256(String source) {
    try {
      byte[] bytes =
          MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder(bytes.length * 2);
      // Each byte becomes two lowercase hex digits, and value & 0xFF turns byte -1 into 255,
      // printed as ff.
      for (byte value : bytes) result.append(String.format("%02x", value & 0xFF));
      return result.toString();
    } catch (NoSuchAlgorithmException impossible) {
      // Java platforms are required to provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException("SHA-256 is unavailable", impossible);
    }
  }
}
