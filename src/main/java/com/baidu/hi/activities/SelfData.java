/*
 * Shows the signed-in user's profile from the cached account in AccountUtil and lets the user edit
 * gender, birthday, nickname, signature and avatar. Gender and birthday edits send an update
 * through FriendInfoLogic, park the new value in static fields, and show a delayed blocking
 * overlay; the handler then applies or discards that value when a result message arrives. Nickname
 * and signature edits open PersonalDataEdit, which reports back through mDisplaynameChangeDisplay;
 * the flags it sets are passed on to displaynameChangeListener or sent through UIEvent when the
 * page is left. For corporate employees a stub section is inflated and filled from corp and
 * employee entities fetched through DataLoader's loadData and loadFinish callbacks. The view
 * fields looked up in initView are used by the listeners and the display code, so that lookup has
 * to happen first.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.QueryUserCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.PageStateListener;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.FriendInfoLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.task.logics.BirthdayPicker;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 个人信息.
 */
public class SelfData extends BaseActivity implements BirthdayPicker.OnDateSetListener, DataLoadListener {
    /**
     * Used as the log tag and also passed as the tag argument to the image loader in
     * setImageHeader.
     */
    private static final String TAG = "SelfData";

    /**
     * 请求信息类型，类型为INTENT中的key.
     */
    public static final String INFO_TYPE_KEY = "info_type";

    /**
     * 请求获取信息的用户ID，类型为INTENT中的key.
     */
    public static final String IMID = "im_id";
    /**
     * 【个人信息页面步骤】-操作几步，（从哪里进入到个人信息.）
     */
    public static final String INFO_FROM = "info_from";
    /**
     * 【个人信息页面步骤】-操作几步，（获取用户信息.）
     */
    public static final int USER_INFO = 0;
    /**
     * 【个人信息页面步骤】-操作几步，（从联系人进入到个人信息.）
     */
    public static final int FROM_CONTACT = 1;

    /**
     * 进行用户性别变更操作时，保存新的用户性别.
     */
    static int mNewGender = -1;
    /**
     * 进行用户年龄变更操作时，暂存用户新年龄.
     */
    static long mNewAge = -1;

    /**
     * Birthday string chosen in setDate, kept until the handler copies it into the cached user; it
     * is only applied while mNewAge is not -1.
     */
    static String mNewBirthDay = "0-0-0";
    /**
     * 用户名、个签、头像变更后通知更新UI.
     */
    public static PageStateListener displaynameChangeListener = null;

    static String md5Head = null;

    private NaviBar mNaviBar;
    private TextView userInfoIntroTextView;
    TextView userInfoAccountTextView;
    TextView userInfoGenderTextView;
    private TextView userinfoSignatureTextView;
    TextView userinfoAgeinfTextView;
    private ImageView headerImageView;
    private RelativeLayout userInfoAvatarLayout;
    private RelativeLayout userInfoAccountLayout;
    private RelativeLayout userInfoGenderLayout;
    private RelativeLayout userInfoAgeLayout;
    private RelativeLayout userInfoSignLayout;
    private RelativeLayout userInfoQrLayout;
    private RelativeLayout userInfoIntroLayout;

    private PopupWindow pop;
    private TextView entryText;
    private TextView seatText;
    private ImageView corpLogo;
    private TextView corpName;
    private TextView nameText;
    private TextView deptText;
    private TextView mobileText;
    private TextView phoneText;
    private TextView emailText;
    private LinearLayout unknownAttrsLayout;
    /**
     * Parsed medal list; the medal click listeners read this field when clicked, so a later
     * reassignment changes what earlier-created icons send.
     */
    List<MedalsEntity> medalsEntityList;
    private LinearLayout medalsContainer;
    /**
     * Inflated at most once; refreshCorpInfo treats a non-null parent as "not yet inflated".
     */
    private ViewStub corpInfoLayout;
    /**
     * Assigned in loadData for UI_TASK_GET_CORPENTITY and read in loadFinish and by the corp QR
     * row's click listener.
     */
    CorpInfoEntity mCorpEntity;
    /**
     * Set only by the employee load request; the cached employee info on the user account is used
     * instead when it exists.
     */
    private EmployeeEntity mEmployeeEntity;
    private View medalsLayout;
    /**
     * Root of the inflated corp section; it stays null until the stub is inflated.
     */
    private View corpInfoRoot;
    private View personalInfoDivider;
    private View userInfoBorderLine;

    /**
     * 性别选择对话框.
     */
    Dialog mGenderDialog;
    /**
     * 性别选择列表文案.
     */
    String[] mGenderTextArray;
    /**
     * 性别选择对应当前弹出对话框选择项.
     */
    int mCurGenderSelectedIndex;

    /**
     * 是否有性别配置变更操作。true，变更操作；false，无变更操作.
     */
    boolean isPendingGenderSettings = false;

    /**
     * Set to true by mDisplaynameChangeDisplay when the edit screen reports a nickname change, and
     * read by notifyDataChange.
     */
    boolean isDisplaynameChanged = false;
    /**
     * Set to true when the edit screen reports a signature change; notifyDataChange turns it into
     * onLoadMore or UIEvent 12326.
     */
    boolean isSignatureChanged = false;
    /**
     * Set to true when an avatar change is reported; notifyDataChange turns it into onLoadStart or
     * UIEvent 12327.
     */
    boolean isAvatarChanged = false;

    /**
     * Full-screen overlay that showLoadingProgress reveals after a delay and hideLoadingProgress
     * removes.
     */
    RelativeLayout mLoadingProgressView;

    /**
     * Request ids handed to DataLoader; they come back unchanged in loadData and loadFinish to
     * select which entity to fetch and show.
     */
    private static final int UI_TASK_GET_CORPENTITY = 100;
    private static final int UI_TASK_GET_EMPLOYEEENTITY = 101;

    /**
     * Returned from initHandler; it settles pending gender and birthday edits and refreshes the
     * page according to msg.what.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // Both pending edits are handled in the same message, each guarded by its -1
                // sentinel, so a pending gender and a pending birthday can both be applied at
                // once.
                case 32:
                    if (mNewGender != -1) {
                        LogUtil.d(TAG, "SelfInfo::person sex updated! ");
                        // Writing into the cached user makes getSexText and
                        // getCurGenderSelectIndex show the new value from now on.
                        AccountUtil.getInstance().getNowUser().sex = mNewGender;
                        if (userInfoGenderTextView != null) {
                            setTextView(userInfoGenderTextView, AccountUtil.getInstance().getNowUser().getSexText());
                        }

                        // 重置变更状态
                        mNewGender = -1;
                        isPendingGenderSettings = false;

                        // 隐藏进度条
                        hideLoadingProgress();

                        // 提示变更成功
                        CommonUtils.showToast(getString(R.string.personal_data_update_succes));
                    }
                    // The cached birthday is replaced and getAge recomputes the shown text from
                    // it; mNewAge itself is used only as the "pending" marker.
                    if (mNewAge != -1) {
                        AccountUtil.getInstance().getNowUser().birthday = mNewBirthDay;
                        setTextView(userinfoAgeinfTextView, AccountUtil.getInstance().getNowUser().getAge());
                        mNewAge = -1;
                        hideLoadingProgress();
                        CommonUtils.showToast(R.string.personal_data_update_succes);
                    }
                    break;
                // The age branch is checked first and breaks, so when both edits are pending only
                // the age state is cleared and the gender state stays set for a later message.
                case 33:
                    if (mNewAge != -1) {
                        mNewAge = -1;
                        hideLoadingProgress();
                        CommonUtils.showToast(R.string.waiting_fail);
                        break;
                    }
                    if (mNewGender != -1) {
                        LogUtil.d(TAG, "SelfInfo::person sex update fail! ");
                        // 设置失败时，通过缓存中的用户信息显示性别
                        UserAccount user = AccountUtil.getInstance().getNowUser();
                        setTextView(userInfoGenderTextView, user.getSexText());

                        // 重置变更状态
                        mNewGender = -1;
                        isPendingGenderSettings = false;

                        // 隐藏进度条
                        hideLoadingProgress();

                        // 提示变更失败
                        CommonUtils.showToast(R.string.waiting_fail);
                        break;
                    }

                    // 其他信息更新失败
                    CommonUtils.showToast(R.string.personal_data_toast_fail);
                    break;
                // Re-reads the cached account and redraws the whole page, corp section included.
                case 36885:
                    LogUtil.d(TAG, "SelfInfo::PERSONAL_UPDATE");
                    showUserInfo();
                    break;
                // The progress overlay is hidden and the toast shown even when nothing was
                // pending. mNewAge is reset here too, so a pending age change is dropped.
                case 65:
                    mNewAge = -1;
                    if (mNewGender != -1) {
                        LogUtil.d(TAG, "SelfInfo::PERSONAL_NET_NULL! ");
                        // 重置变更状态
                        mNewGender = -1;
                        isPendingGenderSettings = false;
                    }

                    // 隐藏进度条
                    hideLoadingProgress();

                    // 提示网络异常
                    CommonUtils.showToast(R.string.chat_net_null);
                    break;
                case 4102:
                    CommonUtils.showToast(R.string.personal_data_contact_error);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds nothing to the base class's onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 更新用户信息
     */
    void showUserInfo() {
        // With no current user nothing on the page is updated. This runs from onResume and from
        // the handler's refresh message.
        UserAccount userObj = AccountUtil.getInstance().getNowUser();
        if (userObj != null) {
            LogUtil.d("AccountUtil, sex", String.valueOf(userObj.sex));
            setTextView(userInfoIntroTextView, userObj.nickname);
            setTextView(userInfoAccountTextView, userObj.account);
            setTextView(userInfoGenderTextView, userObj.getSexText());
            setTextView(userinfoSignatureTextView, userObj.personalComment);
            setTextView(userinfoAgeinfTextView, userObj.getAge());
            // Uses the imid from AccountUtil rather than from userObj; the image is loaded with a
            // default head icon as placeholder.
            setImageHeader(AccountUtil.getInstance().getImid(), userObj.head, headerImageView);

            refreshCorpInfo(userObj);
        }
    }

    /**
     * 刷新企业信息
     *
     * @param userObj user account
     */
    private void refreshCorpInfo(final UserAccount userObj) {
        // Non-employees get the border line instead of the divider; corp data is not fetched.
        if (!userObj.isCorpEmployee()) {
            setCorpInfoVisible(false);
        } else {
            // After inflate() the stub is removed from its parent, so this block runs once per
            // activity and later calls reuse the looked-up fields.
            if (corpInfoLayout.getParent() != null) {
                corpInfoLayout.inflate();
                corpInfoRoot = findViewById(R.id.stub_corp_info);
                corpLogo = (ImageView) findViewById(R.id.selfdata_corp_logo_img);
                corpName = (TextView) findViewById(R.id.selfdata_userinfo_corp_logo);
                nameText = (TextView) findViewById(R.id.selfdata_userinfo_name_text);
                deptText = (TextView) findViewById(R.id.selfdata_userinfo_dept_text);
                entryText = (TextView) findViewById(R.id.selfdata_userinfo_period_text);
                medalsContainer = (LinearLayout) findViewById(R.id.selfdata_userinfo_medals_container);
                mobileText = (TextView) findViewById(R.id.selfdata_userinfo_mobile_text);
                phoneText = (TextView) findViewById(R.id.selfdata_userinfo_phone_text);
                emailText = (TextView) findViewById(R.id.selfdata_userinfo_email_text);
                seatText = (TextView) findViewById(R.id.selfdata_userinfo_seat_text);
                medalsLayout = findViewById(R.id.selfdata_userinfo_medals_layout);
                unknownAttrsLayout = (LinearLayout) findViewById(R.id.self_data_unknown_layout);
                // The corp QR row opens QrCodeGen only when a corp entity is loaded and its intro
                // has non-blank text; that intro is passed as the content extra.
                findViewById(R.id.selfdata_userinfo_corp_qrcode_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCorpEntity != null && StringUtil.hasNonBlankText(mCorpEntity.getCorpIntro())) {
                            Intent intent = new Intent(SelfData.this, QrCodeGen.class);
                            intent.putExtra("type", 644);
                            intent.putExtra("imid", AccountUtil.getInstance().getNowUser().imid);
                            intent.putExtra("content", mCorpEntity.getCorpIntro());
                            SelfData.this.startActivity(intent);
                        }
                    }
                });
            }

            // The corp entity is fetched again on every refresh; its logo and name are drawn in
            // loadFinish.
            DataLoader.getInstance().loadWithCallback(SelfData.this, UI_TASK_GET_CORPENTITY, SelfData.this);
            // Employee info already cached on the account is shown at once; otherwise it is
            // fetched and shown from loadFinish.
            if (userObj.getEmployeeInfo() == null) {
                DataLoader.getInstance().loadWithCallback(SelfData.this, UI_TASK_GET_EMPLOYEEENTITY, SelfData.this);
            } else {
                setTextView(nameText, userObj.getEmployeeInfo().getName());
                // The account's medals are copied onto the entity first so that
                // showEmployeeEntityInfo can build the medal row from them.
                userObj.getEmployeeInfo().setMedals(userObj.getEmployeeMedals());
                showEmployeeEntityInfo(userObj.getEmployeeInfo());
            }
            setCorpInfoVisible(true);
        }
    }

    /**
     * 展示用户详细信息
     * @param employeeEntity employee entity
     */
    private void showEmployeeEntityInfo(EmployeeEntity employeeEntity) {
        // A null entity leaves every corp field as it was.
        if (employeeEntity != null) {
            List<DepartmentEntity> departmentEntities = employeeEntity.parseAndGetDepartmentEntities();
            // Only the first department is shown, and only if it is non-null.
            if (departmentEntities != null && departmentEntities.size() > 0
                    && departmentEntities.get(0) != null) {
                DepartmentEntity departmentEntity = departmentEntities.get(0);
                if (departmentEntity != null) {
                    setTextView(deptText, departmentEntity.getDepartmentName());
                }
            }
            setTextView(mobileText, employeeEntity.getMobile());
            setTextView(emailText, employeeEntity.getEmail());
            // Seat and phone are collected during the loop and written after it, so an attribute
            // that is absent shows as "--" rather than keeping an old value.
            String seat = "";
            String phone = "";
            // Clearing first keeps repeated refreshes, for example on each resume, from stacking
            // duplicate rows.
            unknownAttrsLayout.removeAllViews();
            for (EmployeeAttrEntity attrEntity : employeeEntity.parseAndGetEntities()) {
                if (TextUtils.equals(attrEntity.getName(), "工位")) {
                    seat = attrEntity.getValue();
                } else if (TextUtils.equals(attrEntity.getName(), "度龄")) {
                    String workAge = attrEntity.getValue();
                    if (!TextUtils.isEmpty(workAge)) {
                        // The raw value is formatted against server time; an empty value leaves
                        // entryText unchanged.
                        workAge = ContactManager.formatWorkAge(workAge, SelfData.this, ServerTimeLogic.getInstance().getServerTime());
                        setTextView(entryText, workAge);
                    }
                } else if (TextUtils.equals(attrEntity.getName(), "座机")) {
                    if (attrEntity.getValues() != null) {
                        // Only the first of the attribute's values is used as the phone.
                        phone = attrEntity.getValues()[0];
                    }
                } else {
                    // Every attribute not matched by name gets its own row, showing its name and a
                    // value chosen by its tp.
                    View unknownView = View.inflate(SelfData.this, R.layout.self_data_item, null);
                    TextView unknownName = (TextView) unknownView.findViewById(R.id.selfdata_userinfo_unknown);
                    TextView unknownValueText = (TextView) unknownView.findViewById(R.id.selfdata_userinfo_unknown_text);
                    unknownName.setText(attrEntity.getName());
                    switch (attrEntity.getTp()) {
                        // For tp 2 the values are joined with " - ", so {"A","B","C"} gives "A - B
                        // - C"; a null array leaves the value text empty.
                        case 2:
                            String[] addressValue = attrEntity.getValues();
                            if (addressValue != null) {
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < addressValue.length; i++) {
                                    builder.append(addressValue[i]).append(i == addressValue.length - 1 ? "" : " - ");
                                }
                                unknownValueText.setText(builder.toString());
                            }
                            break;
                        // Needs at least two values. values[0] is used if non-blank, otherwise
                        // values[1] if non-blank, otherwise a fixed address; for {"", "x"} the
                        // result is "x".
                        case 4:
                            String[] values = attrEntity.getValues();
                            if (values != null && values.length > 1) {
                                String desUrl = !StringUtil.hasNonBlankText(values[1]) ? "http://www.portal.example" : values[1];
                                desUrl = StringUtil.hasNonBlankText(values[0]) ? values[0] : desUrl;
                                unknownValueText.setText(desUrl);
                            }
                            break;
                        default:
                            unknownValueText.setText(attrEntity.getValue());
                            break;
                    }
                    unknownAttrsLayout.addView(unknownView);
                }
            }

            // The medal row is rebuilt only when the parsed list is non-empty; otherwise the
            // container keeps its earlier contents.
            if (employeeEntity.getMedals() != null) {
                medalsEntityList = employeeEntity.parseAndGetMedals();
                if (medalsEntityList != null && medalsEntityList.size() > 0) {
                    medalsContainer.removeAllViews();
                    medalsLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < medalsEntityList.size(); i++) {
                        ImageView iv = new ImageView(SelfData.this);
                        iv.setPadding(0, 15, 30, 15);
                        medalsContainer.addView(iv);
                        // The loop index is captured so that each icon opens MedalsData at its own
                        // medal.
                        final int finalI = i;
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The list is serialized at click time and a screenshot of this
                                // screen is sent as bytes along with it.
                                String medalsJson = JSON.toJSONString(medalsEntityList);
                                Intent intent = new Intent(HiApplication.context, MedalsData.class);
                                intent.putExtra("medals", medalsJson);
                                intent.putExtra("medals_current_item", finalI);
                                Bundle mBundle = new Bundle();
                                byte[] bitmapBytes = ImageUtils.getScreenshotBytes(SelfData.this);
                                mBundle.putByteArray("bitmap", bitmapBytes);
                                intent.putExtras(mBundle);
                                SelfData.this.startActivity(intent);
                            }
                        });
                        ImageLoaderManager.getInstance().displayPlain(medalsEntityList.get(i).getIcon_small(), iv);
                    }
                    // Tapping the medal row itself, rather than an icon, opens the medal screen at
                    // the first item.
                    medalsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String json = JSON.toJSONString(medalsEntityList);
                            Intent intent = new Intent(HiApplication.context, MedalsData.class);
                            intent.putExtra("medals", json);
                            intent.putExtra("medals_current_item", 0);
                            Bundle mBundle = new Bundle();
                            byte[] bytes = ImageUtils.getScreenshotBytes(SelfData.this);
                            mBundle.putByteArray("bitmap", bytes);
                            intent.putExtras(mBundle);
                            SelfData.this.startActivity(intent);
                        }
                    });
                }
            }
            setTextView(seatText, seat);
            setTextView(phoneText, phone);
        }
    }

    /**
     * 设置企业信息栏位的可见性.
     *
     * @param isVisible true, 可见<br>
     *                  false, 不可见<br>
     */
    private void setCorpInfoVisible(boolean isVisible) {
        // Hiding only swaps the divider and the border line; corpInfoRoot is left as it was.
        if (isVisible) {
            personalInfoDivider.setVisibility(View.VISIBLE);
            corpInfoRoot.setVisibility(View.VISIBLE);
            userInfoBorderLine.setVisibility(View.GONE);
        } else {
            personalInfoDivider.setVisibility(View.GONE);
            userInfoBorderLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * t must not be null. Values that StringUtil.isNull reports show as "--".
     */
    void setTextView(TextView t, String value) {
        if (StringUtil.isNull(value)) {
            t.setText("--");
        } else {
            t.setText(value);
        }
    }

    /**
     * 加载用户头像
     *
     * @param imid  用户id
     * @param url   头像url
     * @param imgby 显示头像的控件
     */
    private void setImageHeader(long imid, String url, ImageView imgby) {
        // The placeholder is the default online head icon; imid, the true flag and TAG are handed
        // to ImageLoader2 as they are.
        ImageLoader2.getInstance().loadImage(url, R.drawable.default_headicon_online, imgby, imid, true, TAG);
    }

    @Override
    protected void onResume() {
        // Cached values are drawn at once and a fresh user query is sent; the page is redrawn
        // later if the handler's refresh message arrives.
        super.onResume();
        initViewShow();
        NetManager.getInstance().sendCommand(new QueryUserCommand());
    }

    /**
     * 初始化显示用户信息.
     */
    private void initViewShow() {
        showUserInfo();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both edit screens are started with request code 0, so the result code, which matches the
        // type extra 11 or 14, tells them apart.
        switch (resultCode) {
            case 11:
                // The outer listener is told at once as well as through the flags that
                // notifyDataChange reads on exit.
                userinfoSignatureTextView.setText(AccountUtil.getInstance().getNowUser().personalComment);
                if (null != displaynameChangeListener) {
                    displaynameChangeListener.onLoadMore();
                }
                break;
            case 14:
                userInfoIntroTextView.setText(AccountUtil.getInstance().getNowUser().nickname);
                if (null != displaynameChangeListener) {
                    displaynameChangeListener.onLoadRefresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.self_data;
    }

    /**
     * Only the always-present views are looked up here; the corp views are found after the stub is
     * inflated in refreshCorpInfo.
     */
    @Override
    protected void initView(final Context context) {
        mLoadingProgressView = (RelativeLayout) findViewById(R.id.progress_loading_frame);

        userinfoSignatureTextView = (TextView) findViewById(R.id.selfdata_userinfo_sign_text);
        userInfoIntroTextView = (TextView) findViewById(R.id.selfdata_userinfo_intro_text);
        userInfoAccountLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_account_layout);
        userInfoAccountTextView = (TextView) findViewById(R.id.selfdata_userinfo_account_text);
        userInfoGenderLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_gender_layout);
        userInfoGenderTextView = (TextView) findViewById(R.id.selfdata_userinfo_gender_text);
        userInfoAgeLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_age_layout);
        userinfoAgeinfTextView = (TextView) findViewById(R.id.selfdata_userinfo_age_text);

        headerImageView = (ImageView) findViewById(R.id.selfdata_head_img);
        userInfoSignLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_sign_layout);
        userInfoQrLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_qr_layout);
        userInfoIntroLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_intro_layout);
        userInfoAvatarLayout = (RelativeLayout) findViewById(R.id.selfdata_userinfo_avatar_layout);
        personalInfoDivider = findViewById(R.id.divider_personal_info);
        userInfoBorderLine = findViewById(R.id.self_data_border_line);
        mNaviBar = (NaviBar) findViewById(R.id.navibar_layout);
        corpInfoLayout = (ViewStub) findViewById(R.id.self_data_corp_info);
    }

    @Override
    protected void initParam(final Context context) {
    }

    @Override
    protected void initListener(final Context context) {
        userInfoSignLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                gotoPersonalDataEdit();
            }
        });
        userInfoQrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                gotoQrCodeGenActivity();
            }
        });
        userInfoIntroLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                gotoIntroDataEdit();
            }
        });
        userInfoAvatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(SelfData.this, AvatarPreview.class);
                i.putExtra("type", "me");
                startActivity(i);
            }
        });
        // Navigation back forwards the change flags before finishing, the same as onBackPressed.
        mNaviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                notifyDataChange();
                finish();
            }
        });
        userInfoAccountLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the account offers a copy list; only position 0 copies, taking the
                // text shown at that moment.
                DialogLogic.getInstance()
                        .showListDialog(SelfData.this, getResources().getString(R.string.userinfo_account),
                                getResources().getStringArray(R.array.copy_strs),
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view,
                                                            final int position, final long id) {
                                        String accountTextStr =
                                                userInfoAccountTextView != null ?
                                                        userInfoAccountTextView.getText().toString() : null;
                                        if (!TextUtils.isEmpty(accountTextStr)) {
                                            switch (position) {
                                                case 0:
                                                    StringUtil.copyToClipboard(SelfData.this, accountTextStr);
                                                    Toast.makeText(SelfData.this, R.string.qr_diaplay_copy_success,
                                                            Toast.LENGTH_LONG).show();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                });
                return true;
            }
        });
        userInfoGenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any dialog from an earlier tap is dismissed before a new one is opened.
                if (mGenderDialog != null) {
                    mGenderDialog.dismiss();
                }

                // While a gender update is pending no dialog is shown, so a second request cannot
                // start until the handler clears the flag.
                if (isPendingGenderSettings) {
                    LogUtil.d(TAG, "SelfInfo::waiting for sex settings. ");
                } else {
                    // A new adapter is built on each tap, so its checked row reflects the cached
                    // sex at that moment.
                    mGenderDialog =
                            DialogLogic.getInstance().showAdapterDialog(SelfData.this, getString(R.string.userinfo_gender),
                                    new GenderListAdapter(SelfData.this), mListDialogItemClickListener, null);
                }
            }
        });
        userInfoAgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // BirthdayPicker is a shared instance, so this activity registers itself right
                // before showing it in order to receive setDate.
                BirthdayPicker.getInstance().setListener(SelfData.this);
                BirthdayPicker.getInstance()
                        .showPicker(SelfData.this,
                                AccountUtil.getInstance().getNowUser().birthday,
                                AccountUtil.getInstance().getNowUser().getAge());
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Touch events go through the base class's dispatchTouchProcess, which feeds checkFling.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int value) {
        // Only a fling value of 4 closes the page.
        if (value == 4) {
            finish();
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * 进入个人信息编辑页面
     */
    void gotoPersonalDataEdit() {
        // The static listener on PersonalDataEdit is set before starting it, so that screen's
        // reports land in this activity's flags.
        Intent intent = new Intent(this, PersonalDataEdit.class);
        PersonalDataEdit.displaynameChangeListener = mDisplaynameChangeDisplay;
        intent.putExtra("type", 11);
        intent.putExtra(IMID, AccountUtil.getInstance().getImid());
        String ct = AccountUtil.getInstance().getNowUser().personalComment;
        // Both the "none" placeholder text and null are sent as an empty signature; any other
        // value is sent trimmed.
        if (getString(R.string.personal_data_none).equals(ct)) {
            intent.putExtra("signature", "");
        } else if (ct == null) {
            intent.putExtra("signature", "");
        } else {
            intent.putExtra("signature",
                    AccountUtil.getInstance().getNowUser().personalComment.trim());
        }
        startActivityForResult(intent, 0);
    }

    /**
     * 跳转到我的二维码页面
     */
    void gotoQrCodeGenActivity() {
        Intent intent = new Intent(this, QrCodeGen.class);
        // Type 1 opens the user's own QR code, unlike the 644 used for the corp intro.
        intent.putExtra("type", 1);
        intent.putExtra("imid", AccountUtil.getInstance().getNowUser().imid);
        startActivity(intent);
    }

    /**
     * 进入个人昵称编辑页面
     */
    void gotoIntroDataEdit() {
        // Same flow as gotoPersonalDataEdit, but with type 14 and the nickname extra.
        Intent intent = new Intent(this, PersonalDataEdit.class);
        PersonalDataEdit.displaynameChangeListener = mDisplaynameChangeDisplay;
        intent.putExtra("type", 14);
        intent.putExtra(IMID, AccountUtil.getInstance().getImid());
        String it = AccountUtil.getInstance().getNowUser().nickname;
        if (getString(R.string.personal_data_none).equals(it)) {
            intent.putExtra("nickname", "");
        } else if (it == null) {
            intent.putExtra("nickname", "");
        } else {
            intent.putExtra("nickname",
                    AccountUtil.getInstance().getNowUser().nickname.trim());
        }
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackPressed() {
        // Flags are forwarded before the base class finishes the activity.
        notifyDataChange();
        super.onBackPressed();
    }

    /**
     * Each flag is handled separately, so several notifications can go out together. The outer
     * listener is preferred; UIEvent ids are used only when no listener is set.
     */
    void notifyDataChange() {
        if (isDisplaynameChanged) {
            if (null != displaynameChangeListener) {
                displaynameChangeListener.onLoadRefresh();
            } else {
                UIEvent.getInstance().send(12325);
            }
        }
        if (isSignatureChanged) {
            if (null != displaynameChangeListener) {
                displaynameChangeListener.onLoadMore();
            } else {
                UIEvent.getInstance().send(12326);
            }
        }
        if (isAvatarChanged) {
            if (null != displaynameChangeListener) {
                displaynameChangeListener.onLoadStart();
            } else {
                UIEvent.getInstance().send(12327);
            }
        }
    }

    /**
     * Maps edit-screen callbacks onto flags: onLoadStart to avatar, onLoadRefresh to nickname,
     * onLoadMore to signature, the same mapping notifyDataChange uses outward.
     */
    private final PageStateListener mDisplaynameChangeDisplay = new PageStateListener() {
        @Override
        public void onLoadStart() {
            isAvatarChanged = true;
        }

        @Override
        public void onLoadRefresh() {
            isDisplaynameChanged = true;
        }

        @Override
        public void onLoadMore() {
            isSignatureChanged = true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup only if it exists and is showing.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
            pop = null;
        }
    }

    /**
     * 性别列表选择变更操作监听器.
     */
    final AdapterView.OnItemClickListener mListDialogItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Maps the tapped row to the server value; choosing the already saved sex sends
            // nothing and just closes the dialog, for example position 1 gives 2, which matches a
            // cached sex of 2.
            final int gender = convertToServerValues(position);

            if (gender != AccountUtil.getInstance().getNowUser().sex) {
                // 若当前选择的性别与已保存的性别值不同, 则进行变更操作
                UserAccount userAccount = new UserAccount();
                userAccount.sex = gender;
                // The static pending value must be set before the reply arrives, because the
                // handler only acts while it is not -1.
                mNewGender = userAccount.sex;
                userAccount.setBduss(getUserBduss());

                LogUtil.d(TAG, "SelfInfo::onItemClick: " + position
                        + " ---> sex: " + userAccount.sex);
                // The request carries only sex and bduss on a fresh UserAccount, and 6 is passed
                // as the update type.
                FriendInfoLogic.getInstance().updateUserInfo(AccountUtil.getInstance().getImid(), userAccount, 6);
                // This blocks the gender dialog until the handler clears it on a result or a
                // network message.
                isPendingGenderSettings = true;

                // 显示进度条
                showLoadingProgress();
            }

			/* 关闭当前显示的性别选择框对话框 */
            if (mGenderDialog.isShowing()) {
                mGenderDialog.dismiss();
            }
        }
    };

    /**
     * 转换变更值到服务端所用值

     * @param position 列表选择项下标

     * @return 返回服务端值
     */
    int convertToServerValues(
            final int position) {
        // Positions 0 and 1 map to 1 and 2; any other position, such as 2, maps to 0. This is the
        // inverse of getCurGenderSelectIndex, so 2 gives 0 and back gives 2.
        int val = 0;
        switch (position) {
            case 0:
                val = 1;
                break;
            case 1:
                val = 2;
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * 获取当前配置的用户性别选择项对应下标(0<U>男</U>,1<U>女</U>,2<U>未知</U>).
     *
     * @return 选择项对应下标
     */
    int getCurGenderSelectIndex() {
        // With no current user index 0 is returned; sex values other than 1 and 2 select position
        // 2.
        int index = 0;
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            switch (user.sex) {
                case 1:
                    // 男
                    index = 0;
                    break;
                case 2:
                    // 女
                    index = 1;
                    break;
                case 0:
                default:
                    // 保密
                    index = 2;
                    break;
            }
        }
        return index;
    }

    /**
     * 延时显示进度条runnable.
     */
    private final Runnable mLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs after the delay, so it checks the view again before showing it.
            if (mLoadingProgressView != null) {
                mLoadingProgressView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 显示进度条.
     */
    @SuppressLint("ClickableViewAccessibility")
    void showLoadingProgress() {
        if (mLoadingProgressView != null) {
            LogUtil.d(TAG, "SelfInfo::showLoadingProgress ");
            // The overlay appears only after 600 ms, so a reply that arrives sooner never shows
            // it, while the touch-eating listener works at once.
            mLoadingProgressView.postDelayed(mLoadingRunnable, 600L);
            mLoadingProgressView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * 隐藏进度条.
     */
    @SuppressLint("ClickableViewAccessibility")
    void hideLoadingProgress() {
        if (mLoadingProgressView != null) {
            LogUtil.d(TAG, "SelfInfo::hideLoadingProgress ");
            // Removing the delayed runnable stops an overlay from appearing after the reply has
            // already been handled.
            mLoadingProgressView.removeCallbacks(mLoadingRunnable);
            mLoadingProgressView.setVisibility(View.GONE);
            mLoadingProgressView.setOnTouchListener(null);
        }
    }

    /**
     * 获取当前用户bduss.
     * @return bduss
     */
    static String getUserBduss() {
        // Returns an empty string when there is no current user. An empty bduss makes the passport
        // cookie be parsed and the value read again.
        String bduss = "";
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            bduss = user.getBduss();
            if (TextUtils.isEmpty(bduss)) {
                AccountUtil.getInstance().getNowUser().parsePassportCookie();
                bduss = user.getBduss();
            }
        }

        // Only whether the value is empty is logged, not the value itself.
        LogUtil.i(TAG, "SelfInfo::bduss empty: " + TextUtils.isEmpty(bduss));
        return bduss;
    }

    /**
     * 生日设置监听
     */
    @Override
    public void setDate(String mBirthday, long mAge) {
        // A fresh UserAccount carries just the birthday and bduss, sent with update type 8.
        UserAccount userAccount = new UserAccount();
        userAccount.birthday = mBirthday;
        userAccount.setBduss(getUserBduss());
        FriendInfoLogic.getInstance().updateUserInfo(AccountUtil.getInstance().getImid(),
                userAccount, 8);
        // 显示进度条
        showLoadingProgress();
        // These statics mark the birthday edit as pending; the handler copies mNewBirthDay into
        // the cache on success and clears mNewAge either way.
        mNewAge = mAge;
        mNewBirthDay = mBirthday;
    }

    /**
     * Holds the row views of the gender list so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView contentText;
        ImageView selectIcon;
    }

    /**
     * Built for each gender dialog; it lists the gender labels and marks the one matching the
     * cached sex.
     */
    private class GenderListAdapter extends BaseAdapter {
        private final List<String> list = new ArrayList<String>();
        private final LayoutInflater inflater;

        GenderListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadGenderOptions();
        }

        /**
         * 加载性别列表选项数据源
         */
        private void loadGenderOptions() {
            // The label array is cached on the activity after the first load, but each adapter
            // copies it into its own list.
            if (mGenderTextArray == null) {
                mGenderTextArray = getResources().getStringArray(R.array.gender_array);
            }
            Collections.addAll(list, mGenderTextArray);
            // The checked row is fixed when the adapter is built and does not follow later changes
            // to the cache.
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
            ViewHolder viewHolder;
            // A recycled row reuses its tagged holder; new rows are inflated without a parent and
            // tagged.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_choice_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_txt);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.select_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.contentText.setText(list.get(position));
            // Only the row at the saved index shows the check icon; the others hide it.
            if (mCurGenderSelectedIndex == position) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    @Override
    public void loadData(int requestId) {
        // Only assigns fields; the views are touched in loadFinish for the same request id.
        switch (requestId) {
            case UI_TASK_GET_CORPENTITY:
                mCorpEntity = CorpLogic.getInstance().getCurrentCorp();
                break;
            case UI_TASK_GET_EMPLOYEEENTITY:
                mEmployeeEntity = EmployeeLogic.getInstance().getEmployeeById(AccountUtil.getInstance().getImid());
                break;
            default:
                break;
        }
    }

    @Override
    public void loadFinish(int requestId) {
        switch (requestId) {
            case UI_TASK_GET_CORPENTITY:
                // A null corp entity leaves the logo and name as they were.
                if (mCorpEntity != null) {
                    ImageLoaderManager.getInstance().displayCorpLogoRounded(mCorpEntity.getLogo(), corpLogo);
                    setTextView(corpName, mCorpEntity.getCorpAbbr());
                }
                break;
            case UI_TASK_GET_EMPLOYEEENTITY:
                // The name is set only for a non-null entity; showEmployeeEntityInfo ignores null
                // on its own.
                if (mEmployeeEntity != null) {
                    setTextView(nameText, mEmployeeEntity.getName());
                }
                showEmployeeEntityInfo(mEmployeeEntity);
                break;
            default:
                break;
        }
    }
}
