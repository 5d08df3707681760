/*
 * Shows a dialog with no title, the given message and one confirm button that finishes the
 * Activity, passing false for the cancel/outside-touch flag; a non-Activity context gets no dialog
 * at all.
 */
package com.baidu.hi.location.alert;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.location.geo.DialogHelper;

public class FinishDialog {
    public static void showErrorAndFinish(final Context context, String message) {
        if (context instanceof Activity) {
            DialogHelper.getInstance().showConfirmDialog(context, "", message,
                    context.getString(R.string.button_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Activity)context).finish();
                        }
                    }, false);
        }
    }
}
