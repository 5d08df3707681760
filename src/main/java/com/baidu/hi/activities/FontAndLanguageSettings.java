/*
 * Settings screen for the app's display language, the translation target language and the
 * auto-translate switch. Picking a language in the dialog saves its index, reconnects push if it
 * changed, and refreshes the locale. It then finishes every activity in the inherited activities
 * collection, clears translation caches and starts MainActivity again, so all screens are rebuilt
 * in the new language. The translation language is chosen in TranslateLanguageActivity; onResume
 * rereads its index so the label is current after returning. A fling with code 4 closes the
 * screen.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.net.HybridPushManager;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.report.UserOptionReport;
import com.baidu.hi.widget.ScreenMetrics;
import com.baidu.hi.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The font and language settings.
 */
public class FontAndLanguageSettings extends BaseActivity implements View.OnClickListener {

    static final String TAG = FontAndLanguageSettings.class.getSimpleName();

    Dialog mDialog;

    private TextView mCurSelectLanguageView;

    // 当前选择的语言
    long mCurSelectedLanguageIndex;

    private ImageView multiLanguageNotificationImg;

    // Multi language
    String[] mLanguageShowArray;

    private TextView translateLanguage;//显示用的翻译语言名称

    private String[] translateLanguageData; //翻译语言名称列表

    private int translateLanguageIndex;//翻译语言的下标

    private Switch autoTranslateSwitch;//该语言翻译开关

    /**
     * 点击 多语言窗口 事件
     */
    private final AdapterView.OnItemClickListener mMultiLanguageListDialogItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The new index is saved first, and the comparison below still uses the old field
            // value. Push reconnects only when the index actually changed, but the locale refresh
            // and restart happen even when the same language is picked again.
            LogUtil.d(TAG, "multi language onItemClick: " + arg2);
            PreferenceUtil.setLanguageIndex(arg2);
            // 语言切换的时候,重连推送
            if (mCurSelectedLanguageIndex != arg2) {
                LogUtil.i("HybridPushManager", "onLoginSuccess since of language changed");
                HybridPushManager.getInstance().onLoginSuccess(FontAndLanguageSettings.this);
            }
            mCurSelectedLanguageIndex = arg2;

            // The dialog is closed before the activities are finished and MainActivity is started.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // 刷新当前应用语言
            HiApplication.refreshAppLocale();
            // 把任务堆栈内所有的activity都销毁
            for (Activity activity : activities) {
                activity.finish();
            }
            // 清空翻译相关的缓存
        	TranslateLogic.getInstance().clearAll();
            FontAndLanguageSettings.this.finish();
            Intent intent = new Intent();
            intent.setClass(FontAndLanguageSettings.this, MainActivity.class);
            // Resets ScreenMetrics.displayFlag to 0 before MainActivity starts.
            ScreenMetrics.displayFlag = 0;
            FontAndLanguageSettings.this.startActivity(intent);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.font_and_language;
    }

    @Override
    protected void initView(final Context context) {

        /*
         * Initial Option setting
         */

        mCurSelectLanguageView = (TextView) findViewById(R.id.setting_menu_multilanguage_value);
        multiLanguageNotificationImg = (ImageView) findViewById(R.id.setting_multilanguage_notification);
        translateLanguage = (TextView) findViewById(R.id.setting_translate_language);
        // A stored auto-translate value of 1 shows the switch on; any other value shows it off.
        autoTranslateSwitch = (Switch) findViewById(R.id.setting_translate_auto_switch);
        // 开关
        autoTranslateSwitch.setCheckedFast(PreferenceUtil.getAutoTranslateKey() == 1 ? true : false);
    }

    @Override
    protected void initParam(final Context context) {
        // 当前选择的语言
        mLanguageShowArray = getResources().getStringArray(R.array.language_show);
        mCurSelectedLanguageIndex = PreferenceUtil.getLanguageIndex();

        // The stored language index is used directly as an index into the language_show array.
        mCurSelectLanguageView.setText(mLanguageShowArray[(int) mCurSelectedLanguageIndex]);

        translateLanguageData = getResources().getStringArray(R.array.translate_language);
        translateLanguageIndex = PreferenceUtil.getTranslateLanguageIndex();
        // An index at or beyond the array length leaves the label as the layout set it.
        if (translateLanguageData != null && translateLanguageIndex < translateLanguageData.length) {
            translateLanguage.setText(translateLanguageData[translateLanguageIndex]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reread on every resume because the translation language is changed in another activity.
        translateLanguageIndex = PreferenceUtil.getTranslateLanguageIndex();
        if (translateLanguageData != null && translateLanguageIndex < translateLanguageData.length) {
            translateLanguage.setText(translateLanguageData[translateLanguageIndex]);
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        // Stores 1 or 0 and reports option code 4 when switched on or 5 when switched off. Turning
        // it off clears TranslateLogic's state cache; turning it on sets the active translate
        // count to 3.
        autoTranslateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 开启：1 ,关闭：0
                PreferenceUtil.setAutoTranslateKey(isChecked ? 1 : 0);
                LogReporter.getInstance().reportLog(new UserOptionReport(isChecked ? 4 : 5));
                if (!isChecked) {
                	TranslateLogic.getInstance().clearStateCache();
                } else {
                	PreferenceUtil.setActiveTranslateCount(3);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    /**
     * Only fling code 4 closes the screen; other codes are ignored.
     */
    @Override
    protected void checkFling(int what) {
        switch (what) {
            case 4:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The public (View) signature lets a layout bind this through android:onClick.
     */
    public void settingChatFontSize(View v) {
        Intent intent = new Intent(this, FontSizeActivity.class);
        startActivity(intent);
    }

    public void settingTransferLanguage(View v) {
        Intent intent = new Intent(this, TranslateLanguageActivity.class);
        startActivity(intent);
    }

    /**
     * 设置多语言窗口
     */
    public void settingMultiLanguage(View v) {
        // 消除小红点
        if (multiLanguageNotificationImg != null) {
            // Hides the red dot and clears its notification flag, so the dot does not return on
            // the next visit.
            multiLanguageNotificationImg.setVisibility(View.GONE);
            // 点击后，取消notification的记录
            PreferenceUtil.putNotificationInt("flag_multilanguage", 0);
        }

        // Dismisses any earlier dialog before a new one is assigned to mDialog, so only one is
        // open.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // 语言设置
        mDialog = DialogLogic.getInstance().showAdapterDialog(this,
                getResources().getString(R.string.menu_multilanguage), new LanguageListAdapter(this),
                mMultiLanguageListDialogItemClickListener, null);
    }

    /**
     * View holder.
     */
    class LanguageViewHolder {
        TextView contentText;

        ImageView selectImage;
    }

    /**
     * 语言列表Adapter.
     */
    private class LanguageListAdapter extends BaseAdapter {
        /**
         * Row labels copied from mLanguageShowArray; row position equals the stored language
         * index.
         */
        private final List<String> list = new ArrayList<String>();

        private final LayoutInflater inflater;

        LanguageListAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            initData();
        }

        /**
         * 初始化Dialog的列表.
         */
        private void initData() {
            // Loads the array itself if the dialog is built before initParam has filled it.
            if (mLanguageShowArray == null) {
                mLanguageShowArray = getResources().getStringArray(R.array.language_show);
            }
            Collections.addAll(list, mLanguageShowArray);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so the click listener's position is the language
            // index that gets saved.
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            LanguageViewHolder viewHolder;

            // Rows are recycled: a new view is inflated only when none is offered, and its holder
            // travels in the view's tag.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.single_choice_list_item, null);
                viewHolder = new LanguageViewHolder();

                viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_txt);
                viewHolder.selectImage = (ImageView) convertView.findViewById(R.id.select_img);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LanguageViewHolder) convertView.getTag();
            }

            viewHolder.contentText.setText(list.get(position));

            // The check mark shows only on the row whose position equals the current language
            // index; a recycled row has its mark hidden otherwise.
            if (mCurSelectedLanguageIndex == position) {
                viewHolder.selectImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectImage.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
