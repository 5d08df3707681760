/*
 * A settings screen for the voice assistant. Two switches are stored as user preference switches,
 * and the voice gender is picked in a single-choice dialog. initView copies the stored values into
 * the widgets, and initListener writes each change back. The gender is kept as the boolean
 * "setting_voice_gender": true is list index 0 with the man label, false is index 1 with the woman
 * label. A fling reported with flag 4 closes the screen.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceAssiatantSetting extends BaseActivity {
    /**
     * Set from the preference each time a GenderAdapter is built: 0 when the switch is true,
     * otherwise 1.
     */
    int mCurGenderSelectedIndex;
    /**
     * Loaded from resources once and reused by later adapters.
     */
    String[] mGenderTextArray;
    /**
     * Only one dialog is kept; opening a new one dismisses the previous one first.
     */
    Dialog mGenderDialog;
    TextView genderTextView;
    private Switch suspendButton;
    private Switch sharkButton;

    @Override
    protected int getLayoutId() {
        return R.layout.voice_assiatant_setting;
    }

    @Override
    protected void initView(Context context) {
        // These fields must be set here before initListener attaches listeners to them.
        suspendButton = (Switch) findViewById(R.id.show_suspend_button_on_mainpage);
        sharkButton = (Switch) findViewById(R.id.open_voice_assistant_by_shark);
        suspendButton.setChecked(PreferenceUtil.getUserSwitch(
                "setting_suspend_button", false));
        sharkButton.setChecked(PreferenceUtil.getUserSwitch(
                "setting_shark", false));
        genderTextView = (TextView) findViewById(R.id.selfdata_userinfo_gender_text);
        // A missing preference reads as false, which shows the woman label, matching index 1.
        if (PreferenceUtil.getUserSwitch("setting_voice_gender", false)) {
            genderTextView.setText(R.string.personal_data_man);
        } else {
            genderTextView.setText(R.string.personal_data_woman);
        }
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
        suspendButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtil.setUserSwitch(
                            "setting_suspend_button", true);
                } else {
                    PreferenceUtil.setUserSwitch(
                            "setting_suspend_button", false);
                    // The hide event is reported only when the switch is turned off.
                    StatEventReportUtil.reportVaHideSuspendButton();
                }
            }
        });

        sharkButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtil.setUserSwitch(
                            "setting_shark", true);
                } else {
                    PreferenceUtil.setUserSwitch(
                            "setting_shark", false);
                }
            }
        });
    }

    /**
     * A new adapter is built on every open, so the check mark reflects the current preference.
     */
    public void setMultiPeer(View view) {
        if (mGenderDialog != null) {
            mGenderDialog.dismiss();
        }
        mGenderDialog = DialogLogic.getInstance().showAdapterDialog(
                this, getString(R.string.userinfo_gender),
                new GenderAdapter(this), mListDialogItemClickListener, null);
    }

    /**
     * The preference is written only when the tapped row differs from the stored choice. For
     * example, stored true and position 1 writes false and shows the woman label; stored false and
     * position 0 writes true and shows the man label. Tapping the current choice just closes the
     * dialog.
     */
    private final AdapterView.OnItemClickListener mListDialogItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (PreferenceUtil.getUserSwitch("setting_voice_gender", false)) {
                if (position == 1) {
                    PreferenceUtil.setUserSwitch("setting_voice_gender", false);
                    genderTextView.setText(R.string.personal_data_woman);
                }
            } else {
                if (position == 0) {
                    PreferenceUtil.setUserSwitch("setting_voice_gender", true);
                    genderTextView.setText(R.string.personal_data_man);
                }
            }
            if (mGenderDialog.isShowing()) {
                mGenderDialog.dismiss();
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through the base class's dispatchTouchProcess instead of the default
        // dispatch.
        return dispatchTouchProcess(ev);

    }

    @Override
    protected void checkFling(int fingFlag) {
        // Only flag value 4 closes the screen; other fling flags are ignored.
        if (fingFlag == 4) {
            finish();
        }
    }

    /**
     * An inner class because it reads the activity's resources and gender fields.
     */
    private class GenderAdapter extends BaseAdapter {
        private final List<String> list;
        private final LayoutInflater inflater;

        GenderAdapter(Context context) {
            list = new ArrayList<String>();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadGenderOptions();
        }

        /**
         * 获取性别选项
         */
        private void loadGenderOptions() {
            if (mGenderTextArray == null) {
                mGenderTextArray = getResources().getStringArray(
                        R.array.voice_gender_array);
            }
            // The array order sets the indices, so entry 0 must be the man option and entry 1 the
            // woman option to match the preference mapping.
            Collections.addAll(list, mGenderTextArray);
            mCurGenderSelectedIndex = getCurGenderSelectIndex();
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
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GenderViewHolder holder;
            // A recycled row reuses the holder stored in its tag instead of looking its views up
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.single_choice_list_item, null);
                holder = new GenderViewHolder();
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.content_txt);
                holder.checkIcon = (ImageView) convertView
                        .findViewById(R.id.select_img);
                convertView.setTag(holder);
            } else {
                holder = (GenderViewHolder) convertView.getTag();
            }

            holder.titleText.setText(list.get(position));
            // The check icon appears only on the row at the stored selection index.
            if (mCurGenderSelectedIndex == position) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    int getCurGenderSelectIndex() {
        // Maps the stored boolean to a list index: true gives 0, false or missing gives 1.
        return PreferenceUtil.getUserSwitch("setting_voice_gender", false) ? 0 : 1;
    }

    /**
     * Caches a row's title and check-icon views, stored as the row's tag.
     */
    class GenderViewHolder {
        TextView titleText;
        ImageView checkIcon;
    }
}
