/*
 * Base for the library's screens. It applies the configured locale, ties each screen to the
 * session that was current when the screen was created, and hosts shared progress and error
 * dialogs and background-task tracking. onCreate records the session id, and onStart and every
 * login broadcast compare it with the session manager's current id, finishing the screen on a
 * mismatch. The progress and error dialogs are managed dialogs: onCreateDialog builds each one
 * once, and onPrepareDialog refreshes it before it is shown. Tasks started through executeTask are
 * kept in a list so that cancelling the progress dialog cancels them all, and messages go to a
 * toast or to the error dialog depending on their type.
 */
package com.baidu.eap.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.baidu.bpit.android.utils.LocaleOverrider;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthRegistry;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.R;
import com.baidu.eap.lib.internal.BaseSessionManager;

import java.util.LinkedList;

public abstract class BaseActivity extends Activity {

    /**
     * Tasks started through executeTask, newest first. cancelTasks walks this list and removeTask
     * drops one entry.
     */
    private LinkedList<AsyncTask> asyncTasks = new LinkedList<AsyncTask>();
    /**
     * Session id this screen belongs to. checkSession compares against it, and it is saved across
     * recreation under "hangingSessionId".
     */
    private String sessionId;

    /**
     * Exceptions are caught and printed because dismissDialog throws when the dialog was never
     * shown, so hiding the progress dialog twice does no harm.
     */
    public void showProgress(boolean show) {
        if (show) {
            try {
                showDialog(DIALOG_PROGRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                dismissDialog(DIALOG_PROGRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty message dismisses the error dialog instead of showing an empty one.
     * Otherwise the message travels in a Bundle so onPrepareDialog can put it on the reused
     * dialog.
     */
    protected void showErrorDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            try {
                dismissDialog(DIALOG_ERROR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bundle args = new Bundle();
            args.putString(KEY_ERROR_MESSAGE, message);
            try {
                showDialog(DIALOG_ERROR, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is overridden before super.onCreate so that resources loaded during creation
        // already use the configured language.
        applyLocale(this);
        super.onCreate(savedInstanceState);
        // On recreation the saved id is kept rather than reread. A session change that happened
        // while the screen was gone therefore still makes checkSession finish it.
        if (savedInstanceState != null) {
            sessionId = savedInstanceState.getString("hangingSessionId");
        } else {
            sessionId = ((BaseSessionManager) AuthRegistry.getSessionManager()).getSessionId();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("hangingSessionId", sessionId);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a screen created with no session stays open
     * while there is still none. Any other difference, such as a new login producing a new id,
     * finishes the screen.
     */
    private void checkSession() {
        String sessionId = ((BaseSessionManager) AuthRegistry.getSessionManager()).getSessionId();
        if (!TextUtils.equals(sessionId, this.sessionId)) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check session on start.
        checkSession();
        // The receiver is registered only between onStart and onStop. A login broadcast missed
        // while the screen is stopped is covered by the checkSession call at the next onStart.
        IntentFilter filter = new IntentFilter("com.baidu.eap.action.DID_LOGIN");
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
        super.onStop();
    }

    /**
     * Rechecks the session each time a DID_LOGIN broadcast arrives through the local broadcast
     * manager.
     */
    BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check session on new session.
            checkSession();
        }
    };

    /**
     * Static so that any context can get the same override. When the session manager has no
     * config, the context's locale is left as it is.
     */
    public static void applyLocale(Context context) {
        EapConfig config = AuthRegistry.getSessionManager().getConfig();
        if (config != null) {
            LocaleOverrider.overrideLocale(context, config.getLocale());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied after each configuration change so that the configured locale stays in force.
        applyLocale(this);
    }

    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    /**
     * Managed-dialog ids. Subclasses must use other ids, as BindDeviceActivity does with 2.
     */
    private static final int DIALOG_PROGRESS = 0;
    private static final int DIALOG_ERROR = 1;

    /**
     * The managed-dialog machinery calls this once per id and reuses the dialog for later
     * showDialog calls, so content that changes per call belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_PROGRESS:
            Context context = getThemedContext();
            ProgressDialog progressDialog = new ProgressDialog(context);
            dialog = progressDialog;
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress));
            // Cancelling the spinner cancels every tracked task.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTasks();
                }
            });
            break;

        case DIALOG_ERROR:
            // The default error text is replaced in onPrepareDialog before each showing.
            dialog = new AlertDialog.Builder(getThemedContext()).setTitle(null)
                    .setMessage(R.string.error_default)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
        case DIALOG_ERROR:
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Copies the message from showErrorDialog's Bundle onto the reused dialog each
                // time it is shown.
                alertDialog.setMessage(args.getString(KEY_ERROR_MESSAGE));
            }
            break;
        }
    }

    protected void removeTask(AsyncTask task) {
        this.asyncTasks.remove(task);
    }

    protected Context getThemedContext() {
        // Wraps the activity so that dialogs and toasts use the library theme rather than the host
        // app's theme.
        return new ContextThemeWrapper(this, getLibraryThemeResId());
    }

    protected int getLibraryThemeResId() {
        // Uses Holo Light above GINGERBREAD_MR1, that is from API 11, and plain Light on older
        // devices.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Light;
    }

    /**
     * Registers the task before starting it, so a cancel that arrives right after the start still
     * reaches it. The task is executed with no parameters.
     */
    @SuppressWarnings("unchecked")
    protected void executeTask(AsyncTask task) {
        // Add task to the top.
        this.asyncTasks.addFirst(task);
        task.execute();
    }

    /**
     * Cancels, with interruption, every tracked task that is not already cancelled. The tasks stay
     * in the list.
     */
    protected void cancelTasks() {
        for (AsyncTask task: this.asyncTasks) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    private static final int MESSAGE_TYPE_TEXT = 0;
    private static final int MESSAGE_TYPE_DIALOG = 1;

    /**
     * The dialog type goes to showErrorDialog, where an empty message dismisses the dialog. Any
     * other type shows a long toast, which is skipped when the message is empty.
     */
    private void showMessage(String message, int type) {
        if (type == MESSAGE_TYPE_DIALOG) {
            showErrorDialog(message);
        } else if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getThemedContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    protected void showToast(String message) {
        showMessage(message, MESSAGE_TYPE_TEXT);
    }

    /**
     * An AuthException chooses its own presentation through getErrorMessageType: 1 means dialog
     * and any other value means toast. Other exceptions always become a toast, and one without a
     * message shows nothing.
     */
    protected void showException(Exception exception) {
        if (exception instanceof AuthException) {
            AuthException ae = (AuthException) exception;
            showMessage(ae.getLocalizedMessage(), ae.getErrorMessageType());
        } else {
            showToast(exception.getLocalizedMessage());
        }
    }
}
