/*
 * Runs the screen that asks to join the group given by the "imId" extra, with an optional captcha
 * and a free-text message. On start it calls requestJoinGroup, and the replies come back as
 * Messages on the inner handler. Code 776 shows the captcha area and stores a VerifyResponse, 777
 * stores one and hides the area, and 18 reloads the captcha image. The other handled codes finish
 * the screen with a toast. The forward button checks the captcha, copies it into the stored
 * VerifyResponse and calls sendFriendRequestNotify. The click listeners and the handler share
 * verifyResponse and isClick, which blocks a second send until a reply resets it.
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
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.NaviBar;

public class SendGroupValidateMsg extends BaseActivity {

    private static final String TAG = "SendGroupValidateMsg";

    EditText validateMsg;
    TextView msgCount;
    ImageView verifyVodeimg;
    TextView inputError;
    // 验证码
    EditText verifyCode;
    /**
     * Trimmed captcha text, read by the forward button only while the captcha area is not GONE.
     */
    String code;
    // 验证码返回结果集
    VerifyResponse verifyResponse;
    // 验证码所在布局
    RelativeLayout verifyCodeBody;

    private NaviBar naviBar;
    private TextView friendName;

    // 群名称
    private String name;
    // 群id
    long imId;

    /**
     * Send guard. The forward click clears it when it starts a send. It is set back to true by
     * each terminal reply, by a captcha error (97), or at once when no VerifyResponse exists yet.
     */
    boolean isClick = true;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every terminal code runs the same steps: finish the screen, show the matching toast,
            // and re-enable sending.
            switch (msg.what) {
                case 12310: {
                    finish();
                    CommonUtils.showToast(R.string.join_group_response_waitagree);
                    isClick = true;
                }
                break;
                case 12309: {
                    finish();
                    CommonUtils.showToast(R.string.sendok);
                    isClick = true;
                }
                break;

                case 776:
                    verifyCodeBody.setVisibility(View.VISIBLE);
                    // The area must be visible so the forward click reads and checks verifyCode.
                    // The object is kept so the typed code can be attached to it before sending.
                    verifyResponse = (VerifyResponse)msg.obj;
                    break;
                case 777:
                    // A 777 reply still provides a VerifyResponse, so sending works without a
                    // captcha. Hiding the area makes the forward click skip the code checks.
                    verifyResponse = (VerifyResponse)msg.obj;
                    verifyCodeBody.setVisibility(View.GONE);
                    break;
                case 18:
                    // 更新图片
                    String verfiyUrl = (String)msg.obj;
                    // The image is reloaded only when the URL equals the pending request's
                    // verifyUrl, so an image for another request is ignored. The null check guards
                    // the dereference.
                    if (null != SystemMessageLogic.pendingVerifyResponse && SystemMessageLogic.pendingVerifyResponse.verifyUrl.equals(verfiyUrl)) {
                        // The image is read from a fixed file path. If decoding fails, decodeFile
                        // returns null and setImageBitmap clears the view.
                        Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
                        verifyVodeimg.setImageBitmap(bitmap);
                    }
                    break;
                case 97:
                    //验证码错误 重新输入
                    inputError.setVisibility(View.VISIBLE);
                    // Shows the error line and repeats requestJoinGroup, the same call made on
                    // start and by the image click, then re-enables sending.
                    SystemMessageLogic.getInstance().requestJoinGroup(imId);
                    isClick = true;
                    break;
                case 12320:
                    finish();
                    CommonUtils.showToast(R.string.join_group_response_repeatop);
                    isClick = true;
                    break;
                case 12312:
                    finish();
                    CommonUtils.showToast(R.string.join_group_response_blocked);
                    isClick = true;
                    break;
                case 12321:
                    finish();
                    CommonUtils.showToast(R.string.join_group_response_rejected);
                    isClick = true;
                    break;
                case 12311:
                    finish();
                    CommonUtils.showToast(R.string.join_group_response_listovnum);
                    isClick = true;
                    break;
                case 12313:
                    finish();
                    CommonUtils.showToast(R.string.join_group_response_ovnum);
                    isClick = true;
                    break;
                case 770:
                    //发送失败
                    finish();
                    CommonUtils.showToast(R.string.chat_send_fail);
                    isClick = true;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.send_validate_msg;
    }

    @Override
    protected void initView(Context context) {
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        // imId falls back to 0 when the extra is missing. The join request goes out as soon as
        // imId is known, before any view lookup.
        imId = intent.getLongExtra("imId", 0);
        SystemMessageLogic.getInstance().requestJoinGroup(imId);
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
        //群名称
        friendName = (TextView) findViewById(R.id.name);
        //验证码部分
        verifyCodeBody = (RelativeLayout) findViewById(R.id.dialog_middle);
    }

    @Override
    protected void initParam(Context context) {
        String msg1 = context.getResources().getString(R.string.join_group_msg1);
        String msg2 = context.getResources().getString(R.string.join_group_msg2);

        // Highlights the group name when it is non-empty, otherwise the numeric id. For example,
        // if msg1 has length 4 and the name is "abc", characters 4 to 6 are colored.
        if (name != null && name.length() > 0) {
            setTextColor(friendName, msg1 + name + msg2, name, msg1.length());
        } else {
            setTextColor(friendName, msg1 + imId + msg2, String.valueOf(imId), msg1.length());
        }
    }

    /**
     * 改变字体颜色
     */
    private void setTextColor(TextView textView, String allmsg, String spanmsg, int index) {
        // Colors the range from index to index plus the span text's length. EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either edge uncolored.
        SpannableStringBuilder style = new SpannableStringBuilder(allmsg);
        //验证内容改变颜色
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.add_friend_blue_name)), index, index + spanmsg.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(style);
    }

    @Override
    protected Handler initHandler() {
        // Supplies the handler field as this activity's handler, so reply messages reach the
        // switch above.
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        //清空验证内容
        msgCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the counter clears the message, and the watcher below then resets the
                // counter to 60.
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
                // Shows 60 minus the current length. For example, 15 typed characters display 45.
                msgCount.setText("" + (60 - editable.length()));
            }
        });


        //刷新验证码
        verifyVodeimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A refresh needs a connection. Otherwise a network-failure toast appears and no
                // request is made.
                if (NetworkUtil.isConnected()) {
                    SystemMessageLogic.getInstance().requestJoinGroup(imId);
                } else {
                    CommonUtils.showToast(R.string.chat_net_fail);
                }
            }
        });

        //发送验证信息
        naviBar.setTitle(getString(R.string.add_group));
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the click stops here. The check method is also what shows
                // the toast.
                if (!NetworkUtil.checkConnectedWithToast()) {
                    return;
                }
                // 验证验证码
                if (verifyCodeBody.getVisibility() != View.GONE) {
                    // 获取验证码
                    code = verifyCode.getText().toString().trim();
                    // Two checks run in order, each with its own toast and early return: an empty
                    // code first, then a trimmed code shorter than 4 characters.
                    if (code.isEmpty()) {
                        CommonUtils.showToast(R.string.verify_code_not_null);
                        return;
                    }
                    if (code.length() < 4) {
                        CommonUtils.showToast(R.string.verify_code_length_short);
                        return;
                    }
                    if (null != verifyResponse) {
                        // The code travels inside the stored VerifyResponse, which
                        // sendFriendRequestNotify receives below.
                        verifyResponse.verifyCode = code;
                    }
                }
                //防止连续点击两次的bug
                if (isClick) {
                    // Cleared before sending, so a second tap is ignored until a handler reply
                    // sets it back.
                    isClick = false;
                    StatEventReportUtil.reportJoinGroups();
                    // With no 776 or 777 reply yet, nothing is sent, the guard is reset at once,
                    // and a network-failure toast is shown.
                    if (null != verifyResponse) {
                        SystemMessageLogic.getInstance().sendFriendRequestNotify(verifyResponse, imId, validateMsg.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (null != imm) {
                            // Hides the keyboard using verifyCode's window token. Any view in the
                            // window would give the same token.
                            imm.hideSoftInputFromWindow(verifyCode.getWindowToken(), 0);
                        }
                    } else {
                        isClick = true;
                        CommonUtils.showToast(R.string.chat_net_fail);
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int scrollId) {
        // Only fling id 4 closes the screen, and other ids are ignored.
        switch (scrollId) {
            case 4:
                this.finish();
                break;
            default:
                break;
        }

    }

    /**
     * Public with a single View parameter, the signature layout onClick attributes require. Unlike
     * the image listener, it re-requests the captcha without a connection check.
     */
    public void buttonChangeVerifyClick(View v) {
        SystemMessageLogic.getInstance().requestJoinGroup(imId);
    }

}
