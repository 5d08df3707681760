/*
 * Renders a shared contact card in the chat list. bindContent reads the message's ShareMessage and
 * parses its param as a numeric id. It then fills the type label, title, secondary line, corporate
 * logo and avatar according to the content type. Friend and group cards prefer locally cached
 * records and otherwise pass the views to ShareLogic to fill. Public-account cards use an embedded
 * or remote thumbnail, and phone contacts show part of the name on a plain avatar. wrapView must
 * run first to cache the views, and the ShareInfoCallback methods do nothing.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.ShareAppInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleImageView;

import java.util.List;

public class VCardItem extends BaseChatListItem implements ShareLogic.ShareInfoCallback {

	/**
	 * Sizes in dip for the type, title and name labels, each shifted by the user's text scale.
	 */
	private static final float[] textSizes = {14F, 16F, 14F};

	private CircleImageView headerImage;

	private TextView typeText;

	private TextView titleText;

	private TextView nameText;

	private ImageView corpLogo;


	private LinearLayout shareLayout;

	public VCardItem(Context context, int position,
                     ChatListView listView) {
		super(context, position, listView);
		layoutRes = R.layout.chat_listitem_left_vcard;
		type = chatInformation.getDisplayMsgType();
	}

	@SuppressLint({"ResourceAsColor", "SetTextI18n"})
	@Override
	public void bindContent() {
		ShareMessage shareMessage = chatInformation.getShareMessage();
		if (null == shareMessage) {
			return;
		}
		// param must hold a decimal number. It is parsed before the switch, and the resulting id
		// is used for every lookup and image load below.
		final long id = Long.valueOf(shareMessage.param);
		// A title made only of whitespace counts as missing, and the generic vcard string is used.
		if (null != shareMessage.getTitle() && shareMessage.getTitle().trim().length() != 0) {
			titleText.setText(shareMessage.getTitle());
		} else {
			titleText.setText(HiApplication.getInstance().getString(R.string.vcard));
		}

		updateContactNameText(chatInformation);

		// Some branches below hide nameText, so it is shown first and each branch hides it again
		// where needed.
		nameText.setVisibility(View.VISIBLE);

		// The centre text is cleared so that only the phone-contact branch leaves text on the
		// avatar.
		headerImage.setCenterText(null);

		switch (shareMessage.getContentType()) {

			case VCARDPUBLIC:
				nameText.setText(shareMessage.getDigest());
				corpLogo.setVisibility(View.GONE);
				typeText.setText(HiApplication.getInstance().getString(R.string.vcard_public));

				// An embedded thumbnail takes priority over the URL. If base64 text is present but
				// yields no bytes, the avatar is left unchanged.
				if (shareMessage.getThumbBase64() != null && shareMessage.getThumbBase64().length() > 0) {

					byte[] rawThumbData = shareMessage.getThumbData();
					if (rawThumbData != null && rawThumbData.length > 0) {
						headerImage.setImageBitmap(BitmapFactory.decodeByteArray(
								rawThumbData, 0, rawThumbData.length));
					}
				} else {
					ImageLoaderManager.getInstance().displayHeadiconPublic(shareMessage.getThumbUrl(), headerImage);
				}

				break;
			case VCARDFRIEND:
				corpLogo.setVisibility(View.GONE);

				boolean loadVcardFriendInfo = false;
				List<DepartmentEntity> deptList;

				// An empty title hides the name line and sets the flag passed to ShareLogic when
				// the friend is not cached.
				if (TextUtils.isEmpty(shareMessage.getTitle())) {
					loadVcardFriendInfo = true;
					nameText.setVisibility(View.GONE);
				} else {
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(context.getResources().getString(R.string.vcard_account_prefix) + shareMessage.getDigest());
				}

				// For a cached friend, the title becomes the friend's show name. Corporate users
				// also see the first department with the logo, or ShareLogic looks the department
				// up when the list is empty. An unknown friend is handed to ShareLogic entirely.
				final Friend friend = ContactManager.getInstance().getFriend(id);
				if (friend != null) {
					titleText.setText(friend.getShowName());
					if (AccountUtil.getInstance().getNowUser().isCorpUser()) {
						deptList = friend.getDepartments();
						if (deptList != null && deptList.size() > 0) {
							corpLogo.setVisibility(View.VISIBLE);
							nameText.setVisibility(View.VISIBLE);
							nameText.setText(context.getResources().getString(R.string.vcard_group_dept_prefix) + deptList.get(0).getDepartmentName());
						} else {
							ShareLogic.getInstance().displayVCardDept(id, nameText, corpLogo);
						}
					}
				} else {
					ShareLogic.getInstance().displayVCardFriend(id, titleText, nameText, corpLogo, loadVcardFriendInfo);
				}
				typeText.setText(HiApplication.getInstance().getString(R.string.vcard_friend));

				// The avatar key is the content MD5 plus ".jpg", or an empty string when there is
				// no MD5. It is loaded together with the id and a default head icon.
				String thumURL = "";

				if (!TextUtils.isEmpty(shareMessage.getContentMd5())) {
					thumURL = shareMessage.getContentMd5() + ".jpg";
				}

				LogUtil.i("VCardShare", thumURL);

				ImageLoader2.getInstance().loadImage(thumURL, R.drawable.default_headicon_online, headerImage, id, true,
						"chat_head");

				break;
			case VCARDGROUP:
			case VCARDTOPIC:
				// Group and topic cards show the raw param after the account prefix, not the
				// parsed id.
				nameText.setText(context.getResources().getString(R.string.vcard_group_account_prefix) + shareMessage.param);
				corpLogo.setVisibility(View.GONE);

				final Group group = GroupLogic.getInstance().getGroup(id);
				if (null != group) {
					// For a cached group, the logo appears only for corporate users when corpId is
					// 1. An uncached group lets ShareLogic decide.
					if (AccountUtil.getInstance().getNowUser().isCorpUser() && group.corpId == 1) {
						corpLogo.setVisibility(View.VISIBLE);
					}
				} else {
					ShareLogic.getInstance().showEnterpriseIcon(id, corpLogo);
				}

				typeText.setText(HiApplication.getInstance().getString(R.string.vcard_group));
				String groupThumbURL = "";

				if (!TextUtils.isEmpty(shareMessage.getContentMd5())) {
					groupThumbURL = shareMessage.getContentMd5() + ".jpg";
				}

				LogUtil.i("VCardShare", groupThumbURL);
				ImageLoader2.getInstance().loadImageWithUrl(groupThumbURL, shareMessage.getTitle(),
						R.drawable.default_headicon_group, headerImage, id, true,
						"groups");

				break;
			case PHONE_CONTACT:
				typeText.setText(HiApplication.getInstance().getString(R.string.vcard_phone_contact));
				nameText.setVisibility(View.GONE);
				// The head becomes a plain coloured disc without a fill, so the centre text is the
				// only content.
				headerImage.setFillColorResource(android.R.color.transparent);
				headerImage.setImageResource(R.color.call_stranger_head);
				String title = shareMessage.getTitle();

				if (title != null) {
					// the avatar shows at most the last four characters of the name
					if (title.length() >= 4) {
						// A longer name keeps its tail, so "Jonathan" shows "than". Names under
						// four characters are shown whole.
						title = title.substring(title.length() - 4);
					}
					headerImage.setCenterText(title);
				}
				break;
			default:
				break;
		}
		typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[2] + getTextScale());

		// The sender's head image is refreshed after the card content has been filled.
		super.updateHeadImage(chatInformation);
	}

	@Override
	public View wrapView(View view) {
		View result = LayoutInflater.from(context).inflate(layoutRes, null);
		statusIcon = (ImageView) result.findViewById(R.id.chat_item_left_text_head);
		titleText = (TextView) result.findViewById(R.id.vcard_title);
		nameText = (TextView) result.findViewById(R.id.vcard_name);
		typeText = (TextView) result.findViewById(R.id.vcard_type);

		shareLayout = (LinearLayout) result.findViewById(R.id.chat_item_left_share_layout);
		headerImage = (CircleImageView) result.findViewById(R.id.vcard_header);
		corpLogo = (ImageView)result.findViewById(R.id.corp_logo);

		displayName = (TextView) result.findViewById(R.id.chat_item_left_text_nickname);

		result.setTag(this);
		return result;
	}

	@Override
	public View getBubbleView() {
		return shareLayout;
	}

	@Override
	public View getContentView() {
		return shareLayout;
	}

	@Override
	public View getExtraView() {
		return null;
	}

	@Override
	public void onInfoReceived(ShareAppInfo shareAppInfo) {

	}

	@Override
	public void onFail(int id, String key) {

	}

}
