package unnamed;

import android.view.MotionEvent;
import android.view.View;

/** Shrinks a view a little while it is pressed; the number is the shrink in percent. */
public final class PressFeedbackListener implements View.OnTouchListener {
    private final int percent;

    public PressFeedbackListener(int percent) {
        this.percent = percent;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        float scale = action == MotionEvent.ACTION_DOWN ? 1f - percent / 100f : 1f;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        return false;
    }
}
