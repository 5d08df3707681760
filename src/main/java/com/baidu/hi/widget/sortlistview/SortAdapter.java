/*
 * List adapter that shows SortModel items with a name, a code looked up by name in the supplied
 * map, and a section header on the first item of each group. A section is the numeric value of the
 * first character of a sort key. getView shows the header when its row is the first whose
 * upper-cased key starts with that character. updateList swaps in a whole new list and refreshes
 * the view.
 */
package com.baidu.hi.widget.sortlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;

import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    private List<SortModel> list;
    private final Context mContext;
    private final HashMap<String, String> codeMap;

    public SortAdapter(Context mContext, List<SortModel> list,
                       HashMap<String, String> map) {
        this.mContext = mContext;
        this.list = list;
        codeMap = map;
    }

    /**
     * Stores the caller's list reference, so the adapter reads that list directly.
     */
    public void updateList(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        final SortModel mContent = list.get(position);

        // Recycled rows reuse the ViewHolder stored in the tag, which avoids repeated findViewById
        // calls.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.sortlistview_item, null);
            holder.nameView = (TextView) view.findViewById(R.id.country_name);
            holder.codeView = (TextView) view.findViewById(R.id.national_code);
            holder.catalogView = (TextView) view.findViewById(R.id.catalog);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Get the category corresponding to the position of the data according
        // to the position
        int section = getSectionForPosition(position);

        // If the current position is the same as the position where the text is
        // first displayed by the classification, set the classification visible
        if (position == getPositionForSection(section)) {
            // Only the first row of a group shows the header. With keys "A", "A", "B", headers
            // appear on rows 0 and 2.
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(mContent.getSortKey());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.nameView.setText(this.list.get(position).getName());

        // A name missing from the map yields null, which leaves the code view empty.
        holder.codeView.setText(codeMap.get(mContent.getName()));

        return view;
    }

    static final class ViewHolder {
        TextView nameView, codeView, catalogView;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the char code of the key's first character, so key "A" gives 65. An empty
        // key makes charAt throw.
        return list.get(position).getSortKey().charAt(0);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getPositionForSection(int section) {
        // Scans from the top, comparing each upper-cased first character with the section, and
        // returns the first match or -1 when none matches. The cost grows linearly with the list
        // size.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getSortKey();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

}
