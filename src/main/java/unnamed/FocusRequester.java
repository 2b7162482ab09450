package unnamed;

import android.view.View;

/** Moves the focus to a view once it is on screen. */
public final class FocusRequester implements Runnable {
    private final View view;
    private final int id;

    public FocusRequester(View view, int id) {
        this.view = view;
        this.id = id;
    }

    @Override
    public void run() {
        view.requestFocus();
    }
}
