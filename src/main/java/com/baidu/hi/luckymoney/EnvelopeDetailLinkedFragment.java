/*
 * A detail screen for one lucky-money envelope that renders the data the presenter hands it.
 * onCreateView reads the envelope event from the arguments and builds the list with a header and
 * an inline footer. It also wires scroll callbacks to the presenter. Before the base activity
 * setup runs, the presenter gets its context; it then calls one of the four show*State methods,
 * which fill the shared header view and append detail rows. A posted runnable then decides whether
 * the inline footer or the fixed footer container is shown, based on whether the last row fits on
 * screen.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.widget.CircleImageView;

public class EnvelopeDetailLinkedFragment extends BaseDetailFragment implements EnvelopeDetailPresenter.EnvelopeDetailView {

    /**
     * Package-private so the posted footer runnable and the scroll-driven adapter methods can
     * reach the same list instance.
     */
    ListView detailsListView;

    private LuckyMoneyDetailsAdapter adapter;
    private FrameLayout loadingContainer;
    private LinearLayout footerContainer;
    private TextView allMoneyHintView;
    private TextView moneyHintView;
    /**
     * Number of detail rows from the last multi-chat render; the footer check adds 2 to it for the
     * header and footer rows. The single-chat renders never set it, so it keeps its earlier value,
     * starting at 0.
     */
    int itemCount;
    private View headerView;
    private View footerView;
    /**
     * Read from the arguments under "parcelable_key"; stays null when the fragment has no
     * arguments, and the presenter reads it through getEvent.
     */
    private LuckyMoneyDetailsEvent event;

    @Override
    public BaseView getView2(){
        return getDetailView();
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void onPrepare() {

    }

    public EnvelopeDetailPresenter newPresenter() {
        return new EnvelopeDetailPresenter();
    }

    public EnvelopeDetailPresenter.EnvelopeDetailView getDetailView() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the back press as handled.
        return true;
    }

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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The event must be read here, before the presenter asks for it via getEvent.
        if (getArguments() != null) {
            event = getArguments().getParcelable("parcelable_key");
        }

        View contentView = inflater.inflate(R.layout.lucky_money_detail_linked, container, false);

        ImageButton btnClose = (ImageButton) contentView.findViewById(R.id.btn_close);
        detailsListView = (ListView) contentView.findViewById(R.id.list_details);
        loadingContainer = (FrameLayout) contentView.findViewById(R.id.container_loading);
        footerContainer = (LinearLayout) contentView.findViewById(R.id.containter_footer);
        allMoneyHintView = (TextView) contentView.findViewById(R.id.txt_all_luckymoney_hint2);
        moneyHintView = (TextView) contentView.findViewById(R.id.txt_money_hint2);

        // Inflated with a null parent, which is why InflateParams is suppressed; it is added as a
        // non-selectable row before setAdapter, the order older ListView versions require.
        headerView = inflater.inflate(R.layout.lucky_money_detail_header, null);
        detailsListView.addHeaderView(headerView, null, false);
        adapter = new LuckyMoneyDetailsAdapter(getActivity(), detailsListView);
        detailsListView.setAdapter(adapter);
        // Runs after the list has laid out, so visible positions and child heights are real. If
        // the header, items and footer (itemCount + 2) do not all fit in the visible range, the
        // inline footer stays. Otherwise the last child is measured. For example, with itemCount 3
        // there are 5 rows; if positions 0 to 4 are visible, 5 is not greater than 5, so child 4
        // (the footer) is checked.
        detailsListView.post(new Runnable() {
            @Override
            public void run() {
                if (itemCount + 2 > (detailsListView.getLastVisiblePosition() -
                        detailsListView.getFirstVisiblePosition() + 1)) {
                    updateFooterVisibility(false);
                } else {
                    // Index itemCount + 1 is the footer row, counting the header at 0 and items at
                    // 1 to itemCount.
                    View itemView = detailsListView.getChildAt(itemCount + 2 - 1);
                    int[] location = new int[2];
                    itemView.getLocationOnScreen(location);
                    int y = location[1];
                    // When the footer row's bottom edge is at or above the screen height, the list
                    // is short enough to use the fixed bottom container instead.
                    if (y + itemView.getHeight() <= MobileUtil.getScreenHeight()) {
                        updateFooterVisibility(true);
                    } else {
                        updateFooterVisibility(false);
                    }
                }
            }
        });

        footerView = inflater.inflate(R.layout.lucky_money_detail_footer, null);
        TextView txtAllMoneyHint = (TextView) footerView.findViewById(R.id.txt_all_luckymoney_hint1);
        detailsListView.addFooterView(footerView);

        ScrollBottomListener scrollListener = new ScrollBottomListener();
        // The cast holds because createPresenter returns an EnvelopeDetailPresenter, which
        // implements ScrollCallback; the presenter then toggles avatar loading through
        // resetAdapter and refreshAdapter.
        scrollListener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        detailsListView.setOnScrollListener(scrollListener);

        // The fixed footer starts hidden until the posted runnable picks which footer to show.
        footerContainer.setVisibility(View.GONE);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must be a LuckyMoneyActivity or this cast throws; a null activity, such
                // as after detach, is skipped.
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        // The inline footer link and the fixed container link below do the same thing, so the user
        // gets the same action whichever footer is visible.
        txtAllMoneyHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                }
                StatEventReportUtil.reportMyLmRecordClick();
            }
        });

        allMoneyHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
                }
                StatEventReportUtil.reportMyLmRecordClick();
            }
        });
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The context is set before the base call so it is in place whenever renderDetail runs,
        // since most of its branches use it for getString.
        EnvelopeDetailPresenter presenter = (EnvelopeDetailPresenter) getPresenter();
        presenter.init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void resetAdapter() {
        // Called when scrolling starts, so rows drawn mid-scroll skip avatar loading.
        adapter.disableAvatarLoad();
    }

    @Override
    public void refreshAdapter() {
        adapter.enableAvatarLoad();
        // Re-enables avatar loading and redraws, so rows drawn without avatars during the scroll
        // get them now.
        adapter.notifyDataSetChanged();
    }

    /**
     * true shows the fixed container and hides the inline footer; false does the opposite, so
     * exactly one of the two is visible.
     */
    void updateFooterVisibility(boolean visibility) {
        if (visibility) {
            footerContainer.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        } else {
            footerContainer.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setLoading(boolean isLoadding) {
        if (isLoadding) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public LuckyMoneyDetailsEvent getEvent() {
        return event;
    }

    @Override
    public void showSingleSenderState(LuckyMoneyDetailsEvent event, String txtDesc) {
        // Only status 2 shows the money hint. It also adds a 30 dp bottom margin so the list ends
        // above the hint; any other status hides the hint and clears the margin.
        allMoneyHintView.setVisibility(View.VISIBLE);
        if (event.getStatus() == 2) {
            moneyHintView.setVisibility(View.VISIBLE);
            moneyHintView.setText(getString(R.string.lucky_money_send_money_hint));
            setListMargin(30);
        } else {
            moneyHintView.setVisibility(View.GONE);
            setListMargin(0);
        }
        LinearLayout moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        // In this state the header hides the amount block and the wallet link and shows the
        // description line.
        moneyContainer.setVisibility(View.GONE);

        TextView openEnvelopeBaiduPay = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        openEnvelopeBaiduPay.setVisibility(View.GONE);

        TextView txtDescView = (TextView) headerView.findViewById(R.id.txt_desc);
        txtDescView.setVisibility(View.VISIBLE);


        // This local CircleImageView shadows the headerView field, so the rest of the method
        // reaches the field through this.headerView.
        CircleImageView headerView = (CircleImageView) this.headerView.findViewById(R.id.header);
        TextView txtDisplayname = (TextView) this.headerView.findViewById(R.id.txt_displayname);
        TextView txtWord = (TextView) this.headerView.findViewById(R.id.txt_word);
        String md5 = event.getHeaderMd5();
        // The avatar is requested only when the md5 is not blank; otherwise the image view keeps
        // whatever it already shows.
        if (StringUtil.isNotBlank(md5)) {
            ImageLoader2.getInstance().loadImage(md5, R.drawable.default_headicon_online, headerView,
                    event.getUid(), true, "EnvelopeDetailLinkedFragment");
        }
        txtDisplayname.setText(event.getDisplayName());
        txtWord.setText(event.getMessage());

        txtDescView.setText(txtDesc);

        // Rows are appended to what the adapter already holds, and itemCount is left unchanged
        // here.
        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showSingleGetterState(LuckyMoneyDetailsEvent event) {
        // The hint text changes but its visibility is left as it was, the divider is removed, and
        // no detail rows are added in this state.
        allMoneyHintView.setVisibility(View.VISIBLE);
        moneyHintView.setText(getString(R.string.lucky_money_use_hint));
        detailsListView.setDivider(null);

        LinearLayout moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        moneyContainer.setVisibility(View.VISIBLE);

        TextView tvOpenEnvelopeBaiduPay = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        tvOpenEnvelopeBaiduPay.setVisibility(View.VISIBLE);
        // Starts the wallet balance screen after initialising the wallet with the same activity,
        // then reports the click.
        tvOpenEnvelopeBaiduPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WalletManager.getInstance().initWallet(getActivity());
                WalletManager.getInstance().startWalletBalance(getActivity());
                StatEventReportUtil.reportGetMoneyClick();
            }
        });

        TextView txtDescView = (TextView) headerView.findViewById(R.id.txt_desc);
        txtDescView.setVisibility(View.GONE);

        CircleImageView headerView = (CircleImageView) this.headerView.findViewById(R.id.header);
        TextView txtDisplayname = (TextView) this.headerView.findViewById(R.id.txt_displayname);
        TextView txtWord = (TextView) this.headerView.findViewById(R.id.txt_word);

        TextView tvOpenEnvelopeMoneyNum = (TextView) this.headerView.findViewById(R.id.open_envelope_money_num);

        String md5 = event.getHeaderMd5();
        if (StringUtil.isNotBlank(md5)) {
            ImageLoader2.getInstance().loadImage(md5, R.drawable.default_headicon_online, headerView,
                    event.getUid(), true, "EnvelopeDetailLinkedFragment");
        }
        txtDisplayname.setText(event.getDisplayName());
        txtWord.setText(event.getMessage());
        tvOpenEnvelopeMoneyNum.setText(event.getOpenedMoney());
    }

    @Override
    public void showMultiSenderState(LuckyMoneyDetailsEvent event, String content, boolean shouldFooterVisibilityPredict) {
        allMoneyHintView.setVisibility(View.VISIBLE);
        // true, which the presenter passes only for status 3, changes the text and leaves
        // visibility as it is; false forces the hint visible with the send text.
        if (shouldFooterVisibilityPredict) {
            moneyHintView.setText(getString(R.string.lucky_money_use_hint));
        } else {
            moneyHintView.setVisibility(View.VISIBLE);
            moneyHintView.setText(getString(R.string.lucky_money_send_money_hint));
        }

        LinearLayout moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        TextView tvOpenEnvelopeBaiduPay = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        // The amount block and wallet link appear only when the current user is among the getters.
        if (event.isGetterContainerMe()) {
            moneyContainer.setVisibility(View.VISIBLE);
            tvOpenEnvelopeBaiduPay.setVisibility(View.VISIBLE);
            tvOpenEnvelopeBaiduPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WalletManager.getInstance().initWallet(getActivity());
                    WalletManager.getInstance().startWalletBalance(getActivity());
                    StatEventReportUtil.reportGetMoneyClick();
                }
            });
        } else {
            moneyContainer.setVisibility(View.GONE);
            tvOpenEnvelopeBaiduPay.setVisibility(View.GONE);
        }

        TextView txtDescView = (TextView) headerView.findViewById(R.id.txt_desc);
        txtDescView.setVisibility(View.VISIBLE);

        CircleImageView headerView = (CircleImageView) this.headerView.findViewById(R.id.header);
        TextView txtDisplayname = (TextView) this.headerView.findViewById(R.id.txt_displayname);
        TextView txtWord = (TextView) this.headerView.findViewById(R.id.txt_word);
        TextView tvOpenEnvelopeMoneyNum = (TextView) this.headerView.findViewById(R.id.open_envelope_money_num);
        String md5 = event.getHeaderMd5();
        if (StringUtil.isNotBlank(md5)) {
            ImageLoader2.getInstance().loadImage(md5, R.drawable.default_headicon_online,
                    headerView, event.getUid(), true, "EnvelopeDetailLinkedFragment");
        }
        txtDisplayname.setText(event.getDisplayName());
        txtWord.setText(event.getMessage());
        tvOpenEnvelopeMoneyNum.setText(event.getOpenedMoney());
        txtDescView.setText(content);
        // itemCount must be set here so the posted footer runnable counts the right number of
        // rows; it throws if the detail array is null.
        itemCount = event.getDetailItems().length;
        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMultiGetterState(LuckyMoneyDetailsEvent event, String content) {
        // Same header filling as the multi-sender state, but the hint always uses the use-hint
        // text and its visibility is untouched.
        allMoneyHintView.setVisibility(View.VISIBLE);
        moneyHintView.setText(getString(R.string.lucky_money_use_hint));

        LinearLayout moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        TextView tvOpenEnvelopeBaiduPay = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        if (event.isGetterContainerMe()) {
            moneyContainer.setVisibility(View.VISIBLE);
            tvOpenEnvelopeBaiduPay.setVisibility(View.VISIBLE);
            tvOpenEnvelopeBaiduPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WalletManager.getInstance().initWallet(getActivity());
                    WalletManager.getInstance().startWalletBalance(getActivity());
                    StatEventReportUtil.reportGetMoneyClick();
                }
            });
        } else {
            moneyContainer.setVisibility(View.GONE);
            tvOpenEnvelopeBaiduPay.setVisibility(View.GONE);
        }

        TextView txtDescView = (TextView) headerView.findViewById(R.id.txt_desc);
        txtDescView.setVisibility(View.VISIBLE);

        CircleImageView headerView = (CircleImageView) this.headerView.findViewById(R.id.header);
        TextView txtDisplayname = (TextView) this.headerView.findViewById(R.id.txt_displayname);
        TextView txtWord = (TextView) this.headerView.findViewById(R.id.txt_word);
        TextView tvOpenEnvelopeMoneyNum = (TextView) this.headerView.findViewById(R.id.open_envelope_money_num);
        String md5 = event.getHeaderMd5();
        if (StringUtil.isNotBlank(md5)) {
            ImageLoader2.getInstance().loadImage(md5, R.drawable.default_headicon_online,
                    headerView, event.getUid(), true, "EnvelopeDetailLinkedFragment");
        }
        txtDisplayname.setText(event.getDisplayName());
        txtWord.setText(event.getMessage());
        tvOpenEnvelopeMoneyNum.setText(event.getOpenedMoney());
        txtDescView.setText(content);
        // The row count is updated before the rows are appended, as in the sender state.
        itemCount = event.getDetailItems().length;
        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }

    private void setListMargin(int bottomMargin) {
        // Builds new layout params that replace the list's current ones. The BELOW rule on the nav
        // bar is added again because the new params carry none of the old rules. For example, 30
        // becomes dip2px(30) pixels at the bottom.
        RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.navibar_layout);
        LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
        if (activity != null) {
            // With no attached activity the margin stays 0, yet the params are still applied.
            layoutParams.setMargins(0, 0, 0, CommonUtils.dip2px(activity, bottomMargin));
        }
        detailsListView.setLayoutParams(layoutParams);
    }

    @Override
    protected void checkFling(int flingDirection) {
        // Only direction 4 acts: it runs the activity's back handling, then swaps in a
        // slide-to-the-right exit animation; other directions do nothing.
        if (flingDirection == 4) {
            LuckyMoneyActivity activity = (LuckyMoneyActivity) getActivity();
            if (activity != null) {
                activity.onBackPressed();
                activity.overridePendingTransition(com.baidu.hi.R.anim.act_finish_in_from_left,
                        com.baidu.hi.R.anim.act_finish_out_to_right);
            }
        }
    }
}
