/*
 * Counts down five minutes in one-second ticks and writes the time left into the given TextView.
 * At the end it dismisses the activity's payDialog and announces that the order has expired.
 */
package unnamed;

import android.os.CountDownTimer;
import android.widget.TextView;
import android.widget.Toast;

import top.fenvevik.mytv.legacy.activities.PackageSelectActivity;

/** The five minutes a pay dialog stays open; then the order has expired and the dialog closes. */
public final class PayCountDownTimer extends CountDownTimer {
    private final TextView text;
    private final PackageSelectActivity activity;

    public PayCountDownTimer(TextView text, PackageSelectActivity activity) {
        // 300000 ms in all with 1000 ms intervals, so onTick fires about once a second.
        super(300_000L, 1000L);
        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long seconds = millisUntilFinished / 1000;
        // Minutes and seconds are each padded to two digits; for example, 125000 ms left gives 125
        // s and "02:05".
        String left = String.format("%02d:%02d", seconds / 60, seconds % 60);
        text.setText(LocaleStrings.localized("剩余时间 " + left, "剩餘時間 " + left, "Time left " + left));
    }

    @Override
    public void onFinish() {
        if (activity.payDialog != null) activity.payDialog.dismiss();
        Toast.makeText(activity, LocaleStrings.localized("订单已过期", "訂單已過期", "Order expired"), Toast.LENGTH_SHORT).show();
    }
}
