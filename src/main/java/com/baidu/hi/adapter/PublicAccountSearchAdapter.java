/*
 * Shows a list of public accounts as search result rows, each with a name, a head icon and a flag
 * image. getView inflates a row only when no recycled view is passed in and caches its child views
 * in a SearchViewHolder stored as the view's tag. It then binds the account through bindView. The
 * flag is shown only when CorpLogic reports the account's corp id as the current corp.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

/**
 * 公众号搜索结果的Adapter
 */
public class PublicAccountSearchAdapter extends BaseAdapter {

    /**
     * Kept by reference, so getCount and getItem read the caller's list as it is at call time.
     */
    private final List<PublicAccount> list;

    /**
     * Not final because getView fetches the layout inflater system service again if this ends up
     * null.
     */
    private LayoutInflater inflater;
    private final Context context;

    /**
     * 构造方法
     * @param context Context
     * @param list 公众号列表
     */
    public PublicAccountSearchAdapter(Context context, List<PublicAccount> list) {
        super();
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The row count comes straight from the list, so the list must not be null.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and shift when the list changes.
        return position;
    }

    /**
     * The row is inflated with a null parent, which is why the InflateParams lint warning is
     * suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = convertView;
        LogUtil.d("AddPublicAccountSearchListAdapter", "=============>" + position + "+" + list.get(position).getName());
        // Inflating and looking up child views happen only for a fresh row; a recycled row reuses
        // the holder already stored in its tag.
        if (currentView == null) {
            if (inflater == null) {
                inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            currentView = inflater.inflate(R.layout.add_public_account_search, null);
            SearchViewHolder holder = new SearchViewHolder();
            holder.headImage = (ImageView)currentView.findViewById(R.id.iv_header);
            holder.nameText = (TextView)currentView.findViewById(R.id.add_friend_contact_item_name);
            holder.eFlagImage = (ImageView)currentView.findViewById(R.id.e_flag);
            currentView.setTag(holder);
        }
        PublicAccount contact = (PublicAccount)getItem(position);
        SearchViewHolder holder = (SearchViewHolder)currentView.getTag();
        // A recycled view with no SearchViewHolder tag, or a null entry in the list, is returned
        // without binding.
        if (contact != null && holder != null) {
            bindView(holder, contact);
            CorpLogic corpLogic = CorpLogic.getInstance();
            // The flag is set both ways on every bind, so a recycled row never keeps the previous
            // account's flag.
            if (corpLogic.isCurrentCorp(contact.getCorpId())) {
                holder.eFlagImage.setVisibility(View.VISIBLE);
            } else {
                holder.eFlagImage.setVisibility(View.GONE);
            }
        }
        return currentView;
    }

    /**
     * view holder
     *
     */
    static class SearchViewHolder {

        ImageView headImage;

        /**
         * eFlagImage
         */
        ImageView eFlagImage;

        /**
         * name
         */
        TextView nameText;
    }

    /**
     * 绑定UI数据
     *
     * @param holder SearchViewHolder
     * @param publicAccount PublicAccount
     */
    private void bindView(SearchViewHolder holder, PublicAccount publicAccount) {
        // The account's status text is passed to the image loader as the head icon source.
        holder.nameText.setText(publicAccount.getName());
        LogUtil.d("AddPublicAccountSearchListAdapter", "=============>url" + publicAccount.getStatusText());
        ImageLoaderManager.getInstance().displayHeadiconPublic(publicAccount.getStatusText(), holder.headImage);
    }
}
