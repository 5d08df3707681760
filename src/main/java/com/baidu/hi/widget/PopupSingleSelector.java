/*
 * Shows a fixed list of strings as a single-choice list with a separate cancel view, inflated from
 * a layout into this RelativeLayout. Each constructor runs init outside the layout editor, which
 * first reads an optional "stringArr" array resource from the XML attributes, then builds the
 * adapter and list, then attaches any listeners that are set. Items must be in place before
 * initView runs, because the adapter is built from the items array. Rows draw an optional icon,
 * taken from itemIcons at the same position, to the left of their text.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;

public class PopupSingleSelector extends RelativeLayout {
    private View cancelView;
    private ListView listView;
    private SingleSelectorAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private OnClickListener onClickListener;
    /**
     * Indexed by row position in getView, so it needs at least as many entries as items. A zero
     * entry means the row has no icon.
     */
    int[] itemIcons = new int[0];
    private String[] items = new String[0];

    public PopupSingleSelector(Context context) {
        super(context);
        // The layout editor preview skips init, so no resources are read and no views are inflated
        // there.
        if (!isInEditMode()) {
            init(null, context);
        }
    }

    public PopupSingleSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs, context);
        }
    }

    public PopupSingleSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(attrs, context);
        }
    }

    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            Resources resources = getResources();
            // The attribute lookup returns -1 when "stringArr" is absent or is not a resource
            // reference, which leaves items as the empty default.
            int arrResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                    "stringArr", -1);
            if (arrResId > -1) {
                setItems(resources.getStringArray(arrResId));
            }
        }
        initView(context);
        // During init the adapter was just built from the current items, so this refresh only
        // redraws what is already there.
        notifyItemsChanged();
        bindListeners();
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_single_selector, this, true);
        adapter = new SingleSelectorAdapter(context, R.layout.topic_scheme_item, R.id.singleSelectorTV, items);
        listView = view.findViewById(R.id.popup_list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        cancelView = view.findViewById(R.id.popup_cancel);
    }

    private void notifyItemsChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void bindListeners() {
        // Each listener is attached only when its field is non-null, so a null field leaves that
        // view without a handler.
        if (onItemClickListener != null) {
            listView.setOnItemClickListener(onItemClickListener);
        }
        if (onClickListener != null) {
            cancelView.setOnClickListener(onClickListener);
        }
    }

    private boolean setItems(String[] stringItems) {
        // An empty array is rejected and returns false, leaving the previous items in place.
        if (stringItems.length == 0) {
            return false;
        }
        items = stringItems;
        notifyItemsChanged();
        return true;
    }

    public void setDefautSelection(int position) {
        // Positions outside 0 to count-1 are ignored. In single choice mode, checking one row
        // clears the check on any other row.
        if (adapter != null && listView != null
                && position >= 0 && position < listView.getCount()) {
            listView.setItemChecked(position, true);
        }
    }

    private class SingleSelectorAdapter extends ArrayAdapter<String> {
        SingleSelectorAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            int icon = itemIcons[position];
            if (icon != 0) {

                // setCompoundDrawables draws nothing unless bounds are set first. Here the icon is
                // shrunk by 1.2, so a 48 by 48 pixel icon is drawn at 40 by 40.
                Drawable drawable = getResources().getDrawable(icon);
                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / 1.2), (int) (drawable.getIntrinsicHeight() / 1.2));
                view.setCompoundDrawables(drawable, null, null, null);
            } else {
                // Rows are recycled through convertView, so a row without an icon must clear any
                // icon left from its earlier use.
                view.setCompoundDrawables(null, null, null, null);
            }
            return view;
        }
    }
}
