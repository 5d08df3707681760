/*
 * Screen where the user enters a captcha to bind the device. After a captcha request, a countdown
 * disables resending and shows a message until nextRetryTime passes; a Timer thread drives it and
 * posts each tick to the UI thread. The "wrong phone" link fetches help text through the
 * BindErrorManager and opens BindDeviceErrorActivity. Submit opens BindDeviceConfirmActivity for a
 * result, and RESULT_OK from it finishes this screen and returns the ticket. Countdown state is
 * saved and restored across recreation, and once a captcha has been sent the back key asks for
 * confirmation first.
 */
package com.baidu.eap.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bpit.android.utils.Fallbacks;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.R;
import com.baidu.eap.lib.internal.BindErrorManager;
import com.baidu.eap.lib.internal.EapComponentFactory;
import com.baidu.eap.lib.internal.TicketBundles;
import com.baidu.eap.lib.requests.BindDeviceRequest;
import com.baidu.eap.lib.requests.BindErrorTipsRequest;
import com.baidu.eap.lib.requests.BindRequestCodeRequest;
import com.baidu.eap.lib.ui.drawables.PressColorStateList;
import com.baidu.eap.lib.ui.drawables.RoundedBackgroundDrawable;
import com.baidu.eap.lib.ui.textwatchers.SimpleTextWatcher;

import java.util.Timer;
import java.util.TimerTask;

public final class BindDeviceActivity extends BaseBindDeviceActivity {

    BindErrorManager deviceBinder;
    TextView messageView;
    EditText captchaInput;
    Button submitButton;
    TextView sendCaptchaButton;
    /**
     * Absolute deadline on the SystemClock.elapsedRealtime scale, which keeps counting through
     * sleep and ignores wall-clock changes. The value 0 means no deadline has been set.
     */
    private long nextRetryTime = 0;
    /**
     * One named timer thread serves every countdown. Its tasks are cancelled as countdowns end, and
     * the timer itself is cancelled when the activity is destroyed.
     */
    private Timer timer = new Timer("BindDeviceActivityCountDown");

    /**
     * Current repeating tick, or null when no countdown is running.
     */
    private TimerTask timerTask;
    /**
     * Set once a captcha has been sent. It makes the back key ask for confirmation.
     */
    private boolean captchaOnTheWay = false;
    /**
     * When true, the countdown shows the throttling text instead of the "captcha sent" message.
     */
    private boolean tooManyTimes = false;
    /**
     * Throttling text from the server. When it is null, the countdown uses the default resource
     * string.
     */
    private String tooManyTimesMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceBinder = EapComponentFactory.getInstance().getBindErrorManager();
        onNewIntent(getIntent());
        setContentView(R.layout.bind_device);

        this.messageView = findViewByName("textViewMessage");
        this.captchaInput = findViewByName("editTextCaptcha");
        this.submitButton = findViewByName("buttonSubmit");
        this.sendCaptchaButton = findViewByName("buttonSendCaptcha");

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSubmit(v);
            }
        });
        this.submitButton.setBackgroundDrawable(new RoundedBackgroundDrawable(this, null, null, null, null));

        // Set click listener for wrongPhone click.
        TextView wrongPhoneView = findViewByName("textViewWrongPhone");
        wrongPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWrongPhoneClick(v);
            }
        });
        PressColorStateList textColorPressWrong = new PressColorStateList(Color.parseColor("#1975ff"),
                Color.parseColor("#246edd"), Color.parseColor("#a0a5b3"));
        wrongPhoneView.setTextColor(textColorPressWrong);

        // Send captcha
        this.sendCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });
        this.sendCaptchaButton.setBackgroundDrawable(new RoundedBackgroundDrawable(this,
                Color.parseColor("#ffffff"), Color.parseColor("#e8e8e8"), Color.parseColor("#f9f9f9"), 0f));
        PressColorStateList textColorPressCaptcha = new PressColorStateList(Color.parseColor("#333333"),
                Color.parseColor("#333333"), Color.parseColor("#bebebe"));
        this.sendCaptchaButton.setTextColor(textColorPressCaptcha);
        // Disables submit at start, since the captcha field is empty.
        updateSubmitState();
        captchaInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        // Hide message by default.
        setInfoMessage(null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only on recreation and restarts the countdown with the time that is left. For
        // example, a deadline 30000 ms ahead at save time, with 12000 ms spent recreating, leaves
        // 18000 ms. If the deadline has already passed, the delay is negative, and the first tick
        // ends the countdown and re-enables the button.
        if (savedInstanceState != null) {
            this.nextRetryTime = savedInstanceState.getLong("nextRetryTime", this.nextRetryTime);
            this.captchaOnTheWay = savedInstanceState.getBoolean("captchaIsOnTheWay", this.captchaOnTheWay);
            this.tooManyTimes = savedInstanceState.getBoolean("captchaIsTooManyTimes", this.tooManyTimes);
            this.tooManyTimesMessage = Fallbacks.to(savedInstanceState.getString("overridingTooManyTimeMessage"),
                    this.tooManyTimesMessage);
            startCountDown(this.nextRetryTime - SystemClock.elapsedRealtime());
        }
    }

    private void updateSubmitState() {
        // Submit is enabled only for a non-empty captcha. The text watcher reruns this check on
        // every edit.
        if (TextUtils.isEmpty(captchaInput.getText())) {
            this.submitButton.setEnabled(false);
        } else {
            this.submitButton.setEnabled(true);
        }
    }

    private void requestCaptcha() {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress(true);
                setInfoMessage(null);
            }

            @Override
            protected Object doInBackground(Object... args) {
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Object result) {
                showProgress(false);
                // A finishing screen or a cancelled task ignores the result. The progress dialog
                // has already been hidden either way.
                if (isFinishing() || isCancelled()) {
                    return;
                }
                // A successful response clears throttling and counts down for response.period ms.
                // Code 402 shows the error and closes the screen. A failure with a positive period
                // is treated as throttling and counts down with the server's text. Anything else
                // is reported.
                if (result instanceof BindRequestCodeRequest.Response) {
                    BindRequestCodeRequest.Response response = (BindRequestCodeRequest.Response) result;
                    if (response.isSuccess()) {
                        captchaOnTheWay = true;
                        tooManyTimes = false;
                        tooManyTimesMessage = null;
                        startCountDown(response.period);
                    } else if (response.getCode() == 402) {
                        Toast.makeText(BindDeviceActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (response.period > 0) {
                        tooManyTimes = true;
                        tooManyTimesMessage = response.getErrorMsg();
                        startCountDown(response.period);
                    } else {
                        reportError(new Exception(response.getErrorMsg()));
                    }
                } else if (result instanceof Exception) {
                    reportError((Exception) result);
                }
            }
        });
    }

    /**
     * Moves the deadline, cancels any running tick and schedules a new one to fire at once and
     * then every 1000 ms. A cancelled TimerTask cannot be scheduled again, and stopCountDown
     * always nulls the field, so the null check below always builds a fresh task.
     */
    private void startCountDown(long retryAfterInMs) {
        nextRetryTime = SystemClock.elapsedRealtime() + retryAfterInMs;
        stopCountDown();
        if (this.timerTask == null) {
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The time is read on the timer thread, and the view update is posted to the
                    // UI thread because views may only be touched there.
                    final long now = SystemClock.elapsedRealtime();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCountDown(now);
                        }
                    });
                }
            };
        }
        timer.schedule(this.timerTask, 0, 1000);
    }

    private void stopCountDown() {
        if (timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        // purge removes cancelled tasks from the timer's queue.
        this.timer.purge();
    }

    private void updateCountDown(long now) {
        // Remaining whole seconds, rounded to the nearest second. With 59400 ms left this gives
        // 59; with 400 ms left it gives 0, which ends the countdown.
        long retryAfter = (long) Math.round((nextRetryTime - now) / 1000.0);
        if (retryAfter > 0) {
            if (!tooManyTimes) {
                setInfoMessage(Html.fromHtml(getString(R.string.bind_captcha_sent, "", retryAfter)));
            } else if (tooManyTimesMessage != null) {
                setInfoMessage(tooManyTimesMessage);
            } else {
                setInfoMessage(getString(R.string.bind_captcha_error_too_frequent));
            }
            sendCaptchaButton.setEnabled(false);
            sendCaptchaButton.setText(getString(R.string.bind_captcha_resend));
        } else {
            // Once the countdown is over, the throttling text is dropped, the message is hidden
            // and resending is allowed again. stopCountDown then cancels this repeating task.
            tooManyTimesMessage = null;
            setInfoMessage(null);
            sendCaptchaButton.setEnabled(true);
            sendCaptchaButton.setText(getString(R.string.bind_captcha_resend));
            stopCountDown();
        }
    }

    private void setInfoMessage(CharSequence message) {
        // INVISIBLE rather than GONE keeps the message's space, so the layout does not jump when
        // the message appears or disappears.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.INVISIBLE : View.VISIBLE);
        messageView.setText(message);
    }

    private void onWrongPhoneClick(View v) {
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showProgress(true);
            }

            @Override
            protected Object doInBackground(Object... args) {
                try {
                    // An AuthException is returned as the result instead of being thrown, so
                    // onPostExecute can report it on the UI thread.
                    return deviceBinder.getBindErrorTips();
                } catch (AuthException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                showProgress(false);
                if (isFinishing() || isCancelled()) {
                    return;
                }
                if (result instanceof BindErrorTipsRequest.Response) {
                    BindErrorTipsRequest.Response response = (BindErrorTipsRequest.Response) result;
                    if (response.isSuccess()) {
                        openErrorTips(response);
                    } else {
                        reportError(new Exception(response.getErrorMsg()));
                    }
                } else if (result instanceof Exception) {
                    reportError((Exception) result);
                }
            }
        });
    }

    private void openErrorTips(BindErrorTipsRequest.Response response) {
        // The two tip texts travel as extras, with the action "wrongPhone".
        startActivity(new Intent(this, BindDeviceErrorActivity.class)
                .setAction("wrongPhone")
                .putExtra("message1", response.message1)
                .putExtra("message2", response.message2));
    }

    private void reportError(Exception exception) {
        // Single path for errors: an AuthException chooses toast or dialog, and every other
        // exception becomes a toast.
        showException(exception);
    }

    @SuppressWarnings("unchecked")
    public void performSubmit(final View view) {
        final String captchaText = captchaInput.getText().toString();
        // An empty captcha is reported without starting a task, although the submit button is
        // normally disabled in that case.
        if (TextUtils.isEmpty(captchaText)) {
            reportError(new IllegalStateException(getString(R.string.bind_captcha_cannot_be_empty)));
        } else {
            executeTask(new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    showProgress(true);
                }

                @Override
                protected Object doInBackground(Object[] args) {
                    String captcha = captchaText;
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Object result) {
                    showProgress(false);
                    if (isCancelled() || isFinishing()) {
                        return;
                    }
                    // A successful bind opens the confirm screen with the server's message.
                    // Failures and exceptions are reported.
                    if (result instanceof BindDeviceRequest.Response) {
                        BindDeviceRequest.Response response = (BindDeviceRequest.Response) result;
                        if (response.isSuccess()) {
                            openConfirmActivity(response.message);
                        } else {
                            reportError(new Exception(response.getErrorMsg()));
                        }
                    } else if (result instanceof Exception) {
                        reportError((Exception) result);
                    }
                }
            });
        }
    }

    private void openConfirmActivity(String message) {
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(new Intent(this, BindDeviceConfirmActivity.class)
                .putExtra("message", message), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the confirm screen completes the binding. Any other result leaves
        // this screen open for another try.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finishWithTicket();
            }
        }
    }

    private void finishWithTicket() {
        // The ticket read from the launching intent is returned to the caller under "ticket".
        setResult(RESULT_OK, new Intent()
                .putExtra("ticket", TicketBundles.ticketToBundle(getTicket())));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed and the ticks are stopped before the timer is
        // cancelled. A cancelled Timer accepts no new tasks, so this must be the timer's last use.
        showProgress(false);
        stopCountDown();
        this.timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Stays in effect after recreation, because captchaOnTheWay is saved and restored.
        if (captchaOnTheWay) {
            // Show warning dialog
            showDialog(DIALOG_CONFIRM_BACK);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Id 2 avoids BaseActivity's progress (0) and error (1) dialog ids.
     */
    private static final int DIALOG_CONFIRM_BACK = 2;
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CONFIRM_BACK:
            // "Wait" only dismisses the dialog. "Back" calls the inherited onBackPressed through
            // super, which bypasses this override so the dialog does not appear again.
            dialog = new AlertDialog.Builder(getThemedContext())
                    .setMessage(R.string.bind_captcha_confirm_text)
                    .setNeutralButton(R.string.bind_captcha_confirm_wait, null)
                    .setNegativeButton(R.string.bind_captcha_confirm_back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BindDeviceActivity.super.onBackPressed();
                        }
                    })
                    .create();
            break;

        default:
            // Other ids, including the progress and error dialogs, are built by BaseActivity.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys that onPostCreate reads back. nextRetryTime is an absolute
        // elapsedRealtime value, so it stays valid across recreation.
        outState.putLong("nextRetryTime", this.nextRetryTime);
        outState.putBoolean("captchaIsOnTheWay", this.captchaOnTheWay);
        outState.putBoolean("captchaIsTooManyTimes", this.tooManyTimes);
        outState.putString("overridingTooManyTimeMessage", this.tooManyTimesMessage);
    }
}
