/*
 * Shows a detail screen for one phone contact, looked up by the number passed in the launching
 * intent, with actions to call, add, edit, delete, export and share it. initParam reads the intent
 * extras and runs the lookup on a pool thread. If nothing is found, it builds a stranger Contact
 * that holds only the number, then posts PHONE_CONTACT_INIT to the handler. On the handler's
 * thread, initPhoneContactDetail fills the views according to detailType and then calls initAction
 * to attach every click listener. The fields detailType and phoneContact are shared by the loader,
 * the handler, the listeners and onActivityResult, which replaces the contact after an edit and
 * renders the screen again.
 */
package com.baidu.hi.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.json.PhoneContactEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.menu.VcardMenuBuilder;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;

public class PhoneContactDetail extends BaseActivity {
    private static final String TAG = "PhoneContactDetail";
    /**
     * The three detailType values: -1 is assigned when the lookup finds no contact, and the other
     * two arrive through Contact.getType() or the intent extra.
     */
    public static final int HI_LOCAL_CONTACT_DETAIL = 1;
    public static final int HI_PHONE_CONTACT_DETAIL = 2;
    public static final int HI_STRANGE_CONTACT_DETAIL = -1;
    /**
     * List positions for two-item dialogs: index 0 is the cellphone and index 1 is the telephone.
     * The mobile and email menus below reuse these as plain positions too.
     */
    private static final int CELL_PHONE = 0;
    private static final int TEL_PHONE = 1;
    /**
     * Request code for the edit screen, checked again in onActivityResult.
     */
    public static final int PHONE_CONTACT_EDIT = 1;
    /**
     * Message code posted by the background loader; handleMessage switches on it alongside the
     * 131136 and 131137 codes, so it must stay distinct from them.
     */
    private static final int PHONE_CONTACT_INIT = 2;
    NaviBar m_navibar; // 头部bar
    CircleImageView header; // 头像
    TextView nameText; // 姓名
    TextView companyText;// 公司
    TextView deptText; // 部门
    TextView cellphoneText; // 手机号
    TextView emailText; // 邮箱
    LinearLayout layoutBottomCall; // 底部拨打电话
    LinearLayout layoutBottomAddPhoneContact; // 底部添加手机联系人
    LinearLayout phoneContactDetailLayout;

    /**
     * Starts as the phone type, is then replaced by the intent extra, and is finally overwritten
     * by the lookup result.
     */
    int detailType = HI_PHONE_CONTACT_DETAIL;
    /**
     * Stays null until the loader finishes; listeners are attached only after that, so their
     * dereferences run on a loaded contact.
     */
    Contact phoneContact;
    /**
     * Number from the intent; it is the lookup key and also the name shown for a stranger.
     */
    String phone;
    /**
     * Set on the pool thread from PhoneContactLogic.hasPhoneContacts(); ORed with isOfficialCorp
     * to decide whether the add button shows.
     */
    boolean isBaiduerLeave;

    @Override
    protected int getLayoutId() {
        return R.layout.phone_contact_detail;
    }

    @Override
    protected void initView(final Context context) {
        // Only binds views here; nothing can be filled yet because the contact loads
        // asynchronously.
        m_navibar = (NaviBar) findViewById(R.id.navibar_layout);
        header = (CircleImageView) findViewById(R.id.iv_acc_header);
        nameText = (TextView) findViewById(R.id.phone_contact_name_text);
        cellphoneText = (TextView) findViewById(R.id.phone_contact_cellphone_text);
        companyText = (TextView) findViewById(R.id.phone_contact_company_text);
        deptText = (TextView) findViewById(R.id.phone_contact_dept_text);
        emailText = (TextView) findViewById(R.id.phone_contact_email_text);
        layoutBottomCall = (LinearLayout) findViewById(R.id.layout_bottom_call);
        layoutBottomAddPhoneContact = (LinearLayout) findViewById(R.id.layout_bottom_add_phone_contact);
        phoneContactDetailLayout = (LinearLayout) findViewById(R.id.phone_contact_detail_layout);

    }

    @Override
    protected void initParam(final Context context) {
        // Falls back to the phone type when the launching intent carries no type extra.
        detailType = ActivityNavigator.getIntExtra(this, "phone_contact_detail_type_key", PhoneContactDetail.HI_PHONE_CONTACT_DETAIL);
        phone = ActivityNavigator.getStringExtra(this, "phone_contact_detail_phone_key");
        // The lookup runs off the UI thread; the fields written here are read by the UI only after
        // the PHONE_CONTACT_INIT message arrives.
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                isBaiduerLeave = PhoneContactLogic.hasPhoneContacts();
                phoneContact = PhoneContactLogic.getInstance().findContactWithFallback(phone);
                // With no match, a stand-alone Contact is built with a one-element cellphone array
                // and an empty email array, so later getCellphone()[0] reads and email length
                // checks do not fail.
                if (phoneContact == null) {
                    detailType = PhoneContactDetail.HI_STRANGE_CONTACT_DETAIL;
                    phoneContact = new Contact();
                    phoneContact.setCellphone(new String[]{phone});
                    phoneContact.setEmail(new String[]{});
                } else {
                    // The stored contact's own type decides which rendering branch and which menu
                    // items apply.
                    detailType = phoneContact.getType();
                }
                // Views must not be touched from the pool thread, so rendering is handed back
                // through the handler.
                handler.sendEmptyMessage(PHONE_CONTACT_INIT);
        }
        });
    }

    @Override
    protected Handler initHandler() {
        // Gives the base class the same handler instance that the loader posts to.
        return handler;
    }

    @Override
    protected void initListener(final Context context) {
    }

    /**
     * Static with a weak reference, so pending messages do not hold the activity; once the
     * activity is collected, messages are dropped silently.
     */
    private static class PhoneContactHandler extends Handler {
        private final WeakReference<PhoneContactDetail> phoneContactDetailRef;

        PhoneContactHandler(PhoneContactDetail phoneContactDetail) {
            phoneContactDetailRef = new WeakReference<>(phoneContactDetail);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhoneContactDetail phoneContactDetail = phoneContactDetailRef.get();
            if (null != phoneContactDetail) {
                phoneContactDetail.handleMessage(msg);
            }
        }
    }

    /**
     * Built during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    final Handler handler = new PhoneContactHandler(this);

    /**
     * Central dispatcher for every message the shared handler receives.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 131136: // phone contact added
                // Hides the add button only when arg1 is 0 and the entity's first cellphone equals
                // the number shown, so an add event for a different contact leaves this screen
                // unchanged.
                if (msg.obj instanceof PhoneContactEntity) {
                    if (msg.arg1 == 0) {
                        PhoneContactEntity contactEntity = (PhoneContactEntity) msg.obj;
                        if (cellphoneText.getText().toString().equals(contactEntity.getCellphone()[0])) {
                            layoutBottomAddPhoneContact.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 131137: // phone contact deleted
                // A negative arg1 shows the failure toast. Otherwise the "deleted" toast appears
                // only if the deleted uuid in msg.obj matches this contact. In every case the
                // screen then closes.
                if (msg.arg1 < 0) {
                    LogUtil.e(TAG, "PHONE_CONTACT_DATA_DEL :: FAILED ");
                    CommonUtils.showToast(R.string.delete_friend_failed);
                } else {
                    if (phoneContact.getUuid().equals(msg.obj)) {
                        CommonUtils.showToast(R.string.deleted);
                    }
                }
                finish();
                break;
            case PHONE_CONTACT_INIT:
                initPhoneContactDetail();
                break;
        }
    }

    /**
     * Renders the current phoneContact and detailType; it runs from the handler after loading and
     * from onActivityResult after an edit.
     */
    private void initPhoneContactDetail() {
        if ((detailType == HI_PHONE_CONTACT_DETAIL || detailType == HI_LOCAL_CONTACT_DETAIL) && phoneContact != null) {
            // Uses the first cellphone when the name is blank, and that value also supplies the
            // avatar's centre text.
            String nameOrPhoneStr = StringUtil.isNotBlank(phoneContact.getName()) ? phoneContact.getName()
                    : phoneContact.getCellphone()[0];
            header.setCenterText(DisplayNameSuffix.tailOf(nameOrPhoneStr));
            nameText.setText(nameOrPhoneStr);
            // Strips spaces from the displayed number, for example "123 456 7890" becomes
            // "1234567890". The add-message check at 146 compares against this stripped text.
            cellphoneText.setText(phoneContact.getCellphone()[0].replaceAll(" ", ""));
            // A blank company or department leaves the layout's default text in place.
            if (StringUtil.isNotBlank(phoneContact.getCompany())) {
                companyText.setText(phoneContact.getCompany());
            }
            if (StringUtil.isNotBlank(phoneContact.getDepartment())) {
                deptText.setText(phoneContact.getDepartment());
            }
            // The email is shown in colour c_11 only when a non-blank first entry exists;
            // otherwise the text colour is set to c_2.
            if ((phoneContact.getEmail() != null && phoneContact.getEmail().length > 0 && StringUtil
                    .isNotBlank(phoneContact.getEmail()[0]))) {
                emailText.setText(String.valueOf(phoneContact.getEmail()[0]));
                emailText.setTextColor(getResources().getColor(R.color.c_11));
            } else {
                emailText.setTextColor(getResources().getColor(R.color.c_2));
            }
        } else if (detailType == HI_STRANGE_CONTACT_DETAIL) {
            header.setCenterText(DisplayNameSuffix.tailOf(phone));
            nameText.setText(phone);
        }
        // The detail block is shown only for the phone type; local contacts and strangers hide it.
        phoneContactDetailLayout.setVisibility(detailType == HI_PHONE_CONTACT_DETAIL ? View.VISIBLE : View.GONE);
        switch (detailType){
            case HI_STRANGE_CONTACT_DETAIL:
                // For a stranger, the cellphone field shows the number exactly as passed, without
                // stripping spaces.
                header.setImageResource(R.color.call_stranger_head);
                if (phoneContact != null) {
                    cellphoneText.setText(phoneContact.getCellphone()[0]);
                }
                break;
            case HI_LOCAL_CONTACT_DETAIL:
                header.setImageResource(R.color.record_call_9);
                // Local contacts lose the navigation bar's forward button, so the vcard menu
                // cannot be opened for them.
                m_navibar.setForwardVisibility(View.GONE);
                break;
            case HI_PHONE_CONTACT_DETAIL:
                header.setImageResource(R.color.record_call_2);
                break;
            // Any other value from getType is drawn with the stranger colour.
            default:
                header.setImageResource(R.color.call_stranger_head);
                break;
        }
        // The add button is always hidden for the phone type. Otherwise it shows when either flag
        // is true; for example, a local contact with isOfficialCorp false and isBaiduerLeave true
        // shows it.
        layoutBottomAddPhoneContact.setVisibility(detailType == HI_PHONE_CONTACT_DETAIL ? View.GONE :
                (CorpLogic.getInstance().isOfficialCorp() || isBaiduerLeave) ? View.VISIBLE : View.GONE);
        // Listeners are attached on every render; each setter replaces the previous listener on
        // the same view.
        initAction();
    }

    private void initAction() {
        m_navibar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every tap, so it reflects the detailType in force at that
                // moment, for example after an edit.
                final VcardMenuBuilder builder = new VcardMenuBuilder(PhoneContactDetail.this);
                // Share is offered only when the corp is authenticated, for every contact type.
                if (CorpLogic.getInstance().isOfficialCorpAuthed()) {
                    builder.addShareItem();
                }
                // The phone type gets export, edit and delete; a stranger gets export only; a
                // local contact gets neither.
                if (detailType == HI_PHONE_CONTACT_DETAIL) {
                    builder.addExportItem();
                    builder.addEditItem();
                    builder.addDeleteButtonItem();
                } else if (detailType == HI_STRANGE_CONTACT_DETAIL) {
                    builder.addExportItem();
                }
                // types is parallel to the titles and icons, so the clicked position i maps to its
                // action code as types[i].
                final Integer[] types = builder.getTypes();

                PopupManager.getInstance().showPopupMenu(R.id.phone_contact_data_root, v, PhoneContactDetail.this, builder.getTitles(), builder.getIconIds(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        switch (types[i]) {
                            case 4: // export to system contacts
                                importToSystemContacts(phoneContact.getName(), phoneContact.getDepartment(), phoneContact.getEmail().length == 0 ? "" : phoneContact.getEmail()[0], phoneContact.getCellphone()[0]);
                                break;
                            case 3: // delete
                                // Without a network connection, deletion stops before the
                                // confirmation dialog appears.
                                if (!NetworkUtil.isConnected()) {
                                    CommonUtils.showToast(R.string.chat_net_fail);
                                    break;
                                }
                                // The left button cancels. The right button requests removal, and
                                // the screen closes later when the deleted message reaches
                                // handleMessage.
                                DialogLogic.getInstance().showTwoButtonDialog("", getString(R.string.cface_deleted_confirm), getString(R.string.download_button_cancel), getString(R.string.download_button_continue), new DialogLogic.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        PhoneContactLogic.getInstance().removePhoneContact(phoneContact.getUuid());
                                        return true;
                                    }
                                });


                                break;
                            case 8: // edit
                                // Opened for a result so the edited contact returns through
                                // onActivityResult.
                                Intent intent = new Intent(getApplicationContext(), AddPhoneContactActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("phone_contact_edit_key", phoneContact);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, PHONE_CONTACT_EDIT);
                                break;
                            case 0: // share
                                share();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        layoutBottomCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops repeated taps that fall inside the throttle window for this class.
                if (!ClickThrottle.of(PhoneContactDetail.class).canClick()) {
                    return;
                }
                // Outside an official corp no call starts; only a toast is shown.
                if (!CorpLogic.getInstance().isOfficialCorp()) {
                    CommonUtils.showToast(R.string.no_baiduer_recall_all_number);
                    return;
                }
                // A call needs at least one cellphone entry.
                if (phoneContact.getCellphone().length > 0) {
                    // A non-blank first telephone produces a two-item chooser (cellphone,
                    // telephone); otherwise the cellphone is dialled directly.
                    if ((phoneContact.getTelphone() != null && phoneContact.getTelphone().length > 0)
                            && phoneContact.getTelphone()[0] != null && StringUtil.isNotBlank(phoneContact.getTelphone()[0])) {
                        String[] str = {phoneContact.getCellphone()[0], phoneContact.getTelphone()[0]};
                        DialogLogic.getInstance().showListDialog(PhoneContactDetail.this, getString(R.string.voice_call_list_title), str, new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                                // Defaults to the cellphone, so an unexpected index still dials a
                                // valid number.
                                String number = phoneContact.getCellphone()[0];
                                switch (index) {
                                    case CELL_PHONE:
                                        number = phoneContact.getCellphone()[0];
                                        break;
                                    case TEL_PHONE:
                                        number = phoneContact.getTelphone()[0];
                                        break;
                                    default:
                                        break;
                                }
                                // Records the contact's last call time before the call is created.
                                PhoneContactLogic.getInstance().modifyPhoneContactLastCallTime(phoneContact);
                                InCallPresenter.getInstance().createDoubleStrangeCall(number, 0);
                            }
                        });
                    } else {
                        final String number = String.valueOf(phoneContact.getCellphone()[0]);
                        InCallPresenter.getInstance().createDoubleStrangeCall(number, 0);
                    }
                }
            }
        });

        // Adding hands the current contact to the add screen; see startAddPhoneContact.
        layoutBottomAddPhoneContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAddPhoneContact();
            }
        });

        // Tapping the number opens a menu with system dial and export; a missing email is passed
        // as "".
        cellphoneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMobileDialog(PhoneContactDetail.this, phoneContact.getCellphone()[0], phoneContact.getName(),
                        phoneContact.getDepartment(), (phoneContact.getEmail() == null || phoneContact.getEmail().length == 0) ? ""
                                : phoneContact.getEmail()[0]);
            }
        });

        // The email tap handler is attached only when at least one email entry exists.
        if (!(phoneContact.getEmail() == null || phoneContact.getEmail().length == 0)) {
            emailText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String email;
                    email = phoneContact.getEmail()[0];
                    String[] menuStrs = getResources().getStringArray(R.array.friend_email_menu_strs);
                    final String finalEmail = email;

                    DialogLogic.getInstance().showListDialog(PhoneContactDetail.this, finalEmail, menuStrs, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                            if (StringUtil.isNotBlank(finalEmail)) {
                                switch (index) {
                                    // Position 0 of the email menu sends mail; CELL_PHONE is
                                    // reused here only for its value 0.
                                    case CELL_PHONE:
                                        // A missing mail app and any other failure both end in the
                                        // same toast instead of a crash.
                                        try {
                                            SystemIntentUtil.sendMailTo(PhoneContactDetail.this, finalEmail);
                                        } catch (ActivityNotFoundException e) {
                                            LogUtil.e(TAG, "NoActivityFound to handle Intent for mail to.");
                                            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));

                                        } catch (Exception e) {
                                            LogUtil.e(TAG, "Send mail intent exceptions.");
                                            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));

                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the edit screen that carry data are handled; a cancelled edit returns
        // here with nothing to apply.
        if (requestCode == PHONE_CONTACT_EDIT && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.get("phone_contact_key") != null) {
                Object o = bundle.get("phone_contact_key");
                // Replaces the shown contact with the edited copy from the result bundle.
                phoneContact = (Contact) o;
                if (phoneContact != null) {
                    // After an edit the contact is treated as the phone type, so the detail block
                    // and the full menu become available.
                    detailType = HI_PHONE_CONTACT_DETAIL;
                    initPhoneContactDetail();
                }
            }
        }
    }

    /**
     * Position 0 dials through the system dialler and position 1 exports to system contacts; an
     * empty number ignores every choice.
     */
    void showMobileDialog(final Context context, final String phone, final String name, final String dept, final String email) {
        String[] menuStrs = getResources().getStringArray(R.array.friend_mobile_menu_strs);
        DialogLogic.getInstance().showListDialog(context, phone, menuStrs, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                if (phone != null && phone.length() > 0) {
                    switch (index) {
                        case CELL_PHONE:
                            invokeSystemCall(phone);
                            break;
                        case TEL_PHONE:
                            importToSystemContacts(name, dept, email, phone);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * CallHandler is notified before the dial intent is sent; a failure of either step is logged
     * and shown as a toast.
     */
    void invokeSystemCall(String phone) {
        try {
            CallHandler.getInstance().startSystemCall();
            SystemIntentUtil.dialNumber(PhoneContactDetail.this, phone);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "No Activity found to handle Intent for tel.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));

        } catch (Exception e) {
            LogUtil.e(TAG, "Send tel request intent exceptions.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));

        }
    }

    /**
     * Callers pass the department in the company slot. An empty number shows a toast and stops
     * before any intent is sent.
     */
    void importToSystemContacts(String username, String company, String email, String phone) {
        if (TextUtils.isEmpty(phone)) {
            android.widget.Toast.makeText(this, R.string.phone_is_null, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The username is passed twice, followed by a trailing empty string.
            CommonUtils.showContactMenu(this, username, username, company, email, phone, "");
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "No Activity found to handle Intent.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));

        } catch (Exception e) {
            LogUtil.e(TAG, "Send save contacts request intent exceptions.");
            CommonUtils.showToast(getString(R.string.send_intent_not_found_activity));

        }
    }


    /**
     * Hands the current contact to the add screen; for a stranger that is the contact built from
     * the bare number. Then this screen closes so it is not left on the back stack.
     */
    void startAddPhoneContact() {
        Intent intent = new Intent(PhoneContactDetail.this, AddPhoneContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("phone_contact_add_key", phoneContact);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Separate handler for share results, with the same weak-reference pattern as
     * PhoneContactHandler.
     */
    private final Handler shareSuccessHandler = new ShareSuccessHandler(this);
    private static class ShareSuccessHandler extends Handler {
        private final WeakReference<PhoneContactDetail> phoneContactDetailRef;

        ShareSuccessHandler(PhoneContactDetail phoneContactDetail) {
            phoneContactDetailRef = new WeakReference<>(phoneContactDetail);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PhoneContactDetail phoneContactDetail = phoneContactDetailRef.get();
            if (null != phoneContactDetail) {
                phoneContactDetail.handleShareSuccessMessage(msg);
            }
        }
    }

    /**
     * Only message code 200 is handled, with a "sent" toast; every other code is ignored.
     */
    void handleShareSuccessMessage(Message msg) {
        switch (msg.what) {
            case 200: // share sent
                android.widget.Toast.makeText(PhoneContactDetail.this, getString(R.string.sendok),
                        android.widget.Toast.LENGTH_LONG).show();
                break;
        }
    }

    void share() {
        if (phoneContact == null) {
            return;
        }
        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.setSource("android");
        // The first cellphone becomes the title, digest and param. Only the title is normalised,
        // to "" when the number is null or empty.
        String phoneNumber = phoneContact.getCellphone()[0];
        shareInfo.setTitle(phoneNumber == null || phoneNumber.length() == 0 ? "" : phoneNumber);
        shareInfo.setContentType(ContentType.PHONE_CONTACT);
        shareInfo.setDigest(phoneNumber);
        shareInfo.param = phoneNumber;
        // Share results come back through shareSuccessHandler.
        ShareLogic.getInstance().shareToTargets(PhoneContactDetail.this, shareInfo, shareSuccessHandler, null, false);
    }
}
