/*
 * Shows the lucky-money record screen with two tabs, received and sent, by swapping an
 * AllGettedFragment or a SentRecordFragment into the child container; the fragment field tracks
 * which tab is active. On creation it starts a certification query on the thread pool, with itself
 * as listener. onResult then stores the service type and spNo and reveals a top bar, and a click
 * on that bar passes both values to LuckyMoneyLogic.goToRNAuth. Before showing a tab, a tab click
 * flags that child to reload, and the presenter drives the loading overlay through setLoading.
 */
package com.baidu.hi.luckymoney;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.CertificationResultEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.wallet.WalletManager;

public class LuckyMoneyRecordFragment extends BaseDetailFragment implements View.OnClickListener, LuckyMoneyRecordPresenter.RecordView, LuckyMoneyLogic.CertificationResultListener {
    private FrameLayout loadingContainer;
    private TextView sendButton;
    private TextView receiveButton;
    private TextView leftIndicator;
    private TextView rightIndicator;
    private TextView closeButton;
    private TextView helpButton;
    private SentRecordFragment sendFragment;
    private AllGettedFragment receiveFragment;
    /**
     * Active tab: 1 means the received list and 2 the sent list. The field outlives view
     * re-creation, so bindViews reopens the tab chosen last, and onClick uses it to skip
     * re-showing the tab already in place.
     */
    private int fragment = 1;
    /**
     * serviceType and spNo are filled only by onResult and are read only when the certification
     * bar is clicked, which is possible only after onResult has made the bar visible.
     */
    private String serviceType;
    private String spNo;
    private RelativeLayout certificationBar;

    @Override
    public BaseView getView2() {
        return getRecordView();
    }

    @Override
    public BasePresenter createPresenter() {
        return createRecordPresenter();
    }

    public LuckyMoneyRecordPresenter createRecordPresenter() {
        return new LuckyMoneyRecordPresenter();
    }

    public LuckyMoneyRecordPresenter.RecordView getRecordView() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before onCreateView, so the certification result can arrive before
        // certificationBar is bound; onResult checks for that case.
        queryCertification();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.setupStatusBar(getActivity(), R.id.lucky_money_record_navibar_layout, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.lucky_money_record, container, false);
        bindViews(contentView);
        initListener();
        return contentView;
    }

    private void bindViews(final View contentView) {
        closeButton = (TextView)contentView.findViewById(R.id.txt_close);
        helpButton = (TextView)contentView.findViewById(R.id.txt_help);
        sendButton = (TextView)contentView.findViewById(R.id.lucky_money_send);
        receiveButton = (TextView)contentView.findViewById(R.id.lucky_money_receive);
        leftIndicator = (TextView)contentView.findViewById(R.id.indicator_left);
        rightIndicator = (TextView)contentView.findViewById(R.id.indicator_right);
        loadingContainer = (FrameLayout)contentView.findViewById(R.id.container_loading);
        // New child instances are made each time the view is built, and onClick later flags and
        // re-shows these same instances.
        sendFragment = new SentRecordFragment();
        receiveFragment = new AllGettedFragment();
        // Only the values 1 and 2 show a tab; any other value leaves the child container empty.
        if (fragment == 1) {
            showFragment(receiveFragment);
            updateTabIndicator(R.id.lucky_money_receive);
        } else if (fragment == 2) {
            showFragment(sendFragment);
            updateTabIndicator(R.id.lucky_money_send);
        }
        certificationBar = (RelativeLayout)contentView.findViewById(R.id.go_to_certification);
        // The bar stays hidden until onResult reveals it.
        certificationBar.setVisibility(View.GONE);
    }

    private void initListener() {
        closeButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        receiveButton.setOnClickListener(this);
        certificationBar.setOnClickListener(this);
    }

    /**
     * Replaces whatever sits in container_fragment. Both tabs use the same tag, so a lookup by tag
     * finds whichever child was shown last. Nothing happens when getFragmentManager returns null.
     */
    private void showFragment(BaseDetailFragment fragment) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container_fragment, fragment, "AllSendedFragment");
            ft.commit();
        }
    }

    private void updateTabIndicator(int id){
        switch (id) {
            case R.id.lucky_money_receive:
                sendButton.setSelected(false);
                receiveButton.setSelected(true);
                leftIndicator.setVisibility(View.VISIBLE);
                rightIndicator.setVisibility(View.INVISIBLE);
                // Each call also reports a stat event, so the first tab selection made in
                // bindViews is counted as well as later clicks.
                StatEventReportUtil.reportLuckyMoneyReceived();
                break;
            case R.id.lucky_money_send:
                sendButton.setSelected(true);
                receiveButton.setSelected(false);
                leftIndicator.setVisibility(View.INVISIBLE);
                rightIndicator.setVisibility(View.VISIBLE);
                StatEventReportUtil.reportLuckyMoneySend();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.lucky_money_receive:
                if(fragment != 1){
                    // The refresh flag is set before the replace, so the child already has it when
                    // it is shown again.
                    receiveFragment.setRefreshNeeded(true);
                    showFragment(receiveFragment);
                    updateTabIndicator(v.getId());
                    // The field is updated only after the switch, so further taps on the active
                    // tab are stopped by the guard above.
                    fragment = 1;
                }
                break;
            case R.id.lucky_money_send:
                if(fragment != 2){
                    // SentRecordFragment.onStart reads this flag, reloads from the first page and
                    // then clears it, so each return to the sent tab fetches fresh data.
                    sendFragment.setShouldLoad(true);
                    showFragment(sendFragment);
                    updateTabIndicator(v.getId());
                    fragment = 2;
                }
                break;
            case R.id.txt_close:
                FragmentActivity act = getActivity();
                if (act != null) {
                    act.finish();
                }
                break;
            case R.id.txt_help:
                LuckyMoneyLogic.getInstance().openLuckyMoneyPage(getActivity());
                break;
            case R.id.go_to_certification:
                LogUtil.I("AllLuckyMoneyFragment", "RNAUTH::onClick:: click top hint to go to RNAuth");
                // Uses the spNo and serviceType captured by onResult. The bar is then hidden, so
                // it is not offered again while this view exists.
                LuckyMoneyLogic.getInstance().goToRNAuth(getActivity(), spNo, serviceType);
                certificationBar.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void setLoading(boolean loading) {
        if (loading){
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void checkFling(int direction) {
        // Only the direction value 4 closes the screen. It goes through the activity's back
        // handling and uses a left-to-right exit animation.
        if(direction == 4){
            FragmentActivity act = getActivity();
            if (act != null) {
                act.onBackPressed();
                act.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
            }
        }
    }

    private void queryCertification(){
        final String TAG = "AllLuckyMoneyFragment";
        LogUtil.I(TAG, "RNAUTH::queryCertification:: ");
        // Wallet setup runs on the calling thread; only the certification query itself is queued
        // on the thread pool, with this fragment passed as the CertificationResultListener.
        WalletManager.getInstance().initWallet(getActivity());
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                LuckyMoneyLogic.getInstance().queryCertification(getContext(), LuckyMoneyRecordFragment.this);
            }
        });
    }
    @Override
    public void onResult(CertificationResultEvent event) {
        final String TAG = "AllLuckyMoneyFragment";
        LogUtil.I(TAG, "RNAUTH::onResult:: event->" + event);
        // A result that arrives before onCreateView has bound the bar is dropped, together with
        // its serviceType and spNo, and the bar stays hidden.
        if (certificationBar == null) {
            return;
        }
        serviceType = event.getServiceType();
        spNo = event.getSpNo();
        LogUtil.I(TAG, "RNAUTH::onQueryRNAuthResultFinish:: serviceType->" + serviceType + " spNo->" + spNo);
        certificationBar.setVisibility(View.VISIBLE);
    }

}
