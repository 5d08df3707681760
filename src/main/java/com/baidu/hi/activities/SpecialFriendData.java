/*
 * Shows the profile screen of a special contact (the file assistant): its icon, fixed name and
 * function text, a switch that pins its conversation to the top, and entries for chatting,
 * searching history, listing files and deleting the conversation. On start, initParam loads the
 * contact by the id from the intent and starts a background query of the stored top flag, whose
 * result sets mIsTop and the switch on the main thread. Top state updates also arrive as handler
 * messages; both paths write mIsTop, which the switch listener compares against to ignore changes
 * that already match. Every call that names this conversation passes chat type 1 with imid as the
 * chat id.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.RoundImageView;
import com.baidu.hi.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SpecialFriendData extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SpecialFriendData";

    /**
     * Intent extra key for the contact's id; initParam reads it with a default of 0, which leaves
     * the screen unfilled.
     */
    public static final String IM_ID = "im_id";

    private RoundImageView headImage;

    private TextView displayName;  //显示名称

    private TextView description;//功能描述

    private LinearLayout descriptionLayout; //功能描述父布局 --- 点击后可复制功能描述

    private RelativeLayout deleteConv; // 删除最近会话

    private LinearLayout chatButton; //发起聊天

    /**
     * Chat id of the contact shown; stays 0 when the intent carries no id.
     */
    long imid = 0;

    /**
     * Last known top flag, 1 for pinned and anything else for not pinned; written by the
     * background query and by handler message 131091, read by the switch listener.
     */
    int mIsTop;

    Switch mTopConversationSetting;

    private RelativeLayout mSearchChatInfoLayout;

    /**
     * 文件助手文件列表
     */
    private RelativeLayout fileList;

    /*handler 对象*/
    private final SpecialFriendHandler specialFriendDataHandler = new SpecialFriendHandler(this);

    /**
     * Only message code 131091 is handled, and only when its ChatTopInfo names this same chat with
     * type 1, so updates for other conversations are dropped. For example, a ChatTopInfo with chat
     * id equal to imid, type 1 and top 1 sets mIsTop to 1 and checks the switch; top 0 unchecks
     * it.
     */
    void handleMessage(Message msg) {
        switch (msg.what){

            case 131091: {
                ChatTopInfo chatTopInfo = (ChatTopInfo) msg.obj;
                if (chatTopInfo != null && chatTopInfo.getChatId() == imid
                        && chatTopInfo.getChatType() == 1 ) {
                    mIsTop = chatTopInfo.getTop();
                    if (chatTopInfo.getTop() == 1) {
                        mTopConversationSetting.setCheckedFast(true);
                    }else{
                        mTopConversationSetting.setCheckedFast(false);
                    }
                }
                break;
            }

            default:break;
        }
    }


    /**
     * Holds the activity weakly so queued messages do not keep a finished screen alive; messages
     * arriving after the activity is collected are dropped.
     */
    private static class SpecialFriendHandler extends Handler {

        final WeakReference<SpecialFriendData> activityRef;

        SpecialFriendHandler(SpecialFriendData reference) {
            activityRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            SpecialFriendData reference = activityRef.get();
            if (null != reference) {
                reference.handleMessage(msg);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.special_friend_data;
    }

    @Override
    protected void initView(Context context) {
        headImage = (RoundImageView) findViewById(R.id.special_friend_icon);
        displayName = (TextView) findViewById(R.id.special_friend_name);
        description = (TextView)findViewById(R.id.special_friend_function_describe);
        descriptionLayout = (LinearLayout) findViewById(R.id.special_friend_function_container);
        deleteConv = (RelativeLayout) findViewById(R.id.friend_data_conv_delete);
        chatButton = (LinearLayout) findViewById(R.id.special_friend_data_button_container);
        mTopConversationSetting = (Switch) findViewById(R.id.top_conversation_switch);
        mSearchChatInfoLayout = (RelativeLayout) findViewById(R.id.search_chat_info_layout);

        fileList = (RelativeLayout) findViewById(R.id.friend_data_file);
    }

    @Override
    protected void initParam(Context context) {
        // With no friend found, or an id of 0, the method returns before setting any text, loading
        // the icon or querying the top flag.
        imid = getIntent().getLongExtra(IM_ID,0);
        Friend friend = null;
        if(imid != 0){
            friend = ContactManager.getInstance().getFriend(imid);
        }

        if (null==friend
                ){
            return;
        }
        // Name and description come from fixed string resources, not from the friend record; only
        // the head icon uses friend data.
        if (null != description){
            description.setText(R.string.file_assist_func);
        }
        if (null != displayName){
            displayName.setText(R.string.file_assist);
        }

        ImageLoader2.getInstance().loadImage(
                friend.headIcon, R.drawable.default_headicon_online, headImage, imid, true, "SpecialFriendData");

        setConversationIsTopStatus(imid,1);

    }

    /**
     * Builds a new task on each call, so its status is PENDING and it runs on the shared thread
     * pool rather than the serial executor.
     */
    private void setConversationIsTopStatus(long chatId, int chatType) {
        //查询会话置顶状态的后台任务
        AsyncTask<Void, Void, Integer> setConversationTopStatusTask =
                new SetTopStatusTask(this, chatType, chatId);

        if (setConversationTopStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
            // 仅当Task的状态为PENDING或FINISHED时(Task仅能被执行一次，继续执行会抛出异常)
            // 才开始执行该Task。
            setConversationTopStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the stored top flag off the main thread and hands it back on the main thread; the weak
     * reference lets the activity be collected while the query runs, in which case the result is
     * discarded.
     */
    static class SetTopStatusTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<SpecialFriendData> activityRef;
        private final long mChatId;
        private final int mChatType;

        SetTopStatusTask(SpecialFriendData reference, int chatType, long chatId) {
            activityRef = new WeakReference<>(reference);
            mChatId = chatId;
            mChatType = chatType;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return queryTopStatus();
        }


        @Override
        protected void onPostExecute(Integer topStatus) {
            applyTopStatus(topStatus);
        }

        /**
         * 根据会话Id、会话类型查询置顶标识
         * @return 0：不置顶;    1：置顶
         */
        protected Integer queryTopStatus() {
            return ConversationDBUtil.getInstance().getTopFlag(mChatId, mChatType);
        }


        protected void applyTopStatus(Integer topStatus) {
            SpecialFriendData activity = activityRef.get();
            if (activity != null) {
                activity.onSetConversationTopStatusComplete(topStatus);
            }
        }
    }

    /**
     * Sets mIsTop before moving the switch, so if the switch reports the change, the listener's
     * guard sees a matching flag and returns without writing anything back.
     */
    void onSetConversationTopStatusComplete(Integer topStatus) {
        mIsTop = topStatus;
        if (topStatus.intValue() == 1) { // 置顶
            mTopConversationSetting.setCheckedFast(true);
        }else{
            mTopConversationSetting.setCheckedFast(false);
        }
    }


    @Override
    protected Handler initHandler() {
        return specialFriendDataHandler;
    }

    @Override
    protected void initListener(Context context) {
        headImage.setOnClickListener(this);
        descriptionLayout.setOnClickListener(this);
        deleteConv.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        fileList.setOnClickListener(this);
        mTopConversationSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Skips the case where the switch already matches mIsTop, such as checked with
                // mIsTop 1, or unchecked with mIsTop 0; only a real change reaches
                // ConversationTopLogic.
                if (isChecked && mIsTop == 1 ||
                        !isChecked && mIsTop == 0) {
                    return;
                }
                // Toggling is disabled only while the background request is handed off; mIsTop is
                // not changed here and is next updated by handler message 131091.
                mTopConversationSetting.disableToggle();
                ChatTopInfo chatTopInfo = new ChatTopInfo(imid,1);
                chatTopInfo.setTop(mIsTop);
                ConversationTopLogic.getInstance().addTopInBackground(chatTopInfo);
                mTopConversationSetting.enableToggle();
            }
        });

        mSearchChatInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<>();
                map.put("chat_intent_chatId", String.valueOf(imid));
                // Type "1" matches the single-chat type used everywhere else on this screen.
                map.put("chat_intent_type", String.valueOf(1));
                ActivityNavigator.startActivityWithMap(SpecialFriendData.this, ChatSearchActivity.class, map);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int flingType) {
        // Only fling type 4 closes the screen; other fling types are ignored.
        if (flingType == 4) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.special_friend_function_container:
                // The copy dialog opens only when there is description text, with the
                // public-account function heading as its title.
                if(null != description && !TextUtils.isEmpty(description.getText())) {
                    showCopyDialog(SpecialFriendData.this, getResources().getString(R.string.public_account_function_head), description.getText().toString());
                }
                break;

            case R.id.friend_data_conv_delete:
                deleteConvForSure();
                break;

            case R.id.special_friend_data_button_container:
                //关闭之前的聊天页面
                for (final Activity activity : activities) {
                    if (activity instanceof Chat) {
                        activity.finish();
                    }
                }
                ActivityNavigator.startActivityWithLongExtra(this, Chat.class, "chatUserImid", imid);
                break;
            case R.id.friend_data_file:
                    Intent intent = new Intent(SpecialFriendData.this, FileListActivity.class);
                    // The contact id is sent under the "gid" key, with target_type 1 marking it as
                    // a single chat.
                    intent.putExtra("gid", imid);
                    intent.putExtra("target_type", 1);
                    startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void showCopyDialog(Context context, String  title, final String text) {
        DialogLogic.getInstance().showListDialog(
                context,
                title,
                getResources().getStringArray(R.array.copy_strs), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long
                            l) {
                        // An empty text makes every choice do nothing; with text, only item 0
                        // copies to the clipboard and shows a toast, and all other items are
                        // ignored.
                        if (!TextUtils.isEmpty(text)) {
                            switch (i) {
                                case 0: {
                                    StringUtil.copyToClipboard(context, text);
                                    Toast.makeText(SpecialFriendData.this, R.string.qr_diaplay_copy_success, Toast
                                            .LENGTH_LONG).show();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    private void deleteConvForSure() {
        final Resources resources = getResources();
        Dialog dialog = DialogLogic.getInstance().showFourFieldDialog(SpecialFriendData.this,
                resources.getString(R.string.title_dialog_title), resources.getString(R.string.conv_delete_dialog_hint), resources.getString(R.string.cancel),
                resources.getString(R.string.ok),
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        //弹出progressbar
                        ProgressDialogUtil.showProgressDialog(SpecialFriendData.this,
                                resources.getString(R.string.deleteing));
                        // The progress dialog is shown before the clear call, which takes the chat
                        // type 1 and this contact's id.
                        MessageOperationLogic.getInstance().clearConversation(1, imid);
                        return true;
                    }
                });
        // The dialog helper may return null, in which case nothing is shown; otherwise touches
        // outside the dialog do not dismiss it, so only its buttons close it.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}
