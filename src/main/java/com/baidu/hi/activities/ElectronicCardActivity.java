/*
 * Shows the signed-in user's card (name, avatar and a looping intro video) with a clock that ticks
 * each second and the device's NFC state, and lets the user add a desktop shortcut. onStart first
 * sorts the NFC adapter into mNfcType. It then uses that value to set up the video, the clock, the
 * tip text, the scene list and the layout sizes. onResume and the bus event authChanged switch
 * between the has-power and no-power views based on the user's corp id and auth flag. onStop halts
 * the video and the clock that onStart began, and onStart reads the view fields that initView
 * looks up.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.CardSceneAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.entity.SceneItem;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ShortCutUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.widget.FullyGridLayoutManager;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 电子名片页面
 */
public class ElectronicCardActivity extends BaseActivity {
    private static final String TAG = "ElectronicCardActivity";

    private NaviBar mNaviBar;
    private RecyclerView mRecycleScene;
    private TextView mTime;
    private TextView mName;
    private ImageView mHeadImg;
    private VideoView mCardInfoGif;
    private TextView mNfcTips;
    /**
     * Scene entries handed to CardSceneAdapter; rebuilt from scratch on each onStart that finds
     * NFC enabled.
     */
    private List<SceneItem> mElectronicEntity;
    private View mCardContent;
    /**
     * Runs the 100 ms background fade and the self-reposting clock task; only the clock is posted
     * under UPDATE_TIME_TOKEN, so onStop can cancel it by that token.
     */
    private Handler handler = new Handler();
    private static final String UPDATE_TIME_TOKEN = "update_time_token";
    /**
     * Holds one of the three NFC_ constants below; onStart sets it before anything reads it.
     */
    private int mNfcType;
    private static final int NFC_DISABLED = 0;
    private static final int NFC_NOT_OPEN = 1;
    private static final int NFC_ENABLE = 2;
    /**
     * A one-column grid, so the scene items stack vertically.
     */
    private static final int SPAN_COUNT = 1;
    private View mNoPower;
    private View mHasPower;
    private View mCardInfo;
    private TextView mNfcNotification;

    /**
     * Bus callback for auth changes, live from onCreate's register until onDestroy's unregister.
     * For a corp-1 user who is not authed, it asks EappLogic to check auth and shows the no-power
     * view. An authed corp-1 user gets the has-power view, even when card info is missing; in that
     * case the name, avatar and video are left unchanged.
     */
    @Subscribe
    //使用者权限发生变化
    public void authChanged(AuthedChangeEvent event) {
        UserAccount currentUser = AccountUtil.getInstance().getNowUser();
        if(currentUser!=null) {
            LogUtil.D(TAG, "---LOGIN_ALL_FINISH--"+currentUser.getCorpId() +"  "+currentUser.isAuthed());
        }
        if(currentUser!=null && currentUser.getCorpId() == 1 && !currentUser.isAuthed()){
            EappLogic.getInstance().checkAuth(this);
        }
        if(currentUser!=null && currentUser.getCorpId() == 1 && currentUser.isAuthed()){
            mHasPower.setVisibility(View.VISIBLE);
            mNoPower.setVisibility(View.GONE);
            if(currentUser.getCardInfo() == null){
                return;
            }
            mName.setText(currentUser.getCardInfo().getName());
            // The avatar URL is CARD_AVATAR_URL with the card's avatar value as the name query
            // parameter, and electronic_card_head_img is passed as the resource id.
            ImageLoaderManager.getInstance().displayEappWithResId(Constant.CARD_AVATAR_URL+ "?name="+currentUser.getCardInfo().getCardAvatar(),mHeadImg, R.drawable.electronic_card_head_img);
            // Checking isPlaying keeps a video that is already running from being started again.
            if(!mCardInfoGif.isPlaying()) {
                mCardInfoGif.start();
            }
        }else{
            mHasPower.setVisibility(View.GONE);
            mNoPower.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and not in onStart, so the subscription spans stop/start cycles and ends
        // only in onDestroy.
        HiApplication.getBus().register(this);
        // A launch marked fromLogin skips the auth check; any other launch by an unauthed corp-1
        // user triggers checkAuth.
        if(!getIntent().getBooleanExtra("fromLogin",false)){
            UserAccount currentUser = AccountUtil.getInstance().getNowUser();
            if(currentUser!=null && currentUser.getCorpId() == 1 && !currentUser.isAuthed()){
                EappLogic.getInstance().checkAuth(this);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_electronic_card;
    }

    @Override
    protected void onStart() {
        // getDefaultAdapter returns null when the device has no NFC hardware (NFC_DISABLED); an
        // adapter that is present but switched off gives NFC_NOT_OPEN.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter == null){
            mNfcType = NFC_DISABLED;
        }else{
            if(!nfcAdapter.isEnabled()){
                mNfcType = NFC_NOT_OPEN;
            }else{
                mNfcType = NFC_ENABLE;
            }
        }
        super.onStart();
        // android.resource URI for the raw electronic_card video inside this app's package.
        String backs = "android.resource://" + getPackageName() + "/" + R.raw.electronic_card;
        // The white background hides the view until the first frame renders; the info listener
        // below clears it to transparent.
        mCardInfoGif.setBackgroundColor(Color.WHITE);
        mCardInfoGif.setVideoPath(backs);
        // Restarting on completion makes the video loop for as long as the activity is started.
        mCardInfoGif.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mCardInfoGif.start();
            }
        });
        mCardInfoGif.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The info listener is set only once the video is prepared, so it reacts to events
                // from that playback.
                mCardInfoGif.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // On the first rendered frame, the background fade waits 100 ms; returning
                        // true marks every info event as handled.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCardInfoGif.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }, 100);
                        }
                        return true;
                    }
                });
            }
        });
        UserAccount currentUser = AccountUtil.getInstance().getNowUser();
        // The same card fill as in authChanged, but it needs all four conditions; the view
        // visibility is left to onResume.
        if(currentUser!=null && currentUser.isAuthed()&&
                currentUser.getCorpId() == 1 && currentUser.getCardInfo() != null){
            mName.setText(currentUser.getCardInfo().getName());
            ImageLoaderManager.getInstance().displayEappWithResId(Constant.CARD_AVATAR_URL+ "?name="+currentUser.getCardInfo().getCardAvatar(),mHeadImg, R.drawable.electronic_card_head_img);
            if(!mCardInfoGif.isPlaying()) {
                mCardInfoGif.start();
            }
        }
        // The first tick runs at the current uptime, and each tick reposts itself 1000 ms later
        // under the token, showing month.day and 24-hour time down to seconds.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat format = new SimpleDateFormat("MM.dd HH:mm:ss", Locale.getDefault());
                mTime.setText(format.format(new Date()));
                handler.postAtTime(this, UPDATE_TIME_TOKEN, SystemClock.uptimeMillis() + 1000);
            }
        }, UPDATE_TIME_TOKEN, SystemClock.uptimeMillis());
        // Resets the tips, drawables and adapter first, so a restart that finds NFC off does not
        // keep content from an earlier start when NFC was on.
        mNfcTips.setVisibility(View.GONE);
        mNfcNotification.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mRecycleScene.setAdapter(null);
        // Only NFC_ENABLE shows the tips and the scene list; the other two states just set the
        // notification text.
        if(NFC_NOT_OPEN == mNfcType){
            mNfcNotification.setText(R.string.nfc_not_open);
        }else if(mNfcType == NFC_DISABLED){
            mNfcNotification.setText(R.string.nfc_disabled);
        }else{
            mNfcTips.setVisibility(View.VISIBLE);
            String tips1 = ElectronicCardActivity.this.getString(R.string.nfc_tips1) + "\n";
            String tips2 = ElectronicCardActivity.this.getString(R.string.nfc_tips2);
            // Two styled lines: span1 covers tips1 together with its newline, and span2 covers the
            // rest. For example, if tips1 has 12 chars, span1 covers 0–12 and span2 runs from 12
            // to the end.
            SpannableString nfcTipsStr = new SpannableString(tips1 + tips2);
            TextAppearanceSpan span1 = new TextAppearanceSpan(this, R.style.electronic_card_text1);
            TextAppearanceSpan span2 = new TextAppearanceSpan(this, R.style.electronic_card_text2);
            nfcTipsStr.setSpan(span1,0,tips1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nfcTipsStr.setSpan(span2,tips1.length(),nfcTipsStr.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNfcTips.setText(nfcTipsStr);
            mNfcNotification.setText(R.string.support_scene);
            mNfcNotification.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.left_unread_line, 0, R.drawable.right_unread_line, 0);
            // Two fixed entries: the hibox scene and a closing "more" item.
            mElectronicEntity = new ArrayList<>();
            SceneItem sceneItem = new SceneItem();
            sceneItem.setIcon(R.drawable.hibox_logo);
            sceneItem.setName(getString(R.string.nfc_hibox));
            mElectronicEntity.add(sceneItem);
            SceneItem sceneItem2 = new SceneItem();
            sceneItem2.setIcon(R.drawable.nfc_end);
            sceneItem2.setName(getString(R.string.nfc_more));
            mElectronicEntity.add(sceneItem2);
            // Fixed size and no nested scrolling, so the list lays out in full inside its parent.
            mRecycleScene.setHasFixedSize(true);
            mRecycleScene.setNestedScrollingEnabled(false);
            mRecycleScene.setAdapter(new CardSceneAdapter(this, mElectronicEntity));
            mRecycleScene.setLayoutManager(new FullyGridLayoutManager(this, SPAN_COUNT));
        }
        FrameLayout.LayoutParams cardContentLayoutParams;
        // With NFC on, the content wraps its height, and the card info sits above nfc_tips with a
        // negative bottom margin of px_15, so it overlaps the tips by that amount.
        if(mNfcType == NFC_ENABLE){
            cardContentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams)mCardInfo.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.nfc_tips);
            ((RelativeLayout.LayoutParams)mCardInfo.getLayoutParams()).setMargins(0,0,0,- (int)getResources().getDimension(R.dimen.px_15));
        }else{
            // Without NFC, the content height is screen height minus h_6 minus the status bar. For
            // example, 1920 − 144 − 72 = 1704 px. The ABOVE rule is removed, and the card info
            // gets a top margin of m_7 instead.
            cardContentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(CommonUtils.getScreenHeight(this) - getResources().getDimension(R.dimen.h_6) - com.baidu.hi.kpswitch.util.StatusBarHeightUtil.getStatusBarHeight(this)));
            ((RelativeLayout.LayoutParams)mCardInfo.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
            ((RelativeLayout.LayoutParams)mCardInfo.getLayoutParams()).setMargins(0,(int)getResources().getDimension(R.dimen.m_7),0,0);
        }
        // measure(0,0) uses UNSPECIFIED specs to get a height before layout. The top margin then
        // puts the notification's bottom at the same height as above: for example, 1704 − 60 =
        // 1644 px.
        mNfcNotification.measure(0,0);
        ((RelativeLayout.LayoutParams)mNfcNotification.getLayoutParams()).setMargins(0,(int)(CommonUtils.getScreenHeight(this) - getResources().getDimension(R.dimen.h_6) - com.baidu.hi.kpswitch.util.StatusBarHeightUtil.getStatusBarHeight(this) - mNfcNotification.getMeasuredHeight()),0,0);
        mCardContent.setLayoutParams(cardContentLayoutParams);

        // The shortcut entry sets isDeskTop, which hides the forward button that offers "add to
        // desktop".
        boolean isDeskTop = getIntent().getBooleanExtra("isDeskTop", false);
        if(isDeskTop){
            mNaviBar.setForwardVisibility(View.GONE);
        }else{
            mNaviBar.setForwardVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because && binds tighter than ||, a null user alone is enough to finish. Otherwise it
        // needs corp 1, not authed and no fromLogin extra; this check runs only when
        // getSecondActivity() is this class.
        if(BaseActivity.getSecondActivity() instanceof  ElectronicCardActivity){
            UserAccount currentUser = AccountUtil.getInstance().getNowUser();
            if(currentUser!=null) {
                LogUtil.d(TAG, "isBaiduer:" + currentUser.getCorpId() + "  corp:" + currentUser.isAuthed() + "   form:" + getIntent().getBooleanExtra("fromLogin", false));
            }
            if(currentUser==null || currentUser.getCorpId() == 1 &&
                    !currentUser.isAuthed() && !getIntent().getBooleanExtra("fromLogin",false)){
                super.onRestart();
                finish();
                return;
            }
        }

        // fromLogin counts for the first resume only; later resumes apply the auth check above.
        getIntent().removeExtra("fromLogin");

        UserAccount currentUser = AccountUtil.getInstance().getNowUser();

        // Uses the same visibility rule as authChanged, so returning to the page reflects the
        // current auth state.
        if(currentUser!=null && currentUser.getCorpId() == 1 && currentUser.isAuthed()){
            mHasPower.setVisibility(View.VISIBLE);
            mNoPower.setVisibility(View.GONE);
        }else{
            mHasPower.setVisibility(View.GONE);
            mNoPower.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping playback here means onStart must set the video path again, which it does on
        // every start.
        mCardInfoGif.stopPlayback();
        handler.removeCallbacksAndMessages(UPDATE_TIME_TOKEN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() current, so the next onStart and onResume read isDeskTop and fromLogin
        // from the newest launch.
        setIntent(intent);
    }

    @Override
    protected void initView(Context context) {
        mNfcNotification = (TextView) findViewById(R.id.nfc_notification);
        mCardContent = findViewById(R.id.card_content);
        mNaviBar = (NaviBar)findViewById(R.id.navibar_layout);
        mRecycleScene = (RecyclerView)findViewById(R.id.recycle_scene);
        mTime = (TextView)findViewById(R.id.time);
        mName = (TextView) findViewById(R.id.name);
        mHeadImg = (ImageView) findViewById(R.id.head_img);
        mNfcTips = (TextView) findViewById(R.id.nfc_tips);
        mNoPower = findViewById(R.id.no_power);
        mHasPower = findViewById(R.id.has_power);
        mCardInfoGif = (VideoView) findViewById(R.id.card_info_gif);
        mCardInfo = findViewById(R.id.card_info);
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getBus().unregister(this);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        // The forward button opens a one-item menu. Tapping it reports menu click 11 and asks
        // ShortCutUtil to add a desktop shortcut to ElectronicCardShortCutActivity; the info
        // dialog appears only when that call returns true.
        mNaviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupManager.getInstance().showPopupMenu(R.id.navibar_layout, v, ElectronicCardActivity.this, new String[]{ElectronicCardActivity.this.getString(R.string.add_to_desktop)},new int[]{R.drawable.electronic_card_short_cut},new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        BusinessReport.reportMenuClick(11);
                        if(ShortCutUtil.addShortCut(ElectronicCardActivity.this,ElectronicCardShortCutActivity.class, R.string.baidu_card,R.string.short_cut_existence, R.drawable.electronice_card_short_cut_desktop)) {
                            DialogLogic.getInstance().showTopDialogCancelable(null, ElectronicCardActivity.this.getString(R.string.short_cut_info),
                                    ElectronicCardActivity.this.getString(R.string.button_know), null, false);
                        }
                    }
                });
            }
        });
    }
}
