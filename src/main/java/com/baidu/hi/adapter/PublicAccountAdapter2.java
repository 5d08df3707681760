/*
 * Lists public accounts under letter headers and backs a fast-scroll index. Each account's
 * greeting acts as its sort key. A row shows a header when it is first in the list or when its
 * uppercased first character differs from the row above. getSections, getPositionForSection and
 * getSectionForPosition map between the "#A–Z" index and list positions through the same key. Each
 * row also shows a new-account flag, a corp flag, an avatar and an auth-mode icon. Tapping the
 * avatar opens a detail screen with the cached account, or with a stub carrying only the id.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ImageLoaderManager;
import com.woozzu.android.util.StringMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PublicAccountAdapter2 extends BaseAdapter implements SectionIndexer {

    /**
     * Ids of accounts marked as new. Null means no account is marked.
     */
    private Set<Long> newPublicAccountIds;
    final Context context;
    List<PublicAccount> mList;

    /**
     * Section 0 is "#" and sections 1 to 26 are A to Z, so a letter's section equals its index in
     * this string.
     */
    private final String indexChars = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * A null list becomes an empty list, so getCount and getItem never see null.
     */
    public PublicAccountAdapter2(@NonNull Context context, List<PublicAccount> list) {
        this.context = context;
        if (list != null) {
            this.mList = list;
        } else {
            this.mList = new ArrayList<>();
        }
    }

    /**
     * Swaps the list with the same null rule but does not call notifyDataSetChanged, so the caller
     * has to call it to refresh the rows.
     */
    public void setData(List<PublicAccount> list) {
        if (list != null) {
            this.mList = list;
        } else {
            this.mList = new ArrayList<>();
        }
    }

    public void setNewPublicAccountIds(Set<Long> idsList) {
        newPublicAccountIds = idsList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Returns "#" for an empty list or an empty greeting. A greeting that starts with a space maps
     * to the new-account label string, and any other greeting is returned whole. For example,
     * "Baidu" returns "Baidu", and the index code uses its first character 'B'.
     */
    private String getSortKey(int position) {
        String firstString = "#";
        if (mList != null && mList.size() > 0) {
            PublicAccount data = mList.get(position);
            if (data != null && !TextUtils.isEmpty(data.getGreeting())) {
                if (data.getGreeting().startsWith(" ")) {
                    firstString = context.getString(R.string.new_publicaccount);
                } else {
                    firstString = data.getGreeting();
                }
            }
        }
        return firstString;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PublicAccount item = mList.get(position);

        PublicAccountViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.public_account_item, parent, false);
            viewHolder = new PublicAccountViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_acc_name);
            viewHolder.headView = (ImageView) convertView.findViewById(R.id.iv_acc_header);
            viewHolder.eflagView = (ImageView) convertView.findViewById(R.id.iv_acc_eflag);
            viewHolder.startLayout = convertView.findViewById(R.id.public_start_lay);
            viewHolder.startText = (TextView) convertView.findViewById(R.id.public_start);
            viewHolder.schemeView = (ImageView) convertView.findViewById(R.id.acc_scheme);
            viewHolder.newFlagView = (ImageView) convertView.findViewById(R.id.iv_acc_nflag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PublicAccountViewHolder) convertView.getTag();
        }

        // Both views are reset first because a recycled row may still show the previous account's
        // header or flag.
        viewHolder.startLayout.setVisibility(View.GONE);
        viewHolder.newFlagView.setVisibility(View.GONE);
        if (newPublicAccountIds != null && newPublicAccountIds.contains(item.getId())) {
            viewHolder.newFlagView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newFlagView.setVisibility(View.GONE);
        }
        // The first row always has a header. It shows the new-account label if the account is
        // marked new, otherwise the uppercased first character of the greeting, or "#" when the
        // greeting is empty.
        if (position == 0) {
            viewHolder.startLayout.setVisibility(View.VISIBLE);
            if (newPublicAccountIds != null && newPublicAccountIds.contains(item.getId())) {
                viewHolder.startText.setText(context.getString(R.string.new_publicaccount));
            } else {
                if (!TextUtils.isEmpty(item.getGreeting())) {
                    String firstLetter = String.valueOf(item.getGreeting().toUpperCase().charAt(0));
                    viewHolder.startText.setText(firstLetter);
                } else {
                    viewHolder.startText.setText("#");
                }
            }
        } else {
            // Later rows get a header only when both greetings are non-empty and their uppercased
            // first characters differ. For example, "apple" followed by "banana" compares 'A' with
            // 'B', so the header "B" appears. "apple" followed by "Avenue" gives 'A' and 'A', so
            // no header appears.
            PublicAccount lastItem = mList.get(position - 1);
            if (!TextUtils.isEmpty(lastItem.getGreeting()) && !TextUtils.isEmpty(item.getGreeting())) {
                char lastFirstChar = lastItem.getGreeting().toUpperCase().charAt(0);
                char currentFirstChar = item.getGreeting().toUpperCase().charAt(0);
                if (currentFirstChar != lastFirstChar) {
                    viewHolder.startLayout.setVisibility(View.VISIBLE);
                    String firstLetter = String.valueOf(item.getGreeting().toUpperCase().charAt
                            (0));
                    viewHolder.startText.setText(firstLetter);
                }
            }
        }

        // The corp flag shows only for accounts of the current corp.
        if (CorpLogic.getInstance().isCurrentCorp(item.getCorpId())) {
            viewHolder.eflagView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.eflagView.setVisibility(View.GONE);
        }
        String name = item.getName();

        viewHolder.nameView.setText(name);

        // The status text field holds the avatar source. Both an empty value and the literal
        // string "null" fall back to the default icon.
        String photo = item.getStatusText();
        if (!TextUtils.isEmpty(photo) && !photo.equals("null")) {
            ImageLoaderManager.getInstance().displayHeadiconPublic(photo,
                    viewHolder.headView);
        } else {
            viewHolder.headView.setImageResource(R.drawable.default_headicon_public);
        }

        if (viewHolder.headView != null) {
            // The listener captures position and reads mList when clicked, so it opens whatever
            // account sits at that position at click time.
            viewHolder.headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        PublicAccount pa = mList.get(position);
                        if (pa != null) {
                            PublicAccount c = PublicAccountLogic.getInstance().getCachedPublicAccount(pa
                                    .getId());
                            Intent intent = new Intent();
                            // The cached account is passed whole when there is one. Otherwise a
                            // fresh PublicAccount carrying only the id is sent under the same
                            // "account" key.
                            if (c != null) {
                                Bundle b = new Bundle();
                                b.putSerializable("account", c);
                                intent.putExtras(b);
                                intent.setClass(context, PublicAccountDetail.class);
                                context.startActivity(intent);
                            } else {
                                PublicAccount account = new PublicAccount();
                                Bundle b = new Bundle();
                                account.setId(pa.getId());
                                b.putSerializable("account", account);
                                intent.putExtras(b);
                                intent.setClass(context, PublicAccountDetail.class);
                                context.startActivity(intent);
                            }
                        }

                }
            });
        }
        if (viewHolder.schemeView != null) {
            // Auth mode 1 hides the icon, mode 4 shows one icon, and every other mode shows the
            // shield.
            switch (item.getAuthMode()) {
                case 1:
                    viewHolder.schemeView.setVisibility(View.GONE);
                    viewHolder.schemeView.setImageResource(R.drawable.group_rcv_msg_icon);
                    break;
                case 4:
                    viewHolder.schemeView.setVisibility(View.VISIBLE);
                    viewHolder.schemeView.setImageResource(R.drawable.group_notify_msg_icon);
                    break;
                default:
                    viewHolder.schemeView.setVisibility(View.VISIBLE);
                    viewHolder.schemeView.setImageResource(R.drawable.shield);
                    break;
            }
        }
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // Builds 27 one-character strings from indexChars, one per section.
        String[] sections = new String[indexChars.length()];
        for (int i = 0; i < indexChars.length(); i++) {
            sections[i] = String.valueOf(indexChars.charAt(i));
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Walks back from the requested section to section 0. For each section it returns the
        // first row whose sort-key first character matches that section's letter; section 0
        // matches the digits 0 to 9. So a request for 'C' with no C rows but some B rows returns
        // the first B row. If nothing matches down to section 0, the result is 0. The cost is up
        // to 27 passes over the list, with ten digit checks per row at section 0.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(getSortKey(j).charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(getSortKey(j).charAt(0)), String.valueOf(indexChars.charAt(i))))
                        return j;
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Looks up the sort key's first character in indexChars, with case-sensitive matching.
        // "Baidu" starts with 'B' and gives section 2. A key starting with 'a', a digit or any
        // character not in the string gives section 0.
        int index = 0;
        String sortKey = getSortKey(position);
        if (!TextUtils.isEmpty(sortKey)) {
            int i = indexChars.indexOf(sortKey.charAt(0));
            if (i >= 0) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    static class PublicAccountViewHolder {
        TextView nameView;
        ImageView headView;
        ImageView eflagView;
        View startLayout;
        TextView startText;
        ImageView schemeView;
        ImageView newFlagView;
    }
}
