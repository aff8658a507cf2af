package eu.dalmeto.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** Shows one progress dialog at a time while a Parse call runs. **/
public class ShowProgressDialog {
    ProgressDialog dialog;

    public void showProgressIndicator(Context context, String title, String message, boolean cancelable) {
        dismissProgressIndicator();
        dialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    public void dismissProgressIndicator() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }
}
