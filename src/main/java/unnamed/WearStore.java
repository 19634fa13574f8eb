/*
 * Keeps JSON-encoded values in the private "workout_wear" preferences, and pairs each stored key
 * with a "created:" long holding the time it was first written. read decodes an entry back into a
 * given class, saveAll writes a group of entries in one commit under the shared static lock, and
 * removeEntry drops a key together with its timestamp. prune measures age from those timestamps.
 * It first removes each expired job along with its session's batches and its record's result and
 * fingerprint entries, then removes expired entries under the other prefixes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.text.StringsKt;

import me.brinelin.calisteniapp.wear.HealthJob;
import me.brinelin.calisteniapp.wear.contract.HealthContext;
import me.brinelin.calisteniapp.wear.contract.HealthSyncPolicy;
import me.brinelin.calisteniapp.wear.contract.WorkoutProtocol;
import me.brinelin.calisteniapp.wear.contract.WorkoutState;

/**
 * The phone's store of what the watch sent and what is queued for it: the "workout_wear"
 * preferences, under job:, batch:, terminal:, command: (and result:, fingerprint:) keys, each with
 * its "created:" time.
 */
public final class WearStore {
    /**
     * One lock for all instances. saveAll and prune hold it, so a save and a prune never run at
     * the same time.
     */
    public static final Object lock = new Object();
    public Object backing;

    public WearStore(Context context, int kind) {
        backing = context.getSharedPreferences("workout_wear", Context.MODE_PRIVATE);
    }

    /**
     * Read from the "latest" key; a missing or undecodable value gives a new default WorkoutState,
     * so callers never get null.
     */
    public WorkoutState activeWorkout() {
        WorkoutState loaded = this.read(WorkoutState.class, "latest");
        return loaded != null ? loaded : new WorkoutState();
    }

    /**
     * Scans every key in the preferences and matches case-sensitively, because ignoreCase is
     * false.
     */
    public ArrayList<String> keysWithPrefix(String prefix) {
        Set all = ((SharedPreferences)this.backing).getAll().keySet();
        ArrayList<String> arrayList = new ArrayList<String>();
        final Iterator iterator = all.iterator();
        while (iterator.hasNext()) {
            final String next = (String)iterator.next();

            if (StringsKt.startsWith(next, prefix, false)){
                arrayList.add(next);
            }
        }

        return arrayList;
    }

    /**
     * getString throws ClassCastException when the key holds a non-string value, and the catch
     * turns that into null as well.
     */
    public <T> T read(Class<T> type, String key) {
        Objects.requireNonNull(key);
        try {
            String json = ((SharedPreferences) this.backing).getString(key, null);
            if (json != null) {
                return (T) WorkoutProtocol.json().decode(json, new TypeRef<>(type));
            }
        } catch (Exception e) {
            // entries that can't be decoded count as missing
        }
        return null;
    }

    public static void prune(WearStore store) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Iterator jobKeys = store.keysWithPrefix("job:").iterator();

            while(jobKeys.hasNext()) {
                String key = (String)jobKeys.next();
                HealthJob job = store.read(HealthJob.class, key);
                if (job == null) {
                    continue;
                }
                // A job with no timestamp reads 0, so now - 0 is past the retention period and the
                // job is removed on this pass.
                long created = ((SharedPreferences)(store.backing)).getLong("created:" + key, 0L);
                // entries are kept for seven days
                if (now - created >= HealthSyncPolicy.RETENTION_MILLIS) {
                    String recordId = job.getRecordId();
                    HealthContext context = job.getContext();
                    String sessionId;
                    // Batches are keyed by session; a job with no context or session id falls back
                    // to its record id, so "batch:<recordId>:" keys are cleared.
                    if (context == null || (sessionId = context.getSessionId()) == null) {
                        sessionId = job.getRecordId();
                    }

                    store.removeJobAndRelated(recordId, sessionId);
                }
            }

            // "job:" is not in this list because jobs were handled above along with their related
            // entries. Each prefix is listed only after that removal, so keys it already removed
            // are not seen again.
            for (String prefix : Arrays.asList(new String[]{"batch:", "terminal:", "command:", "result:",
                    "fingerprint:"})) {
                ArrayList keys = store.keysWithPrefix(prefix);
                ArrayList staleKeys = new ArrayList<>();

                for (Object candidate : keys) {
                    String key = (String)candidate;
                    if (now - ((SharedPreferences)(store.backing)).getLong("created:" + key, 0L) >= HealthSyncPolicy.RETENTION_MILLIS) {
                        staleKeys.add(candidate);
                    }
                }

                for (String key : (ArrayList<String>) staleKeys) {
                    store.removeEntry(key);
                }
            }
        }
    }

    public boolean saveBatch(final Object value, final String key) {
        return this.saveAll(Collections.singletonMap(key, value));
    }

    /**
     * Maps keys to values, and each value is stored as JSON. The created time is written only when
     * a key has none, so re-saving keeps the first time: a key saved on day 1 and again on day 6
     * is still aged from day 1.
     */
    public boolean saveAll(final Map map) {
        synchronized (WearStore.lock) {
            final SharedPreferences.Editor edit = ((SharedPreferences)this.backing).edit();
            for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                final String key = (String)entry.getKey();
                final Object value = entry.getValue();
                edit.putString(key, WorkoutProtocol.json().encode(value));
                if (!((SharedPreferences)this.backing).contains("created:" + key)) {
                    edit.putLong("created:" + key, System.currentTimeMillis());
                }
            }
            // commit writes synchronously and returns false when the write fails.
            final boolean commit = edit.commit();
            if (!commit) {
                // roll back the pending edits when the commit fails
                for (final String key : (Set<String>) map.keySet()) {
                    edit.remove(key).remove("created:" + key);
                }
                edit.apply();
                Log.w("WearHealth", "Durable storage failed");
            }
            return commit;
        }
    }

    /**
     * Unlike saveAll, this always resets the created time, so prune ages the entry from this
     * write. It writes with apply, asynchronously, and without the lock.
     */
    public void saveWithTimestamp(final Object value, final String key) {
        Objects.requireNonNull(value);
        final SharedPreferences.Editor edit = ((SharedPreferences)this.backing).edit();
        edit.putString(key, WorkoutProtocol.json().encode(value)).putLong("created:".concat(key), System.currentTimeMillis()).apply();
    }

    public void removeEntry(final String key) {
        Objects.requireNonNull(key);
        ((SharedPreferences)this.backing).edit().remove(key).remove("created:" + key).commit();
    }

    /**
     * For record "r1" and session "s1", this removes every "batch:s1:" key, then "job:r1",
     * "result:r1" and "fingerprint:r1", each with its "created:" timestamp.
     */
    public void removeJobAndRelated(final String recordId, final String sessionId) {
        Objects.requireNonNull(recordId);
        Objects.requireNonNull(sessionId);
        final Iterator iterator = this.keysWithPrefix("batch:" + sessionId + ":").iterator();
        while (iterator.hasNext()) {
            this.removeEntry((String)iterator.next());
        }
        final Iterator prefixes = Arrays.asList(new String[]{"job:", "result:", "fingerprint:"}).iterator();
        while (prefixes.hasNext()) {
            this.removeEntry((String)prefixes.next() + recordId);
        }
    }
}
