/*
 * Shows a received lucky-money envelope and sends the user's request to open it to a
 * LuckyMoneyOpenPresenter, acting as that presenter's view. onCreateView binds the widgets and
 * reads either a try-open event or an open event from the arguments. onActivityCreated then
 * initializes the presenter with the activity. The presenter can read the stored event through the
 * getters and drive the screen through setLoading, showSenderInfo, setDetailVisible and
 * showDetail. onPrepare plays a one-time scale pulse on the envelope, guarded by hasStart, and
 * showDetail hands off to the linked detail fragment in the host activity.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyOpenEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.CircleImageView;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * fragment：红包
 */

public class LuckyMoneyEnvelopeFragment extends BaseDetailFragment
        implements LuckyMoneyOpenPresenter.LuckyMoneyOpenView {

    //环形头像
    private CircleImageView senderHeader;
    //发红包的人
    private TextView senderName;
    //描述
    private TextView descView;
    //看手气的总红包
    private TextView luckyMoneyDetailButton;
    //红包布局
    private RelativeLayout envelopeContainer;
    //加载中布局
    private FrameLayout loadingContainer;
    //动画是否已开始
    private boolean hasStart = false;
    //尝试打开红包事件
    LuckyMoneyTryOpenEvent tryOpenEvent = null;
    //打开红包事件
    LuckyMoneyOpenEvent openEvent = null;

    /**
     * 创建presenter对象
     *
     * @return presenter
     */
    public BasePresenter createBasePresenter() {
        return createPresenter();
    }

    /**
     * 创建presenter对象
     *
     * @return presenter
     */
    public LuckyMoneyOpenPresenter createPresenter() {
        return new LuckyMoneyOpenPresenter();
    }

    /**
     * 获取当前view接口
     *
     * @return view
     */
    public LuckyMoneyOpenPresenter.LuckyMoneyOpenView getOpenView() {
        return this;
    }

    /**
     * 返回键处理
     *
     * @return isHandled
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * 滑动手势处理
     */
    @Override
    protected void checkFling(int direction) {
        // Only a fling reported with direction 4 is acted on. It goes back through the activity,
        // then replaces the transition with the act_finish_in_from_left and
        // act_finish_out_to_right animations. Other directions are ignored, and nothing happens
        // once the fragment is detached from its activity.
        if (direction == 4) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
                activity.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
        }
    }

    /**
     * 准备动画
     */
    @Override
    public void onPrepare() {
        // hasStart makes the pulse run at most once per fragment instance, and onCreate resets it.
        // Both axes go 0.96 → 1.02 → 1.0 together over the same 200 ms, so the envelope starts
        // slightly smaller, overshoots a little and settles at its normal size.
        if (!hasStart) {
            int duration = 200;
            //红包外层布局放大缩小
            ObjectAnimator x = ObjectAnimator.ofFloat(envelopeContainer, "scaleX", 0.96f, 1.02f, 1.0f).setDuration(duration);
            ObjectAnimator y = ObjectAnimator.ofFloat(envelopeContainer, "scaleY", 0.96f, 1.02f, 1.0f).setDuration(duration);
            AnimatorSet set = new AnimatorSet();
            set.play(x).with(y);
            set.start();
            hasStart = true;
        }
    }

    @Override
    public BaseView getView2() {
        return getOpenView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting the flag here lets a newly created fragment play the entry pulse again in
        // onPrepare.
        hasStart = false;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The status-bar setup is given the id of the loading container in this layout, after the
        // base class's own view setup has run.
        StatusBarUtil.setupStatusBar(getActivity(), R.id.container_loading, false);
    }

    /**
     * 创建view
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState savedInstanceState
     * @return rootView
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager attaches the returned root itself.
        View root = inflater.inflate(R.layout.lucky_money_envelope, container, false);
        ImageButton closeBtn = (ImageButton) root.findViewById(R.id.close_btn);
        senderHeader = (CircleImageView) root.findViewById(R.id.sender_header);
        senderName = (TextView) root.findViewById(R.id.sender_name);
        descView = (TextView) root.findViewById(R.id.desc);
        luckyMoneyDetailButton = (TextView) root.findViewById(R.id.lucky_money_detail);
        loadingContainer = (FrameLayout) root.findViewById(R.id.container_loading);
        envelopeContainer = (RelativeLayout) root.findViewById(R.id.container_envelope);
        // Tapping the envelope area finishes the host activity, the same as the close button. Both
        // listeners check for a null activity, since a click can arrive after the fragment is
        // detached.
        envelopeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        luckyMoneyDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A try-open event takes precedence over an open event, and both lead to
                // openLuckyMoney with that event's money id. With neither stored, the tap does
                // nothing.
                if (tryOpenEvent != null) {
                    String moneyId = tryOpenEvent.getMoneyId();
                    ((LuckyMoneyOpenPresenter) getPresenter()).openLuckyMoney(moneyId);
                } else if (openEvent != null) {
                    String moneyId = openEvent.getMoneyId();
                    ((LuckyMoneyOpenPresenter) getPresenter()).openLuckyMoney(moneyId);
                }
            }
        });
        // Arguments may be absent or hold some other Parcelable under parcelable_key. In that case
        // both event fields stay null and the detail tap has no effect.
        Bundle bundle = getArguments();
        Parcelable data = null;
        if (bundle != null) {
            data = bundle.getParcelable("parcelable_key");
        }
        if (data instanceof LuckyMoneyTryOpenEvent) {
            tryOpenEvent = (LuckyMoneyTryOpenEvent) data;
        } else if (data instanceof LuckyMoneyOpenEvent) {
            openEvent = (LuckyMoneyOpenEvent) data;
        }
        return root;
    }

    /**
     * 设置详情入口，为true时隐藏
     *
     * @param visible visible
     */
    @Override
    public void setDetailVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of the
        // envelope content does not shift.
        if (visible) {
            luckyMoneyDetailButton.setVisibility(View.INVISIBLE);
        } else {
            luckyMoneyDetailButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 展示发信息者信息
     *
     * @param uid        uid
     * @param headerMd5  头像md5
     * @param senderName 发消息者名称
     * @param desc       描述
     */
    @Override
    public void showSenderInfo(long uid, String headerMd5, String senderName, String desc) {
        // With a blank md5 no load starts, so the avatar view keeps whatever image it already has.
        // Name and description are set in every case.
        if (StringUtil.isNotBlank(headerMd5)) {
            ImageLoader2.getInstance().loadImage(headerMd5, R.drawable.default_headicon_online, senderHeader, uid, true,
                    "EnvelopeFragment");
        }
        this.senderName.setText(senderName);
        descView.setText(desc);
    }

    /**
     * 获取事件类
     *
     * @return 红包事件
     */
    @Override
    public LuckyMoneyTryOpenEvent getTryOpenEvent() {
        return tryOpenEvent;
    }

    @Override
    public LuckyMoneyOpenEvent getOpenEvent() {
        return openEvent;
    }

    /**
     * The cast assumes getPresenter returns the LuckyMoneyOpenPresenter built by createPresenter.
     * The presenter is initialized with the activity before the base class's onActivityCreated
     * runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        ((LuckyMoneyOpenPresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 设置加载中界面
     *
     * @param isLoading 是否是加载界面
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 展示详情
     *
     * @param event 事件
     */
    @Override
    public void showDetail(LuckyMoneyDetailsEvent event) {
        // The cast assumes the host is a LuckyMoneyActivity. The switch happens only while the
        // envelope is still the top fragment, so a detail result that arrives after the user has
        // moved on does not replace the screen now on top.
        LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
        if (activity != null && activity.getTopFragment() == LuckyMoneyActivity.ENVELOPE_FRAGMENT) {
            activity.changeFragment(LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT, event);
        }
    }
}
