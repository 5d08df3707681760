/*
 * Runs a phone dialer screen. Digits from a dial keyboard or the clipboard collect in a raw buffer
 * and are shown space-grouped in a text field that takes no typing. Each change to that field
 * starts a contact search on a worker thread, and the results come back through a handler to the
 * list adapter. The "from" argument is read in onCreate, before the views are bound, and decides
 * whether a chosen number goes to the hosting AddPhoneNumActivity or to a dialog that calls or
 * transfers it. The keyboard slides away on list scroll or toggle taps, and a shared listener and
 * flag block input while it moves.
 */
package com.baidu.hi.voice.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.hi.R;
import com.baidu.hi.activities.AddPhoneContactActivity;
import com.baidu.hi.adapter.ContactSearchAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.PhoneContacts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 语音拨打电话界面
 */
public class VoiceDialFragment extends Fragment implements DialKeyboardLayout.KeyPressedListener {

    ListView phoneList;
    View noResultView;
    ImageButton callButton;
    ImageButton deleteButton;
    EditText phoneEdit;
    DialKeyboardLayout keyboardLayout;
    LinearLayout phoneNumLayout;
    ImageButton showOrDismissButton;

    ContactSearchAdapter adapter;

    /**
     * Holds the number exactly as keyed or pasted, with no grouping spaces; the text field shows
     * formatNumber of it. Searches, contact matching, copying and calls all read this buffer
     * rather than the field's text.
     */
    StringBuilder dialedNumber;

    /**
     * Set for the length of a keyboard hide animation so that a touch scroll on the list cannot
     * start a second hide while the first is still running.
     */
    boolean animating;

    /**
     * Attached only to hide animations. Because a view's animate() keeps the last listener, every
     * show animation sets the listener to null first, so that the keyboard is not made GONE when a
     * show finishes.
     */
    Animator.AnimatorListener keyboardAnimListener;

    /**
     * Created in onCreate on the main thread, so its messages run on the main thread even when
     * they are sent from the search worker.
     */
    DialHandler handler;

    private LayoutInflater inflater;

    /**
     * Rebuilt on every long press of the field; the copy and paste buttons dismiss whichever popup
     * was created last.
     */
    PopupWindow copyPastePopup;

    // 1: pick a number for AddPhoneNumActivity, 2: place a call; read from the "from" argument
    int from = -1;

    /**
     * Replaced from the worker thread in searchContacts and read on the main thread by
     * DialHandler. They are also handed to the adapter when it is first built.
     */
    List<Contact> localContacts = new ArrayList<>();
    List<Contact> friendContacts = new ArrayList<>();

    /**
     * Stays false until the permission callback reports a grant, so searches made before then look
     * up friend contacts only.
     */
    boolean hasContactsPermission = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView registers it for UI events and before any search posts a
        // result.
        handler = new DialHandler(this);
        if (getArguments() != null) {
            // Read here so that bindViews and every click handler, which all run later, already
            // see the final value; without an argument it stays -1, and then neither the call
            // button nor list taps do anything.
            from = getArguments().getInt("from", -1);
        }
        requestContactsPermission();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Each new view gets a fresh, empty number buffer; the inflater is kept for the adapter
        // and for the copy/paste popup.
        View view = inflater.inflate(R.layout.voice_dial_fragment, container, false);
        this.inflater = inflater;
        dialedNumber = new StringBuilder();
        bindViews(view);
        initAction();
        initList();
        // Paired with the unregister in onDestroyView, so the handler only receives UI events
        // while the view exists.
        UIEvent.getInstance().registerHandler(handler);

        return view;
    }


    @Override
    public void onDestroyView() {
        // Runs before super so that the keyboard and the handler are released while the view
        // references are still valid.
        keyboardLayout.release();
        UIEvent.getInstance().unregisterHandler(handler);
        super.onDestroyView();
    }


    @Override
    public void onKeyPressed(char c) {
        dialedNumber.append(c);
        // Shrinks the font by 2 for each character past 11, starting from 29 with a floor of 23.
        // For example, 13 characters give 29 - 4 = 25, and 15 characters would give 21, which is
        // raised to 23.
        if (dialedNumber.length() > 11) {
            int length = 29 - ((dialedNumber.length() - 11) * 2);
            phoneEdit.setTextSize(length > 23 ? length : 23);
        } else {
            phoneEdit.setTextSize(29);
        }
        // Setting the text fires the TextWatcher, which updates the buttons and starts a search
        // for the new raw number.
        phoneEdit.setText(formatNumber(dialedNumber));
        // Keeps the caret at the end, because setText would otherwise move it back to the start.
        phoneEdit.setSelection(phoneEdit.getText().length());
    }

    void deleteLastChar() {
        // With digits left, removes the last one and redraws using the same font-size rule as
        // onKeyPressed.
        if (dialedNumber.length() > 0) {
            dialedNumber.deleteCharAt(dialedNumber.length() - 1);
            if (dialedNumber.length() > 11) {
                int length = 29 - ((dialedNumber.length() - 11) * 2);
                phoneEdit.setTextSize(length > 23 ? length : 23);
            } else {
                phoneEdit.setTextSize(29);
            }
            phoneEdit.setText(formatNumber(dialedNumber));
            phoneEdit.setSelection(phoneEdit.getText().length());
        } else {
            // On an empty buffer a delete tap brings back a hidden keyboard instead; the delete
            // button is hidden again because there is nothing to delete.
            if (keyboardLayout.getVisibility() != View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                keyboardLayout.setVisibility(View.VISIBLE);
                keyboardLayout.animate().translationY(0).setListener(null);
                phoneNumLayout.animate().translationY(0);
            }
        }
    }

    private void initList() {
        adapter = new ContactSearchAdapter(inflater, localContacts, friendContacts);
        phoneList.setAdapter(adapter);
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that are Contact objects and fall inside the adapter count are
                // handled. Only the first cellphone entry is used.
                if (position < adapter.getCount() && adapter.getItem(position) instanceof Contact) {
                    Contact contact = (Contact) adapter.getItem(position);
                    final String[] cellphone = contact.getCellphone();
                    if (cellphone != null && cellphone.length > 0) {
                        if (from == 1) {
                            AddPhoneNumActivity activity
                                    = (AddPhoneNumActivity) VoiceDialFragment.this.getActivity();
                            if (activity != null) {
                                // A contact of type 1 is passed on as selection type 7, and any
                                // other type is passed as 6.
                                int type = contact.getType() == 1 ? 7 : 6;
                                ContactsSelectSort sort = buildSelectSort(cellphone[0], type);
                                sort.setDisplayName(contact.getName());
                                activity.addSelectedFriend(sort, 1, false);
                                // Clearing the field fires the TextWatcher, which empties the
                                // adapter and disables the call button, so the screen is ready for
                                // the next pick.
                                phoneEdit.setText("");
                                noResultView.setVisibility(View.GONE);
                                dialedNumber = new StringBuilder();
                            }
                        } else if (from == 2) {
                            // Replaces the typed number with the contact's number and offers the
                            // call options, passing 0 as the call type.
                            dialedNumber = new StringBuilder(cellphone[0]);
                            phoneEdit.setText(formatNumber(dialedNumber));
                            showCallOptions(dialedNumber.toString(), 0);
                        }
                    }
                }
            }
        });
        phoneList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard only when the user starts dragging the list, and only if it
                // is showing and not already moving. The toggle icon depends on whether a number
                // has been entered.
                if (keyboardLayout.getVisibility() == View.VISIBLE &&
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        && !animating) {
                    // Translating by the keyboard's own height slides it fully off its position,
                    // and the number row moves down by the same distance. The hide listener then
                    // sets it GONE.
                    float y = keyboardLayout.getHeight();
                    keyboardLayout.animate().translationY(y).setListener(keyboardAnimListener);
                    phoneNumLayout.animate().translationY(y);
                    showOrDismissButton.setImageResource(
                            phoneEdit.getText().length() > 0 ? R.drawable.voice_show_keyboard
                                    : R.drawable.voice_keyboard_back);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
    }

    private void initAction() {
        // Opens the add-contact screen with a new Contact that holds the dialed number, spaces
        // removed, as its only cellphone. Entry key 3 is passed along with it.
        noResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null && dialedNumber != null) {
                    Intent intent = new Intent(activity, AddPhoneContactActivity.class);
                    Contact contact = new Contact();
                    contact.setCellphone(new String[]{
                            dialedNumber.toString().replaceAll(" ", "")
                    });
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("phone_contact_add_key", contact);
                    intent.putExtras(bundle);
                    intent.putExtra("phone_contact_add_entry_key", 3);
                    startActivity(intent);
                }
            }
        });

        keyboardLayout.setKeyPressedListener(this);

        showOrDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty field this button acts as back and closes the activity; otherwise
                // it toggles the keyboard.
                if (phoneEdit.getText().length() == 0 && getActivity() != null) {
                    getActivity().finish();
                } else {
                    if (keyboardLayout.getVisibility() == View.VISIBLE) {
                        showOrDismissButton.setImageResource(R.drawable.voice_show_keyboard);
                        float y = keyboardLayout.getHeight();
                        keyboardLayout.animate().translationY(y).setListener(keyboardAnimListener);
                        phoneNumLayout.animate().translationY(y);
                    } else {
                        showOrDismissButton.setImageResource(R.drawable.voice_hide_keyboard);
                        keyboardLayout.setVisibility(View.VISIBLE);
                        keyboardLayout.animate().translationY(0).setListener(null);
                        phoneNumLayout.animate().translationY(0);
                    }
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In pick mode the raw number is compared exactly against the first cellphone of
                // each contact. Friend matches are checked first and become type 6, local matches
                // become type 7, and an unmatched number becomes type 5 with no display name.
                if (from == 1) {
                    AddPhoneNumActivity activity
                            = (AddPhoneNumActivity) VoiceDialFragment.this.getActivity();
                    if (activity != null) {
                        boolean isContact = false;
                        for (Contact contact : friendContacts) {
                            if (contact.getCellphone()[0].equals(dialedNumber.toString())) {
                                isContact = true;
                                ContactsSelectSort sort = buildSelectSort(dialedNumber.toString(), 6);
                                sort.setDisplayName(contact.getName());
                                activity.addSelectedFriend(sort, 1, false);
                                break;
                            }
                        }

                        if (!isContact) {
                            for (Contact contact : localContacts) {
                                if (contact.getCellphone()[0].equals(dialedNumber.toString())) {
                                    isContact = true;
                                    ContactsSelectSort sort = buildSelectSort(dialedNumber.toString(), 7);
                                    sort.setDisplayName(contact.getName());
                                    activity.addSelectedFriend(sort, 1, false);
                                    break;
                                }
                            }
                        }

                        // The input is cleared only on this unmatched path; after a friend or
                        // local match the typed number stays in the field.
                        if (!isContact) {
                            ContactsSelectSort sort = buildSelectSort(dialedNumber.toString(), 5);
                            activity.addSelectedFriend(sort, 1, false);
                            phoneEdit.setText("");
                            dialedNumber = new StringBuilder();
                            noResultView.setVisibility(View.GONE);
                        }
                    }
                } else if (from == 2) {
                    // In call mode the call button passes 10 as the call type, while a tap on a
                    // list row passes 0.
                    showCallOptions(dialedNumber.toString(), 10);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastChar();
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the whole number at once; clearing the field fires the
                // TextWatcher, which resets the list and the call button.
                phoneEdit.setText("");
                dialedNumber = new StringBuilder();
                noResultView.setVisibility(View.GONE);
                return false;
            }
        });

        keyboardAnimListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // While the keyboard slides away, the toggle button and the dial keys are disabled
                // so that no digit or second toggle can arrive mid-animation.
                animating = true;
                showOrDismissButton.setEnabled(false);
                keyboardLayout.setKeyEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // The keyboard becomes GONE only once it has fully slid out, and input is turned
                // back on at the same time.
                keyboardLayout.setVisibility(View.GONE);
                showOrDismissButton.setEnabled(true);
                keyboardLayout.setKeyEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the field is empty the toggle becomes a back icon, the font drops to 16,
                // the list is emptied and the call button is disabled. The delete button is hidden
                // only while the keyboard is visible, because deleteLastChar uses a delete tap on
                // an empty number to bring back a hidden keyboard.
                if (s.length() == 0) {
                    showOrDismissButton.setImageResource(R.drawable.voice_keyboard_back);
                    phoneEdit.setTextSize(16);
                    if (keyboardLayout.getVisibility() == View.VISIBLE) {
                        deleteButton.setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        adapter.setContacts(new ArrayList<Contact>(), new ArrayList<Contact>());
                    }
                    callButton.setEnabled(false);
                } else {
                    if (keyboardLayout.getVisibility() == View.VISIBLE) {
                        showOrDismissButton.setImageResource(R.drawable.voice_hide_keyboard);
                    } else {
                        showOrDismissButton.setImageResource(R.drawable.voice_show_keyboard);
                    }
                    deleteButton.setVisibility(View.VISIBLE);
                    callButton.setEnabled(true);
                    if (adapter != null) {
                        // Both the highlight keyword and the search use the raw buffer, not the
                        // space-formatted text in the field.
                        adapter.setKeyWord(dialedNumber.toString());
                        searchContacts(dialedNumber.toString());
                    }
                }
            }
        };
        phoneEdit.addTextChangedListener(watcher);

        // With no input type the system soft keyboard does not open, so the number can change only
        // through the dial keys, delete and paste.
        phoneEdit.setInputType(InputType.TYPE_NULL);
        phoneEdit.setClickable(true);
        phoneEdit.setLongClickable(true);

        phoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the number field toggles the keyboard in the same way as the toggle
                // button, picking the icon for the new state and whether a number is present.
                if (keyboardLayout.getVisibility() != View.VISIBLE) {
                    showOrDismissButton.setImageResource(phoneEdit.getText().length() > 0 ?
                            R.drawable.voice_hide_keyboard : R.drawable.voice_keyboard_back);
                    keyboardLayout.setVisibility(View.VISIBLE);
                    keyboardLayout.animate().translationY(0).setListener(null);
                    phoneNumLayout.animate().translationY(0);
                } else {
                    showOrDismissButton.setImageResource(phoneEdit.getText().length() > 0 ?
                            R.drawable.voice_show_keyboard : R.drawable.voice_keyboard_back);
                    float y = keyboardLayout.getHeight();
                    keyboardLayout.animate().translationY(y).setListener(keyboardAnimListener);
                    phoneNumLayout.animate().translationY(y);
                }
            }
        });

        phoneEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean hasPhoneNum = phoneEdit.getText().length() != 0;
                showCopyPastePopup(hasPhoneNum);
                // Returns true to consume the long press, so only the copy/paste popup appears.
                return true;
            }
        });
    }

    private void bindViews(View view) {
        phoneList = (ListView) view.findViewById(R.id.listview_phone_list);
        noResultView = view.findViewById(R.id.no_result);
        callButton = (ImageButton) view.findViewById(R.id.btn_call);
        deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
        phoneEdit = (EditText) view.findViewById(R.id.edit_phone);
        keyboardLayout = (DialKeyboardLayout) view.findViewById(R.id.keyboard);
        phoneNumLayout = (LinearLayout)view.findViewById(R.id.ll_phone_num);
        showOrDismissButton = (ImageButton) view.findViewById(R.id.btn_show_or_dismiss);

        // In call mode the call button gets a different icon; this relies on from having been read
        // in onCreate.
        if (from == 2) {
            callButton.setImageResource(R.drawable.voice_call_phone_num_btn_selector);
        }
    }

    @SuppressLint("InflateParams")
    void showCopyPastePopup(boolean hasPhoneNum) {
        View contentView = inflater.inflate(R.layout.voice_dial_phone_num_copy, null);
        copyPastePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        copyPastePopup.setContentView(contentView);

        Button copyButton = (Button) contentView.findViewById(R.id.copy);
        Button pasteButton = (Button) contentView.findViewById(R.id.paste);

        View divide = contentView.findViewById(R.id.divide);
        // With no number there is nothing to copy, so the copy button and its divider are hidden
        // and only paste is offered.
        if (!hasPhoneNum) {
            copyButton.setVisibility(View.GONE);
            divide.setVisibility(View.GONE);
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the raw buffer, so the copied text has no grouping spaces.
                StringUtil.copyToClipboard(getActivity(), dialedNumber);
                copyPastePopup.dismiss();
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null) {
                    ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb != null) {
                        ClipData clipData = cmb.getPrimaryClip();
                        // Reads only the first clip item, and only when it has text. Anything
                        // other than digits, * and # is dropped, so "138-1234 5678" becomes
                        // "13812345678".
                        if (clipData != null && clipData.getItemCount() > 0
                                && clipData.getItemAt(0).getText() != null) {
                            CharSequence charSequence = clipData.getItemAt(0).getText();
                            // A paste replaces the current number instead of appending to it, and
                            // then applies the same font-size rule and redraw as a key press.
                            dialedNumber = new StringBuilder();
                            for (int i = 0, len = charSequence.length(); i < len; i++) {
                                char currentChar = charSequence.charAt(i);
                                if (isDialChar(currentChar)) {
                                    dialedNumber.append(currentChar);
                                }
                            }
                            if (dialedNumber.length() > 11) {
                                int length = 29 - ((dialedNumber.length() - 11) * 2);
                                phoneEdit.setTextSize(length > 23 ? length : 23);
                            } else {
                                phoneEdit.setTextSize(29);
                            }
                            phoneEdit.setText(formatNumber(dialedNumber));
                            phoneEdit.setSelection(phoneEdit.getText().length());
                        }
                    }
                }
                copyPastePopup.dismiss();
            }
        });

        // The popup sits one and a half row heights above the bottom of the number row. It is
        // placed a third of the way across when both buttons show, and halfway across when only
        // paste shows.
        if (hasPhoneNum) {
           copyPastePopup.showAsDropDown(phoneNumLayout, phoneNumLayout.getWidth() / 3,
                   -phoneNumLayout.getHeight() * 3 / 2);
        } else {
            copyPastePopup.showAsDropDown(phoneNumLayout, phoneNumLayout.getWidth() / 2,
                    -phoneNumLayout.getHeight() * 3 / 2);
        }

    }

    boolean isDialChar(char c) {
        return Character.isDigit(c) || c == '*' || c == '#';
    }

    /**
     * Builds a selection entry that is already selected and cannot be deselected. It carries
     * friend id -1 and uses the number as its display name, which callers overwrite when they know
     * the contact's name.
     */
    ContactsSelectSort buildSelectSort(String number, int type) {
        ContactsSelectSort currentSort = new ContactsSelectSort();
        currentSort.setDisplayName(number);
        currentSort.setPhoneNum(number);
        currentSort.setFriendId(-1L);
        currentSort.setContactType(type);
        currentSort.setSelected(true);
        currentSort.setSelectable(false);
        return currentSort;
    }

    /**
     * Numbers that start with 1 are grouped 3-4-4. "1381234" becomes "138 1234" and "13812345678"
     * becomes "138 1234 5678". Other numbers of 5 to 8 characters get a single space after 4, so
     * "01012345" becomes "0101 2345". Any number longer than these limits is returned unchanged.
     */
    StringBuilder formatNumber(StringBuilder input) {
        StringBuilder result = new StringBuilder(input);
        if (input.length() > 0 && input.charAt(0) == '1') {
            if (input.length() > 3 && input.length() <= 7) {
                result.insert(3, ' ');
            } else if (input.length() > 7 && input.length() <= 11) {
                // The space at 7 is inserted first, so that inserting at 3 afterwards does not
                // shift where the second space lands.
                result.insert(7, ' ');
                result.insert(3, ' ');
            }
        } else {
            if (input.length() > 0 && input.length() > 4 && input.length() <= 8) {
                result.insert(4, ' ');
            }
        }

        return result;
    }

    /**
     * Shows a two-row list dialog. Row 0 places the call with the given type and closes the
     * activity. Row 1 hands the number to the transfer chooser in transfer mode 5, closes the
     * activity and reports the entry.
     */
    void showCallOptions(String number, final int type) {
        final List<String> phoneNumbers = new ArrayList<>();
        phoneNumbers.add(number);
        String[] options = getResources().getStringArray(R.array.voice_call_list);
        DialogLogic.getInstance().showListDialog(getActivity(), getString(R.string.voice_call_list_title),
                options, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        InCallPresenter.getInstance().createDoubleStrangeCall(number, type);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        break;
                    case 1:
                        // The first time row 1 is used, a guide dialog is shown instead. Only its
                        // left button stores the guide as seen and goes on with the transfer; the
                        // right button just closes the dialog.
                        if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
                            DialogLogic.getInstance().showTopDialog(getString(R.string.transfer_to_hibox_guid_title),
                                    getString(R.string.transfer_to_hibox_guid_msg),
                                    getString(R.string.button_know2), new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            PreferenceUtil.setDeviceLinkageGuid(1);
                                            DeviceLinkageLogic.transferMode = 5;
                                            DeviceLinkageLogic.getInstance().showTransferChooserWithNames(getActivity(),
                                                    null, phoneNumbers);
                                            BusinessReport.reportHiboxEntry(1);
                                            if (getActivity() != null) {
                                                getActivity().finish();
                                            }
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            return true;
                                        }
                                    });
                        } else {
                            DeviceLinkageLogic.transferMode = 5;
                            DeviceLinkageLogic.getInstance().showTransferChooserWithNames(getActivity(),
                                    null, phoneNumbers);
                            BusinessReport.reportHiboxEntry(1);
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                        break;
                }
            }
        });
    }

    private void requestContactsPermission() {
        // Asked once in onCreate; the callbacks run on the main thread and only update the flag
        // that decides whether local phone contacts are searched.
        PermissionRequester.RequestBuilder.with(getActivity())
                .contacts()
                .withCallback(new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode,
                                                    List<String> grantedNameList,
                                                    Object[] grantedIndex) {
                        hasContactsPermission = true;
                    }

                    @Override
                    public void onPermissionDenied(int requestCode,
                                                   List<String> deniedNameList,
                                                   Object[] deniedIndex,
                                                   boolean[] neverAskAgain) {
                        hasContactsPermission = false;
                    }
                })
                .setCallbackOnMain(true)
                .check();
    }

    void searchContacts(final String keyword) {
        // An empty keyword starts no search, so after the field is cleared the list stays as the
        // TextWatcher left it.
        if (keyword == null || keyword.length() == 0) {
            return;
        }
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. Local contacts are searched and sorted only with
                // permission, friend contacts always. The lists are swapped in whole before the
                // main thread is told to redraw.
                if (hasContactsPermission) {
                    localContacts = PhoneContacts.searchContacts(getActivity(), keyword);
                    localContacts = PhoneContactLogic.getInstance().sortContacts(localContacts);
                }
                friendContacts = PhoneContactLogic.getInstance().searchContactsByPhone(keyword);
                friendContacts = PhoneContactLogic.getInstance().sortContacts(friendContacts);
                Message msg = handler.obtainMessage(DialHandler.MSG_UPDATE_CONTACTS);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Holds the fragment weakly so that queued messages do not keep a destroyed fragment alive;
     * messages that arrive after it is gone are dropped.
     */
    static class DialHandler extends Handler {

        static final int MSG_UPDATE_CONTACTS = 1;

        private final WeakReference<VoiceDialFragment> fragmentRef;

        DialHandler(VoiceDialFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoiceDialFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_UPDATE_CONTACTS:
                        // Without permission only the friend results are passed to the adapter,
                        // through setHeaderContacts, and the local list is not used.
                        if (fragment.hasContactsPermission) {
                            fragment.adapter.setContacts(fragment.localContacts, fragment.friendContacts);
                        } else {
                            fragment.adapter.setHeaderContacts(fragment.friendContacts);
                        }
                        // The no-result view shows only when a number has been entered and the
                        // adapter is empty; the list itself is hidden whenever it is empty.
                        if (fragment.dialedNumber != null
                                && fragment.dialedNumber.length() > 0) {
                            fragment.noResultView.setVisibility(
                                    fragment.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            fragment.noResultView.setVisibility(View.GONE);
                        }
                        fragment.phoneList.setVisibility(
                                fragment.adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                        break;
                    // UI events that change the phone contact list
                    case 131136:
                    case 131137:
                    case 131138:
                        // Runs the search again with the current number so the list reflects the
                        // changed contacts; with an empty number searchContacts returns early.
                        fragment.searchContacts(fragment.dialedNumber.toString());
                        break;
                }
            }
        }
    }

}
