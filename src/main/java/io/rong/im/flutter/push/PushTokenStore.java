/*
 * Keeps, per supported vendor, the active registration fingerprint plus the last token record with
 * its fingerprint and revision, in private shared preferences. save bumps the revision only when
 * the token or the bound fingerprint changes. load returns records whose fingerprint matches, and
 * adopts records saved before any activation. All public methods synchronize on the instance and
 * throw IllegalArgumentException for vendors outside VendorPushConfig.SUPPORTED_VENDORS.
 */
package io.rong.im.flutter.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Durable store of vendor token results and their matching registration identity. */
public final class PushTokenStore {
  public static final String PREFERENCES_NAME = "rcim_android_push_tokens";
  /**
   * Fingerprint stored when a token arrives before activate has bound one for that vendor. load
   * later replaces it with the requested fingerprint.
   */
  private static final String PENDING_FINGERPRINT = "__pending__";

  private final SharedPreferences preferences;

  public PushTokenStore(Context context) {
    preferences =
        context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /** Binds a new registration identity without discarding its result cache. */
  public synchronized void activate(String vendor, String fingerprint) {
    validateVendor(vendor);
    preferences.edit().putString(activeFingerprintKey(vendor), fingerprint).commit();
  }

  public synchronized PushTokenRecord save(String vendor, String token) {
    validateVendor(vendor);
    if (token == null || token.trim().isEmpty()) {
      throw new IllegalArgumentException("Push token must not be empty");
    }
    String fingerprint =
        preferences.getString(activeFingerprintKey(vendor), null);
    if (fingerprint == null || fingerprint.isEmpty()) fingerprint = PENDING_FINGERPRINT;
    String prefix = recordPrefix(vendor);
    String oldToken = preferences.getString(prefix + "token", null);
    String oldFingerprint = preferences.getString(prefix + "fingerprint", null);
    long revision = preferences.getLong(prefix + "revision", 0L);

    // An unchanged token under the same or a still-pending fingerprint returns the stored revision
    // without writing. For example, token "a" at revision 3 saved again stays at 3, while saving
    // token "b" yields revision 4.
    if (token.equals(oldToken)
        && (fingerprint.equals(oldFingerprint)
            || PENDING_FINGERPRINT.equals(fingerprint))) {
      return new PushTokenRecord(vendor, token, revision);
    }
    revision += 1L;
    boolean committed =
        preferences
            .edit()
            .putString(prefix + "token", token)
            .putString(prefix + "fingerprint", fingerprint)
            .putLong(prefix + "revision", revision)
            .commit();
    // commit is synchronous, so a false result means the record was not persisted and an exception
    // is raised instead of a record.
    if (!committed) throw new IllegalStateException("Unable to persist push token");
    return new PushTokenRecord(vendor, token, revision);
  }

  public synchronized List<PushTokenRecord> load(
      String fingerprint, Iterable<String> vendors) {
    List<PushTokenRecord> result = new ArrayList<>();
    for (String vendor : vendors) {
      validateVendor(vendor);
      String prefix = recordPrefix(vendor);
      String storedFingerprint = preferences.getString(prefix + "fingerprint", null);
      boolean startupRecord = PENDING_FINGERPRINT.equals(storedFingerprint);
      // fingerprint must be non-null. Records bound to a different fingerprint are skipped.
      if (!fingerprint.equals(storedFingerprint) && !startupRecord) continue;
      String token = preferences.getString(prefix + "token", null);
      long revision = preferences.getLong(prefix + "revision", 0L);
      if (token == null || token.trim().isEmpty() || revision <= 0) continue;
      // Rebinding a pending record to the requesting fingerprint makes a later save of the same
      // token under that fingerprint a no-op.
      if (startupRecord) {
        preferences
            .edit()
            .putString(prefix + "fingerprint", fingerprint)
            .commit();
      }
      result.add(new PushTokenRecord(vendor, token, revision));
    }
    return result;
  }

  private static String activeFingerprintKey(String vendor) {
    return "active_" + vendor;
  }

  private static String recordPrefix(String vendor) {
    return "record_" + vendor + "_";
  }

  private static void validateVendor(String vendor) {
    if (!VendorPushConfig.SUPPORTED_VENDORS.contains(vendor)) {
      throw new IllegalArgumentException("Unsupported push vendor: " + vendor);
    }
  }
}
