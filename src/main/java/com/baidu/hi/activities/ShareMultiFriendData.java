/*
 * Shows one contact's profile in a dialog-style screen, opened with an IM id and a fallback name
 * taken from the intent. initParam starts a background load through DataLoader, loadData looks the
 * contact up and may start remote queries, and loadFinish draws the result once the load is done.
 * FriendInfoHandler passes bus events to doUIEventHandler, and most of them rerun the same load so
 * the view refreshes as queried data arrives. The drawing step picks fields by the contact's
 * relation: only the passed-in name when no record exists, otherwise base, corporate, department
 * and employee-attribute rows. The friend field is shared between the load step and the drawing
 * step.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.FriendInfoLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ChangeScrollView;
import com.baidu.hi.widget.RoundImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShareMultiFriendData extends DialogActivity implements DataLoadListener {

    private static final String TAG = "ShareMultiFriendData";

    /**
     * Used only by the LOAD_FRIEND_FROM_LOACL branch of loadData.
     */
    private final FriendInfoLogic logic = FriendInfoLogic.getInstance();
    /**
     * Read from the "im_id" intent extra in initParam, 0 when the extra is missing; event 12306 is
     * acted on only when its friend id equals this value.
     */
    private long imid = 0;
    /**
     * Shown by showNoDbBaseInfo when there is no friend record.
     */
    private String name = "";

    // imid的key
    public static final String IMID_TAG = "im_id";
    public static final String INFO_TYPE_KEY = "info_type";
    public static final int FRIEND_INFO = 1;

    /**
     * Task types handed to DataLoader; loadData and loadFinish switch on them to decide what to
     * load and what to redraw.
     */
    private static final int LOAD_FRIEND_WITH_CONTACT_QUERY = 200;
    private static final int LOAD_FRIEND_FROM_LOACL = 201;

    private TextView friendNameTextView;
    private TextView friendNickNameTextView;
    private TextView friendPhoneTextView;
    private TextView friendEmailTextView;
    private TextView friendSignTextView;
    private TextView friendSeatTextView;
    /**
     * Header title copy of the display name; the scroll listener in initListener shows it only
     * while the content is scrolled below the top.
     */
    TextView friendTitleNameTextView;
    private RoundImageView headerImageView;
    private ImageView friendSexImg;
    private View friendSignView;
    private View friendNameView;
    private View friendPhoneViewLay;
    private View friendEmailViewLay;
    private LinearLayout friendDeptView;
    private View friendSeatView;
    private LinearLayout friendUnkownView;
    private LinearLayout back;

    /**
     * Values returned by getCharacterStatus and switched on in initUIMode.
     */
    private static final int CHARACTERSTATUS_NO_DB = 0;
    private static final int CHARACTERSTATUS_FRIEND = 1;
    private static final int CHARACTERSTATUS_CORP_STRANGER = 3;
    private static final int CHARACTERSTATUS_NORMAL_STRANGER = 4;

    /**
     * Null means no contact record was found; loadData and event 16386 write it, and the show
     * methods read it.
     */
    private Friend friend;

    private ChangeScrollView scroller;

    /**
     * Returned from initHandler, so the base activity routes messages through it into
     * doUIEventHandler.
     */
    private final FriendInfoHandler handler = new FriendInfoHandler(this);

    @Override
    public void loadData(int taskType) {
        // For a contact query, the cached friend is read, its second and third info are requested
        // when their times are 0, and the cache is read again so anything already stored by those
        // requests is picked up.
        switch (taskType) {
            case LOAD_FRIEND_WITH_CONTACT_QUERY: {
                friend = ContactManager.getInstance().getFriend(imid);
                if (friend == null) {
                    // On a cache miss this only starts a query, so friend stays null for this pass
                    // and only the passed-in name is drawn.
                    ContactManager.getInstance().queryFriend(imid);
                }
                if (friend != null) {
                    if (friend.getSecondInfoTime() == 0) {
                        ContactLogic.getInstance().requestSecondFriendById(imid);
                    }
                    if (friend.getThirdInfoTime() == 0) {
                        ContactLogic.getInstance().requestThirdFriendById(imid);
                    }

                    // Re-read after the requests above, so the object drawn is the latest cached
                    // one and not the copy read before them.
                    friend = ContactManager.getInstance().getFriend(imid);
                }
                break;
            }
            case LOAD_FRIEND_FROM_LOACL: {
                friend = logic.getFriendById(imid);
                break;
            }
        }

        // Contacts of the current corporation whose department list is null or empty get an
        // employee query, so departments can appear on a later reload.
        if (friend != null && CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {
            if (friend.getDepartments() == null || friend.getDepartments().size() == 0) {
                EmployeeLogic.getInstance().queryEmployeeWithin(imid, 0);
            }
        }
    }

    @Override
    public void loadFinish(int taskType) {
        // A contact-query load redraws the whole profile, while a local load only refreshes the
        // nickname and title text.
        switch (taskType) {
            case LOAD_FRIEND_WITH_CONTACT_QUERY: {
                showFriendInfo();
                break;
            }
            case LOAD_FRIEND_FROM_LOACL: {
                if (friend != null) {
                    friendNickNameTextView.setText(friend.getDisplayName());
                    friendTitleNameTextView.setText(friend.getDisplayName());
                }
                break;
            }
        }
    }

    /**
     * 处理界面事件，按需刷新好友信息
     *
     * @param msg 界面事件消息
     */
    void doUIEventHandler(Message msg) {
        // Most events just rerun the contact-query load, so the screen is redrawn from whatever
        // the cache holds at that moment.
        switch (msg.what) {
            case 100:
                initFriend();
                break;
            case 4101:
            case 4372:
            case 4377:
                initFriend();
                break;
            case 4102:
                // Only this event gives user feedback; it shows an error toast and does not
                // reload.
                CommonUtils.showToast(R.string.personal_data_contact_error);
                break;
            case 4374:
            case 4375:
            case 36886:
            case 69636:
                DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY, this);
                break;
            case 12306: {
                // This event carries a friend id, and only an update for the contact shown here
                // triggers a reload.
                final long imId = UIEvent.getInstance().getFriendId(msg);
                if (this.imid == imId) {
                    initFriend();
                }
                break;
            }
            case 12307: {
                initFriend();
                break;
            }
            case 16386: {
                // The friend is replaced from local storage and missing info is requested, but
                // nothing is redrawn here; a later reload event draws it.
                friend = ContactManager.getInstance().getLocalFriend(imid);
                if (friend != null) {
                    if (friend.getSecondInfoTime() == 0) {
                        ContactLogic.getInstance().requestSecondFriendById(imid);
                    }
                    if (friend.getThirdInfoTime() == 0) {
                        ContactLogic.getInstance().requestThirdFriendById(imid);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 刷新好友信息
     */
    private void initFriend() {
        DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Bus registration is paired with unregisterBus in onDestroy.
        HiApplication.getInstance().registerBus(this);
        EmployeeLogic.getInstance().queryEmployee(imid);
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
        // Popups are cleared after the base teardown has run.
        PopupManager.getInstance().clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 如果text为空，则显示为”--“
     */
    private void setTextView(TextView tv, String text) {
        if (null != tv) {
            if (StringUtil.isNull(text)) {
                tv.setText("--");
            } else {
                String oldVal = "";
                if (null != tv.getText()) {
                    oldVal = tv.getText().toString();
                }

                if (!oldVal.equals(text)) {
                    tv.setText(text);
                }
            }
        }
    }

    /**
     * 显示联系人的信息，因为不同角色的联系人，有不同的显示字段，所以特抽出来，单独显示
     */
    private void showFriendInfo() {
        // 根据不同的联系人角色，展示不同的字段
        initUIMode(getCharacterStatus());

        initListener(this);
    }

    /**
     * 获取联系人角色状态
     *
     * @return int
     */
    private int getCharacterStatus() {
        // 首先判断是否是朋友
        int status = CHARACTERSTATUS_FRIEND;

        if (null == friend) {
            status = CHARACTERSTATUS_NO_DB;
        } else {
            if (friend.relation != 1) {
                if (CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {
                    status = CHARACTERSTATUS_CORP_STRANGER;
                } else {
                    status = CHARACTERSTATUS_NORMAL_STRANGER;
                }
            }
        }

        return status;
    }

    private void initUIMode(int status) {
        // With no friend record only the passed-in name is shown.
        if (null != friend || CHARACTERSTATUS_NO_DB == status) {
            // Friends and both kinds of stranger are drawn in the same way; only the no-record
            // case differs.
            switch (status) {
                case CHARACTERSTATUS_NO_DB: { // 本地无DB
                    showNoDbBaseInfo();
                    break;
                }
                case CHARACTERSTATUS_FRIEND:
                case CHARACTERSTATUS_CORP_STRANGER: // 企业陌生人
                case CHARACTERSTATUS_NORMAL_STRANGER: { // 一般陌生人
                    showBaseInfo();
                    showCorpInfo();
                    break;

                } // 朋友或者陌生人，都可显示这属性，所以直接break下
                default:
                    break;
            }
        }

    }

    /**
     * 匹配企业联系人的企业未知属性
     *
     * @param dbFriend
     */
    private void matchUnkownAttrsInEmployeeInfo(Friend dbFriend) {
        List<EmployeeAttrEntity> employeeAttrList = dbFriend.getEmployeeAttrs();

        for (EmployeeAttrEntity employeeAttr : employeeAttrList) {
            if (null == employeeAttr) {
                continue;
            }

            String attributeName = employeeAttr.getName();
            // 工位和度龄不在此处展示
            if (TextUtils.equals(attributeName, "\u5de5\u4f4d")
                    || TextUtils.equals(attributeName, "\u5ea6\u9f84")) {
                continue;
            }

            // Rows are inflated without a parent and then appended to friendUnkownView, which the
            // caller empties first.
            View friendDeptItemView = View.inflate(this, R.layout.dialog_multi_share_friend_data_item, null);
            TextView friendUnkownTipTextView = (TextView) friendDeptItemView.findViewById(R.id.friend_data_unkown_tip);
            TextView friendUnkownValueTipTextView = (TextView) friendDeptItemView.findViewById(R.id.friend_data_unkown_text);

            friendUnkownTipTextView.setText(attributeName);

            String value = employeeAttr.getValue();
            String [] values = employeeAttr.getValues();
            // Each handler fills only the value text; the label stays the attribute name unless
            // handlePhoneAttr replaces it.
            switch (employeeAttr.getTp()) {
                case 2: {// 电话类
                    handlePhoneAttr(friendUnkownTipTextView, friendUnkownValueTipTextView, attributeName, values);
                    break;
                }
                case 3: {// 邮箱

                    handleEmailAttr(friendUnkownValueTipTextView, value);

                    break;
                }
                case 4: {// 超链接

                    handleUrlAttr(friendUnkownValueTipTextView, values);
                    break;
                }
                default: {// 文本

                    handleTextOrDefaultAttr(friendUnkownValueTipTextView, value);
                    break;
                }
            }

            friendUnkownView.addView(friendDeptItemView);
        }

    }

    private void handleEmailAttr(TextView friendUnkownValueTipTextView, String value) {
        friendUnkownValueTipTextView.setText(value);
    }

    /**
     * 对电话类的员工属性进行展示
     */
    private void handlePhoneAttr(TextView friendUnkownTipTextView, TextView friendUnkownValueTipTextView, String attributeName, String [] values) {

        StringBuilder value = new StringBuilder();
        if (null != values) {
            for (int num = 0; num < values.length; num++) {
                value.append(values[num]);
                boolean isLastNotBlank = (num != values.length - 1)
                        && StringUtil.hasNonBlankText(values[num + 1]);
                value.append(isLastNotBlank ? " - " : "");

            }

            // One specific attribute name is shown with a string resource as its label instead of
            // the raw name.
            friendUnkownTipTextView.setText(TextUtils.equals(attributeName, "\u5ea7\u673a") ? getString(R.string.landline_phone_tip2) : attributeName);
            friendUnkownValueTipTextView.setText(value.toString());
        }

    }

    /**
     * 对链接类的员工属性进行展示：显示链接文字，若文字为空，则显示链接地址
     */
    private void handleUrlAttr(TextView textView, String [] values) {
        if (null != values && values.length > 1) {
            String linkUrl = StringUtil.hasNonBlankText(values[1])
                    ? values[1] : "http://www.baidu.com";

            String linkValue = StringUtil.hasNonBlankText(values[0])
                    ? values[0] : linkUrl;
            textView.setText(linkValue);
        }
    }

    /**
     * 对文本和其他未知属性类型进行展示
     */
    private void handleTextOrDefaultAttr(TextView textView, String value) {
        textView.setText(value);
    }

    /**
     * 显示联系人的基础信息
     */
    private void showBaseInfo() {
        // 昵称
        if (StringUtil.isNotBlank(friend.getDisplayName())) {
            setTextView(friendNickNameTextView, friend.getDisplayName());
            friendNickNameTextView.setVisibility(View.VISIBLE);
            setTextView(friendTitleNameTextView, friend.getDisplayName());
        } else {
            friendTitleNameTextView.setVisibility(View.GONE);
        }
        // Sex 1 and 2 choose the two icons, and any other value hides the icon.
        if (1 == friend.sex) { // 性别为1，表示男
            friendSexImg.setImageResource(R.drawable.friend_data_sex_male);
            friendSexImg.setVisibility(View.VISIBLE);
        } else if (2 == friend.sex) {
            friendSexImg.setImageResource(R.drawable.friend_data_sex_female);
            friendSexImg.setVisibility(View.VISIBLE);
        } else {
            friendSexImg.setVisibility(View.GONE);
        }
        // 签名
        if (StringUtil.isNotBlank(friend.signature)) {
            setTextView(friendSignTextView, friend.signature);
            friendSignView.setVisibility(View.VISIBLE);
        } else {
            friendSignView.setVisibility(View.GONE);
        }
        // 百度号
        if (StringUtil.isNotBlank(friend.baiduId)) {
            setTextView(friendNameTextView, friend.baiduId);
            friendNameView.setVisibility(View.VISIBLE);
        } else {
            friendNameView.setVisibility(View.GONE);
        }
        // 显示头像
        LogUtil.i("NullP", ":" + headerImageView);
        // The avatar is loaded with the online default icon as placeholder, keyed by the friend's
        // imId and this screen's TAG.
        ImageLoader2.getInstance().loadImage(friend.headImage, R.drawable.default_headicon_online, headerImageView, friend.imId, true, TAG);
    }

    /**
     * 显示企业相关基础信息
     */
    private void showCorpInfo() {
        //手机号
        String phone = friend.getPhone();
        if (StringUtil.isNotBlank(phone)) {
            setTextView(friendPhoneTextView, phone);
            friendPhoneViewLay.setVisibility(View.VISIBLE);
        } else {
            friendPhoneViewLay.setVisibility(View.GONE);
        }
        // 邮箱
        String email = friend.getEmail();
        if (StringUtil.isNotBlank(email)) {
            setTextView(friendEmailTextView, email);
            friendEmailViewLay.setVisibility(View.VISIBLE);
        } else {
            friendEmailViewLay.setVisibility(View.GONE);
        }
            // 显示部门
        if (friend.getDepartments() != null && friend.getDepartments().size() > 0) {
            friendDeptView.setVisibility(View.VISIBLE);
            // Earlier department rows are removed first, so repeated reloads do not stack
            // duplicates.
            friendDeptView.removeAllViews();
            for (DepartmentEntity department: friend.getDepartments()) {
                if (department != null) {
                    View deptItemView = View.inflate(this, R.layout.dialog_multi_share_friend_data_item, null);
                    TextView deptTipTextView = (TextView) deptItemView.findViewById(R.id.friend_data_unkown_tip);
                    TextView deptValueTipTextView = (TextView) deptItemView.findViewById(R.id.friend_data_unkown_text);

                    deptTipTextView.setText(R.string.dept_tip);
                    deptValueTipTextView.setText(department.getDepartmentName());
                    friendDeptView.addView(deptItemView);
                }
            }
        } else {
            friendDeptView.setVisibility(View.GONE);
        }


        // 显示工位
        if (friend.getEmployeeAttrs() != null && friend.getEmployeeAttrs().size() > 0) {
            // Hidden first and shown only on the first attribute whose name matches and whose
            // value is non-blank; without a match it stays hidden.
            friendSeatView.setVisibility(View.GONE);
            String seatValue = "--";
            for (EmployeeAttrEntity employeeAttr : friend.getEmployeeAttrs()) {
                if (null != employeeAttr && TextUtils.equals(employeeAttr.getName(), "\u5de5\u4f4d") && StringUtil.hasNonBlankText(employeeAttr.getValue())) {
                    seatValue = employeeAttr.getValue();
                    setTextView(friendSeatTextView, seatValue);
                    friendSeatView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            friendSeatView.setVisibility(View.GONE);
        }


        // 显示企业联系人 企业未知
        if (friend.getEmployeeAttrs() != null && friend.getEmployeeAttrs().size() > 0) {
            friendUnkownView.setVisibility(View.VISIBLE);
            // Cleared before refilling, for the same reason as the department rows.
            friendUnkownView.removeAllViews();
            matchUnkownAttrsInEmployeeInfo(friend);


        } else {
            friendUnkownView.setVisibility(View.GONE);
        }

    }

    /*
     * 实现类似于Activity中的dispatchTouchEvent方法
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // All touch handling goes to dispatchTouchProcess from the base dialog activity.
        return dispatchTouchProcess(event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_multi_dialog_friend_detail;
    }

    @Override
    protected void initView(Context context) {
        // These views are used without null checks by the show methods, so they must be bound
        // before any load result is drawn.
        back = (LinearLayout) findViewById(R.id.back);
        headerImageView = (RoundImageView) findViewById(R.id.friend_data_head_img);

        friendNickNameTextView = (TextView) findViewById(R.id.friend_data_nickname);
        friendSexImg = (ImageView) findViewById(R.id.friend_data_sex_img);
        friendNameTextView = (TextView) findViewById(R.id.friend_data_name_text);
        friendSignTextView = (TextView) findViewById(R.id.friend_data_sign_text);
        friendPhoneTextView = (TextView) findViewById(R.id.friend_data_phone_text);
        friendEmailTextView = (TextView) findViewById(R.id.friend_data_email_text);
        friendSeatTextView = (TextView) findViewById(R.id.friend_data_seat_text);
        friendSignView = findViewById(R.id.friend_data_sign);
        friendNameView = findViewById(R.id.friend_data_name);
        friendPhoneViewLay = findViewById(R.id.friend_data_phone_lay);
        friendEmailViewLay = findViewById(R.id.friend_data_email_lay);
        friendDeptView = (LinearLayout) findViewById(R.id.friend_data_dept);
        friendSeatView = findViewById(R.id.friend_data_seat);
        friendUnkownView = (LinearLayout) findViewById(R.id.friend_data_unkown);
        friendTitleNameTextView = (TextView) findViewById(R.id.share_dialog_name);
        scroller = (ChangeScrollView) findViewById(R.id.scroll);
    }

    @Override
    protected void initParam(Context context) {
        // The key literal has the same value as IMID_TAG.
        imid = getIntent().getLongExtra("im_id", 0);
        name = getIntent().getStringExtra("name");
        // This first load is what first fills the screen; later loads come from bus events.
        DataLoader.getInstance().loadWithCallback(this, LOAD_FRIEND_WITH_CONTACT_QUERY, this);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scroller.setOnScrollListener(new ChangeScrollView.OnScrollListener() {
            @Override
            public void onScrolled(int scrollOffset) {
                // The title shows once the content has scrolled at all and hides again at offset
                // 0.
                if (scrollOffset > 0) {
                    friendTitleNameTextView.setVisibility(View.VISIBLE);
                } else {
                    friendTitleNameTextView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 如果本地没有数据，只显示传入的名称
     */
    private void showNoDbBaseInfo() {
        // The passed-in name fills both the account-name row and the nickname and title views;
        // corporate rows are not touched here.
        if (StringUtil.isNotBlank(name)) {
            setTextView(friendNameTextView, name);
            friendNameView.setVisibility(View.VISIBLE);
        } else {
            friendNameView.setVisibility(View.GONE);
        }
        if (StringUtil.isNotBlank(name)) {
            setTextView(friendNickNameTextView, name);
            setTextView(friendTitleNameTextView, name);
            friendNickNameTextView.setVisibility(View.VISIBLE);
        } else {
            friendNickNameTextView.setVisibility(View.GONE);
            friendTitleNameTextView.setVisibility(View.GONE);
        }
        friendSignView.setVisibility(View.GONE);
        friendPhoneViewLay.setVisibility(View.GONE);
        friendEmailViewLay.setVisibility(View.GONE);
    }

    private static class FriendInfoHandler extends Handler {

        /**
         * Held weakly so that queued messages do not keep a finished activity alive; once it has
         * been collected, messages are dropped.
         */
        final WeakReference<ShareMultiFriendData> dataRef;

        FriendInfoHandler(ShareMultiFriendData data) {
            dataRef = new WeakReference<>(data);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareMultiFriendData data = dataRef.get();
            if (data != null) {
                data.doUIEventHandler(msg);
            }
        }
    }
}
