/*
 * Searches for a contact by the typed account and shows either a result card with an add button or
 * a "no user" label. The search goes through ContactManager, and results come back as messages to
 * SearchResultHandler, identified by numeric codes. That handler fills the card and forwards the
 * found Friend to CheckStatusHandler. CheckStatusHandler looks the friend up in the local friends
 * table and picks the add button's label and clickability. The isClick flag keeps a second search
 * from starting while one is pending; it is cleared by a result, by the back key on the progress
 * dialog, or by the 3-second timeout.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.FinishListener;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class AddFriend extends BaseActivity {

    private static final String TAG = "AddFriend";
    /**
     * Message code for CheckStatusHandler: msg.obj carries the Friend whose add-button state
     * should be recomputed.
     */
    private static final int UPDATE_ADDBTN = 1;
    private Button search;
    /* package */ EditText etSearch;
    private ImageView searchDeleteBt;
    /* package */ Friend friends;
    private NaviBar naviBar;
    /* package */ RelativeLayout searchFriendLayout;
    /* package */ String account;
    /* package */ boolean isClick = true;
    /* package */ TextView tvNoUser;
    /* package */ TextView tvName;
    /* package */ Button btAdd;
    /* package */ ImageView ivAvatar;
    /* package */ int type;

    /**
     * Returned from initHandler, so the base class uses it for search results; searchTimeout is
     * also posted on it.
     */
    private final SearchResultHandler handler = new SearchResultHandler(this);

    /**
     * The pending timeout task, kept so a new search can cancel the previous one before posting
     * its own.
     */
    private Runnable searchTimeout;

    @Override
    protected int getLayoutId() {
        return R.layout.add_friend;
    }

    @Override
    protected void initView(Context context) {
        search = (Button) findViewById(R.id.search_bt);
        etSearch = (EditText) findViewById(R.id.search_edit);
        etSearch.setHint(R.string.hint_search_friend);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        btAdd = (Button) findViewById(R.id.bt_add_friend);
        searchFriendLayout = (RelativeLayout) findViewById(R.id.search_friend);
        searchDeleteBt = (ImageView) findViewById(R.id.search_delete);
        tvNoUser = (TextView) findViewById(R.id.no_user);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {
        // The result card stays hidden, but keeps its layout space, until a search result arrives.
        searchFriendLayout.setVisibility(View.INVISIBLE);
        // The search button starts disabled unless the field already holds text.
        enableLoginButton(etSearch.getText().length() > 0);
        final InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard on the search field after a 200 ms delay run by the thread pool
        // rather than at once; the manager can be null, hence the check inside.
        ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(etSearch, 0);
                }
            }
        }, 200);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * Receives search results for this screen. It holds the activity only through a WeakReference,
     * so messages that arrive after the activity is gone are dropped by the null check below.
     */
    private static class SearchResultHandler extends Handler {

        private final WeakReference<AddFriend> activityRef;

        /* package */ SearchResultHandler(AddFriend activity) {
            activityRef = new WeakReference<AddFriend>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddFriend activity = activityRef.get();
            if (null == activity) {
                return;
            }
            // Branches are chosen only by the numeric codes below. Every branch except the last
            // closes the progress dialog and/or reopens the isClick gate.
            switch (msg.what) {
                // A friend was found: msg.obj is the Friend and msg.arg1 the type. The card itself
                // is filled by CheckStatusHandler, not here.
                case 89:
                    ProgressDialogUtil.dismissProgressDialog();
                    activity.isClick = true;
                    activity.searchFriendLayout.setVisibility(View.VISIBLE);
                    activity.type = msg.arg1;
                    activity.friends = (Friend) msg.obj;
                    // Pending UPDATE_ADDBTN messages are removed before sending, so only the
                    // newest friend is rendered when results arrive back to back.
                    activity.checkStatusHandler.removeMessages(UPDATE_ADDBTN);
                    activity.checkStatusHandler.sendMessage(
                            activity.checkStatusHandler.obtainMessage(UPDATE_ADDBTN, msg.obj));
                    break;
                // No match: shows the "no user" text and hides the card. beforeTextChanged hides
                // that text again as soon as the user edits the query.
                case 96:
                    activity.tvNoUser.setVisibility(View.VISIBLE);
                    activity.searchFriendLayout.setVisibility(View.INVISIBLE);
                    ProgressDialogUtil.dismissProgressDialog();
                    activity.isClick = true;
                    break;
                // Fills the card from the signed-in account instead of msg.obj. The nickname falls
                // back to the account name when empty, and the values stay empty/0 if there is no
                // current user.
                case 99:
                    ProgressDialogUtil.dismissProgressDialog();
                    activity.isClick = true;
                    activity.type = msg.arg1;
                    activity.searchFriendLayout.setVisibility(View.VISIBLE);
                    UserAccount account = AccountUtil.getInstance().getNowUser();
                    String nickName = "";
                    String avatarUrl = "";
                    long imId = 0;
                    if (account != null) {
                        avatarUrl = account.head;
                        imId = account.imid;
                        nickName = TextUtils.isEmpty(account.nickname) ? account.account : account.nickname;
                    }
                    activity.tvName.setText(nickName);
                    ImageLoader2.getInstance().loadImage(avatarUrl, R.drawable.default_headicon_online, activity.ivAvatar,
                            imId, true, TAG);
                    break;
                // Refreshes only the add button for the friend already shown, using the same
                // validated=1 lookup as CheckStatusHandler; it does nothing if no friend has been
                // found yet.
                case 12306:
                    if (activity.friends != null) {
                        Friend localData = FriendsDBUtil.getInstance().queryFirstFriend("_id =? and validated =? ",
                                new String[]{String.valueOf(activity.friends.imId), String.valueOf(1)},
                                "");
                        if (localData != null) {
                            activity.btAdd.setText(R.string.join_group_add_joined);
                            activity.btAdd.setClickable(false);
                        } else {
                            activity.btAdd.setText(R.string.add_friend_contact_add);
                            activity.btAdd.setClickable(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /* package */ final FinishListener mAddFriendListener = new FinishListener() {

        @Override
        public void onFinish() {
            // Runs when SendValidateMsg calls back through the static listener set in the
            // add-button click. The button is then locked as already added for the friend on the
            // card.
            if (friends != null) {
                btAdd.setText(R.string.join_group_add_joined);
                btAdd.setClickable(false);
            }
        }
    };

    /* package */ final Handler checkStatusHandler = new CheckStatusHandler(this);

    /**
     * Renders a found friend on the card. It runs the database lookup on this handler's thread and
     * only then checks whether the activity is still alive.
     */
    private static class CheckStatusHandler extends Handler {

        private final WeakReference<AddFriend> activityRef;

        /* package */ CheckStatusHandler(AddFriend activity) {
            activityRef = new WeakReference<AddFriend>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_ADDBTN:
                    Friend localfriend = (Friend) msg.obj;
                    // A friend counts as added only when a row with _id equal to its imId and
                    // validated = 1 exists. A row that is not validated leaves the button
                    // clickable.
                    Friend localData = FriendsDBUtil.getInstance().queryFirstFriend("_id =? and validated =? ",
                            new String[]{String.valueOf(localfriend.imId), String.valueOf(1)}, "");
                    AddFriend activity = activityRef.get();
                    if (activity != null) {
                        if (localData != null && localData.getValidated() == 1) {
                            activity.btAdd.setText(R.string.join_group_add_joined);
                            activity.btAdd.setClickable(false);
                        } else {
                            // For a friend not yet added, type 2 is reset to 0, so the add button
                            // goes on to open SendValidateMsg instead of showing the not_add
                            // toast.
                            if (activity.type == 2) {
                                activity.type = 0;
                            }
                            activity.btAdd.setText(R.string.add_friend_contact_add);
                            activity.btAdd.setClickable(true);
                        }
                        activity.tvName.setText(localfriend.getDisplayName());
                        ImageLoader2.getInstance().loadImage(localfriend.head, R.drawable.default_headicon_online,
                                activity.ivAvatar, localfriend.imId, true, TAG);
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Not reached when the activity is gone, because that branch returns early.
            super.handleMessage(msg);
        }
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles the soft keyboard so it is not left open over the previous screen after
                // finish().
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                AddFriend.this.finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit to the query clears a stale "no user" message from the previous search.
                tvNoUser.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // input EditText Change
                enableDeleteBt();
                // Enables search whenever the raw text is non-empty. Whitespace-only text passes
                // here but is rejected by searchFriend after trim().
                enableLoginButton(etSearch.getText().length() > 0);

            } // end of method afterTextChanged

        });

        etSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Enter or Search starts a search only while the input method is active on this
                // field. No key action is filtered, so both the down and the up event call
                // searchFriend. The isClick gate makes the second call a no-op while the first
                // search is pending.
                boolean isOpen = imm != null && imm.isActive(v);
                if (isOpen) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            searchFriend();
                            break;
                        default:
                            break;

                    }
                }
                // Returning false lets the field still handle the key itself.
                return false;
            }

        });

        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchFriend();
            }
        });

        searchDeleteBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        btAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The type comes from the last search result. Only types other than 1 and 2 lead
                // to a validation request, and only if a friend was found.
                if (type == 1) {
                    CommonUtils.showToast(R.string.not_add_friend);
                } else if (type == 2) {
                    CommonUtils.showToast(R.string.not_add);
                } else {
                    // The listener is stored in a static field on SendValidateMsg before starting
                    // it, so that screen can call mAddFriendListener to lock this button once the
                    // request is sent.
                    SendValidateMsg.addFriendListener = mAddFriendListener;
                    if (friends != null) {
                        ActivityNavigator.startSendValidateMsg(AddFriend.this, account, friends.imId);
                    }
                }
            }
        });

        ivAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 1 shows the user's own profile with info_type 0; any other type opens
                // FriendData with info_type 1 and the found friend's imId.
                if (type == 1) {
                    Intent selfIntent = new Intent(AddFriend.this, SelfData.class);
                    selfIntent.putExtra("info_type", 0);
                    startActivity(selfIntent);
                } else {
                    Intent intent = new Intent(AddFriend.this, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", friends.imId);
                    startActivity(intent);
                }
            }
        });
    }

    /* package */ void searchFriend() {
        // The query is trimmed, so "  " counts as empty and only shows a toast.
        String userNamePattern = etSearch.getText().toString().trim();
        if (userNamePattern.isEmpty()) {
            CommonUtils.showToast(R.string.please_input_correct_account);
        } else {
            if (NetworkUtil.isConnected()){
                // Ignored while an earlier search is pending; account keeps the query that the
                // result belongs to.
                if (isClick) {
                    account = userNamePattern;
                    isClick = false;
                    // 邮箱和手机
                    String regularEmail = "^[A-Za-z0-9][\\w\\-\\.]{3,12}@([\\w\\-]+\\.)+[\\w]{2,3}$";
                    boolean emailFlag = Pattern.compile(regularEmail).matcher(account).matches();
                    if (emailFlag) { // 验证邮箱
                        ContactManager.getInstance().searchContact(account, 2);
                    } else {
                        ContactManager.getInstance().searchContact(account, 1);
                    }
                    // Pressing back on the progress dialog reopens the gate; returning false
                    // leaves the dialog's own back handling in place.
                    ProgressDialogUtil.showSearchingDialog(AddFriend.this, new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                isClick = true;
                            }
                            return false;
                        }
                    });

                        // Any earlier timeout is cancelled so that only this search's 3-second
                        // timer is live.
                        handler.removeCallbacks(searchTimeout);
                        searchTimeout = new Runnable() {

                        @Override
                        public void run() {
                            // The timer acts only if the dialog is still up; a result that already
                            // dismissed it leaves the timer with nothing to do.
                            if (ProgressDialogUtil.isShowing()) {
                                isClick = true;
                                ProgressDialogUtil.dismissProgressDialog();
                                CommonUtils.showToast(R.string.search_timeout);
                            }
                        }

                    };
                    // The timeout fires 3000 ms after the request on the result handler, so it
                    // runs on the same thread that handles results.
                    handler.postDelayed(searchTimeout, 3000);
                }
            } else {
                CommonUtils.showToast(R.string.chat_net_fail);
                }
            }
        }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
    }

    /* package */ void enableDeleteBt() {
        // Shows the clear button only while the field has text; clearing it through setText("")
        // fires afterTextChanged again and hides it.
        if (etSearch.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    /* package */ void enableLoginButton(boolean enable) {
        // Controls only the search button; Enter and Search keys go through searchFriend
        // regardless.
        search.setEnabled(enable);
    }

    @Override
    protected void onResume() {
        // Recomputes the add-button state when returning to the screen, for example after
        // SendValidateMsg, since the local friends table may have changed.
        if (friends != null) {
            checkStatusHandler.removeMessages(UPDATE_ADDBTN);
            checkStatusHandler.sendMessage(checkStatusHandler.obtainMessage(UPDATE_ADDBTN, friends));
        }
        super.onResume();
    }
}
