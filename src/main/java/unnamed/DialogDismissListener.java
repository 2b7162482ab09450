/*
 * Closes the dialog given at construction on each click; neither the id nor the clicked view
 * changes what happens.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

/** A dialog button that closes its dialog. */
public final class DialogDismissListener implements View.OnClickListener {
    private final int id;
    private final Dialog dialog;

    public DialogDismissListener(int id, Dialog dialog) {
        this.id = id;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
