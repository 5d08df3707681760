/*
 * Shows the detail page of a lucky-money envelope that receivers can "like", and is the view half
 * of an EnvelopeLikeDetailPresenter pair. onCreateView reads a LuckyMoneyDetailsEvent from the
 * arguments, builds a ListView with an inflated header (sender, countdown, like controls) and
 * footer, and wires clicks either to the presenter or to the hosting LuckyMoneyActivity. The
 * presenter then drives the screen through the view callbacks: summary callbacks call
 * renderDetails, which fills the header and adds rows to the adapter. A deferred layout check
 * decides whether the "all lucky money" hint sits inside the list or in a fixed container. The
 * countdown is a plain millisecond field, set by showCountdown and spent 1000 ms per isViewActive
 * call.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyRelayEvent;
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

import java.util.Locale;

public class LuckyMoneyLikeDetailLinkedFragment
        extends BaseDetailFragment
        implements SwipeRefreshLayout.OnRefreshListener, EnvelopeLikeDetailPresenter.EnvelopeLikeDetailView {
    private FrameLayout loadingContainer;

    /**
     * Hands the base class this fragment as its view callback, through asViewCallback.
     */
    @Override
    public BaseView getView2() {
        return asViewCallback();
    }

    /**
     * The base class calls this factory for its presenter; every later getPresenter() cast to
     * EnvelopeLikeDetailPresenter depends on newPresenter returning that type.
     */
    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    public EnvelopeLikeDetailPresenter newPresenter() {
        return new EnvelopeLikeDetailPresenter();
    }

    public EnvelopeLikeDetailPresenter.EnvelopeLikeDetailView asViewCallback() {
        return this;
    }

    /**
     * Back handling is left entirely to the presenter, whose boolean result is returned unchanged.
     */
    @Override
    public boolean onBackPressed() {
        return ((EnvelopeLikeDetailPresenter) getPresenter()).handleBackPressed();
    }

    @Override
    protected void onPrepare() {
    }

    private FrameLayout openAnimContainer;
    private TextView pageLoadingText;
    private LinearLayout footerContainer;
    private TextView txtShareHint;

    private TextView remainTimeText;
    CustomedSwipeRefreshLayout customedSwipeRefreshLayout;
    private LuckyMoneyDetailsAdapter detailsAdapter;
    private Button likeButton;
    private Rotatable envelopeAnimator;
    private LuckyMoneyDotLoading dotLoading;
    private ListView detailsList;
    private LinearLayout footerView;
    private View headerView;
    /**
     * Arguments supply the event and appendDetails may replace it; its money id, status and chat
     * context are read on every share, like, refresh and countdown expiry.
     */
    LuckyMoneyDetailsEvent detailsEvent;
    private TextView topAllHintText;
    private TextView topMoneyHintText;
    private TextView footerMoneyHintText;
    private LinearLayout finishContainer;
    /**
     * Values 2 and 3 make both the deferred checks in showDetails and renderDetails hide the
     * footer entirely instead of calling updateFooterState.
     */
    int openFrom;
    /**
     * Cached adapter count that updateFooterState uses to tell whether every row, plus header and
     * footer, fits on screen.
     */
    private int itemCount;
    /**
     * Countdown budget in milliseconds, set by showCountdown and reduced by 1000 on each
     * isViewActive call that returns true.
     */
    private long remainTimeMillis;
    private LinearLayout remainTimeContainer;
    /**
     * fromChatType and fromChatId must both be positive for sharing or liking to send anything;
     * otherwise sharing shows a failure toast and liking does nothing.
     */
    int fromChatType;
    long fromChatId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.setupStatusBar(getActivity(), R.id.navibar_layout, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments or no parcelled event, no view is created and every view field stays
        // null.
        if (getArguments() == null) {
            return null;
        }

        detailsEvent = getArguments().getParcelable("parcelable_key");
        if (detailsEvent == null) {
            return null;
        }

        // The chat context is copied out once here; it is not refreshed when appendDetails swaps
        // detailsEvent.
        openFrom = detailsEvent.getOpenFrom();
        fromChatType = detailsEvent.getFromChatType();
        fromChatId = detailsEvent.getFromChatId();

        View actView = inflater.inflate(R.layout.lucky_money_like_detail_linked, container, false);
        ImageButton btnClose = (ImageButton) actView.findViewById(R.id.btn_close);
        customedSwipeRefreshLayout = (CustomedSwipeRefreshLayout) actView.findViewById(R.id.swipe_container);
        customedSwipeRefreshLayout.setColorSchemeColors(Color.RED);
        customedSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);

        customedSwipeRefreshLayout.setOnRefreshListener(this);
        headerView = inflater.inflate(R.layout.lucky_money_like_detail_header, null);
        remainTimeContainer = (LinearLayout) headerView.findViewById(R.id.container_remain_time);
        remainTimeText = (TextView) headerView.findViewById(R.id.open_envelope_like_remain_time);
        TextView txtShareLike = (TextView) headerView.findViewById(R.id.open_envelope_share_like);
        txtShareHint = (TextView) headerView.findViewById(R.id.txt_share_hint);
        finishContainer = (LinearLayout) headerView.findViewById(R.id.container_like_finish);
        Button btnFinish = (Button) headerView.findViewById(R.id.btn_finish);
        likeButton = (Button) headerView.findViewById(R.id.btn_lucky_money_like);
        dotLoading = (LuckyMoneyDotLoading) headerView.findViewById(R.id.dot_loading);
        openAnimContainer = (FrameLayout) actView.findViewById(R.id.container_open_anim);
        FrameLayout rootOpenAnimLayout = (FrameLayout) actView.findViewById(R.id.root_open_anim);
        detailsList = (ListView) actView.findViewById(R.id.list_details);
        footerView = (LinearLayout) inflater.inflate(R.layout.lucky_money_detail_footer, null);
        TextView txtAllHint1 = (TextView) footerView.findViewById(R.id.txt_all_luckymoney_hint1);
        footerMoneyHintText = (TextView) footerView.findViewById(R.id.txt_money_hint1);
        footerContainer = (LinearLayout) actView.findViewById(R.id.containter_footer);
        topAllHintText = (TextView) actView.findViewById(R.id.txt_all_luckymoney_hint2);
        topMoneyHintText = (TextView) actView.findViewById(R.id.txt_money_hint2);
        loadingContainer = (FrameLayout) actView.findViewById(R.id.container_loading);
        pageLoadingText = (TextView) actView.findViewById(R.id.page_loading);

        // The header is added as non-selectable, so tapping it fires no item click. Header and
        // footer are added before setAdapter, which older ListView versions require.
        detailsList.addHeaderView(headerView, null, false);
        detailsList.addFooterView(footerView);
        // Both footers start hidden; setFooterVisible later shows exactly one of them.
        footerView.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);

        envelopeAnimator = new Rotatable.Builder(rootOpenAnimLayout)
                .setViewIds(R.id.envelope_open_front, R.id.envelope_open_back)
                .setDuration(500)
                .build();
        // The flip animation stays disabled until showLikeProgress shows its container and starts
        // it.
        envelopeAnimator.setEnabled(false);

        detailsAdapter = new LuckyMoneyDetailsAdapter(getActivity(), detailsList);
        detailsList.setAdapter(detailsAdapter);

        ScrollBottomListener scrollBottomListener = new ScrollBottomListener();
        // The presenter is cast to ScrollBottomListener.ScrollCallback, so it must implement that
        // interface or this line throws ClassCastException.
        scrollBottomListener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        detailsList.setOnScrollListener(scrollBottomListener);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                if (act != null) {
                    act.onBackPressed();
                }
            }
        });

        // Both "all lucky money" hints, the one in the list footer and the one fixed above it,
        // open the same fragment and report the same statistics event.
        txtAllHint1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity act = (LuckyMoneyActivity) getActivity();
                if (act != null) {
                    act.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                    StatEventReportUtil.reportMyLmRecordClick();
                }
            }
        });

        topAllHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity act = (LuckyMoneyActivity) getActivity();
                if (act != null) {
                    act.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                    StatEventReportUtil.reportMyLmRecordClick();
                }
            }
        });

        // Asks for confirmation first; only rightLogic, the branch that goes with the confirm
        // label, calls the presenter's reloadDetails, and leftLogic does nothing beyond returning
        // true.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmCancel = getResources().getString(R.string.button_cancel);
                String confirmOk = getResources().getString(R.string.button_confirm);
                DialogLogic.DialogCallback dialogCallBack = new DialogLogic.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        EnvelopeLikeDetailPresenter p =
                                (EnvelopeLikeDetailPresenter) getPresenter();
                        p.reloadDetails();
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }
                };
                String confirmMessage = getResources().getString(R.string.lucky_money_like_finish_confirm);
                DialogLogic.getInstance().showTwoButtonDialog(null, confirmMessage,
                        confirmCancel, confirmOk, dialogCallBack);
            }
        });

        txtShareLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing needs a real chat context; it casts the host activity to SelectActivity
                // and passes the envelope's money id.
                if (fromChatType > 0 && fromChatId > 0) {
                    ShareLogic.getInstance().shareLuckyMoney((SelectActivity) getActivity(),
                            new Handler(), null, detailsEvent.getMoneyId(),
                            fromChatType, fromChatId);
                } else {
                    LuckyMoneyToast.getInstance().showToastById(getActivity(),
                            null, R.drawable.toast_img_failed,
                            R.string.lucky_money_like_share_failed);
                }
            }
        });
        return actView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The presenter gets the activity before the superclass's onActivityCreated runs.
        EnvelopeLikeDetailPresenter presenter = (EnvelopeLikeDetailPresenter) getPresenter();
        presenter.init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Pull-to-refresh reloads the details from the current money id. The posted task forces the
     * spinner off after 5 s even if no response arrives; renderDetails turns it off earlier when
     * data comes back.
     */
    @Override
    public void onRefresh() {
        ((EnvelopeLikeDetailPresenter) getPresenter()).setLoadingMore(true);
        ((EnvelopeLikeDetailPresenter) getPresenter()).loadDetailsFrom(detailsEvent.getMoneyId());
        customedSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                customedSwipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);
    }

    @Override
    public void showAllLikes() {
        detailsAdapter.enableAvatarLoad();
    }

    /**
     * Unlike showAllLikes, this also calls notifyDataSetChanged, so rows already on screen are
     * redrawn without avatar loading.
     */
    @Override
    public void hideAllLikes() {
        detailsAdapter.disableAvatarLoad();
        detailsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLikeProgress() {
        LogUtil.i("EnvelopeLikeDetailLinkedFragment", "startOpenEnvelopeAnimation");
        openAnimContainer.setVisibility(View.VISIBLE);
        envelopeAnimator.start();
    }

    @Override
    public void hideLoading2() {
        LogUtil.i("EnvelopeLikeDetailLinkedFragment", "stopOpenEnvelopeAnimation");
        envelopeAnimator.stop();
        openAnimContainer.setVisibility(View.GONE);
    }

    @Override
    public void clearDetailItems() {
        LogUtil.i("EnvelopeLikeDetailLinkedFragment", "openEnvelopeSuccessAnimation");
    }

    @Override
    public void changeFragment(int nextState, Parcelable parcelable) {
        LuckyMoneyActivity act = (LuckyMoneyActivity) getActivity();
        if (act == null) {
            return;
        }

        if (nextState != LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT
                || (nextState == LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT
                && act.getTopFragment() == LuckyMoneyActivity.OPEN_ENVELOPE_LIKE_FRAGMENT)) {
            act.changeFragment(nextState, parcelable);
        }
    }

    @Override
    public void showErrorState() {
        LogUtil.i("EnvelopeLikeDetailLinkedFragment", "resetOpen");
        envelopeAnimator.stop();
        openAnimContainer.setVisibility(View.GONE);
    }

    /**
     * Closes the whole host activity; nothing in the header view is touched.
     */
    @Override
    public void hideLikeButton() {
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    @Override
    public LuckyMoneyDetailsEvent getDetailsEvent() {
        return detailsEvent;
    }

    /**
     * Each call spends one second of the countdown. With 3500 ms left, three calls show 3500, 2500
     * and 1500 ms and leave 500. The fourth call finds less than 1000 ms, marks the presenter as
     * loading, requests the first 15 detail rows and returns false. The displayed text is written
     * before the decrement, so it shows the value at the start of that second.
     */
    @Override
    public boolean isViewActive() {
        if (remainTimeMillis < 1000) {
            EnvelopeLikeDetailPresenter presenter = (EnvelopeLikeDetailPresenter) getPresenter();
            presenter.setLoadingMore(true);
            LuckyMoneyLogic.getInstance().requestDetailListPage(
                    fromChatType, fromChatId, detailsEvent.getMoneyId(), 15);
            return false;
        } else {
            remainTimeText.setText(DateUtils.formatDurationHms(remainTimeMillis));
            remainTimeMillis -= 1000;
            return true;
        }
    }

    @Override
    public void showSenderSummary(LuckyMoneyDetailsEvent event, String word, boolean isPersonal) {
        TextView txtWord = (TextView) headerView.findViewById(R.id.txt_desc);
        txtWord.setVisibility(View.VISIBLE);
        txtWord.setText(word);
        topAllHintText.setVisibility(View.VISIBLE);
        if (isPersonal) {
            footerMoneyHintText.setText(getString(R.string.lucky_money_use_hint));
            topMoneyHintText.setText(getString(R.string.lucky_money_use_hint));
        } else {
            footerMoneyHintText.setText(getString(R.string.lucky_money_send_money_hint));
            topMoneyHintText.setText(getString(R.string.lucky_money_send_money_hint));
        }
        renderDetails(event);
    }

    @Override
    public void showGetterSummary(LuckyMoneyDetailsEvent event, String word) {
        TextView txtWord = (TextView) headerView.findViewById(R.id.txt_desc);
        txtWord.setVisibility(View.VISIBLE);
        txtWord.setText(word);
        topAllHintText.setVisibility(View.VISIBLE);
        footerMoneyHintText.setText(getString(R.string.lucky_money_use_hint));
        topMoneyHintText.setText(getString(R.string.lucky_money_use_hint));
        if (event.getStatus() == 4) {
            DialogLogic.DialogCallback dialogCallback = new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    Activity act = getActivity();
                    if (act != null) {
                        act.finish();
                    }
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    return true;
                }
            };
            DialogLogic.getInstance().showTopDialog(null, getString(R.string.lucky_money_like_expired_hint_content),
                    getString(R.string.lucky_money_like_expired_hint_btn), dialogCallback);
        }

        renderDetails(event);
    }

    @Override
    public void setPageLoading(boolean isLoading) {
        // INVISIBLE rather than GONE keeps the text's space in the layout, so the page does not
        // shift when loading ends.
        if (isLoading) {
            pageLoadingText.setVisibility(View.VISIBLE);
        } else {
            pageLoadingText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showDetails(LuckyMoneyDetailsEvent item) {
        // A status of 2 on the event this fragment holds overrides the incoming item's status
        // before its rows are added.
        if (detailsEvent.getStatus() == 2) {
            item.setStatus(2);
        }

        detailsAdapter.addItems(LuckyMoneyUtils.toList(item.getDetailItems()));
        itemCount = detailsAdapter.getCount();
        // The footer check is posted to the list's UI-thread queue so it runs after the new rows
        // have had a chance to be laid out; measuring visible positions right after addItems could
        // see the old layout.
        detailsList.post(new Runnable() {
            @Override
            public void run() {
                if (openFrom != 2
                        && openFrom != 3) {
                    updateFooterState();
                } else {
                    hideFooter();
                }
            }
        });
    }

    @Override
    public void appendDetails(LuckyMoneyDetailsEvent event) {
        detailsEvent = event;
    }

    @Override
    public void showRelaySuccess(LuckyMoneyRelayEvent event) {
        String moneyId = detailsEvent.getMoneyId();
        if (event.getTargetType() == 1) {
            LuckyMoneyToast.getInstance().showToastById(getActivity(), null,
                    R.drawable.toast_img_success, R.string.lucky_money_like_share_success_double_chat);
        } else {
            if (event.isLikeActive()) {
                setLikeButtonEnabled(true);
                LuckyMoneyToast.getInstance().showToastById(getActivity(), null,
                        R.drawable.toast_img_success, R.string.lucky_money_like_share_success);
            } else {
                setLikeButtonEnabled(false);
                String str = getString(R.string.lucky_money_like_share_success);
                // Like status 2 or 4 appends the "finish" text; 1, 3 and 5 leave the plain success
                // text; any other like status appends "out of date" only when the event status is
                // 4. Example: like status 0 with status 4 gives success text, a comma, then the
                // out-of-date text.
                if (event.getLikeStatus() == 1) {
                    LogUtil.d("EnvelopeLikeDetailLinkedFragment", "default toast");
                } else if (event.getLikeStatus() == 2) {
                    str += "," + getString(R.string.lucky_money_finish);
                } else if (event.getLikeStatus() == 3) {
                    // 不追加提示
                } else if (event.getLikeStatus() == 4) {
                    str += "," + getString(R.string.lucky_money_finish);
                } else if (event.getLikeStatus() == 5) {
                    // 不追加提示
                } else {
                    if (event.getStatus() == 4) {
                        str = str + "," + getString(R.string.lucky_money_out_of_date);
                    }
                }
                LuckyMoneyToast.getInstance().showToast(getActivity(), null,
                        R.drawable.toast_img_success, str);
                refreshEnvelopeState(moneyId);
            }
        }
    }

    @Override
    public void showRelayFailure(LuckyMoneyRelayEvent event) {
        // A failed relay always disables the like button; the out-of-date text is added only when
        // the event status is 4.
        setLikeButtonEnabled(false);
        String str = getString(R.string.lucky_money_like_share_failed);
        if (event.getStatus() == 4) {
            str += "," + getString(R.string.lucky_money_out_of_date);
        }
        LuckyMoneyToast.getInstance().showToast(getActivity(),  null,
                R.drawable.toast_img_failed, str);

    }

    @Override
    public void showCompletedState() {
        // Swaps the share hint to its completed wording and removes the like button from layout;
        // renderDetails calls this for like status 2 or 4.
        txtShareHint.setText(getString(R.string.lucky_money_share_hint_2));
        if (likeButton != null) {
            likeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetHeader() {
        // The only place in this fragment that empties the adapter; showDetails and renderDetails
        // only pass rows to addItems.
        detailsAdapter.clear();
    }

    /**
     * 设置倒计时剩余时间
     *
     * @param remainMs 剩余毫秒数
     */
    @Override
    public void showCountdown(long remainMs) {
        remainTimeMillis = remainMs;
    }

    /**
     * setCompoundDrawables draws with the drawable's current bounds, so bounds are set to the
     * minimum size first or the icon would not appear. Both branches differ only in the enabled
     * flag and the drawable resource.
     */
    private void setLikeButtonEnabled(boolean isEnabled) {
        if (likeButton != null) {
            if (isEnabled) {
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
     * Marks the presenter as loading before asking it to reload the given envelope;
     * showFinishSuccess and onRefresh use the same pair of calls.
     */
    @Override
    public void refreshEnvelopeState(String moneyId) {
        ((EnvelopeLikeDetailPresenter) getPresenter()).setLoadingMore(true);
        ((EnvelopeLikeDetailPresenter) getPresenter()).loadDetailsFrom(moneyId);
    }

    @Override
    public void showFinishSuccess(String moneyId) {
        // After a manual finish succeeds, the finish container is hidden at once, before the
        // reload returns.
        LuckyMoneyToast.getInstance().showToastById(getActivity(),  null,
                R.drawable.toast_img_success, R.string.lucky_money_action_success);
        finishContainer.setVisibility(View.GONE);
        ((EnvelopeLikeDetailPresenter) getPresenter()).setLoadingMore(true);
        ((EnvelopeLikeDetailPresenter) getPresenter()).loadDetailsFrom(moneyId);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void renderDetails(final LuckyMoneyDetailsEvent event) {
        // Ends a pull-to-refresh as soon as data arrives, rather than waiting for onRefresh's 5 s
        // fallback.
        if (customedSwipeRefreshLayout.isRefreshing()) {
            customedSwipeRefreshLayout.setRefreshing(false);
        }
        CircleImageView imgHeader = (CircleImageView) headerView.findViewById(R.id.header);
        String headerFileName = event.getHeaderMd5();
        // The avatar loads only when the header file name is not blank; otherwise the image view
        // keeps whatever it already shows.
        if (StringUtil.isNotBlank(headerFileName)) {
            ImageLoader2.getInstance().loadImage(headerFileName, R.drawable.default_headicon_online,
                    imgHeader,
                    event.getUid(), true,
                    "EnvelopeLikeDetailLinkedFragment");
        }
        TextView txtFriendName = (TextView) headerView.findViewById(R.id.txt_displayname);
        txtFriendName.setText(event.getDisplayName());
        TextView txtWord = (TextView) headerView.findViewById(R.id.txt_word);
        txtWord.setText(event.getMessage());
        // The finish container and the dot loader are reset to hidden on every render; only the
        // branches below can show them again.
        finishContainer.setVisibility(View.GONE);
        dotLoading.setVisibility(View.GONE);
        LinearLayout likeProcessContainer = (LinearLayout) headerView.findViewById(R.id.container_like_ongoing);
        LinearLayout likeFinishContainer = (LinearLayout) headerView.findViewById(R.id.container_like_finished);
        // Status 2 takes the ongoing-like layout; every other status takes the finished layout
        // with the received amount.
        if (event.getStatus() == 2) {
            if (event.isSender()) {
                // Only the sender sees the manual-finish control, and only while some envelopes
                // remain and some money has already been opened.
                if (event.getRemainNum() > 0 && event.getOpenedTotalMoneyNum() > 0) {
                    finishContainer.setVisibility(View.VISIBLE);
                }
            }
            // A viewer who is not among the receivers sees neither like container.
            if (!event.isGetterContainerMe()) {
                likeProcessContainer.setVisibility(View.GONE);
                likeFinishContainer.setVisibility(View.GONE);
            } else {
                likeProcessContainer.setVisibility(View.VISIBLE);
                likeFinishContainer.setVisibility(View.GONE);
                TextView txtLikeState = (TextView) headerView.findViewById(R.id.txt_like_status);
                // Like counts other than 1 or 2 leave the status text as the layout or an earlier
                // render set it.
                if (event.getLikeCount() == 1) {
                    txtLikeState.setText(getString(R.string.lucky_money_like_state_time_one));
                } else if (event.getLikeCount() == 2) {
                    txtLikeState.setText(getString(R.string.lucky_money_like_state_time_two));
                }
                // Like status 2 (liking finished) or 4 (finished manually) hides the countdown,
                // starts the dot animation and overrides the like-count text with a finished
                // message.
                if (event.getLikeStatus() == 2
                        || event.getLikeStatus() == 4) {
                    showCompletedState();
                    remainTimeContainer.setVisibility(View.GONE);
                    dotLoading.setVisibility(View.VISIBLE);
                    dotLoading.startLoadingAnim();
                    if (event.getLikeStatus() == 4) {
                        txtLikeState.setText(getString(R.string.lucky_money_like_state_manually_finished));
                    }

                    if (event.getLikeStatus() == 2) {
                        txtLikeState.setText(getString(R.string.lucky_money_like_state_like_finished));
                    }
                }
                LuckyMoneyProgress progressbar = (LuckyMoneyProgress) headerView.findViewById(R.id.progressbar);
                // The progress bar receives the sent total and the opened total in that order and
                // is redrawn at once.
                progressbar.setProgressAndMax(event.getSendTotalMoneyNum(), event.getOpenedTotalMoneyNum());
                progressbar.invalidate();
                // The listener is replaced on every render and captures this render's event, so a
                // click likes the envelope as last shown. The refresh-pending flag is set before
                // the chat-context check, so it is set even when no like request is sent.
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((EnvelopeLikeDetailPresenter) getPresenter()).setRefreshPending(true);
                        String currentUid = AccountUtil.getInstance().getUid();
                        if (fromChatType > 0 && fromChatId > 0) {
                            ((EnvelopeLikeDetailPresenter) getPresenter()).likeEnvelope(
                                    currentUid, event.getMoneyId(), fromChatType, fromChatId, event.getMessage());
                        }
                    }
                });

                // The button's enabled state and icon follow the server's isLikeActive flag on
                // every render.
                setLikeButtonEnabled(event.isLikeActive());
            }
        } else {
            likeProcessContainer.setVisibility(View.GONE);
            likeFinishContainer.setVisibility(View.VISIBLE);
            LinearLayout moneyNumContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
            // The amount shows only for a receiver whose opened amount is not the string "0.00".
            if (event.isGetterContainerMe() && !"0.00".equals(event.getOpenedMoney())) {
                moneyNumContainer.setVisibility(View.VISIBLE);
                TextView txtMoneyNum = (TextView) headerView.findViewById(R.id.open_envelope_money_num);
                txtMoneyNum.setText(event.getOpenedMoney());
                TextView txtMoneyNumDivide = (TextView) headerView.findViewById(R.id.open_envelope_money_num_divide);
                int[] likeMoneys = event.getLikeMoneys();
                // The split "a+b" line needs exactly two positive parts, given in hundredths.
                // Example: {150, 75} gives "1.50+0.75" (the decimal mark follows the default
                // locale). An array such as {150, 0} hides the line.
                if (likeMoneys != null && likeMoneys.length == 2 && likeMoneys[0] > 0 && likeMoneys[1] > 0) {
                    txtMoneyNumDivide.setVisibility(View.VISIBLE);
                    txtMoneyNumDivide.setText(String.format(Locale.getDefault(),
                            "%.2f", likeMoneys[0] / 100.0f) + "+"
                            + String.format(Locale.getDefault(), "%.2f", likeMoneys[1] / 100.0f));
                } else {
                    txtMoneyNumDivide.setVisibility(View.GONE);
                }
            } else {
                moneyNumContainer.setVisibility(View.GONE);
            }
        }

        // Rows are added after the header is filled. The footer decision is posted so it sees the
        // list after it has been laid out, and is skipped in favour of hideFooter when openFrom is
        // 2 or 3.
        detailsAdapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        itemCount = detailsAdapter.getCount();
        detailsList.post(new Runnable() {
            @Override
            public void run() {
                if (openFrom != 2
                        && openFrom != 3) {
                    updateFooterState();
                } else {
                    hideFooter();
                }
            }
        });
    }

    @Override
    protected void checkFling(int type) {
        // Only fling type 4 goes back, using a slide-to-right exit animation; other types are
        // ignored.
        if (type == 4) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
                activity.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
        }
    }

    /**
     * Hides both footer forms, the fixed container and the in-list footer row.
     */
    public void hideFooter() {
        footerContainer.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    /**
     * Decides which footer form to use. The list holds itemCount rows plus one header and one
     * footer. If more rows exist than are visible, the list scrolls and the in-list footer is
     * kept. Example: itemCount 3 gives 5 rows; with 4 visible, 5 > 4, so the in-list footer shows.
     * If all rows are visible, the first visible position is 0, so getChildAt(itemCount + 1) is
     * the footer row. If its bottom edge is within the screen height, the fixed container replaces
     * it.
     */
    void updateFooterState() {
        int lastVisiblePosition = detailsList.getLastVisiblePosition();
        int firstVisiblePosition = detailsList.getFirstVisiblePosition();
        // 列表项加上头部和尾部
        if (itemCount + 1 + 1 > lastVisiblePosition - firstVisiblePosition + 1) {
            setFooterVisible(false);
        } else {
            View child = detailsList.getChildAt(itemCount + 1 + 1 - 1);
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            int top = location[1];
            if (top + child.getHeight() <= MobileUtil.getScreenHeight()) {
                setFooterVisible(true);
            } else {
                setFooterVisible(false);
            }
        }
    }

    /**
     * The flag names the fixed container: true shows it and hides the in-list footer, false does
     * the reverse, so exactly one footer is shown after each call.
     */
    private void setFooterVisible(boolean visible) {
        if (visible) {
            footerContainer.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        } else {
            footerContainer.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }
    }
}
