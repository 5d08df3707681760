/*
 * Abstract base activity that adds a title bar with a title, a left image button and a right
 * button, plus a blocking loading dialog and hiding of the soft keyboard when a touch reaches the
 * activity itself. setupViews must run once the layout is set and before the title and buttons are
 * used; until then setTitleText and setBtnVisibility do nothing. The listener interfaces it
 * implements get empty bodies here for subclasses to override.
 */
package com.baidu.hi.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.nostra13.universalimageloader.utils.L;

public abstract class TitleBarActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener{

    /**
     * 左侧按钮的点击事件
     */
    private void onLeftBtnClick() {
    };

    /**
     * 右侧按钮的点击事件
     */
    private void onRightBtnClick() {
    };

    /**
     * Binds the title-bar views and routes clicks on both buttons to onClick; it expects title,
     * title_btn_left and title_btn_right in the current layout.
     */
    protected void setupViews() {
        mTitle = (TextView)findViewById(R.id.title);
        mLeftBtn = (ImageView)findViewById(R.id.title_btn_left);
        mRightBtn = (Button)findViewById(R.id.title_btn_right);

        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
    }

    private ImageView mLeftBtn;

    private Button mRightBtn;

    private TextView mTitle;

    private ProgressDialog loadingDialog;

    /*** 按钮的点击事件 */
    @Override
    public void onClick(View v) {
        if (v == mLeftBtn) {
            onLeftBtnClick();
        }

        if (v == mRightBtn) {
            onRightBtnClick();
        }
    }

    /**
     * 设置标题
     */
    public void setTitleText(String str){
        if(mTitle != null){
            mTitle.setText(str);
        }
    }

    /**
     * 设置标题
     */
    public void setTitleText(int strId){
        if(mTitle != null){
            mTitle.setText(strId);
        }
    }

    /**
     * 设置左右按钮可见性
     */
    public void setBtnVisibility(int left, int right) {
        // Takes View visibility constants such as View.GONE or View.VISIBLE; a button that is not
        // bound yet is skipped.
        if (mLeftBtn != null) {
            mLeftBtn.setVisibility(left);
        }

        if (mRightBtn != null) {
            mRightBtn.setVisibility(right);
        }
    }

    protected void showLoading(int msgId) {
        // No dialog is shown once the activity is finishing; the dialog is indeterminate and has
        // no title.
        if (!isFinishing()) {
            loadingDialog = ProgressDialog.show(this, null, getString(msgId), true);
        }
    }

    protected void hideLoading() {
        // A dialog still showing is dismissed here, even while the activity is finishing. Any
        // throwable from dismiss is logged and swallowed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Throwable t) {
                L.e(t);
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View arg0, boolean arg1) {

    }

    /**
     * Returns false, so touches passed to this listener are never consumed.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return false;
    }

    /**
     * Runs only for touches no view consumed: an ACTION_DOWN here hides the keyboard of the
     * focused view, so tapping outside an input ends editing. The event then goes on to the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((null != imm) && (event.getAction() == MotionEvent.ACTION_DOWN)  // 触屏不弹出隐藏输入法
                &&  (null != getCurrentFocus()) && (null != getCurrentFocus().getWindowToken())){    // 点击控件之外取消编辑状态
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return super.onTouchEvent(event);
    }
}
