/*
 * Shows the envelope screen for a "like" lucky money, with the sender's avatar, name and message,
 * a status description and a link to the detail list. The envelope arrives under "parcelable_key"
 * in the arguments as either a LuckyMoneyTryOpenEvent or a LuckyMoneyLikeEvent. The fragment keeps
 * whichever matched and hands it out through the LuckyMoneyLikeView getters, and
 * LuckyMoneyLikePresenter fills the view from it. Tapping the detail link sends a query through
 * the presenter, and a successful answer comes back through showDetail, which switches the host
 * activity to the linked detail fragment. A tap outside the card, the close button or a fling with
 * direction 4 leaves the screen.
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
import com.baidu.hi.luckymoney.logic.LuckyMoneyLikeEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.CircleImageView;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 喜欢领取红包页
 */
public class LuckyMoneyLikeEnvelopeFragment extends BaseDetailFragment implements LuckyMoneyLikePresenter.LuckyMoneyLikeView {

    private CircleImageView senderHeader;
    private TextView senderName;
    private TextView messageText;
    private TextView descText;
    private TextView detailText;
    /**
     * Overlay shown and hidden by setLoading.
     */
    private FrameLayout loadingContainer;

    /**
     * Target of the entry scale animation and the tap area outside the card that finishes the
     * activity.
     */
    private RelativeLayout envelopeContainer;

    /**
     * Makes the entry animation play once per fragment instance; onCreate resets it.
     */
    private boolean hasStart = false;

    /**
     * At most one of these two events is set by onCreateView. Both stay null when the arguments
     * are missing or hold another type, and the detail link then does nothing.
     */
    LuckyMoneyTryOpenEvent tryOpenEvent = null;
    LuckyMoneyLikeEvent likeEvent = null;

    @Override
    public BaseView getView2() {
        // The fragment itself is the view the base class binds to the presenter.
        return asView();
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    public LuckyMoneyLikePresenter newPresenter() {
        return new LuckyMoneyLikePresenter();
    }

    public LuckyMoneyLikePresenter.LuckyMoneyLikeView asView() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Scales the envelope 0.96 → 1.02 → 1.0 on both axes together over 200 ms. envelopeContainer
     * must already be set, so this needs onCreateView to have run.
     */
    @Override
    public void onPrepare() {
        if (!hasStart) {
            ObjectAnimator nxAnimator = ObjectAnimator.ofFloat(envelopeContainer, "scaleX", 0.96f, 1.02f, 1.0f).setDuration(200);
            ObjectAnimator nyAnimator = ObjectAnimator.ofFloat(envelopeContainer, "scaleY", 0.96f, 1.02f, 1.0f).setDuration(200);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(nxAnimator).with(nyAnimator);
            animatorSet.start();

            hasStart = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasStart = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarUtil.setupStatusBar(getActivity(), R.id.container_loading, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lucky_money_like_envelope, container, false);

        // getArguments may be null, and the instanceof checks below then leave both events null.
        Parcelable parcelable = null;
        if (getArguments() != null) {
            parcelable = getArguments().getParcelable("parcelable_key");
        }
        if (parcelable instanceof LuckyMoneyTryOpenEvent) {
            tryOpenEvent = (LuckyMoneyTryOpenEvent)parcelable;
        } else if (parcelable instanceof LuckyMoneyLikeEvent) {
            likeEvent = (LuckyMoneyLikeEvent)parcelable;
        }

        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);

        senderHeader = (CircleImageView) view.findViewById(R.id.sender_header);
        senderName = (TextView)view.findViewById(R.id.sender_name);
        messageText = (TextView) view.findViewById(R.id.txt_message);
        descText = (TextView)view.findViewById(R.id.desc);
        detailText = (TextView)view.findViewById(R.id.lucky_money_detail);

        loadingContainer = (FrameLayout) view.findViewById(R.id.container_loading);

        envelopeContainer = (RelativeLayout)view.findViewById(R.id.container_envelope);
        RelativeLayout envelopeBottom = (RelativeLayout)view.findViewById(R.id.container_envelope_bottom);
        RelativeLayout envelopeTop = (RelativeLayout)view.findViewById(R.id.container_envelope_top);

        // A tap on the container around the card closes the activity. The top and bottom parts
        // have their own empty listeners so taps on the card itself are consumed and do not close
        // it.
        envelopeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        envelopeTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //这里只是防止事件穿透
            }
        });

        envelopeBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //这里只是防止事件穿透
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

        // Uses the moneyId of tryOpenEvent when present, otherwise that of likeEvent. With neither
        // event, the tap does nothing.
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tryOpenEvent != null) {
                    String moneyId = tryOpenEvent.getMoneyId();
                    ((LuckyMoneyLikePresenter) getPresenter()).queryLuckyMoneyDetail(moneyId);
                } else if (likeEvent != null) {
                    String moneyId = likeEvent.getMoneyId();
                    ((LuckyMoneyLikePresenter) getPresenter()).queryLuckyMoneyDetail(moneyId);
                }
            }
        });

        return view;
    }

    @Override
    public void setDetailVisible(boolean visible) {
        if (visible) {
            detailText.setVisibility(View.INVISIBLE);
        } else {
            detailText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The avatar is loaded only for a non-blank md5; otherwise the view keeps its layout image.
     * The three texts are set even when null.
     */
    @Override
    public void showSenderInfo(long uid, String headerMd5, String displayName, String message,
                               String desc) {
        if (StringUtil.isNotBlank(headerMd5)) {
            ImageLoader2.getInstance().loadImage(headerMd5, R.drawable.default_headicon_online, senderHeader,
                    uid, true, "EnvelopeLikeFragment");
        }

        senderName.setText(displayName);
        messageText.setText(message);
        descText.setText(desc);
    }

    @Override
    public LuckyMoneyTryOpenEvent getTryOpenEvent() {
        return tryOpenEvent;
    }

    @Override
    public LuckyMoneyLikeEvent getLikeEvent() {
        return likeEvent;
    }

    /**
     * init runs before the super call so the presenter holds the activity as its Context.
     * updateEnvelope and the response handler read their strings through that Context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((LuckyMoneyLikePresenter) getPresenter()).init(getActivity());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Switches only while this fragment is the activity's top fragment, so an answer arriving
     * after the user has moved on pushes nothing. The cast assumes the host is a
     * LuckyMoneyActivity.
     */
    @Override
    public void showDetail(LuckyMoneyDetailsEvent event) {
        LuckyMoneyActivity activity = (LuckyMoneyActivity)getActivity();
        if (activity != null && activity.getTopFragment() == LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT) {
            activity.changeFragment(LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT, event);
        }
    }

    /**
     * Only direction value 4 acts: it goes back and plays the finish-to-the-right transition.
     */
    @Override
    protected void checkFling(int direction) {
        if (direction == 4) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
                activity.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
        }
    }
}
