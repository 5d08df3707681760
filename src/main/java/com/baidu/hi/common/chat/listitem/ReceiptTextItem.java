/*
 * Shows an incoming text message that requests a read receipt, along with the receipt's state. A
 * spinner shows while it is pending, an error icon on failure, and a "sent" label on success.
 * After wrapView has cached the views, bindContent flags the message, updates the head image and
 * send status, binds the content through translateHelper, then updates the name, text sizes and
 * translation. While the receipt is pending and the message belongs to the chat currently open and
 * idle, each bind sends a receipt ack. animatingStates, keyed by message id, records which
 * messages already have a running spinner.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.common.chat.click2.ClickListenerFactory;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.widget.ChatListView;

public class ReceiptTextItem extends TranslatableTextItem {

	private ImageView sendingImage;
	private ImageView sendErrorImage;
	private TextView sendSuccText;
	private TextView receiptSignText;
	/**
	 * true means a spinner was started for that message id. false is written only for ids already
	 * present, once a final status arrives. An id with false, or with no entry, gets the fading
	 * start again.
	 */
	private final LongSparseArray<Boolean> animatingStates = new LongSparseArray<>();
	private final ReplyTextFormatter appSettings;

	public ReceiptTextItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutRes = R.layout.chat_listitem_left_text_receipt;
		type = 54;

		appSettings = ReplyTextFormatter.getInstance();

		// The renderer is created once per item and bound to the current message on every
		// bindContent.
		translateHelper = new MessageContentRenderer(context, this);
	}

	@Override
	public void bindContent() {

		chatInformation.setTop(true);

		super.updateHeadImage(chatInformation);
		// The status is refreshed before the content is bound, so the ack check below runs on each
		// bind.
		updateSendStatus(chatInformation);

		translateHelper.bind(chatInformation, this);

		updateNameText(chatInformation);
		// Both receipt labels use 12dip plus the user's text scale.
		sendSuccText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextScale() + 12F);
		receiptSignText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextScale() + 12F);

		updateTranslation();
	}

	@Override
	public View wrapView(View view) {
		View result = LayoutInflater.from(context).inflate(layoutRes, null);
		statusIcon = (ImageView) result.findViewById(R.id.chat_item_left_text_head);
		contentText = (TextView) result.findViewById(R.id.chat_item_left_text_content);
		displayName = (TextView) result.findViewById(R.id.chat_item_left_text_nickname);
		contentContainer = (LinearLayout) result.findViewById(R.id.chat_content);

		sendingImage = (ImageView) result.findViewById(R.id.read_ack_sending_display);
		sendErrorImage = (ImageView) result.findViewById(R.id.read_ack_send_error);
		sendSuccText = (TextView) result.findViewById(R.id.read_ack_send_succ);
		receiptSignText = (TextView) result.findViewById(R.id.receipt_msg_sign);

		divider = result.findViewById(R.id.divider);
		translatedText = (TextView) result.findViewById(R.id.chat_item_left_text_translate_content);
		translateStatusText = (TextView) result.findViewById(R.id.translate_state);

		result.setTag(this);
		return result;
	}

	@Override
	public void initListener() {
		super.initListener();

		// The extra listener is attached to the error icon, which is visible only in the failed
		// state.
		new ClickListenerFactory(context, this, sendErrorImage).bindClickListener();
	}

	private void updateSendStatus(ChatInformation chatInformation) {
		// Only -5 and -4 are final states. Every other value, including unknown ones, is treated
		// as pending.
		switch (chatInformation.sentStatus) {
			case -5: // read receipt sent
				// The existing entry is reset instead of removed, so indexOfKey still finds it.
				// Because the value is false, a later pending bind takes the full start path.
				if (animatingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
					animatingStates.put(chatInformation.getMsgId(), false);
				}
				sendingImage.setVisibility(View.GONE);
				// Clearing leaves getAnimation() null, which is what startSendAnimation checks
				// before it attaches a new spinner.
				sendingImage.clearAnimation();
				sendErrorImage.setVisibility(View.GONE);
				sendSuccText.setVisibility(View.VISIBLE);
				break;
			case -4: // read receipt failed
				if (animatingStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
					animatingStates.put(chatInformation.getMsgId(), false);
				}
				sendingImage.clearAnimation();
				sendingImage.setVisibility(View.GONE);
				sendErrorImage.setVisibility(View.VISIBLE);
				sendSuccText.setVisibility(View.GONE);
				break;
			default:
				startSendAnimation(chatInformation);
				sendingImage.setVisibility(View.VISIBLE);
				sendErrorImage.setVisibility(View.GONE);
				sendSuccText.setVisibility(View.GONE);

				// All four conditions must hold. There must be a callback, the list must be idle,
				// and both chat id and message type must match the chat MessageLogic reports as
				// current. Each qualifying bind calls sendReceiptAck again.
				if (getChatCallback() != null && getChatCallback().isIdle()
						&& chatInformation.getChatId() == MessageLogic.getInstance().getCurrentChatId() && chatInformation.msgType == MessageLogic.getInstance().getCurrentMsgType()) {
					MessageOperationLogic.getInstance().sendReceiptAck(chatInformation);
				}
				break;
		}
	}

	private void startSendAnimation(final ChatInformation chatInformation) {
		// When this message already has a spinner, a view with no animation gets a plain rotation
		// without the initial fade, so a rebind shows the spinner at once. If the view still
		// carries an animation, it is left as it is.
		if (animatingStates.indexOfKey(chatInformation.getMsgId()) >= 0 && animatingStates.get(chatInformation.getMsgId())) {
			if (sendingImage.getAnimation() == null) {
				AnimationSet animationSet = new AnimationSet(true);
				// One full turn around the view's centre every 1000 ms, repeating without end.
				RotateAnimation rotateAlpha = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAlpha.setDuration(1000);
				rotateAlpha.setRepeatMode(Animation.RESTART);
				rotateAlpha.setRepeatCount(Animation.INFINITE);
				rotateAlpha.setInterpolator(new LinearInterpolator());
				animationSet.addAnimation(rotateAlpha);
				animatingStates.put(chatInformation.getMsgId(), true);
				sendingImage.setAnimation(animationSet);
			}
			return;
		}

		// This is the first start for this message id, or a start after a final status reset the
		// flag.
		AnimationSet animationSet = new AnimationSet(true);
		RotateAnimation rotateAlpha = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAlpha.setDuration(1000);
		rotateAlpha.setRepeatMode(Animation.RESTART);
		rotateAlpha.setRepeatCount(Animation.INFINITE);
		rotateAlpha.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(rotateAlpha);

		// An alpha of 0.0 to 0.0 for 500 ms keeps the spinner invisible for its first half second,
		// so a receipt settled within that time never shows it.
		AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
		animation.setDuration(500);
		animation.setFillEnabled(true);
		animation.setFillBefore(true);

		animationSet.addAnimation(animation);
		animatingStates.put(chatInformation.getMsgId(), true);
		sendingImage.setAnimation(animationSet);
	}
}
