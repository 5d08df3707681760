/*
 * Lets the user edit one text value in a single EditText: their nickname, a friend's remark name,
 * their signature, a topic name, a group announcement or introduction, their own group card name,
 * or a caller-defined field. The integer extra under KEY_EDIT_TYPE picks the case. initParam seeds
 * the title, text and character limit, and the forward button sends the text to the logic class
 * for that case. Results come back as Handler messages or an event-bus timeout, which show a toast
 * and re-enable the button or finish the screen. The static onEditFinishListener and
 * displaynameChangeListener are shared across instances, so onDestroy clears the first one.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.PageStateListener;
import com.baidu.hi.logic.FriendInfoLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.ScreenMetrics;
import com.squareup.otto.Subscribe;

/**
 * 修改个人资料（昵称和个性签名）
 *
 */
public class PersonalDataEdit extends BaseActivity {
    private static final String TAG = "PersonalDataEdit";

    /**
     * Read in initParam; a value of 0 or a missing extra makes initParam return before any view is
     * filled.
     */
    public static final String KEY_EDIT_TYPE = "type";  // key: 编辑类型
    public static final String KEY_EDIT_IM_ID = "im_id";    // key: 用户 imid
    public static final String KEY_EDIT_GROUP_ID = "group_id";  // key: 编辑的群id
    /**
     * Private because only startInfoEditor puts a PersonEditEntity under this key, together with
     * type 20.
     */
    private static final String KEY_EDIT_CUSTOM_ENTITY = "custom_entity";   // key: 自定义 type 所需实体类

    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_TOPIC_NAME = "topic_name";
    public static final String KEY_GROUP_ANNOUNCE = "group_announce";

    /**
     * Static and shared by every instance; on a successful save it gets onLoadMore for a signature
     * change and onLoadRefresh for a nickname change.
     */
    public static PageStateListener displaynameChangeListener = null;

    final FriendInfoLogic personalInfoLogic = FriendInfoLogic.getInstance();

    /**
     * Assigned before super.onCreate and later used by the handler to start MainActivity.
     */
    Context context;
    /**
     * Set only for type 20, from the parcelled extra; every type-20 branch checks it for null
     * before use.
     */
    PersonalDataEdit.PersonEditEntity personEditEntity;
    // UI
    NaviBar naviBar;
    /**
     * Holds the text being edited; showDifferentView replaces its InputFilter array each time it
     * runs.
     */
    EditText editText;
    TextView countTextView;
    // data
    UserAccount personalInfo;
    /**
     * Built in initParam only for type 12; it carries the target imid and the new remark name to
     * updateFriendInfo.
     */
    Friend friends;
    /**
     * Defaults to the logged-in user's imid when the extra is absent; the handler also matches
     * removal and finish messages against it.
     */
    long imid;
    /**
     * Stays 0 when the extra is missing, and the group branches then send nothing.
     */
    long groupId;
    int activityType;   // 编辑类型
    /**
     * Current character limit, set by showDifferentView for the active type; it stays 0 until that
     * runs or when type 20 has no entity.
     */
    int countCharacter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.personal_data_edit;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        editText = (EditText) findViewById(R.id.personal_data_edit_body_edit);
        countTextView = (TextView) findViewById(R.id.personal_data_edit_body_count);
    }

    /**
     * Reads naviBar and editText, so the views must already be bound by initView when this runs.
     */
    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();

        activityType = intent.getIntExtra(KEY_EDIT_TYPE, 0);
        // With type 0 every field stays unset, and the forward button later does nothing because
        // its switch has no case 0.
        if (activityType == 0) {
            return;
        }

        // 未传入 imid 时默认使用当前登录用户的 imid
        imid = intent.getLongExtra(KEY_EDIT_IM_ID, AccountUtil.getInstance().getImid());
        groupId = intent.getLongExtra(KEY_EDIT_GROUP_ID, 0);

        // 根据 type 初始化 title 和最大字数
        switch (activityType) {
            // Type 14 edits the nickname; the string extra must be present because its length() is
            // read straight away.
            case 14: {
                naviBar.setTitle(getString(R.string.personal_title_edit_nickname));
                String nickName = intent.getStringExtra(KEY_NICKNAME);
                editText.setText(nickName);
                editText.setSelection(editText.getText().length());
                // Runs after setText, so filters are not applied to the initial text, and an
                // overlong value shows a negative remaining count here.
                showDifferentView(activityType, nickName.length());
                personalInfo = new UserAccount();
                personalInfo.nickname = nickName;
                editText.setMinLines(1);
                break;
            }

            // Type 12 edits a friend's remark name; an empty starting value gives the "add" title
            // instead of the "edit" title.
            case 12: {
                String nickName = intent.getStringExtra(KEY_NICKNAME);
                editText.setText(nickName);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, nickName.length());
                if (StringUtil.isNull(nickName)) {
                    naviBar.setTitle(getString(R.string.personal_title_add_remarks));
                } else {
                    naviBar.setTitle(getString(R.string.personal_title_edit_remarks));
                }
                friends = new Friend();
                friends.imId = imid;
                friends.remarkName = nickName;
                break;
            }

            // Type 11 edits the signature and, unlike 14, keeps multi-line input.
            case 11: {
                naviBar.setTitle(getString(R.string.userinfo_signature_title));
                String signature = intent.getStringExtra(KEY_SIGNATURE);
                editText.setText(signature);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, signature.length());
                personalInfo = new UserAccount();
                personalInfo.personalComment = signature;
                break;
            }
            // Type 15 edits a topic name; imid is later passed to renameTopic as the topic id.
            case 15: {
                naviBar.setTitle(getString(R.string.topic_edit_name));
                String topicName = intent.getStringExtra(KEY_TOPIC_NAME);
                editText.setText(topicName);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, topicName.length());
                editText.setMinLines(1);
                break;
            }

            // Types 17, 18 and 19 all read their starting text from the KEY_GROUP_ANNOUNCE extra.
            case 17: {
                naviBar.setTitle(getString(R.string.group_announcement));
                String groupAnnouncement = intent.getStringExtra(KEY_GROUP_ANNOUNCE);
                editText.setText(groupAnnouncement);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, groupAnnouncement.length());
                break;
            }

            case 18: {
                naviBar.setTitle(getString(R.string.group_introduction));
                String groupIntroduction = intent.getStringExtra(KEY_GROUP_ANNOUNCE);
                editText.setText(groupIntroduction);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, groupIntroduction.length());
                break;
            }

            case 19: {
                naviBar.setTitle(getString(R.string.my_group_card));
                String chatName = intent.getStringExtra(KEY_GROUP_ANNOUNCE);
                editText.setText(chatName);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, chatName.length());
                break;
            }

            case 20: {
                // Type 20 reads the entity built by the caller; without it the title, text and
                // limit are left at their defaults.
                personEditEntity = getIntent().getParcelableExtra(KEY_EDIT_CUSTOM_ENTITY);
                if (personEditEntity != null) {
                    naviBar.setTitle(personEditEntity.getTitle());
                    String defaultValue = personEditEntity.getDefaultValue();
                    editText.setText(defaultValue);
                    editText.setSelection(editText.getText().length());
                    showDifferentView(activityType, defaultValue.length());
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Refreshes the counter and filter through showDifferentView, then compares the raw, untrimmed
     * length with the limit; on failure it re-enables the forward button itself so callers can
     * just return. Example: a limit of 80 with 81 chars returns false.
     */
    boolean checkLengthAvail() {
        showDifferentView(activityType, editText.getText().length());
        if (editText.getText().length() > countCharacter) {
            naviBar.setForwardEnable(true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Receives the outcome messages for each save path; unless a branch returns early, the forward
     * button is re-enabled at the end.
     */
    @SuppressLint("HandlerLeak")
    private final Handler logicHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 32: // 修改成功
                    // Copies the saved value into the cached current user so other screens see it
                    // without reloading, then notifies the static listener.
                    switch (activityType) {
                        case 11:
                            AccountUtil.getInstance().getNowUser().personalComment = personalInfo.personalComment;
                            if (displaynameChangeListener != null) {
                                displaynameChangeListener.onLoadMore();
                            }
                            break;
                        case 14:
                            AccountUtil.getInstance().getNowUser().nickname = personalInfo.nickname;
                            if (displaynameChangeListener != null) {
                                displaynameChangeListener.onLoadRefresh();
                            }
                            break;
                        default:
                            break;
                    }
                    // The edit type itself is used as the result code, for example 14 after a
                    // nickname change.
                    setResult(activityType);
                    CommonUtils.showToast(R.string.personal_data_update_succes);
                    finish();
                    break;

                case 33:
                    CommonUtils.showToast(R.string.personal_data_toast_fail);
                    break;

                // Reports a saved remark name with the fixed result code 12.
                case 34:
                    setResult(12);
                    CommonUtils.showToast(R.string.personal_data_update_success_note);
                    finish();

                    break;

                case 35:
                    CommonUtils.showToast(R.string.personal_data_toast_fail);
                    break;

                case 12366:
                    // Finishes only when the Long in obj equals this screen's imid; a null obj is
                    // skipped before unboxing.
                    if (msg.obj != null && (Long) msg.obj == imid) {
                        finish();
                    }
                    break;

                case 12367:
                    CommonUtils.showToast(R.string.topic_edit_name_fail);
                    break;

                case 12370:
                    CommonUtils.showToast(R.string.topic_edit_name_timeout);
                    break;

                case 65:
                    CommonUtils.showToast(R.string.chat_net_null);
                    break;

                case 38:
                    CommonUtils.showToast(R.string.chat_net_fail);
                    break;


                // A removal notice for the friend being edited sends the user back to
                // MainActivity; arg1 is an int and is widened to compare with the long imid.
                case 100: // 下发通知，被删除

                    if (msg.arg1 == imid) {
                        CommonUtils.showToast(R.string.chat_friend_removed);

                        ActivityNavigator.startActivity(context, MainActivity.class);
                        ScreenMetrics.displayFlag = 1;
                        finish();
                    }
                    break;
                case 12306:
                    if (msg.arg1 == imid) {
                        CommonUtils.showToast(R.string.chat_friend_removed);

                        ActivityNavigator.startActivity(context, MainActivity.class);
                        ScreenMetrics.displayFlag = 1;
                        finish();
                    }
                    break;
                // Shared reply codes for the group and custom edits; arg1 0 means failure, -1
                // means timeout (this is what onGetPersonalEditTimeoutEvent sends), and 1 means
                // success.
                case 4127:
                case 66034:
                case 66035:
                case 66046:
                    // Every branch returns, so the final setForwardEnable after the outer switch
                    // is not reached for these codes.
                    switch (msg.arg1) {
                        case 0:
                            CommonUtils.showToast(R.string.waiting_fail);
                            naviBar.setForwardEnable(true);
                            naviBar.setForwardEnable(true);
                            return;
                        case -1:
                            CommonUtils.showToast(R.string.waiting_timeout);
                            naviBar.setForwardEnable(true);
                            naviBar.setForwardEnable(true);
                            return;
                        case 1:
                            CommonUtils.showToast(R.string.waiting_success);
                            // Clears the shared callback before finishing so it cannot fire for a
                            // later editor.
                            onEditFinishListener = null;
                            finish();
                            naviBar.setForwardEnable(true);
                            return;
                        default:
                            naviBar.setForwardEnable(true);
                            return;
                    }
                default:
                    break;
            }
            // Reached by every other code, so after a failure toast the user can press forward
            // again.
            naviBar.setForwardEnable(true);
        }
    };

    @Override
    protected Handler initHandler() {
        return logicHandler;
    }

    /**
     * Registers with the event bus here; the matching unregister is in onDestroy, and the timeout
     * subscriber below depends on it.
     */
    @Override
    protected void initListener(Context context) {
        HiApplication.getInstance().registerBus(this);

        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while offline; the helper shows a toast in that case.
                if (NetworkUtil.checkConnectedWithToast()) {
                    // Disabled to block repeat sends; it is re-enabled by the handler, by
                    // checkLengthAvail, or by the explicit early-return branches.
                    naviBar.setForwardEnable(false);
                    String msgContent = editText.getText().toString();
                    switch (activityType) {
                        // Nickname and remark strip every newline; the signature keeps them.
                        case 14:
                            // 修改昵称
                            personalInfo.nickname = msgContent.replaceAll("\n", "");
                            personalInfoLogic.updateUserInfo(imid, personalInfo, 3);
                            break;

                        case 12:
                            // 修改备注
                            friends.remarkName = msgContent.replaceAll("\n", "");
                            // The logged-in user's imid is the owner of the friend list, and
                            // friends carries the target imid.
                            personalInfoLogic.updateFriendInfo(AccountUtil.getInstance().getImid(), friends);
                            break;

                        case 11:
                            // 修改个性签名
                            personalInfo.personalComment = msgContent;
                            personalInfoLogic.updateUserInfo(imid, personalInfo, 1);
                            break;

                        case 15:
                            // 修改话题名称
                            String topicNewName = msgContent.replaceAll("\n", "").trim();
                            // Trimmed first, so a name made only of spaces or newlines is
                            // rejected.
                            if (StringUtil.isNull(topicNewName)) { // 话题名称不能为空
                                CommonUtils.showToast(R.string.topic_edit_name_null);
                                naviBar.setForwardEnable(true);
                                return;
                            }

                            // 如果名字没有修改, 则直接返回
                            Intent intent = getIntent();
                            // An unchanged name, compared ignoring case, closes the screen with
                            // RESULT_CANCELED and sends no request.
                            if (intent.getStringExtra(KEY_TOPIC_NAME).equalsIgnoreCase(topicNewName)) {
                                setResult(RESULT_CANCELED);
                                finish();
                                return;
                            }

                            TopicLogic.getInstance().renameTopic(imid, topicNewName);
                            break;
                        case 17:
                            // replaceBreakLine only collapses runs of newlines, so a multi-line
                            // announcement stays multi-line.
                            String groupAnnouncement = replaceBreakLine(msgContent.trim());
                            if (checkLengthAvail()) {
                                // With groupId 0 no request is sent and the button stays disabled
                                // until a handler message arrives.
                                if (groupId > 0) { // 有效的群id
                                    GroupLogic.getInstance().updateGroupName(groupId, groupAnnouncement);
                                }
                            } else {
                                CommonUtils.showToast(R.string.number_reached_limit);
                                return;
                            }
                            break;
                        case 18:
                            String groupIntroduction = replaceBreakLine(msgContent.trim());
                            if (checkLengthAvail()) {
                                if (groupId > 0) { // 有效的群id
                                    GroupLogic.getInstance().updateGroupIntro(groupId, groupIntroduction);
                                }
                            } else {
                                CommonUtils.showToast(R.string.number_reached_limit);
                                return;
                            }
                            break;
                        case 19:
                            // Group card and custom values become single-line: each newline turns
                            // into one space.
                            String groupChatName = msgContent.trim().replace("\n", " ");
                            if (checkLengthAvail()) {
                                if (groupId > 0) { // 有效的群id
                                    GroupMemberLogic.getInstance().requestPersonalDataEdit(groupId, groupChatName);
                                }
                            } else {
                                CommonUtils.showToast(R.string.number_reached_limit);
                                return;
                            }
                            break;
                        case 20:
                            String content = msgContent.trim().replace("\n", " ");
                            // The length check comes before the empty check, so an overlong value
                            // shows the limit toast and not the entity's empty message.
                            if (!checkLengthAvail()) {
                                CommonUtils.showToast(R.string.number_reached_limit);
                                naviBar.setForwardEnable(true);
                                return;
                            }
                            // Empty content is refused only when the entity forbids it; by default
                            // allowEmpty is true.
                            if (personEditEntity != null && !personEditEntity.isAllowEmpty()
                                    && TextUtils.isEmpty(content)) {
                                CommonUtils.showToast(personEditEntity.getEmptyMessage());
                                naviBar.setForwardEnable(true);
                                return;
                            }
                            // Hands the value to the caller's static callback; success or timeout
                            // then arrives as a 66046 message in the handler.
                            if (personEditEntity != null && onEditFinishListener != null) {
                                onEditFinishListener.onFinish(PersonalDataEdit.this, content);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Updates the remaining-count label after each change and clamps it at 0. Example:
            // limit 30 and 30 chars gives "0" in red; limit 30 and 12 chars gives "18" in the
            // normal colour.
            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                int leftCnt = countCharacter - s.length();
                if (leftCnt <= 0) {
                    leftCnt = 0;
                }
                countTextView.setText(leftCnt + "");

                if (leftCnt == 0) {
                    countTextView.setTextColor(getResources().getColor(R.color.color_red_normal));
                } else {
                    countTextView.setTextColor(getResources().getColor(R.color.sys_msg_content_bg));
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    /**
     * Only a fling distance value of 4 closes the screen; other values are ignored.
     */
    @Override
    protected void checkFling(int distance) {
        if (distance == 4) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener field is static, so it must be dropped here or it outlives this activity.
        onEditFinishListener = null;
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    /**
     * 限制输入长度，截断时不拆分代理字符对
     */
    class LengthLimitFilter implements InputFilter {

        /**
         * Counted in UTF-16 chars, the same unit as length(), so one emoji can use two of the
         * allowed chars.
         */
        private final int maxLength;

        LengthLimitFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        /**
         * Returns null to accept the input unchanged, "" to reject it, or a shortened prefix of
         * source.
         */
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            int destLen = dest.length();

            // Length the text will have once the replaced range dstart..dend is removed.
            int destLength = destLen - (dend - dstart);

            // Number of chars that can still be added. Example: max 20, dest 18 chars, replacing 0
            // chars gives keep 2.
            int keep = maxLength - destLength;

            // No room left: rejects the input and shows the limit toast.
            if (keep <= 0) {
                CommonUtils.showToast(R.string.number_reached_limit);
                return "";
            } else if (keep >= end - start) {
                return null;
            } else {
                // 在此处进行的截断，需要考虑最后一个字符是否为高代理字符
                keep += start;
                // Cutting after a high surrogate would split a surrogate pair, so the cut moves
                // back one char. Example: keep 2 with source "a" plus an emoji pair: char 1 is
                // high, so keep becomes 1 and "a" is returned.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    // When the only char that fits is half of a pair, nothing is inserted.
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * Null guard because the view may not be bound yet; it empties the field, and the watcher then
     * shows the full limit.
     */
    public void clearText(View v) {
        if (editText != null) {
            editText.setText("");
        }
    }

    /**
     * Sets countCharacter, installs a matching length filter and writes the remaining count for
     * the given type. It is called on setup and again from checkLengthAvail.
     */
    @SuppressLint("SetTextI18n")
    private void showDifferentView(int activityType, int characterLength) {
        switch (activityType) {
            case 14:
                // 昵称修改
                countCharacter = 30;    // 修改昵称,最大输入字符长度30;
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                countTextView.setText((countCharacter - characterLength) + "");
                break;
            case 15:
                // 话题名称修改
                countCharacter = 30;    // 话题名称最大字数
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                countTextView.setText((countCharacter - characterLength) + "");
                break;
            // Only the remark case clamps the shown count at 0; the others can show a negative
            // number when the starting text is too long.
            case 12:
                // 备注修改
                countCharacter = 20;
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                // Example: limit 20 and a 25-char remark gives 0 instead of -5.
                int remarkInputLen = 0;
                if (countCharacter - characterLength > 0) {
                    remarkInputLen = countCharacter - characterLength;
                }
                countTextView.setText(remarkInputLen + "");
                break;
            case 11:
                // 个性签名修改
                countCharacter = 100;   // 个性签名字数限制
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                countTextView.setText((countCharacter - characterLength) + "");
                break;
            case 17:
                countCharacter = 80;   // 讨论组公告字数限制
                editText.setFilters(new InputFilter[]{new LengthLimitFilter(80)});
                countTextView.setText((countCharacter - characterLength) + "");
                break;
            case 18:
                countCharacter = 100;   // 讨论组介绍字数限制
                editText.setFilters(new InputFilter[]{new LengthLimitFilter(100)});
                countTextView.setText((countCharacter - characterLength) + "");
                break;
            case 19:
                countCharacter = 20;
                editText.setFilters(new InputFilter[]{new LengthLimitFilter(20)});
                countTextView.setText((countCharacter - characterLength) + "");
                break;
            // Type 20 takes its limit and optional hint from the entity; without an entity,
            // countCharacter and the filters stay unchanged.
            case 20:
                if (personEditEntity != null) {
                    countCharacter = personEditEntity.getMaxLength();
                    if (!TextUtils.isEmpty(personEditEntity.getHint())) {
                        editText.setHint(personEditEntity.getHint());
                    }
                    // A maxLength of 0, the entity default, makes LengthLimitFilter reject every
                    // insertion.
                    editText.setFilters(new InputFilter[]{new LengthLimitFilter(personEditEntity.getMaxLength())});
                    countTextView.setText((countCharacter - characterLength) + "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collapses each run of newlines into one. Example: "a\n\n\nb" becomes "a\nb"; null or blank
     * text is returned unchanged.
     */
    String replaceBreakLine(String text) {
        if (StringUtil.isNotBlank(text)) {
            return text.replaceAll("\n+", "\n");
        }
        return text;
    }

    /**
     * Describes a custom (type 20) edit. Its setters return this so calls can be chained, and it
     * is passed to the activity as a Parcelable extra.
     */
    public static class PersonEditEntity implements Parcelable {

        private String title;
        private String hint;
        private String defaultValue;

        private int maxLength;

        /**
         * By default empty input is accepted; setEmptyRule or setEmptyRuleResId can forbid it.
         */
        private boolean allowEmpty = true;

        /**
         * Resolved from the application context when the entity is constructed, so the app context
         * must already exist.
         */
        private String emptyMessage = HiApplication.context.getString(R.string.input_content_null);

        /**
         * Written to and read from the Parcel along with the other fields.
         */
        private long timeout = 10 * 1000;   // 编辑超时时长, 默认为 10 s

        public PersonEditEntity() {
        }

        /**
         * The null-safe getters return "" so callers can call length() or setText without a null
         * check.
         */
        String getTitle() {
            return title == null ? "" : title;
        }

        public PersonEditEntity setTitleResId(int titleResId) {
            title = HiApplication.context.getResources().getString(titleResId);
            return this;
        }

        String getHint() {
            return hint == null ? "" : hint;
        }

        public PersonEditEntity setHintResId(int hintResId) {
            hint = HiApplication.context.getResources().getString(hintResId);
            return this;
        }

        String getDefaultValue() {
            return defaultValue == null ? "" : defaultValue;
        }

        public PersonEditEntity setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        int getMaxLength() {
            return maxLength;
        }

        public PersonEditEntity setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        boolean isAllowEmpty() {
            return allowEmpty;
        }

        /**
         * Package-private raw-string form; setEmptyRuleResId resolves a string resource and
         * delegates here.
         */
        PersonEditEntity setEmptyRule(boolean allowEmpty, String emptyMessage) {
            this.allowEmpty = allowEmpty;
            this.emptyMessage = emptyMessage;
            return this;
        }

        public PersonEditEntity setEmptyRuleResId(boolean allowEmpty, int emptyMessageRedId) {
            this.setEmptyRule(allowEmpty, HiApplication.context.getString(emptyMessageRedId));
            return this;
        }

        String getEmptyMessage() {
            return emptyMessage;
        }

        public PersonEditEntity setTimeout(long timeOut) {
            this.timeout = timeOut;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order must match the Parcel constructor exactly; allowEmpty is stored as a
         * byte, 1 for true.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.hint);
            dest.writeString(this.defaultValue);
            dest.writeInt(this.maxLength);
            dest.writeByte(this.allowEmpty ? (byte) 1 : (byte) 0);
            dest.writeString(this.emptyMessage);
            dest.writeLong(this.timeout);
        }

        /**
         * Reads fields in the same order writeToParcel wrote them.
         */
        PersonEditEntity(Parcel in) {
            this.title = in.readString();
            this.hint = in.readString();
            this.defaultValue = in.readString();
            this.maxLength = in.readInt();
            this.allowEmpty = in.readByte() != 0;
            this.emptyMessage = in.readString();
            this.timeout = in.readLong();
        }

        public static final Parcelable.Creator<PersonEditEntity> CREATOR = new Parcelable.Creator<PersonEditEntity>() {
            @Override
            public PersonEditEntity createFromParcel(Parcel source) {
                return new PersonEditEntity(source);
            }

            @Override
            public PersonEditEntity[] newArray(int size) {
                return new PersonEditEntity[size];
            }
        };

        /**
         * Stores the listener in the activity's static field, not in the entity, because
         * writeToParcel does not write it; call this before startInfoEditor.
         */
        public void setOnEditFinishListener(OnEditFinishListener listener) {
            onEditFinishListener = listener;
        }
    }

    /**
     * Shared by every instance; it is set through PersonEditEntity and cleared on success and in
     * onDestroy.
     */
    static OnEditFinishListener onEditFinishListener;

    /**
     * Callback for custom edits; subclasses override onFinish. Parcelable support writes no state,
     * so an instance rebuilt from a Parcel is the base class with an empty onFinish.
     */
    public static class OnEditFinishListener implements Parcelable {

        /**
         * Receives the activity and the trimmed single-line text; the default does nothing.
         */
        public void onFinish(PersonalDataEdit context, String msg) {
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
        }

        OnEditFinishListener(Parcel in) {
        }

        public OnEditFinishListener() {
        }

        public static final Creator<OnEditFinishListener> CREATOR = new Creator<OnEditFinishListener>() {
            @Override
            public OnEditFinishListener createFromParcel(Parcel source) {
                return new OnEditFinishListener(source);
            }

            @Override
            public OnEditFinishListener[] newArray(int size) {
                return new OnEditFinishListener[size];
            }
        };
    }

    /**
     * Opens the editor in custom mode (type 20); a null context or entity means nothing is
     * started.
     */
    public static void startInfoEditor(Context context, PersonalDataEdit.PersonEditEntity personEditEntity) {
        if (context != null && personEditEntity != null) {
            Intent intent = new Intent(context, PersonalDataEdit.class);
            intent.putExtra(KEY_EDIT_TYPE, 20);
            intent.putExtra(KEY_EDIT_CUSTOM_ENTITY, personEditEntity);

            context.startActivity(intent);
        }
    }

    /**
     * Turns a timeout event into the handler message for the current type, with arg -1 for the
     * shared codes, so the timeout toast shows and the button is re-enabled. Types without a case
     * here, such as 11, 12 and 14, only log.
     */
    @Subscribe
    public void onGetPersonalEditTimeoutEvent(PersonalDataEditTimeoutEvent event) {
        LogUtil.e(TAG, "PersonalDataEdit edit activityType " + activityType + " timeout");
        switch (activityType) {
            case 15:
                UIEvent.getInstance().send(12370);
                break;
            case 17:
                UIEvent.getInstance().sendWithArg(4127, -1);
                break;
            case 18:
                UIEvent.getInstance().sendWithArg(66034, -1);
                break;
            case 19:
                UIEvent.getInstance().sendWithArg(66035, -1);
                break;
            case 20:
                UIEvent.getInstance().sendWithArg(66046, -1);
                break;
            default:
                break;
        }

    }
}
