/*
 * Records in private shared preferences which notification event ids have been displayed or
 * clicked, so each event is acted on once. The public methods route to markOnce, contains or
 * remove, with one preference key per event kind. Each of these returns false for a null or blank
 * id. One static lock serializes every read-modify-write, and each stored set is capped at 256
 * ids.
 */
package io.rong.im.flutter.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Persists displayed and clicked notification event ids. */
public final class PushEventStore {
  private static final String PREFERENCES_NAME = "rcim_android_push_events";
  private static final String DISPLAYED_KEY = "displayed";
  private static final String CLICKED_KEY = "clicked";
  /**
   * Upper bound per key. Once a set grows past it, entries are dropped from the front of the
   * copied set's iteration order until 256 remain.
   */
  private static final int MAX_EVENT_IDS = 256;
  /**
   * Static rather than per instance, so separate store objects in one process cannot interleave
   * their read-copy-write of the same set.
   */
  private static final Object LOCK = new Object();

  private final SharedPreferences preferences;

  public PushEventStore(Context context) {
    preferences =
        context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /** Stores a displayed event once and returns whether it was newly stored. */
  public boolean markDisplayed(String eventId) {
    return markOnce(DISPLAYED_KEY, eventId);
  }

  /** Returns whether an event id was already recorded as displayed. */
  public boolean wasDisplayed(String eventId) {
    return contains(DISPLAYED_KEY, eventId);
  }

  /** Removes a displayed record and returns whether one existed. */
  public boolean removeDisplayed(String eventId) {
    return remove(DISPLAYED_KEY, eventId);
  }

  /** Stores a clicked event once and returns whether it was newly stored. */
  public boolean markClicked(String eventId) {
    return markOnce(CLICKED_KEY, eventId);
  }

  /** Returns whether an event id was already recorded as clicked. */
  public boolean wasClicked(String eventId) {
    return contains(CLICKED_KEY, eventId);
  }

  private boolean markOnce(String key, String eventId) {
    if (eventId == null || eventId.trim().isEmpty()) return false;
    synchronized (LOCK) {
      // Copies the stored set because the set returned by getStringSet must not be modified in
      // place.
      LinkedHashSet<String> values =
          new LinkedHashSet<>(preferences.getStringSet(key, Collections.emptySet()));
      if (values.contains(eventId)) return false;
      values.add(eventId);
      while (values.size() > MAX_EVENT_IDS) {
        values.remove(values.iterator().next());
      }
      // apply writes asynchronously, so true is returned before the value necessarily reaches
      // disk.
      preferences.edit().putStringSet(key, values).apply();
      return true;
    }
  }

  private boolean contains(String key, String eventId) {
    if (eventId == null || eventId.trim().isEmpty()) return false;
    synchronized (LOCK) {
      return preferences.getStringSet(key, Collections.emptySet()).contains(eventId);
    }
  }

  private boolean remove(String key, String eventId) {
    if (eventId == null || eventId.trim().isEmpty()) return false;
    synchronized (LOCK) {
      LinkedHashSet<String> values =
          new LinkedHashSet<>(preferences.getStringSet(key, Collections.emptySet()));
      if (!values.remove(eventId)) return false;
      preferences.edit().putStringSet(key, values).apply();
      return true;
    }
  }
}
