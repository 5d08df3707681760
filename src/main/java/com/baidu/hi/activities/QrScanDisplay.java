/*
 * Shows the decoded scan text read-only and lets the user copy it to the clipboard through the
 * forward button of the navigation bar. initView finds the views, initParam reads the content and
 * code_type extras, and onCreate then fills in the text and the bar. onCreate therefore depends on
 * both having run inside super.onCreate. A code_type of 2 switches the title to the bar-code
 * result string; other values leave the title unchanged.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.NaviBar;

/**
 * 扫描結果顯示
 *
 * @ClassName: QrScanDisplay
 */
public class QrScanDisplay extends BaseActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // qrResultText, navibar, content and codeType are null or 0 here unless initView and
        // initParam have already run.
        qrResultText.setTextColor(Color.DKGRAY);
        qrResultText.setTextSize(18f);
        qrResultText.setText(content);
        navibar.setForwardEnable(true);
        navibar.setForwardVisibility(View.VISIBLE);
        navibar.setForwardTitle(getResources().getString(R.string.qr_diaplay_copy));
        if (codeType == 2) {
            navibar.setTitle(getResources().getString(R.string.title_activity_bar_code_scan_result));
        }
	}

    private NaviBar navibar;
    TextView qrResultText;

	@Override
	protected int getLayoutId() {
		return R.layout.qr_scan_display;
	}

	/**
	 * 初始化view
	 * 
	 * @param mContext
	 */
	@Override
	protected void initView(Context mContext) {
		qrResultText = (TextView) findViewById(R.id.qr_result_text);
		navibar = (NaviBar) findViewById(R.id.navibar_layout);

        TextView hintTextView = (TextView)findViewById(R.id.qr_result_txt_hint);
        // The hint text includes the app name taken from the context.
        hintTextView.setText(getString(R.string.title_activity_qr_code_scan_txt_hint, ApplicationInfoUtil.getAppName(mContext)));
	}

	/**
	 * 初始化参数
	 * 
	 * @param mContext
	 */
	@Override
	protected void initParam(Context mContext) {

        // May be null when the extra is missing. The text then shows empty, and the copy button
        // does nothing.
        content = getIntent().getStringExtra("content");
        // Defaults to 0 when the extra is absent, which keeps the default title.
        codeType = getIntent().getIntExtra("code_type", 0);
		
	}

	/**
	 * handler
	 * 
	 */
	@Override
	protected Handler initHandler() {
		return null;
	}

	/**
	 * init listener
	 * 
	 * @param mContext
	 */
	@Override
	protected void initListener(Context mContext) {
        navibar.setForwardListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				CharSequence qrStr = qrResultText.getText();
				// Copies the text shown on screen, not the content field, and only when it is
				// non-empty.
				if (qrStr != null && qrStr.length() > 0) {
                    StringUtil.copyToClipboard(QrScanDisplay.this, qrStr);
					Toast.makeText(QrScanDisplay.this,
							R.string.qr_diaplay_copy_success, Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	private String content;
    private int codeType;

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return dispatchTouchProcess(ev);
	}

	@Override
    protected void checkFling(int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

	}
}
