/*
 * Runs once a second on the activity's mainHandler: it lowers the shared countdownSeconds and
 * posts itself again until the count reaches zero. At zero it clears the lock flag, the retry
 * count and the message.
 */
package unnamed;

import top.fenvevik.mytv.legacy.activities.RedeemCodeActivity;

/** One second of the redeem lock: counts down, and at zero unlocks input again. */
public final class CountdownTick implements Runnable {
    private final int id;
    private final RedeemCodeActivity activity;

    public CountdownTick(int id, RedeemCodeActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.countdownSeconds--;
        // At 1 the tick gives 0 and unlocks without ever showing zero seconds.
        if (activity.countdownSeconds <= 0) {
            activity.countingDown = false;
            activity.retryCount = 0;
            activity.messageText.setText("");
            return;
        }
        activity.messageText.setText(LocaleStrings.countdownMessage(activity.countdownSeconds));
        activity.mainHandler.postDelayed(this, 1000L);
    }
}
