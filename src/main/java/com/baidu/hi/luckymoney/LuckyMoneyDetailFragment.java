/*
 * Renders one received or sent money envelope from a LuckyMoneyDetailsEvent: a header with avatar,
 * display name, message, amount and a wallet-balance link, plus a list of detail items shown
 * through LuckyMoneyDetailsAdapter. The fragment is its own view for an
 * EnvelopeDetailPresenterLegacy, which is given the activity before the base class binds it. The
 * event comes from the fragment arguments in onCreateView and is exposed through getEvent. The
 * four show*State methods differ in which header parts are visible and whether list items are
 * added. A rightward swipe or the close button leaves through the activity's back handling.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.widget.CircleImageView;

/**
 * 消息页 的 红包 页面
 *
 */

public class LuckyMoneyDetailFragment extends BaseDetailFragment
        implements EnvelopeDetailPresenterLegacy.EnvelopeDetailViewLegacy {

    private View headerView;
    private LuckyMoneyDetailsAdapter adapter;
    private LuckyMoneyDetailsEvent eventData;

    private FrameLayout loadingContainer;

    @Override
    public BaseView getView2() {
        return getDetailView();
    }


    /**
     * Called from the base class field initializer, before this class's fields are assigned, so it
     * only constructs a new presenter and touches no instance state.
     */
    @Override
    public BasePresenter createPresenter() {
        return createPresenter5();
    }

    public EnvelopeDetailPresenterLegacy createPresenter5() {
        return new EnvelopeDetailPresenterLegacy();
    }

    /**
     * The base class binds and unbinds the presenter against this object.
     */
    public EnvelopeDetailPresenterLegacy.EnvelopeDetailViewLegacy getDetailView() {
        return this;
    }



    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The FragmentHost check and handler setup happen in the base onCreate.
     */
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
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated with no parent, which the lint suppression covers, and added as a
        // non-selectable header with no data. It is added before setAdapter, as older ListView
        // versions require.
        View view = inflater.inflate(R.layout.lucky_money_detail, container, false);
        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btn_close);
        ListView listView = (ListView) view.findViewById(R.id.list_details);
        loadingContainer = (FrameLayout) view.findViewById(R.id.container_loading);

        ScrollBottomListener listener;

        headerView = inflater.inflate(R.layout.lucky_money_detail_header, null);
        listView.addHeaderView(headerView, null, false);

        adapter = new LuckyMoneyDetailsAdapter(getActivity(), listView);
        listView.setAdapter(adapter);

        listener = new ScrollBottomListener();
        // The presenter must also implement ScrollBottomListener.ScrollCallback, or this cast
        // throws while the view is created.
        listener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        listView.setOnScrollListener(listener);

        //关闭
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // getActivity() is null once the fragment is detached, so the click does nothing
                // then.
                if (activity != null) activity.onBackPressed();
            }
        });

        // eventData stays null when there are no arguments or nothing is stored under the key.
        Bundle bundle = getArguments();
        if (bundle != null) {
            eventData = bundle.getParcelable("parcelable_key");
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((EnvelopeDetailPresenterLegacy) getPresenter()).init(getActivity());

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Avatar loading in the list is paused here and turned back on in refreshAdapter, which also
     * redraws the rows.
     */
    @Override
    public void resetAdapter() {
        adapter.disableAvatarLoad();
    }

    @Override
    public void refreshAdapter() {
        adapter.enableAvatarLoad();
        adapter.notifyDataSetChanged();
    }

    /**
     * loadingContainer is assigned in onCreateView, so this must only run once the view exists.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public LuckyMoneyDetailsEvent getEvent() {
        return eventData;
    }

    /**
     * Sender of a single envelope: the amount block and wallet link are hidden, the description is
     * shown, and the event's detail items go to the adapter. The avatar is loaded only for a
     * non-blank header hash; otherwise the image view keeps its current content.
     */
    @Override
    public void showSingleSenderState(LuckyMoneyDetailsEvent event, String desc) {
        ((LinearLayout) headerView.findViewById(R.id.container_money_num)).setVisibility(View.GONE);
        ((TextView) headerView.findViewById(R.id.open_envelope_baidu_pay)).setVisibility(View.GONE);
        TextView textView = (TextView) headerView.findViewById(R.id.txt_desc);
        textView.setVisibility(View.VISIBLE);

        CircleImageView imageView = (CircleImageView) headerView.findViewById(R.id.header);
        TextView displayName = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);

        String headerMd5 = event.getHeaderMd5();

        if (StringUtil.isNotBlank(headerMd5)) {
            ImageLoader2.getInstance().loadImage(headerMd5, R.drawable.default_headicon_online, imageView, event.getUid(), true, "EnvelopeDetailFragment");
        }
        displayName.setText(event.getDisplayName());
        word.setText(event.getMessage());
        textView.setText(desc);

        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));

        adapter.notifyDataSetChanged();
    }

    /**
     * Receiver of a single envelope: the amount and a link that opens the wallet balance and
     * reports the click are shown, the description is hidden, and no list items are added.
     */
    @Override
    public void showSingleGetterState(LuckyMoneyDetailsEvent event) {
        ((LinearLayout) headerView.findViewById(R.id.container_money_num)).setVisibility(View.VISIBLE);
        TextView tvGetMoney = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        // 领取 红包 页面
        tvGetMoney.setVisibility(View.VISIBLE);
        tvGetMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletManager.getInstance().initWallet(getActivity());
                WalletManager.getInstance().startWalletBalance(getActivity());
                StatEventReportUtil.reportGetMoneyClick();
            }
        });

        TextView textView = (TextView) headerView.findViewById(R.id.txt_desc);
        textView.setVisibility(View.GONE);

        CircleImageView imageView = (CircleImageView) headerView.findViewById(R.id.header);
        TextView displayName = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView number = (TextView) headerView.findViewById(R.id.open_envelope_money_num);

        String headerMd5 = event.getHeaderMd5();

        if (StringUtil.isNotBlank(headerMd5)) {
            ImageLoader2.getInstance().loadImage(headerMd5, R.drawable.default_headicon_online, imageView, event.getUid(), true, "EnvelopeDetailFragment");
        }
        displayName.setText(event.getDisplayName());
        word.setText(event.getMessage());
        number.setText(event.getOpenedMoney());
    }

    /**
     * The amount block and wallet link appear only when the event says the current user is among
     * the receivers; the description and detail items are shown in both cases.
     */
    @Override
    public void showMultiSenderState(LuckyMoneyDetailsEvent event, String desc, boolean isSetter) {
        LinearLayout numContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        TextView tvGetMoney = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        //如果是自己领取的红包，显示 领取纯金额，若不是 自己领取的 红包 则不显示
        if (event.isGetterContainerMe()) { //是自己领取的了红包
            numContainer.setVisibility(View.VISIBLE);
            tvGetMoney.setVisibility(View.VISIBLE);
            tvGetMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WalletManager.getInstance().initWallet(getActivity());
                    WalletManager.getInstance().startWalletBalance(getActivity());
                    StatEventReportUtil.reportGetMoneyClick();
                }
            });
        } else {
            numContainer.setVisibility(View.GONE);
            tvGetMoney.setVisibility(View.GONE);
        }
        TextView textView = (TextView) headerView.findViewById(R.id.txt_desc);
        textView.setVisibility(View.VISIBLE);

        CircleImageView imageView = (CircleImageView) headerView.findViewById(R.id.header);
        TextView displayName = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView number = (TextView) headerView.findViewById(R.id.open_envelope_money_num);

        String headerMd5 = event.getHeaderMd5();

        if (StringUtil.isNotBlank(headerMd5)) {
            ImageLoader2.getInstance().loadImage(headerMd5, R.drawable.default_headicon_online, imageView, event.getUid(), true, "EnvelopeDetailFragment");
        }
        displayName.setText(event.getDisplayName());
        word.setText(event.getMessage());
        number.setText(event.getOpenedMoney());

        textView.setText(desc);

        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));

        adapter.notifyDataSetChanged();
    }

    /**
     * Same header and list handling as showMultiSenderState, with the amount and wallet link again
     * depending on isGetterContainerMe.
     */
    @Override
    public void showMultiGetterState(LuckyMoneyDetailsEvent event, String desc) {
        LinearLayout numContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        TextView tvGetMoney = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        //如果是自己领取的红包，显示 领取纯金额，若不是 自己领取的 红包 则不显示
        if (event.isGetterContainerMe()) { //是自己领取的了红包
            numContainer.setVisibility(View.VISIBLE);
            tvGetMoney.setVisibility(View.VISIBLE);
            tvGetMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WalletManager.getInstance().initWallet(getActivity());
                    WalletManager.getInstance().startWalletBalance(getActivity());
                    StatEventReportUtil.reportGetMoneyClick();
                }
            });
        } else {
            numContainer.setVisibility(View.GONE);
            tvGetMoney.setVisibility(View.GONE);
        }
        TextView textView = (TextView) headerView.findViewById(R.id.txt_desc);
        textView.setVisibility(View.VISIBLE);

        CircleImageView imageView = (CircleImageView) headerView.findViewById(R.id.header);
        TextView displayName = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView number = (TextView) headerView.findViewById(R.id.open_envelope_money_num);

        String headerMd5 = event.getHeaderMd5();

        if (StringUtil.isNotBlank(headerMd5)) {
            ImageLoader2.getInstance().loadImage(headerMd5, R.drawable.default_headicon_online, imageView, event.getUid(), true, "EnvelopeDetailFragment");
        }
        displayName.setText(event.getDisplayName());
        word.setText(event.getMessage());
        number.setText(event.getOpenedMoney());

        textView.setText(desc);

        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void checkFling(int type) {

        // Only code 4, a rightward fling past 80px with under 80px vertical drift, closes the
        // screen; up, down and left flings are ignored.
        if (type == 4) {
            Activity backHandledInterface = getActivity();
            if (backHandledInterface != null) {
                backHandledInterface.onBackPressed();
            }
        }
    }
}
