/*
 * Paints a channel backdrop over a guard view in the hosting Activity while a channel switch waits
 * for its first video frame. onSwitchStart first makes the guard transparent and arms a delayed
 * show, so a fast first frame (reported through onFirstFrame) goes straight from the old picture
 * to the new one; only when the delay passes without a frame does showNow attach a Backdrop
 * drawable and refresh it from the Activity's channel views. The shared static state is handled on
 * the main looper, and the gen counter lets each newer show, hide or first frame silently cancel
 * older posted runnables. A 20 second timeout hides the backdrop if no frame ever arrives.
 */
package top.fenvevik.mytv.legacy.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class SwitchOverlay {
    private static final String TAG = "MytvSwitchOverlay";
    /**
     * Fallback for delay() when the debug property is unset, blank or not a whole number.
     */
    public static final int SHOW_DELAY_MS = 1000;

    /**
     * SystemProperties is not in the public SDK, so it is reached by reflection; a non-numeric
     * value throws inside the try and yields 1000, while "0" or a negative value makes
     * onSwitchStart show the backdrop at once without fading.
     */
    static int delay() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = c.getMethod("get", String.class, String.class);
            String v = (String) get.invoke(null, "debug.mytv.overlay_delay", "");
            if (v != null && v.trim().length() > 0) return Integer.parseInt(v.trim());
        } catch (Throwable ignored) {
        }
        return SHOW_DELAY_MS;
    }

    /**
     * Every posted runnable runs on the UI thread, which is why the static fields below are used
     * without locking; lastFirstFrameAt is the only one written on the caller's thread.
     */
    private static final Handler h = new Handler(Looper.getMainLooper());
    /**
     * True from showNow until hide; while true, a new switch refreshes the backdrop instead of
     * arming another delay.
     */
    private static boolean active = false;
    /**
     * Wall-clock milliseconds of the latest onFirstFrame call.
     */
    public static long lastFirstFrameAt = 0;
    /**
     * Bumped by each armed delay, each showNow and each first frame that cancels a pending show;
     * runnables capture it and do nothing once it has moved on.
     */
    private static int gen = 0;
    /**
     * Guard view found by the last showNow; hide and clearIfVisible work on this reference.
     */
    private static View guard;
    /**
     * Uptime of the first show in the current active spell, kept across refreshes and used only
     * for logging.
     */
    private static long shownAt = 0;
    private static boolean pending = false;
    private static long pendingAt = 0;
    /**
     * Name the backdrop held when the last first frame ended it, handed to the next Backdrop as
     * prevName.
     */
    private static String playingName = null;
    private static Backdrop backdrop;
    // owner's view field, looked up by its name "g"
    private static Field guardField;

    /**
     * Returns 0 when the package has no id of that name; every caller treats 0 as "view absent".
     */
    private static int id(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    public static void onSwitchStart(final Object owner) {
        // Player callbacks may come from another thread, so the call is replayed on the main
        // looper before any state is touched.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            h.post(new Runnable() {
                public void run() {
                    onSwitchStart(owner);
                }
            });
            return;
        }
        // Already showing: refresh straight away with the new channel's details instead of waiting
        // again.
        if (active) {
            showNow(owner);
            return;
        }
        // A second switch while a delay is armed is ignored, so the delay still counts from the
        // first switch.
        if (pending) return;
        final int delayMs = delay();
        if (delayMs <= 0) {
            showNow(owner);
            return;
        }
        // The guard is made transparent so the previous picture stays visible during the wait.
        ensureBlankBackground(owner);
        pending = true;
        pendingAt = SystemClock.uptimeMillis();
        final int myGen = ++gen;
        Log.i(TAG, "switch start -> keep last frame, backdrop only if no picture in " + delayMs + " ms");
        h.postDelayed(new Runnable() {
            public void run() {
                // Stale if a first frame, a showNow or a later switch bumped gen, or if the first
                // frame cleared pending.
                if (myGen != gen || !pending) return;
                pending = false;
                Log.i(TAG, "no first frame after " + delayMs + " ms -> show backdrop");
                showNow(owner);
            }
        }, delayMs);
    }

    /**
     * The owner's "surfaceView" field is found by reflection once and cached in guardField for
     * later calls; any failure leaves the guard as it is.
     */
    private static void ensureBlankBackground(Object owner) {
        try {
            if (guardField == null) {
                guardField = owner.getClass().getDeclaredField("surfaceView");
                guardField.setAccessible(true);
            }
            View g = (View) guardField.get(owner);
            if (g == null) return;
            // findViewById needs the Activity, so a view hosted in any other context type is
            // skipped.
            if (!(g.getContext() instanceof Activity)) return;
            Activity act = (Activity) g.getContext();
            int guardId = id(act, "channel_frame_guard");
            final View guardView = guardId == 0 ? null : act.findViewById(guardId);
            // While the backdrop is active its drawable must stay in place.
            if (guardView == null || active) return;
            // A ColorDrawable of colour 0 is fully transparent already, so the background swap is
            // skipped.
            boolean alreadyBlank = guardView.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) guardView.getBackground()).getColor() == 0;
            if (alreadyBlank) return;
            guardView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Log.i(TAG, "frame guard -> transparent for the first " + delay() + " ms");
        } catch (Throwable ignored) {
        }
    }

    private static void showNow(Object owner) {
        try {
            if (guardField == null) {
                guardField = owner.getClass().getDeclaredField("surfaceView");
                guardField.setAccessible(true);
            }
            View g = (View) guardField.get(owner);
            if (g == null) return;
            if (!(g.getContext() instanceof Activity)) return;
            Activity act = (Activity) g.getContext();
            int guardId = id(act, "channel_frame_guard");
            View v = guardId == 0 ? null : act.findViewById(guardId);
            if (v == null) {
                Log.w(TAG, "no channel_frame_guard view");
                return;
            }
            guard = v;
            // A fresh Backdrop per showing resets its shownAt and blank flag; while active the
            // same one is reused so shownAt keeps counting.
            if (!active || backdrop == null) backdrop = new Backdrop();
            backdrop.prevName = playingName;
            if (backdrop.shownAt == 0) backdrop.shownAt = SystemClock.uptimeMillis();
            backdrop.update(act);
            v.animate().cancel();
            v.setBackgroundDrawable(null);
            v.setBackgroundDrawable(backdrop);
            backdrop.invalidateSelf();
            v.invalidate();
            // Fades in over 250 ms only on a first show after a positive delay; a refresh while
            // active, or a zero delay, appears at full alpha.
            final boolean fade = !active && delay() > 0;
            v.setAlpha(fade ? 0f : 1f);
            v.setVisibility(View.VISIBLE);
            if (fade) {
                v.animate().alpha(1f).setDuration(250).start();
            }
            if (!active) shownAt = SystemClock.uptimeMillis();
            active = true;
            // A new gen stops the refresh loop and timeout of any earlier show.
            final int myGen = ++gen;

            // Re-reads channel name, number and logo every 150 ms and reposts itself until hide
            // runs or a newer show or switch bumps gen.
            h.postDelayed(new Runnable() {
                public void run() {
                    if (myGen != gen || !active) return;
                    backdrop.update(act);
                    backdrop.invalidateSelf();
                    guard.invalidate();
                    h.postDelayed(this, 150);
                }
            }, 150);

            Log.i(TAG, "switch start -> backdrop shown (ch=" + backdrop.no + " " + backdrop.name + ")");

            // Safety net: hides at once if no first frame ends this show within 20 s.
            h.postDelayed(new Runnable() {
                public void run() {
                    if (myGen == gen && active) {
                        Log.w(TAG, "no first frame in 20s -> hide backdrop");
                        hide(0);
                    }
                }
            }, 20000);
        } catch (Throwable t) {
            Log.w(TAG, "show failed: " + t);
        }
    }

    /**
     * Callable from any thread; the timestamp is recorded immediately, the rest on the main
     * looper.
     */
    public static void onFirstFrame() {
        lastFirstFrameAt = System.currentTimeMillis();
        h.post(new Runnable() {
            public void run() {
                // Frame arrived during the delay: clearing pending and bumping gen makes the armed
                // runnable return without showing anything.
                if (pending) {
                    pending = false;
                    gen++;
                    Log.i(TAG, "first frame within " + (SystemClock.uptimeMillis() - pendingAt)
                            + " ms -> old frame straight to new picture, no backdrop");
                    clearIfVisible("fast first frame");
                    return;
                }
                if (!active) return;
                // Remembered so a backdrop for the same channel shortly afterwards draws no logo
                // or name.
                if (backdrop != null && backdrop.name.length() > 0) playingName = backdrop.name;
                Log.i(TAG, "first frame -> fade out backdrop (shown "
                        + (SystemClock.uptimeMillis() - shownAt) + " ms)");
                hide(250);
            }
        });
    }

    /**
     * Hides the guard only when nothing is showing or armed, resetting alpha and background so a
     * later show starts clean.
     */
    private static void clearIfVisible(String why) {
        View v = guard;
        if (v == null || active || pending) return;
        if (v.getVisibility() != View.VISIBLE) return;
        v.animate().cancel();
        v.setVisibility(View.GONE);
        v.setAlpha(1f);
        v.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.w(TAG, "STUCK cover cleared (" + why + ")");
    }

    public static void ensureCleared(final String why) {
        h.post(new Runnable() {
            public void run() {
                clearIfVisible(why);
            }
        });
    }

    /**
     * active is cleared first so the refresh loop and timeout stop; dur <= 0 hides at once,
     * otherwise the guard fades, its drawable is blanked, and 50 ms later it is set GONE.
     */
    private static void hide(int dur) {
        active = false;
        final View v = guard;
        if (v == null) return;
        // gen is captured without bumping, so only a later show or switch (which do bump it)
        // cancels the remaining steps.
        final int myGen = gen;
        if (dur <= 0) {
            v.setVisibility(View.GONE);
            v.setAlpha(1f);
            return;
        }
        v.animate().alpha(0f).setDuration(dur).withEndAction(new Runnable() {
            public void run() {
                if (myGen != gen || active) return;
                if (backdrop != null) {
                    // Blank makes draw paint only the gradients, so no text flashes as the guard
                    // returns to full alpha.
                    backdrop.blank = true;
                    backdrop.invalidateSelf();
                    v.invalidate();
                }
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (myGen != gen || active) return;
                        v.setVisibility(View.GONE);
                        v.setAlpha(1f);
                        v.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }, 50);
            }
        }).start();
    }

    /**
     * Drawable that paints a gradient background, the channel logo and a label, all placed as
     * fractions of its bounds.
     */
    static final class Backdrop extends Drawable {
        String name = "";
        String no = "";
        String prevName = null;
        long shownAt = 0;
        Drawable logo;
        boolean blank = false;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int logoW, logoH;

        /**
         * logo is reset on every call so it disappears when no logo view is found; name and number
         * are only replaced by non-empty text, so the last known values persist.
         */
        void update(Activity act) {
            logo = null;
            try {
                CharSequence n = text(act, "current_channel_name");
                if (n == null || n.length() == 0) n = text(act, "quick_channel_name");
                if (n != null && n.length() > 0 && !n.toString().equals(name)) {
                    name = n.toString();
                    Log.i(TAG, "backdrop channel name -> " + name);
                }
                CharSequence nu = text(act, "channel_no");
                if (nu != null && nu.length() > 0) no = nu.toString();

                int logoId = id(act, "channel_logo");
                if (logoId == 0) logoId = id(act, "quick_channel_logo");
                View v = logoId == 0 ? null : act.findViewById(logoId);
                if (v instanceof ImageView) {
                    Drawable d = ((ImageView) v).getDrawable();
                    if (d != null && d.getConstantState() != null) {
                        // A separate instance, so setBounds in draw does not move the drawable
                        // shown in the ImageView.
                        logo = d.getConstantState().newDrawable(act.getResources()).mutate();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Null when the id is unknown, the view is missing or it is not a TextView.
         */
        private static CharSequence text(Activity act, String idName) {
            int i = id(act, idName);
            View v = i == 0 ? null : act.findViewById(i);
            if (v instanceof TextView) return ((TextView) v).getText();
            return null;
        }

        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int w = b.width();
            int hgt = b.height();
            fill.setShader(new LinearGradient(0, 0, w, hgt, Color.rgb(28, 42, 72),
                    Color.rgb(14, 18, 34), Shader.TileMode.CLAMP));
            canvas.drawRect(b, fill);
            // Soft glow centred at 42% of the height, with a radius of 45% of the longer side.
            fill.setShader(new RadialGradient(w / 2f, hgt * 0.42f, Math.max(w, hgt) * 0.45f,
                    Color.argb(70, 106, 140, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(b, fill);
            fill.setShader(null);

            float cx = w / 2f;
            float logoCy = hgt * 0.30f;
            // same channel re-shown shortly, or fading out: draw no logo and no name
            boolean hideName = (prevName != null && prevName.equals(name)
                    && SystemClock.uptimeMillis() - shownAt < 1500) || blank;
            if (logo != null && !hideName) {
                int lh = (int) (hgt * 0.14f);
                int iw = logo.getIntrinsicWidth();
                int ih = logo.getIntrinsicHeight();
                // Keeps aspect ratio: on a 720 px tall canvas lh is 100, so a 200x100 logo is
                // drawn 200 wide; an unknown intrinsic size gives a 100x100 square.
                int lw = (iw > 0 && ih > 0) ? lh * iw / ih : lh;
                logo.setBounds((int) (cx - lw / 2f), (int) (logoCy - lh / 2f),
                        (int) (cx + lw / 2f), (int) (logoCy + lh / 2f));
                logo.draw(canvas);
            }

            txt.setColor(Color.WHITE);
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setShadowLayer(4, 0, 2, 0x80000000);
            // Number and name are joined by two spaces, e.g. "5  News"; with no number only the
            // name is drawn.
            String label = hideName ? "" : ((no.length() > 0 ? (no + "  ") : "") + name);
            txt.setTextSize(hgt * 0.06f);
            canvas.drawText(label, cx, hgt * 0.62f, txt);
            txt.setTextSize(hgt * 0.026f);
            txt.setTypeface(Typeface.DEFAULT);
            // 0xB3 alpha is about 70% opaque white for the fixed status line under the label.
            txt.setColor(0xB3FFFFFF);
            canvas.drawText("正在切换频道…", cx, hgt * 0.68f, txt);
        }

        public void setAlpha(int a) {
        }

        public void setColorFilter(ColorFilter f) {
        }

        /**
         * Reported opaque because the linear gradient covers the whole bounds.
         */
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
