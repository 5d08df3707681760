/*
 * Debug settings screen where a tester either points the client at a custom server (address, port
 * and a passport domain of rd, qa or online) or sets a host-replacement URL, and the two modes are
 * kept mutually exclusive. On start, a background check finds whether a saved server config or a
 * replacement URL exists. The UI thread then ticks the matching box, which fires its
 * checked-change handler to fill and enable the fields. The confirm button reads the fields on the
 * UI thread and saves through background methods. Each save, and each clear that finds something
 * to remove, reports its result as a toast posted back to the UI thread.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.hi.utils.HostReplacer;


import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * debug 设置
 */
@SuppressLint("Registered")
@EActivity (R.layout.activity_debug_config)
public class DebugConfigActivity extends BaseActivity {

    // Views are injected by AndroidAnnotations from the given ids once the content view is set, so
    // none of these fields may be used before init runs.
    @ViewById (R.id.debug_config_connect_cb)
    CheckBox connectCb;

    @ViewById (R.id.debug_config_ip_edit)
    EditText ipEdit;

    @ViewById (R.id.debug_config_port_edit)
    EditText portEdit;

    @ViewById (R.id.debug_config_connect_btn)
    Button confirmBtn;

    // Its checked id is turned into the domain string only when the confirm button is pressed.
    @ViewById (R.id.debug_config_passport_domain_rg)
    RadioGroup passportDomain;

    @ViewById (R.id.debug_config_passport_online_domain_rb)
    RadioButton onlineDomain;

    @ViewById (R.id.debug_config_passport_rd_domain_rb)
    RadioButton rdDomain;

    @ViewById (R.id.debug_config_passport_qa_domain_rb)
    RadioButton qaDomain;

    @ViewById (R.id.debug_config_host_replacement_cb)
    CheckBox replacementCb;

    @ViewById (R.id.host_replacement_url_edit)
    EditText urlEdit;

    // The DebugConfigActivity_ subclass sets the layout from the EActivity annotation and view
    // setup happens in init, so these base-class hooks do no work here.
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initView(Context context) {
    }

    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
    }

    // Entry point once views are bound; it only starts the background state check.
    @AfterViews
    void init() {
        initDebugSetConfig();
    }

    @Background
    void initDebugSetConfig() {
        final boolean hasConfigFile = DebugSetConfig.getInstance().hasConfigFile();
        // A null or empty URL counts as no replacement set.
        final boolean hasReplacement = !TextUtils.isEmpty(HostReplacer.getInstance().getUrl());
        initViews(hasConfigFile, hasReplacement);
    }

    @UiThread
    void initViews(boolean hasConfigFile, boolean hasReplacement) {
        // The server config wins: if both exist, only connectCb is ticked. Ticking it fires
        // onConnectCheckBoxChanged, which fills the fields; replacementCb stays unchecked, so its
        // stored URL is left alone.
        if (hasConfigFile) {
            connectCb.setChecked(true);
        } else if (hasReplacement) {
            replacementCb.setChecked(true);
        }
    }

    @CheckedChange (R.id.debug_config_connect_cb)
    void onConnectCheckBoxChanged(CompoundButton compoundButton) {
        if (compoundButton.isChecked()) {
            // Unchecking the other box fires its listener, which clears the stored replacement URL
            // in the background. If it was already unchecked, setChecked with the same state
            // raises no change event, so nothing is cleared.
            replacementCb.setChecked(false);
            ipEdit.setEnabled(true);
            // Prefill from the saved config with the cursor after the address; with no config the
            // fields start blank.
            if (DebugSetConfig.getInstance().hasConfigFile()) {
                ipEdit.setText(DebugSetConfig.getInstance().getServerUrl());
                ipEdit.setSelection(DebugSetConfig.getInstance().getServerUrl().length());
                portEdit.setText(String.valueOf(DebugSetConfig.getInstance().getServerPort()));
            } else {
                ipEdit.setText(null);
                ipEdit.setSelection(0);
                portEdit.setText(null);
            }
            portEdit.setEnabled(true);
            confirmBtn.setEnabled(true);
            onlineDomain.setEnabled(true);
            rdDomain.setEnabled(true);
            qaDomain.setEnabled(true);
            String passDomain = DebugSetConfig.getInstance().getPassDomain();
            // Restores the saved domain; any value other than rd or qa selects online, so an empty
            // string falls to the default branch.
            switch (passDomain) {
                case "rd":
                    rdDomain.setChecked(true);
                    break;
                case "qa":
                    qaDomain.setChecked(true);
                    break;
                case "online":
                    onlineDomain.setChecked(true);
                    break;
                default:
                    onlineDomain.setChecked(true);
                    break;
            }
        } else {
            // Unticking disables every input and deletes the saved server config in the
            // background, so it resets the setting rather than just hiding it.
            ipEdit.setEnabled(false);
            portEdit.setEnabled(false);
            confirmBtn.setEnabled(false);
            onlineDomain.setEnabled(false);
            rdDomain.setEnabled(false);
            qaDomain.setEnabled(false);
            clearDebugSet();
        }
    }

    @CheckedChange (R.id.debug_config_host_replacement_cb)
    void onHostReplacementCheckBoxChanged(CompoundButton compoundButton) {
        if (compoundButton.isChecked()) {
            // Same exclusion as above: this unticks connectCb, whose handler deletes a saved
            // server config.
            connectCb.setChecked(false);
            urlEdit.setEnabled(true);
            urlEdit.setText(HostReplacer.getInstance().getUrl());
        } else {
            urlEdit.setEnabled(false);
            // Clears the stored URL in the background; the field text is kept but disabled.
            clearReplacement();
        }
    }

    @Background
    void clearDebugSet() {
        // Acts and toasts only when a config exists, so unticking with nothing saved stays silent.
        if (DebugSetConfig.getInstance().hasConfigFile()) {
            boolean isSuc = DebugSetConfig.getInstance().deleteConfigFile();
            final int resId = isSuc ? R.string.debug_config_connect_clear_success
                    : R.string.debug_config_connect_clear_failed;
            showSetDebugConfigFileResult(resId);
        }
    }

    @Background
    void clearReplacement() {
        if (!TextUtils.isEmpty(HostReplacer.getInstance().getUrl())) {
            // Clearing stores an empty URL, which reuses the clear-success and clear-failed
            // strings of the server mode.
            boolean isSuc = HostReplacer.getInstance().setUrl("");
            final int resId = isSuc ? R.string.debug_config_connect_clear_success
                    : R.string.debug_config_connect_clear_failed;
            showSetDebugConfigFileResult(resId);
        }
    }

    @Click (R.id.debug_config_connect_btn)
    void onConnectBtnClicked() {
        // Server mode is checked first; with neither box ticked the click does nothing.
        if (connectCb.isChecked()) {
            final String url = ipEdit.getText().toString();
            final String port = portEdit.getText().toString();
            String domain;
            // With no radio selected, getCheckedRadioButtonId returns -1, which hits the default
            // and yields online.
            switch (passportDomain.getCheckedRadioButtonId()) {
                case R.id.debug_config_passport_rd_domain_rb:
                    domain = "rd";
                    break;
                case R.id.debug_config_passport_qa_domain_rb:
                    domain = "qa";
                    break;
                case R.id.debug_config_passport_online_domain_rb:
                    domain = "online";
                    break;
                default:
                    domain = "online";
                    break;
            }
            // Both fields must be non-empty; the port stays text and is not parsed as a number
            // here.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(port)) {
                setDebugConfigFile(url, port, domain);
            } else {
                showSetDebugConfigFileResult(R.string.debug_config_connect_set_params_error);
            }
        } else if (replacementCb.isChecked()) {
            final String url = urlEdit.getText().toString();
            if (!TextUtils.isEmpty(url)) {
                setReplacementFile(url);
            } else {
                showSetDebugConfigFileResult(R.string.debug_config_connect_set_params_error);
            }
        }
    }

    @Background
    void setDebugConfigFile(String url, String port, String domain) {
        // Runs off the UI thread; the boolean from saveServerConfig picks the set-success or
        // set-failed toast.
        final boolean isSuc = DebugSetConfig.getInstance().saveServerConfig(url, port, domain);
        final int resId = isSuc ? R.string.debug_config_connect_set_success
                : R.string.debug_config_connect_set_failed;
        showSetDebugConfigFileResult(resId);
    }

    @Background
    void setReplacementFile(String url) {
        final boolean isSuc = HostReplacer.getInstance().setUrl(url);
        final int resId = isSuc ? R.string.debug_config_connect_set_success
                : R.string.debug_config_connect_set_failed;
        showSetDebugConfigFileResult(resId);
    }

    @UiThread
    void showSetDebugConfigFileResult(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
