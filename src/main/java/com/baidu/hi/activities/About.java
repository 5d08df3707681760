/*
 * Shows the about page: the version label, one of two branding variants for the logo and the
 * agreement and privacy rows, and an update button whose text, clickability and click action
 * follow the app upgrade state. initParam registers the page on the application event bus and
 * draws the button once. onGetNotificationEvent redraws it for each UpgradeEvent, and onDestroy
 * unregisters it, so bus events reach the page only between those two calls. refreshView re-reads
 * the stored target version and download URL on each call, so the click handler uses the values
 * from the latest refresh.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.UpgradeEvent;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.update.AppUpdater;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.AccountPageLauncher;
import com.squareup.otto.Subscribe;

/**
 * 功能：关于
 */
public class About extends BaseActivity {

    private static final String TAG = "About";
    /**
     * Download URL re-read from preferences on every refreshView call; the click listener reads
     * this field at click time, so it sees the value from the most recent refresh.
     */
    String updateURL = "";
    private TextView updateBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.about;
    }

    @SuppressLint({"SetTextI18n", "ObsoleteSdkInt"})
    @Override
    protected void initView(Context context) {
        TextView versionText = (TextView) findViewById(R.id.version_text);
        // The label is "V " plus the app version name plus the version tag string, e.g. version
        // name 1.0 gives "V 1.0" followed by the tag text.
        versionText.setText("V " + CommonUtils.getAppVersionName(this) + getString(R.string.app_ver_tag));
        updateBtn = (TextView) findViewById(R.id.check_update);

        //区分duenergy和正常的about页面显示
        if ("com.baidu.hi.duenergy".contains("duenergy")) {
            // Branded variant: uses its own logo and agreement and privacy texts, and hides the
            // about_baidu image and caption.
            ImageView aboutLogo = (ImageView) findViewById(R.id.about_logo);
            aboutLogo.setImageResource(R.drawable.about_logo_duenergy);

            TextView userAgreement = (TextView) findViewById(R.id.user_agreement);
            userAgreement.setText(R.string.user_agreement_de);

            TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
            privacyPolicy.setText(R.string.privacy_protection_statement_de);

            CommonUtils.setViewsVisible(false,
                    findViewById(R.id.about_baidu_img),
                    findViewById(R.id.about_baidu_txt));


        } else {
            // Standard variant: keeps the default logo, hides both the agreement and privacy rows
            // with their dividers, and moves the update button up under the menu.
            ImageView aboutLogo = (ImageView) findViewById(R.id.about_logo);
            aboutLogo.setImageResource(R.drawable.about_logo);

            TextView userAgreement = (TextView) findViewById(R.id.user_agreement);
            userAgreement.setText(R.string.user_agreement_hi);

            TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
            privacyPolicy.setText(R.string.privacy_protection_statement_hi);

            View root = findViewById(R.id.about_root);
            root.setBackgroundColor(getResources().getColor(R.color.bg_2));

            CommonUtils.setViewsVisible(false, findViewById(R.id.user_agreement_top_divider),
                    findViewById(R.id.user_agreement_layout),
                    findViewById(R.id.user_agreement_bottom_divider),
                    findViewById(R.id.privacy_policy_layout),
                    findViewById(R.id.privacy_policy_bottom_divider));

            // Edits the button's existing RelativeLayout params in place: 241 by 50 dp, no longer
            // pinned to the parent bottom, placed below linear_menu, centred, with a 41 dp top
            // margin.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) updateBtn.getLayoutParams();
            layoutParams.width = CommonUtils.dpToPx(241.0F);
            layoutParams.height = CommonUtils.dpToPx(50.0F);
            // removeRule exists only from API 17; older versions clear the bottom rule by setting
            // it to 0 instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
            layoutParams.addRule(RelativeLayout.BELOW, R.id.linear_menu);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, CommonUtils.dpToPx(41.0F), 0, 0);

            updateBtn.setTextColor(getResources().getColor(R.color.font_setting));
        }
    }

    @Override
    protected void initParam(Context context) {
        // Registration comes before the first draw so later UpgradeEvents can redraw the button;
        // onDestroy holds the matching unregister.
        HiApplication.getInstance().registerBus(this);
        // isCheck is true here, so if a newer recorded version and a URL are stored, the button
        // starts as "update to" instead of the default text.
        refreshView(UpgradeEvent.StatusEnum.Default, true);
    }

    /**
     * 根据升级状态更新升级按钮
     *
     * @param se      升级状态
     * @param isCheck 是否是检测
     */
    private void refreshView(UpgradeEvent.StatusEnum se, boolean isCheck) {
        // manualURL holds the installed version name and source holds the version recorded under
        // update_version_code; the two are compared as version strings.
        final String manualURL = ApplicationInfoUtil.getVersionName(this);
        final String source = PreferenceUtil.getVersionRecordString("update_version_code");
        updateURL = PreferenceUtil.getVersionRecordString("update_url");

        // A click downloads directly only when the installed version is older than the recorded
        // one and a URL is stored; otherwise a click asks the updater to check again.
        if (NewFeatureFlags.isVersionLess(manualURL, source) && !TextUtils.isEmpty(updateURL)) {
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatEventReportUtil.reportCheckUpdate();
                    AppUpdater.getInstance().startDownload(updateURL, false);
                }
            });
            // Only the first draw promotes the status to Update; event-driven redraws pass isCheck
            // false and keep the event's status, e.g. Downloading stays Downloading.
            if (isCheck) {
                se = UpgradeEvent.StatusEnum.Update;
            }
        } else {
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatEventReportUtil.reportCheckUpdate();
                    AppUpdater.getInstance().checkUpdate(true, false);
                }
            });
        }

        // Downloading is the one status that makes the button unclickable, so clicks do nothing
        // while it lasts; statuses not listed here leave the text and clickability unchanged.
        switch (se) {
            case Default:
                updateBtn.setText(R.string.check_version_info);
                this.updateBtn.setClickable(true);
                break;
            case Update:
                // Shows the recorded target version, e.g. a source of "2.0" fills the update_to
                // format with 2.0.
                updateBtn.setText(getString(R.string.update_to, source));
                this.updateBtn.setClickable(true);
                break;
            case Downloading:
                updateBtn.setText(R.string.in_updating);
                this.updateBtn.setClickable(false);
                break;
            case Fail:
                updateBtn.setText(R.string.update_error);
                this.updateBtn.setClickable(true);
                break;
            case StopByUser:
                updateBtn.setText(R.string.update_stop);
                this.updateBtn.setClickable(true);
                break;
            case SignError:
                updateBtn.setText(R.string.update_sign_check_fail);
                this.updateBtn.setClickable(true);
                break;
            default:
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touches go through the base class's dispatchTouchProcess instead of the default
        // dispatch.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int position) {
        // Closes the page only when position is 4; any other value does nothing.
        if (position == 4) {
            finish();
        }
    }

    @Subscribe
    public void onGetNotificationEvent(UpgradeEvent event) {
        // Null events are ignored; otherwise the button is redrawn with the event's status, and
        // the stored version and URL are read again.
        if (event != null) {
            LogUtil.d(TAG, "Otto_Event::AppUpdate::UpgradeEvent: " + event.status);
            refreshView(event.status, false);
        }
    }

    /**
     * 用户协议
     *
     * @param view 原始页面
     */
    public void baiduUserAgreement(View view) {
        // The view argument is unused; the signature matches that of a layout onClick handler.
        AccountPageLauncher.launchUserAgreement(this);
    }

    /**
     * 隐私保护声明内容
     *
     * @param view 原始页面
     */
    public void privacyProtectPolicy(View view) {
        AccountPageLauncher.launchPrivacyPolicy(this);
    }
}
