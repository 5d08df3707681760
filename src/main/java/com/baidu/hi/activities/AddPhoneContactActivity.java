/*
 * Screen for adding a new phone contact or editing an existing one. initParam takes the Contact
 * passed in the intent extras, sets the add or edit mode and fills the avatar and the input fields
 * from it, relying on the views that initView has already looked up. Tapping forward builds a
 * PhoneContactEntity from the fields and, on a pool thread, checks for a duplicate number and an
 * unchanged contact before asking PhoneContactLogic to add or modify. The outcome comes back as a
 * Message to the handler, which shows a toast and closes the screen. phoneContact,
 * isAddPhoneContact and entry are set once in initParam and then read by both the forward task and
 * the handler.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.json.PhoneContactEntity;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PhoneContactClearEditText;

import java.lang.ref.WeakReference;

/**
 * phoneContact stays null when no contact is passed in, and isAddPhoneContact then keeps its
 * default of true; entry is only read from the intent in add mode and otherwise stays 1.
 */
public class AddPhoneContactActivity extends BaseActivity {
    private final static String TAG = "AddPhoneContactActivity";
    /**
     * 导航栏
     */
    NaviBar naviBar;

    /**
     * 修改或新增电话联系人
     */
    Contact phoneContact;

    /**
     * 头像
     */
    CircleImageView header;

    /**
     * 昵称
     */
    PhoneContactClearEditText nameEdit;

    /**
     * 手机
     */
    PhoneContactClearEditText cellPhoneEdit;

    /**
     * 企业
     */
    PhoneContactClearEditText companyEdit;

    /**
     * 部门
     */
    PhoneContactClearEditText deptEdit;

    /**
     * 电邮
     */
    PhoneContactClearEditText emailEdit;

    /**
     * true:新增，false:修改
     */
    boolean isAddPhoneContact = true;

    /**
     * 进入方式
     */
    int entry = 1;

    /**
     * Returned from initHandler, so the add and modify results are delivered here as messages.
     */
    private final Handler handler = new ActivityHandler(this);

    /**
     * Reaches the activity only through a WeakReference, so a message that arrives after the
     * activity has been collected is dropped instead of being handled.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<AddPhoneContactActivity> activityRef;

        ActivityHandler(final AddPhoneContactActivity activity) {
            this.activityRef = new WeakReference<AddPhoneContactActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            AddPhoneContactActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Dispatches on msg.what: 131136 is the add result and 131138 is the modify result; any other
     * value is ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // PHONE_CONTACT_DATA_CHANGE
            case 131136: {
                // An arg1 of -2 means the contact list is full, and any other negative value is a
                // general failure; both show a toast and close the screen.
                if (msg.arg1 == -2) {
                    LogUtil.e(TAG, "PHONE_CONTACT_DATA_CHANGE :: OVERFLOW ");
                    CommonUtils.showToast(R.string.phone_contact_overflow);
                    finish();
                } else if (msg.arg1 < 0) {
                    LogUtil.e(TAG, "PHONE_CONTACT_DATA_CHANGE :: FAILED " + msg.arg1);
                    CommonUtils.showToast(R.string.group_add_manager_failure);
                    finish();
                } else {
                    if (msg.obj instanceof PhoneContactEntity) {
                        PhoneContactEntity phoneContactEntity = (PhoneContactEntity) msg.obj;
                        String cellphone = cellPhoneEdit.getText().toString();
                        // On success the screen closes only if the entity's first cellphone
                        // matches the number still in the field, so a result for some other
                        // contact leaves the screen open. For example, after adding "138" a result
                        // carrying "139" does nothing.
                        if (cellphone.equals(phoneContactEntity.getCellphone()[0])) {
                            CommonUtils.showToast(R.string.voip_add_phone_contact_finish);
                            finish();
                        }
                    }
                }
            }
            break;
            // PHONE_CONTACT_DATA_MODIFY
            case 131138: {
                // phoneContact is non-null here because a modify request is only sent when a
                // contact was passed in.
                if (msg.arg1 < 0) {
                    LogUtil.e(TAG, "PHONE_CONTACT_DATA_MODIFY :: FAILED ");
                    CommonUtils.showToast(R.string.follow_setting_toast_failure);
                } else {
                    if (msg.obj instanceof Contact) {
                        Contact contact = (Contact) msg.obj;
                        // The updated contact is returned with result code 1 only when its uuid
                        // matches the contact being edited.
                        if (phoneContact.getUuid().equals(contact.getUuid())) {
                            CommonUtils.showToast(R.string.voip_modify_phone_contact_finish);
                            Intent intent = new Intent(getApplicationContext(), PhoneContactDetail.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("phone_contact_key", contact);
                            intent.putExtras(bundle);
                            setResult(1, intent);
                        }
                    }
                }
                // In the modify case the screen closes on failure and on a mismatched uuid too,
                // but in those cases no result is set.
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_phone_contact;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
        getWindow().setSoftInputMode(5);
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // Forward stays disabled until initParam receives a contact or the cellphone field gets
        // text.
        naviBar.setForwardEnable(false);

        header = (CircleImageView) this.findViewById(R.id.iv_acc_header);

        nameEdit = (PhoneContactClearEditText) findViewById(R.id.name_edit);
        cellPhoneEdit = (PhoneContactClearEditText) findViewById(R.id.cellphone_edit);
        companyEdit = (PhoneContactClearEditText) findViewById(R.id.company_edit);
        deptEdit = (PhoneContactClearEditText) findViewById(R.id.dept_edit);
        emailEdit = (PhoneContactClearEditText) findViewById(R.id.email_edit);

        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
    }

    @Override
    protected void initParam(Context context) {
        Bundle bundle = getIntent().getExtras();
        header.setFillColorResource(R.color.call_stranger_head);
        if (bundle != null) {
            // The edit key is checked first, so if both keys are present the screen opens in edit
            // mode; an edit bundle never reads entry.
            if (bundle.get("phone_contact_edit_key") != null) {
                phoneContact = (Contact) bundle.get("phone_contact_edit_key");
                isAddPhoneContact = false;
            } else if (bundle.get("phone_contact_add_key") != null) {
                phoneContact = (Contact) bundle.get("phone_contact_add_key");
                isAddPhoneContact = true;
                entry = ActivityNavigator.getIntExtra(this, "phone_contact_add_entry_key", 1);
            }

            if (this.phoneContact != null) {
                if (!isAddPhoneContact) {
                    naviBar.setTitle(this.getResources().getString(R.string.cface_manage_edit));
                }

                naviBar.setForwardEnable(true);

                header.setImageResource(R.color.record_call_2);
                // The avatar text comes from the name, or from the first cellphone when the name
                // is blank, so the passed contact must have at least one cellphone in that case.
                header.setCenterText(
                        DisplayNameSuffix.tailOf(StringUtil.isNotBlank(phoneContact.getName()) ? phoneContact
                                .getName() : phoneContact.getCellphone()[0]));

                if (StringUtil.isNotBlank(phoneContact.getName())) {
                    nameEdit.setText(phoneContact.getName());
                    nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(final View v, final boolean hasFocus) {
                            // Posting the selection until after the focus change has been handled
                            // puts the cursor at the end of the prefilled name.
                            nameEdit.post(new Runnable() {
                                @Override
                                public void run() {
                                    nameEdit.setSelection(nameEdit.length());
                                }
                            });

                        }
                    });
                }

                // Always reads the first element, so the cellphone array must not be empty.
                cellPhoneEdit.setText(phoneContact.getCellphone()[0]);
                if (StringUtil.isNotBlank(phoneContact.getCompany())) {
                    companyEdit.setText(phoneContact.getCompany());
                }
                if (StringUtil.isNotBlank(phoneContact.getDepartment())) {
                    deptEdit.setText(phoneContact.getDepartment());
                }
                // Guards against both a null and an empty email array before reading the first
                // entry.
                if (phoneContact.getEmail() != null && phoneContact.getEmail().length > 0)
                    if (StringUtil.isNotBlank(phoneContact.getEmail()[0])) {
                        emailEdit.setText(String.valueOf(phoneContact.getEmail()[0]));
                    }
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        // 输入内容监听
        cellPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // All three callbacks apply the same rule: forward is enabled only while there is
                // text. Here s is the text before the edit, so the later callbacks decide the
                // final state.
                if (s.length() > 0) {
                    naviBar.setForwardEnable(true);
                } else {
                    naviBar.setForwardEnable(false);
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (s.length() > 0) {
                    naviBar.setForwardEnable(true);
                } else {
                    naviBar.setForwardEnable(false);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.length() > 0) {
                    naviBar.setForwardEnable(true);
                } else {
                    naviBar.setForwardEnable(false);
                }
            }
        });

        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the form is left as it is and nothing is submitted.
                if (!NetworkUtil.isConnected()) {
                    CommonUtils.showToast(R.string.chat_net_fail);
                } else {
                    final String name = nameEdit.getText().toString();
                    final String cellPhones[] = {cellPhoneEdit.getText().toString()};
                    final String company = companyEdit.getText().toString();
                    final String dept = deptEdit.getText().toString();
                    // A blank email becomes an empty array rather than an array holding one blank
                    // string, so it compares equal to a contact that has no email.
                    final String emails[] = StringUtil.isNotBlank(emailEdit.getText().toString()) ? new String[]{emailEdit.getText().toString()} : new String[]{};
                    final PhoneContactEntity phoneContactEntity = new PhoneContactEntity();

                    phoneContactEntity.setName(name);
                    phoneContactEntity.setCellphone(cellPhones);
                    phoneContactEntity.setCompany(company);
                    phoneContactEntity.setDepartment(dept);
                    phoneContactEntity.setEmail(emails);
                    // The comment, telephone and last call time are fixed values; hasNoChange
                    // compares the comment and the telephone array against the original contact.
                    phoneContactEntity.setComment("");
                    phoneContactEntity.setTelphone(new String[]{});
                    phoneContactEntity.setLastCallTime(0L);

                    // The lookup and the request run on a pool thread; the add or modify outcome
                    // arrives later through the handler, not as a return value.
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            // A number that already exists is always rejected in add mode. In edit
                            // mode it is rejected only when the user changed the number, so saving
                            // an edit that keeps the original number still goes through.
                            if (PhoneContactLogic.getInstance().findContactByPhone(cellPhones[0]) != null) {
                                if (isAddPhoneContact) {
                                    CommonUtils.showToast(R.string.phone_contact_repeat);
                                    return;
                                } else if (!cellPhoneEdit.getText().toString().equals(phoneContact.getCellphone()[0])) {
                                    CommonUtils.showToast(R.string.phone_contact_repeat);
                                    return;
                                }

                            }

                            if (phoneContact != null) {
                                // An unchanged form closes the screen without any request, and
                                // this holds in add mode as well, so a prefilled add contact that
                                // is saved untouched is never added.
                                if (hasNoChange(phoneContact, phoneContactEntity)) {
                                    finish();
                                } else if (isAddPhoneContact) {
                                    BusinessReport.reportPhoneBook(1, entry);
                                    PhoneContactLogic.getInstance().addPhoneContact(phoneContactEntity);
                                } else {
                                    PhoneContactLogic.getInstance().modifyPhoneContact(phoneContact.getUuid(), phoneContactEntity);
                                }
                            } else {
                                // With no contact passed in, the report uses entry 2 instead of
                                // the entry field.
                                BusinessReport.reportPhoneBook(1, 2);
                                PhoneContactLogic.getInstance().addPhoneContact(phoneContactEntity);
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * 原电话联系人和编辑后的电话联系人比较
     *
     * @param oldContact oldContact
     * @param newContact newContact
     * @return 是否没有变化
     */
    boolean hasNoChange(Contact oldContact, PhoneContactEntity newContact) {
        // The new values come from field text or fixed strings, so they are never null; an old
        // value that is null makes equals return false and counts as a change. The arrays are then
        // compared by their first element only.
        if (newContact.getName().equals(oldContact.getName())
                && newContact.getCompany().equals(oldContact.getCompany())
                && newContact.getDepartment().equals(oldContact.getDepartment())
                && newContact.getComment().equals(oldContact.getComment())) {
            if (compareStringsHasChanged(oldContact.getCellphone(), newContact.getCellphone())
                    && compareStringsHasChanged(oldContact.getTelphone(), newContact.getTelphone())
                    && compareStringsHasChanged(oldContact.getEmail(), newContact.getEmail())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 两个字符串数组的首项是否没有变化
     *
     * @param oldStrs 字符串数组
     * @param newStrs 字符串数组
     * @return 是否没有变化
     */
    private boolean compareStringsHasChanged(String[] oldStrs, String[] newStrs) {
        // Returns true when nothing changed. Both arrays are expected to be non-null.
        boolean hasNoChange = true;

        // Two empty arrays count as unchanged. One empty and one non-empty, or a null first entry,
        // counts as changed. Otherwise only element 0 is compared: ["138"] against ["138","139"]
        // gives true, and ["a@x"] against [] gives false.
        if (oldStrs.length != 0 || newStrs.length != 0) {
            if (oldStrs.length == 0
                    || newStrs.length == 0
                    || oldStrs[0] == null
                    || newStrs[0] == null
                    || !oldStrs[0].equals(newStrs[0])) {
                hasNoChange = false;
            }
        }
        return hasNoChange;
    }
}
