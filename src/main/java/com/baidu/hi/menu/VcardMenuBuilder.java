/*
 * Assembles a contact card menu as three parallel lists: titles, type codes and icon ids. Each add
 * method appends one entry to all three lists, keeping them the same length and aligned by
 * position, then returns the builder for chaining. Several entries share a type code: 2 for both
 * quit items, 3 for both delete items, and 6 for report and both transfer items. A handler that
 * dispatches on type therefore treats each of those sets alike.
 */
package com.baidu.hi.menu;

import android.content.Context;

import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.List;

public class VcardMenuBuilder {

    private final Context context;

    /**
     * Index i of titles, types and iconIds together describe one menu entry, so every add method
     * must append to all three lists.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Integer> iconIds = new ArrayList<>();

    public VcardMenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * Type 7, with the conference room service label and icon.
     */
    public VcardMenuBuilder addConferenceRoomItem() {
        String label = context.getResources().getString(R.string.vcard_conferenceroom_service);
        types.add(7);
        titles.add(label);
        iconIds.add(R.drawable.conferenceroom_service);
        return this;
    }

    /**
     * Type 6, the same code used by the transfer items below.
     */
    public VcardMenuBuilder addReportItem() {
        String label = context.getResources().getString(R.string.vcard_report);
        types.add(6);
        titles.add(label);
        iconIds.add(R.drawable.report_menu);
        return this;
    }

    public VcardMenuBuilder addShareItem() {
        String label = context.getResources().getString(R.string.vcard_share);
        types.add(0);
        titles.add(label);
        iconIds.add(R.drawable.share_menu);
        return this;
    }

    public VcardMenuBuilder addQuitItem() {
        String label = context.getResources().getString(R.string.vcard_quit);
        types.add(2);
        titles.add(label);
        iconIds.add(R.drawable.public_menu_quit);
        return this;
    }

    public VcardMenuBuilder addTopicQuitItem() {
        String label = context.getResources().getString(R.string.topic_quit);
        types.add(2);
        titles.add(label);
        iconIds.add(R.drawable.public_menu_quit);
        return this;
    }

    /**
     * Type 8, labelled with the shared edit string.
     */
    public VcardMenuBuilder addEditItem() {
        String label = context.getResources().getString(R.string.cface_manage_edit);
        types.add(8);
        titles.add(label);
        iconIds.add(R.drawable.public_menu_edit);
        return this;
    }

    public VcardMenuBuilder addDeleteFriendItem() {
        String label = context.getResources().getString(R.string.vcard_delete);
        types.add(3);
        titles.add(label);
        iconIds.add(R.drawable.menu_delete_friend);
        return this;
    }

    public VcardMenuBuilder addDeleteButtonItem() {
        String label = context.getResources().getString(R.string.button_delete);
        types.add(3);
        titles.add(label);
        iconIds.add(R.drawable.menu_delete_friend);
        return this;
    }

    /**
     * Type 4, labelled from the vcard export string.
     */
    public VcardMenuBuilder addExportItem() {
        String label = context.getResources().getString(R.string.vcard_export);
        types.add(4);
        titles.add(label);
        iconIds.add(R.drawable.menu_save_card);
        return this;
    }

    public VcardMenuBuilder addTransferGroupItem() {
        String label = context.getResources().getString(R.string.vcard_transfer_group);
        types.add(6);
        titles.add(label);
        iconIds.add(R.drawable.ic_group_transfer);
        return this;
    }

    public VcardMenuBuilder addTransferTopicItem() {
        String label = context.getResources().getString(R.string.vcard_transfer_topic);
        types.add(6);
        titles.add(label);
        iconIds.add(R.drawable.ic_group_transfer);
        return this;
    }

    /**
     * Returns a new array copy, so later additions do not change it.
     */
    public String[] getTitles() {
        return titles.toArray(new String[0]);
    }

    public Integer[] getTypes() {
        return types.toArray(new Integer[0]);
    }

    /**
     * Unboxes the stored ids into a new primitive array of the same length and order as the titles
     * and types.
     */
    public int[] getIconIds() {
        int[] ids = new int[iconIds.size()];
        for (int i = 0; i < iconIds.size(); i++) {
            ids[i] = iconIds.get(i);
        }

        return ids;
    }

}
