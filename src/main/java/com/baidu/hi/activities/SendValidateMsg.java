/*
 * Runs the screen that sends a friend request to the user given by the "imId" extra, with a
 * captcha when a reply asks for one and an optional message. On start it calls requestAddFriend,
 * and replies reach handleMessage through WeakHandler, which forwards them only while the activity
 * is still reachable. Code 776 shows the captcha and stores a VerifyResponse, 777 stores one and
 * hides it, and 18 reloads the image. When ContactLogic reports the contact as an unknown friend,
 * the forward click first removes the blocked contact, and a successful 12562 reply then calls
 * sendAddCommand. Otherwise sendAddCommand runs directly. isClick blocks repeated sends until a
 * reply resets it.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.listener.FinishListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;

public class SendValidateMsg extends BaseActivity {

    /**
     * Static, so it is shared by every instance of this screen. It is invoked only on a 769 reply
     * whose obj is 200 or 444.
     */
    public static FinishListener addFriendListener = null;

    private static final String TAG = "SendValidateMsg";

    private NaviBar naviBar;

    EditText validateMsg;
    TextView msgCount;
    private ImageView verifyVodeimg;
    // 验证码
    EditText verifyCode;
    String code;
    // 验证码返回结果集
    VerifyResponse verifyResponse;
    // 验证码所在布局
    RelativeLayout verifyCodeBody;

    // 好友名字
    private String name;
    private String phone;
    private TextView friendName;

    // 好友id
    long imId;
    private TextView inputError;

    /**
     * Send guard. The forward click clears it, and the terminal replies, a captcha error (97) or a
     * failed unblock (12562 with arg1 not 1) set it back.
     */
    boolean isClick = true;

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished screen
     * reachable.
     */
    private final Handler handler = new WeakHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.send_validate_msg;
    }

    @Override
    protected void initView(Context context) {
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        imId = intent.getLongExtra("imId", 0);
        // May be null. It is used only as a display fallback in initParam.
        phone = intent.getStringExtra("phone");
        SystemMessageLogic.getInstance().requestAddFriend(imId);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        //验证内容
        validateMsg = (EditText) findViewById(R.id.sys_validate_msg);
        //可输入字数
        msgCount = (TextView) findViewById(R.id.validate_msg_count);
        //验证图片
        verifyVodeimg = (ImageView) findViewById(R.id.verifycode_img);
        //验证编辑框
        verifyCode = (EditText) findViewById(R.id.verifycode_edit);
        //验证错误
        inputError = (TextView) findViewById(R.id.input_error_msg);
        //好友名字
        friendName = (TextView) findViewById(R.id.name);
        //验证码部分
        verifyCodeBody = (RelativeLayout) findViewById(R.id.dialog_middle);
    }

    @Override
    protected void initParam(Context context) {
        String msg1 = context.getResources().getString(R.string.add_friend_msg1);
        String msg2 = context.getResources().getString(R.string.add_friend_msg2);

        // The highlighted text is chosen in order: a non-empty name, then a non-empty phone, then
        // the numeric id. For example, with no name or phone and imId 12345, the five digits after
        // msg1 are colored.
        if (name != null && name.length() > 0) {
            setTextColor(friendName, msg1 + name + msg2, msg1.length(), name);
        } else if (phone != null && phone.length() > 0) {
            // The phone is shown as given. The same string is the span text, so the highlight
            // range matches.
            setTextColor(friendName, msg1 + phone + msg2, msg1.length(),
                    phone);
        } else {
            // imId is 0 here when the extra was missing, so "0" is shown and colored.
            setTextColor(friendName, msg1 + imId + msg2, msg1.length(), String.valueOf(imId));
        }
    }

    /**
     * 改变字体颜色
     */
    private void setTextColor(TextView textView, String allmsg, int index, String spanmsg) {
        // Colors the characters from index to index plus the span text's length.
        // EXCLUSIVE_EXCLUSIVE keeps edits at the edges uncolored.
        SpannableStringBuilder style = new SpannableStringBuilder(allmsg);
        //验证内容改变颜色
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.add_friend_blue_name)), index, index + spanmsg.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(style);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        //清空验证内容
        msgCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the message, after which the watcher shows 60 again.
                validateMsg.setText("");
            }
        });
        //验证内容长度监听
        validateMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the remaining count as 60 minus the length. For example, 20 characters
                // display 40.
                msgCount.setText("" + (60 - editable.length()));
            }
        });


        //刷新验证码
        verifyVodeimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.isConnected()) {
                    // A refresh repeats requestAddFriend only with a connection, otherwise it
                    // shows a toast.
                    SystemMessageLogic.getInstance().requestAddFriend(imId);
                } else {
                    CommonUtils.showToast(R.string.chat_net_fail);
                }
            }
        });

        //发送验证信息
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.checkConnectedWithToast()) {
                    return;
                }
                // 验证验证码
                if (verifyCodeBody.getVisibility() != View.GONE) {
                    // 获取验证码
                    code = verifyCode.getText().toString().trim();
                    // Rejects an empty code, then a code shorter than 4 characters after trimming,
                    // each with its own toast.
                    if (code.isEmpty()) {
                        CommonUtils.showToast(R.string.verify_code_not_null);
                        return;
                    }
                    if (code.length() < 4) {
                        CommonUtils.showToast(R.string.verify_code_length_short);
                        return;
                    }
                    if (null != verifyResponse) {
                        // The code is attached to the stored VerifyResponse. Without one, the
                        // click ends before the send guard is touched.
                        verifyResponse.verifyCode = code;
                    } else {
                        return;
                    }
                }
                //防止连续点击两次的bug
                if (isClick) {
                    // Cleared before either path, so further taps are ignored until a reply sets
                    // it back.
                    isClick = false;
                    //从黑名单中删除，然后发送添加好友命令
                    if (ContactLogic.isUnknownFriend(imId)) {
                        // The add is deferred here. handleMessage calls sendAddCommand only after
                        // a 12562 reply with arg1 equal to 1.
                        ContactLogic.getInstance().removeBlockedContact(imId);
                    } else {
                        sendAddCommand();
                    }
                    // Hides the keyboard on both paths, using verifyCode's window token.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(verifyCode.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * 发送添加好友命令
     */
    void sendAddCommand() {
        // Sends only when a VerifyResponse exists, imId is positive and the message view exists.
        // Otherwise it logs the values and sends nothing.
        if (verifyResponse != null && imId > 0 && validateMsg != null) {
            LogUtil.d(TAG, "AddBlacked::sendAddCommand: " + imId);
            SystemMessageLogic.getInstance().sendAddFriendWithMessage(verifyResponse, imId, validateMsg.getText().toString());
        } else {
            LogUtil.e(TAG, "AddBlacked::sendAddCommand parameters error. " +
                    verifyResponse + "|" + imId);
        }
    }

    /**
     * Runs on the handler's thread once WeakHandler confirms the activity is still reachable.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 769: {
                finish();
                CommonUtils.showToast(R.string.sendok);
                // obj is cast to int only after the null check. The listener fires for 200 or 444,
                // and only when one is registered.
                if (null != msg.obj && (((int) msg.obj == 200 || (int) msg.obj == 444) && addFriendListener != null)) {
                    addFriendListener.onFinish();
                }
                isClick = true;
            }
            break;
            case 770:
                finish();
                CommonUtils.showToast(R.string.chat_send_fail);
                isClick = true;
                break;
            case 776:
                verifyCodeBody.setVisibility(View.VISIBLE);
                // Making the area visible switches the forward click to check and attach the typed
                // code.
                verifyResponse = (VerifyResponse) msg.obj;
                break;
            case 18:
                // 更新图片
                String verfiyUrl = (String) msg.obj;
                // Reloads only when the URL equals the pending request's verifyUrl, so an image
                // from another request is ignored.
                if (null != SystemMessageLogic.pendingVerifyResponse && SystemMessageLogic.pendingVerifyResponse.verifyUrl.equals(verfiyUrl)) {
                    // Reads a fixed file path. A failed decode returns null, which clears the
                    // image view.
                    Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
                    verifyVodeimg.setImageBitmap(bitmap);
                }
                break;
            case 97:
                //验证码错误 重新输入
                inputError.setVisibility(View.VISIBLE);
                // Shows the error line, repeats requestAddFriend as on start, and re-enables
                // sending.
                SystemMessageLogic.getInstance().requestAddFriend(imId);
                isClick = true;
                break;
            case 777:
                // Stores the response even when no captcha is needed, so sendAddCommand has the
                // VerifyResponse it requires.
                verifyResponse = (VerifyResponse) msg.obj;
                verifyCodeBody.setVisibility(View.GONE);
                break;
            case 12304:
                finish();
                CommonUtils.showToast(R.string.prohibit_add_friend);
                isClick = true;
                break;
            case 12305:
                finish();
                CommonUtils.showToast(R.string.forbid_add_friend);
                isClick = true;
                break;
            case 12561: {
                finish();
                CommonUtils.showToast(R.string.blacked_add_friend);
                isClick = true;
                break;
            }
            case 12562: {
                // 移出黑名单成功后再发送添加命令
                if (msg.arg1 == 1) {
                    sendAddCommand();
                } else {
                    finish();
                    CommonUtils.showToast(R.string.remove_from_black_fail);
                    isClick = true;
                }
                break;
            }
            default:
                break;

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int scrollId) {
        // Only fling id 4 finishes the screen.
        switch (scrollId) {
            case 4:
                this.finish();
                break;
            default:
                break;
        }

    }

    private static class WeakHandler extends Handler {
        /**
         * The only link back to the activity. Once it has been collected, messages are dropped.
         */
        private final WeakReference<SendValidateMsg> activityRef;

        WeakHandler(SendValidateMsg activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SendValidateMsg sendValidateMsg = activityRef.get();
            // Skips both the base handling and the dispatch when the activity is gone.
            if (null != sendValidateMsg) {
                super.handleMessage(msg);
                sendValidateMsg.handleMessage(msg);
            }
        }
    }
}
