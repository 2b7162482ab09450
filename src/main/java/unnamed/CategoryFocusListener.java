package unnamed;

import android.view.View;

import top.fenvevik.mytv.legacy.activities.SettingsActivity;

/** Moving the focus onto a settings category opens its section, as a TV remote expects. */
public final class CategoryFocusListener implements View.OnFocusChangeListener {
    private final SettingsActivity activity;
    private final int index;
    private final int id;

    public CategoryFocusListener(SettingsActivity activity, int index, int id) {
        this.activity = activity;
        this.index = index;
        this.id = id;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) activity.showSection(index);
    }
}
