package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * While the EPG panel is hidden, widens channel_list to fit the longest channel name and the
 * visible programme lines. While the EPG is visible, restores the original width.
 */
public final class PanelWidth
implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final float FRACTION = 0.9f;
    private static final String TAG = "MytvPanelWidth";
    private final View panel;
    private final View list;
    private final View epg;
    /**
     * Captured once; it is both the lower bound of the adaptive width and the width used while the
     * EPG is open.
     */
    private final int originalWidth;
    private final int nameId;
    private final int programmeId;
    private int lastTarget = -1;
    private int lastSize = -1;
    private int neededWidth = -1;
    private Object lastData;
    private boolean lastEpg;
    private static Field adapterField;
    private static Field itemsField;

    private PanelWidth(View panel, View list, View epg) {
        this.panel = panel;
        this.list = list;
        this.epg = epg;
        this.originalWidth = list.getLayoutParams().width;
        Context context = list.getContext();
        this.nameId = PanelWidth.resourceId(context, "channel_name");
        this.programmeId = PanelWidth.resourceId(context, "channel_programme");
    }

    private static int resourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Returns false only when one of the three views is missing; a skipped install or a thrown
     * error still returns true.
     */
    public static boolean install(View anyViewOfActivity) {
        try {
            View root = anyViewOfActivity.getRootView();
            Context context = anyViewOfActivity.getContext();
            View panel = root.findViewById(PanelWidth.resourceId(context, "channel_panel"));
            View list = root.findViewById(PanelWidth.resourceId(context, "channel_list"));
            View epg = root.findViewById(PanelWidth.resourceId(context, "epg_panel"));
            if (panel == null || list == null || epg == null) {
                return false;
            }
            // The channel_panel id doubles as the tag key, so a second install on the same panel
            // does nothing.
            int tagId = PanelWidth.resourceId(context, "channel_panel");
            if (panel.getTag(tagId) != null) {
                return true;
            }
            ViewGroup.LayoutParams lp = list.getLayoutParams();
            // A non-positive width (match_parent, wrap_content or weighted) has no fixed base to
            // widen from. The listener is skipped, but the call still reports success.
            if (lp == null || lp.width <= 0) {
                return true;
            }
            PanelWidth pw = new PanelWidth(panel, list, epg);
            panel.setTag(tagId, pw);
            panel.getViewTreeObserver().addOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener)pw);
            Log.i(TAG, "installed (channel_list original width " + pw.originalWidth + " px, adaptive)");
            // Applies the width now rather than waiting for the next layout pass.
            pw.onGlobalLayout();
            return true;
        }
        catch (Throwable throwable) {
            Log.w(TAG, "install failed: " + throwable);
            return true;
        }
    }

    private static View recycler(View v) {
        Class<?> klass = v.getClass();
        while (klass != null) {
            // Matches by class name along the superclass chain, so any RecyclerView subclass
            // qualifies without a compile-time dependency. Children are searched depth-first, and
            // the first match wins.
            if (klass.getName().endsWith("RecyclerView")) {
                return v;
            }
            klass = klass.getSuperclass();
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View found = PanelWidth.recycler(group.getChildAt(i));
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    private static boolean isChannelList(Object value) {
        if (!(value instanceof List)) {
            return false;
        }
        List items = (List)value;
        // Only the first element is checked, so an empty list is never recognised. Discovery keeps
        // failing until a group has channels.
        return !items.isEmpty() && items.get(0) != null && items.get(0).getClass().getName().endsWith(".data.Channel");
    }

    private List<?> channels() {
        try {
            View recycler = PanelWidth.recycler(this.list);
            if (recycler == null) {
                return null;
            }
            if (adapterField == null) {
                // Finds the adapter as the first non-static, non-primitive, non-View field of the
                // recycler that holds a List of channels. The search stops before View's own
                // fields. The result is cached in static fields for all instances.
                outer: for (Class<?> klass = recycler.getClass(); klass != null && klass != View.class; klass = klass.getSuperclass()) {
                    for (Field field : klass.getDeclaredFields()) {
                        if (field.getType().isPrimitive() || Modifier.isStatic(field.getModifiers())) continue;
                        field.setAccessible(true);
                        Object value = field.get(recycler);
                        if (value == null || value instanceof View) continue;
                        Field items = PanelWidth.listField(value);
                        if (items == null) continue;
                        adapterField = field;
                        itemsField = items;
                        break outer;
                    }
                }
                if (adapterField == null) {
                    return null;
                }
            }
            Object adapter = adapterField.get(recycler);
            if (adapter == null) {
                return null;
            }
            // The adapter behind the cached field can be replaced. If the cached items field does
            // not belong to the new adapter's class hierarchy, it is searched for again.
            if (itemsField.getDeclaringClass() != adapter.getClass() && !itemsField.getDeclaringClass().isInstance(adapter)) {
                Field items = PanelWidth.listField(adapter);
                if (items == null) {
                    return null;
                }
                itemsField = items;
            }
            Object value = itemsField.get(adapter);
            return value instanceof List ? (List)value : null;
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    private static Field listField(Object holder) throws IllegalAccessException {
        Class<?> klass = holder.getClass();
        while (klass != null && klass != Object.class) {
            for (Field field : klass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !List.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                if (!PanelWidth.isChannelList(field.get(holder))) continue;
                return field;
            }
            klass = klass.getSuperclass();
        }
        return null;
    }

    private static String nameOf(Object channel) {
        try {
            Object value = channel.getClass().getMethod("getName").invoke(channel);
            // A channel without a usable name measures as zero width, so it never becomes the
            // longest.
            return value != null ? value.toString() : "";
        }
        catch (Throwable ignored) {
            return "";
        }
    }

    private static int slot(TextView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A width of 0 is a weighted slot, so its measured width is used. Otherwise the parent's
        // content width is the slot.
        if (lp != null && lp.width == 0) {
            return view.getWidth();
        }
        View parent = (View)view.getParent();
        return parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
    }

    private int computeNeed(List<?> channels) {
        View recycler = PanelWidth.recycler(this.list);
        if (!(recycler instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup group = (ViewGroup)recycler;
        int width = this.list.getWidth();
        Paint namePaint = null;
        int fixed = -1;
        int neededProgramme = -1;
        for (int i = 0; i < group.getChildCount(); ++i) {
            View item = group.getChildAt(i);
            View v = item.findViewById(this.nameId);
            if (v instanceof TextView && v.getWidth() > 0 && fixed < 0) {
                TextView name = (TextView)v;
                namePaint = new Paint(name.getPaint());
                float base = v instanceof FitTextView ? ((FitTextView)v).baseSize() : name.getTextSize();
                namePaint.setTextSize(base);
                // fixed is every pixel of the list width that the name text cannot use. Example:
                // list 300, slot 200, paddings 8+8 give 116.
                fixed = name.getPaddingLeft() + (width - PanelWidth.slot(name)) + name.getPaddingRight();
            }
            if (!((v = item.findViewById(this.programmeId)) instanceof TextView) || v.getVisibility() != View.VISIBLE || v.getWidth() <= 0) continue;
            TextView programme = (TextView)v;
            CharSequence text = programme.getText();
            if (text == null || text.length() <= 0) continue;
            // Only rows currently attached to the recycler are measured for programme text. Names
            // are measured for every channel in the list.
            int need = (int)Math.ceil(programme.getPaint().measureText(text, 0, text.length())) + programme.getPaddingLeft() + programme.getPaddingRight() + (width - PanelWidth.slot(programme));
            if (need <= neededProgramme) continue;
            neededProgramme = need;
        }
        if (namePaint == null) {
            return -1;
        }
        String worst = "";
        float worstWidth = 0.0f;
        if (channels != null) {
            for (Object channel : channels) {
                String name = PanelWidth.nameOf(channel);
                float measured = namePaint.measureText(name);
                if (!(measured > worstWidth)) continue;
                worst = name;
                worstWidth = measured;
            }
        }
        // The 4 px is slack on top of the rounded-up text width.
        int neededName = fixed + (int)Math.ceil(worstWidth) + 4;
        Log.i(TAG, "group of " + (channels != null ? channels.size() : 0) + " channels: longest name \"" + worst + "\" needs " + neededName + " px, programme lines need " + neededProgramme + " px (original " + this.originalWidth + ")");
        return Math.max(neededName, neededProgramme);
    }

    @Override
    public void onGlobalLayout() {
        try {
            if (this.panel.getVisibility() != View.VISIBLE || this.panel.getWidth() == 0) {
                return;
            }
            boolean epgOpen = this.epg.getVisibility() == View.VISIBLE;
            int target;
            if (epgOpen) {
                target = this.originalWidth;
            } else {
                List<?> channels = this.channels();
                int size = channels == null ? -1 : channels.size();
                // The cache key is the list's identity, its size and the EPG state. An in-place
                // edit that keeps the size reuses the old measurement. lastEpg is still true on
                // the first pass after the EPG closes, which forces a fresh measurement.
                if (this.neededWidth < 0 || channels != this.lastData || size != this.lastSize || epgOpen != this.lastEpg) {
                    int need = this.computeNeed(channels);
                    // No laid-out name view exists yet. Nothing is cached, so the next layout pass
                    // tries again.
                    if (need < 0) {
                        return;
                    }
                    this.neededWidth = need;
                    this.lastData = channels;
                    this.lastSize = size;
                }
                target = this.adaptiveTarget(this.neededWidth);
            }
            this.lastEpg = epgOpen;
            ViewGroup.LayoutParams lp = this.list.getLayoutParams();
            // setLayoutParams triggers another layout pass and so another call here. Returning
            // when the width already matches is what ends that loop.
            if (lp.width == target) {
                return;
            }
            lp.width = target;
            this.list.setLayoutParams(lp);
            if (target != this.lastTarget) {
                this.lastTarget = target;
                Log.i(TAG, (epgOpen ? "EPG open -> channel_list back to original " : "EPG closed -> channel_list ") + target + " px" + (epgOpen ? "" : (target == this.originalWidth ? " (original, names fit)" : " (adaptive, need " + this.neededWidth + ")") ));
            }
        }
        catch (Throwable throwable) {
            Log.w(TAG, "layout adjust failed: " + throwable);
        }
    }

    // Clamps the needed width between the original width and 90% of the screen minus the rest of the panel.
    private int adaptiveTarget(int need) {
        // Example: root 1920 gives 1728; panel 900 with list 300 leaves 600 for the rest, so
        // available is 1128. A need of 1300 becomes 1128; a need of 250 becomes the original
        // width.
        int available = (int)((float)this.panel.getRootView().getWidth() * 0.9f) - (this.panel.getWidth() - this.list.getWidth());
        // If the screen leaves less room than the original width, the original width still wins.
        int cap = Math.max(this.originalWidth, available);
        return Math.min(Math.max(this.originalWidth, need), cap);
    }
}
