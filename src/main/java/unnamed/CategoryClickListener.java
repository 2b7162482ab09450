/*
 * Forwards a click on a settings category to SettingsActivity.showSection with the index fixed at
 * construction; the clicked view plays no part in which section opens.
 */
package unnamed;

import android.view.View;

import top.fenvevik.mytv.legacy.activities.SettingsActivity;

/** A settings category opens its section. */
public final class CategoryClickListener implements View.OnClickListener {
    private final int index;
    private final SettingsActivity activity;

    public CategoryClickListener(int index, SettingsActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showSection(index);
    }
}
