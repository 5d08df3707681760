/*
 * Shows a lucky-money envelope opened from a chat, animates it open, then shows a details page
 * with like, share and finish controls above a paged list of detail rows. It is the view side of
 * OpenEnvelopeLikePresenter. onCreateView reads a LuckyMoneyTryOpenEvent from the arguments and
 * wires clicks to presenter calls such as openEnvelope, requestOpenWithCode and
 * requestMoneyDetail. The presenter answers through the OpenEnvelopeLikeView callbacks, which run
 * the flip animations, reveal the details page and bind data. tryOpenEvent, detailsEvent,
 * currentDetailsEvent, remainTimeMillis and detailItemCount are shared between these callbacks.
 * onCreateView casts getPresenter() to the scroll callback, so the base class must already hold a
 * presenter; init runs later, in onActivityCreated.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyRelayEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.ui.swaprefresh.CustomedSwipeRefreshLayout;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.LuckyMoneyDotLoading;
import com.baidu.hi.widget.LuckyMoneyProgress;
import com.baidu.hi.widget.Rotatable;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Locale;

/**
 * Acts as the presenter's view and as the swipe-to-refresh listener; all presenter access goes
 * through getPresenter() cast to OpenEnvelopeLikePresenter.
 */
@SuppressWarnings("FieldCanBeLocal")
public class LuckyMoneyLikeOpenFragment extends BaseDetailFragment implements
        SwipeRefreshLayout.OnRefreshListener, OpenEnvelopeLikePresenter.OpenEnvelopeLikeView {

    /**
     * Used both as the log tag and as the tag passed to ImageLoader2 for every avatar this
     * fragment loads.
     */
    private static final String TAG = "OpenEnvelopeLikeFragment";

    /**
     * Root of the closed envelope; a tap on it closes the activity, and setLikeEnabled(false)
     * fades it out and then sets it to GONE.
     */
    RelativeLayout envelopeContainer;
    private ImageView openEnvelopeImage;
    private RelativeLayout envelopeTopContainer;
    private RelativeLayout envelopeBottomContainer;
    private FrameLayout openEnvelopeFrontContainer;

    /**
     * Flips envelope_open_front and envelope_open_back in place over the open button for the
     * non-like open mode; setOpenMode starts it and setRelayMode or resetOpenButton stops it.
     */
    private Rotatable frontRotatable;
    /**
     * Same flip, but inside the separate open-anim overlay, used when the open mode is the like
     * mode.
     */
    private Rotatable openAnimRotatable;

    private FrameLayout openAnimContainer;
    private Button likeButton;
    private ListView detailsListView;
    private LinearLayout allLuckyMoneyContainer;
    private View detailHeaderView;
    private View detailFooterView;
    /**
     * Accumulates detail rows across pages; addItems appends, so only resetLikeState empties it.
     */
    private LuckyMoneyDetailsAdapter detailsAdapter;
    private TextView remainTimeText;
    private LinearLayout remainTimeContainer;
    private TextView shareHintText;
    private LinearLayout likeFinishContainer;
    private LuckyMoneyDotLoading dotLoading;
    private FrameLayout loadingLayout;
    private TextView allLuckyMoneyHintText;
    private TextView moneyHintText;
    RelativeLayout openEnvelopeContainer;

    CustomedSwipeRefreshLayout customedSwipeRefreshLayout;

    /**
     * Countdown value set by startCountdown and lowered by 1000 on each isCountdownActive call
     * that still has at least a second left.
     */
    private long remainTimeMillis;
    /**
     * Envelope data passed in the fragment arguments; most click handlers and the refresh path
     * read its money id and chat fields.
     */
    LuckyMoneyTryOpenEvent tryOpenEvent;
    /**
     * Set only by showLikeDetails; showAllDetails reads its status to mark later pages.
     */
    LuckyMoneyDetailsEvent detailsEvent;
    private TextView loadingPageText;

    /**
     * Event last passed to bindDetails; the share button takes its money id from here.
     */
    LuckyMoneyDetailsEvent currentDetailsEvent;

    /**
     * Number of detail rows used by updateFooterVisibility. bindDetails sets it to the page
     * length, while showAllDetails sets it to the adapter's full count.
     */
    private int detailItemCount;
    /**
     * Becomes true once setLikeEnabled(false) starts the opening transition; isEnvelopeOpened
     * exposes it.
     */
    private boolean envelopeOpened;

    @Override
    public BaseView getView2() {
        // Hands this fragment to the base class as the presenter's view.
        return getLikeView();
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    public boolean onBackPressed() {
        // Back handling is decided entirely by the presenter's allowExit result.
        return ((OpenEnvelopeLikePresenter) getPresenter()).allowExit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Status bar is set up against the loading container first; setLikeEnabled(false) later
        // switches it to the navigation bar of the opened page.
        StatusBarUtil.setupStatusBar(getActivity(), R.id.container_loading, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.lucky_money_like_open_envelope, container, false);
        Bundle arguments = getArguments();
        // Without arguments there is no envelope to show, so no view is returned and none of the
        // wiring below runs.
        if (arguments == null) {
            return null;
        }
        // Reset on each view creation so isEnvelopeOpened reports false until the opening
        // transition runs again.
        envelopeOpened = false;
        // Every later tryOpenEvent access in this fragment depends on this parcelable being
        // present under "parcelable_key".
        tryOpenEvent = arguments.getParcelable("parcelable_key");

        envelopeContainer = (RelativeLayout) view.findViewById(R.id.container_envelope);

        envelopeTopContainer = (RelativeLayout) view.findViewById(R.id.container_envelope_top);
        ImageButton envelopeCloseButton = (ImageButton) view.findViewById(R.id.envelope_close);

        CircleImageView headerView = (CircleImageView) view.findViewById(R.id.envelope_sender_header);
        TextView displayNameText = (TextView) view.findViewById(R.id.envelope_sender_name);
        TextView wishText = (TextView) view.findViewById(R.id.envelope_word);

        envelopeBottomContainer = (RelativeLayout) view.findViewById(R.id.container_envelope_bottom);

        TextView checkMoneyButton = (TextView) view.findViewById(R.id.envelope_lucky_money_detail);

        openEnvelopeImage = (ImageView) view.findViewById(R.id.envelope_open);
        openEnvelopeFrontContainer = (FrameLayout) view.findViewById(R.id.root_open_anim_envelope);

        // The sender avatar is requested only for a non-blank md5; otherwise the image view keeps
        // whatever the layout gives it.
        String headerImageMd5 = tryOpenEvent.getHeaderMd5();
        if (StringUtil.isNotBlank(headerImageMd5)) {
            ImageLoader2.getInstance().loadImage(headerImageMd5,
                    R.drawable.default_headicon_online,
                    headerView,
                    tryOpenEvent.getSenderUid(),
                    true,
                    TAG);
        }
        displayNameText.setText(tryOpenEvent.getDisplayName());
        wishText.setText(tryOpenEvent.getMessage());
        // The flip pairs two child views by id and runs each turn for 500 ms; it is built disabled
        // here and started by setOpenMode.
        frontRotatable = new Rotatable.Builder(openEnvelopeFrontContainer)
                .setViewIds(R.id.envelope_open_front, R.id.envelope_open_back)
                .setDuration(500L)
                .build();

        frontRotatable.setEnabled(false);

        // Pulling the list down calls onRefresh; the spinner is red on white.
        customedSwipeRefreshLayout = (CustomedSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        customedSwipeRefreshLayout.setColorSchemeColors(android.graphics.Color.RED);
        customedSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(android.graphics.Color.WHITE);
        customedSwipeRefreshLayout.setOnRefreshListener(this);

        /** header view in detail list  start **/

        openEnvelopeContainer = (RelativeLayout) view.findViewById(R.id.container_open_envelope);
        ImageButton openEnvelopeCloseButton = (ImageButton) view.findViewById(R.id.open_envelope_close);
        // Inflated without a parent because ListView.addHeaderView attaches it; its child views
        // are looked up from this header in later binds.
        detailHeaderView = inflater.inflate(R.layout.lucky_money_like_detail_header, null);

        remainTimeContainer = (LinearLayout) detailHeaderView.findViewById(R.id.container_remain_time);
        remainTimeText = (TextView) detailHeaderView.findViewById(R.id.open_envelope_like_remain_time);
        TextView shareButton = (TextView) detailHeaderView.findViewById(R.id.open_envelope_share_like);
        shareHintText = (TextView) detailHeaderView.findViewById(R.id.txt_share_hint);
        likeFinishContainer = (LinearLayout) detailHeaderView.findViewById(R.id.container_like_finish);
        Button likeFinishButton = (Button) detailHeaderView.findViewById(R.id.btn_finish);
        likeButton = (Button) detailHeaderView.findViewById(R.id.btn_lucky_money_like);
        dotLoading = (LuckyMoneyDotLoading) detailHeaderView.findViewById(R.id.dot_loading);

        /** open anim start **/

        openAnimContainer = (FrameLayout) view.findViewById(R.id.container_open_anim);
        FrameLayout openAnimFrame = (FrameLayout) openAnimContainer.findViewById(R.id.root_open_anim);
        /** open anim end **/

        /** all details **/
        detailsListView = (ListView) view.findViewById(R.id.list_details);
        detailFooterView = inflater.inflate(R.layout.lucky_money_detail_footer, null);
        allLuckyMoneyHintText = (TextView) detailFooterView.findViewById(R.id.txt_all_luckymoney_hint1);
        moneyHintText = (TextView) detailFooterView.findViewById(R.id.txt_money_hint1);
        allLuckyMoneyContainer = (LinearLayout) view.findViewById(R.id.container_open_all_luckymoney);
        TextView bottomHintTop = (TextView) view.findViewById(R.id.open_envelope_all_luckymoney_bottom);

        /** top loading **/
        loadingLayout = (FrameLayout) view.findViewById(R.id.container_loading);

        /** loading next page**/
        loadingPageText = (TextView) view.findViewById(R.id.page_loading);

        // The header is added as non-selectable and the footer as a normal item. Both count as the
        // two extra rows assumed by updateFooterVisibility.
        detailsListView.addHeaderView(detailHeaderView, null, false);
        detailsListView.addFooterView(detailFooterView);
        // Starts hidden; updateFooterVisibility later shows either this fixed container or the
        // in-list footer, never both.
        allLuckyMoneyContainer.setVisibility(View.GONE);

        detailsAdapter = new LuckyMoneyDetailsAdapter(getActivity(), detailsListView);
        detailsListView.setAdapter(detailsAdapter);

        // Scroll events from the detail list are forwarded to the presenter, which must implement
        // ScrollBottomListener.ScrollCallback or this cast fails.
        ScrollBottomListener listener = new ScrollBottomListener();
        listener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        detailsListView.setOnScrollListener(listener);

        /** detail header view end **/

        if (tryOpenEvent.isSender()) {
            checkMoneyButton.setVisibility(View.VISIBLE);
        } else {
            checkMoneyButton.setVisibility(View.INVISIBLE);
        }

        openAnimRotatable = new Rotatable.Builder(openAnimFrame)
                .setViewIds(R.id.envelope_open_front, R.id.envelope_open_back)
                .setDuration(500L)
                .build();
        openAnimRotatable.setEnabled(false);

        /** binding specific listeners **/

        envelopeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // These empty listeners make the top and bottom halves consume their own taps, so a tap on
        // the envelope body does not reach envelopeContainer's close handler.
        envelopeTopContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        envelopeBottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The open button sends the envelope's id, money id, chat type, chat id and message from
        // tryOpenEvent to the presenter.
        openEnvelopeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OpenEnvelopeLikePresenter) getPresenter()).openEnvelope(tryOpenEvent.getBaiduId(),
                        tryOpenEvent.getMoneyId(),
                        tryOpenEvent.getFromChatType(),
                        tryOpenEvent.getFromChatId(),
                        tryOpenEvent.getMessage());
            }
        });

        envelopeCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // Detail-only mode is set before the request, so the presenter handles this fetch in that
        // mode rather than as an open.
        checkMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OpenEnvelopeLikePresenter) getPresenter()).setDetailOnly(true);
                String moneyId = tryOpenEvent.getMoneyId();
                ((OpenEnvelopeLikePresenter) getPresenter()).requestOpenWithCode(moneyId);
            }
        });

        openEnvelopeCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        // This hint and the bottom link below both switch the activity to the all-lucky-money
        // fragment and report the same stat event.
        allLuckyMoneyHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                    StatEventReportUtil.reportMyLmRecordClick();
                }
            }
        });

        bottomHintTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                    StatEventReportUtil.reportMyLmRecordClick();
                }
            }
        });

        // Asks for confirmation first: the left (cancel) button only dismisses, and the right
        // (confirm) button asks the presenter for the money detail.
        likeFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String btnCancel = getResources().getString(R.string.button_cancel);
                String btnOk = getResources().getString(R.string.button_confirm);
                DialogLogic.getInstance().showTwoButtonDialog(
                        null,
                        getResources().getString(R.string.lucky_money_like_finish_confirm),
                        btnCancel,
                        btnOk,
                        new com.baidu.hi.logic.DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                ((OpenEnvelopeLikePresenter) getPresenter()).requestMoneyDetail();
                                return true;
                            }
                        });
            }
        });

        // Sharing needs both the current chat type and chat id to be positive; otherwise a failure
        // toast is shown. It uses currentDetailsEvent, so it depends on a prior bindDetails.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int gid = MessageLogic.getInstance().getCurrentChatType();
                long chatId = MessageLogic.getInstance().getCurrentChatId();
                if (gid > 0 && chatId > 0) {
                    // The activity is cast to SelectActivity, so this fragment must be hosted by
                    // one for sharing to work.
                    ShareLogic.getInstance().shareLuckyMoney((SelectActivity) getActivity(),
                            new Handler(), null,
                            currentDetailsEvent.getMoneyId(),
                            gid, chatId);
                } else {
                    LuckyMoneyToast.getInstance().showToastById(
                            getActivity(),
                            null,
                            R.drawable.toast_img_failed,
                            R.string.lucky_money_like_share_failed);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((OpenEnvelopeLikePresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Refresh reloads the details in query-all mode. The spinner is turned off after 5 s, or
     * earlier by bindDetails when the data arrives.
     */
    @Override
    public void onRefresh() {
        ((OpenEnvelopeLikePresenter) getPresenter()).setQueryAllMode(true);
        ((OpenEnvelopeLikePresenter) getPresenter()).requestOpenWithCode(tryOpenEvent.getMoneyId());
        customedSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                customedSwipeRefreshLayout.setRefreshing(false);
            }
        }, 5000L);
    }

    public OpenEnvelopeLikePresenter newPresenter() {
        return new OpenEnvelopeLikePresenter();
    }

    public OpenEnvelopeLikePresenter.OpenEnvelopeLikeView getLikeView() {
        return this;
    }

    @Override
    public void onPrepare() {
        if (((OpenEnvelopeLikePresenter) getPresenter()).isOpened()) {
            return;
        }
        ObjectAnimator sx = ObjectAnimator.ofFloat(envelopeContainer, "scaleX", 0.96F, 1.02F, 1.0f).setDuration(200L);
        ObjectAnimator sy = ObjectAnimator.ofFloat(envelopeContainer, "scaleY", 0.96F, 1.02F, 1.0f).setDuration(200L);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(sx).with(sy);
        animatorSet.start();
    }

    @Override
    public LuckyMoneyTryOpenEvent getTryOpenEvent() {
        return tryOpenEvent;
    }

    @Override
    public void showMoreLoading() {
        detailsAdapter.enableAvatarLoad();
    }

    @Override
    public void hideMoreLoading() {
        detailsAdapter.disableAvatarLoad();
        detailsAdapter.notifyDataSetChanged();
    }

    @Override
    public void setOpenMode(boolean isLike) {
        LogUtil.i(TAG, "startOpenEnvelopeAnimation");
        if (!isLike) {
            openEnvelopeImage.setVisibility(View.GONE);
            openEnvelopeFrontContainer.setVisibility(View.VISIBLE);
            frontRotatable.start();
        } else {
            openAnimContainer.setVisibility(View.VISIBLE);
            openAnimRotatable.start();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRelayMode(boolean isLike) {
        LogUtil.i(TAG, "stopOpenEnvelopeAnimation");
        if (!isLike) {
            frontRotatable.stop();
            openEnvelopeFrontContainer.setVisibility(View.GONE);
        } else {
            openAnimRotatable.stop();
            openAnimContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLikeEnabled(boolean enabled) {
        LogUtil.i(TAG, "openEnvelopeSuccessAnimation");
        if (!enabled) {
            StatusBarUtil.setupStatusBar(getActivity(), R.id.open_envelope_navibar_multi, false);
            envelopeOpened = true;
            Animation topAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.lucky_money_envelope_top);
            topAnimation.setFillAfter(true);
            Animation bottomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.lucky_money_envelope_bottom);
            bottomAnimation.setFillAfter(true);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(300L);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // After the fade the envelope is set to GONE and the held animations are cleared,
                // so later visibility changes apply directly.
                @Override
                public void onAnimationEnd(Animation animation) {
                    envelopeContainer.clearAnimation();
                    envelopeContainer.setVisibility(View.GONE);
                    envelopeTopContainer.clearAnimation();
                    envelopeBottomContainer.clearAnimation();
                    envelopeContainer.clearAnimation();
                    openEnvelopeContainer.clearAnimation();
                }
            });

            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300L);
            fadeIn.setFillAfter(true);
            envelopeTopContainer.startAnimation(topAnimation);
            envelopeBottomContainer.startAnimation(bottomAnimation);
            envelopeContainer.startAnimation(fadeOut);
            openEnvelopeContainer.setVisibility(View.VISIBLE);
            openEnvelopeContainer.startAnimation(fadeIn);
        }
    }

    @Override
    public void changeFragment(int fragment, Parcelable param) {
        LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
        if (activity != null) {
            if (fragment != LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT) {
                activity.changeFragment(fragment, param);
            } else {
                if (activity.getTopFragment() == LuckyMoneyActivity.OPEN_ENVELOPE_LIKE_FRAGMENT) {
                    activity.changeFragment(fragment, param);
                }
            }
        }
    }

    @Override
    public void resetOpenButton(boolean isLike) {
        LogUtil.i(TAG, "resetOpen");
        if (!isLike) {
            frontRotatable.stop();
            openEnvelopeFrontContainer.setVisibility(View.GONE);
            openEnvelopeImage.setVisibility(View.VISIBLE);
        } else {
            openAnimRotatable.stop();
            openAnimContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showRealNameAuth() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Shows the remaining time and counts it down by a second; once under a second,
     * reloads the details and stops.
     */
    @Override
    public boolean isCountdownActive() {
        // Example: starting at 2500, the first call shows 2500 ms and stores 1500, and the next
        // shows 1500 and stores 500. The third call falls below 1000, so it requests the first
        // detail page of 15 rows in query-all mode and returns false.
        if (remainTimeMillis < 1000) {
            ((OpenEnvelopeLikePresenter) getPresenter()).setQueryAllMode(true);
            LuckyMoneyLogic.getInstance().requestDetailListPage(tryOpenEvent.getFromChatType(),
                    tryOpenEvent.getFromChatId(),
                    tryOpenEvent.getMoneyId(),
                    15);
            return false;
        } else {
            remainTimeText.setText(DateUtils.formatDurationHms(remainTimeMillis));
            remainTimeMillis -= 1 * 1000;
            return true;
        }
    }

    @Override
    public void updateSenderView(LuckyMoneyDetailsEvent details, String txt, boolean isAllLuckyMoneyUsed) {
        TextView descText = (TextView) detailHeaderView.findViewById(R.id.txt_desc);
        descText.setVisibility(View.VISIBLE);
        descText.setText(txt);
        allLuckyMoneyHintText.setVisibility(View.VISIBLE);
        if (isAllLuckyMoneyUsed) {
            moneyHintText.setText(getString(R.string.lucky_money_use_hint));
        } else {
            moneyHintText.setVisibility(View.VISIBLE);
            moneyHintText.setText(getString(R.string.lucky_money_send_money_hint));
        }
        bindDetails(details);
    }

    @Override
    public void updateGetterView(LuckyMoneyDetailsEvent details, String txt) {
        TextView descText = (TextView) detailHeaderView.findViewById(R.id.txt_desc);
        descText.setVisibility(View.VISIBLE);
        descText.setText(txt);
        allLuckyMoneyHintText.setVisibility(View.VISIBLE);
        moneyHintText.setText(getString(R.string.lucky_money_use_hint));

        if(details.getStatus() == 4) {
            DialogLogic.getInstance().showTopDialog(
                    null,
                    getString(R.string.lucky_money_like_expired_hint_content),
                    getString(R.string.lucky_money_like_expired_hint_btn),
                    new com.baidu.hi.logic.DialogLogic.DialogCallback() {
                        @Override public boolean leftLogic() {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                            return true;
                        }
                        @Override public boolean rightLogic() {
                            return true;
                        }
                    }
            );
        }

        bindDetails(details);
    }

    @Override
    public void setLoadingMore(boolean loading) {
        if (loading) {
            loadingPageText.setVisibility(View.VISIBLE);
        } else {
            loadingPageText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showAllDetails(LuckyMoneyDetailsEvent details) {
        if(detailsEvent.getStatus() == 2) {
            details.setStatus(2);
        }
        detailsAdapter.addItems(LuckyMoneyUtils.toList(details.getDetailItems()));
        detailItemCount = detailsAdapter.getCount();
        // Posted so the footer check runs after the list has laid out the new rows; visible
        // positions and child views are only valid then.
        detailsListView.post(new Runnable() {
            @Override
            public void run() {
                updateFooterVisibility();
            }
        });
    }

    @Override
    public void onRelaySuccess(LuckyMoneyRelayEvent event) {
        String moneyId = tryOpenEvent.getMoneyId();

        if (event.getTargetType() == 1) {
            LuckyMoneyToast.getInstance().showToastById(getActivity(),
                    null,
                    R.drawable.toast_img_success,
                    R.string.lucky_money_like_share_success_double_chat);
        } else {
            if (event.isLikeActive()) {
                setLikeButtonEnabled(true);
                LuckyMoneyToast.getInstance().showToastById(
                        getActivity(),
                        null,
                        R.drawable.toast_img_success,
                        R.string.lucky_money_like_share_success);
            } else {
                setLikeButtonEnabled(false);
                String resultString = getString(R.string.lucky_money_like_share_success);
                // Like statuses 2 and 4 append the finish text; 1, 3 and 5 keep the plain text.
                // The out-of-date suffix for status 4 is reached only when the like status is none
                // of 1 to 5. Example: like status 2 gives the share-success text, a comma, then
                // the finish text.
                if(event.getLikeStatus() == 1){
                    LogUtil.d(TAG,"default toast");
                } else if(event.getLikeStatus() == 2){
                    resultString += "," + getString(R.string.lucky_money_finish);
                } else if(event.getLikeStatus() == 3){
                } else if(event.getLikeStatus() == 4){
                    resultString += "," + getString(R.string.lucky_money_finish);
                } else if(event.getLikeStatus() == 5){
                } else if(event.getStatus() == 4) {
                    resultString += "," + getString(R.string.lucky_money_out_of_date);
                }
                LuckyMoneyToast.getInstance().showToast(getActivity(),
                        null,
                        R.drawable.toast_img_success,
                        resultString);
                onLikeSucceeded(moneyId);
            }
        }

    }

    @Override
    public void onRelayFailure(LuckyMoneyRelayEvent event) {
        setLikeButtonEnabled(false);
        LuckyMoneyToast.getInstance().showToastById(getActivity(),
                null,
                R.drawable.toast_img_failed,
                R.string.lucky_money_like_share_failed);
    }

    @Override
    public void showLikeFinishedState() {
        shareHintText.setText(getString(R.string.lucky_money_share_hint_2));
        if (likeButton != null) {
            likeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetLikeState() {
        detailsAdapter.clear();
    }

    @Override
    public void startCountdown(long remainTimeMillis) {
        this.remainTimeMillis = remainTimeMillis;
    }

    @Override
    public void onLikeSucceeded(String moneyId) {
        ((OpenEnvelopeLikePresenter) getPresenter()).setDetailOnly(false);
        ((OpenEnvelopeLikePresenter) getPresenter()).setQueryAllMode(true);
        ((OpenEnvelopeLikePresenter) getPresenter()).requestOpenWithCode(moneyId);
    }

    @Override
    public void onFinishSucceeded(String moneyId) {
        LuckyMoneyToast.getInstance().showToastById(getActivity(),
                null,
                R.drawable.toast_img_success,
                R.string.lucky_money_action_success);
        likeFinishContainer.setVisibility(View.GONE);
        ((OpenEnvelopeLikePresenter) getPresenter()).setQueryAllMode(true);
        ((OpenEnvelopeLikePresenter) getPresenter()).requestOpenWithCode(moneyId);
    }

    @Override
    public void showLikeDetails(LuckyMoneyDetailsEvent details) {
        detailsEvent = details;
    }

    @Override
    protected void checkFling(int direction) {
        if (direction == 4) {
            if (((OpenEnvelopeLikePresenter) getPresenter()).isOpened()) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                    activity.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                }
            }
        }
    }

    /** help ui update **/

    void updateFooterVisibility() {
        // Decides whether the details fit on one screen. allItemsCount adds the header and footer
        // rows; for example, 3 detail rows give 5.
        int firstItemsCount = 2; // header and footer.
        int allItemsCount = firstItemsCount + detailItemCount;

        // If there are more rows than currently visible positions, the list scrolls, so the footer
        // stays inside the list and the fixed container is hidden.
        if (allItemsCount > detailsListView.getLastVisiblePosition() - detailsListView.getFirstVisiblePosition() + 1) {

            setAllMoneyVisible(false);

        } else {

            // Everything is visible here, so the last child is the footer row. Its bottom edge
            // (screen y plus height) is compared with the screen height to decide whether the
            // fixed container can replace it.
            View lastViewInList = detailsListView.getChildAt(allItemsCount - 1);
            int[] location = new int[2];
            lastViewInList.getLocationOnScreen(location);
            int y = location[1];
            if (lastViewInList.getHeight() + y <= MobileUtil.getScreenHeight()) {

                setAllMoneyVisible(true);

            } else {

                setAllMoneyVisible(false);

            }
        }
    }

    private void setAllMoneyVisible(boolean visible) {
        // Shows exactly one of the fixed all-lucky-money container and the in-list footer.
        if (visible) {
            allLuckyMoneyContainer.setVisibility(View.VISIBLE);
            detailFooterView.setVisibility(View.GONE);
        } else {
            allLuckyMoneyContainer.setVisibility(View.GONE);
            detailFooterView.setVisibility(View.VISIBLE);
        }
    }

    private void setLikeButtonEnabled(boolean enabled) {
        // The button can be null if the header was never inflated, so calls are ignored then. Each
        // state also sets its matching left icon; setCompoundDrawables draws with the drawable's
        // own bounds, so those are set to its minimum size first.
        if (likeButton != null) {
            if (enabled) {
                likeButton.setEnabled(true);
                Drawable leftDrawable = getResources().getDrawable(R.drawable.lucky_money_like_left_drawable_normal);
                leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                likeButton.setCompoundDrawables(leftDrawable, null, null, null);
            } else {
                likeButton.setEnabled(false);
                Drawable leftDrawable = getResources().getDrawable(R.drawable.lucky_money_like_left_drawable_disable);
                leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                likeButton.setCompoundDrawables(leftDrawable, null, null, null);
            }
        }
    }

    /**
     * Binds the details into the list header and fills the detail list.
     *
     * @param event the details to show
     */
    @SuppressLint("SetTextI18n")
    private void bindDetails(final LuckyMoneyDetailsEvent event) {
        // Data has arrived, so any refresh spinner from onRefresh is stopped without waiting for
        // its 5 s fallback.
        if (customedSwipeRefreshLayout.isRefreshing()) {
            customedSwipeRefreshLayout.setRefreshing(false);
        }

        // Kept for the share button, which needs the money id of the details now on screen.
        currentDetailsEvent = event;
        CircleImageView headerView = (CircleImageView) detailHeaderView.findViewById(R.id.header);
        String headerImageMd5 = event.getHeaderMd5();
        if (StringUtil.isNotBlank(headerImageMd5)) {
            ImageLoader2.getInstance().loadImage(headerImageMd5,
                    R.drawable.default_headicon_online,
                    headerView,
                    event.getUid(),
                    true,
                    TAG);
        }

        TextView txtDisplayName = (TextView) detailHeaderView.findViewById(R.id.txt_displayname);
        txtDisplayName.setText(event.getDisplayName());

        TextView txtWord = (TextView) detailHeaderView.findViewById(R.id.txt_word);
        txtWord.setText(event.getMessage());

        // Finish controls and dot loading start hidden on every bind; only the status-2 branch
        // below may turn them back on.
        likeFinishContainer.setVisibility(View.GONE);
        dotLoading.setVisibility(View.GONE);

        LinearLayout likeContainerParticipant = (LinearLayout) detailHeaderView.findViewById(R.id.container_like_ongoing);
        LinearLayout likeContainerDetail = (LinearLayout) detailHeaderView.findViewById(R.id.container_like_finished);

        // Status 2 shows the ongoing-like section to participants. Any other status shows the
        // finished section with the user's amount.
        if (event.getStatus() == 2) {
            // The finish option is offered only to the sender while some envelopes remain and some
            // money has been opened.
            if (event.isSender() && event.getRemainNum() > 0 && event.getOpenedTotalMoneyNum() > 0) {
                likeFinishContainer.setVisibility(View.VISIBLE);
            }
            if (event.isGetterContainerMe()) {
                likeContainerParticipant.setVisibility(View.VISIBLE);
                likeContainerDetail.setVisibility(View.GONE);
                TextView status = (TextView) detailHeaderView.findViewById(R.id.txt_like_status);
                // Only like counts 1 and 2 set a status text; other counts leave the text as
                // previously set.
                if (event.getLikeCount() == 1) {
                    status.setText(getString(R.string.lucky_money_like_state_time_one));
                } else if (event.getLikeCount() == 2) {
                    status.setText(getString(R.string.lucky_money_like_state_time_two));
                }

                // Like statuses 2 and 4 hide the like button and countdown and start the dot
                // animation; each then sets its own status text.
                if (event.getLikeStatus() == 2
                        || event.getLikeStatus() == 4) {
                    showLikeFinishedState();
                    remainTimeContainer.setVisibility(View.GONE);
                    dotLoading.setVisibility(View.VISIBLE);
                    dotLoading.startLoadingAnim();
                    if (event.getLikeStatus() == 4) {
                        status.setText(getString(R.string.lucky_money_like_state_manually_finished));
                    }
                    if (event.getLikeStatus() == 2) {
                        status.setText(getString(R.string.lucky_money_like_state_like_finished));
                    }
                }

                LuckyMoneyProgress progressBar = (LuckyMoneyProgress) detailHeaderView.findViewById(R.id.progressbar);
                // The progress bar is given the sent total and the opened total.
                progressBar.setProgressAndMax(event.getSendTotalMoneyNum(), event.getOpenedTotalMoneyNum());
                progressBar.invalidate();
                // The listener is replaced on each bind so it captures this event. It marks a
                // refresh as pending and opens with the current account and chat, but only when
                // both chat values are positive.
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OpenEnvelopeLikePresenter) getPresenter()).setRefreshPending(true);
                        String uid = AccountUtil.getInstance().getUid();
                        int gid = MessageLogic.getInstance().getCurrentChatType();
                        long chatId = MessageLogic.getInstance().getCurrentChatId();
                        if (gid > 0 && chatId > 0) {
                            ((OpenEnvelopeLikePresenter) getPresenter())
                                    .openEnvelope(uid, event.getMoneyId(), gid, chatId, event.getMessage());
                        }
                    }
                });
                // Button state follows the event's like-active flag, with the matching icon.
                setLikeButtonEnabled(event.isLikeActive());
            } else {
                likeContainerParticipant.setVisibility(View.GONE);
                likeContainerDetail.setVisibility(View.GONE);
            }
        } else {
            likeContainerParticipant.setVisibility(View.GONE);
            likeContainerDetail.setVisibility(View.VISIBLE);
            LinearLayout containerNum = (LinearLayout) detailHeaderView.findViewById(R.id.container_money_num);
            // The amount block shows only if the user is among the getters and the opened money
            // string is not exactly "0.00".
            if (event.isGetterContainerMe() && !"0.00".equals(event.getOpenedMoney())) {
                containerNum.setVisibility(View.VISIBLE);
                TextView txtNumber = (TextView) detailHeaderView.findViewById(R.id.open_envelope_money_num);
                txtNumber.setText(event.getOpenedMoney());

                TextView divide = (TextView) detailHeaderView.findViewById(R.id.open_envelope_money_num_divide);
                int[] likeMoneys = event.getLikeMoneys();
                // The split line needs exactly two positive values in cents. Example: {150, 250}
                // is shown as "1.50+2.50" in the default locale.
                if (likeMoneys != null && likeMoneys.length == 2 && likeMoneys[0] > 0 && likeMoneys[1] > 0) {
                    divide.setVisibility(View.VISIBLE);
                    divide.setText(String.format(Locale.getDefault(), "%.2f", likeMoneys[0] / 100.0f)
                            + "+" + String.format(Locale.getDefault(), "%.2f", likeMoneys[1] / 100.0f));
                } else {
                    divide.setVisibility(View.GONE);
                }
            } else {
                containerNum.setVisibility(View.GONE);
            }
        }

        // The row count is this event's own page length; the adapter keeps older rows, since
        // addItems appends.
        detailItemCount = event.getDetailItems().length;

        detailsAdapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        detailsAdapter.notifyDataSetChanged();

        // The footer check is posted until after layout, as in showAllDetails, so the list's
        // visible positions reflect the new rows.
        detailsListView.post(new Runnable() {
            @Override
            public void run() {
                updateFooterVisibility();
            }
        });
    }

    /**
     * True once the opening transition has started in this view instance; onCreateView resets it.
     */
    public boolean isEnvelopeOpened() {
        return envelopeOpened;
    }

}
