/*
 * Drives a bank-card detail screen hosted by a BaseActivity: it builds the web page URL showing
 * one bound card and offers unbinding that card from the action bar. init must run first, because
 * it stores the activity that every later method uses and registers this object for the sticky
 * finish event. getUrl loads the card, its index and the mobile-password flag, either from the
 * caches or from a saved Bundle that onSaveInstanceState writes under the same keys. Confirming
 * the unbind prompt either checks the password and sends an unbind request, or opens the SMS
 * screen. A successful request posts the sticky finish event, and onModuleEvent answers it by
 * closing the activity.
 */
package com.baidu.wallet.personal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;

import com.baidu.apollon.armor.SafePay;
import com.baidu.apollon.beans.IBeanResponseCallback;
import com.baidu.apollon.eventbus.EventBus;
import com.baidu.apollon.statistics.PayStatisticsUtil;
import com.baidu.apollon.utils.BussinessUtils;
import com.baidu.apollon.utils.GlobalUtils;
import com.baidu.apollon.utils.ResUtils;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.BdMenu;
import com.baidu.wallet.base.widget.BdMenuItem;
import com.baidu.wallet.base.widget.dialog.PromptDialog;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.WalletGlobalUtils;
import com.baidu.wallet.paysdk.PayUtils;
import com.baidu.wallet.paysdk.storage.PayDataCache;
import com.baidu.wallet.paysdk.ui.WalletSmsActivity;
import com.baidu.wallet.personal.storage.BondCardCache;
import com.baidu.wallet.personal.beans.PersonalBeanFactory;
import com.baidu.wallet.personal.beans.UnbindCardBean;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * 绑卡详情
 */
@Keep
public class BankCardDetailUi {
    /**
     * Key of the sticky event posted after a successful unbind; onModuleEvent finishes the
     * activity when it arrives.
     */
    public static final String FINISH_CURRENT_PAGE = "finishCurrentPage";

    private final static String BEAN_TAG = "BankCardDetailFragment";
    
    /**
     * Built once at class load from the debug config's host; getUrl puts its query values after
     * this prefix and BANK_CARD_DETAIL_URL_END after them.
     */
    private static final String BANK_CARD_DETAIL_URL_START = DebugConfig.getInstance().getCouponHost()
            + "/wap/0/wallet/0/cardlist/0?";

    /**
     * The card index is appended right after this route, so index 2 gives a URL ending in
     * "#!/card_detail/2".
     */
    private static final String BANK_CARD_DETAIL_URL_END = "titlebar=0&unbindbtn=0#!/card_detail/";

    /**
     * Set by getUrl and read when the unbind prompt is filled and when the unbind request is sent.
     */
    private CardData.BondCard mBondCard;

    /**
     * Chooses the unbind path: password check when true, SMS screen when false.
     */
    private boolean hasMobilePwd;

    /**
     * Created lazily on the first unbind attempt, reused on later attempts, and released with
     * BeanManager in onBackPressed.
     */
    private UnbindCardBean mUnBindBean;

    private BaseActivity mAct;

    private BdActionBar mActionBar;

    /**
     * Becomes true once a password-check listener has been registered, so onBackPressed clears
     * that listener only when one exists.
     */
    private boolean mShouldCleanCheckPwdListener = false;

    private int mBondCardIndex;

    private BdMenu mBdMenu;

    public void init(BaseActivity act, BdActionBar actionBar) {
        mAct = act;
        mActionBar = actionBar;
        initActionBar(mActionBar);
        // Menu anchored on the action bar's right zone; its item 0 opens the same dialog 3 as the
        // notify text click.
        mBdMenu = new ActionBarMenu(mActionBar.getRightZoneView());
        mBdMenu.setMenuItemClickListener(new BdMenuItem.OnItemClickListener() {

            @Override
            public void onClick(BdMenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        WalletGlobalUtils.safeShowDialog(mAct, 3, "");
                        break;

                    default:
                        break;
                }
            }

        });
        // Unregistering before registering keeps a single registration if init runs again.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().registerSticky(this, FINISH_CURRENT_PAGE, 0, EventBus.ThreadMode.MainThread);
    }

    private void initActionBar(BdActionBar actionBar) {
        actionBar.setTitle(ResUtils.getString(mAct, "wallet_personal_my_bank_card"));
        actionBar.setRightImgZone2NotifyVisibility(View.VISIBLE);
        actionBar.setRightImgZone2NotifyText(ResUtils.getString(mAct, "bd_wallet_cancel_bind_entrance"));
        actionBar.setRightImgZone2NotifyClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WalletGlobalUtils.safeShowDialog(mAct, 3, "");
            }
        });
    }

    /**
     * Null args means a fresh start, so values come from the caches; otherwise they come from
     * saved state, where a missing flag reads as false and a missing index as 0.
     */
    public String getUrl(Context ctx, final Bundle args) {
        if (null == args) {
            mBondCard = BondCardCache.getInstance().getBondCard();
            mBondCardIndex = BondCardCache.getInstance().getBondCardIndex();
            hasMobilePwd = PayDataCache.getInstance().hasMobilePwd();
        } else {
            Serializable serializable = args.getSerializable("mBondCard");
            // A missing or wrong-typed entry leaves mBondCard unchanged.
            if (null != serializable && serializable instanceof CardData.BondCard) {
                mBondCard = (CardData.BondCard) serializable;
            }
            hasMobilePwd = args.getBoolean("hasMobilePwd");
            mBondCardIndex = args.getInt("mBondCardIndex");
        }
        // The encrypted cookie is URL-encoded, and an empty result becomes an empty parameter. The
        // user agent is also empty when ctx is null.
        String atbc = SafePay.getInstance().encryptProxy(PayUtils.getCookie(mAct));
        atbc = TextUtils.isEmpty(atbc) ? "" : URLEncoder.encode(atbc);
        String ua = null == ctx ? "" : BussinessUtils.getUA(ctx);
        String url = BANK_CARD_DETAIL_URL_START + "ua=" + ua + "&atbc=" + atbc + "&key="
                + URLEncoder.encode(SafePay.getInstance().getpwProxy()) + BANK_CARD_DETAIL_URL_END + mBondCardIndex;
        return url;
    }

    /**
     * Keys must match the ones getUrl reads; the boolean and the int are stored boxed as
     * Serializable and read back with getBoolean and getInt.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("mBondCard", mBondCard);
        savedInstanceState.putSerializable("hasMobilePwd", hasMobilePwd);
        savedInstanceState.putSerializable("mBondCardIndex", mBondCardIndex);
    }

    /**
     * Removing the sticky event after finishing stops it from being delivered again to a later
     * registration.
     */
    public void onModuleEvent(EventBus.Event ev) {
        if (null != ev && FINISH_CURRENT_PAGE.equals(ev.mEventKey)) {
            mAct.finish();
            EventBus.getInstance().removeStickyEvent(FINISH_CURRENT_PAGE);
            EventBus.getInstance().unregister(this);
        }
    }

    /**
     * Fills dialog 3 each time it is prepared. The base tip gains the card's description on a new
     * line only when unbund_card_enabled is 0 and the description is non-empty.
     */
    public void onPrepareDialog(final int id, Dialog dialog) {
        if (3 == id) {
            String msg = ResUtils.getString(mAct, "bd_wallet_cancel_bind_tip");
            if (0 == mBondCard.unbund_card_enabled && !TextUtils.isEmpty(mBondCard.unbund_card_desc)) {
                msg = msg + '\n' + mBondCard.unbund_card_desc;
            }
            PromptDialog pd = (PromptDialog) dialog;
            pd.setMessage(msg);
            pd.setPositiveBtn(ResUtils.getString(mAct, "bd_wallet_cancel_bind"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The prompt is dismissed before either unbind path starts.
                    WalletGlobalUtils.safeDismissDialog(mAct, id);
                    // The verified password is passed straight to startUnBindCard. onFail does
                    // nothing, so a failed check just leaves the page as it was.
                    if (hasMobilePwd) {
                        PasswordController.getPassWordInstance()
                                .checkPwd(mAct, "from_unbind", new PasswordController.IPwdListener() {

                                    @Override
                                    public void onSucceed(String pwd) {
                                        startUnBindCard(pwd);
                                    }

                                    @Override
                                    public void onFail(int code, String msg) {

                                    }
                                });
                        mShouldCleanCheckPwdListener = true;
                    } else {
                        // Without a mobile password, the SMS screen gets the card and phone
                        // numbers plus origin code 5, and handles the unbind there.
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_card_no", mBondCard.account_no);
                        bundle.putString("extra_phone_no", mBondCard.mobile);
                        Intent intent = new Intent(mAct, WalletSmsActivity.class);
                        intent.putExtra("SMS_ACTIVITY_FROM", 5);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mAct.startActivityWithoutAnim(intent);
                    }
                    // Recorded for both paths, whether or not the unbind later succeeds.
                    PayStatisticsUtil.onEventWithValue("unbindBankCard", "unbind");
                }
            });
            pd.setNegativeBtn(ResUtils.getString(mAct.getActivity(), "ebpay_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    WalletGlobalUtils.safeDismissDialog(mAct, id);
                }
            });
        }
    }

    /**
     * Dialog 0 stays up until a callback dismisses it. Both callbacks ignore any request id other
     * than 514 and move their work onto the UI thread.
     */
    private void startUnBindCard(String password) {
        WalletGlobalUtils.safeShowDialog(mAct, 0, "");
        if (null == mUnBindBean) {
            mUnBindBean = (UnbindCardBean) PersonalBeanFactory.getInstance()
                    .getBean(mAct, 514, BEAN_TAG);
        }
        mUnBindBean.setResponseCallback(new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(final int what, Object response, String msg) {
                if (514 == what) {
                    mAct.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The activity reference is checked again because this runs later on
                            // the UI thread.
                            if (null == mAct) {
                                return;
                            }
                            WalletGlobalUtils.safeDismissDialog(mAct, 0);
                            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "bd_wallet_unbind_card_success"));
                            // On success the result event carries an empty Bundle. The sticky
                            // finish event then makes onModuleEvent close the page.
                            postEvent("ev_personal_bankcardfragment_for_result", new Bundle());
                            EventBus.Event ev = EventBus.getInstance().new Event(FINISH_CURRENT_PAGE, null);
                            EventBus.getInstance().postStickyEvent(ev);
                        }
                    });

                }
            }

            @Override
            public void onBeanExecFailure(int what, int errorCode, final String msg) {
                if (514 == what) {
                    mAct.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            WalletGlobalUtils.safeDismissDialog(mAct, 0);
                            GlobalUtils.toast(mAct, msg);
                            // On failure the result event carries null, unlike the empty Bundle on
                            // success, and the page stays open.
                            postEvent("ev_personal_bankcardfragment_for_result", null);
                        }
                    });

                }
            }
        });
        mUnBindBean.setCardNo(mBondCard.account_no);
        mUnBindBean.setPhoneNo(mBondCard.mobile);
        // Marks the request as password-verified and sets the verified password as its value.
        mUnBindBean.setUsePass(true);
        mUnBindBean.setValue(password);
        mUnBindBean.execBean();
    }

    /**
     * Leaving the page posts a null result, finishes the activity, and releases the bean, the
     * password listener and the EventBus registration.
     */
    public void onBackPressed() {
        postEvent("ev_personal_bankcardfragment_for_result", null);
        if (null != mAct) {
            mAct.finish();
        }
        if (null != mUnBindBean) {
            BeanManager.getInstance().removeBean(mUnBindBean);
            mUnBindBean = null;
        }
        if (mShouldCleanCheckPwdListener) {
            PasswordController.getPassWordInstance().clearCheckPwdListener();
        }
        EventBus.getInstance().unregister(this);
    }

    /**
     * Posts a non-sticky event, so only current subscribers receive it.
     */
    private void postEvent(String key, Object data) {
        EventBus ev = EventBus.getInstance();
        ev.post(ev.new Event(key, data));
    }

}
