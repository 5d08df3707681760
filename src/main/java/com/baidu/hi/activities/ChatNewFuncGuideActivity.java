/*
 * Shows a full-screen guide image and closes on a tap. showGuide starts it with a drawable id
 * extra. When that id is present, initParam hides the quit button, shows the image aligned to the
 * bottom and makes a tap on it close the screen. Without it, the layout's own content and quit
 * button remain.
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
 * 聊天内部新功能引导Activity
 */
public class ChatNewFuncGuideActivity extends BaseActivity {
    private static final String KEY_SHOW_IMAGE = "KEY_SHOW_IMAGE";
    private ImageView imageView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_new_func_guide;
    }

    @Override
    protected void initView(Context self) {
        imageView = (ImageView) findViewById(R.id.guide_imageview);
    }

    @Override
    protected void initParam(Context self) {
        // -1 marks that no image id was passed.
        int imageResId = getIntent().getIntExtra(KEY_SHOW_IMAGE, -1);
        if (imageResId != -1) {
            findViewById(R.id.guide_quit_button).setVisibility(View.GONE);
            imageView.setImageResource(imageResId);
            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            // The bottom rule applies only when the image sits in a RelativeLayout.
            if (imageParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) imageParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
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
    protected void initListener(Context self) {
        // Attached even when initParam has hidden the button.
        findViewById(R.id.guide_quit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void showGuide(Context context, int drawableId) {
        Intent intent = new Intent(context, ChatNewFuncGuideActivity.class);
        intent.putExtra(KEY_SHOW_IMAGE, drawableId);
        context.startActivity(intent);
    }
}
