/*
 * Runs the login screen: onCreate installs the LoginLayout from createLayout, then looks up its
 * fields and buttons by the tag names that LoginLayout assigns, so the two files must agree on
 * those names. A login request from the button or the keyboard's done action goes through doLogin
 * for validation, then performLogin, which calls the session manager on a background task. A
 * successful result, or a ticket returned by a child activity, reaches saveTicket. saveTicket
 * records the login and calls finishLoginSuccess, which returns RESULT_OK with the account name.
 * onStop cancels running tasks and clears the password.
 */
package com.baidu.eap.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthRegistry;
import com.baidu.eap.lib.R;
import com.baidu.eap.lib.internal.BaseSessionManager;
import com.baidu.eap.lib.internal.SessionManager;
import com.baidu.eap.lib.internal.TicketBundles;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.util.Logger;

/**
 * LoginActivity is a simple Activity that handles login
 */
public final class LoginActivity extends LoginUiActivity implements View.OnClickListener {
    EditText usernameField;
    EditText passwordField;
    View resetUsernameButton;
    View resetPasswordButton;
    View loginButton;
    private TextView noticeView;

    /**
     * Optional intent taken from the "pending_intent" extra and started in finishLoginSuccess
     * before this activity closes.
     */
    private Intent pendingIntent;
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, and the theme is set before
        // super.onCreate so that it applies to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Light);
        super.onCreate(savedInstanceState);

        // Must come before any findViewByTagId call, because the lookup goes through the layout
        // that createLayout stores.
        contentView = createLayout();
        setContentView(contentView);

        final Intent intent = getIntent();
        if (intent.hasExtra("pending_intent")) {
            pendingIntent = intent.getParcelableExtra("pending_intent");
        }

        usernameField = (EditText) findViewByTagId("editTextUsername");
        passwordField = (EditText) findViewByTagId("editTextPassword");
        // The listener reads resetUsernameButton only when focus changes, so it relies on the
        // assignment further down having run by then.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                resetUsernameButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                resetPasswordButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        resetUsernameButton = findViewByTagId("imageViewResetUsername");
        resetPasswordButton = findViewByTagId("imageViewResetPassword");
        resetUsernameButton.setOnClickListener(this);
        resetPasswordButton.setOnClickListener(this);

        loginButton = findViewByTagId("imageButtonLogin");
        // Only the login button is null-checked; the fields, reset buttons and notice view are
        // used as if the layout always provides them.
        if (null != loginButton) {
            loginButton.setOnClickListener(this);
        }

        noticeView = (TextView) findViewByTagId("textViewNotice");

        // handle enter key events.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setImeActionLabel(getString(R.string.login_login), EditorInfo.IME_ACTION_DONE);
        // Returning false for other actions, or when the field is disabled, leaves the key to the
        // default editor handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (view.isEnabled()) {
                        doLogin();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Checks the fields in order and reports only the first problem; with both fields empty, only
     * the empty-username message is shown.
     */
    void doLogin() {
        Logger.debug( ("before"));

        if (!isUsernameFilled()) {
           showToast( getString(R.string.login_error_empty_username));
        } else if (!isPasswordFilled()) {
            showToast( getString(R.string.login_error_empty_password));
        } else {
            showToast( "");
            // Hides the wrong-password line from an earlier failed attempt before trying again.
            final View errorView = findViewByTagId("error");
            if (null != errorView) {
                errorView.setVisibility(View.INVISIBLE);
            }

            // remove space if any
            CharSequence username = usernameField.getText();
            if (null != username) {
                // Writes the trimmed username back into the field, so "  alice " is shown and sent
                // as "alice"; the password is sent exactly as typed.
                usernameField.setText(username.toString().trim());
            }
            final String usernameString = String.valueOf(usernameField.getText()).trim();
            final String passwordString = String.valueOf(passwordField.getText());
            final Ticket ticket = new Ticket(usernameString, passwordString);

            performLogin(ticket);
        }
    }


    private void performLogin(final Ticket ticket) {
        Logger.debug( ("after"));
        // Progress is shown in onPreExecute and hidden in onPostExecute on the UI thread, while
        // only the session call runs in the background.
        AsyncTask<Object, Void, Object> loginTask = new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute(){
                showProgress(true);
            }

            @Override
            protected Object doInBackground(Object... objects) {
                Object result;
                Logger.debug( ("logging"));
                try {
                    // Requires the registered session manager to be a BaseSessionManager,
                    // otherwise this cast throws ClassCastException. An AuthException is returned
                    // as the result instead of being thrown, so onPostExecute can show it.
                    result = ((BaseSessionManager) AuthRegistry.getSessionManager()).
                            performLogin(ticket);
                } catch (AuthException e) {
                    result = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                Logger.debug( ("logging...finish"));
                showProgress(false);

                // Progress is cleared and the task is deregistered even for a cancelled task; only
                // the result handling below is skipped.
                removeTask(this);

                if (!isCancelled()) {
                    // An AuthException is shown to the user, Boolean true leads to handleTicket,
                    // and false, null or any other result does nothing.
                    if (result instanceof AuthException) {
                        AuthException e = (AuthException) result;
                        e.printStackTrace();
                        showException(e);
                    } else if (result instanceof Boolean && (boolean) (Boolean) result) {
                        handleTicket(ticket);
                    }
                }
            }
        };

        executeTask(loginTask);

    }

    private void handleTicket(Ticket ticket) {
        Logger.debug( ("entered"));
        if (ticket.requireBindDevice()) {
            throw new IllegalStateException("Unimplemented");
        } else {
            saveTicket(ticket);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Request code 1 expects the child to return the ticket as a bundle under
                    // "ticket". Results that are not RESULT_OK are dropped silently.
                    Ticket ticket = TicketBundles.ticketFromBundle(data.getBundleExtra("ticket"));
                    saveTicket(ticket);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveTicket(Ticket ticket) {
        ((SessionManager) AuthRegistry.getSessionManager()).onLoginSuccess(ticket);
        finishLoginSuccess(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        cancelTasks();

        // A value of zero means the stop is not caused by a configuration change, so the password
        // is kept across a rotation but wiped when the user leaves.
        if (getChangingConfigurations() == 0) {
            passwordField.getText().clear();
        }

        super.onStop();
    }


    private boolean isUsernameFilled() {
        return !TextUtils.isEmpty(usernameField.getText());
    }

    private boolean isPasswordFilled() {
        return !TextUtils.isEmpty(passwordField.getText());
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tag name rather than the view id, using the "id:" tags that
        // LoginLayout sets.
        final String tagId = getTagId(view);

        if ("imageButtonLogin".equals(tagId)) {
            doLogin();
        } else if ("imageViewResetUsername".equals(tagId)) {
            // Disabled fields are left untouched, for example while a login is in progress.
            if (usernameField.isEnabled()) {
                usernameField.getText().clear();
            }
        } else if ("imageViewResetPassword".equals(tagId)) {
            if (passwordField.isEnabled()) {
                passwordField.getText().clear();
            }
        }
    }


    public void finishLoginSuccess(boolean loginByToken) {
        Logger.info("onLoginSuccessAndFinish!");
        // The pending intent is started before setResult and finish, so the next screen opens as
        // this one closes.
        if (null != pendingIntent) {
            startActivity(pendingIntent);
        }
        final Intent result = new Intent();
        String accountName = AuthRegistry.getSessionManager().getAccountName();
        result.putExtra("account", accountName);
        setResult(RESULT_OK, result);
        // Only a token login broadcasts the account name; saveTicket always passes false.
        if (loginByToken) {
            ((BaseSessionManager)AuthRegistry.getSessionManager()).getBroadcaster().broadcastLogin(LoginActivity.this, accountName);
        }

        finish();
    }
}
