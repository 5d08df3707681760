/*
 * Shows the detail list of a lucky-money envelope, acting as the view for a
 * MultiGetterDetailPresenter. onCreateView reads a LuckyMoneyDetailsEvent from the arguments and
 * builds a list with a non-selectable header and a LuckyMoneyDetailsAdapter. It also hands the
 * presenter to the list's scroll listener, and onActivityCreated then initializes the presenter.
 * The presenter can read the event through getDetailsEvent and fill the header and rows through
 * showSenderSummary or showGetterSummary. It toggles the loading overlay with setLoading and
 * avatar loading with showAllLikes and hideAllLikes.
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
 * fragment:喜欢详情
 */
public class LuckyMoneyLikeDetailFragment  extends BaseDetailFragment implements MultiGetterDetailPresenter.MultiGetterDetailView {
    //加载布局
    private FrameLayout loadingContainer;
    //红包详情的实体
    private LuckyMoneyDetailsEvent detailsEvent;
    //adapter
    private LuckyMoneyDetailsAdapter adapter;
    //头view
    private View headerView;

    @Override
    public BaseView getView2() {
        return getDetailView();
    }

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
    public MultiGetterDetailPresenter createPresenter() {
        return new MultiGetterDetailPresenter();
    }

    /**
     * 获取当前view接口
     *
     * @return view
     */
    public MultiGetterDetailPresenter.MultiGetterDetailView getDetailView() {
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
        // Only direction 4 is handled, by delegating to the activity's back handling. Unlike the
        // envelope screen, no custom transition is set.
        if (direction == 4) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The status-bar setup is given the id of this layout's navigation bar, after the base
        // class's view setup.
        StatusBarUtil.setupStatusBar(getActivity(), R.id.navibar_layout, false);
    }

    /**
     * 创建view
     * @param inflater 对象
     * @param container 父布局
     * @param savedInstanceState state
     * @return view
     */
    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The value stored under parcelable_key must be a LuckyMoneyDetailsEvent or absent.
        // Without arguments, detailsEvent stays null.
        if (getArguments() != null) {
            detailsEvent = getArguments().getParcelable("parcelable_key");
        }
        View rootView = inflater.inflate(R.layout.lucky_money_like_detail, container, false);
        ImageButton closeBtn = (ImageButton) rootView.findViewById(R.id.btn_close);
        ListView listView = (ListView) rootView.findViewById(R.id.list_details);
        loadingContainer = (FrameLayout) rootView.findViewById(R.id.container_loading);
        // The header is inflated with a null parent because the list supplies header layout
        // params; the InflateParams lint warning is suppressed on this method for that reason.
        headerView = inflater.inflate(R.layout.lucky_money_like_detail_header, null);
        // The header is added before setAdapter, which older ListView versions require.
        // isSelectable false keeps the header row from being clicked or selected like a detail
        // item.
        listView.addHeaderView(headerView, null, false);
        adapter = new LuckyMoneyDetailsAdapter(getActivity(), listView);
        listView.setAdapter(adapter);
        ScrollBottomListener scrollBottomListener = new ScrollBottomListener();
        // The presenter becomes the scroll callback, so this cast assumes it implements
        // ScrollBottomListener.ScrollCallback.
        scrollBottomListener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        listView.setOnScrollListener(scrollBottomListener);
        // The close button goes through the activity's back handling, whereas the envelope
        // screen's close button finishes the activity.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        ((MultiGetterDetailPresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void showAllLikes() {
        // This only stops avatar loading in the adapter. No redraw is requested, so rows already
        // on screen keep their current images.
        adapter.disableAvatarLoad();
    }

    @Override
    public void hideAllLikes() {
        // Avatar loading is re-enabled first and the redraw follows, so visible rows can request
        // their avatars when rebound.
        adapter.enableAvatarLoad();
        adapter.notifyDataSetChanged();
    }

    /**
     *设置是否正在加载
     * @param isLoading loading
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
     * 获取红包详情事件
     * @return 红包详情事件
     */
    @Override
    public LuckyMoneyDetailsEvent getDetailsEvent() {
        return detailsEvent;
    }

    /**
     * 展示简介
     * @param event 事件
     * @param desc 描述
     * @param isSender 是否发送者
     */
    @Override
    public void showSenderSummary(LuckyMoneyDetailsEvent event, String desc, boolean isSender) {
        // Header widgets are looked up from headerView on every call. The amount row is shown only
        // when the event reports that the current user is among the getters.
        LinearLayout moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        if (event.isGetterContainerMe()) {
            moneyContainer.setVisibility(View.VISIBLE);
        } else {
            moneyContainer.setVisibility(View.GONE);
        }
        TextView descView = (TextView) headerView.findViewById(R.id.txt_desc);
        descView.setVisibility(View.VISIBLE);
        CircleImageView header = (CircleImageView) headerView.findViewById(R.id.header);
        TextView name = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView envelopeNum = (TextView) headerView.findViewById(R.id.open_envelope_money_num);
        String headerUrl = event.getHeaderMd5();
        // An avatar load starts only for a non-blank md5. The uid and a tag naming this screen go
        // to the image loader along with it.
        if (StringUtil.isNotBlank(headerUrl)) {
            ImageLoader2.getInstance().loadImage(headerUrl, R.drawable.default_headicon_online, header,
                    event.getUid(), true, "EnvelopeLikeDetailFragment");
        }
        name.setText(event.getDisplayName());
        word.setText(event.getMessage());
        envelopeNum.setText(event.getOpenedMoney());
        descView.setText(desc);
        // The event's detail items are converted with LuckyMoneyUtils.toList and given to the
        // adapter, followed by a redraw so the list picks them up.
        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }

    /**
     * 展示获取人简介
     * @param event 事件
     * @param desc 描述
     */
    @Override
    public void showGetterSummary(LuckyMoneyDetailsEvent event, String desc) {
        LinearLayout moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money_num);
        TextView payButton = (TextView) headerView.findViewById(R.id.open_envelope_baidu_pay);
        // When the getters include the current user, both the amount row and the wallet button
        // appear, and the click listener is set again on each call. Otherwise both are GONE.
        if (event.isGetterContainerMe()) {
            moneyContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.VISIBLE);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wallet is initialized before its balance screen is started, and the
                    // click is reported to statistics only after both calls.
                    WalletManager.getInstance().initWallet(getActivity());
                    WalletManager.getInstance().startWalletBalance(getActivity());
                    StatEventReportUtil.reportGetMoneyClick();
                }
            });
        } else {
            moneyContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
        }
        TextView descView = (TextView) headerView.findViewById(R.id.txt_desc);
        descView.setVisibility(View.VISIBLE);
        CircleImageView header = (CircleImageView) headerView.findViewById(R.id.header);
        TextView name = (TextView) headerView.findViewById(R.id.txt_displayname);
        TextView word = (TextView) headerView.findViewById(R.id.txt_word);
        TextView envelopeNum = (TextView) headerView.findViewById(R.id.open_envelope_money_num);
        String headerUrl = event.getHeaderMd5();
        if (StringUtil.isNotBlank(headerUrl)) {
            ImageLoader2.getInstance().loadImage(headerUrl, R.drawable.default_headicon_online, header,
                    event.getUid(), true, "EnvelopeLikeDetailFragment");
        }
        name.setText(event.getDisplayName());
        word.setText(event.getMessage());
        envelopeNum.setText(event.getOpenedMoney());
        descView.setText(desc);
        // As in the sender summary, the converted detail items go to the adapter, and the list is
        // redrawn after the header is filled.
        adapter.addItems(LuckyMoneyUtils.toList(event.getDetailItems()));
        adapter.notifyDataSetChanged();
    }
}
