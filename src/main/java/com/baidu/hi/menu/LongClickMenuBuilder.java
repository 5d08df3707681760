/*
 * Assembles the items of a message long-click menu in a single linked list. Most add methods
 * append an item with a fixed integer type, a localized label and an icon id (0 where there is
 * none), then return the builder for chaining. Group app and print items are instead inserted at
 * positions computed from the items already present. Because of that, the order of add calls
 * changes where those items land. The getters copy one field from every item, in list order.
 */
package com.baidu.hi.menu;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.LongClickMenuItem;
import com.baidu.hi.group.bean.GroupApp;

import java.util.LinkedList;
import java.util.List;

/**
 * Collects LongClickMenuItem entries in display order. The four getters return arrays of equal length,
 * aligned by position.
 */
public class LongClickMenuBuilder {

    /**
     * Used to resolve label strings from resources in addResourceItem.
     */
    private final Context context;

    /**
     * Holds menu items in display order; positional inserts from addItem shift every later item
     * one place to the right.
     */
    private final List<LongClickMenuItem> items = new LinkedList<>();

    public LongClickMenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * index must lie between 0 and the current size inclusive, or LinkedList.add throws
     * IndexOutOfBoundsException.
     */
    private LongClickMenuBuilder addItem(int index, int type, String label, @DrawableRes int iconId, Object tag) {
        LongClickMenuItem item = new LongClickMenuItem();
        item.setType(type);
        item.setTitle(label);
        item.setIcon(iconId);
        item.setTag(tag);
        items.add(index, item);
        return this;
    }

    private LongClickMenuBuilder addItemAtEnd(int type, String label, @DrawableRes int iconId, Object tag) {
        LongClickMenuItem item = new LongClickMenuItem();
        item.setType(type);
        item.setTitle(label);
        item.setIcon(iconId);
        item.setTag(tag);
        items.add(item);
        return this;
    }

    /**
     * Resource items get an empty-string tag, so their action is identified by type alone.
     */
    private LongClickMenuBuilder addResourceItem(int type, @StringRes int labelId, @DrawableRes int iconId) {
        String label = context.getResources().getString(labelId);
        LongClickMenuItem item = new LongClickMenuItem();
        item.setType(type);
        item.setTitle(label);
        item.setIcon(iconId);
        item.setTag("");
        items.add(item);
        return this;
    }

    public LongClickMenuBuilder addForwardItem() {
        // Type 0. Several forward and copy variants below share a label and icon but differ in
        // type, so only the type tells them apart.
        addResourceItem(0, R.string.long_click_items_forward, R.drawable.long_click_menu_to_forward);
        return this;
    }

    public LongClickMenuBuilder addForwardAltItem() {
        addResourceItem(35, R.string.long_click_items_forward, R.drawable.long_click_menu_to_forward);
        return this;
    }

    public LongClickMenuBuilder addForwardSecondaryItem() {
        addResourceItem(29, R.string.long_click_items_forward, R.drawable.long_click_menu_to_forward);
        return this;
    }

    public LongClickMenuBuilder addCopyItem() {
        addResourceItem(1, R.string.long_click_items_copy, R.drawable.long_click_menu_copy);
        return this;
    }

    public LongClickMenuBuilder addCopySecondaryItem() {
        addResourceItem(28, R.string.long_click_items_copy, R.drawable.long_click_menu_copy);
        return this;
    }

    public LongClickMenuBuilder addImageEditItem() {
        addResourceItem(36, R.string.chat_image_edit, R.drawable.long_click_menu_img_edit);
        return this;
    }

    public LongClickMenuBuilder addRecallItem() {
        addResourceItem(2, R.string.long_click_items_recall, R.drawable.long_click_menu_recall);
        return this;
    }

    public LongClickMenuBuilder addReplyItem() {
        addResourceItem(3, R.string.long_click_items_reply, R.drawable.long_click_menu_replay);
        return this;
    }

    public LongClickMenuBuilder addTranslateItem() {
        addResourceItem(31, R.string.long_click_items_translate, R.drawable.long_click_menu_to_translate);
        return this;
    }

    public LongClickMenuBuilder addTodoItem() {
        addResourceItem(37, R.string.todo, R.drawable.long_click_menu_to_todo);
        return this;
    }

    public LongClickMenuBuilder addOriginalItem() {
        addResourceItem(32, R.string.long_click_items_original, R.drawable.long_click_menu_to_original);
        return this;
    }

    public LongClickMenuBuilder addHeadsetItem() {
        addResourceItem(4, R.string.long_click_items_headset, R.drawable.long_click_menu_to_headset);
        return this;
    }

    public LongClickMenuBuilder addSpeakerItem() {
        addResourceItem(5, R.string.long_click_items_speaker, R.drawable.long_click_menu_to_speaker);
        return this;
    }

    public LongClickMenuBuilder addTransformItem() {
        addResourceItem(6, R.string.long_click_items_transform, R.drawable.long_click_menu_to_transform);
        return this;
    }

    public LongClickMenuBuilder addSaveItem() {
        addResourceItem(12, R.string.long_click_items_save, R.drawable.long_click_menu_save);
        return this;
    }

    public LongClickMenuBuilder addMailItem() {
        // An icon id of 0 marks an entry shown without an icon.
        addResourceItem(13, R.string.long_click_items_mail, 0);
        return this;
    }

    public LongClickMenuBuilder addCallItem() {
        addResourceItem(15, R.string.long_click_items_call, 0);
        return this;
    }

    public LongClickMenuBuilder addShortMessageItem() {
        addResourceItem(16, R.string.long_click_items_short_msg, 0);
        return this;
    }

    public LongClickMenuBuilder addExportItem() {
        addResourceItem(17, R.string.long_click_items_export, 0);
        return this;
    }

    public LongClickMenuBuilder addStickyOnTopItem() {
        addResourceItem(18, R.string.msg_conversation_sticky_on_top, 0);
        return this;
    }

    public LongClickMenuBuilder addCancelTopItem() {
        addResourceItem(19, R.string.msg_conversation_cancel_top, 0);
        return this;
    }

    public LongClickMenuBuilder addRemoveConversationItem() {
        addResourceItem(20, R.string.msg_remove_conversation, 0);
        return this;
    }

    public LongClickMenuBuilder addReadAckItem() {
        addResourceItem(26, R.string.long_click_read_ack, 0);
        return this;
    }

    public LongClickMenuBuilder addReadAckSecondaryItem() {
        addResourceItem(27, R.string.long_click_read_ack, 0);
        return this;
    }

    public LongClickMenuBuilder addUnreadItem() {
        addResourceItem(30, R.string.long_click_unread, 0);
        return this;
    }

    public LongClickMenuBuilder addDeleteItem() {
        addResourceItem(21, R.string.long_click_items_delete, R.drawable.long_click_menu_delete);
        return this;
    }

    public LongClickMenuBuilder addMoreItem() {
        addResourceItem(23, R.string.long_click_items_more, R.drawable.long_click_menu_more);
        return this;
    }

    public LongClickMenuBuilder addForwardToCloudItem() {
        addResourceItem(25, R.string.long_click_items_forward_to_cloud,
                R.drawable.long_click_menu_to_cloud);
        return this;
    }

    public LongClickMenuBuilder addCfaceItem() {
        addResourceItem(24, R.string.long_click_items_cface,
                R.drawable.long_click_menu_cface);
        return this;
    }

    /**
     * Does nothing when index is 0 or negative. The type is index + 10000. For example, with 5
     * items and index 2, the item goes in at position 1 with type 10002. With 5 items and index 7,
     * it goes in at position 0 with type 10007.
     */
    public LongClickMenuBuilder addGroupAppItem(String title, GroupApp groupApp, int index) {
        if (index > 0) {
            if (index < items.size()) {
                addItem(index - 1, index + 10000, title,
                        R.drawable.long_click_menu_to_topic, groupApp);
            } else {
                addItem(0, index + 10000, title, R.drawable.long_click_menu_to_topic, groupApp);
            }
        }
        return this;
    }

    /**
     * Anchors on the first item of type 3, the reply item, and inserts index places after it with
     * type index + 50. For example, if reply sits at position 2 and index is 1, the item lands at
     * position 3, right after reply. Past the end it is appended, and with no reply item it goes
     * first.
     */
    public LongClickMenuBuilder addPrintItem(String title, EappEntity obj, int index) {
        boolean hasFound = false;
        for (int i = 0; i < items.size(); i++) {
            LongClickMenuItem item = items.get(i);
            if (item.getType() == 3) {
                if (i + index < items.size()) {
                    addItem(i + index, index + 50, title, R.drawable.long_click_menu_to_print, obj);
                } else {
                    addItemAtEnd(index + 50, title, R.drawable.long_click_menu_to_print, obj);
                }
                hasFound = true;
                break;
            }
        }
        if (!hasFound) {
            addItem(0, index + 50, title, R.drawable.long_click_menu_to_print, obj);
        }

        return this;
    }

    /**
     * Adds nothing and returns the builder unchanged.
     */
    public LongClickMenuBuilder addPlaceholderItem() {
        return this;
    }

    public LongClickMenuBuilder addNotesItem() {
        addResourceItem(34, R.string.add_notes, R.drawable.long_click_menu_to_notes);
        return this;
    }

    public LongClickMenuBuilder addNoteShareItem() {
        addResourceItem(38, R.string.note_share, 0);
        return this;
    }

    public LongClickMenuBuilder addNoteLocateItem() {
        addResourceItem(40, R.string.note_locate_message, 0);
        return this;
    }

    /**
     * Each getter builds a new array on every call, so later add calls do not alter arrays already
     * returned.
     */
    public String[] getLabels() {
        String[] l = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            l[i] = items.get(i).getTitle();
        }
        return l;
    }

    public Integer[] getIconIds() {
        Integer[] ids = new Integer[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).getIcon();
        }
        return ids;
    }

    public Integer[] getTypes() {
        Integer[] types = new Integer[items.size()];
        for (int i = 0; i < items.size(); i++) {
            types[i] = items.get(i).getType();
        }
        return types;
    }

    public Object[] getTags() {
        Object[] tags = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            tags[i] = items.get(i).getTag();
        }
        return tags;
    }

}
