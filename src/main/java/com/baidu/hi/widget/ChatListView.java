/*
 * Chat message list that keeps its ChatMessageAdapter in step with added, sorted, updated and
 * removed messages, and counts the unread messages below the visible rows. Incoming messages are
 * inserted straight away, or held in pendingMessages while in history mode. onScroll records the
 * visible window that setAddView reads later, and it lowers the unread count as rows come into
 * view. A ChatListUiController, when set, is told to show or hide the unread indicator, to load
 * more history and about taps; each call checks it for null first.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatLogicHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatListView extends PullRefreshListView {

	/**
	 * Default adapter made in initView. setAdapter replaces it with any ChatMessageAdapter set
	 * later, and every add, update and remove method here acts on it.
	 */
	private ChatMessageAdapter adapter = null;
	private ChatListUiController uiController;
	/**
	 * Stays 0 in the layout editor, where the preference is not read.
	 */
	private int autoTranslateFlag;
	/**
	 * The adapter that the chat screen set on this list; when set, it is the list's adapter.
	 */
	public ChatMessageAdapter chatMessageItemClick;

	/**
	 * The view showing a translation, while one shows.
	 */
	public View translateView;

	/**
	 * Falls back to the adapter field while chatMessageItemClick is null.
	 */
	public ChatMessageAdapter getListAdapter() {
		return chatMessageItemClick != null ? chatMessageItemClick : adapter;
	}
	//消息列表缓冲区
	public final List<ChatMessage> pendingMessages = new CopyOnWriteArrayList<ChatMessage>();
	//对pendingMessages计数
	private int pendingCount = 0;
	/**
	 * Unread messages below the visible rows. setAddView raises it, onScroll lowers it, and
	 * whether it is above zero decides if the indicator shows.
	 */
	private int unReadMsgNums = 0;
	/**
	 * The init hooks run in this order so the adapter exists before anything else. Listeners and
	 * the preference read are skipped in edit mode.
	 */
	public ChatListView(Context context,AttributeSet attrs) {
		super(context, attrs, 4);
		initView(context);
		initParam(context);
		initHandler();
		if (!isInEditMode()) {
			initListener(context);
			autoTranslateFlag = PreferenceUtil.getAutoTranslateKey();
		}

	}

	@Override
	protected void initView(Context context) {
		adapter = new ChatMessageAdapter(context, this);
		setAdapter(adapter);
	}

	/**
	 * The adapter that the chat screen sets becomes the one this list adds to and scrolls by.
	 */
	@Override
	public void setAdapter(ListAdapter listAdapter) {
		super.setAdapter(listAdapter);
		if (listAdapter instanceof ChatMessageAdapter) {
			adapter = (ChatMessageAdapter) listAdapter;
		}
	}

	@Override
	protected void initParam(Context context) {

	}

	@Override
	protected void initListener(Context context) {
	}

	@Override
	protected void initHandler() {

	}

	public void refreshAndScrollToEnd() {
	    // The count is read before notifying, and the list then selects that position, one past
	    // the last index.
	    int len = adapter.getCount();
		adapter.notifyDataSetChanged();
		setSelection(len);
	}

	public void setAddView(ChatInformation add) {
		adapter.addMessage(add);
		adapter.notifyDataSetChanged();
		setSelection(adapter.getCount());
	}

	public void setAddView(List<ChatMessage> remoteAddMessages) {
		// In history mode new messages wait in the buffer and the unread count becomes the buffer
		// size, so 4 buffered messages mean 4 unread.
		if (uiController != null && uiController.isHistoryMode()) {
			pendingMessages.addAll(remoteAddMessages);
			unReadMsgNums = pendingMessages.size();
		} else {
			for (ChatMessage chatMsg : remoteAddMessages) {
				adapter.insertSorted(chatMsg);
			}
			adapter.notifyDataSetChanged();
			// The window comes from the last onScroll, so it describes the list before these
			// inserts. Example: total 50, first 30 and visible 10 leave 10 rows below, so 3 new
			// messages add 3. With first 40 the bottom was showing, and the count resets to 0.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				unReadMsgNums = 0;
			} else if (totalItemCount - firstVisibleItem - visibleItemCount > 0) {
				unReadMsgNums += remoteAddMessages.size();
			}
		}
		// The indicator follows the count after either branch.
		if (uiController != null) {
			if (unReadMsgNums > 0) {
				uiController.onUnreadShown();
			} else {
				uiController.onUnreadHidden();
			}
		}
	}

	/**
	 * Resets the buffer and its counter together; unReadMsgNums is left as it is.
	 */
	public void clearPendingMessages() {
		if (pendingMessages != null) {
			pendingMessages.clear();
		}
		pendingCount = 0;
	}

	//累加pendingCount
	public void incrementPendingCount() {
		pendingCount++;
	}

	public int getUnReadMsgNums() {
		return unReadMsgNums;
	}

	public void setUnReadMsgNums(int unReadMsgNums) {
		this.unReadMsgNums = unReadMsgNums;
	}

	public void setSortView(ChatInformation local) {
		adapter.insertSorted(local);
		adapter.notifyDataSetChanged();
	}

	public void setUpdateView(ChatInformation local) {
		if (local != null) {
			adapter.updateMessage(local);
		}
	}

	public void setRemoveView(List<Long> badgeMapKey) {
		adapter.removeByKeys(badgeMapKey);
		adapter.notifyDataSetChanged();
	}

	public void setUpdateItemView(ChatInformation acceptLocal){
		if (acceptLocal != null) {
			adapter.updateMessageBody(acceptLocal);
		}
	}

	/**
	 * Last window reported to onScroll; all three are 0 before the first scroll.
	 */
	private  int firstVisibleItem;
	private  int visibleItemCount;
	private  int totalItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored before anything else so that setAddView can later tell whether the bottom row was
		// showing.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;

		if (uiController != null && uiController.isHistoryMode()) {
			if (pendingCount > 0) {
				// In history mode, once the rows below the view drop to pendingCount or fewer, the
				// unread count follows them. Example: pendingCount 5, unread 5 and 2 rows below
				// give unread 5 - 5 + 2 = 2 and pendingCount 2.
				if (totalItemCount - firstVisibleItem - visibleItemCount <= pendingCount) {
					unReadMsgNums -= pendingCount;
					pendingCount = totalItemCount - firstVisibleItem - visibleItemCount;
					unReadMsgNums += pendingCount;
				}
				if (uiController != null) {
					if (unReadMsgNums <= 0) {
						uiController.onUnreadHidden();
					} else {
						uiController.onUnreadShown();
					}
				}
			}
		} else {
			// Outside history mode, reaching the bottom clears the count. Otherwise the rows still
			// below cap it, so unread 8 with 3 rows below becomes 3.
			if (totalItemCount - firstVisibleItem - visibleItemCount == 0) {
				unReadMsgNums = 0;
				if (uiController != null) {
					uiController.onUnreadHidden();
				}
			} else if (totalItemCount - firstVisibleItem -  visibleItemCount <= unReadMsgNums) {
				unReadMsgNums = totalItemCount - firstVisibleItem -  visibleItemCount;
				if (uiController != null) {
					if (unReadMsgNums <= 0) {
						uiController.onUnreadHidden();
					} else {
						uiController.onUnreadShown();
					}
				}
			}

			// Asks for more history when the rows from the first visible one to the end reach the
			// header count plus unread. Example: total 50, first 0, 1 header and 0 unread give 50
			// >= 1.
			if (totalItemCount - firstVisibleItem >= (uiController != null ? uiController.getHeaderCount() : 0) + unReadMsgNums) {
				if (uiController != null && uiController.hasMoreHistory()) {
					uiController.loadMoreHistory();
				}
			}
		}

		if (uiController != null && uiController.hasMoreHistory()) {
			// The count check keeps getItem in range. Only a ChatMessage that the chat logic
			// reports as unread triggers the callback.
			if (adapter != null && adapter.getCount() > firstVisibleItem) {
				Object infoObject = adapter.getItem(firstVisibleItem);
				if (infoObject instanceof ChatMessage && ChatLogicHolder.getInstance().isUnreadMessage((ChatMessage) infoObject)) {
					uiController.onVisibleMessageRead();
				}
			}
		}

		// The base pull-refresh handling runs last, after the fields above are updated.
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN notifies the controller. The base result is returned, so scrolling and
		// pull-refresh still get the event.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (uiController != null) {
				uiController.onChatClick();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	public ChatListUiController getUiController() {
		return uiController;
	}

	public void setUiController(ChatListUiController uiController) {
		this.uiController = uiController;
	}

	public int getAutoTranslatefalg(){
		return autoTranslateFlag;
	}

	public void removeMatchedItems(List<ChatMessage> gameOverList) {
		if (gameOverList != null && gameOverList.size() > 0) {
			// For each item of type 38, removes the first listed message of type 52 with the same
			// non-null appId and drops its card. The break leaves the inner loop right after
			// removing from the list it walks.
			for(ChatMessage itemChatMessage:gameOverList){
				for(ChatInformation message:adapter.getMessages()){
					if (!(message instanceof ChatMessage)) {
						continue;
					}
					ChatMessage eappChatMessage = (ChatMessage) message;
					if(eappChatMessage.appType==52&&
							itemChatMessage.appType==38) {
					 if(eappChatMessage.appId != null && eappChatMessage.appId.equals(itemChatMessage.appId)) {
						 adapter.getMessages().remove(eappChatMessage);
						 EappLogic.getInstance().removeCard(eappChatMessage.appId);
						 break;
					 }
					}
				}
			}
		}
	}

	public void updateItemState(long eappChatMessageId, long state) {
		if (adapter != null) {
			adapter.updateItemState(eappChatMessageId, state);
		}
	}

	/**
	 * Callbacks through which the list reaches the chat screen. This class calls the first eight,
	 * from isHistoryMode to onVisibleMessageRead.
	 */
	public static interface ChatListUiController {
		boolean isHistoryMode();
		void onUnreadShown();
		void onUnreadHidden();
		int getHeaderCount();
		boolean hasMoreHistory();
		void loadMoreHistory();
		void onChatClick();
		void onVisibleMessageRead();
		void showReplyMessage(ChatInformation chatMessage);
		void sendFailMessage(ChatInformation chatMessage);
		void startCommonLoading(String hint);
		void dismissCommonLoading(String hint);
		void onTipShown(int resId);
		void onRequestResult(int type, long peerUid, long fixId);
		/** Shows the chat screen's dialog of that id (12: the mail needs signing in first). */
		void showDialog(int id);
		/** Scrolls to the message quoted by the item at position (its base and second ids). */
		void locateQuotedMessage(int position, long baseMsgId, long msgId2);
		/** Opens who has read the receipt message of the item at position. */
		void showReceiptReadDetail(int position, long baseMsgId, long msgId2);
	}
}
