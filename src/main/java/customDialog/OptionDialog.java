/*
 * Turns a comma-separated string into a list dialog. createDialog drops empty pieces and shows the
 * rest as AlertDialog items. An item tap or the Cancel button is routed to the CallBack given at
 * construction. The index passed on is the position in the filtered list, so for ",A,,B" tapping B
 * reports 1, not 3.
 */
package customDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A list dialog built from a comma-separated string; picks and cancels go to the CallBack.
 */
public class OptionDialog {
    private final CallBack mCallBack;

    /**
     * OnClick gets the tapped index and its text. Only the Cancel button calls canceOnClick here;
     * dismissing the dialog any other way reaches neither method.
     */
    public interface CallBack {
        void OnClick(int Cnt, String str);
        void canceOnClick();
    }

    public OptionDialog(Context context, CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * content is like "YUYV,JPEG,H264,"; empty entries are dropped.
     */
    public void createDialog(Context context, String title, String content) {
        List<String> list = new ArrayList<String>();
        for (String s : content.split(",")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        // The array is final so the item listener can index it with the tapped position.
        final String[] entries = list.toArray(new String[0]);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallBack.OnClick(which, entries[which]);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallBack.canceOnClick();
                    }
                })
                .show();
    }
}
