/*
 * Full-screen medal detail pager. The intent carries a JSON array of medals under "medals", the
 * starting page under "medals_current_item" and optional encoded image bytes under "bitmap".
 * initView finds the views and sets the background from the bytes before initParam parses the list
 * into a MedalsPagerAdapter, and the close button finishes the activity.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.MedalsPagerAdapter;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.MedalsDetailIndicatorView;

import java.util.List;

/**
 * 勋章
 */
public class MedalsData extends BaseActivity {
    private static final String TAG = "MedalsData";
    private RelativeLayout medalsDetailLayout;
    private ImageView medalsDetailDialogClose;
    private ViewPager duMedalsDetailViewPager;
    private MedalsDetailIndicatorView medalsDetailIndicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.medals_detail_dialog_layout;
    }

    @Override
    protected void initView(Context context) {
        medalsDetailLayout = (RelativeLayout) findViewById(R.id.medals_detail_layout);
        medalsDetailDialogClose = (ImageView) findViewById(R.id.medals_detail_dialog_close);
        duMedalsDetailViewPager = (ViewPager) findViewById(R.id.medals_detail_dialog_viewpager);
        medalsDetailIndicatorView = (MedalsDetailIndicatorView) findViewById(R.id.medals_detail_dialog_indicator);
        initBlurBackground();
    }

    @Override
    protected void initParam(Context context) {
        String medalsData = getIntent().getStringExtra("medals");
        // Defaults to the first page when the extra is absent.
        int medalsShowPosition = getIntent().getIntExtra("medals_current_item", 0);
        List<MedalsEntity> medalsDetailList = JSON.parseArray(medalsData, MedalsEntity.class);
        MedalsPagerAdapter pagerAdapter = new MedalsPagerAdapter(this, medalsDetailList);
        duMedalsDetailViewPager.setAdapter(pagerAdapter);
        duMedalsDetailViewPager.setCurrentItem(medalsShowPosition);
        // The indicator is bound after the adapter and the position are set, so it starts on the
        // chosen page.
        medalsDetailIndicatorView.setViewPager(duMedalsDetailViewPager);
        // The indicator appears only with two or more medals; a single page has nothing to switch
        // to.
        if (medalsDetailList.size() > 1) {
            medalsDetailIndicatorView.setVisibility(View.VISIBLE);
        } else {
            medalsDetailIndicatorView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Handler initHandler() {
        // No handler, because this screen posts no messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        medalsDetailDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void initBlurBackground() {
        // The background is optional: without extras or "bitmap" bytes, the layout keeps its own
        // background.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            try {
                byte[] bis = extras.getByteArray("bitmap");
                if (bis != null) {
                    // Any NullPointerException from this decode and set is caught and only logged.
                    Bitmap bmp = BitmapFactory.decodeByteArray(bis, 0, bis.length);
                    medalsDetailLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
                }
            } catch (NullPointerException e) {
                LogUtil.e(TAG, "initBlurBackground::" + e);
            }
        }

    }

}
