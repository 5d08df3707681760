/*
 * Handles a tap on a conversation-screen menu button. It first hides an optional badge icon and
 * clears that icon's stored notification flag. It then either opens one fixed screen chosen by the
 * menu type or shows a five-item popup menu. The public constructors all funnel into the private
 * one, and the one taking menu hints passes a menu type of -1, which matches no fixed route and so
 * always leads to the popup. Each popup item resets its own notification flag to 0 before starting
 * its action.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;

public class ConversationMenuClickListener implements View.OnClickListener {
    /**
     * Hints handed to the popup menu alongside its labels and icons; null whenever a constructor
     * without hints was used.
     */
    private final String[] menuHints;

    /**
     * Passes -1 as the menu type, so onClick skips every fixed route and shows the popup.
     */
    public ConversationMenuClickListener(Activity _context, int _popupStyle, String[] _menuHints,
                                         String _flagKey) {
        this(_context, -1, _popupStyle, _menuHints, _flagKey);
    }

    /**
     * Badge icon hidden on each accepted click; while it stays null nothing is hidden and flagKey
     * is never cleared.
     */
    private ImageView menuIconView = null;

    /**
     * Leaves hints and flagKey null, so a click can hide the badge icon but resets no stored flag.
     */
    public ConversationMenuClickListener(Activity _context, int menuType, int _popupStyle) {
        this(_context, menuType, _popupStyle, null, null);
    }

    public ConversationMenuClickListener(Activity _context,
                                         int menuType,
                                         int _popupStyle,
                                         String _flagKey) {
        this(_context, menuType, _popupStyle, null, _flagKey);
    }

    private ConversationMenuClickListener(Activity _context,
                                          int menuType,
                                          int _popupStyle,
                                          String[] _menuHints,
                                          String _flagKey) {
        mContext = _context;
        mMenuType = menuType;
        popupStyle = _popupStyle;
        flagKey = _flagKey;
        menuHints = _menuHints;
    }

    /**
     * Selects the click route: 0, 1, 41, 51 and 61 open a fixed target, and any other value, such
     * as -1, shows the popup.
     */
    private final int mMenuType;
    /**
     * A value of 0 disables the listener entirely; any other value is passed to the popup manager
     * as the menu style.
     */
    private final int popupStyle;
    final Activity mContext;
    /**
     * Preference key reset to 0 when the badge icon is hidden; may be null.
     */
    private final String flagKey ;
    public void setMenuIconView(ImageView iconView) {
        menuIconView = iconView;
    }

    @Override
    public void onClick(View v) {
        // Without a context or with popup style 0 nothing happens, not even hiding the badge.
        if(mContext == null || popupStyle == 0)
            return;

        if(menuIconView != null) {
            menuIconView.setVisibility(View.GONE);

            // The flag is cleared only together with hiding the icon, so a listener without an
            // icon view leaves its flag untouched.
            if (flagKey != null) {
                PreferenceUtil.putNotificationInt(flagKey, 0);
            }
        }

        // Type 0 runs the same contact-selection builder call, with the same start-from value and
        // member limits, as popup item 0.
        if (mMenuType == 0) {
            new ActivityNavigator.ContactsSelectBuilder(mContext)
                    .setStartFrom("start_from_value_menu")
                    .setSelectMemberNum(1).setSelectMemberMaxNum(100).start();
            return;
        }

        if(mMenuType == 41){
            Intent intent = new Intent(mContext, AddGroupAdvanced.class);
            mContext.startActivity(intent);
            return;
        }

        if(mMenuType == 1){
            Intent intent = new Intent(mContext, AddFriendOrGroup.class);
            mContext.startActivity(intent);
            return;
        }

        // Type 51 casts the context to MainActivity, so a listener of this type must be built with
        // that activity, or this line throws ClassCastException.
        if(mMenuType == 51){
            ((MainActivity)mContext).onForwardClick();
            return;
        }

        // Type 61 opens the same add-friend-or-group screen as type 1.
        if (mMenuType == 61) {
            Intent intent = new Intent(mContext, AddFriendOrGroup.class);
            mContext.startActivity(intent);
            return;
        }

        // Labels come from a resource array and icons from this five-entry array; the item
        // listener below expects positions 0 to 4 to line up with both in this order.
        PopupManager.getInstance().showPopupMenu(popupStyle, v, mContext,
                mContext.getResources().getStringArray(R.array.main_menu_strs),
                new int[]{R.drawable.menu_create_topic, R.drawable.menu_create_contact, R.drawable.menu_code_scan, R.drawable.menu_create_todo, R.drawable.menu_create_notes},
                menuHints,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        Intent intent;

                        // arg2 is the tapped item's position; positions without a case do nothing.
                        switch (arg2) {
                            case 0://创建讨论组
                                PreferenceUtil.putNotificationInt("flag_conversation_pop_create_topic", 0);
                                new ActivityNavigator.ContactsSelectBuilder(mContext)
                                        .setStartFrom("start_from_value_menu")
                                        .setSelectMemberNum(1).setSelectMemberMaxNum(100).start();
                                break;

                            case 1://添加好友
                                PreferenceUtil.putNotificationInt("flag_conversation_pop_add_contact", 0);
                                intent = new Intent(mContext, AddFriendOrGroup.class);
                                mContext.startActivity(intent);
                                break;

                            case 2://二维码
                                // Resets the shared BeepOrigin singleton before the QR scanner is
                                // started through a QrService created by the MDC protocol
                                // interpreter.
                                BeepOrigin.getInstance().reset();
                                PreferenceUtil.putNotificationInt("flag_conversation_pop_qrcode", 0);
                                MdcManager.getInstance().getProtocolInterpreter().create(QrService.class).startQrScanActivity(mContext);
                                break;

                            case 3: {//快速创建待办
                                PreferenceUtil.putNotificationInt("flag_conversation_pop_create_todo", 0);
                                // The to-do editor opens only from a BaseBridgeActivity, whose
                                // start method it needs; from other activities the flag is cleared
                                // but nothing opens and no event is reported.
                                if (mContext instanceof BaseBridgeActivity) {
                                    intent = TaskEditActivity.buildIntent(mContext, 0L, 0, 4);// 快速创建
                                    ((BaseBridgeActivity) mContext).orignalStartActivityWithoutBackground(intent);
                                    OATaskLogic.reportTodoEvent(-1, 2);
                                }
                            }
                            break;
                            // Item 4 opens the note editor through the NotesLogic singleton.
                            case 4: {
                                PreferenceUtil.putNotificationInt("flag_conversation_pop_create_notes", 0);
                                NotesLogic.getInstance().openNoteEditor(mContext);
                            }
                            break;
                        }
                    }
                });

    }

}
