/*
 * Feeds a list of Contact rows into a ListView for picking people, with alphabetical section
 * headers and a fast-scroll index over "#" and A to Z. getView shows a header whenever a row's
 * first pinyin letter differs from the previous row's. When selection is on, getView draws each
 * checkbox from two sources: contacts already joined to the current conference call get the
 * disabled drawable, and the others are checked or unchecked according to the matching entry in
 * selectedSorts. The index methods read the first character of getSectionName, which falls back to
 * "#" for missing names. Headers only compare neighbours and section lookup takes the first match,
 * so both rely on the list being in pinyin order.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人的Adapter
 */
public class ContactsSelectAdapter extends BaseAdapter implements SectionIndexer {
	//内容
	List<Contact> mList;
	//viewholder
	static class ContactViewHolder {
		//头像
		CircleImageView avatar;
		//姓名
		TextView nameText;
		//复选框
		TextView checkBox;

		View sectionLayout;
		TextView sectionText;
	}
	//已选的联系人
	private List<ContactsSelectSort> selectedSorts;


	/**
	 * Loaded once per adapter and shared by every row's checkbox background.
	 */
	private Drawable checkedDrawable;
	private Drawable uncheckedDrawable;
	private Drawable disabledDrawable;
	/**
	 * Off by default, so checkboxes stay hidden until setSelectable(true) is called.
	 */
	private boolean selectable = false;

	/**
	 * Index 0 is "#" and indexes 1 to 26 are A to Z; getSections, getPositionForSection and
	 * getSectionForPosition all rely on these positions.
	 */
	private final String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	final Context context;

	/**
	 * A null list is replaced by an empty one, so getCount and getView need no null check.
	 */
	public ContactsSelectAdapter(Context context,List<Contact> urls){
		this.context=context;
		if(urls!=null){
			mList=urls;
		}else{
			mList=new ArrayList<>();
		}
		loadDrawables();
	}

	/**
	 * Works like the two-argument constructor, but also keeps the caller's list of selection
	 * records, which isSelectedAt reads on every bind.
	 */
	public ContactsSelectAdapter(Context context,List<Contact> urls,List<ContactsSelectSort> list){
		this.context=context;
		if(urls!=null){
			mList=urls;
		}else{
			mList=new ArrayList<>();
		}
		this.selectedSorts = list;
		loadDrawables();
	}

	/**
	 * Uses HiApplication.context rather than the constructor's context, so the drawables come from
	 * the application's resources.
	 */
	private void loadDrawables() {
		disabledDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chk_contacts_select_disabled);
		checkedDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chk_contacts_select_checked);
		uncheckedDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chk_contacts_select_unchecked);
	}

	/**
	 * Finds the first record whose phone number equals the contact's first cellphone number and
	 * whose type pairs with the contact's type (record type 6 with contact type 2, record type 7
	 * with contact type 1). It returns that record's selected flag. An index past the end, or no
	 * matching record, yields false.
	 */
	public boolean isSelectedAt(int index) {
		if (mList.size() <= index) return false;
		ContactsSelectSort queryObject;
		Contact contactSort = mList.get(index);
		for (ContactsSelectSort selectedSort : selectedSorts) {
			queryObject = selectedSort;
			String phoneNun = queryObject.getPhoneNum();
			if (phoneNun != null && phoneNun.equals(contactSort.getCellphone()[0])) {
				if ((queryObject.getContactType() == 6
						&& contactSort.getType() == 2)
						|| (queryObject.getContactType() == 7
						&& contactSort.getType() == 1)) {
					// 用视图里当前选中状态来处理
					return queryObject.isSelected();
				}
			}
		}
		return false;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	public void setData(List<Contact> arrayList) {
		if(arrayList != null){
			mList=arrayList;
		}else{
			mList=new ArrayList<>();
		}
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
     * Returns the whole pinyin name, not just its first letter, and callers take charAt(0). An
     * empty list, a null contact or an empty pinyin gives "#". A pinyin starting with a space
     * gives the new_publicaccount string, or "#" when there is no context.
     */
    private String getSectionName(int position) {
        if (mList != null && (mList.size() > 0)) {
        	Contact contact = mList.get(position);
        	if (contact != null) {
				if (TextUtils.isEmpty(contact.getPinyinName())) {
					return "#";
				} else{
					String pinyinName = contact.getPinyinName();
					if (pinyinName.startsWith(" ")) {
						return context == null ? "#"
								: context.getString(R.string.new_publicaccount);
					} else{
						return contact.getPinyinName();
					}
				}

        	}
        }
        return "#";
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact =  mList.get(position);

		// Only a freshly inflated row gets a new holder; recycled rows reuse the holder stored in
		// their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.phone_contact_item, parent, false);

			ContactViewHolder holder = new ContactViewHolder();
			holder.checkBox = (TextView)convertView.findViewById(R.id.acc_check_box);
			holder.nameText = (TextView)convertView.findViewById(R.id.tv_acc_name);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_acc_header);
			holder.sectionLayout = convertView.findViewById(R.id.public_start_lay);
			holder.sectionText = (TextView) convertView.findViewById(R.id.public_start);

			convertView.setTag(holder);
		}

		ContactViewHolder viewHolder = (ContactViewHolder)convertView.getTag();

		// Hidden first because a recycled row may still show the header of the row it last
		// displayed.
		viewHolder.sectionLayout.setVisibility(View.GONE);
		// The first row always gets a header, using "#" when its pinyin is empty.
		if (position == 0) {
			viewHolder.sectionLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(contact.getPinyinName())) {
				viewHolder.sectionText.setText(String.valueOf(contact.getPinyinName().toUpperCase().charAt(0)));
			} else {
				viewHolder.sectionText.setText("#");
			}
		} else {
			// For example, "wang" after "li" compares 'W' with 'L' and shows a "W" header. If
			// either name is empty, no header is shown.
			Contact prevContact = mList.get(position - 1);
			if (!TextUtils.isEmpty(prevContact.getPinyinName()) && !TextUtils.isEmpty(contact.getPinyinName())) {
				char curChar = contact.getPinyinName().toUpperCase().charAt(0);
				char prevChar = prevContact.getPinyinName().toUpperCase().charAt(0);
				if (curChar != prevChar) {
					viewHolder.sectionLayout.setVisibility(View.VISIBLE);
					viewHolder.sectionText.setText(String.valueOf(curChar));
				}
			}
		}

		String name;

		// Falls back to the first cellphone number when the name is blank, and the avatar text is
		// taken from whichever string is shown.
		if (StringUtil.isNotBlank(contact.getName())) {
			name = contact.getName();
		} else {
			name = contact.getCellphone()[0];
		}
		viewHolder.nameText.setText(name);
		// Contact types 2 and 1 get different avatar background colours.
		if (contact.getType() == 2) {
			viewHolder.avatar.setImageResource(R.color.record_call_2);
		} else if (contact.getType() == 1) {
			viewHolder.avatar.setImageResource(R.color.record_call_9);
		}
		viewHolder.avatar.setCenterText(DisplayNameSuffix.tailOf(name));

		if(selectable){
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			// Membership in the current call wins over selection state, so a joined contact always
			// shows the disabled box.
			if (isInConference(position)) {
				viewHolder.checkBox.setBackgroundDrawable(disabledDrawable);
			} else {
				viewHolder.checkBox.setBackgroundDrawable(isSelectedAt(position)
						? checkedDrawable : uncheckedDrawable);
			}

		}else{
			viewHolder.checkBox.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	   @Override
	    public Object[] getSections() {
	        // Builds 27 one-character strings from sectionLetters, in the order whose indexes the
	        // other index methods use.
	        String[] sections = new String[sectionLetters.length()];
	        for (int i = 0; i < sectionLetters.length(); i++) {
	             sections[i] = String.valueOf(sectionLetters.charAt(i));
	        }
	        return sections;
	    }

	@Override
	public int getPositionForSection(int section) {
		// Searches from the requested section downward, so a letter with no contacts jumps to the
		// nearest earlier letter that has one; with no "B" names, section 2 falls back to the
		// first "A" row. Section 0 compares names against the digits 0 to 9, and if nothing
		// matches at all the result is row 0.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (i == 0) {
					for (int k = 0; k <= 9; k++) {
						if (com.woozzu.android.util.StringMatcher.match(String.valueOf(getSectionName(j).charAt(0)), String.valueOf(k)))
							return j;
					}
				} else {
					if (com.woozzu.android.util.StringMatcher.match(String.valueOf(getSectionName(j).charAt(0)), String.valueOf(sectionLetters.charAt(i)))) {
						return j;
					}
				}
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Maps the first character of the section name to its index in sectionLetters, so "Zhang"
		// gives 26. Any character not in that string, including lowercase letters and digits,
		// gives 0.
		String section = getSectionName(position);
		if (!TextUtils.isEmpty(section)) {
			int index = sectionLetters.indexOf(section.charAt(0));
			return index < 0 ? 0 : index;
		} else{
			return 0;
		}
	}

	/**
	 * @return 是否已入群
	 */
	private boolean isInConference(final int position) {
		// Reads the ongoing call from the InCallPresenter singleton; with no call or no member
		// list, no contact counts as joined.
		final ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
		if (call == null) return false;
		List<ConferenceMember> members = call.getMembers();
		if (members == null) return false;
		// A member matches only when it has joined and has a non-blank number equal to the
		// contact's first cellphone number.
		for (final ConferenceMember member : members) {
			if (member.isJoined()
					&& StringUtil.isNotBlank(member.phoneNumber)
					&& mList.get(position).getCellphone()[0].equals(member.phoneNumber)) {
				return true;
			}
		}
		return false;
	}
}
