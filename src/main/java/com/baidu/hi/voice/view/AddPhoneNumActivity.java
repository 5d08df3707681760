/*
 * Lets the user collect call participants as a row of header bubbles above a dial fragment, then
 * starts or extends a voice call with them. initParam needs the views from initView, because it
 * seeds bubbles from the "select_contact" extra through addSelectedFriend. That method checks
 * duplicate department numbers, numbers already in the current call and a member cap before adding
 * a bubble to the header container. The container reports changes back through the
 * ChildChangeListener callbacks registered in initListener, which keep mContactsSelectSortList
 * matched to the bubbles and publish it as the activity result. The call button splits the list
 * into user ids and bare phone numbers and acts according to the start_from extra.
 */
package com.baidu.hi.voice.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.PhoneNumUtil;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.ContactsSelectPhoneNumHeaderWrapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;

public class AddPhoneNumActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener
{

    private static final String TAG = "AddPhoneNumActivity";


    /**
     * Request code for opening this screen for a result. RESPONSE_CODE_OK carries the current
     * selection in "select_contact" and is set again on every change in the number of bubbles.
     * RESPONSE_CODE_FINISH carries no data and is set just before the screen closes after a call
     * is started or extended.
     */
    public static final int REQUEST_CODE_FOR_ADD_PHONE_NUM = 1;
    public static final int RESPONSE_CODE_OK = 1;
    public static final int RESPONSE_CODE_FINISH = 2;

    private ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private HorizontalSmoothScrollView contactsSelectScroll;
    private Button btnContactsSelect;

    /**
     * The selection, in bubble order. It is non-null after initParam. After startup it grows and
     * shrinks only through onChildAdded and onChildRemoved, not directly in addSelectedFriend.
     */
    ArrayList<ContactsSelectSort> mContactsSelectSortList;
    /**
     * Compared case-insensitively against the start_from_* strings both in the call button handler
     * and in the member cap check; when it is null the button does nothing and no cap applies.
     */
    String startFrom;
    /**
     * How many members the ongoing call already has, from the "member_num" extra with a default of
     * 0; only the cap for the two chat-voice start modes uses it.
     */
    private int memberNum;

    /**
     * 标题栏
     */
    private NaviBar naviBar;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_voice_add_phone_num;
    }


    @Override
    protected void initView(Context context)
    {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);


        VoiceDialFragment dialFragment = new VoiceDialFragment();

        // The fragment reads the "from" argument; this screen passes 1, while
        // CallAPhoneNumActivity passes 2 to the same fragment.
        Bundle data= new Bundle();
        data.putInt("from", 1);
        dialFragment.setArguments(data);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dial_container, dialFragment);
        // commit only schedules the transaction, so the fragment is attached into dial_container
        // after initView returns, not during it.
        fragmentTransaction.commit();

        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);

        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);
        // Initial label only; onChildNumChanged replaces it with a label that includes the bubble
        // count.
        btnContactsSelect.setText(R.string.capture_call);

    }

    @Override
    protected void initParam(Context context)
    {
        Intent intent = getIntent();
        mContactsSelectSortList = intent.getParcelableArrayListExtra("select_contact");
        startFrom = intent.getStringExtra("start_from");
        memberNum = intent.getIntExtra("member_num", 0);

        // btnContactsSelect must already exist here, so initView has to run before initParam. A
        // non-empty list gets one bubble per entry with fromInit true, which skips the duplicate
        // and cap checks but still applies the in-call check.
        if (mContactsSelectSortList != null && mContactsSelectSortList.size() > 0)
        {

            btnContactsSelect.setEnabled(true);
            //add by default
            final int size = mContactsSelectSortList.size();
            for (int i = 0; i < size; i++)
            {
                ContactsSelectSort contactsSelectSort = mContactsSelectSortList.get(i);
                addSelectedFriend(contactsSelectSort, i, true);
            }
        }
        else if (mContactsSelectSortList == null)
        {
            // A null extra is replaced with an empty list so that the container callbacks can add
            // to it. An empty but non-null list is kept as is, and the button state is left
            // unchanged.
            mContactsSelectSortList = new ArrayList<ContactsSelectSort>();
        }
    }

    @Override
    protected Handler initHandler()
    {
        return null;
    }

    @Override
    protected void initListener(Context context)
    {
        // Without this registration the container's add and remove events would never reach
        // onChildAdded, onChildRemoved or onChildNumChanged, and the selection would drift from
        // the bubbles.
        contactsSelectHeaderContainer.setOnChildChangedNotify(this);

        naviBar.setBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaving by back returns whatever result onChildNumChanged last set, or no result
                // if no bubble count change has happened yet.
                onBackPressed();
            }
        });

        btnContactsSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A user id of -1 marks an entry that is only a phone number, so its number goes
                // to phoneNumbers and every other entry goes to memberIds by id. For example,
                // entries with ids 42 and -1 give memberIds [42] and phoneNumbers holding the
                // second entry's number.
                List<Long> memberIds = new ArrayList<Long>();
                List<String> phoneNumbers = new ArrayList<String>();

                if (mContactsSelectSortList != null) {
                    for (ContactsSelectSort cs : mContactsSelectSortList) {
                        if (cs.getUserId() != -1l) {
                            memberIds.add(cs.getUserId());
                        } else {
                            phoneNumbers.add(cs.getPhoneNumber());
                        }
                    }
                }

                // Menu mode opens a chooser through processCall. The two chat modes either turn a
                // two-party call into a conference or add people to the existing conference, then
                // close with RESPONSE_CODE_FINISH. The NFC mode passes both lists to
                // DeviceLinkageLogic with transferMode 5 and the call-now flag, and leaves this
                // screen open. Any other value does nothing.
                if (startFrom != null) {
                    if ("start_from_value_menu_voice".equalsIgnoreCase(startFrom)) {
                        processCall(memberIds, phoneNumbers);
                    } else if ("start_from_value_chat_voice_double".equalsIgnoreCase(startFrom)
                            || "start_from_value_chat_voice_multi".equalsIgnoreCase(startFrom)) {
                        if ("start_from_value_chat_voice_double".equalsIgnoreCase(startFrom)) {
                            InCallPresenter.getInstance().convertDoubleToMulti(memberIds, phoneNumbers, false);
                        } else {
                            InCallPresenter.getInstance().addMemberToMultiConf(memberIds, phoneNumbers, false);
                        }
                        setResult(RESPONSE_CODE_FINISH);
                        finish();
                    } else if ("start_from_nfc_hibox_call".equalsIgnoreCase(startFrom)) {
                        //调用从硬件拨打电话的接口
                        DeviceLinkageLogic.transferMode = 5;
                        DeviceLinkageLogic.getInstance().setMemberIds(memberIds);
                        DeviceLinkageLogic.getInstance().setMemberPhones(phoneNumbers);
                        DeviceLinkageLogic.getInstance().setCallNow(true);
                    }
                }

            }
        });
    }

    /**
     * Shows the voice_call_list choices. Position 0 picks the call kind from the list sizes and
     * then closes the screen. Position 1 hands the lists to DeviceLinkageLogic.startCall and keeps
     * the screen open. The final lists are captured by the anonymous listeners and read only when
     * an item is tapped.
     */
    void processCall(final List<Long> memberIds, final List<String> phoneNumbers) {

        String[] callWays = getResources().getStringArray(R.array.voice_call_list);

        String title = getString(R.string.voice_call_list_title);

        DialogLogic.getInstance().showListDialog(this, title, callWays, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Exactly one id and no numbers gives a two-party call by id, and no ids
                        // with one number gives a two-party call to that number. Every other mix
                        // starts a multi call; for example, ids [7] with numbers [N] goes to
                        // createMultiCall.
                        if (memberIds.size() == 1 && phoneNumbers.size() == 0) {
                            InCallPresenter.getInstance().createDoubleCallById(memberIds.get(0), 11);
                        } else if (memberIds.size() == 0 && phoneNumbers.size() == 1) {
                            InCallPresenter.getInstance().createDoubleStrangeCall(phoneNumbers.get(0), 11);
                        } else {
                            InCallPresenter.getInstance().createMultiCall(memberIds, phoneNumbers, 11);
                        }

                        setResult(RESPONSE_CODE_FINISH);
                        finish();
                        break;
                    case 1:
                        // While the guide flag is still 0, the transfer starts only from the left
                        // button of the guide dialog, which also stores 1 so the guide is skipped
                        // next time. The right button closes the dialog and does nothing else.
                        if (PreferenceUtil.getHiboxGuideShown() == 0) {
                            DialogLogic.getInstance().showTopDialog(getString(R.string.transfer_to_hibox_guid_title),
                                    getString(R.string.transfer_to_hibox_guid_msg),
                                    getString(R.string.button_know2), new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            PreferenceUtil.setHiboxGuideShown(1);
                                            DeviceLinkageLogic.transferMode = 5;
                                            DeviceLinkageLogic.getInstance().startCall(AddPhoneNumActivity.this, memberIds, phoneNumbers);
                                            BusinessReport.reportHiboxEntry(1);
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            return true;
                                        }
                                    });
                        } else {
                            DeviceLinkageLogic.transferMode = 5;
                            DeviceLinkageLogic.getInstance().startCall(AddPhoneNumActivity.this, memberIds, phoneNumbers);
                            BusinessReport.reportHiboxEntry(1);
                        }
                        break;
                }
            }
        });
    }


    /**
     * Adds one bubble for selectedSort after three gates, each of which shows a toast and returns
     * without adding anything. The department duplicate check and the in-call check call equals on
     * selectedSort's phone number, so that number must be non-null when either check runs. The
     * selected flag is set here, but list membership is left to onChildAdded.
     */
    public void addSelectedFriend(ContactsSelectSort selectedSort, int position, boolean fromInit)
    {
        final int sortType = selectedSort.getContactType();
        final ContactsSelectHeaderContainer headContainer = contactsSelectHeaderContainer;
        // Only entries added by the user are checked for duplicates. A department-type entry is
        // refused when another department-type entry in the list has an equal phone number.
        if (!fromInit && selectedSort.isDepartmentType())
        {
            for (ContactsSelectSort mContactsSelectSort : mContactsSelectSortList)
            {
                if (mContactsSelectSort.isDepartmentType() && selectedSort.getPhoneNumber().equals(mContactsSelectSort.getPhoneNumber()))
                {
                    Toast.makeText(getApplication(), getResources().getString(R.string.select_existed_phone_num), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        
        final ConferenceCall currentSession = InCallPresenter.getInstance().getCurrentCall();
        // This check runs for startup entries too: a number that equals a member currently in the
        // call is refused.
        if (currentSession != null)
        {
            final List<ConferenceMember> members = currentSession.getMembers();
            if (members != null)
            {
                for (ConferenceMember member : members)
                {
                    if (member.isInCall() && selectedSort.getPhoneNumber().equals(member.phoneNumber))
                    {
                        Toast.makeText(getApplication(), getResources().getString(R.string.select_incall_phone_num), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }


        // In menu and NFC modes, an add is refused once the list already holds 9, so at most 9 are
        // selected. In chat modes it is refused once the list size plus memberNum reaches 10. For
        // example, with memberNum 3 an add at size 6 passes (9 < 10) and one at size 7 fails, so
        // the total stays at 10 or below.
        if (!fromInit)
        {
            if (startFrom!= null) {
                if (startFrom.equalsIgnoreCase("start_from_value_menu_voice") || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                    if (mContactsSelectSortList.size() >= 9) {
                        Toast.makeText(getApplication(), getResources().getString(R.string.multi_conf_max_memebers_tips), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double") || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")) {
                    if (mContactsSelectSortList.size() + memberNum >= 10) {
                        Toast.makeText(getApplication(), getResources().getString(R.string.multi_conf_max_memebers_tips), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

        }


        // Each bubble is a square of chat_head pixels with a px_15 left margin, whatever its type.
        int wrapLength = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wrapLength, wrapLength);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);

        // Type 5 uses the phone-number layout and shows only the last four characters. For
        // example, "0101234567" shows as "4567", while a null number or one shorter than four
        // characters is shown unchanged.
        if (sortType == 5)
        {
            ContactsSelectPhoneNumHeaderWrapper mWrapper = (ContactsSelectPhoneNumHeaderWrapper)
                LayoutInflater.from(AddPhoneNumActivity.this).inflate(R.layout.contacts_phone_num_head, null);
            mWrapper.setContainer(headContainer);
            TextView tv = (TextView)mWrapper.findViewById(R.id.contact_header_phone_num);
            String phoneStr = selectedSort.getPhoneNumber();
            if (phoneStr != null && phoneStr.length() >= 4)
            {
                //use the four last digits as bubble txt
                tv.setText(phoneStr.substring(phoneStr.length() - 4, phoneStr.length()));
            }
            else
            {
                tv.setText(phoneStr);
            }
            mWrapper.setLayoutParams(layoutParams);
            mWrapper.setContactsSelectSort(selectedSort);
            selectedSort.setSelected(true);
            headContainer.addView(mWrapper);
        }
        else if (sortType == 6 || sortType == 7)
        {
            ContactsSelectPhoneNumHeaderWrapper mWrapper = (ContactsSelectPhoneNumHeaderWrapper)
                    LayoutInflater.from(AddPhoneNumActivity.this).inflate(R.layout.contacts_phone_num_head, null);
            mWrapper.setContainer(headContainer);
            CircleImageView phoneIcon = (CircleImageView) mWrapper.findViewById(R.id.contact_header_phone_contact_icon);
            TextView tv = (TextView) mWrapper.findViewById(R.id.contact_header_phone_num);

            if (sortType == 6)
            {
                phoneIcon.setImageResource(R.color.record_call_2);
            }
            else
            {
                phoneIcon.setImageResource(R.color.record_call_9);
            }

            String displayName = StringUtil.isNotEmpty(selectedSort.getDisplayName()) ? selectedSort.getDisplayName() : selectedSort.getPhoneNumber();
            displayName = PhoneNumUtil.format(displayName);
            tv.setText(displayName);
            mWrapper.setLayoutParams(layoutParams);
            mWrapper.setContactsSelectSort(selectedSort);
            selectedSort.setSelected(true);
            headContainer.addView(mWrapper);
        }
        else
        {
            // Every other type gets an avatar bubble. Type 4 loads a public avatar URL, and type 2
            // loads a group icon keyed by the source group id and head md5. Type 3 loads only a
            // fallback topic icon. Any remaining type loads the user avatar with the online
            // default icon. Only this branch records the position on the wrapper.
            ContactsSelectHeaderWapper mWrapper = new ContactsSelectHeaderWapper(this, headContainer, true);
            mWrapper.setLayoutParams(layoutParams);


            if (sortType == 4)
            {
                ImageLoaderManager.getInstance().displayHeadiconPublic(selectedSort.getAvatarUrl(), mWrapper);
            }
            else if (sortType == 2)
            {
                final String key = Group.getGroupKey(selectedSort.getSourceGroupId());
                ImageLoader2.getInstance().loadImageWithUrl(key, selectedSort.getHeadMd5(), R.drawable.default_headicon_group, mWrapper, selectedSort.getTimestamp(), true, TAG);
            }
            else if (sortType == 3)
            {
                ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, mWrapper, selectedSort.getTimestamp(), false, TAG);
            }
            else
            {
                ImageLoader2.getInstance().loadImage(selectedSort.getAvatarUrl(), R.drawable.default_headicon_online, mWrapper, selectedSort.getUserId(), false, TAG);
            }

            mWrapper.setPosition(position);
            mWrapper.setContainer(headContainer);
            mWrapper.setContactsSelectSort(selectedSort);
            headContainer.addView(mWrapper);
            selectedSort.setSelected(true);
        }
    }

    @Override
    public void onChildAdded()
    {
        // Scrolling to the container's full width brings the newest bubble at the right end into
        // view.
        contactsSelectScroll.scrollSmoothlyTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    @Override
    public void onChildAdded(View view)
    {
        // Only the two bubble wrapper types carry an entry; any other view is ignored and the list
        // is left unchanged.
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper wrapper = (ContactsSelectHeaderWapper) view;
            ContactsSelectSort sort = wrapper.getContactsSelectSort();
            mContactsSelectSortList.add(sort);
        }
        else if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
            ContactsSelectPhoneNumHeaderWrapper wrapper = (ContactsSelectPhoneNumHeaderWrapper)
                    view;
            ContactsSelectSort sort = wrapper.getContactsSelectSort();
            mContactsSelectSortList.add(sort);
        }

        final int size = mContactsSelectSortList.size();
        for (int i = 0; i <size; i++)
        {
            LogUtil.i(TAG, "after added =>"+mContactsSelectSortList.get(i).toString());
        }
    }

    @Override
    public void onChildNumChanged()
    {
        // The label is formatted with the container's child count. The button is enabled only when
        // that count is above zero.
        final int childNum = contactsSelectHeaderContainer.getChildCount();
        btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), childNum));
        if (childNum > 0)
            btnContactsSelect.setEnabled(true);
        else
            btnContactsSelect.setEnabled(false);

        Intent intent = new Intent();
        // The result is replaced on every change, so leaving by back returns the latest selection.
        // A later setResult(RESPONSE_CODE_FINISH) before finish overrides it.
        intent.putExtra("select_contact", mContactsSelectSortList);
        setResult(AddPhoneNumActivity.RESPONSE_CODE_OK, intent);
    }

    @Override
    public void onChildRemoved(View view)
    {
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper wrapper = (ContactsSelectHeaderWapper) view;
            ContactsSelectSort sort = wrapper.getContactsSelectSort();
            // The entry is marked unselected before removal. remove(Object) drops the first list
            // element that equals it.
            sort.setSelected(false);
            mContactsSelectSortList.remove(sort);
        }
        else if (view instanceof ContactsSelectPhoneNumHeaderWrapper) {
            ContactsSelectPhoneNumHeaderWrapper wrapper = (ContactsSelectPhoneNumHeaderWrapper)
                    view;
            ContactsSelectSort sort = wrapper.getContactsSelectSort();
            sort.setSelected(false);
            mContactsSelectSortList.remove(sort);
        }

        final int size = mContactsSelectSortList.size();
        for (int i = 0; i <size; i++)
        {
            LogUtil.i(TAG, "after removed =>" + mContactsSelectSortList.get(i).toString());
        }
    }
}
