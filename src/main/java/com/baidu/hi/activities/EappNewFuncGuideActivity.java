/*
 * Full-screen guide that shows one image resource passed in the intent and closes when the image
 * is tapped. showGuide is the entry point that packs the resource id into the intent. initParam
 * reads the id back, and when one is present it sets the image, pins it to the top of a
 * RelativeLayout parent and adds the click-to-close listener. With no id, the activity stays open
 * with an empty image view.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

/**
 * 新功能引导界面
 */

public class EappNewFuncGuideActivity extends BaseActivity {

    private ImageView imageView;
    private static final String KEY_SHOW_IMAGE = "KEY_SHOW_IMAGE";
    
    @Override
	protected int getLayoutId() {
		return R.layout.activity_eapp_new_func_guide;
	}

	@Override
	protected void initView(Context context) {
		imageView = (ImageView) findViewById(R.id.guide_imageview);
	}

	@Override
	protected void initParam(Context context) {
		// -1 marks a missing extra; in that case no image is set and no tap handler is attached.
		int imgId = getIntent().getIntExtra(KEY_SHOW_IMAGE, -1);
		if (imgId != -1) {
			imageView.setImageResource(imgId);
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (params instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected Handler initHandler() {
		return null;
	}

	@Override
	protected void initListener(Context context) {

	}

	/**
	 * 用于显示新功能引导界面
	 * 
	 */
	public static void showGuide(final Context context, int imageID) {
		// The caller's Context starts the activity, so a non-Activity context needs whatever
		// launch flags Android requires of it.
		Intent startIntent = new Intent(context, EappNewFuncGuideActivity.class);
		startIntent.putExtra(KEY_SHOW_IMAGE, imageID);
		context.startActivity(startIntent);
	}

}
