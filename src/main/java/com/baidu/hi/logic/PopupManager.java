/*
 * Shows title-bar drop-down menus as a PopupWindow holding a ListView of titles. Every public show
 * variant ends in the synchronized show, which first closes the menu already open, then builds and
 * sizes the list, shows it under the anchor and keeps it in popup. Later calls to dismiss or to
 * show close that kept window. The popup field is the only shared state and is read and written
 * only under the instance's lock.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The drop-down menus of the title bars: a list of items, with an icon each when icons are given,
 * shown under the view that was tapped. One menu is open at a time.
 */
public class PopupManager {

    private static volatile PopupManager instance;

    /**
     * The window last shown, or null before any show and after dismiss; an item tap closes the
     * window without clearing this field, so dismiss checks isShowing first.
     */
    private PopupWindow popup;

    private PopupManager() {
    }

    public static PopupManager getInstance() {
        if (instance == null) {
            synchronized (PopupManager.class) {
                if (instance == null) {
                    instance = new PopupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Shows titles (with iconIds, when not null, left of each) under anchor. rootId names the
     * activity's root view, which the menu is kept inside. A tap on an item closes the menu and
     * goes to listener.
     */
    public PopupWindow showPopupMenu(int rootId, View anchor, Activity activity, String[] titles, final int[] iconIds,
                                     final AdapterView.OnItemClickListener listener) {
        // Menus with icons are always focusable and have no dismiss listener.
        return show(rootId, anchor, activity, titles, iconIds, true, listener, null);
    }

    /**
     * As above, with a hint (a short note such as a "new" mark, or null for none) shown after the
     * title of each item.
     */
    public PopupWindow showPopupMenu(int rootId, View anchor, Activity activity, String[] titles, final int[] iconIds,
                                     String[] hints, final AdapterView.OnItemClickListener listener) {
        String[] shown = titles;
        // Works on a copy, so the caller's titles array is left unchanged; only positions covered
        // by both arrays are changed, and a null or empty hint leaves its title as it is, e.g.
        // titles {"Scan","Add"} with hints {"new",null} show as {"Scan  new","Add"}.
        if (titles != null && hints != null) {
            shown = titles.clone();
            for (int i = 0; i < shown.length && i < hints.length; i++) {
                if (hints[i] != null && !hints[i].isEmpty()) {
                    shown[i] = titles[i] + "  " + hints[i];
                }
            }
        }
        return show(rootId, anchor, activity, shown, iconIds, true, listener, null);
    }

    public PopupWindow showPopupMenu(int rootId, View anchor, Activity activity, String[] titles, boolean focusable,
                                     AdapterView.OnItemClickListener listener, PopupWindow.OnDismissListener dismissListener) {
        // This overload has no icons; focusable and dismissListener are passed through as given.
        return show(rootId, anchor, activity, titles, null, focusable, listener, dismissListener);
    }

    public PopupWindow showMenu(int rootId, View anchor, Activity activity, String[] titles, int[] iconIds,
                                AdapterView.OnItemClickListener listener) {
        return showPopupMenu(rootId, anchor, activity, titles, iconIds, listener);
    }

    public PopupWindow showPopup(int rootId, View anchor, Activity activity, String[] titles, int[] iconIds,
                                 AdapterView.OnItemClickListener listener) {
        return showPopupMenu(rootId, anchor, activity, titles, iconIds, listener);
    }

    public PopupWindow showIconPopup(int rootId, View anchor, Activity activity, String[] titles, int[] iconIds,
                                     AdapterView.OnItemClickListener listener) {
        return showPopupMenu(rootId, anchor, activity, titles, iconIds, listener);
    }

    public PopupWindow showListPopup(int rootId, View anchor, Activity activity, String[] titles, boolean focusable,
                                     AdapterView.OnItemClickListener listener, PopupWindow.OnDismissListener dismissListener) {
        return showPopupMenu(rootId, anchor, activity, titles, focusable, listener, dismissListener);
    }

    private synchronized PopupWindow show(int rootId, View anchor, Activity activity, String[] titles, final int[] iconIds,
                                          boolean focusable, final AdapterView.OnItemClickListener listener,
                                          PopupWindow.OnDismissListener dismissListener) {
        // Closes the previous menu before the input is checked, so a call that returns null still
        // leaves no menu open.
        dismiss();
        if (activity == null || activity.isFinishing() || anchor == null || titles == null) {
            return null;
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // An icon id of 0, a null iconIds or an array shorter than titles leaves that row
                // as text only; an icon is placed at the start of the row.
                if (iconIds != null && position < iconIds.length && iconIds[position] != 0 && view instanceof TextView) {
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(iconIds[position], 0, 0, 0);
                }
                return view;
            }
        });
        View root = activity.findViewById(rootId);
        // Half the root view's width, e.g. 1080 px gives 540; when rootId finds no view or it is
        // not laid out yet (width 0), the menu wraps its content.
        int width = root != null && root.getWidth() > 0 ? root.getWidth() / 2 : ViewGroup.LayoutParams.WRAP_CONTENT;
        final PopupWindow window = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        window.setOutsideTouchable(true);
        if (dismissListener != null) {
            window.setOnDismissListener(dismissListener);
        }
        // The window is closed before the caller's listener runs, so a listener that opens another
        // menu starts with this one already closed.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                window.dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        // Shown directly under the anchor with no offset and aligned to its end edge.
        window.showAsDropDown(anchor, 0, 0, Gravity.END);
        // Kept so that dismiss, or the next show, can close it.
        popup = window;
        return window;
    }

    /**
     * Closes the open menu, if any.
     */
    public synchronized void dismiss() {
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            // Cleared even when the window was already closed, so a second dismiss does nothing.
            popup = null;
        }
    }

    /**
     * This alias, dismissAll and clear only call dismiss.
     */
    public void dismissPopupMenu() {
        dismiss();
    }

    public void dismissAll() {
        dismiss();
    }

    public void clear() {
        dismiss();
    }
}
