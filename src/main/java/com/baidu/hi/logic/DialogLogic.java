/*
 * Builds and shows the app's custom dialogs. Each public show method fills a DialogConfig with two
 * numeric codes, text, callbacks and flags, passes it to CustomDialogView, and takes the Dialog
 * that view exposes. Most methods register the dialog under its host Context through
 * addDialogToMap, so dismissDialogsOf and hasShowingDialog can later find every dialog recorded
 * for that screen. They then show it only while the host Activity is not finishing, through
 * showIfAlive for an arbitrary Context or showIfNotFinishing for a known Activity. The "top"
 * variants take their host from BaseActivity.getTopActivity or getSecondActivity instead of a
 * Context argument. One shared instance comes from getInstance, and its map and the requestId and
 * currentDialog fields are plain fields with no locking around them.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Login;
import com.baidu.hi.adapter.ImageListAdapter;
import com.baidu.hi.entity.DialogConfig;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.hi.widget.VCardShareDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton through which callers build, show, track and later dismiss dialogs. The
 * first DialogConfig argument is a layout code and the second a button code. In the methods here,
 * button code 2 goes with a single left button text and code 1 with both left and right texts.
 */
public class DialogLogic {

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-constructed object.
     */
    private static volatile DialogLogic instance;

    /**
     * Keys are host Contexts, values are the dialogs registered for them in creation order. An
     * entry leaves only through dismissDialogsOf, so the map keeps its Context and dialogs
     * reachable until that call is made. A null key is possible, because HashMap accepts one and
     * the top-activity methods may register with a null activity.
     */
    private Map<Context, List<Dialog>> dialogsByContext = new HashMap<>();
    private Dialog pendingDialog = null;
    /**
     * Package-private. Holds the id passed to the most recent showListDialogWithRequest call whose
     * dialog was created, and is overwritten by each later such call.
     */
    long requestId;
    /**
     * Last dialog created by showListDialogWithRequest or showEditDialog. Each of those overwrites
     * it, and nothing here clears it on dismissal.
     */
    Dialog currentDialog;

    /**
     * Private so instances come only from getInstance. The field initializer has already made the
     * map, so the test passes and the map is replaced by another empty HashMap. Either way the
     * instance starts with no entries.
     */
    private DialogLogic() {
        if (dialogsByContext != null) {
            dialogsByContext = new HashMap<>();
        }
    }

    /**
     * Lazily creates the instance. The unsynchronized first check skips the lock once the instance
     * exists. The second check inside the lock stops two threads that both saw null from creating
     * two instances.
     */
    public static DialogLogic getInstance() {
        if (instance == null) {
            synchronized (DialogLogic.class) {
                if (instance == null) {
                    instance = new DialogLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Appends the dialog to the list for this context, creating the list on first use. The put
     * runs on every call; when the list already existed it stores the same list again. Registering
     * the same dialog twice leaves it in the list twice, and dismissDialogsOf then visits it
     * twice.
     */
    private void addDialogToMap(Context context, Dialog dialog) {
        List<Dialog> dialogs = dialogsByContext.get(context);
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        dialogs.add(dialog);
        dialogsByContext.put(context, dialogs);
    }

    /**
     * Single-button dialog on the top activity, with cancelability chosen by the caller. The first
     * code is 1 for a non-empty title and 3 for a null or empty one: title "" gives 3, title "Tip"
     * gives 1. A null top activity is not rejected here. The config gets a null context, and any
     * dialog produced is registered under the null key and returned without being shown.
     */
    public Dialog showTopDialogCancelable(String title, String message,
                                          String firstBtn, DialogCallback callback, boolean isCancelable) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 2, act);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
            // The top activity is read again after the view is built. The dialog is shown only if
            // the same activity is still on top and not finishing. Otherwise the caller gets a
            // registered dialog that is not showing.
            if (act != null && act.equals(BaseActivity.getTopActivity())) {
                showIfNotFinishing(act, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Same flow as showTopDialogCancelable, except isCancelable is left at whatever default
     * DialogConfig gives it.
     */
    public Dialog showTopDialog(String title, String message,
                                String firstBtn, DialogCallback callback) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 2, act);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.callback = callback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
            if (act != null && act.equals(BaseActivity.getTopActivity())) {
                showIfNotFinishing(act, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Single-button dialog on a caller-supplied context. Through showIfAlive it appears only when
     * the context is an Activity that is not finishing. For an application context the dialog is
     * registered and returned but never shown.
     */
    public Dialog showContextDialog(Context context, String title, String message,
                                    String firstBtn, DialogCallback callback) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 2, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.callback = callback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Unlike showTopDialog, this returns null without building anything when there is no top
     * activity. The only button is labelled from R.string.button_confirm, and no callback is set.
     */
    public Dialog showTopConfirmDialog(String title, String message) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        Context context = BaseActivity.getTopActivity();
        if (context == null) {
            return null;
        }
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 2, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = context.getString(R.string.button_confirm);
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * The context is dereferenced for the button label before anything else happens, so a null
     * context throws a NullPointerException rather than returning null.
     */
    public Dialog showConfirmDialog(Context context, String title, String message) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 2, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = context.getString(R.string.button_confirm);
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Resolves all three strings through the application context, then delegates to showTopDialog.
     * Every id must name an existing string resource, or getString throws
     * Resources.NotFoundException before any dialog is built.
     */
    public Dialog showStringResDialog(int titleResId, int messageResId, int firstResId,
                                      DialogCallback callback) {
        String title = HiApplication.context.getString(titleResId);
        String message = HiApplication.context.getString(messageResId);
        String firstButton = HiApplication.context.getString(firstResId);
        return showTopDialog(title, message, firstButton, callback);
    }

    /**
     * Resource-id form of showTopDialogCancelable. Strings are resolved the same way as in
     * showStringResDialog.
     */
    public Dialog showStringResDialogCancelable(int titleResId, int messageResId, int firstResId,
                                                DialogCallback callback, boolean isCancelable) {
        String title = HiApplication.context.getString(titleResId);
        String message = HiApplication.context.getString(messageResId);
        String firstButton = HiApplication.context.getString(firstResId);
        return showTopDialogCancelable(title, message, firstButton, callback, isCancelable);
    }

    /**
     * Title and button label come from resource ids and the message from the caller. The dialog
     * goes to the given context through showContextDialog.
     */
    public Dialog showMixedResDialog(Context context, int titleResId, String message,
                                     int firstButtonResId, DialogCallback callback) {
        String title = HiApplication.context.getString(titleResId);
        String firstButton = HiApplication.context.getString(firstButtonResId);
        return showContextDialog(context, title, message, firstButton, callback);
    }

    /**
     * Two-button dialog hosted by the activity returned from BaseActivity.getSecondActivity. If
     * that is null, the method returns null before building anything.
     */
    public Dialog showSecondTopDialog(String title, String message, String firstBtn,
                                      String secondBtn, DialogCallback callback, boolean isCancelable) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getSecondActivity();
        if (act == null) {
            return null;
        }
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, act);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
            // Shown only if getSecondActivity still returns the same activity after the view is
            // built and that activity is not finishing. Otherwise the dialog stays registered and
            // unshown.
            if (act.equals(BaseActivity.getSecondActivity())) {
                showIfNotFinishing(act, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Shorthand for showTopTwoButtonDialog with isCancelable fixed to true.
     */
    public Dialog showTwoButtonDialog(String title, String message, String firstBtn,
                                      String secondBtn, DialogCallback callback) {
        return showTopTwoButtonDialog(title, message, firstBtn, secondBtn, callback, true);
    }

    /**
     * Two-button dialog on the top activity. It returns null when there is none. The first code is
     * 1 with a non-empty title and 3 without, and the button code is 1 with both texts set.
     */
    public Dialog showTopTwoButtonDialog(String title, String message, String firstBtn,
                                         String secondBtn, DialogCallback callback, boolean isCancelable) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        if (act == null) {
            return null;
        }
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, act);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
            // The top activity is rechecked after construction, as in showTopDialogCancelable. If
            // it changed, the dialog is left registered but not shown.
            if (act.equals(BaseActivity.getTopActivity())) {
                showIfNotFinishing(act, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Cancelable view dialog with its top line kept (isShow true).
     */
    public Dialog showViewDialog(Context context, String title, View view, String firstBtn,
                                 String secondBtn, DialogCallback callback) {
        return showViewDialogInternal(context, title, view, firstBtn, secondBtn, callback, true, true);
    }

    /**
     * Puts the caller's view in the middle area of a two-button dialog and leaves message unset.
     * When isShow is false, hideTopLine runs before the dialog is read. The view is attached only
     * after the dialog is confirmed non-null, and then the dialog is registered and shown through
     * showIfAlive.
     */
    private Dialog showViewDialogInternal(Context context, String title, View view, String firstBtn,
                                          String secondBtn, DialogCallback callback, boolean isCancelable,
                                          boolean isShow) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, context);
        config.title = title;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        // isShow false removes the top line. That is the only effect of this flag here.
        if (!isShow) {
            dialogView.hideTopLine();
        }
        dialog = dialogView.dialog;
        if (dialog != null) {
            dialogView.setMiddleContent(view);
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Always uses first code 17, whether or not a title is given. It always calls hideTopLine, and
     * the dialog is always cancelable.
     */
    public Dialog showCenteredViewDialog(Context context, String title, View view, String firstBtn,
                                         String secondBtn, DialogCallback callback) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(17, 1, context);
        config.title = title;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        config.isCancelable = true;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialogView.hideTopLine();
        dialog = dialogView.dialog;
        if (dialog != null) {
            dialogView.setMiddleContent(view);
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Two-button dialog on a given context. Any exception thrown while showing is caught and
     * logged. The dialog is still returned and stays in the map, so the caller may hold a dialog
     * that never appeared.
     */
    public Dialog showFourFieldDialog(Context context, String title, String message,
                                      String firstBtn, String secondBtn, DialogCallback callback) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            try {
                showIfAlive(context, dialogView.dialog);
            } catch (Exception e) {
                LogUtil.e("DialogLogic", "dialog show occur error", e);
            }
        }
        return dialog;
    }

    /**
     * Same as showFourFieldDialog plus caller-chosen cancelability. A failure to show is likewise
     * logged and swallowed.
     */
    public Dialog showFourFieldDialogCancelable(Context context, String title, String message,
                                                String firstBtn, String secondBtn, DialogCallback callback,
                                                boolean isCancelable) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            try {
                showIfAlive(context, dialogView.dialog);
            } catch (Exception e) {
                LogUtil.e("DialogLogic", "dialog show occur error", e);
            }
        }
        return dialog;
    }

    /**
     * Resolves the four strings from resources and delegates to showTwoButtonDialog. The result is
     * a cancelable two-button dialog on the top activity.
     */
    public Dialog showFourResDialog(int titleResId, int messageResId, int firstResId,
                                    int secondResId, DialogCallback callback) {
        String title = HiApplication.context.getString(titleResId);
        String message = HiApplication.context.getString(messageResId);
        String firstBtn = HiApplication.context.getString(firstResId);
        String secondBtn = HiApplication.context.getString(secondResId);
        return showTwoButtonDialog(title, message, firstBtn, secondBtn, callback);
    }

    /**
     * Like showFourResDialog, but the caller picks cancelability through showTopTwoButtonDialog.
     */
    public Dialog showFourResDialogCancelable(int titleResId, int messageResId, int firstResId,
                                              int secondResId, DialogCallback callback, boolean isCancelable) {
        String title = HiApplication.context.getString(titleResId);
        String message = HiApplication.context.getString(messageResId);
        String firstBtn = HiApplication.context.getString(firstResId);
        String secondBtn = HiApplication.context.getString(secondResId);
        return showTopTwoButtonDialog(title, message, firstBtn, secondBtn, callback, isCancelable);
    }

    /**
     * Routes to showViewDialogInternal with both flags false. The dialog is therefore not
     * cancelable and its top line is hidden.
     */
    public Dialog showViewDialogNonCancelable(Context context, String title, View view,
                                              String firstBtn, String secondBtn, DialogCallback callback) {
        return showViewDialogInternal(context, title, view, firstBtn, secondBtn, callback, false, false);
    }

    /**
     * Resolves four string resources and hands them to showTopDialogNoAction. That method builds
     * and registers the dialog but does not show it, so the caller must call show() on the result.
     */
    public Dialog showFourResDialogTop(int titleResId, int messageResId, int firstResId,
                                       int secondResId, DialogCallback callback, boolean isCancelable) {
        String title = HiApplication.context.getString(titleResId);
        String message = HiApplication.context.getString(messageResId);
        String firstBtn = HiApplication.context.getString(firstResId);
        String secondBtn = HiApplication.context.getString(secondResId);
        return showTopDialogNoAction(title, message, firstBtn, secondBtn, callback, isCancelable);
    }

    /**
     * Builds a two-button dialog on the top activity and registers it, but never shows it. It
     * returns null when there is no top activity.
     */
    private Dialog showTopDialogNoAction(String title, String message, String firstBtn,
                                         String secondBtn, DialogCallback callback, boolean isCancelable) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        if (act == null) {
            return null;
        }
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, act);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Whatever its name suggests, this builds and registers a two-button dialog on the given
     * context without showing it. The caller decides when to call show().
     */
    public Dialog showContextDialogNoShow(Context context, String title,
                                          String message, String firstBtn, String secondBtn,
                                          DialogCallback dialogCallback) {
        Dialog dialog = null;
        boolean hasTitle = title != null && title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 1, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = dialogCallback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Always uses first code 3, even when a title is passed, although the title is still copied
     * into the config. Unlike showTopTwoButtonDialog, it does not re-read the top activity before
     * showing.
     */
    public Dialog showTopDialogIfActive(String title, String message, String firstBtn,
                                        String secondBtn, DialogCallback dialogCallback) {
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        Dialog dialog = null;
        if (act != null) {
            DialogConfig config = new DialogConfig(3, 1, act);
            config.title = title;
            config.leftButtonText = firstBtn;
            config.rightButtonText = secondBtn;
            config.message = message;
            config.callback = dialogCallback;
            CustomDialogView dialogView = new CustomDialogView(config);
            dialog = dialogView.dialog;
            if (dialog != null) {
                addDialogToMap(act, dialogView.dialog);
                showIfNotFinishing(act, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * A null context returns null without building. The first code is fixed at 3 regardless of the
     * title.
     */
    public Dialog showContextDialogIfActive(Context context, String title,
                                            String message, String firstBtn, String secondBtn,
                                            DialogCallback dialogCallback) {
        Dialog dialog = null;
        if (context != null) {
            DialogConfig config = new DialogConfig(3, 1, context);
            config.title = title;
            config.leftButtonText = firstBtn;
            config.rightButtonText = secondBtn;
            config.message = message;
            config.callback = dialogCallback;
            CustomDialogView dialogView = new CustomDialogView(config);
            dialog = dialogView.dialog;
            if (dialog != null) {
                addDialogToMap(context, dialogView.dialog);
                showIfAlive(context, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * A null context returns null.
     */
    public Dialog showDialogWithDismiss(Context context, String title,
                                        String message, String firstBtn, String secondBtn,
                                        DialogCallback dialogCallback, OnDismissListener listener) {
        Dialog dialog = null;
        if (context != null) {
            DialogConfig config = new DialogConfig(3, 1, context);
            config.title = title;
            config.leftButtonText = firstBtn;
            config.rightButtonText = secondBtn;
            config.message = message;
            config.callback = dialogCallback;
            CustomDialogView dialogView = new CustomDialogView(config);
            dialog = dialogView.dialog;
            if (dialog != null) {
                // The listener is attached before show so every later dismissal reaches it. Dialog
                // holds a single dismiss listener, so this call replaces any listener already set
                // on that dialog.
                dialogView.dialog.setOnDismissListener(listener);
                addDialogToMap(context, dialogView.dialog);
                showIfAlive(context, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Like showViewDialog, but it checks for a null context and always uses first code 3. The view
     * is attached only after the dialog is known to exist.
     */
    public Dialog showViewDialogIfActive(Context context, String title, View view,
                                         String firstBtn, String secondBtn, DialogCallback dialogCallback) {
        Dialog dialog = null;
        if (context != null) {
            DialogConfig config = new DialogConfig(3, 1, context);
            config.title = title;
            config.leftButtonText = firstBtn;
            config.rightButtonText = secondBtn;
            config.callback = dialogCallback;
            CustomDialogView dialogView = new CustomDialogView(config);
            dialog = dialogView.dialog;
            if (dialog != null) {
                dialogView.setMiddleContent(view);
                addDialogToMap(context, dialogView.dialog);
                showIfAlive(context, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Returns the CustomDialogView instead of the bare Dialog, so the caller keeps access to the
     * view. Code 6 carries a bitmap, both callbacks and both button texts. When the view yields no
     * dialog, null is returned and nothing is registered.
     */
    public CustomDialogView buildPhotoDialog(Context context, String title, String message,
                                             String firstBtn, String secondBtn, DialogCallback dialogCallback,
                                             ConfirmCallback confirmCallback, Bitmap bitmap) {
        CustomDialogView dialogView = null;
        DialogConfig config = new DialogConfig(6, 1, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = dialogCallback;
        config.confirmCallback = confirmCallback;
        config.bitmap = bitmap;
        dialogView = new CustomDialogView(config);
        if (dialogView.dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        } else {
            dialogView = null;
        }
        return dialogView;
    }

    /**
     * Same as buildPhotoDialog with first code 8 instead of 6. Null is returned when no dialog was
     * produced.
     */
    public CustomDialogView buildPhotoDialogAlt(Context context, String title, String message,
                                                String firstBtn, String secondBtn, DialogCallback dialogCallback,
                                                ConfirmCallback confirmCallback, Bitmap bitmap) {
        CustomDialogView dialogView = null;
        DialogConfig config = new DialogConfig(8, 1, context);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = dialogCallback;
        config.confirmCallback = confirmCallback;
        config.bitmap = bitmap;
        dialogView = new CustomDialogView(config);
        if (dialogView.dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        } else {
            dialogView = null;
        }
        return dialogView;
    }


    /**
     * Uses codes 1 and 4, with only a title, a message and a cancelCallback. No button text or
     * DialogCallback is set.
     */
    public Dialog showCallbackDialog(Context context, String title, String message, CancelCallback cancelCallback) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(1, 4, context);
        config.title = title;
        config.message = message;
        config.cancelCallback = cancelCallback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * hasCheck is copied into config.autoDismiss. The view is returned, or null when no dialog was
     * produced, in which case nothing is registered.
     */
    public CustomDialogView showListDialogBuilder(Context context, String title,
                                                  String[] items, boolean hasCheck, OnItemClickListener listener) {
        CustomDialogView dialogView = null;
        DialogConfig config = new DialogConfig(4, 5, context);
        config.title = title;
        config.items = items;
        config.itemClickListener = listener;
        config.autoDismiss = hasCheck;

        dialogView = new CustomDialogView(config);
        if (dialogView.dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        } else {
            dialogView = null;
        }

        return dialogView;
    }

    /**
     * List dialog that also records the caller's request id. requestId and currentDialog are
     * updated only when a dialog was created, and before it is shown, so they describe the latest
     * such dialog even when its context cannot show it.
     */
    public Dialog showListDialogWithRequest(long requesetId, Context context, String title,
                                            String[] items, OnItemClickListener listener) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(4, 5, context);
        config.title = title;
        config.items = items;
        config.itemClickListener = listener;

        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            requestId = requesetId;
            currentDialog = dialogView.dialog;
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Plain list dialog with codes 4 and 5. Only the title, items and item listener are set.
     */
    public Dialog showListDialog(Context context, String title,
                                 String[] items, OnItemClickListener listener) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(4, 5, context);
        config.title = title;
        config.items = items;
        config.itemClickListener = listener;

        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }


    /**
     * Button code 2 instead of 5, adding a single left button with its own callback beneath the
     * list.
     */
    public Dialog showListDialogWithButton(Context context, String title,
                                           String[] items, String leftBtnText, OnItemClickListener listener,
                                           DialogCallback callback) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(4, 2, context);
        config.title = title;
        config.items = items;
        config.itemClickListener = listener;
        config.leftButtonText = leftBtnText;
        config.callback = callback;

        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Delegates to showCheckListDialog with no select-all option and no checked-change listener.
     */
    public Dialog showListDialogCancelable(Context context, String title,
                                           String[] items, OnItemClickListener listener, boolean isCancelable) {
        return showCheckListDialog(context, title, items, listener, isCancelable, false, null);
    }

    /**
     * The title argument is stored in config.message, not config.title, under first code 13.
     * showCheckAll maps to hasCheckAll, and its change events go to checkedChangeListener.
     */
    public Dialog showCheckListDialog(Context context, String title,
                                      String[] items, OnItemClickListener listener, boolean isCancelable,
                                      boolean showCheckAll, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(13, 5, context);
        config.message = title;
        config.items = items;
        config.itemClickListener = listener;
        config.isCancelable = isCancelable;
        config.hasCheckAll = showCheckAll;
        config.checkedChangeListener = checkedChangeListener;

        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Codes 11 and 6. checkedItems supplies the initial selection, and validator is stored as
     * config.choiceValidator. No DialogCallback is set.
     */
    public Dialog showChoiceDialog(Context context, String title,
                                   String leftBtnText, String rightBtnText, String[] items,
                                   int[] checkedItems, ChoiceValidator validator) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(11, 6, context);
        config.title = title;
        config.items = items;
        config.leftButtonText = leftBtnText;
        config.rightButtonText = rightBtnText;
        config.choiceValidator = validator;
        config.checkedItems = checkedItems;

        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Inserts name into the R.string.dialog_msg_delete_user text with String.format, so that
     * resource must hold a matching placeholder. The delete label becomes the left button text and
     * cancel the right. The dialog is shown on the top activity as a cancelable two-button dialog.
     */
    public Dialog showDeleteUserDialog(String name, DialogCallback callback) {
        String message = String.format(HiApplication.context
                .getString(R.string.dialog_msg_delete_user), name);
        String title = HiApplication.context.getString(R.string.title_dialog_title);
        String firstBtn = HiApplication.context.getString(R.string.button_delete);
        String secondBtn = HiApplication.context.getString(R.string.button_cancel);

        return showTwoButtonDialog(title, message, firstBtn, secondBtn, callback);
    }

    /**
     * Handler for the two buttons, passed to CustomDialogView through config.callback.
     */
    public interface DialogCallback {
        boolean leftLogic();

        boolean rightLogic();
    }

    public interface ConfirmCallback {
        void onConfirm();
    }

    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Returns true from both buttons and does nothing else. Use it where a callback is required
     * but no action is wanted.
     */
    public static class DefaultDialogCallback implements DialogCallback {
        @Override
        public boolean leftLogic() {
            return true;
        }

        @Override
        public boolean rightLogic() {
            return true;
        }

    }

    /**
     * Checks the text entered in an edit dialog.
     */
    public interface InputValidator {
        boolean acceptLeftInput(CharSequence text);

        boolean acceptRightInput(CharSequence text);
    }

    /**
     * Carried to CustomDialogView through config.choiceValidator for showChoiceDialog. The int
     * arrays hold the checked positions.
     */
    public interface ChoiceValidator {
        boolean acceptSelection(int[] checkedItems);

        boolean acceptDeselection(int[] checkedItems);
    }

    /**
     * A null context logs an error and returns null. Both branches set isCancelable to false. With
     * compulsoryUpdate true there is one button, labelled install when hasApk is true and confirm
     * otherwise. With compulsoryUpdate false the left button is cancel and the right one install
     * or confirm. For example, compulsoryUpdate false with hasApk true gives cancel on the left
     * and install on the right.
     */
    public Dialog showAppUpdateDialog(Context context, String message,
                                      boolean hasApk, boolean compulsoryUpdate, DialogCallback dialogCallback) {
        Dialog ret = null;
        if (context == null) {
            LogUtil.e("DialogLogic", "AppUpdate::showUpdateOrInstall fail.");
            return null;
        }
        LogUtil.d("DialogLogic", "AppUpdate::showUpdateOrInstall");

        if (compulsoryUpdate) {
            DialogConfig config = new DialogConfig(1, 2, context);
            config.title = HiApplication.context.getString(R.string.app_update);
            config.message = message;
            config.leftButtonText = HiApplication.context.getString(hasApk ? R.string.button_install
                    : R.string.button_confirm);
            config.callback = dialogCallback;
            config.isCancelable = false;
            CustomDialogView dialogView = new CustomDialogView(config);
            ret = dialogView.dialog;
            if (ret != null) {
                addDialogToMap(context, dialogView.dialog);
                showIfAlive(context, dialogView.dialog);
            } else {
                LogUtil.e("DialogLogic", "AppUpdate::showUpdateOrInstall compulsory dialog null.");
            }
        } else {
            DialogConfig config = new DialogConfig(1, 1, context);

            config.title = HiApplication.context.getString(R.string.app_update);
            config.message = message;
            config.leftButtonText = HiApplication.context.getString(R.string.button_cancel);
            config.rightButtonText = HiApplication.context.getString(hasApk ? R.string.button_install
                    : R.string.button_confirm);
            config.callback = dialogCallback;
            config.isCancelable = false;
            CustomDialogView dialogView = new CustomDialogView(config);
            ret = dialogView.dialog;
            if (ret != null) {
                addDialogToMap(context, dialogView.dialog);
                showIfAlive(context, dialogView.dialog);
            } else {
                LogUtil.e("DialogLogic", "AppUpdate::showUpdateOrInstall dialog null.");
            }
        }

        return ret;
    }

    /**
     * Fire-and-forget: the dialog from showTopSimpleDialog is not returned. msgId becomes the
     * message, with ok on the left and cancel on the right.
     */
    public void showOkDialog(DialogCallback dialogCallback, int msgId) {
        String message = HiApplication.context.getString(msgId);
        String firstBtn = HiApplication.context.getString(R.string.ok);
        String secondBtn = HiApplication.context.getString(R.string.button_cancel);
        DialogLogic.getInstance().showTopSimpleDialog(message, firstBtn, secondBtn, dialogCallback);
    }

    /**
     * userName is shown as the whole message, above a quit-login button and a cancel button.
     */
    public Dialog showQuitLoginDialog(DialogCallback dialogCallback, String userName) {
        String firstBtn = HiApplication.context.getString(R.string.dialog_msg_quit_login_btn);
        String secondBtn = HiApplication.context.getString(R.string.button_cancel);
        return showTopSimpleDialog(userName, firstBtn, secondBtn, dialogCallback);
    }

    /**
     * Uses the group-quit string as the message of a simple top dialog, with quit on the left and
     * cancel on the right.
     */
    public Dialog showQuitGroupDialog(DialogCallback dialogCallback) {
        String title = HiApplication.context.getString(R.string.group_info_group_quit);
        String firstBtn = HiApplication.context.getString(R.string.button_quit);
        String secondBtn = HiApplication.context.getString(R.string.button_cancel);
        return showTopSimpleDialog(title, firstBtn, secondBtn, dialogCallback);
    }

    /**
     * Builds a VCardShareDialog on the top activity and registers the result, but does not show
     * it. getTopActivity is read twice, so the registration key can differ from the host if the
     * top changed in between. A null top activity is passed through unchanged.
     */
    public Dialog showCustomItemDialog(DialogCallback dialogCallback, ShareInfo shareInfo,
                                       String strId, String displayName) {
        VCardShareDialog vcardDialog = new VCardShareDialog(BaseActivity.getTopActivity(),
                dialogCallback);
        vcardDialog.setTargetName(strId);
        vcardDialog.setVCard(shareInfo);
        vcardDialog.setDisplayName(displayName);
        Dialog dialog = vcardDialog.createDialog();
        addDialogToMap(BaseActivity.getTopActivity(), dialog);
        return dialog;
    }

    /**
     * The public name is appended directly after the resource text, with no separator, to form the
     * message. Yes is the left button and no the right.
     */
    public Dialog showCancelAddedDialog(DialogCallback callback, String publicName) {
        String title = HiApplication.context.getString(R.string.public_account_cancel_added_text)
                + publicName;
        String firstBtn = HiApplication.context.getString(R.string.yes);
        String secondBtn = HiApplication.context.getString(R.string.no);
        return showTopSimpleDialog(title, firstBtn, secondBtn, callback);
    }

    /**
     * Resource-id route to a cancelable two-button dialog on the top activity through
     * showFourResDialog.
     */
    public Dialog showDeleteCloudFileDialog(DialogCallback dialogCallback) {
        int titleId = R.string.dialog_delete_all_cloudfile_title;
        int messageId = R.string.dialog_delete_all_cloudfile_text;
        int firstBtnId = R.string.button_delete;
        int SecondBtnId = R.string.button_cancel;
        return showFourResDialog(titleId, messageId, firstBtnId, SecondBtnId, dialogCallback);
    }

    /**
     * Delete prompt as a simple top dialog, with confirm on the left and cancel on the right.
     */
    public Dialog showDeleteConfirmDialog(DialogCallback dialogCallback) {
        String title = HiApplication.context.getString(R.string.public_msg_delete);
        String firstBtn = HiApplication.context.getString(R.string.button_confirm);
        String secondBtn = HiApplication.context.getString(R.string.button_cancel);
        return showTopSimpleDialog(title, firstBtn, secondBtn, dialogCallback);
    }

    /**
     * Single-button dialog on the top activity, built from showStringResDialog. Its left action
     * logs out, then finishes the top activity and starts Login.
     */
    public Dialog showReloginDialog(int resId) {
        int titleId = R.string.title_dialog_title;
        int firstBtnId = R.string.button_relogin;
        return showStringResDialog(titleId, resId, firstBtnId, new DialogCallback() {

            @Override
            public boolean rightLogic() {
                return true;
            }

            @Override
            public boolean leftLogic() {
                // Logout runs before any navigation, whether or not a top activity exists.
                LoginLogic.getInstance().logout();
                final Activity currentActivity = BaseActivity.getTopActivity();
                if (currentActivity != null) {
                    // finish only marks the activity to be closed, so the same activity can still
                    // start Login right after. The Intent's context comes from a fresh
                    // getTopActivity call.
                    currentActivity.finish();
                    currentActivity.startActivity(new Intent(BaseActivity
                            .getTopActivity(), Login.class));
                }
                return true;
            }
        });
    }


    /**
     * Codes 14 and 7. The firstBtn argument is stored as the input hint, not as a button label.
     * minSize and maxSize become the input length bounds, and secondLeftBtn and secondRightBtn
     * label the buttons. currentDialog is updated only when a dialog was created.
     */
    public Dialog showEditDialog(Context context, String title, String msg, String firstBtn,
                                 int minSize, int maxSize, String secondLeftBtn, String secondRightBtn,
                                 InputValidator validator) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(14, 7, context);
        config.title = title;
        config.message = msg;
        config.inputValidator = validator;
        config.hint = firstBtn;
        config.inputMinLength = minSize;
        config.inputMaxLength = maxSize;
        config.leftButtonText = secondLeftBtn;
        config.rightButtonText = secondRightBtn;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            currentDialog = dialogView.dialog;
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;

    }

    /**
     * Dismisses every showing dialog registered for this context, then drops the whole entry. A
     * dismiss that throws is logged and the loop moves on to the next dialog. Dialogs that are not
     * showing are dropped from the map without a dismiss call. A context with no entry leaves the
     * map untouched.
     */
    public void dismissDialogsOf(Context context) {
        if (dialogsByContext == null || dialogsByContext.isEmpty()) {
            return;
        }
        if (dialogsByContext.get(context) != null) {
            for (Dialog dialog : dialogsByContext.get(context)) {
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        LogUtil.e("", "Exception", e);
                    }
                }
            }
            dialogsByContext.remove(context);
        }
    }

    /**
     * Returns true at the first registered dialog for this context that reports isShowing. Dialogs
     * created by methods that skip addDialogToMap are never counted.
     */
    public boolean hasShowingDialog(Context context) {
        if (dialogsByContext == null || dialogsByContext.isEmpty()) {
            return false;
        }
        if (dialogsByContext.get(context) != null) {
            for (Dialog dialog : dialogsByContext.get(context)) {
                if (dialog != null && dialog.isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two-button dialog with message text only, using first code 3 and no title. It returns null
     * when there is no top activity, and shows without re-reading the top activity.
     */
    public Dialog showTopSimpleDialog(String message, String firstBtn,
                                      String secondBtn, DialogCallback callback) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        if (act == null) {
            return null;
        }
        DialogConfig config = new DialogConfig(3, 1, act);
        config.message = message;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
            showIfNotFinishing(act, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Codes 10 and 1, with a bitmap body and two buttons, on the top activity. It returns null
     * when there is none.
     */
    public Dialog showBitmapDialog(Bitmap bitmap, String firstBtn,
                                   String secondBtn, DialogCallback callback) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();
        if (act == null) {
            return null;
        }
        DialogConfig config = new DialogConfig(10, 1, act);
        config.bitmap = bitmap;
        config.leftButtonText = firstBtn;
        config.rightButtonText = secondBtn;
        config.callback = callback;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(act, dialogView.dialog);
            showIfNotFinishing(act, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * The button code depends on the callback: 3 when it is null, 2 otherwise. The left text is
     * always the cancel string read from context, so context must be non-null.
     */
    public Dialog showAdapterDialog(Context context, String title, BaseAdapter adapter,
                                    OnItemClickListener listener, DialogCallback callback) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(12, (callback == null) ? 3 : 2, context);
        config.title = title;
        config.adapter = adapter;
        config.itemClickListener = listener;
        config.leftButtonText = context.getString(R.string.button_cancel);
        if (callback != null) {
            config.callback = callback;
        }
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Non-cancelable single-button dialog on the top activity. It is never passed to
     * addDialogToMap, so dismissDialogsOf and hasShowingDialog never see it. A null top activity
     * still builds a dialog, which is returned unshown.
     */
    public Dialog showTopStringResDialog(int titleResId, int messageResId, int firstResId,
                                         DialogCallback callback) {
        Dialog dialog = null;
        BaseBridgeActivity act = BaseActivity.getTopActivity();

        String title = HiApplication.context.getString(titleResId);
        String message = HiApplication.context.getString(messageResId);
        String firstBtn = HiApplication.context.getString(firstResId);
        // getString returns a non-null String, so this check needs no null test. An empty title
        // resource selects first code 3.
        boolean hasTitle = title.length() > 0;
        DialogConfig config = new DialogConfig(hasTitle ? 1 : 3, 2, act);
        config.title = title;
        config.message = message;
        config.leftButtonText = firstBtn;
        config.callback = callback;
        config.isCancelable = false;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            if ((act != null) && (act.equals(BaseActivity.getTopActivity()))) {
                showIfNotFinishing(act, dialogView.dialog);
            }
        }
        return dialog;
    }

    /**
     * Shows the dialog only when the context is an Activity that is not finishing. Any other
     * Context, such as the application context, leaves the dialog unshown without error.
     */
    private void showIfAlive(@NonNull Context context, @NonNull Dialog dialog) {
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Shows the dialog unless the activity is finishing. Showing on a finishing activity's window
     * can throw, so this check runs before every show in the top-activity methods.
     */
    private void showIfNotFinishing(@NonNull Activity activity, @NonNull Dialog dialog) {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * List dialog whose items come from R.array.copy_strs. Choosing position 0 copies text to the
     * clipboard and shows a success toast. Any other position, or a null or empty text, does
     * nothing.
     */
    public void showCopyDialog(Context context, String title, final String text) {

        getInstance().showListDialog(context, title,
                context.getResources().getStringArray(R.array.copy_strs),
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // TextUtils.isEmpty is true for both null and "", so neither can reach the
                        // clipboard.
                        if (!TextUtils.isEmpty(text)) {
                            switch (position) {
                                case 0:
                                    //copy
                                    StringUtil.copyToClipboard(context, text);
                                    CommonUtils.showReusableToast(
                                            R.string.qr_diaplay_copy_success);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Same as showListDialog with config.noCheck set to true.
     */
    public Dialog showListDialogNoCheck(Context context, String title,
                                        String[] items, OnItemClickListener listener) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(4, 5, context);
        config.title = title;
        config.items = items;
        config.noCheck = true;
        config.itemClickListener = listener;
        CustomDialogView dialogView = new CustomDialogView(config);
        dialog = dialogView.dialog;
        if (dialog != null) {
            addDialogToMap(context, dialogView.dialog);
            showIfAlive(context, dialogView.dialog);
        }
        return dialog;
    }

    /**
     * Bottom-anchored, full-width dialog with codes 15 and 3. When the top activity is finishing,
     * the second activity hosts it instead. It returns null when neither exists. The drawable is
     * loaded only for an iconId above 0. The dialog is not registered in the map.
     */
    public Dialog showTopIconDialog(String title, String subtitle, int iconId, String message,
                                    boolean isCancelable) {
        Dialog dialog = null;
        Activity act = BaseActivity.getTopActivity();
        if (act != null && act.isFinishing()) {
            act = BaseBridgeActivity.getSecondActivity();
        }
        if (act == null) {
            return null;
        }
        DialogConfig config = new DialogConfig(15, 3, act);
        config.title = title;
        config.subtitle = subtitle;
        if (iconId > 0) {
            config.icon = act.getResources().getDrawable(iconId);
        }
        config.message = message;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        // Moves the window to the bottom of the screen and stretches it to the full width. This
        // must happen before show so the first layout already uses these attributes.
        Window window = dialogView.dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        dialog = dialogView.dialog;
        if (dialog != null) {
            showIfNotFinishing(act, dialogView.dialog);
        }

        return dialog;
    }

    /**
     * Context-based form of showTopIconDialog with codes 15 and 2, a single left button and a
     * callback. It uses the same bottom, full-width window and is not registered in the map.
     */
    public Dialog showIconDialog(final Context context, String title, int iconId, String message,
                                 String firstButton, DialogCallback callback, boolean isCancelable) {
        Dialog dialog = null;
        DialogConfig config = new DialogConfig(15, 2, context);
        config.title = title;
        if (iconId > 0) {
            config.icon = context.getResources().getDrawable(iconId);
        }
        config.message = message;
        config.leftButtonText = firstButton;
        config.callback = callback;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        Window window = dialogView.dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        dialog = dialogView.dialog;
        if (dialog != null) {
            showIfAlive(context, dialogView.dialog);
        }

        return dialog;
    }

    /**
     * Restyles an existing dialog by view id. The message view is shown with the text. The image
     * is shown and the Lottie view hidden only when both the image view and the drawable exist.
     * The bottom button bar is hidden. It returns the same dialog for chaining, and any view
     * missing from the layout is skipped.
     */
    public Dialog fillMessageDialog(Dialog dialog,
                                    Drawable drawableRight, String message) {
        TextView tvLeft = (TextView) dialog.findViewById(R.id.dialog_msg);
        ImageView ivRight = (ImageView) dialog.findViewById(R.id.dialog_img);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) dialog.findViewById(R.id.dialog_ani_view);
        View bottomBt = dialog.findViewById(R.id.dialog_bottom);//底部按钮布局
        if (tvLeft != null) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(message);
        }
        if (ivRight != null && drawableRight != null) {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageDrawable(drawableRight);
            lottieAnimationView.setVisibility(View.GONE);
        }
        if (bottomBt != null) {
            bottomBt.setVisibility(View.GONE);
        }
        return dialog;
    }

    /**
     * Like fillMessageDialog, but it keeps the bottom bar visible and sets up both buttons. Each
     * button becomes visible with its text and click listener when StringUtil.hasNonBlankText
     * accepts the text, and is set to GONE otherwise. Cancelability is applied last. Unlike the
     * message and image views, the bar and buttons are used without null checks, so the layout
     * must contain them.
     */
    public Dialog fillButtonDialog(Dialog dialog,
                                   Drawable drawableRight, String message,
                                   String textLeft, String textRight,
                                   View.OnClickListener listenerLeft,
                                   View.OnClickListener listenerRight,
                                   boolean isCancelable) {
        TextView tvLeft = (TextView) dialog.findViewById(R.id.dialog_msg);
        ImageView ivRight = (ImageView) dialog.findViewById(R.id.dialog_img);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) dialog.findViewById(R.id.dialog_ani_view);
        View bottomBt = dialog.findViewById(R.id.dialog_bottom);//底部按钮布局
        Button btLeft = (Button) dialog.findViewById(R.id.dialog_left_bt);
        Button btRight = (Button) dialog.findViewById(R.id.dialog_right_bt);
        if (tvLeft != null) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(message);
        }
        if (ivRight != null && drawableRight != null) {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageDrawable(drawableRight);
            lottieAnimationView.setVisibility(View.GONE);
        }
        bottomBt.setVisibility(View.VISIBLE);
        if (StringUtil.hasNonBlankText(textLeft)) {
            btLeft.setVisibility(View.VISIBLE);
            btLeft.setText(textLeft);
            btLeft.setOnClickListener(listenerLeft);
        } else {
            btLeft.setVisibility(View.GONE);
        }
        if (StringUtil.hasNonBlankText(textRight)) {
            btRight.setVisibility(View.VISIBLE);
            btRight.setText(textRight);
            btRight.setOnClickListener(listenerRight);
        } else {
            btRight.setVisibility(View.GONE);
        }
        dialog.setCancelable(isCancelable);
        return dialog;
    }

    /**
     * Makes the dialog_title view visible with the given text when the layout has it. Otherwise
     * the dialog is returned unchanged.
     */
    public Dialog setDialogTitle(Dialog dialog, String title) {
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        return dialog;
    }

    /**
     * Makes the dialog_msg view visible with the given text when the layout has it. It returns the
     * same dialog for chaining.
     */
    public Dialog setDialogMessage(Dialog dialog, String message) {
        TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
        if (tvMessage != null) {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(message);
        }
        return dialog;
    }

    /**
     * Bottom, full-width picker using codes 16 and 8, with the same finishing-top fallback to the
     * second activity as showTopIconDialog. The icon is always loaded, so iconRedId must be a
     * valid drawable id. message becomes pickerLabel, and selected becomes itemIcons. The dialog
     * is not registered in the map.
     */
    public Dialog showPickerDialog(String title, int iconRedId,
                                   String message, int[] selected, String[] items,
                                   ImageListAdapter.ItemClickListener listener, String leftText,
                                   boolean isCancelable) {
        Dialog dialog = null;
        Activity act = BaseActivity.getTopActivity();
        if (act != null && act.isFinishing()) {
            act = BaseBridgeActivity.getSecondActivity();
        }
        if (act == null) {
            return null;
        }
        DialogConfig config = new DialogConfig(16, 8, act);
        config.title = title;
        config.icon = act.getResources().getDrawable(iconRedId);
        config.pickerLabel = message;
        config.items = items;
        config.itemIcons = selected;
        config.pickerListener = listener;
        config.leftButtonText = leftText;
        config.isCancelable = isCancelable;
        CustomDialogView dialogView = new CustomDialogView(config);
        Window window = dialogView.dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        dialog = dialogView.dialog;
        if (dialog != null) {
            showIfNotFinishing(act, dialogView.dialog);
        }
        return dialog;
    }

}
