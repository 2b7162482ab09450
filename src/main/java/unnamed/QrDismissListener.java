/*
 * When the pay dialog closes, cancels the activity's countdown timer and its polling job, if
 * either is set, so neither keeps running for a closed dialog.
 */
package unnamed;

import android.content.DialogInterface;

import top.fenvevik.mytv.legacy.activities.PackageSelectActivity;

/** A closed pay dialog stops its countdown and its order polling. */
public final class QrDismissListener implements DialogInterface.OnDismissListener {
    private final PackageSelectActivity activity;

    public QrDismissListener(PackageSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.countDownTimer != null) activity.countDownTimer.cancel();
        if (activity.job != null) activity.job.cancel(null);
    }
}
