/*
 * Shows a meeting room's details, first from the search hit passed in the intent and then from the
 * full record fetched by id. initParam strips the <em> highlight tags from the intent's name,
 * address and phone and shows them, then asks MeetingSearchLogic for the detail when the id is
 * positive. The answer arrives on mHandler, which stores it in meeting and calls showInfo to
 * overwrite the fields and build the device list. Every click listener does nothing while meeting
 * is null. Once it is set, the forward button leads to contactConferenceroom, the phone text calls
 * the hibox number that showInfo found, and the voice-call row starts a device call by id, with
 * callService and emailService confirming through a list dialog before handing off to the system.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.entity.MeetingEntity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.menu.VcardMenuBuilder;
import com.baidu.hi.search.highlight.MeetingSearchLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingDetailActivity extends BaseActivity {

    private static final String TAG = "MeetingDetailActivity";
    private LinearLayout voiceCall;
    private TextView tvPhone;
    private LinearLayout llDevice;
    private TextView tvType;
    private TextView tvLocation;
    private TextView tvMeetingName;
    private NaviBar naviBar;
    Context mContext;

    /**
     * Null until the detail message arrives; the forward, phone and voice-call listeners all
     * return early while it is null.
     */
    MeetingEntity meeting;
    //hibox联系电话
    String hiboxTel;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_meeting_detail;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navi_layout);
        tvMeetingName = (TextView) findViewById(R.id.meeting_name);
        tvLocation = (TextView) findViewById(R.id.meeting_location);
        tvType = (TextView) findViewById(R.id.meeting_type);
        llDevice = (LinearLayout) findViewById(R.id.meeting_device_ll);
        tvPhone = (TextView) findViewById(R.id.meeting_phone);
        voiceCall = (LinearLayout) findViewById(R.id.voice_call_layout);
    }

    @Override
    protected void initParam(Context context) {
        // Kept for the toasts, dialogs and TextViews created later, including those built inside
        // anonymous listeners.
        mContext = this;
        try {
            // Long.parseLong throws NumberFormatException for a missing or non-numeric id, so the
            // catch then skips every later step, leaving the intent's name, address and phone
            // unshown and no detail fetched.
            long imid = Long.parseLong(getIntent().getStringExtra("_id"));
            String name = getIntent().getStringExtra("name");
            if (StringUtil.hasNonBlankText(name)) {
                // Search hits wrap matched words in <em> tags, and both tags are dropped, so "Room
                // <em>A</em>1" is shown as "Room A1"; the address and phone below get the same
                // treatment.
                String highLightName = name.replace("<em>", "");
                highLightName = highLightName.replace("</em>", "");
                tvMeetingName.setText(highLightName);
            }
            String address = getIntent().getStringExtra("address");
            if (StringUtil.hasNonBlankText(address)) {
                String highLightAddress = address.replace("<em>", "");
                highLightAddress = highLightAddress.replace("</em>", "");
                tvLocation.setText(highLightAddress);
            }
            String phone = getIntent().getStringExtra("phone");
            if (StringUtil.hasNonBlankText(phone)) {
                String highLightPhone = phone.replace("<em>", "");
                highLightPhone = highLightPhone.replace("</em>", "");
                tvPhone.setText(highLightPhone);
            }
            // A zero or negative id shows the service error instead of fetching, so meeting stays
            // null and every button stays inert.
            if (imid <= 0) {
                Toast.makeText(mContext, R.string.service_exception, Toast.LENGTH_SHORT).show();
            } else {
                MeetingSearchLogic.getInstance().fetchMeetingDetail(imid);
            }
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "", e);
        }
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the detail arrives there is no telephone or email to offer in the menu.
                if (meeting == null) {
                    return;
                }

                VcardMenuBuilder vcardMenuBuilder = new VcardMenuBuilder(mContext);
                vcardMenuBuilder.addConferenceRoomItem();
                // types runs parallel to the titles, so the tapped position is mapped back to an
                // item type, and only type 7 has an action.
                final Integer[] types = vcardMenuBuilder.getTypes();
                PopupManager.getInstance().showPopupMenu(R.id.meeting_detail_root, v, MeetingDetailActivity.this,
                        vcardMenuBuilder.getTitles(),
                        vcardMenuBuilder.getIconIds(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (types[position]) {
                                    case 7:
                                        //联系会议室
                                        contactConferenceroom();
                                        break;
                                }
                            }
                        });
            }
        });
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hiboxTel is set only in showInfo, from a device whose type is "hibox", so a
                // phone shown from the intent alone does not react to taps.
                if (meeting == null || StringUtil.isNull(hiboxTel)) {
                    return;
                }
                callService(hiboxTel);
            }
        });
        voiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showInfo also hides this row when the id is not positive, so this check covers
                // taps before the detail is shown.
                if (meeting == null || meeting.getImid() <= 0) {
                    return;
                }
                DeviceLinkageLogic.getInstance().startVoiceCall(meeting.getImid(),mContext);
            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage may touch views whichever thread sends the
     * message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The meeting detail comes in obj; a null obj is ignored and the fields taken from
                // the intent stay as they were.
                case 66048:
                    //查询会议室详情
                    MeetingEntity entity = (MeetingEntity) msg.obj;
                    if(entity != null){
                        meeting = entity;
                        showInfo();
                    }
                    break;
                // All five of these codes show the same service error toast and leave the screen
                // unchanged.
                case 66560:
                case 66566:
                case 66567:
                case 66568:
                case 66816:
                    Toast.makeText(mContext, R.string.service_exception, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("SetTextI18n")
    void showInfo() {
        // The forward menu exists only to call or email the room, so it is hidden when the detail
        // has neither.
        if (StringUtil.isNull(meeting.getMeetingEmail()) &&
                StringUtil.isNull(meeting.getMeetingTel())) {
            naviBar.setForwardVisibility(View.GONE);
        }
        tvMeetingName.setText(meeting.getName());

        String location = meeting.getLocation();
        // The serial number is appended only when both parts have text, for example "Building 2"
        // and "305" give "Building 2-305"; otherwise the location is shown alone.
        if (StringUtil.hasNonBlankText(location) && StringUtil.hasNonBlankText(meeting.getSerialNumber())) {
            tvLocation.setText(location + "-" + meeting.getSerialNumber());
        } else {
            tvLocation.setText(location);
        }
        StringBuilder sb = new StringBuilder();
        // For capacity 12, model "M" and video 1 this builds "12人 M " followed by the video
        // string; any other video value picks the no-video string.
        sb.append(meeting.getCapacity()).append("人").append(" ");
        sb.append(meeting.getModel()).append(" ");
        sb.append(meeting.getVideo() == 1 ? getString(R.string.meeting_detail_video) :
                getString(R.string.meeting_detail_novideo));
        tvType.setText(sb);

        // Rows are inserted from index 1, after the container's first child, with a "--"
        // placeholder when there are no devices.
        if (meeting.getDeviceInfoList() == null || meeting.getDeviceInfoList().isEmpty()) {
            TextView textView = new TextView(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = CommonUtils.dpToPx(8f);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.parseColor("#9C9D9E"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            textView.setText("--");
            llDevice.addView(textView, 1);
        } else {
            for (int i = 0; i < meeting.getDeviceInfoList().size(); i++) {
                MeetingEntity.MeetingDeviceEntity deviceEntity = meeting.getDeviceInfoList().get(i);
                String deviceType = deviceEntity.getDeviceType();
                // When several devices have the hibox type, the last one's telephone wins.
                if (deviceType.equalsIgnoreCase("hibox")) {
                    hiboxTel = deviceEntity.getTel();
                }
                TextView textView = new TextView(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = CommonUtils.dpToPx(8f);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.parseColor("#9C9D9E"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                textView.setText(deviceType);
                // Index i + 1 keeps the devices in list order after the container's first child.
                llDevice.addView(textView, i + 1);
            }
        }
        // Without a hibox number the phone shows "--" in the same colour as the placeholder rows.
        if (StringUtil.hasNonBlankText(hiboxTel)) {
            tvPhone.setText(hiboxTel);
        }else{
            tvPhone.setText("--");
            tvPhone.setTextColor(Color.parseColor("#9C9D9E"));
        }

        if (meeting.getImid() > 0) {
            voiceCall.setVisibility(View.VISIBLE);
        } else {
            voiceCall.setVisibility(View.GONE);
        }
    }

    /**
     * 联系会议室
     */
    void contactConferenceroom() {
        // names holds the labels in display order, and indexes maps each label to its action, 0
        // for call and 1 for email, so a tapped position still finds the right action when one
        // option is absent.
        String callText = getString(R.string.meeting_detail_call);
        String emailText = getString(R.string.meeting_detail_email);
        final List<String> names = new ArrayList<>();
        final Map<String, Integer> indexes = new HashMap<>();

        if (StringUtil.hasNonBlankText(meeting.getMeetingTel())) {
            names.add(callText);
            indexes.put(callText, 0);
        }
        if (StringUtil.hasNonBlankText(meeting.getMeetingEmail())) {
            names.add(emailText);
            indexes.put(emailText, 1);
        }
        final String[] items = names.toArray(new String[0]);
        DialogLogic.getInstance().showListDialog(mContext, getString(R.string.vcard_conferenceroom_service), items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With only an email present, names is [email text], so position 0 resolves to
                // index 1 and opens emailService.
                Integer index = indexes.get(names.get(position));
                if (index != null) {
                    switch (index) {
                        case 0:
                            callService(meeting.getMeetingTel());
                            break;
                        case 1:
                            emailService(meeting.getMeetingEmail());
                            break;
                        default:
                            break;
                    }
                }

            }
        });
    }

    /**
     * 呼叫电话
     */
    void callService(final String phone) {
        // The dialog is titled with the number and offers one item; only position 0 dials.
        DialogLogic.getInstance().showListDialog(mContext, phone, new String[]{getString(R.string.capture_call)}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (StringUtil.hasNonBlankText(phone)) {
                    switch (position) {
                        case 0:
                            try {
                                // CallHandler is told about the system call before the dial intent
                                // is sent; an exception from either is logged and shown as a
                                // toast.
                                CallHandler.getInstance().startSystemCall();
                                SystemIntentUtil.dialNumber(mContext, phone);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "call intent exceptions.", e);
                                CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * 发邮件
     */
    void emailService(final String email) {
        // The items come from a string array resource, and only position 0 acts, by sending mail;
        // any other entry does nothing.
        DialogLogic.getInstance().showListDialog(mContext, email, getResources().getStringArray(R.array.friend_email_menu_strs), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (StringUtil.hasNonBlankText(email)) {
                    switch (position) {
                        case 0:
                            try {
                                // A failure to start the mail intent is logged and reported with
                                // the same toast used for calls.
                                SystemIntentUtil.sendMailTo(mContext, email);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "Send mail intent exceptions.", e);
                                CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
}
