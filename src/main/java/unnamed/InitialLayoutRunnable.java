package unnamed;

import android.view.View;

import top.fenvevik.mytv.legacy.R;
import top.fenvevik.mytv.legacy.activities.RedeemCodeActivity;

/** Puts the focus on the keypad's middle key once the redeem screen is laid out. */
public final class InitialLayoutRunnable implements Runnable {
    private final RedeemCodeActivity activity;
    private final int id;

    public InitialLayoutRunnable(RedeemCodeActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        View middle = activity.findViewById(R.id.btn_5);
        if (middle != null) middle.requestFocus();
    }
}
