/*
 * Applies pushed source revisions in the background and swaps the channel model in place.
 * notifyRevision accepts a 64-character hex revision, hashes the scope into an identity and posts
 * one debounced main-thread callback, which snapshots the state and hands download to a single
 * worker thread. download fetches and parses every configured source. Back on the main thread it
 * rechecks that neither the tracked state nor the source preferences changed, stages all bodies
 * with AppConfig.putCachedSource, and keeps the active source's list pending until applyPending
 * can install it in MainActivity. Shared state is static and guarded by the class lock; epoch,
 * identity and target let a run detect that it was superseded, and every download path ends in
 * finish, which schedules the next check.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import top.fenvevik.mytv.legacy.activities.MainActivity;
import top.fenvevik.mytv.legacy.data.Channel;
import top.fenvevik.mytv.legacy.data.ChannelGroup;
import top.fenvevik.mytv.legacy.data.ChannelList;
import top.fenvevik.mytv.legacy.data.ChannelParser;
import top.fenvevik.mytv.legacy.data.HttpClient;

import unnamed.AppConfig;

/**
 * Applies a signalled source revision without restarting playback.
 *
 * Fetches the configured sources, stages every successful parse in the source
 * cache, and then replaces only the in-memory channel model.
 */
public final class RemoteSourceRefresh {
    private static final String TAG = "MytvSourcePush";
    /**
     * Main-thread handler used both for the debounce delay and for applying download results on
     * the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, and the running flag keeps at most one download in flight at a time.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so this static helper does not keep a finished activity alive.
     */
    private static WeakReference<MainActivity> screen = new WeakReference<MainActivity>(null);
    /**
     * identity is the SHA-256 hex of the current scope, target the newest requested revision,
     * applied the last revision fully staged; the empty string means none.
     */
    private static String identity = "";
    private static String target = "";
    private static String applied = "";
    /**
     * True from the moment a scheduled callback hands off to the worker until finish clears it.
     */
    private static boolean running;
    /**
     * stop increments this, so any download that captured the older value fails current() and
     * abandons its results.
     */
    private static int epoch;
    /**
     * Non-null while a debounce callback is posted; schedule refuses to post a second one, so a
     * burst of signals collapses into one run.
     */
    private static Runnable scheduled;
    private static Context context;
    private static ChannelList pendingList;
    private static String pendingUrl;

    private RemoteSourceRefresh() {}

    /** Remembers [activity] and applies any pending channel list. */
    public static void attach(MainActivity activity) {
        screen = new WeakReference<MainActivity>(activity);
        // applyPending does nothing until the activity has a non-empty channel list, so this entry
        // point and listsLoaded both give a pending list another chance to install.
        applyPending();
    }

    /** Remembers [activity] and applies any pending channel list. */
    public static void listsLoaded(MainActivity activity) {
        screen = new WeakReference<MainActivity>(activity);
        applyPending();
    }

    /** Cancels scheduled work and clears the tracked revision state. */
    public static synchronized void stop() {
        // running is not reset here; an in-flight download still reaches finish, but schedule then
        // returns at once because context is null.
        epoch++;
        if (scheduled != null) MAIN.removeCallbacks(scheduled);
        scheduled = null;
        context = null;
        identity = "";
        target = "";
        applied = "";
        pendingList = null;
        pendingUrl = null;
    }

    /** Records the current scope and coalesces its revision signal. */
    public static synchronized void notifyRevision(Context appContext,
                                                   String cwsNo,
                                                   String groupNames,
                                                   String revision) {
        // Only exactly 64 lowercase hex characters are accepted; anything else, including
        // uppercase hex, is silently ignored.
        if (revision == null || !revision.matches("[a-f0-9]{64}")) return;
        // The newline separator keeps different splits of the two strings from hashing to the same
        // identity.
        String nextIdentity = digest(cwsNo + "\n" + groupNames);
        if (!nextIdentity.equals(identity)) {
            // A new scope discards all tracked state before the new identity and context are
            // recorded, so the first revision in it is always pending.
            stop();
            identity = nextIdentity;
            context = appContext.getApplicationContext();
            applied = "";
        }
        // A repeat of the already applied revision is dropped; a newer one arriving while a
        // download runs is only recorded and picked up when that run finishes.
        if (revision.equals(applied)) return;
        target = revision;
        // Because an already posted callback is not replaced, the delay counts from the first
        // signal: signals at 0, 300 and 600 ms give one run at 700 ms for the latest target.
        schedule(700);
    }

    private static synchronized void schedule(long delay) {
        if (context == null || target.equals(applied) || running
                || scheduled != null) return;
        scheduled = new Runnable() {
            @Override public void run() {
                Context app;
                String key;
                int token;
                String wanted;
                // Snapshot under the lock so the worker compares against exactly the state it was
                // started for, even if later signals change it.
                synchronized (RemoteSourceRefresh.class) {
                    scheduled = null;
                    if (context == null || running
                            || target.equals(applied)) return;
                    running = true;
                    app = context;
                    key = identity;
                    token = epoch;
                    wanted = target;
                }
                WORKER.execute(new Runnable() {
                    @Override public void run() {
                        download(app, key, token, wanted);
                    }
                });
            }
        };
        MAIN.postDelayed(scheduled, delay);
    }

    private static boolean current(String key, int token, String wanted) {
        // Callers hold the class lock; a newer target alone makes this false, so the old run is
        // abandoned and finish reschedules for the new one.
        return context != null && epoch == token
                && identity.equals(key) && target.equals(wanted);
    }

    private static void download(Context app, String key, int token,
                                 String revision) {
        // The preferences are read once and the three values kept, so the main thread can later
        // detect that the user changed sources during the download.
        try {
            final SharedPreferences prefs = app.getSharedPreferences("mytv_legacy",
                    Context.MODE_PRIVATE);
            final String configured = prefs.getString("source_url", "");
            final String configuredList = prefs.getString(
                    "iptv_source_list", "");
            final String androidId = prefs.getString("android_id", "");
            LinkedHashMap<String, String> targets =
                    sources(prefs, configuredList, androidId);
            // With no sources the catch below runs and the next attempt is 15 seconds later.
            if (targets.isEmpty()) {
                throw new IllegalStateException("no configured remote sources yet");
            }
            final Map<String, String> fetchedXml =
                    new LinkedHashMap<String, String>();
            final Map<String, ChannelList> parsed =
                    new LinkedHashMap<String, ChannelList>();
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("Cache-Control", "no-cache, no-store");
            headers.put("Pragma", "no-cache");
            // Fetch and validate every source before staging or mutating anything.
            for (Map.Entry<String, String> target : targets.entrySet()) {
                synchronized (RemoteSourceRefresh.class) {
                    // Checked before every request so a superseded run stops downloading as soon
                    // as possible.
                    if (!current(key, token, revision)) {
                        finish(false);
                        return;
                    }
                }
                String url = target.getKey();
                String body = fetch(url, target.getValue(), headers);
                ChannelList list = ChannelParser.INSTANCE.parse(body);
                // A single failed or empty source aborts the whole batch: nothing is staged and
                // the previous cache stays as it was.
                if (list == null || list.getTotalCount() == 0) {
                    throw new IllegalStateException("empty or invalid channel list");
                }
                fetchedXml.put(url, body);
                parsed.put(url, list);
            }
            MAIN.post(new Runnable() {
                @Override public void run() {
                    synchronized (RemoteSourceRefresh.class) {
                        // If any source preference changed since the download started, the results
                        // are dropped; applied is untouched, so finish schedules a fresh download
                        // with the new settings.
                        boolean unchanged = current(key, token, revision)
                                && configured.equals(prefs.getString("source_url", ""))
                                && configuredList.equals(prefs.getString("iptv_source_list", ""))
                                && androidId.equals(prefs.getString("android_id", ""));
                        if (!unchanged) { finish(false); return; }
                        try {
                            // Every requested source has been parsed; only now
                            // stage the whole batch.
                            for (Map.Entry<String, String> body : fetchedXml.entrySet()) {
                                AppConfig.putCachedSource(body.getKey(), body.getValue());
                            }
                            String activeUrl = configured.replace("{androidId}", androidId);
                            // This is null when the active URL was not fetched, for example when
                            // it is not http or https; applyPending then has nothing to install.
                            pendingList = parsed.get(activeUrl);
                            pendingUrl = activeUrl;
                            // Apply the in-memory model now if the activity is ready;
                            // otherwise it stays pending until attach/listsLoaded.
                            applyPending();
                            // Set only after every body is staged, so a failure above leaves the
                            // revision to be retried.
                            applied = revision;
                            Log.i(TAG, "Socket resource update cached: "
                                    + fetchedXml.size() + " source(s)");
                        } catch (Throwable t) {
                            // Leaving applied unchanged keeps the revision pending
                            // so the rescheduled run retries it.
                            Log.w(TAG, "resource update apply failed; revision remains pending", t);
                        } finally { finish(false); }
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "resource download failed; retaining previous cache", t);
            // Any failure from reading the source list, fetching or parsing lands here and retries
            // after 15 seconds instead of 1.
            synchronized (RemoteSourceRefresh.class) { finish(true); }
        }
    }

    private static synchronized void finish(boolean retry) {
        running = false;
        schedule(retry ? 15000 : 1000);
    }

    /**
     * Builds the ordered URL-to-user-agent map: configured list entries first, in array order,
     * then the active source if not already present; a duplicate URL keeps its first position but
     * takes the later user agent.
     */
    static LinkedHashMap<String, String> sources(SharedPreferences prefs,
                                                 String configuredList,
                                                 String androidId)
            throws Exception {
        LinkedHashMap<String, String> targets =
                new LinkedHashMap<String, String>();
        if (configuredList != null && configuredList.trim().length() > 0) {
            // Malformed JSON throws here and fails the download; array entries that are not
            // objects are skipped.
            JSONArray array = new JSONArray(configuredList);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                add(targets, item.optString("url", ""),
                        item.optString("httpUserAgent", ""), androidId);
            }
        }
        String active = prefs.getString("source_url", "").replace(
                "{androidId}", androidId);
        // Always include the currently selected source.
        if (!targets.containsKey(active)) {
            add(targets, active, prefs.getString("iptv_source_ua", ""), androidId);
        }
        return targets;
    }

    private static void add(Map<String, String> targets, String url,
                            String userAgent, String androidId) {
        // Only http and https URLs are kept, after trimming and substituting the device id; an
        // empty user agent is stored as null.
        String trimmed = url.trim().replace("{androidId}", androidId);
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            targets.put(trimmed, userAgent.length() == 0 ? null : userAgent);
        }
    }

    private static String fetch(String url, String userAgent,
                                Map<String, String> headers)
            throws Exception {
        String current = url;
        // At most three requests: a body that decodes to a single http or https line is followed,
        // so a chain of three such lines ends in the exception below.
        for (int i = 0; i < 3; i++) {
            String body = HttpClient.INSTANCE.get(
                    MainActivity.resolveSourceUrl(current),
                    userAgent, headers);
            if (body == null || body.length() == 0) {
                throw new IllegalStateException("empty source response");
            }
            // The limit is 16 * 1024 * 1024 = 16,777,216 characters of the raw response.
            if (body.length() > 16 * 1024 * 1024) {
                throw new IllegalStateException("source response too large");
            }
            String line = MainActivity.decodeSourceBody(body)
                    .trim();
            // A decoded body still starting with ENC: is treated as a failed decryption rather
            // than as channel data.
            if (line.startsWith("ENC:")) {
                throw new IllegalStateException("source decryption failed");
            }
            // A single-line URL points to the real source; follow it.
            if ((line.startsWith("http://") || line.startsWith("https://"))
                    && line.indexOf('\n') < 0) {
                current = line;
                continue;
            }
            // The trimmed decoded text is what gets parsed and staged in the cache.
            return line;
        }
        throw new IllegalStateException("too many source indirections");
    }

    /**
     * Installs the already-parsed model in the activity and restores the group
     * and channel cursor by name.
     */
    private static void applyPending() {
        final MainActivity activity = screen.get();
        // When the activity is missing or has no list yet, the pending list is kept for a later
        // attach or listsLoaded call.
        if (pendingList == null || activity == null || activity.isFinishing()
                || activity.channelList == null
                || activity.channelList.getTotalCount() == 0) return;
        SharedPreferences prefs = activity.getSharedPreferences("mytv_legacy",
                Context.MODE_PRIVATE);
        String activeUrl = prefs.getString("source_url", "").replace(
                "{androidId}", prefs.getString("android_id", ""));
        // A list staged for a source the user has since switched away from is discarded here; its
        // body remains in the cache.
        if (!activeUrl.equals(pendingUrl)) { pendingList = null; return; }
        // The pending list is kept for a later attempt while the activity defers it.
        if (activity.shouldDeferListRefresh()) return;
        // The cursor is captured by name and URL list before the model is replaced, since the old
        // indexes may not fit the new list.
        Channel selected = activity.currentChannel();
        ChannelGroup group = activity.currentGroup();
        String groupName = group == null ? "" : group.getName();
        String channelName = selected == null ? "" : selected.getName();
        List<String> sourceSnapshot = selected == null
                ? null : new ArrayList<String>(selected.getUrlList());
        activity.channelList = MainActivity.buildChannelList(activity, pendingList,
                MainActivity.sourceForUrl(pendingUrl));
        List<ChannelGroup> groups = activity.channelGroups();
        int foundGroup = 0;
        int foundChannel = 0;
        boolean preservedRow = false;
        // Only the first group with the saved name is searched; if it is missing the cursor falls
        // back to group 0, channel 0, and if only the channel is missing it stays in that group at
        // channel 0.
        for (int gi = 0; gi < groups.size(); gi++) {
            if (!groupName.equals(groups.get(gi).getName())) continue;
            foundGroup = gi;
            List<Channel> channels = groups.get(gi).getChannels();
            for (int ci = 0; ci < channels.size(); ci++) {
                if (channelName.equals(channels.get(ci).getName())) {
                    foundChannel = ci; preservedRow = true; break;
                }
            }
            break;
        }
        activity.groupIndex = foundGroup;
        activity.channelIndex = foundChannel;
        selected = activity.currentChannel();
        // Keep the current source index only if the same channel with the same
        // URLs is still selected.
        if (!preservedRow || selected == null || sourceSnapshot == null
                || !sourceSnapshot.equals(selected.getUrlList())) {
            activity.sourceIndex = 0;
        }
        // Cleared only after a successful install, so a deferred or skipped list can still be
        // applied later.
        pendingList = null;
        activity.refreshChannelViews();
        Log.i(TAG, "channel list refreshed without restarting playback");
    }

    private static String digest(String value) {
        try {
            // Produces 64 lowercase hex characters, two per digest byte.
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                out.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
