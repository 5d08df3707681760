/*
 * Handles an incoming URI that asks to open an app or a web page. If login is needed, it forwards
 * the same URI to Login with LOGIN_REQUEST_CODE and closes. Otherwise initParam reads the url,
 * appAgentId, groupId and data query parameters into fields, and initListener then hands them to
 * AppOpenLogic. The handler closes the screen when message 16405 arrives.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.AppOpenLogic;
import com.baidu.hi.luckymoney.Loading;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

/**
 * 跳转外链的activity
 */
public class OpenAppActivity extends DialogActivity{

	private static final String TAG = "OpenAppActivity";

	public static final int LOGIN_REQUEST_CODE = 0X11d9;



	/**
	 * Defaults are kept when a query parameter is blank: an empty url, and 0 for the agent and
	 * group ids.
	 */
	private String url = "";

	private int appAgentId = 0;

	private long groupId = 0;

	private String data = "";

	private final Handler mHandler = new OpenAppHandler(this);

	private static class OpenAppHandler extends Handler {

		private final WeakReference<OpenAppActivity> activityRef;

		OpenAppHandler(OpenAppActivity activity){
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			OpenAppActivity activity = activityRef.get();
			if (activity != null){
				activity.handleMessage(msg);
			}
		}
	}

	void handleMessage(Message msg){
		switch (msg.what){
			// Message 16405 hides the loading view before closing.
			case 16405:
				if (loading != null){
					loading.setVisibility(View.GONE);
				}
				finish();
				break;
			default: break;
		}
	}

	private Loading loading;

	@Override
	protected int getLayoutId() {
		return R.layout.open_app_entrance;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
	}

	@Override
	protected void initView(Context context) {
		loading = (Loading) findViewById(R.id.loading);
	}


	@Override
	protected void initParam(Context context) {
		Uri data = getIntent().getData();
		// The URI is attached to the Login intent so that the request can be repeated after login.
		if(LoginLogic.getInstance().needLogin(false)){
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			intent.putExtra("requestCode", LOGIN_REQUEST_CODE);
			intent.setData(data);
			startActivity(intent);
			finish();
		}else{
			try {
				if (data != null) {
					loading.setVisibility(View.VISIBLE);
					if(StringUtil.isNotBlank(data.getQueryParameter("url"))){
						// Only url is URL-decoded as UTF-8; data is stored exactly as
						// getQueryParameter returns it.
						url = URLDecoder.decode(data.getQueryParameter("url"), "utf-8");
					}
					if(StringUtil.isNotBlank(data.getQueryParameter("appAgentId"))){
						// A non-numeric value such as appAgentId=abc throws NumberFormatException,
						// which the catch below logs before finishing.
						appAgentId = Integer.valueOf(data.getQueryParameter("appAgentId"));
					}
					if(StringUtil.isNotBlank(data.getQueryParameter("groupId"))){
						groupId = Long.valueOf(data.getQueryParameter("groupId"));
					}
					this.data = data.getQueryParameter("data");
					LogUtil.d(TAG,"url: "+url+" agentid: "+appAgentId+" groupid: "+groupId+" data: "+this.data);
				}else{
					finish();
				}

			} catch (Exception e) {
				LogUtil.e(TAG, "", e);
				finish();
			}
		}
	}

	@Override
	protected Handler initHandler() {
		return mHandler;
	}

	@Override
	protected void initListener(Context context) {
		// A positive appAgentId opens the app with all parsed fields; 0 or a negative value opens
		// url in a web view.
		if(appAgentId > 0) {
			AppOpenLogic.getInstance().openApp(this, url, appAgentId, groupId, this.data);
		}else{
			AppOpenLogic.getInstance().openInWebView(this,url);
		}
	}

	/**
	 * Every finish call, including those in initParam and handleMessage, is routed to cleanFinish
	 * instead of the platform finish.
	 */
	@Override
	public void finish() {
		cleanFinish();
	}




}
