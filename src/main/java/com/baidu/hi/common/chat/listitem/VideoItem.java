/*
 * Shows an incoming video message as a thumbnail bubble with its duration and, unless handled is
 * 1, its file size. wrapView caches the views, enables auto-sizing on both labels and hides the
 * sender name. bindContent refreshes the head and name, then tags and sizes the thumbnail and
 * loads it through a per-item ChatListAdapterBridge. Type 45 is used for group or topic chats, and
 * 44 otherwise.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.widget.ChatListView;

public class VideoItem extends BaseChatListItem {

	private ImageView thumbnailImage;

	private TextView sizeText;

	private TextView durationText;

	/**
	 * Created once per item in the constructor and reused on every bind.
	 */
	private final ChatListAdapterBridge thumbnailLoader;

	public VideoItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutRes = R.layout.chat_listitem_left_video;
		type = (chatInformation.isGroupOrTopic() ? 45
				: 44);

		thumbnailLoader = new ChatListAdapterBridge();
	}

	@Override
	public void bindContent() {
		super.updateHeadImage(chatInformation);
		super.updateNameText(chatInformation);
		VideoEntity videoEntity = chatInformation.getVideoEntity();

		if (videoEntity != null) {
			// The tag joins the thumbnail name with the message's base id, key, sub id and cut
			// count. Two messages that share a thumbMd5 therefore still get different tags, while
			// the loader is given only the MD5 file name.
			String location = videoEntity.thumbMd5 + ".jpg" + chatInformation.getBaseMsgId() + chatInformation.getMsgKey() + chatInformation.getSubId() + chatInformation.getCutCount();
			thumbnailImage.setTag(location);
			// The view is sized from the thumbnail's width and height, bounded by the loader's
			// tiny and large sizes, before the image arrives.
			VideoEntity.fitViewToRatio(thumbnailImage, videoEntity.thumbSizeX, videoEntity.thumbSizeY,
					ImageLoader2.getInstance().getTinySize(), ImageLoader2.getInstance().getLargeSize());
			thumbnailLoader.loadImage(chatListView, chatInformation, videoEntity.thumbMd5 + ".jpg", thumbnailImage, true);
			durationText.setText(VideoEntity.formatDuration(videoEntity.videoDuration));
			// A handled value of 1 hides the size line. Any other value shows videoSize as a short
			// byte count with a unit.
			if(videoEntity.handled != 1){
				sizeText.setVisibility(View.VISIBLE);
				sizeText.setText(Formatter.formatFileSize(context, videoEntity.videoSize));
			}else{
				sizeText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View wrapView(View view) {
		View result = LayoutInflater.from(context).inflate(layoutRes, null);
		statusIcon = (ImageView) result.findViewById(R.id.chat_item_left_text_head);
		thumbnailImage = (ImageView) result.findViewById(R.id.chat_item_left_text_img);
		displayName = (TextView) result.findViewById(R.id.chat_item_left_text_nickname);
		sizeText = (TextView) result.findViewById(R.id.chat_item_left_video_size_txt);
		// Uniform auto-size from 1 to 12 dip in 1 dip steps shrinks long labels to fit instead of
		// clipping them.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(sizeText, 1, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
		durationText = (TextView) result.findViewById(R.id.chat_item_left_video_duration_txt);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(durationText, 1, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
		displayName.setVisibility(View.GONE);

		result.setTag(this);
		return result;
	}

	/**
	 * The thumbnail serves as both bubble and content view, and there is no extra view.
	 */
	@Override
	public View getBubbleView() {
		return thumbnailImage;
	}

	@Override
	public View getContentView() {
		return thumbnailImage;
	}

	@Override
	public View getExtraView() {
		return null;
	}

}
