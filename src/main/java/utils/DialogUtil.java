package utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenlatix.R;

/**
 * Builds the loading dialog.
 */
public class DialogUtil {

    /**
     * Shows a loading dialog and returns it. A null msg hides the tip text.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);

        TextView tipTextView = dialog.findViewById(R.id.tipTextView);
        if (msg != null) {
            tipTextView.setText(msg);
        } else {
            tipTextView.setVisibility(View.GONE);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
