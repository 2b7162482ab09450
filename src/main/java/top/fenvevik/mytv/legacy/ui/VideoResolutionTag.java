package top.fenvevik.mytv.legacy.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import top.fenvevik.mytv.legacy.R;

/** The resolution tag on the main screen (4K, 1080P, 720P, ...) for the video now playing. */
public final class VideoResolutionTag {
    private VideoResolutionTag() {}

    public static void update(Context context, int width, int height) {
        int lines = Math.min(width, height);
        String text = lines <= 0 ? "" : lines >= 2160 ? "4K" : lines >= 1080 ? "1080P" : lines >= 720 ? "720P"
                : lines >= 480 ? "480P" : lines + "P";
        show(context, text);
    }

    public static void reset(Context context) {
        show(context, "");
    }

    private static void show(Context context, String text) {
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        activity.runOnUiThread(() -> {
            TextView tag = activity.findViewById(R.id.resolution_tag);
            if (tag == null) return;
            tag.setText(text);
            tag.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }
}
