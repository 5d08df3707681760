/*
 * Drives the lucky-money envelope screen as the view side of OpenEnvelopePresenter. onCreateView
 * reads the LuckyMoneyTryOpenEvent from the arguments, fills the closed envelope, picks either the
 * single or the multi result layout, builds the open and reset animator sets and wires every
 * button. The presenter is created through createPresenter and initialised in onActivityCreated,
 * and it answers through the OpenEnvelopeView callbacks. onOpenStarted plays the shrinking-button
 * animation, showOpenResult and showResultPanel fill and reveal the result, and clearWaitingState
 * restores the button. For group and topic envelopes the result also fills a detail ListView, and
 * checkFooterVisibility uses its row count to decide whether the "all lucky money" link sits in
 * the list footer or in a container below the list.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.SoundManager;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyOpenEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.widget.CircleImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 开红包页面的UI
 */

public class OpenEnvelopeFragment extends BaseDetailFragment implements OpenEnvelopePresenter.OpenEnvelopeView {

    // 打开红包获取详情的参数
    LuckyMoneyTryOpenEvent tryOpenEvent;
    // 红包的容器
    RelativeLayout envelopeContainer;
    // 打开红包按钮
    Button openButton;
    // 打开红包的金币
    ImageView openCoinImage;
    // 显示领取金额的文字框
    TextView amountText;

    /**
     * Shows the claim details with one non-selectable header (sender, amount, description) and one
     * footer holding the "all lucky money" link, so it always holds two rows beyond the detail
     * items.
     */
    private ListView detailsListView;
    private LuckyMoneyDetailsAdapter detailAdapter;
    /**
     * Number of detail items in the latest open result. checkFooterVisibility adds 2 to it for the
     * header and footer rows; while it is still 0, only those two rows are counted.
     */
    private int detailItemCount;
    private View footerView;
    /**
     * Shown only when every list row fits on screen. setAllMoneyVisible always keeps this
     * container and footerView in opposite visibility states.
     */
    private LinearLayout allMoneyContainer;
    private TextView detailLinkText;
    private TextView descText;
    private FrameLayout loadingContainer;
    /**
     * Shrinks the button while the coin fades in; its end listener hides the button and starts
     * successAnimatorSet.
     */
    private AnimatorSet openAnimatorSet;
    /**
     * Started by openAnimatorSet's end listener and cancelled by resetPanel and clearWaitingState.
     * It is created empty in onCreateView and nulled in onDestroyView, which is why the end
     * listener checks it for null.
     */
    AnimatorSet successAnimatorSet;
    /**
     * Grows the button back while the coin fades out, run by clearWaitingState; its end listener
     * puts the coin back at translation 0 and hides it.
     */
    private AnimatorSet resetAnimatorSet;
    private ObjectAnimator buttonShrinkAnimator;
    private ObjectAnimator buttonGrowAnimator;
    private ObjectAnimator coinFadeInAnimator;
    private ObjectAnimator coinFadeOutAnimator;
    /**
     * Whichever of the single or multi result layouts onCreateView chose; showResultPanel reveals
     * it and uses its id to pick the status bar anchor.
     */
    RelativeLayout activeEnvelopeLayout;
    /**
     * Set in onCreateView to the matching view inside the active result layout, so showOpenResult
     * writes to whichever layout will be shown.
     */
    private CircleImageView senderHeaderView;
    private TextView senderNameText;
    private TextView wordText;

    @Override
    public BaseView getView2() {
        return getViewInterface();
    }

    /**
     * Delegates to newPresenter, and getView2 delegates to getViewInterface, so overriding either
     * public method changes what the base fragment receives.
     */
    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    public OpenEnvelopePresenter newPresenter() {
        return new OpenEnvelopePresenter();
    }

    public OpenEnvelopePresenter.OpenEnvelopeView getViewInterface() {
        return this;
    }

    /**
     * The back-press result comes entirely from the presenter's isAvailable flag.
     */
    @Override
    public boolean onBackPressed() {
        return ((OpenEnvelopePresenter) getPresenter()).isAvailable();
    }

    /**
     * Only before the envelope is opened: scales the container from 0.96 up to 1.02 and back to 1
     * over 200 ms on both axes together, giving a short pop.
     */
    @Override
    public void onPrepare() {
        if (!((OpenEnvelopePresenter) getPresenter()).isOpened()) {
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(envelopeContainer, "scaleX", 0.96f, 1.02f, 1f).setDuration(200);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(envelopeContainer, "scaleY", 0.96f, 1.02f, 1f).setDuration(200);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animatorX).with(animatorY);
            animatorSet.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The status bar is first laid out against the loading container; showResultPanel later
        // moves it to the navigation bar of the result layout.
        StatusBarUtil.setupStatusBar(getActivity(), R.id.container_loading, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lucky_money_open_envelope, container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Every later step reads tryOpenEvent without a null check, so the arguments must
            // carry the event under "parcelable_key".
            tryOpenEvent = (LuckyMoneyTryOpenEvent) arguments.getParcelable("parcelable_key");
        }
        RelativeLayout layoutEnvelopeMulti = (RelativeLayout) view.findViewById(R.id.container_open_envelope_multi);
        ImageButton closeBtnMulti = (ImageButton) view.findViewById(R.id.open_envelope_close_multi);
        TextView textShowAllMulti = (TextView) view.findViewById(R.id.open_envelope_all_luckymoney_multi2);
        detailsListView = (ListView) view.findViewById(R.id.list_details);
        // Inflated with a null parent because the ListView adopts it as a header, which is what
        // the InflateParams lint suppression covers.
        View detailHeaderView = inflater.inflate(R.layout.lucky_money_detail_header, null);
        TextView baiduPayText = (TextView) detailHeaderView.findViewById(R.id.open_envelope_baidu_pay);
        descText = (TextView) detailHeaderView.findViewById(R.id.txt_desc);
        // These locals shadow the fields of the same name; they reach the fields only in the multi
        // branch of the layout choice below.
        CircleImageView senderHeaderView = (CircleImageView) detailHeaderView.findViewById(R.id.header);
        TextView senderNameText = (TextView) detailHeaderView.findViewById(R.id.txt_displayname);
        TextView wordText = (TextView) detailHeaderView.findViewById(R.id.txt_word);
        TextView amountText = (TextView) detailHeaderView.findViewById(R.id.open_envelope_money_num);
        // Passing false as isSelectable keeps the header row from reacting to taps.
        detailsListView.addHeaderView(detailHeaderView, null, false);
        detailAdapter = new LuckyMoneyDetailsAdapter(getActivity(), detailsListView); //ListView和Adapter互相引用
        detailsListView.setAdapter(detailAdapter);
        ScrollBottomListener bottomListener = new ScrollBottomListener();
        // The presenter is cast to ScrollCallback, so it must implement that interface or this
        // line throws ClassCastException.
        bottomListener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        detailsListView.setOnScrollListener(bottomListener);
        allMoneyContainer = (LinearLayout) view.findViewById(R.id.container_open_all_luckymoney_multi);
        footerView = inflater.inflate(R.layout.lucky_money_detail_footer, null);
        TextView textShowAll = (TextView) footerView.findViewById(R.id.txt_all_luckymoney_hint1);
        detailsListView.addFooterView(footerView);
        // Posted so the check runs after the list has been laid out, when first and last visible
        // positions are meaningful; at this point only the header and footer exist.
        detailsListView.post(new Runnable() {
            @Override
            public void run() {
                checkFooterVisibility();
            }
        });
        // Hidden until checkFooterVisibility finds that the whole list fits on screen.
        allMoneyContainer.setVisibility(View.GONE);
        RelativeLayout layoutEnvelopeOne = (RelativeLayout) view.findViewById(R.id.container_open_envelope_one);
        ImageButton closeBtnOne = (ImageButton) view.findViewById(R.id.open_envelope_close_one);
        CircleImageView senderHeaderViewOne = (CircleImageView) view.findViewById(R.id.open_envelope_sender_header_one);
        TextView senderNameTextOne = (TextView) view.findViewById(R.id.open_envelope_displayname_one);
        TextView wordTextOne = (TextView) view.findViewById(R.id.open_envelope_word_one);
        TextView amountTextOne = (TextView) view.findViewById(R.id.open_envelope_money_num_one);
        TextView baiduPayTextOne = (TextView) view.findViewById(R.id.open_envelope_baidu_pay_one);
        TextView textShowAllOne = (TextView) view.findViewById(R.id.open_envelope_all_luckymoney_one);
        envelopeContainer = (RelativeLayout) view.findViewById(R.id.container_envelope);
        CircleImageView senderHeaderViewEnve = (CircleImageView) view.findViewById(R.id.sender_header);
        ImageButton closeBtnEnve = (ImageButton) view.findViewById(R.id.envelope_close);
        TextView senderNameTextEnve = (TextView) view.findViewById(R.id.envelope_sender_name);
        TextView msgHintTextEnve = (TextView) view.findViewById(R.id.envelope_send_hint);
        TextView wordTextEnve = (TextView) view.findViewById(R.id.envelope_word);
        openButton = (Button) view.findViewById(R.id.envelope_open);
        openCoinImage = (ImageView) view.findViewById(R.id.envelope_open_coin);
        detailLinkText = (TextView) view.findViewById(R.id.envelope_lucky_money_detail);
        loadingContainer = (FrameLayout) view.findViewById(R.id.container_loading);
        // When the chat type code equals the DOUBLE code, the normal hint is shown and the detail
        // link hidden. Any other type gets the random hint, with the link visible only to the
        // sender.
        if (tryOpenEvent.getFromChatType() == LM_CHAT_TYPE.DOUBLE.getCode()) {
            msgHintTextEnve.setText(getString(R.string.lucky_money_normal_hint));
            detailLinkText.setVisibility(View.INVISIBLE);
        } else {
            msgHintTextEnve.setText(getString(R.string.lucky_money_random_hint));
            if (tryOpenEvent.isSender()) {
                detailLinkText.setVisibility(View.VISIBLE);
            } else {
                detailLinkText.setVisibility(View.INVISIBLE);
            }
        }
        // Tapping the envelope container closes the host activity; the open and close buttons
        // inside it handle their own taps.
        envelopeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        // Sends the Baidu id and money id from the try-open event; the outcome comes back through
        // the view callbacks.
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OpenEnvelopePresenter) getPresenter()).openEnvelope(tryOpenEvent.getBaiduId(), tryOpenEvent.getMoneyId());
            }
        });
        closeBtnEnve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        detailLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail link asks the presenter to query the details again, using the chat
                // type, chat id, sender flag and money id taken from the try-open event at click
                // time.
                int chatType = tryOpenEvent.getFromChatType();
                long chatId = tryOpenEvent.getFromChatId();
                boolean isSender = tryOpenEvent.isSender();
                String luckyMoneyId = tryOpenEvent.getMoneyId();
                ((OpenEnvelopePresenter) getPresenter()).retryQueryDetail(chatType, chatId, isSender, luckyMoneyId);
            }
        });
        /**加载打开红包人的发送者头像*/
        final String avatarMd5 = tryOpenEvent.getHeaderMd5();
        // A blank hash skips the load and leaves the layout's own avatar in place.
        if (StringUtil.isNotBlank(avatarMd5)) {
            ImageLoader2.getInstance().loadImage(avatarMd5, R.drawable.default_headicon_online,
                    senderHeaderViewEnve, tryOpenEvent.getSenderUid(), true, "OpenEnvelopeFragment");
        }
        senderNameTextEnve.setText(tryOpenEvent.getDisplayName());
        wordTextEnve.setText(tryOpenEvent.getMessage());
        closeBtnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        baiduPayTextOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On each tap the wallet is initialised before its balance page is started, and
                // the click is reported afterwards.
                WalletManager.getInstance().initWallet(getActivity());
                WalletManager.getInstance().startWalletBalance(getActivity());
                StatEventReportUtil.reportGetMoneyClick();
            }
        });
        textShowAllOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This and the two matching listeners below cast the host to LuckyMoneyActivity,
                // so the fragment must live in that activity. Each switches to the all-lucky-money
                // fragment and reports the click.
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                }
                StatEventReportUtil.reportMyLmRecordClick();
            }
        });
        closeBtnMulti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        baiduPayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletManager.getInstance().initWallet(getActivity());
                WalletManager.getInstance().startWalletBalance(getActivity());
                StatEventReportUtil.reportGetMoneyClick();
            }
        });
        textShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                }
                StatEventReportUtil.reportMyLmRecordClick();
            }
        });
        textShowAllMulti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                }
                StatEventReportUtil.reportMyLmRecordClick();
            }
        });
        // For chat type code 1, the single layout is used and the fields point at its views, and
        // the multi layout is hidden. Any other code uses the multi layout with the detail list
        // header views.
        if (tryOpenEvent.getFromChatType() == 1) {
            activeEnvelopeLayout = layoutEnvelopeOne;
            this.senderHeaderView = senderHeaderViewOne;
            this.senderNameText = senderNameTextOne;
            this.wordText = wordTextOne;
            this.amountText = amountTextOne;
            layoutEnvelopeMulti.setVisibility(View.GONE);
        } else {
            activeEnvelopeLayout = layoutEnvelopeMulti;
            this.senderHeaderView = senderHeaderView;
            this.senderNameText = senderNameText;
            this.wordText = wordText;
            this.amountText = amountText;
            layoutEnvelopeOne.setVisibility(View.GONE);
        }
        // Single-value animators start from the property's current value on each run. The shrink
        // goes from the current scaleX down to 0.5 and the grow goes back to 1, while the coin
        // alpha animators give both ends.
        buttonShrinkAnimator = ObjectAnimator.ofFloat(openButton, "scaleX", 0.5f).setDuration(150);
        buttonGrowAnimator = ObjectAnimator.ofFloat(openButton, "scaleX", 1f).setDuration(150);
        coinFadeInAnimator = ObjectAnimator.ofFloat(openCoinImage, "alpha", 0f, 1f).setDuration(150);
        coinFadeOutAnimator = ObjectAnimator.ofFloat(openCoinImage, "alpha", 1f, 0f).setDuration(150);
        openAnimatorSet = new AnimatorSet();
        // The shrink and the coin fade-in run in parallel, each for 150 ms.
        openAnimatorSet.play(buttonShrinkAnimator).with(coinFadeInAnimator);
        openAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The button is hidden once it has shrunk; clearWaitingState makes it visible
                // again before growing it back.
                openButton.setVisibility(View.GONE);
                if (successAnimatorSet != null) {
                    successAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        successAnimatorSet = new AnimatorSet();
        resetAnimatorSet = new AnimatorSet();
        resetAnimatorSet.play(buttonGrowAnimator).with(coinFadeOutAnimator);
        resetAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Returns the coin to its rest translation and hides it, so onOpenStarted starts
                // again from a known state.
                openCoinImage.setTranslationY(0);
                openCoinImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((OpenEnvelopePresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animator references are dropped after the view is destroyed. openAnimatorSet's end
        // listener tolerates the null successAnimatorSet, but the other methods that use these
        // animators expect a live view.
        openAnimatorSet = null;
        successAnimatorSet = null;
        resetAnimatorSet = null;
        buttonShrinkAnimator = null;
        buttonGrowAnimator = null;
        coinFadeInAnimator = null;
        coinFadeOutAnimator = null;
    }

    @Override
    public LuckyMoneyTryOpenEvent getTryOpenEvent() {
        return tryOpenEvent;
    }

    @Override
    public void showOpenResult(LuckyMoneyOpenEvent openEvent) {
        // For every chat type, the result header fields are filled and the sound is played. The
        // description, detail list and footer check run only for TOPIC or GROUP.
        long uid = openEvent.getSenderUid();
        String avatarMd5 = openEvent.getHeaderMd5();
        String displayName = openEvent.getDisplayName();
        String word = openEvent.getWord();
        String money = openEvent.getGetMoney();
        if (StringUtil.isNotBlank(avatarMd5)) {
            ImageLoader2.getInstance().loadImage(avatarMd5, R.drawable.default_headicon_online, senderHeaderView, uid, true,
                    "OpenEnvelopeFragment");
        }
        senderNameText.setText(displayName);
        wordText.setText(word);
        amountText.setText(money);
        Uri uri = Uri.parse("android.resource://com.baidu.hi/2131558416");
        SoundManager.getInstance().play(uri, false);
        LM_CHAT_TYPE chatType = LM_CHAT_TYPE.parse(openEvent.getChatType());
        if (chatType == LM_CHAT_TYPE.TOPIC || chatType == LM_CHAT_TYPE.GROUP) {
            String desc = "";
            // Senders see status 2 and 4 as opened count, total count, opened amount and total
            // amount, and status 3 as total count, total amount and over-duration text. Receivers
            // get a text only for status 2 (opened and total count) and status 3 (total count and
            // duration). Any other status leaves desc empty, which clears the header text.
            if (openEvent.isSender()) {
                if (openEvent.getStatus() == 2) {
                    desc = String.format(getString(R.string.multigetter_sender_ongoing_desc), openEvent.getOpenedTotalMoneyNum(),
                            openEvent.getSendTotalMoneyNum(), openEvent.getOpenedTotalMoney(), openEvent.getSendTotalMoney());
                } else if (openEvent.getStatus() == 3) {
                    String format = getString(R.string.multigetter_sender_over_desc);
                    //  3. 状态3：全部开完 更新时间
                    String time = DateUtils.formatDurationText(openEvent.getOverDuration());
                    desc = String.format(format, openEvent.getSendTotalMoneyNum(), openEvent.getSendTotalMoney(),
                            DateUtils.formatDurationText(openEvent.getOverDuration()));
                } else if (openEvent.getStatus() == 4) {
                    desc = String.format(getString(R.string.multigetter_sender_expired_desc), openEvent.getOpenedTotalMoneyNum(),
                            openEvent.getSendTotalMoneyNum(), openEvent.getOpenedTotalMoney(), openEvent.getSendTotalMoney());
                }
            } else {
                if (openEvent.getStatus() == 2) {
                    desc = String.format(getString(R.string.multigetter_getter_ongoing_desc), openEvent.getOpenedTotalMoneyNum(),
                            openEvent.getSendTotalMoneyNum());
                } else if (openEvent.getStatus() == 3) {
                    desc = String.format(getString(R.string.multigetter_getter_over_desc), openEvent.getSendTotalMoneyNum(),
                            DateUtils.formatDurationText(openEvent.getOverDuration()));
                }
            }
            // The count comes from this result's items and is set before the posted check. That
            // check then runs after the adapter change has been laid out, so visible positions
            // include the new rows.
            detailItemCount = openEvent.getDetailItems().length;
            descText.setText(desc);
            detailAdapter.addItems(LuckyMoneyUtils.toList(openEvent.getDetailItems()));   //构建红包列表
            detailAdapter.notifyDataSetChanged();
            detailsListView.post(new Runnable() {
                @Override
                public void run() {
                    checkFooterVisibility();
                }
            });
        }
    }

    @Override
    public void onOpenStarted() {
        LogUtil.i("OpenEnvelopeFragment", "startOpenEnvelopeAnimation");
        // The coin is made visible before animating, because the reset animation's end leaves it
        // GONE.
        openCoinImage.setVisibility(View.VISIBLE);
        openAnimatorSet.start();
    }

    @Override
    public void resetPanel() {
        LogUtil.i("OpenEnvelopeFragment", "stopOpenEnvelopeAnimation");
        // Stops the success animation only; the button and coin keep their current state.
        successAnimatorSet.cancel();
    }

    @Override
    public void showResultPanel() {
        LogUtil.i("OpenEnvelopeFragment", "openEnvelopeSuccessAnimation");
        // The envelope fades out over 300 ms while the active layout fades in over the same 300
        // ms, with fillAfter keeping the final alpha. After the fade-out, the envelope is set to
        // GONE and the kept animations are cleared; after the fade-in, the amount text pulses.
        Animation topAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.lucky_money_envelope_top);
        topAnim.setFillAfter(true);
        Animation bottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.lucky_money_envelope_bottom);
        bottomAnim.setFillAfter(true);
        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1, 0);
        alphaAnimationOut.setFillAfter(true);
        alphaAnimationOut.setDuration(300);
        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                envelopeContainer.clearAnimation();
                envelopeContainer.setVisibility(View.GONE);
                envelopeContainer.clearAnimation();
                activeEnvelopeLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        AlphaAnimation alphaAnimationIn = new AlphaAnimation(0, 1);
        alphaAnimationIn.setDuration(300);
        alphaAnimationIn.setFillAfter(true);
        alphaAnimationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Scales from 1 to 1.2 around the view's centre over 150 ms; without fillAfter,
                // the text snaps back to normal size when it ends.
                ScaleAnimation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(150);
                amountText.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        envelopeContainer.startAnimation(alphaAnimationOut);
        activeEnvelopeLayout.setVisibility(View.VISIBLE);
        activeEnvelopeLayout.startAnimation(alphaAnimationIn);
        int resId;
        // The status bar is anchored to the navigation bar of whichever result layout is now
        // visible.
        if (activeEnvelopeLayout.getId() == R.id.container_open_envelope_multi) {
            resId = R.id.open_envelope_navibar_multi;
        } else {
            resId = R.id.open_envelope_navibar_one;
        }
        StatusBarUtil.setupStatusBar(getActivity(), resId, false);
    }

    @Override
    public void pauseImageLoading() {
        detailAdapter.disableAvatarLoad();
    }

    @Override
    public void resumeImageLoading() {
        // Notifying the adapter makes the visible rows bind again, now with avatar loading
        // enabled.
        detailAdapter.enableAvatarLoad();
        detailAdapter.notifyDataSetChanged();
    }

    private void setAllMoneyVisible(boolean isVisible) {
        if (isVisible) {
            allMoneyContainer.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        } else {
            allMoneyContainer.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearWaitingState() {
        LogUtil.i("OpenEnvelopeFragment", "resetOpen");
        // The success animation is cancelled first, then the button is shown and grown back while
        // the coin fades out.
        successAnimatorSet.cancel();
        openButton.setVisibility(View.VISIBLE);
        resetAnimatorSet.start();
    }

    @Override
    public void showErrorDialog(String msg) {
        // A single confirm button; both callbacks just return true.
        DialogLogic.getInstance().showMixedResDialog(getActivity(),
                R.string.title_dialog_title,
                msg,
                R.string.button_confirm,
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }
                });
    }

    @Override
    public void showAuthRequired() {
        // Finishes the host activity when one is attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void changeFragment(int fragment, Parcelable arg) {
        // The host must be a LuckyMoneyActivity; a detached fragment ignores the request.
        LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
        if (activity != null) {
            // Fragment 3 is honoured only while the host's top fragment is 2. Every other fragment
            // is passed through unchanged.
            if (fragment == LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT) {
                if (activity.getTopFragment() == LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT) {
                    activity.changeFragment(fragment, arg);
                }
            } else {
                activity.changeFragment(fragment, arg);
            }
        }
    }

    @Override
    protected void checkFling(int direction) {
        // A fling in direction 4 acts like back only after the envelope has been opened, using the
        // left-to-right exit transition.
        if (direction == 4 && ((OpenEnvelopePresenter) getPresenter()).isOpened()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
                activity.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
        }
    }

    /**
     * 检查红包列表是否全部显示内容
     * 1.如果全部显示，"全部"按钮显示在底部线的上边
     * 如果未全部显示，"全部"按钮显示在底部线的下边
     * 2.若通过上拉加载更多显示全部内容了，"全部"按钮状态改变
     * 通过判断header+footer+item的数量是否全部显示了
     */
    void checkFooterVisibility() {
        // The count covers the header, footer and detail items. For example, with 3 items, count
        // is 5; if rows 0 to 9 are visible, maxCount is 10 and the fit check goes on. With 12
        // items, count is 14 > 10, so the footer link is shown instead.
        int count = detailItemCount + 2;
        int maxCount = detailsListView.getLastVisiblePosition() - detailsListView.getFirstVisiblePosition() + 1;
        if (count > maxCount) {
            setAllMoneyVisible(false);
        } else {
            int childIndex = count - 1;
            // getChildAt counts from the first visible row, so when the list is at its top, index
            // count-1 is the footer. Its on-screen bottom is compared with the screen height to
            // decide whether the container below the list can be shown.
            View view = detailsListView.getChildAt(childIndex);
            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            int bottom = screenLocation[1] + view.getHeight();
            if (bottom <= MobileUtil.getScreenHeight()) {
                setAllMoneyVisible(true);
            } else {
                setAllMoneyVisible(false);
            }
        }
    }
}
