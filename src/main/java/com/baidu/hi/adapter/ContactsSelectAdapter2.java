/*
 * Feeds a ListView of ContactsSelectSort rows for picking or removing contacts, with an optional
 * search-bar row at position 0. Data arrives through a ContactListLoader. Its listener pulls the
 * list from whichever host activity the constructor received, stores it in sortList, and then
 * triggers notifyDataSetChanged. For a FriendActivity host, each entry first gets a one-letter
 * pinyin key and the list may be sorted. The SectionIndexer methods use those keys so getView can
 * draw a letter header on the first row of each letter group.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.ContactSortComparator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ListUpdateHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 联系人选择界面的列表适配器.
 */
@SuppressLint("InflateParams")
public class ContactsSelectAdapter2 extends BaseAdapter implements SectionIndexer {

    //数据源
    List<ContactsSelectSort> sortList;

    //多选开关
    private final boolean selectMode;

    private final Context mContext;
    /**
     * sortType and id are passed back to the host activity when loading; an id of 99 also skips
     * the pinyin sort in updateListData.
     */
    int sortType;
    long id;
    /**
     * When set, loading asks ContactsSelect for the sub-contacts of this group instead of using id
     * and sortType.
     */
    ContactsGroupItem parentSort;

    private final CharacterParser characterParser;

    final ContactSortComparator pinyinComparator;

    /**
     * Each constructor sets at most one of the two host references, and loadListData checks
     * friendActivity before contactSelectActivity.
     */
    ContactsSelect contactSelectActivity;

    FriendActivity friendActivity;

    /**
     * 是否显示首字母列表
     */
    private boolean showFirstLetter = true;

    /**
     * 搜索栏是否可见
     */
    private boolean showSearchBar = true;

    private boolean showDelete = true;

    ItemDeleteListener deleteListener;

    /**
     * Overrides both selectMode and showDelete in getView, hiding the checkbox and the delete
     * button alike.
     */
    private boolean hideCheckBoxes = false;

    private final ListView mListView;

    DataSetChangeListener updateListener;

    private final ContactListLoader loader;

    private UpdateListDataListener<ContactsSelectSort> dataListener;

    /**
     * Takes the list directly and sets no host activity, so loadListData returns null for an
     * adapter built this way.
     */
    public ContactsSelectAdapter2(final Context context, final List<ContactsSelectSort> sort_list,
                                  final ListView list_view, final boolean select_mode) {
        this.mContext = context;
        this.sortList = sort_list;
        this.mListView = list_view;
        this.selectMode = select_mode;
        loader = new ContactListLoader(createListener());
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();
    }


    public ContactsSelectAdapter2(final ContactsSelect context, final ListView list_view, final boolean select_mode,
                                  final long id, final int sort_type) {
        this.mContext = context;
        this.contactSelectActivity = context;
        this.mListView = list_view;
        this.selectMode = select_mode;
        this.sortType = sort_type;
        this.id = id;
        loader = new ContactListLoader(createListener());
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();
    }


    /**
     * Loads the sub-contacts of item through ContactsSelect instead of loading by id and sort
     * type.
     */
    public ContactsSelectAdapter2(final ContactsSelect context, final ListView list_view, final boolean select_mode,
                                  final ContactsGroupItem item) {
        this.mContext = context;
        this.contactSelectActivity = context;
        this.mListView = list_view;
        this.selectMode = select_mode;
        this.parentSort = item;
        loader = new ContactListLoader(createListener());
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();
    }

    public ContactsSelectAdapter2(final FriendActivity context, final ListView list_view,
                                  final boolean select_mode, final long id, final int sort_type) {
        this.mContext = context;
        this.friendActivity = context;
        this.mListView = list_view;
        this.selectMode = select_mode;
        this.sortType = sort_type;
        this.id = id;
        loader = new ContactListLoader(createListener());
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();
    }


    public void setShowDelete(final boolean showDelete) {
        this.showDelete = showDelete;
    }

    public void setHideCheckBoxes(final boolean hideCheckBoxes) {
        this.hideCheckBoxes = hideCheckBoxes;
    }

    public void setDeleteListener(final ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return sortList != null ? sortList.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return sortList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup arg2) {

        View v;
        ViewHolder holder;
        // While the search bar is shown, row 0 is always this bar, so the entry at index 0 of
        // sortList is never drawn as a contact. The bar is inflated fresh on every call and never
        // recycled.
        if (position == 0 && showSearchBar) { // 搜索栏
            v = LayoutInflater.from(mContext).inflate(R.layout.search_bar, arg2, false);
            v.findViewById(R.id.search_edit).setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the row's height; the hint is visible when there is
            // no ContactsSelect host or its searchRowShown flag is set.
            v.findViewById(R.id.search_tv).setVisibility(contactSelectActivity == null || contactSelectActivity.searchRowShown ? View.VISIBLE : View.INVISIBLE);

        } else {
            final ContactsSelectSort contact = sortList.get(position);

            // Only a recycled view containing txt_displayname, meaning an item row, is reused; a
            // recycled search bar falls through to a fresh inflate.
            if (convertView != null && convertView.findViewById(R.id.txt_displayname) != null) {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            } else {
                holder = new ViewHolder();
                v = LayoutInflater.from(mContext).inflate(R.layout.contacts_select_list_item, null);
                holder.displayName = (TextView) v.findViewById(R.id.txt_displayname);
                holder.headerImage = (ImageView) v.findViewById(R.id.img_contact_header);
                holder.firstLetterView = (TextView) v.findViewById(R.id.first_letter_catalog);
                holder.selectBox = (TextView) v.findViewById(R.id.chk_is_select);
                holder.deleteButton = (TextView) v.findViewById(R.id.chk_is_delete);

                v.setTag(holder);
            }

            // The three visibility checks run in this order and later ones win: selectMode picks
            // checkbox or delete button, showDelete false then hides the delete button, and
            // hideCheckBoxes hides both.
            if (selectMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            if (!showDelete) {
                holder.deleteButton.setVisibility(View.GONE);
            }

            if (hideCheckBoxes) {
                holder.selectBox.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }

            // A letter header is drawn only on the first row of its group. Example: rows [bar, A,
            // A, B] with the bar shown; row 2 has section 65 ('A') and getPositionForSection(65)
            // returns 1, so its header is hidden, while rows 1 and 3 show theirs.
            final int section = getSectionForPosition(position);

            // 根据position获取分类的首字母的Char ascii值
            if (showFirstLetter && position == getPositionForSection(section)) {
                holder.firstLetterView.setVisibility(View.VISIBLE);
                holder.firstLetterView.setText(contact.getPinyinName());
            } else {
                holder.firstLetterView.setVisibility(View.GONE);
            }

            holder.displayName.setText(contact.getDisplayName());

            // Fixed or unselectable entries get the disabled box whatever their selected flag.
            if (!contact.isSelectable() || contact.isFixed()) {
                holder.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_disabled);
            } else {
                if (contact.isSelected()) {
                    holder.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                } else {
                    holder.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                }
            }

            // The avatar is looked up by head MD5 with the default icon as placeholder and the
            // friend id as key, so getFriendId must be non-null here.
            ImageLoader2.getInstance().loadImage(contact.getHeadMd5(), R.drawable.default_headicon_online,
                    holder.headerImage, contact.getFriendId().longValue(), true, "ContactsSelectAdapter");

            // The listener is replaced on every bind so a recycled row reports its current
            // position, not the one it was first inflated for.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (deleteListener != null) {
                        deleteListener.deleteItem(position);
                    }
                }
            });
        }

        return v;
    }

    static final class ViewHolder {
        TextView firstLetterView;
        ImageView headerImage;
        TextView displayName;
        TextView selectBox;
        TextView deleteButton;
    }

    //以下方法与索引列表相关,在showFirstLetter为true的时候才有意义
    @Override
    public int getSectionForPosition(final int position) {
        // 获取position所在的pinyin首字母的缩写
        final String pinyinName = sortList.get(position).getPinyinName();
        // The section is the char code of the key's first character, e.g. 'B' gives 66. A null key
        // gives -1, which getPositionForSection never matches, so such a row gets no header.
        return (pinyinName != null) ? (int) pinyinName.charAt(0) : -1;
    }

    @Override
    public Object[] getSections() {
        // No section array is supplied; sections are identified only by char codes.
        return null;
    }

    /**
     * 根据pinyin缩写navigation到指定位置.
     */
    @Override
    public int getPositionForSection(final int section) {
        // Linear scan that returns the first row whose key, upper-cased, starts with the char
        // whose code is section. It skips row 0 while the search bar is shown and returns -1 when
        // nothing matches.
        for (int i = 0; i < getCount(); i++) {
            if (i == 0 && showSearchBar) {
                continue;
            }
            final String sortStr = sortList.get(i).getPinyinName();
            if (sortStr != null && sortStr.length() > 0
                    && sortStr.toUpperCase(Locale.getDefault()).charAt(0) == section) {
                return i;
            }

        }
        return -1;
    }

    /**
     * 刷新指定位置的item状态.
     */
    public void refreshItemCheckState(final int position) {
        // Only rows on screen have a child view, and the child index is relative to the first
        // visible row: first visible 5 and position 7 give child 2.
        final int start = mListView.getFirstVisiblePosition();
        final int end = mListView.getLastVisiblePosition();
        if (position >= start && position <= end) {
            final View v = mListView.getChildAt(position - start);
            ViewHolder tag = null;
            if ((tag = (ViewHolder) v.getTag()) != null) {
                final ContactsSelectSort contact = sortList.get(position);
                if (contact.isSelected()) {
                    tag.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                } else {
                    tag.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                }
            }
        }
    }

    public void setShowFirstLetter(final boolean showFirstLetter) {
        this.showFirstLetter = showFirstLetter;
    }

    //隐藏搜索栏
    public void hideSearchBar() {
        showSearchBar = false;
    }

    public void setUpdateListener(final DataSetChangeListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * 初始化数据.
     */
    public void loadData() {
        LogUtil.d("ContactsSelectAdapter", "ContactOpt::initTaskListData");
        if (loader != null) {
            // Asks the loader for an immediate reload; the results come back through the listener
            // built in createListener.
            loader.requestImmediateUpdate();
        }
    }

    public void setBusy(final boolean isBusy) {
        LogUtil.d("ContactsSelectAdapter", "ContactOpt::setIsBusy: " + isBusy);
        if (loader != null) {
            loader.setScrolling(isBusy);
        }
    }

    /**
     * 创建更新数据回调监听.
     */
    private UpdateListDataListener<ContactsSelectSort> createListener() {
        // Builds one listener lazily and caches it in dataListener; every constructor calls this,
        // so the loader always holds this same instance.
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<ContactsSelectSort>() {
                @Override
                public List<ContactsSelectSort> loadListData(final int times) {
                    // With neither host set, null is returned as the loaded list.
                    if (friendActivity != null) {
                        return friendActivity.getContactsSelectSortListById(id, sortType);
                    } else if (contactSelectActivity != null) {
                        if (parentSort != null) {
                            return contactSelectActivity.getSubContactsSort(parentSort);
                        } else {
                            return contactSelectActivity.getContactsSelelctSortListById(id, sortType);
                        }
                    }
                    return null;
                }

                @Override
                public boolean isListDataEmpty() {
                    return sortList == null || sortList.isEmpty();
                }

                @Override
                public void updateListData(final List<ContactsSelectSort> newList) {
                    // The loaded list replaces sortList outright, and the sorting below reorders
                    // that same list in place.
                    sortList = newList;
                    if (friendActivity != null) {
                        assignSectionLetters(sortList);
                        // For a FriendActivity host, keys are always assigned, but the pinyin sort
                        // is skipped when id is 99.
                        if (id != 99) {
                            Collections.sort(sortList, pinyinComparator);
                        }
                    }
                    if (contactSelectActivity != null) {
                        if (parentSort != null) {
                            // Both casts need the loaded list to be an ArrayList.
                            // initLetterSearchBar receives this adapter and the list for any
                            // ContactsSelect host, with or without parentSort.
                            contactSelectActivity.afterGetSubContactsSort((ArrayList<ContactsSelectSort>) sortList);
                        }
                        contactSelectActivity.initLetterSearchBar(ContactsSelectAdapter2.this,
                                (ArrayList<ContactsSelectSort>) sortList);
                    }
                }

                @Override
                public void notifyDataChanged() {
                    if (updateListener != null) {
                        // Reports the new size to the external listener before refreshing this
                        // adapter's own observers; sortList must be non-null at this point.
                        updateListener.notifyAdapterDataSetChanged(3
                                , sortList.size());
                    }
                    notifyDataSetChanged();
                }
            };
        }
        return dataListener;
    }

    /**
     * 为列表数据分配首字母索引信息.
     */
    void assignSectionLetters(final List<ContactsSelectSort> sortModels) {
        // Each entry's key comes from its display name. A blank name, an empty pinyin, or a pinyin
        // whose first character is not a Latin letter gives '#'; otherwise the key is that letter
        // upper-cased. Example: a pinyin starting with 'w' gives 'W', and one starting with '3'
        // gives '#'.
        final int length = sortModels.size();
        for (int i = 0; i < length; i++) {
            final String name = sortModels.get(i).getDisplayName();
            if (StringUtil.isNotBlank(name)) {
                final String pinyin = characterParser.toPinyin(name);
                if (TextUtils.isEmpty(pinyin)) {
                    sortModels.get(i).setPinyinName("#");
                } else {
                    final String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

                    // 正则表达式，判断首字母是否是英文字母
                    if (sortString.matches("[A-Z]")) {
                        sortModels.get(i).setPinyinName(sortString);
                    } else {
                        sortModels.get(i).setPinyinName("#");
                    }
                }
            } else {
                sortModels.get(i).setPinyinName("#");
            }
        }
    }

    /**
     * 停止数据加载.
     */
    public void stopLoading() {
        if (loader != null) {
            loader.cancelTimer();
        }
    }


    /**
     * 联系人数据更新.
     */
    private static class ContactListLoader extends ListUpdateHelper<ContactsSelectSort> {

        ContactListLoader(final UpdateListDataListener<ContactsSelectSort> listener) {
            super(listener);
        }
    }

    /**
     * Receives the adapter position of the row whose delete button was tapped, counted with the
     * search-bar row included.
     */
    public interface ItemDeleteListener {
        public void deleteItem(int position);
    }
}
