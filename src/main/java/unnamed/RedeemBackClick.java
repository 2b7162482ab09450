package unnamed;

import android.view.KeyEvent;
import android.view.View;

import top.fenvevik.mytv.legacy.activities.RedeemCodeActivity;

/** The on-screen back button leaves the redeem screen as the back key does. */
public final class RedeemBackClick implements View.OnClickListener {
    private final RedeemCodeActivity activity;

    public RedeemBackClick(RedeemCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
