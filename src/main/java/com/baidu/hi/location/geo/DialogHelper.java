/*
 * Builds LocationDialog instances from optional parts and shows them only on a live Activity. Both
 * public builders hide each part whose text is blank or whose array is null, and attach listeners
 * only when given. They then pass the inner Dialog to showDialog and return it whether or not it
 * was shown. The helper keeps no state besides its lazily created single instance.
 */
package com.baidu.hi.location.geo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.location.widget.LocationDialog;
import com.baidu.hi.utils.StringUtil;

public class DialogHelper {

    private static volatile DialogHelper instance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built instance, and the second check inside the lock stops two threads from both creating
     * one.
     */
    public static DialogHelper getInstance() {
        if (instance == null) {
            synchronized (DialogHelper.class) {
                if (instance == null) {
                    instance = new DialogHelper();
                }
            }
        }
        return instance;
    }

    public Dialog showConfirmDialog(Context context, String title, String message,
                                    String okText, View.OnClickListener okListener,
                                    boolean shouldCanceledOnOutSide) {
        LocationDialog dialog = new LocationDialog(context);
        if (StringUtil.hasNonBlankText(title)) {
            dialog.showTitle(title);
        } else {
            dialog.hideTitle();
        }

        if (StringUtil.hasNonBlankText(message)) {
            dialog.showMessage(message);
        } else {
            dialog.hideMessage();
        }

        if (StringUtil.hasNonBlankText(okText)) {
            dialog.showLeftButton(okText);
        } else {
            dialog.hideLeftButton();
        }

        if (okListener != null) {
            dialog.setLeftButtonListener(okListener);
        }

        // The confirm dialog has a single button, so the right button is hidden and its listener
        // cleared.
        dialog.hideRightButton();
        dialog.setRightButtonListener(null);
        dialog.setCancelableAndOutsideTouch(shouldCanceledOnOutSide);
        showDialog(context, dialog.dialog);
        return dialog.dialog;
    }

    public Dialog showListDialog(Context context, String title, String[] items,
                                 AdapterView.OnItemClickListener itemClickListener) {
        LocationDialog dialog = new LocationDialog(context);
        if (StringUtil.hasNonBlankText(title)) {
            dialog.showTitle(title);
        } else {
            dialog.hideTitle();
        }

        // Only null hides the menu; an empty array still goes to showContextMenu.
        if (items != null) {
            dialog.showContextMenu(context, items);
        } else {
            dialog.hideContextMenu();
        }

        if (itemClickListener != null) {
            dialog.setContextMenuItemClickListener(itemClickListener);
        }

        showDialog(context, dialog.dialog);
        return dialog.dialog;
    }

    private void showDialog(@NonNull final Context context, @NonNull final Dialog dialog) {
        // Dialogs on a non-Activity context, or on an Activity already finishing, are built but
        // never shown.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }
}
