/*
 * Lists public accounts in an AdapterView, with a parallel list of SelectableContact entries, one
 * per account in the same order, that holds selection state and the row view last bound for each.
 * When selectable is on, each row shows a checkbox driven by that state, and updateItem or
 * syncSelection push a new state into both the contact and its recorded row. Rows also show a
 * badge for new accounts, a corp flag, an auth-mode icon and a header image that opens the
 * account's detail screen.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PublicAccountAdapter extends BaseAdapter {

	final Context context;
	private boolean selectable = false;
	/**
	 * selections is built once in the constructor, so its indices match mList only while this list
	 * keeps its size and order.
	 */
	List<PublicAccount> mList;
	private Set<Long> newPublicAccountIds;

	private List<SelectableContact> selections;

	public PublicAccountAdapter(Context context, List<PublicAccount> list) {
		this.context = context;
		mList = list;
		selections = buildItemList(list);
	}

	/**
	 * Each account becomes a contact carrying its id, the type value 7 and its status text, in
	 * list order; the field is assigned here and the same list is returned.
	 */
	private List<SelectableContact> buildItemList(List<PublicAccount> list) {
		selections = new ArrayList<SelectableContact>();
		for (PublicAccount acc : list) {
			SelectableContact each = new SelectableContact(
					acc.getId(), 7, acc.getStatusText());
			selections.add(each);
		}

		return selections;
	}

	public SelectableContact getSelectionAt(int i) {
		if (selections == null)
			return null;
		else
			return selections.get(i);
	}

	/**
	 * Linear scan returning the first contact with that id, or null when none matches.
	 */
	public SelectableContact findById(long gid) {
		for (SelectableContact contact : selections) {
			if (contact.getContactId() == gid) {
				return contact;
			}
		}
		return null;
	}

	public void setSelectable(boolean bo) {
		selectable = bo;
	}

	/**
	 * The state goes to the contact at i, while the checkbox touched is the one on the view
	 * recorded in the passed contact; that view's tag must be the AccountViewHolder set in
	 * getView.
	 */
	public void updateItem(int i, SelectableContact contact) {
		selections.get(i).setSelected(contact.isSelected());
		View view = contact.getView();
		if (view != null) {
			AccountViewHolder holder = (AccountViewHolder) view.getTag();
			if (contact.isSelected()) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

		}
	}

	public void syncSelection(SelectableContact groupContact) {
		for (SelectableContact contact : selections) {
			// Every contact with a matching id is updated, and each match also refreshes the
			// checkbox on the view recorded in groupContact.
			if (ObjectUtils.equals(contact.getContactId(), groupContact.getContactId())) {
				contact.setSelected(groupContact.isSelected());
				View view = groupContact.getView();
				if (view != null) {
					AccountViewHolder holder = (AccountViewHolder) view.getTag();
					if (groupContact.isSelected()) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}

				}
			}
		}
	}

	public static class AccountViewHolder {
		CheckBox checkBox;
		TextView nameView;
		ImageView eflagView;
		ImageView schemeView;
		public ImageView headerView;
		ImageView newFlagView;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not account ids.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PublicAccount bean = mList.get(position);
		AccountViewHolder holder;
		// A new row is inflated and its child views cached in the tag; a recycled row reuses the
		// holder, so every visible part is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.public_account_item_without_lay, parent, false);
			holder = new AccountViewHolder();
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.acc_check_box);
			if (selectable) {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_acc_name);
			holder.headerView = (ImageView) convertView
					.findViewById(R.id.iv_acc_header);
			holder.eflagView = (ImageView) convertView
					.findViewById(R.id.iv_acc_eflag);
			holder.schemeView = (ImageView) convertView
					.findViewById(R.id.acc_scheme);
            holder.newFlagView = (ImageView)convertView.findViewById(R.id.iv_acc_nflag);
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
		}

		if (selectable) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (selections.get(position).isSelected()) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		holder.newFlagView.setVisibility(View.GONE);
		// The new badge shows only when the id set has been given and contains this account.
		if(null != newPublicAccountIds && newPublicAccountIds.contains(bean.getId())){
			holder.newFlagView.setVisibility(View.VISIBLE);
		} else{
            holder.newFlagView.setVisibility(View.GONE);
        }

		if (CorpLogic.getInstance().isCurrentCorp(bean.getCorpId())) {
			holder.eflagView.setVisibility(View.VISIBLE);
		} else {
			holder.eflagView.setVisibility(View.GONE);
		}

		String account_name = bean.getName();
		holder.nameView.setText(account_name);

        // Status text doubles as the header image source; an empty value or the literal string
        // "null" falls back to the default public icon.
        if(TextUtils.isEmpty(bean.getStatusText()) || bean.getStatusText().equals("null")){
            holder.headerView.setImageResource(R.drawable.default_headicon_public);
        } else {
            ImageLoaderManager.getInstance().displayHeadiconPublic(bean.getStatusText(), holder.headerView);
        }
		if (holder.headerView != null) {
			holder.headerView.setTag(R.id.tag_imageview_id, Long.valueOf(bean.getId()));
			holder.headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The account is read again from mList at click time; a cached full account is
					// passed to the detail screen when available, otherwise a stub holding only
					// the id.
					PublicAccount account = mList.get(position);
					if (account != null) {
						PublicAccount acc = PublicAccountLogic.getInstance().getCachedPublicAccount(account.getId());
						Intent intent = new Intent();
						if (acc != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("account", acc);
							intent.putExtras(bundle);
							intent.setClass(context, PublicAccountDetail.class);
							context.startActivity(intent);
						} else {
							PublicAccount acc2 = new PublicAccount();
							Bundle bundle = new Bundle();
							acc2.setId(account.getId());
							bundle.putSerializable("account", acc2);
							intent.putExtras(bundle);
							intent.setClass(context, PublicAccountDetail.class);
							context.startActivity(intent);
						}

					}
				}
			});
		}

		if (holder.schemeView != null) {
			// Auth mode 1 hides the icon, 4 shows the notify icon, and any other value shows the
			// shield.
			switch (bean.getAuthMode()) {
				case 1:
					holder.schemeView.setVisibility(View.GONE);
					holder.schemeView.setImageResource(R.drawable.group_rcv_msg_icon);
					break;
				case 4:
					holder.schemeView.setVisibility(View.VISIBLE);
					holder.schemeView.setImageResource(R.drawable.group_notify_msg_icon);
					break;
				default:
					holder.schemeView.setVisibility(View.VISIBLE);
                    holder.schemeView.setImageResource(R.drawable.shield);
					break;
			}
		}
		// Each bind records the row view on the selection at this position, so updateItem
		// and updateSelection can reach its checkbox. A recycled view is recorded again for its
		// new position.
		for (SelectableContact each : selections) {
			if (each.getView() == convertView) {
				each.setView(null);
			}
		}
		selections.get(position).setView(convertView);
		return convertView;
	}
}
