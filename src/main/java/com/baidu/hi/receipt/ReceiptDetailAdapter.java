/*
 * Feeds a list with rows of person cells for the receipt detail screen. Each list position is one
 * ReceiptDetailPersonData array, and each row shows one fixed-width cell per column. Set
 * columnCount, spacing and groups through the setters before rows are built. A cell shows a head
 * image and display name and opens the friend page on tap. A null array slot leaves a blank,
 * invisible cell so the columns stay aligned.
 */
package com.baidu.hi.receipt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.utils.ImageLoader2;

import java.util.List;

class ReceiptDetailAdapter extends BaseAdapter {

	final Context mContext;

	/**
	 * Number of cells built per row. Rows created earlier keep the count they were built with,
	 * because recycled views are not rebuilt.
	 */
	private int columnCount;

	/**
	 * Left margin in pixels applied to every cell.
	 */
	private int mHeaderImageSpaceing;

	/**
	 * One array per list row; while this is null, getCount reports an empty list.
	 */
	private List<ReceiptDetailPersonData[]> personGroups;

    public ReceiptDetailAdapter(Context context) {
        this.mContext = context;
    }
    
	@Override
	public int getCount() {
		return personGroups == null ? 0 : personGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return position < (personGroups.size()) ? personGroups
				.get(position) : new Object();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The group array needs at least columnCount slots, since the loop below indexes it up to
        // columnCount - 1.
        ReceiptDetailPersonData[] cps = personGroups.get(position);
        if (convertView == null) {
            holder = new ViewHolder();

            LinearLayout contactsContainer = new LinearLayout(mContext);
            // The row root uses AbsListView.LayoutParams because it is the direct child of the
            // list.
            contactsContainer.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            contactsContainer.setOrientation(LinearLayout.HORIZONTAL);
            
            LinearLayout rowContainer = new LinearLayout(mContext);
            rowContainer.setLayoutParams(new LinearLayout
                    .LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            rowContainer.setGravity(Gravity.CENTER_VERTICAL);
            rowContainer.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.s_10));

            contactsContainer.addView(rowContainer);

            // One LayoutParams instance is shared by all cells: a fixed px_90 width plus the
            // configured left margin.
            LinearLayout.LayoutParams lp = new LinearLayout
                    .LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.px_90),
                    LayoutParams.WRAP_CONTENT);
            lp.leftMargin = mHeaderImageSpaceing;
            
            holder.itemViews = new View[columnCount];
            for (int i = 0; i < columnCount; i++) {
            	// Inflated with a null parent, hence the lint suppression; addView applies the
            	// shared params instead.
            	RelativeLayout container = (RelativeLayout) LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.receipt_detail_header_container, null);
            	rowContainer.addView(container, lp);
                holder.itemViews[i] = container;
            }

            convertView = contactsContainer;
            // The holder keeps the cell views, so a recycled row skips building and only rebinds
            // data.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //放入数据
        for (int row = 0; row < columnCount; row++) {
        	ReceiptDetailPersonData person = cps[row];
            if (person != null) {
                // Reset to visible because a recycled cell may have been hidden for an earlier
                // row.
                holder.itemViews[row].setVisibility(View.VISIBLE);
                // With no head md5 the default icon is shown; otherwise ImageLoader2 loads the
                // image with that icon as placeholder, passing the friend ID.
                if (TextUtils.isEmpty(person.getHeadMd5())) {
                    ((ImageView) (holder.itemViews[row]
                            .findViewById(R.id.img_id)))
                            .setImageResource(R.drawable.default_headicon_online);
                } else {
                    ImageLoader2.getInstance()
                            .loadImage(person.getHeadMd5(),
                                    R.drawable.default_headicon_online,
                                    (ImageView) (holder.itemViews[row]
                                            .findViewById(R.id.img_id)),
                                    person.getFriendId().longValue(),
                                    true, "ReceiptDetailAdapter");
                }
                ((TextView) (holder.itemViews[row].findViewById(R.id.txt_id)))
			            .setText(person.getDisplayName());
			    // A new listener is set on every bind, so a recycled cell opens this row's friend
			    // and not a previous one.
			    holder.itemViews[row].setOnClickListener(
			            new View.OnClickListener() {
			        @Override
			        public void onClick(View arg0) {
			            Intent intent = new Intent();
			            intent.setClass(mContext, FriendData.class);
			            intent.putExtra("info_type", 1);
			            intent.putExtra("im_id", person.getFriendId());
			            mContext.startActivity(intent);
			        }
			    });
            } else {
                // INVISIBLE rather than GONE keeps the cell's space, so a short last row lines up
                // with full rows. Clearing the listener makes the blank cell do nothing on tap.
                holder.itemViews[row].setVisibility(View.INVISIBLE);
                holder.itemViews[row].setOnClickListener(null);
            }
        }

        return convertView;
    }

	public void setHeaderImageSpaceing(int spacesing) {
		mHeaderImageSpaceing = spacesing;
	}
	
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setPersonGroups(List<ReceiptDetailPersonData[]> personGroups) {
		this.personGroups = personGroups;
	}

	class ViewHolder {
	    View[] itemViews;
	}
}
