package unnamed;

import top.fenvevik.mytv.legacy.activities.SettingsActivity;

/** Gives the first category the focus once the settings screen is laid out. */
public final class InitialFocusRunnable implements Runnable {
    private final int id;
    private final SettingsActivity activity;

    public InitialFocusRunnable(int id, SettingsActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.catUser.requestFocus();
    }
}
