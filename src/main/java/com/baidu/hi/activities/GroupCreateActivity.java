/*
 * Collects a group name and introduction, then opens the contact picker to choose members, passing
 * both texts as extras. The forward button is enabled only while the name holds something besides
 * newlines and whitespace. The screen closes when the picker returns RESULT_OK or when message
 * 4124 arrives. The agreement line opens the group agreement page in a web activity.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.HiEditText;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;

public class GroupCreateActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    public static final String KEY_GROUP_NAME = "KEY_GROUP_NAME";
    public static final String KEY_GROUP_DESC = "KEY_GROUP_DESC";
    private static final int REQ_GROUP_ADD_MEMBER = 101;

    private NaviBar naviBar;
    private HiEditText groupName;
    private HiEditText groupIntro;
    private View progressLayout;
    private TextView agreementView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_group;
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
        case 4124:
            // Both this message and a successful picker result can finish the screen, so each path
            // checks isFinishing first.
            if (!isFinishing()) {
                finish();
            }
            break;

        default:
            break;
        }
    }

    private final Handler handler = new GroupCreateHandler(this);

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);
        naviBar.setForwardListener(this);

        progressLayout = findViewById(R.id.container_loading);
        //群创建协议
        agreementView = (TextView) findViewById(R.id.agree_agreement);
        String content = getString(R.string.group_create_user_protrol,
                ApplicationInfoUtil.getAppName(context));
        // The text from the first '《' to the end is colored. If '《' is missing (the English
        // text) or at index 0, the text is shown uncolored.
        int index = content.indexOf('《');
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        if (index > 0) {
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_1)), index,
                    content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        agreementView.setText(style);

        groupName = (HiEditText) findViewById(R.id.et_group_name);
        groupIntro = (HiEditText) findViewById(R.id.et_group_intro);
    }

    @Override
    protected void initParam(Context context) {
        // The forward button starts disabled and is enabled by afterTextChanged once the name has
        // content.
        naviBar.setForwardEnable(false);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        groupName.getEditText().addTextChangedListener(this);
        agreementView.setOnClickListener(this);
        // Giving the loading overlay a click listener makes it take taps, and onClick matches
        // neither of its branches for it, so those taps do nothing.
        progressLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(agreementView)) {
            startCreateGroupProtocol(this);

        } else if (v.getId() == R.id.forward_btn) {

            // The name is checked again here, so a blank name does nothing even if the button was
            // enabled.
            if (TextUtils.isEmpty(groupName.getText().trim())) {
                return;
            }

            if (NetworkUtil.checkConnectedWithToast()) {
                // The name is sent trimmed with newlines removed, and the introduction is sent as
                // typed. The result comes back in onActivityResult under REQ_GROUP_ADD_MEMBER.
                new ActivityNavigator.ContactsSelectBuilder(this)
                        .setStartFrom("start_from_create_group")
                        .putExtra(KEY_GROUP_NAME, groupName.getText().trim().replace("\n", ""))
                        .putExtra(KEY_GROUP_DESC, groupIntro.getText())
                        .startForResult(REQ_GROUP_ADD_MEMBER);
            }
        }
    }

    private void startCreateGroupProtocol(Context context) {
        // The keyboard is hidden before the agreement page opens.
        com.baidu.hi.kpswitch.util.KeyboardUtil.hideKeyboard(groupName);

        String url;
        if ("com.baidu.hi.duenergy".contains("duenergy")) {
            url = "https://agreement.example/agreement/de-group-agreement.html";
        } else {
            // IM的群协议
            url = "https://agreement.example/contract/group.html";
        }

        // Opens the chosen agreement page in the in-app web activity, with a title built from the
        // app name.
        Intent intent = new Intent(context, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("is_root", true);
        intent.putExtra("title", getString(R.string.hi_group_protrol,
                ApplicationInfoUtil.getAppName(context)));
        intent.putExtra("type", 0);
        intent.putExtra("no_swipeback", false);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the member picker closes the screen. Cancelling the picker returns to
        // the filled form.
        if (REQ_GROUP_ADD_MEMBER == requestCode && Activity.RESULT_OK == resultCode) {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    //----
    private static class GroupCreateHandler extends Handler {
        private final WeakReference<GroupCreateActivity> activityRef;

        GroupCreateHandler(GroupCreateActivity handlerActivity) {
            activityRef = new WeakReference<GroupCreateActivity>(handlerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupCreateActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            activity.handleMessage(msg);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Worked example: a name of "\n  " becomes "  " and then "" after trimming, so the button
        // stays disabled, while " a\n" becomes "a" and enables it.
        String replace = groupName.getText().replace("\n", "");
        final String str = replace.trim();
        if (str.length() > 0) {
            naviBar.setForwardEnable(true);
        } else {
            naviBar.setForwardEnable(false);
        }
    }
}
