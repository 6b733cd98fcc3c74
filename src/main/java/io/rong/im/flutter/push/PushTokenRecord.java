/*
 * Immutable vendor, token and revision triple. toMap turns it into an insertion-ordered map with
 * keys vendor, token and revision, with the revision boxed as a Long.
 */
package io.rong.im.flutter.push;

import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable token result delivered to Dart. */
public final class PushTokenRecord {
  public final String vendor;
  public final String token;
  public final long revision;

  PushTokenRecord(String vendor, String token, long revision) {
    this.vendor = vendor;
    this.token = token;
    this.revision = revision;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("vendor", vendor);
    value.put("token", token);
    value.put("revision", revision);
    return value;
  }
}
