/*
 * Sends recall, delete, clear-conversation, read-receipt and op-list query commands through
 * NetManager, and handles their answers and server pushes as a lazily created singleton
 * CommandReceiver. Requests are tracked by the sequence number that dispatch returns. sentSeqFlags
 * decides whether a timeout surfaces anything, deleteSeqs and pendingOpSeqs decide whether a reply
 * is acted on, and the seqTo* arrays carry per-request data over to the receipt replies. Recalls
 * rewrite stored rows to a placeholder body, delete cached media and patch the conversation row,
 * while deletes and clears remove rows from the single, group or topic table chosen by chat type.
 * Paged op-list sync repeats request and reply while the code is 210, then on 200 saves the server
 * timestamp and closes that login stage. The class also keeps two selection states:
 * batchSelectState for batch delete and recall, and selectedMsgs, which is capped by
 * maxSelectCount and serialized to JSON.
 */
package com.baidu.hi.logic;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactDeleteCommand;
import com.baidu.hi.bean.command.MsgDeleteCommand;
import com.baidu.hi.bean.command.MsgRecallCommand;
import com.baidu.hi.bean.command.MsgReceiptAckCommand;
import com.baidu.hi.bean.command.MsgReceiptDetailCommand;
import com.baidu.hi.bean.command.QueryOpListCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ConvDeleteNotifyResponse;
import com.baidu.hi.bean.response.ConvDeleteResponse;
import com.baidu.hi.bean.response.GenericResponse;
import com.baidu.hi.bean.response.MsgDeleteNotifyResponse;
import com.baidu.hi.bean.response.MsgDeleteResponse;
import com.baidu.hi.bean.response.MsgRecallNotifyResponse;
import com.baidu.hi.bean.response.MsgRecallResponse;
import com.baidu.hi.bean.response.MsgReceiptAckNotifyResponse;
import com.baidu.hi.bean.response.MsgReceiptDetailResponse;
import com.baidu.hi.bean.response.QueryGetOpListResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.security.CryptoUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CloudFile;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.entity.MsgBatchSelectInfo;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.player.AudioPlayer;
import com.baidu.hi.message.MessageRecord;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.receipt.ReceiptDetail;
import com.baidu.hi.receipt.ReceiptDetailPersonData;
import com.baidu.hi.receipt.ReceiptLogger;
import com.baidu.hi.receipt.ReceiptMsgDetailGettedEvent;
import com.baidu.hi.receipt.ReceiptMsgLocalDetailGettedEvent;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.CollectionUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.video.otto.OnVideoEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * 收发消息相关逻辑
 *
 */
public class MessageOperationLogic implements CommandReceiver {
	/**
	 * Created on first use by getReceiptListRefresher and reused afterwards; each call overwrites
	 * its logId, so the latest caller's logId is the one its refresh() sends with.
	 */
	private ReceiptListRefresher receiptListRefresher;

	/**
	 * Set to false when a recall notification arrives and back to true when a recall op-list reply
	 * arrives; deleteAudioFile stops matching playback only while it is false.
	 */
	private boolean normalSync = true;
	private boolean active = true;
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * reference before the constructor has finished.
	 */
	private static volatile MessageOperationLogic instance;	
	/**
	 * Static cap on selectedMsgs, starting at 10; setMaxSelectCount changes it only for a positive
	 * value, and the change persists across selections.
	 */
	private static int maxSelectCount = 10;
	
	/**
	 * Seqs of op-list queries still waiting for a reply; a QueryGetOpListResponse is applied only
	 * when its seq is found and removed here, so an unknown or repeated reply is ignored.
	 */
	private final List<Integer> pendingOpSeqs = new ArrayList<Integer>();
	/**
	 * Seqs of sent delete and clear-conversation commands; their replies show toasts and apply
	 * partial results only when the seq is found and removed here.
	 */
	private final List<Integer> deleteSeqs = new ArrayList<Integer>();
	
	
	/**
	 * Receipt-request seq to message id: the local row id for an ack, the base message id for a
	 * detail query; removed when the matching reply is processed.
	 */
	private final SparseArray<Long> seqToMsgId = new SparseArray<Long>();
	/**
	 * Receipt-request seq to msgKeyOne; read with a default of 0 in the ack reply when the entry
	 * is missing.
	 */
	private final SparseArray<Long> seqToMsgKeyOne = new SparseArray<Long>();
	/**
	 * Receipt-request seq to the ChatInformation that started it; the ack reply takes the chat id
	 * from it, and the detail reply attaches it to the event.
	 */
	private final SparseArray<ChatInformation> seqToChatInformation = new SparseArray<ChatInformation>();
	
	/**
	 * Source of local message ids for createLocalMessage, starting at 0; being atomic, concurrent
	 * callers each get a distinct value.
	 */
	private final AtomicInteger seqCounter = new AtomicInteger(0);
	/**
	 * Seq to true for commands whose timeout should be surfaced; recall, delete and clear timeouts
	 * dismiss the progress dialog and toast, and receipt-ack timeouts mark the row failed. Entries
	 * go on reply or on timeout.
	 */
	private final SparseBooleanArray sentSeqFlags = new SparseBooleanArray();
	/**
	 * Holds seqs of recall answers received here; a recall notification with the same seq may
	 * trigger the one-time dialog and then removes the entry.
	 */
	private final Set<Integer> recalledMsgIds = new HashSet<Integer>();
	
	private RecallListRefresher recallListRefresher;
	
	private DeleteListRefresher deleteListRefresher;
	
	/**
	 * Receipt-ack seq to chat type; SparseIntArray.get returns 0 for a missing key, which
	 * updateReceiptMsg treats as no matching table.
	 */
	private final SparseIntArray seqToMsgType = new SparseIntArray();
	
	/**
	 * Read acks already dispatched, compared with MessageRef equality, so sendReceiptAck does not
	 * send the same ack twice; an ack timeout removes its entry, which allows a later resend.
	 */
	private final List<MessageRef> ackSentList = new ArrayList<MessageRef>();
	
	/**
	 * Context saved by recallMessage; it shows the recall progress dialog and later the first-use
	 * dialog when the recall notification arrives.
	 */
	Context mContext;
	
	/**
	 * Selection for batch delete and recall: startBatchSelect replaces it with a fresh one, and
	 * addBatchSelectMsg creates it if it is still null.
	 */
	private MsgBatchSelectInfo batchSelectState;
	
	/**
	 * Separate multi-select list capped at maxSelectCount; setMaxSelectCount empties it, and
	 * buildSelectedMsgsJson serializes it.
	 */
	private final List<ChatInformation> selectedMsgs = new ArrayList<ChatInformation>();

	/**
	 * Last local receipt-detail event posted, kept so that getReceiptLocalDetailEvent can still
	 * return it after the bus post.
	 */
	ReceiptMsgLocalDetailGettedEvent receiptLocalDetailEvent;
	/**
	 * Last server receipt-detail event, stored just before posting and returned by
	 * getReceiptDetailEvent.
	 */
	private ReceiptMsgDetailGettedEvent receiptDetailEvent;

	/**
	 * Set to true once the first-use recall dialog is shown; applyRecallNotify reads it to decide
	 * whether to dismiss DialogLogic's current dialog, then resets it to false.
	 */
	boolean recallDialogShown = false;
	
	/**
	 * Empties only the receipt-tracking arrays and the ack list; sentSeqFlags, seqToMsgType,
	 * pendingOpSeqs, deleteSeqs and both selections stay as they are.
	 */
	public void clear() {
		seqToMsgId.clear();
		seqToChatInformation.clear();
		ackSentList.clear();
		seqToMsgKeyOne.clear();
	}
	
	/**
	 * Refresh callback handed to CacheManager under key 15; each refresh() restarts the delete op
	 * list from offset 0 under the stored logId.
	 */
	class DeleteListRefresher implements RefreshListener {
		private long logId;
		
		void setLogId(long logId) {
			this.logId = logId;
		}
		
		@Override
		public void refresh() {
			requestDeleteOpList(0, logId);
		}
	}
	
	/**
	 * Refresh callback for key 12 that restarts the receipt op list from offset 0; its logId is
	 * assigned directly by getReceiptListRefresher.
	 */
	class ReceiptListRefresher implements RefreshListener {
		private long logId;
		
		@Override
		public void refresh() {
			requestReceiptOpList(0, logId);
		}
	}
	
	/**
	 * Refresh callback for key 13 that restarts the recall op list from offset 0 under the stored
	 * logId.
	 */
	class RecallListRefresher implements RefreshListener {
		private long logId;
		
		void setLogId(long logId) {
			this.logId = logId;
		}
		
		@Override
		public void refresh() {
			requestRecallOpList(0, logId);
		}
	}
	
	private MessageOperationLogic() {
	}
	
	/**
	 * 获取单例
	 * @return 消息收发类单例
	 */
	public static MessageOperationLogic getInstance() {
		// The first null check skips locking once the instance exists; the second, made under the
		// class lock, stops two racing threads from both constructing one.
		if (instance == null) {
			synchronized (MessageOperationLogic.class) {
				if (instance == null) {
					instance = new MessageOperationLogic();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 创建一个本地消息
	 * 
	 * @param timeStamp 消息的时间戳
	 * @return 消息
	 */
	public MessageRecord createLocalMessage(long timeStamp){
		MessageRecord msg = new MessageRecord();

		// msgId keeps only the low 32 bits of the timestamp, so for example 4294967301
		// (0x1_0000_0005) becomes 5.
		msg.setMsgId(0xFFFFFFFFL & timeStamp);
		// messageId comes from seqCounter: the first call gets 0, the next 1, and so on for this
		// process.
		msg.setMessageId(seqCounter.getAndIncrement());
		msg.setTime(timeStamp);
		return msg;
	}
	
	/**
	 * The network and online check comes first, so when offline the network toast is shown even
	 * for an unsent message; after that, only a message whose sentStatus is 1 passes.
	 */
	private boolean canSendMessage(ChatInformation chatInformation) {
		if (!HiApplication.isOnline() 
				|| !NetworkUtil.isConnected()) {
			CommonUtils.showToast(R.string.recall_network_error);
			return false;
		}
		if (chatInformation.getSentStatus() != 1) {
			CommonUtils.showToast(R.string.chat_send_fail);
			return false;
		}
		return true;
	}
	
	/**
	 * Looks up by local row id in the table for the chat type: 1 and 4 share the single-chat
	 * table, 2 is group and 6 is topic; any other type returns null.
	 */
	private MessageChat findMessageInDb(long msgId, int msgType) {
		MessageChat messageChat = null;
		switch (msgType) {
		case 1:
		case 4:
			// 在数据库中查询消息
			messageChat = MessageDBUtil.getInstance().get(msgId);
			break;
		case 2:
			messageChat = GroupMessageDBUtil.getInstance().get(msgId);
			break;
		case 6:
			messageChat = TopicMessageDBUtil.getInstance().get(msgId);
			break;
		default :
			break;
		}
		return messageChat;
	}
	
	
	/**
	 * 向服务端发送撤回命令
	 * 
	 * @param chatInformation 撤回消息的信息结构
	 */
	public void recallMessage(ChatInformation chatInformation, Context context) {
		// The context is saved before the checks so that both the progress dialog here and the
		// later recall-notification dialog can use it.
		LogUtil.I("MessageLogic",
				"recall::发起撤回");
		this.mContext = context;
		if (!canSendMessage(chatInformation)) {
			return;
		}
		
		LogUtil.d("MessageLogic",
				"DEBUGRECALLMSG::recall: " + chatInformation);
		
		// The stored row fills in fields the caller left empty: the target becomes the opposite
		// uid for type 1 and the group id otherwise, and msgKey2 and msgKeyOne are set only when
		// they are 0.
		MessageChat messageChat = findMessageInDb(chatInformation.msgId, chatInformation.msgType);
		if (chatInformation.to == 0 && messageChat != null) {
			if (chatInformation.msgType == 1) {
				chatInformation.to = messageChat.getOppositeUid();
			} else {
				chatInformation.to = messageChat.getGroupId();
			}
		}
		
		if (messageChat != null && chatInformation.msgKey2 == 0) {
			chatInformation.msgKey2 = messageChat.getsMsgId2();
		}
		
		if (messageChat != null && chatInformation.getMsgKeyOne() == 0) {
			chatInformation.setMsgKeyOne(messageChat.getMsgKeyOne());
		}

		LogUtil.d("MessageLogic",
				"DEBUGRECALLMSG::recall modified: " + chatInformation);
		

		// Dispatching with this as the receiver routes the answer to onResponse; the true flag
		// makes a timeout dismiss the dialog and show the weak-network toast.
		int seq = NetManager.getInstance().dispatchCommand(new MsgRecallCommand(chatInformation), this);
		sentSeqFlags.put(seq, true);
		
		// Shown after dispatch; it is dismissed either by the MsgRecallResponse branch or by
		// onTimeout.
		ProgressDialogUtil.showProgressDialog(mContext,
				mContext.getResources().getString(R.string.recalling));
	}
	
	/**
	 * Returns true at most once per user, and only when the installed versionCode is 89: it reads
	 * the stored switch (default true) and then clears it. Any other version, or a failed package
	 * lookup, returns false and leaves the preference alone.
	 */
	private boolean isFirstRecallUse() {
        PackageManager pm = HiApplication.context.getPackageManager();
        String packageName = HiApplication.context.getPackageName();
        int flags = 16384;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean isRecallFirst = false;
		if (null != packageInfo
				&& packageInfo.versionCode == 89) {
			isRecallFirst = PreferenceUtil.getUserSwitch("msg_recall_first_use", true);
			PreferenceUtil.setUserSwitch("msg_recall_first_use", false);
        }

        return isRecallFirst;
	}

	/**
	 * Lists the keys whose traffic this receiver handles: recall, delete, contact delete and
	 * receipt ack contribute both command and notify keys, while receipt detail and op-list
	 * queries contribute only their command key.
	 */
	@Override
	public List<String> getKeys() {
		List<String> cmds = new ArrayList<String>();
		cmds.add(MsgRecallCommand.getCommandKey());
        cmds.add(MsgRecallCommand.getNotifyKey());
        cmds.add(MsgDeleteCommand.getCommandKey());
        cmds.add(MsgDeleteCommand.getNotifyKey());
        cmds.add(ContactDeleteCommand.getCommandName());
        cmds.add(ContactDeleteCommand.getNotifyName());
        cmds.add(MsgReceiptAckCommand.getCommandKey());
        cmds.add(MsgReceiptAckCommand.getNotifyKey());
        cmds.add(MsgReceiptDetailCommand.getCommandKey());
        cmds.add(QueryOpListCommand.getCommandKey());
		return cmds;
	}

	/**
	 * For clear-conversation, delete and recall commands, only seqs still flagged react: a true
	 * flag dismisses progress and toasts, and the entry is deleted either way so a second timeout
	 * does nothing. Other command types are ignored.
	 */
	@Override
	public void onTimeout(ProtocolCommand command) {
		if (command instanceof ContactDeleteCommand) {
			if (sentSeqFlags.indexOfKey(command.seq) >= 0) {
				if (sentSeqFlags.get(command.seq)) {
					ProgressDialogUtil.dismissProgressDialog();
					CommonUtils.showToast(R.string.recall_weak_network);
				}
				sentSeqFlags.delete(command.seq);
			}
			
		} else if (command instanceof MsgDeleteCommand) {
			if (sentSeqFlags.indexOfKey(command.seq) >= 0) {
				if (sentSeqFlags.get(command.seq)) {
					ProgressDialogUtil.dismissProgressDialog();
					CommonUtils.showToast(R.string.recall_weak_network);
				}
				sentSeqFlags.delete(command.seq);
			}
			
		} else if (command instanceof MsgRecallCommand) {
			if (sentSeqFlags.indexOfKey(command.seq) >= 0) {
				if (sentSeqFlags.get(command.seq)) {
					ProgressDialogUtil.dismissProgressDialog();
					CommonUtils.showToast(R.string.recall_weak_network);
				}
				sentSeqFlags.delete(command.seq);
			}
		} else if (command instanceof MsgReceiptAckCommand) {
	        if (sentSeqFlags.indexOfKey(command.seq) >= 0) {
	        	if (sentSeqFlags.get(command.seq)) {
	        		// A timed-out ack is removed from ackSentList so it can be sent again, then
	        		// its row gets sent_status -4 and event 131105 carries the chat and message
	        		// ids to the UI.
	        		MsgReceiptAckCommand ac = (MsgReceiptAckCommand) command;
	        		ackSentList.remove(ac.getMsgReceipt());
	        		Bundle bundle = new Bundle();
					bundle.putLong("chat_id", ac.getChatInformation().getChatId());
					bundle.putInt("chat_type", ac.getChatInformation().getMsgType());
					bundle.putLong("_id", ac.getChatInformation().getMsgId());
					bundle.putLong("base_msg_id", ac.getChatInformation().getMsgKeyOne());
					bundle.putInt("sent_status", -4);
					updateReceiptMsg(ac.getChatInformation().getMsgType(), ac.getChatInformation().getMsgId(), 
							"sent_status", String.valueOf(-4));
					UIEvent.getInstance().sendBundle(131105, bundle);
	        	}
        		sentSeqFlags.delete(command.seq);
	        }
		}
	}

	/**
	 * Dispatches on the concrete response type; each branch below handles one command family and
	 * its notify packet.
	 */
	@Override
	public void onResponse(BaseResponse response, ProtocolCommand command) {
		// A recall answer clears the timeout flag so a late timeout stays silent, dismisses
		// progress, and shows a toast only for 400 or 404; 200 is only logged.
		if (response instanceof MsgRecallResponse) {
			MsgRecallResponse res = (MsgRecallResponse) response;
			sentSeqFlags.delete(res.seq);
			// The answer's seq is remembered so the notification carrying the same seq can tell
			// that this device started the recall.
			recalledMsgIds.add(res.seq);
			ProgressDialogUtil.dismissProgressDialog();
			LogUtil.d("MessageLogic",
					"DEBUGRECALLMSG::recall received from server A: "
							+ res.getRawXml() +
							" code: " + res.code);
			switch (res.code) {
			case 200: {
				LogUtil.I("MessageLogic",
						"onReceivedMessage::撤回成功");
				break;
			}
			case 400: {
				CommonUtils.showToast(R.string.recall_cannt_login);
				LogUtil.I("MessageLogic",
						"onReceivedMessage::撤回失败");
				break;
			}
			case 404: {
			    // timeLimit is divided by 60 with integer division: 299 gives 4 and is shown in
			    // the dynamic string, while 59 gives 0 and falls back to the generic toast, as
			    // does a missing config.
			    PreferenceUtil.MsgCancelConfig msgCancelConfig = PreferenceUtil.getMsgCancelConfig();
			    if (null != msgCancelConfig) {
			        int leastTimeLimitInMinute = msgCancelConfig.timeLimit / 60;
			        if (leastTimeLimitInMinute == 0) {
	                    CommonUtils.showToast(R.string.recall_protocol_error);
	                    LogUtil.I("MessageLogic",
	                            "onReceivedMessage::recall msg in 5 minutes 1");
			        } else {
			            LogUtil.I("MessageLogic",
			                    "onReceivedMessage::recall msg in " + leastTimeLimitInMinute + " minutes 2");
			            String tips = HiApplication.getInstance().getResources().getString(R.string.recall_protocol_error_dynamic_config,
			                    String.valueOf(leastTimeLimitInMinute));
                        CommonUtils.showToast(tips);
			        }
			    } else {
	                CommonUtils.showToast(R.string.recall_protocol_error);
	                LogUtil.I("MessageLogic",
	                        "onReceivedMessage::recall msg in 5 minutes 3");
			    }
				
				break;
			}
			default:
				break;
			}
		} else if (response instanceof MsgRecallNotifyResponse) {
			LogUtil.d("MessageLogic",
					"DEBUGRECALLMSG::recall received from server N: "
							+ response.getXml() +
							" code: " + response.code);
			LogUtil.I("MessageLogic",
					"onReceivedMessage::撤回N包");
			
			// Only a notification matching a recall answered here can show the dialog;
			// isFirstRecallUse runs only when a context was saved, so only then is the one-time
			// switch used up.
			if (recalledMsgIds.contains(response.seq)) {
				if (null != mContext && isFirstRecallUse()) {
					final Resources resources = this.mContext.getResources();

					HiApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							final Dialog confirmDialog = DialogLogic.getInstance().
									showConfirmDialog(mContext, resources.getString(R.string.title_dialog_title),
											resources.getString(R.string.recall_not_support));
							if (confirmDialog != null) {
								confirmDialog.setCanceledOnTouchOutside(false);
								confirmDialog.show();
								recallDialogShown = true;
							}
						}
					});
				}
				recalledMsgIds.remove(response.seq);
			}
			// Marks that a recall notification is being applied, which makes deleteAudioFile stop
			// playback of a removed voice file.
			normalSync = false;
			applyRecallNotify((MsgRecallNotifyResponse) response);
		} else if(response instanceof MsgDeleteResponse) {
			// Progress is dismissed and the timeout flag cleared for any delete answer, but toasts
			// and partial deletes happen only when the seq belongs to deleteSeqs.
			ProgressDialogUtil.dismissProgressDialog();
			MsgDeleteResponse mdr = (MsgDeleteResponse) response;
			long logId = mdr.getLogId();
			sentSeqFlags.delete(mdr.seq);
			
			if (deleteSeqs.remove(mdr.seq)) {
				LogUtil.I("MESSAGE_DELETE",
						"onReceivedMessage::收到消息删除A包 code: " + mdr.code + " logId: "+ logId);
				switch (mdr.code) {
				case 200:
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到删除成功A包(200)");
					break;
				case 281: {
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到删除失败A包(281)");
					// For 281 and 500 the rows listed in failedDeletes are deleted locally; a
					// toast follows when deleteCount differs from that list's size or the local
					// delete fails, so 3 against 2 listed shows it.
					boolean deleteResult = deleteMsgs(mdr.failedDeletes);
					if (mdr.deleteCount != mdr.failedDeletes.size() 
							|| !deleteResult) {
						CommonUtils.showToast(R.string.msg_delete_failed);
					}
					break;
				}
				case 500: {
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到删除失败A包(500)");
					boolean deleteResult = deleteMsgs(mdr.failedDeletes);
					if (mdr.deleteCount != mdr.failedDeletes.size() 
							|| !deleteResult) {
						CommonUtils.showToast(R.string.msg_delete_failed);
					}
					break;
				}
				default:
					CommonUtils.showToast(R.string.msg_delete_failed);
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到删除失败A包:" + mdr.code);
					break;
				}
			}
		} else if (response instanceof MsgDeleteNotifyResponse) {
			// A delete notification is applied with no seq check, removing the listed rows
			// locally.
			LogUtil.I("MESSAGE_DELETE",
					"onReceivedMessage::收到删除N包");
			MsgDeleteNotifyResponse mdnr =  (MsgDeleteNotifyResponse) response;
			deleteMsgs(mdnr.deletes);
		} else if(response instanceof ConvDeleteResponse) {
			ProgressDialogUtil.dismissProgressDialog();
			ConvDeleteResponse cnr = (ConvDeleteResponse) response;
			sentSeqFlags.delete(cnr.seq);
			// 200 only toasts success; 281 and 500 toast failure and then clear the conversations
			// listed in deletedContacts; any other code only toasts failure.
			if (deleteSeqs.remove(cnr.seq)) {
				LogUtil.I("MESSAGE_DELETE",
						"onReceivedMessage::收到清空会话A包:  code: " + cnr.code);
				switch (cnr.code) {
				case 200:
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到清空会话成功A包(200)");
					CommonUtils.showToast(R.string.conv_delete_success);
					break;
				case 281: {
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到清空会话失败A包(281)");
					CommonUtils.showToast(R.string.conv_delete_fail);
					clearConversations(cnr.deletedContacts);
					break;
				}
				case 500: {
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到清空会话失败A包(500)");
					CommonUtils.showToast(R.string.conv_delete_fail);
					clearConversations(cnr.deletedContacts);
					break;
				}
				default:
					LogUtil.I("MESSAGE_DELETE",
							"onReceivedMessage::收到清空会话失败A包:" + cnr.code);
					CommonUtils.showToast(R.string.conv_delete_fail);
					break;
				}
			}
		} else if (response instanceof ConvDeleteNotifyResponse) {
			// A clear notification is applied with no seq check, clearing each listed conversation
			// locally.
			LogUtil.I("MESSAGE_DELETE",
					"onReceivedMessage::收到清空会话N包");
			ConvDeleteNotifyResponse cnr = (ConvDeleteNotifyResponse) response;
			clearConversations(cnr.conversations);
		} else if(response instanceof GenericResponse) {
			//处理已读上报ack包
	        processReceiptAckResponse((GenericResponse) response);
		} else if(response instanceof MsgReceiptAckNotifyResponse) {
			LogUtil.I("MessageLogic", "RECEIPT:: onReceivedMessage:: receive a read notify");
			MsgReceiptAckNotifyResponse ack = (MsgReceiptAckNotifyResponse) response;
	        // The sender's own rows get the unread count or read status first, then a receipt
	        // notice message is inserted into the chat.
	        updateReadedCountForSender(ack);
	        processReadNotifyResponse(ack);
		} else if(response instanceof MsgReceiptDetailResponse) {
			//收到读取消息回执详情回包
			processReceiptDetailResponse((MsgReceiptDetailResponse) response);
		} else if(response instanceof QueryGetOpListResponse) {
			// listType 1 feeds applyRecallOpList, 3 feeds conversation clears and message deletes,
			// and 2 feeds read receipts; each is acted on only when its seq is still pending.
			QueryGetOpListResponse ql = (QueryGetOpListResponse) response;
			final long logId = ql.getLogId();
			int listType = ql.listType;
			List<ChatInformation> result = ql.opList;
			LogUtil.I("MessageLogic",
					"getOpList::收到离线期间的消息请求回包: "
							+ listType);
			LogUtil.I("MessageLogic",
					"getOpList::需要被更新的列表大小" + result.size());
			// normalSync goes back to true before the seq check, so even an ignored recall reply
			// resets it.
			if (listType == 1) {
				normalSync = true;
				// On 200 the last page is applied and ql.timeStamp is saved as the next query
				// start; on 210 the page is applied and the next one requested from nextStart. Any
				// other code drops the reply and leaves the login stage open.
				if (pendingOpSeqs.remove(ql.seq)) {
					switch(ql.code) {
					case 200: {
						applyRecallOpList(result, logId);
						LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, result.size() + "[SIZE]");
						//更新timestamp
	    				PreferenceUtil.setUserLongForUser("msg_recall_timestamp",
	    						ql.timeStamp);
	    				CacheManager.getInstance().updateTimestamp(13,
		    					getRecallListRefresher(logId),  ServerTimeLogic.getInstance().getServerTime());
						LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, "[END]end " + logId);
						LoginLogger.stageTeam = true;
						LoginLogger.endLogin(logId);
						break;
					}
					case 210: {
						applyRecallOpList(result, logId);
						LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, result.size() + "[SIZE]");
						//需要继续请求写库
						requestRecallOpList(ql.nextStart, logId);
					} break;
					default:
						break;
					}
				}
			} else if (listType == 3) {
				if (pendingOpSeqs.remove(ql.seq)) {
					switch(ql.code) {
					case 200: {
						boolean updateResult = true;
						// Non-short-circuit &= runs both steps; the saved delete timestamp moves
						// forward only when both succeed, so a failed run is queried again from
						// the old timestamp, while the cache timestamp and login stage are updated
						// regardless.
						updateResult &= clearConversationsByOpList(ql.conversations); 
						updateResult &= deleteMsgsByOpList(result, logId);
						LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, result.size() + "[SIZE]");
						if (updateResult) {
		    				PreferenceUtil.setUserLongForUser("msg_delete_timestamp", 
		    						ql.timeStamp);
						}
	    				CacheManager.getInstance().updateTimestamp(15,
		    					getDeleteListRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
						LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, "[END]end " + logId);
						LoginLogger.stageGroup = true;
						LoginLogger.endLogin(logId);
						break;
					}
					// Intermediate pages ignore the step results; only the final 200 page decides
					// whether the timestamp advances, and until then every page uses the same
					// stored timestamp.
					case 210: {
						clearConversationsByOpList(ql.conversations);
						deleteMsgsByOpList(result, logId);
						LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, result.size() + "[SIZE]");
						requestDeleteOpList(ql.nextStart, logId);
						break;
					}
					default:
						break;
					}
				}
			} else if(listType == 2) {
				if (pendingOpSeqs.remove(ql.seq)) {
					switch(ql.code) {
					case 200: {
						// The receipt timestamp is saved only when every notify in the final page
						// was processed successfully.
						boolean result1 = applyReceiptOpList(ql.receiptNotifyList, logId);
						if (result1) {
		    				PreferenceUtil.setUserLongForUser("msg_receipt_timestamp",
		    						ql.timeStamp);
						}
						LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, result.size() + "[SIZE]");
						CacheManager.getInstance().updateTimestamp(12, 
		    					getReceiptListRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
						LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, "[END]end " + logId);
						LoginLogger.stageTopic = true;
						LoginLogger.endLogin(logId);
						break;
					}
					case 210: {
						applyReceiptOpList(ql.receiptNotifyList, logId);
						int nextSeq = ql.nextStart;
						LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, result.size() + "[SIZE]");
						requestReceiptOpList(nextSeq, logId);
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * 请求离线消息的撤回信息
	 */
	public void requestRecallList(long logId) {
		// When CacheManager reports no refresh is needed, the recall stage and login step close
		// right away; otherwise they stay open until the code-200 branch of the recall op-list
		// reply closes them.
		LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, "[START]begin get recall list " + logId);
		boolean result = CacheManager.getInstance().needRefreshCache(13,
				getRecallListRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
		if (!result) {
			LoginLogger.log(LoginLogger.LogTypeEnum.getRecallList, "[END]end " + logId);
			LoginLogger.stageTeam = true;
			LoginLogger.endLogin(logId);
		}
	}

	/**
	 * Nothing is sent while disconnected. A missing timestamp (-1) is stored and used as 0, so the
	 * first sync asks from the start, in pages of 200; the seq is registered before sending so the
	 * reply is recognized.
	 */
	void requestRecallOpList(int nextSeq, long logId) {
		if (NetworkUtil.isConnected()) {
		    long lastTimestamp = PreferenceUtil.getUserLongForUser("msg_recall_timestamp", -1L);
		    if(lastTimestamp == -1L) {
	            lastTimestamp = 0L;
	            PreferenceUtil.setUserLongForUser("msg_recall_timestamp", 0L);
	        }
			ProtocolCommand query = new QueryOpListCommand(1, lastTimestamp, 200, nextSeq);
			query.setLogId(logId);
			pendingOpSeqs.add(query.seq);
			NetManager.getInstance().send(query);
			LogUtil.I("MessageLogic",
					"getOpList::发送离线期间的消息撤回请求R包::timeStamp: " + lastTimestamp + " logId: " + logId);
		}
	}

	/**
	 * One refresher is reused; each call overwrites its logId, so the most recent logId is the one
	 * a later refresh uses.
	 */
	private RecallListRefresher getRecallListRefresher(long logId) {
		if (recallListRefresher ==  null) {
			recallListRefresher = new RecallListRefresher();
		}
		recallListRefresher.setLogId(logId);
		return recallListRefresher;
	}
	
	/**
	 * 把已选消息中可撤回的消息加入msgs
	 * 	
	 * @param msgs
	 * @return 已选消息是否全为可撤回消息
	 */
	public boolean fillRecallableMsgs(List<ChatInformation> msgs) {
		// Appends the qualifying selected messages to msgs and compares msgs.size() with the
		// selection size, so msgs should start empty; for example, 3 selected with 2 qualifying
		// returns false with 2 added. A null selection returns false and leaves msgs untouched.
		boolean allCanRecall = false;
		if (batchSelectState == null || batchSelectState.getSelectedMessages() == null) {
			return allCanRecall;
		}
		
		for (ChatInformation messageChat : batchSelectState.getSelectedMessages()) {
			int messageType = messageChat.getDisplayMsgType();
			if (messageType == 0
					|| messageType == 2
					|| messageType == 4 
					|| messageType == 5 
					|| messageType == 1 
					|| messageType == 3 
					|| messageType == 54 
					|| messageType == 55 
					|| messageType == 36 
					|| messageType == 18
					|| messageType == 19
					|| messageType == 20
					|| messageType == 30 
					|| messageType == 31
					|| messageType == 32 
					|| ((messageChat.isShareMsg() 
							|| messageChat.isImageMsg() )
							&& (messageChat.getShareMessage() != null) 
							&& (messageChat.getShareMessage().getContentType() == ContentType.WEB 
							|| messageChat.getShareMessage().getContentType() == ContentType.IMAGE))  
					) {
				
				msgs.add(messageChat);
			}
		}
		
		allCanRecall = (msgs.size() == batchSelectState.getSelectedMessages().size());
		return allCanRecall;
	}
	
	/**
	 * For each entry whose stored row is found, this removes cached files, rewrites the row to a
	 * recall placeholder and patches the conversation row. Entries with no stored row are skipped,
	 * and event 589826 is sent once at the end, even for an empty list.
	 */
	private void applyRecallOpList(List<ChatInformation> chatList, final long logId) {
		LogUtil.I("MessageLogic",
				"updateMsgByOpList::批量更新: " + logId);
		for (ChatInformation temp : chatList) {
			long msgKeyOne = temp.getMsgKeyOne();
			long oppositeId = temp.to;
			int msgType = temp.getMsgType();
			MessageChat messageChat = findMessage(msgKeyOne, msgType, oppositeId);
			LogUtil.I("MessageLogic",
					"updateMsgByOpList::messageChat->" + messageChat);
			if(messageChat != null){

				// The @ flag and in/out direction are read before the row is changed, because they
				// decide the unread fix-up and the placeholder text.
				boolean isFollow = messageChat.isGroupAt();
				int resourceLable = messageChat.isInOut() ? R.string.recall_msg_body :
						R.string.recall_msg_body_other;
				String msgBody = HiApplication.context.getResources().getString(resourceLable);
				// Files are deleted before the content type is overwritten, because
				// deleteLocalFilesAfterRecall picks what to delete by the original content type.
				deleteLocalFilesAfterRecall(messageChat);
				// Type 71 is kept when the original is 2, 36 or already 71 and the stored state is
				// 1; otherwise the row becomes 43. sentStatus is 9 for the user's own message and
				// -3 for others, and type 7 writes nothing.
				int sentStatus = 0;
				if ((isSpecialType(messageChat.getContentType()) || messageChat.getContentType() == 71)
						&& queryMessageState(msgKeyOne, msgType, oppositeId) == 1) {
					messageChat.setContentType(71);
				} else {
					messageChat.setContentType(43);
				}
				LogUtil.I("MessageLogic",
						"updateMsgByOpList::消息类型" + msgType);
				switch (msgType) {
					case 1: {
						sentStatus = messageChat.isInOut() ? 9 : -3;
						MessageDBUtil.getInstance().updateMsgBodyAndType(msgKeyOne, msgBody,
								messageChat.getContentType(), oppositeId);
						break;
					}
					case 2: {
						sentStatus = messageChat.getOppositeUid() == AccountUtil.getInstance().getImid()
								? 9 : -3;
						GroupMessageDBUtil.getInstance().updateMsgBodyAndType(msgKeyOne, msgBody,
								messageChat.getContentType(), oppositeId);
						break;
					}
					case 6: {
						sentStatus = messageChat.getOppositeUid() == AccountUtil.getInstance().getImid()
								? 9 : -3;
						TopicMessageDBUtil.getInstance().updateMsgBodyAndType(msgKeyOne, msgBody,
								messageChat.getContentType(), oppositeId);
						break;
					}
					case 7: {
						sentStatus = 0;
						break;
					}
					default: {
						sentStatus = messageChat.isInOut() ? 9 : -3;
						MessageDBUtil.getInstance().updateMsgBodyAndType(msgKeyOne, msgBody, messageChat.getContentType(), oppositeId);
					}
				}
				// Only the id, @-unread and latest-key columns are loaded; an id above -1 means
				// the conversation row exists.
				ConversationDbUtil conversationDbUtil = new ConversationDbUtil(new Conversation());
				ConversationDBUtil.getInstance().fillBuilderValue(oppositeId, msgType,
						new String[] { "_id",
								"msg_groupat_unread",
								"msg_key_one"
							},
						conversationDbUtil);
				// An @ recall lowers the @-unread count by one, with a floor of 0; the body,
				// status and msgType 0 are replaced only when this message is the conversation's
				// latest.
				if(conversationDbUtil.getValue().getId() > -1){
					if(isFollow){
						int followUnreadConut = conversationDbUtil.getValue().getGroupAtUnread();
						if(followUnreadConut > 0)
							followUnreadConut --;
						else
							followUnreadConut = 0;
						conversationDbUtil.getValue().setGroupAtUnread(followUnreadConut);
						conversationDbUtil.putMsgGroupatUnread();
					}
					if(conversationDbUtil.getValue().getMsgKeyOne() == msgKeyOne) {
						conversationDbUtil.getValue().setMsgBody(msgBody);
						conversationDbUtil.getValue().setSentStatus(sentStatus);
						conversationDbUtil.getValue().setMsgType(0);
						conversationDbUtil.putMsgBody().putSentStatus().putMsgType();
					}
					ConversationDBUtil.getInstance().saveBuilder(conversationDbUtil);
				}
			}
		}
		UIEvent.getInstance().send(589826);
	}

	private void applyRecallNotify(final MsgRecallNotifyResponse response) {
		if (response == null) {
			LogUtil.e("MessageLogic",
					"recallMsg null response");
			return;
		}
		
		LogUtil.d("MessageLogic",
				"DEBUGRECALLMSG::recallMsg: " + response.getXml()
				+ " id2: " + response.msgId2
				+ " smsgid: " + response.baseMsgId);

		final int msgType = response.msgType;
		long msgId2 = response.msgId2;
		long baseMsgId = response.baseMsgId;
		long chatId = response.chatId;
		long from = response.from;
		// Group and topic lookups, and any chat whose chatId is not the user's own imid, use
		// chatId; a single chat whose chatId is the user's imid is looked up under the sender,
		// from.
		if (msgType == 2 || msgType == 6 || chatId != AccountUtil.getInstance().getImid()) {
			from = chatId;
		}

		// If DialogLogic's current dialog was opened for this message (its requestId equals
		// baseMsgId) and the first-use dialog was not just shown, that dialog is dismissed; the
		// flag is then reset for the next notification.
		if (DialogLogic.getInstance().requestId == baseMsgId && !recallDialogShown) {
            Dialog forwardDialog = DialogLogic.getInstance().currentDialog;
            if (null != forwardDialog) {
                forwardDialog.dismiss();
            }
		}
		recallDialogShown = false;
		
		final MessageChat messageChat = findMessage(baseMsgId, msgType, from);
		if (messageChat != null) {
			int originType = messageChat.getContentType();

			// Voice content types 7 to 9 stop playback of this entry on the main thread before its
			// file is deleted.
			if (originType == 9
					|| originType == 8
					|| originType == 7) {
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						AudioPlayer.getInstance().stopIfCurrent(
								ChatMessageAdapter.audioKeyOfEntry(messageChat));
					}
				});
			}
			
			// As in the op-list path, files are removed while the content type still names the
			// original media.
			deleteLocalFilesAfterRecall(messageChat);
			
			boolean isSentInfoChanged = false;
			int recallMsgBodyId = (messageChat.isInOut() ? 
					R.string.recall_msg_body : R.string.recall_msg_body_other);
			String recallMsgBody = HiApplication.context.getResources().getString(recallMsgBodyId);
			int sentStatus = 0;
			boolean isFollow = messageChat.isGroupAt();
			List<MessageChat> recallMsg = new ArrayList<MessageChat>(1);
			if (isSpecialType(messageChat.getContentType())
					&& queryMessageState(baseMsgId, msgType, from) == 1) {
				messageChat.setContentType(71);
			} else {
				messageChat.setContentType(43);
			}
			messageChat.setDisplayMsg(recallMsgBody);
			recallMsg.add(messageChat);
			
			boolean conversationFromOutside = false;
			
			// isSentInfoChanged records whether the table update succeeded, and it gates the UI
			// bundle below. Type 7 neither writes nor sets a status, and in the default branch
			// type 4 is forced to count as chatting.
			switch (msgType) {
				case 1: {
					sentStatus = messageChat.isInOut() ? 9 : -3;
					isSentInfoChanged = MessageDBUtil.getInstance().updateMsgBodyAndType(baseMsgId, recallMsgBody, messageChat.getContentType(), from);
					conversationFromOutside = MessageLogic.getInstance().isChatting(messageChat.getOppositeUid(), msgType);
					break;
				}
				case 2: {
					sentStatus = messageChat.getOppositeUid() == AccountUtil.getInstance().getImid()
							? 9 : -3;
					isSentInfoChanged = GroupMessageDBUtil.getInstance().updateMsgBodyAndType(baseMsgId, recallMsgBody, messageChat.getContentType(), from);
					conversationFromOutside = MessageLogic.getInstance().isChatting(messageChat.getGroupId(), msgType);
					break;
				}
				case 6: {
					sentStatus = messageChat.getOppositeUid() == AccountUtil.getInstance().getImid()
							? 9 : -3;
					isSentInfoChanged = TopicMessageDBUtil.getInstance().updateMsgBodyAndType(baseMsgId, recallMsgBody, messageChat.getContentType(), from);
					conversationFromOutside = MessageLogic.getInstance().isChatting(messageChat.getGroupId(), msgType);
					break;
				}
				case 7: {
					conversationFromOutside = false;
					break;
				}
				default:{
					sentStatus = messageChat.isInOut() ? 9 : -3;
					isSentInfoChanged = MessageDBUtil.getInstance().updateMsgBodyAndType(baseMsgId, recallMsgBody, messageChat.getContentType(), from);
					conversationFromOutside = MessageLogic.getInstance().isChatting(messageChat.getOppositeUid(), msgType);
					if (!conversationFromOutside) {
						if (msgType == 4) {
							conversationFromOutside = true;
						}
					}
				}
			}
			
			// When isChatting returned false, the placeholder message is pushed as a replacement
			// through TransactionChannelLogic.
			if (!conversationFromOutside) {
				MessageListState msgState = new MessageListState();
				List<MessageChat> msgArray = new ArrayList<MessageChat>();
				msgArray.add(messageChat);
				msgState.replaceMessages(msgArray, true);
				TransactionChannelLogic.getInstance().dispatchNotification(msgState);
			}
			
			NotificationLogic.getInstance().updateContacts(recallMsg);
			
			// This also loads is_follow_me and follow_msg_ids, because a recalled message that
			// mentioned the user must leave the follow list.
			ConversationDbUtil conversationDbUtil = new ConversationDbUtil(new Conversation());
			ConversationDBUtil.getInstance().fillBuilderValue(from, msgType, 
					new String[] { "_id",
							"msg_groupat_unread",
							"msg_key_one",
							"is_follow_me",
							"follow_msg_ids"
						}, 
					conversationDbUtil);
			if(conversationDbUtil.getValue().getId() > -1){
				//撤回的是@消息时，减少@未读数
				if(isFollow){
					int followUnreadConut = conversationDbUtil.getValue().getGroupAtUnread();
					if(followUnreadConut > 0)
						followUnreadConut --;
					else
						followUnreadConut = 0;
					conversationDbUtil.getValue().setGroupAtUnread(followUnreadConut);
					conversationDbUtil.putMsgGroupatUnread();
				}
				if(conversationDbUtil.getValue().getMsgKeyOne() == baseMsgId) {
					conversationDbUtil.getValue().setSentStatus(sentStatus);
					conversationDbUtil.getValue().setMsgBody(recallMsgBody);
					conversationDbUtil.getValue().setMsgType(0);
					conversationDbUtil.putSentStatus().putMsgBody().putMsgType();
				}
				// Removes "msgKeyOne,msgId2" from the comma list: "11,22,33,44" minus "11,22"
				// becomes "33,44"; minus "33,44" it becomes "11,22"; "11,22,33,44,55,66" minus
				// "33,44" becomes "11,22,55,66". An empty rest clears followMe, and a rest equal
				// to followUid is kept as it is.
				if(isSentInfoChanged && conversationDbUtil.getValue().isFollowMe()
						&& !TextUtils.isEmpty(messageChat.getFollowUid())) {
						String newFollowIds = conversationDbUtil.getValue().getFollowMsgIds();
						String currentId = messageChat.getMsgKeyOne()+"," + messageChat.getsMsgId2();
						String tempStr = newFollowIds.replace(currentId,"");
						if(TextUtils.isEmpty(tempStr)){
							newFollowIds = tempStr;
							conversationDbUtil.getValue().setFollowMe(false);
							conversationDbUtil.putIsFollowMe();
						}else if(messageChat.getFollowUid().equals(tempStr))
							newFollowIds = tempStr;
						else if(tempStr.startsWith(","))
							newFollowIds = tempStr.substring(1);
						else if(tempStr.endsWith(","))
							newFollowIds = tempStr.substring(0, tempStr.length() - 1);
						else
							newFollowIds = tempStr.replace(",,", ",");
						conversationDbUtil.getValue().setFollowMsgIds(newFollowIds);
						conversationDbUtil.putFollowMsgIds();
				}
				ConversationDBUtil.getInstance().saveBuilder(conversationDbUtil);
			}

			if (isSentInfoChanged) {
				Bundle bundle = new Bundle();
				bundle.putLong("chat_id", from);
				bundle.putInt("chat_type", msgType);
				bundle.putInt("msg_type", messageChat.getContentType());
				bundle.putInt("origin_msg_type", originType);
				bundle.putLong("msg_id_2", msgId2);
				bundle.putLong("base_msg_id", baseMsgId);
				bundle.putString("msg_body", recallMsgBody);
				bundle.putBoolean("is_group_at", isFollow);
				bundle.putString("display_name", messageChat.getDisplayName());
				// is_follow_me is present in the content values only when the follow list became
				// empty and putIsFollowMe ran, so follow_update appears only in that case.
				if (conversationDbUtil.getContentValues().containsKey("is_follow_me")) {
					bundle.putBoolean("follow_update", true);
					bundle.putBoolean("is_follow_me", conversationDbUtil.getValue().isFollowMe());
					bundle.putString("follow_msg_ids", conversationDbUtil.getValue().getFollowMsgIds());
				}
				UIEvent.getInstance().sendBundle(589825, bundle);
				// An @ recall in a group or topic whose scheme is 5 also refreshes the assistant
				// message and sends event 53; topics are looked up with getTopicOrFetch.
				if ((isFollow) && (msgType == 2
						|| msgType == 6)) {
					boolean isAssistantLike = false;
					switch (msgType) {
						case 2: {
							Group group = GroupLogic.getInstance().getGroup(from);
							isAssistantLike = group != null && group.scheme == 5;
							break;
						}
						case 6: {
							Topic topic = TopicLogic.getInstance().getTopicOrFetch(from);
							isAssistantLike = topic != null && topic.scheme == 5;
							break;
						}
						default:
							break;
					}
					if (isAssistantLike) {
						ConversationLogic.getInstance().refreshAssistantMessage();
						UIEvent.getInstance().send(53);
					}
				}
			} else {
				LogUtil.I("MessageLogic",
						"recallMsg::更新AIO失败");
			}
		}
	}

	/**
	 * Content types 2 and 36; recall turns these into 71 instead of 43 when the stored state is 1.
	 */
	private boolean isSpecialType(int type) {
		return type == 2
				|| type == 36;
	}

	/**
	 * Same as isSpecialType but also accepts 71, the type such messages have after a recall.
	 */
	public boolean isSpecialTypeExtended(int type) {
		return type == 2
				|| type == 36
				|| type == 71;
	}

	/**
	 * Looks up a message by server key and chat id in the table for the chat type: 1, 2 and 6 each
	 * have their own table, 7 gives null, and any other type uses the single-chat table.
	 */
	public MessageChat findMessage(long baseMsgId,int msgType,long userId){
		MessageChat messageChat = null;
		switch (msgType) {
			case 1: {
				messageChat = MessageDBUtil.getInstance().getMessage(baseMsgId, userId);
				break;
			}
			case 2: {
				messageChat = GroupMessageDBUtil.getInstance().getMessage(baseMsgId, userId);
				break;
			}
			case 6: {
				messageChat = TopicMessageDBUtil.getInstance().getMessage(baseMsgId, userId);
				break;
			}
			case 7: {
				break;
			}
			default: {
				messageChat = MessageDBUtil.getInstance().getMessage(baseMsgId, userId);
			}
		}
		return messageChat;
	}

	/**
	 * Same table choice as findMessage; type 7 returns state 0 without a query.
	 */
	private int queryMessageState(long baseMsgId,int msgType,long userId){
		int state = 0;
		switch (msgType) {
			case 1: {
				state = MessageDBUtil.getInstance().getMessageState(baseMsgId, userId);
				break;
			}
			case 2: {
				state = GroupMessageDBUtil.getInstance().getMessageState(baseMsgId, userId);
				break;
			}
			case 6: {
				state = TopicMessageDBUtil.getInstance().getMessageState(baseMsgId, userId);
				break;
			}
			case 7: {
				break;
			}
			default: {
				state = MessageDBUtil.getInstance().getMessageState(baseMsgId, userId);
			}
		}
		return state;
	}
	
	/**
	 * Removes the cached media of a recalled message according to its original content type: image
	 * sizes, voice, cloud, sticker, group-share and video files, and types not listed are left
	 * alone. Each helper checks the file stays inside its cache folder before deleting it.
	 */
	private void deleteLocalFilesAfterRecall(MessageChat messageChat) {
		if (null == messageChat) {
			return;
		}
		LogUtil.I("MessageLogic",
				"deleteFileAfterRecall::消息类型->" + messageChat.getContentType());
		switch (messageChat.getContentType()) {
		case 1:
		case 3:
		case 5:
		case 10:
		case 11:
		case 12:
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::删除图片文件");
			deleteImageFiles(messageChat.getDisplayFileName());
			//删除原图
			deleteOriginalImage(messageChat.getLocalPath());
			break;
		case 7:
		case 8:
		case 9:
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::删除语音文件");
			deleteAudioFile(messageChat.getMsgBody());
			break;
		case 16:
		case 17:
		case 22:
			deleteCloudFile(messageChat.getMsgBody());
			break;
		case 30:
		case 31:
		case 32:
			//删除贴纸
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::删除贴纸");
			deleteStickerFile(messageChat.getDisplayFileName());
			break;
		case 37:
		case 38: {
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::删除群文件");
			// If the file-share screen is showing this same message, it is closed when it is on
			// top, before its transfer is cancelled.
			ChatInformation chatInformation = FShareActivity.chatInformation;
			if (null != chatInformation && chatInformation.msgKeyOne == messageChat.getMsgKeyOne()) {
				BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
				if (activity instanceof FShareActivity) {
					activity.finish();
				}
			}
			deleteFShareFile(messageChat.getMsgBody());
			break;
		}
		case 44:
		case 45: {
			// Content types 44 and 45 remove the original video, 46 removes the compressed one;
			// both also remove the two .jpg thumbnails named by videoName and thumbMd5 and post an
			// OnVideoEvent with code 3.
			VideoEntity videoReceived = VideoEntity
					.parseFromXml(messageChat.getMsgBody());
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::删除视频文件");
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::videoReceive->" + videoReceived);
			//删除纯视频
			deleteVideoFile(videoReceived.originalVideoUrl);
			//删除视频快照
			deleteVideoThumbnail(Constant.SMALL_IMAGE_DIR + videoReceived.videoName	+ ".jpg");
			deleteVideoThumbnail(Constant.SMALL_IMAGE_DIR + videoReceived.thumbMd5
					+ ".jpg");
			// The event is keyed by the opposite uid for single chats and by the group id for chat
			// types 2 and 6.
			HiApplication.getInstance().postBusEvent(new OnVideoEvent(
					messageChat.getMsgType() != 2 &&
					messageChat.getMsgType() != 6 ? 
					messageChat.getOppositeUid() : messageChat.getGroupId(),
					messageChat.getMsgId(),
					messageChat.getMsgType(),
					3,
					null));
			
		} break;
		case 46: {
			VideoEntity videoReceived = VideoEntity
					.parseFromXml(messageChat.getMsgBody());
			LogUtil.I("MessageLogic",
					"deleteFileAfterRecall::删除视频文件");
			//删除压缩视频
			deleteVideoFile(videoReceived.compressedVideoUrl);
			//删除视频快照
			deleteVideoThumbnail(Constant.SMALL_IMAGE_DIR + videoReceived.videoName + ".jpg");
			deleteVideoThumbnail(Constant.SMALL_IMAGE_DIR + videoReceived.thumbMd5 + ".jpg");
			HiApplication.getInstance()
					.postBusEvent(
							new OnVideoEvent(
							messageChat.getMsgType() != 2 &&
							messageChat.getMsgType() != 6 ? 
							messageChat.getOppositeUid() : messageChat.getGroupId(),
									messageChat.getMsgId(), messageChat
											.getMsgType(),
									3, null));
		} break;
		default:
			break;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing, and the separator appended
	 * to the base stops "/data/img2/x" from passing for base "/data/img". An IOException returns
	 * false, so the caller skips the delete.
	 */
	private static boolean isWithinDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An empty path only logs; otherwise the file is deleted only if it resolves inside
	 * SMALL_IMAGE_DIR and exists, with every outcome just logged.
	 */
	private void deleteVideoThumbnail(final String path) {
		if (TextUtils.isEmpty(path)) {
			LogUtil.I("MessageLogic",
					"deleteVideoThumbNail::路径为空");
		} else {
			File f = new File(path);
			if (isWithinDir(Constant.SMALL_IMAGE_DIR, f) && f.exists()) {
				boolean delResult = f.delete();
				if (delResult) {
					LogUtil.I("MessageLogic",
							"deleteVideoThumbNail::视频快照文件删除成功:");
				} else {
					LogUtil.I("MessageLogic",
							"deleteVideoThumbNail::视频快照文件删除失败:");
				}
			} else {
				LogUtil.I("MessageLogic",
						"deleteVideoThumbNail::视频快照文件不存在:");
			}
		}
	}
	
	/**
	 * An empty path only logs; a failed delete is logged and not retried.
	 */
	private void deleteVideoFile(final String path) {
		if (TextUtils.isEmpty(path)) {
			LogUtil.I("MessageLogic",
					"deleteVideo::路径为空");
		} else {
			File f = new File(path);
			// only the app's own copies: a received video's download, a sent one's compressed file
			if ((isWithinDir(Constant.DOWNLOAD_DIR, f) || isWithinDir(Constant.VIDEO_DIR, f)) && f.exists()) {
				boolean delResult = f.delete();
				if (delResult) {
					LogUtil.I("MessageLogic",
							"deleteVideo:视频文件删除成功:");
				} else {
					LogUtil.I("MessageLogic",
							"deleteVideo::视频文件删除失败:");
				}
			} else {
				LogUtil.I("MessageLogic",
						"deleteVideo::视频文件不存在:");
			}
		}
	}
	
	/**
	 * The sticker name is joined to gifDir, so a name such as "../x" resolves outside it and fails
	 * the isWithinDir check.
	 */
	private void deleteStickerFile(final String path) {
		if (TextUtils.isEmpty(path)) {
			LogUtil.I("MessageLogic",
					"deleteSticker::路径为空");
		} else {
			String stickerPath = ExpressionHelper.gifDir + path;
			File file = new File(stickerPath);
			if (isWithinDir(ExpressionHelper.gifDir, file) && file.exists()) {
				boolean deleteResult = file.delete();
				if (deleteResult) {
					LogUtil.I("MessageLogic",
							"deleteSticker::gif文件删除成功:");
				} else {
					LogUtil.I("MessageLogic",
							"deleteSticker::gif文件删除失败:");
				}
			} else {
				LogUtil.I("MessageLogic",
						"deleteSticker::gif文件不存在:");
			}
		}
	}
	
	/**
	 * The path is AUDIO_DIR plus md5, a dot and the type, so md5 "ab12" with type "amr" gives
	 * AUDIO_DIR + "ab12.amr". Unparseable info returns without deleting.
	 */
	private void deleteAudioFile(final String audioFileInfo) {
		if (TextUtils.isEmpty(audioFileInfo)) {
			LogUtil.I("MessageLogic",
					"deleteAudioFile::语音文件信息为空");
			return;
		}
		
		AudioObject audioObject = AudioObject.fromXml(audioFileInfo);
		if (audioObject == null) {
			return;
		}
		final String path = Constant.AUDIO_DIR + audioObject.md5 + "." + audioObject.type;
		LogUtil.I("MessageLogic",
				"deleteAudioFile::path->" + path);
		// The playback stop is posted to the main thread only while a recall notification is being
		// applied (normalSync false); op-list recalls skip it.
		if (!normalSync) {
			HiApplication.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (path.equals(AudioPlayer.getInstance().getCurrentPath())) {
						AudioPlayer.getInstance().stopPlayback(false);
					}
				}
			});
		}
		File file = new File(path);
		if (isWithinDir(Constant.AUDIO_DIR, file) && file.exists()) {
			boolean deleteResult = file.delete();
			if (deleteResult) {
				LogUtil.I("MessageLogic",
						"deleteAudioFile::音频文件删除成功:");
			} else {
				LogUtil.I("MessageLogic",
						"deleteAudioFile::音频文件删除失败:");
			}
		} else {
			LogUtil.I("MessageLogic",
					"deleteAudioFile::音频文件不存在:");
		}
	}

	/**
	 * Parses the group-share descriptor from the body and cancels its transfer; an empty body or a
	 * failed parse does nothing.
	 */
	private void stopFileDownload(final String msgBody) {
	    if (TextUtils.isEmpty(msgBody)) {
	        LogUtil.I("MessageLogic",
	                "stopFileDownload::消息为空");
	    } else {
	        FShareFile fShareFile = FShareFile.parseFromXml(msgBody);
	       if (fShareFile != null) {
	           FShareLogic.getInstance().cancelTransaction(fShareFile);
	       }
	    }
	}

	/**
	 * Builds the same path as deleteAudioFile and always posts the stop to the main thread, but it
	 * leaves the file itself in place.
	 */
	private void stopAudioPlayback(final String audioFileInfo) {
		if (TextUtils.isEmpty(audioFileInfo)) {
			LogUtil.I("MESSAGE_DELETE",
					"deleteAudioFile::语音文件信息为空");
			return;
		}

		AudioObject audioObject = AudioObject.fromXml(audioFileInfo);
		if (audioObject == null) {
			return;
		}
		final String path = Constant.AUDIO_DIR + audioObject.md5 + "."
				+ audioObject.type;
		LogUtil.I("MESSAGE_DELETE",
				"deleteAudioFile::path->" + path);
		HiApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (path.equals(AudioPlayer.getInstance().getCurrentPath())) {
					AudioPlayer.getInstance().stopPlayback(false);
				}
			}
		});
	}

	/**
	 * The argument is the message's local path value joined to ORIGIN_IMAGE_DIR, and it is deleted
	 * only when it stays inside that folder.
	 */
	private void deleteOriginalImage(final String displayName) {
		if (TextUtils.isEmpty(displayName)) {
			LogUtil.I("MessageLogic",
					"deleteXLargeImage::文件路径为空");
		} else {
			String xLargeFilePath = Constant.ORIGIN_IMAGE_DIR + displayName;
			File xLargeFile = new File(xLargeFilePath);
			if (isWithinDir(Constant.ORIGIN_IMAGE_DIR, xLargeFile) && xLargeFile.exists()) {
				boolean deleteResult = xLargeFile.delete();
				if (deleteResult) {
					LogUtil.I("MessageLogic",
							"deleteXLargeImage::原图文件删除成功:");
				} else {
					LogUtil.I("MessageLogic",
							"deleteXLargeImage::原图件删除失败:");
				}
			} else {
				LogUtil.I("MessageLogic",
						"deleteXLargeImage::原图文件不存在:");
			}
		}
	}

	/**
	 * The same display name is tried in the large and small image folders, and each check is
	 * separate, so a missing large file does not stop the small one from being removed.
	 */
	private void deleteImageFiles(final String displayName) {
		if (TextUtils.isEmpty(displayName)) {
			LogUtil.I("MessageLogic",
					"deleteImage::文件路径为空");
		} else {
			String largeFilePath = Constant.LARGE_IMAGE_DIR + displayName;
			String smallFilePath = Constant.SMALL_IMAGE_DIR + displayName;
			File largeFile = new File(largeFilePath);
			File smallFile = new File(smallFilePath);
			if (isWithinDir(Constant.LARGE_IMAGE_DIR, largeFile) && largeFile.exists()) {
				boolean deleteResult = largeFile.delete();
				if (deleteResult) {
					LogUtil.I("MessageLogic",
							"deleteImage::大文件删除成功:");
				} else {
					LogUtil.I("MessageLogic",
							"deleteImage::大文件删除失败:");
				}
			} else {
				LogUtil.I("MessageLogic",
						"deleteImage::大文件不存在:");
			}
			if (isWithinDir(Constant.SMALL_IMAGE_DIR, smallFile) && smallFile.exists()) {
				boolean deleteResult = smallFile.delete();
				if (deleteResult) {
					LogUtil.I("MessageLogic",
							"deleteImage::小文件删除成功:");
				} else {
					LogUtil.I("MessageLogic",
							"deleteImage::小文件删除失败:");
				}
			} else {
				LogUtil.I("MessageLogic",
						"deleteImage::小文件不存在:");
			}
		}
	}
	
	/**
	 * Cancels the group-share file's processing through FShareLogic; no local file is removed
	 * here.
	 */
	private void deleteFShareFile(String msgBody) {
		if (TextUtils.isEmpty(msgBody)) {
			LogUtil.I("MessageLogic",
					"deleteFShareFile::消息为空");
		} else {
			FShareFile fShareFile = FShareFile.parseFromXml(msgBody);
			if (null != fShareFile) {
				FShareLogic.getInstance().cancelProcessingFile(fShareFile);
			}
		}
	}
	
	/**
	 * Resolves the cloud file's local copy through LocalFileResolver and deletes the fileLocal
	 * path when it exists; a failed parse or empty path does nothing.
	 */
	private void deleteCloudFile(final String msgBody) {
		if (TextUtils.isEmpty(msgBody)) {
			LogUtil.I("MessageLogic",
					"deleteCloudFile::路径为空");
		} else {
			CloudFile cloudFile = CloudFile.parse(msgBody);
			if (cloudFile != null) {
				cloudFile = LocalFileResolver.getInstance().resolveLocalFile(cloudFile);
			}
			if (cloudFile != null) {
				String path = cloudFile.fileLocal;
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file.exists()) {
						boolean deleteResult = file.delete();
						if (deleteResult) {
							LogUtil.I("MessageLogic",
									"deleteCloudFile::云文件删除成功:");
						} else {
							LogUtil.I("MessageLogic",
									"deleteCloudFile::云文件删除失败:");
						}
					} else {
						LogUtil.I("MessageLogic",
								"deleteCloudFile::云文件不存在:");
					}
				}
			}
		}
	}

	/**
	 * 根据消息删除消息
	 * @param deleteList
	 * @return true if successful
	 */
	public boolean deleteMsgs(List<ChatInformation> deleteList) {
		// A null or empty list returns true without events. Each entry's media is stopped first,
		// and then all ids go to the table chosen by the last non-null entry's type, so the list
		// should hold a single chat type. If every entry is null, the result is false and the
		// event carries a null id list.
		if (deleteList == null || deleteList.size() == 0) {
			return true;
		}
		LogUtil.I("MESSAGE_DELETE",
				"deleteMsg::要删除的消息个数:" + deleteList.size());
		boolean deleteResult = false;
		
		List<Long> deleteIds = null;
		List<Long> delUserIds = null;
		
		int msgType = -1;
		long userId = -1;
		for (int i = 0; i < deleteList.size(); ++i) {
			ChatInformation chatInformation = deleteList.get(i);
			if (chatInformation == null){
				continue;
			}
			// Playback and downloads are stopped while the row still exists, because
			// stopMediaBeforeDelete reads the stored row.
			stopMediaBeforeDelete(chatInformation);
			
			if (deleteIds == null) {
				deleteIds = new ArrayList<Long>(deleteList.size());
			}
			if (delUserIds == null) {
				delUserIds = new ArrayList<Long>(deleteList.size());
			}
			deleteIds.add(chatInformation.msgKeyOne);
			delUserIds.add(chatInformation.getChatId());
			msgType = chatInformation.msgType;
			userId = chatInformation.getChatId();
		}
		
		switch (msgType) {
			case 4:
			case 1:
				deleteResult = MessageDBUtil.getInstance().deleteMessages(deleteIds, delUserIds);
				break;
			case 2: 
				deleteResult = GroupMessageDBUtil.getInstance().deleteMessages(deleteIds, delUserIds);
				break;
			case 6:
				deleteResult = TopicMessageDBUtil.getInstance().deleteMessages(deleteIds, delUserIds);
				break;
			case 7:
			default:
				deleteResult = false;
				break;
		}
		LogUtil.I("MESSAGE_DELETE",	"deleteMsg::删除结果deleteResult->" + deleteResult);
		// Event 65617 carries the deleted server keys and the chat from the last entry, and only
		// that chat's recent conversation is refreshed.
		Bundle bundle = new Bundle();
		bundle.putLong("chat_id", userId);
		bundle.putInt("chat_type", msgType);
		UIEvent.getInstance().dispatch(65617,
				0, 0, deleteIds, bundle);
		RecentConversationLogic.getInstance().processRefreshConversation(userId, msgType);
		return deleteResult;
	}
	
	/**
	 * Stops playback for voice content types 7 to 9; for group-share types 37 and 38 it closes the
	 * file-share screen if it is on top and cancels the transfer.
	 */
	private void stopMediaBeforeDelete(ChatInformation chatInfo){
		LogUtil.I("MESSAGE_DELETE", "MessageLogic::dealMultiMediaMsg");
		if (null != chatInfo) {
			MessageChat messageChat = findMessage(chatInfo.msgKeyOne, chatInfo.msgType, chatInfo.getChatId());
			if (null != messageChat) {
				switch (messageChat.getContentType()) {
				case 7:
				case 8:
				case 9:
					LogUtil.I("MESSAGE_DELETE",
							"dealMultiMediaMsg::停止正在播放的语音文件");
					stopAudioPlayback(messageChat.getMsgBody());
					break;
				case 37:
				case 38:
					LogUtil.I("MESSAGE_DELETE", "dealMultiMediaMsg::停止文件下载");
					if (chatInfo.msgKeyOne == messageChat.getMsgKeyOne()) {
						BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
						if (activity instanceof FShareActivity) {
							activity.finish();
						}
					}
					stopFileDownload(messageChat.getMsgBody());
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Splits entries into single (1 and 4), group (2) and topic (6) batches and skips type 7 and
	 * unknown types. Each chat id is refreshed once per entry, and event 589827 follows even after
	 * a failure.
	 */
	public boolean deleteMsgsByOpList(List<ChatInformation> deleteList, long logId) {
		if (deleteList == null || deleteList.size() == 0) {
			LogUtil.w("MESSAGE_DELETE",
					"deleteMsgByOpList::delete list is null. " + logId);
			return true;
		}
		LogUtil.I("MESSAGE_DELETE",
				"deleteMsgByOpList::批量删除消息数量:"+ deleteList.size() + "|" + logId);
		
		boolean deleteResult = false;
		
		List<Long> deleteIds1 = null;
		List<Long> delUserIds1 = null;
		
		List<Long> deleteIds2 = null;
		List<Long> delUserIds2 = null;

		List<Long> deleteIds3 = null;
		List<Long> delUserIds3 = null;

		//批量删除
		for (ChatInformation temp: deleteList) {
			if (temp == null) {
				continue;
			}
			long msgKeyOne = temp.getMsgKeyOne();
			int msgType = temp.getMsgType();
			long oppositeUid = temp.getChatId();
			switch(msgType) {
			case 1:
			case 4: {
				if (deleteIds1 == null) {
					deleteIds1 = new ArrayList<Long>();
				}
				if (delUserIds1 == null) {
					delUserIds1 = new ArrayList<Long>();
				}
				delUserIds1.add(oppositeUid);
				deleteIds1.add(msgKeyOne);
				break;
			}
			case 2: {
				if (deleteIds2 == null) {
					deleteIds2 = new ArrayList<Long>();
				}
				if (delUserIds2 == null) {
					delUserIds2 = new ArrayList<Long>();
				}
				
				delUserIds2.add(oppositeUid);
				deleteIds2.add(msgKeyOne);
				break;
			}
			case 6: {
				if (deleteIds3 == null) {
					deleteIds3 = new ArrayList<Long>();
				}
				if (delUserIds3 == null) {
					delUserIds3 = new ArrayList<Long>();
				}
				
				delUserIds3.add(oppositeUid);
				deleteIds3.add(msgKeyOne);
				break;
			}
			case 7:
			default: {
				break;
			}
			}
		}
		
		// The group result is assigned outright, the topic result is combined with &=, and the
		// single-chat step uses &&, so after an earlier failure the single-chat rows are not
		// deleted.
		deleteResult = true;
		if (deleteIds2 != null && deleteIds2.size() != 0) {
			deleteResult = GroupMessageDBUtil.getInstance().deleteMessages(deleteIds2, delUserIds2);
			for (int i = 0; i < delUserIds2.size(); i ++) {
				RecentConversationLogic.getInstance().processRefreshConversation(delUserIds2.get(i), 2);
			}
		}
		LogUtil.I("MESSAGE_DELETE",
				"deleteMsgByOpList::批量删除 --1-- deleteResult->" + deleteResult);
		if (deleteIds3 != null && deleteIds3.size() != 0) {
			deleteResult &= TopicMessageDBUtil.getInstance().deleteMessages(deleteIds3, delUserIds3);
			for (int i = 0; i < delUserIds3.size(); i ++) {
				RecentConversationLogic.getInstance().processRefreshConversation(delUserIds3.get(i), 6);
			}
		}
		LogUtil.I("MESSAGE_DELETE", "deleteMsgByOpList::批量删除 --2-- deleteResult->" + deleteResult);
		
		if (deleteIds1 != null && deleteIds1.size() != 0) {
			deleteResult = deleteResult 
					&& MessageDBUtil.getInstance().deleteMessages(deleteIds1, delUserIds1);
			for (int i = 0; i < delUserIds1.size(); i ++) {
				RecentConversationLogic.getInstance().processRefreshConversation(delUserIds1.get(i), 1);
			}
		}
		LogUtil.I("MESSAGE_DELETE", "deleteMsgByOpList::批量删除 --3-- deleteResult->" + deleteResult);
		UIEvent.getInstance().send(589827);
		return deleteResult;
	}
	
	/**
	 * Unlike the recall query there is no -1 handling: a missing delete timestamp reads as 0, and
	 * nothing is sent while disconnected.
	 */
	void requestDeleteOpList(int nextSeq, long logId) {
		if (NetworkUtil.isConnected()) {
			long lastTimestamp = PreferenceUtil.getUserLongForUser("msg_delete_timestamp", 0L);
			ProtocolCommand query = new QueryOpListCommand(3, lastTimestamp, 200, nextSeq);
			query.setLogId(logId);
			pendingOpSeqs.add(query.seq);
			NetManager.getInstance().send(query);
			LogUtil.I("MESSAGE_DELETE", "getOpList::发送离线期间的消息删除请求R包: " + logId);
		}
	}
	
	/**
	 * Same flow as requestRecallList for key 15, closing stageGroup when no refresh is needed.
	 */
	public void requestDeletedMsgList(long logId) {
		LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, "[START]begin get deleted msg list " + logId);
		boolean isRequested = CacheManager.getInstance().needRefreshCache(15, getDeleteListRefresher(logId), 
				ServerTimeLogic.getInstance().getServerTime());
		if (!isRequested) {
			LoginLogger.log(LoginLogger.LogTypeEnum.getMsgDeletedList, "[END]end " + logId);
			LoginLogger.stageGroup = true;
			LoginLogger.endLogin(logId);
		}
	}
	
	/**
	 * Reuses one refresher and overwrites its logId on each call.
	 */
	private DeleteListRefresher getDeleteListRefresher(long logId) {
		if (deleteListRefresher ==  null) {
			deleteListRefresher = new DeleteListRefresher();
		}
		deleteListRefresher.setLogId(logId);
		return deleteListRefresher;
	}

	/**
	 * Entries for which isStickerMsg and isNotSpecialDisplay both hold are deleted locally and
	 * removed from the given list in place; that same list object is returned.
	 */
	public List<ChatInformation> removeLocalVoipMsgs(List<ChatInformation> list) {
		LogUtil.I("MESSAGE_DELETE",
				"deleteVoipMsgInLocal");
		List<ChatInformation> localVoipMsgs = new ArrayList<ChatInformation>();
		
		for (int i = 0; i < list.size(); i ++) {
			ChatInformation info = list.get(i);
			if (info == null) {
				continue;
			}
			if (info.isStickerMsg() && info.isNotSpecialDisplay()) {
				LogUtil.I("MESSAGE_DELETE",
						"deleteVoipMsgInLocal::发现一个本地VOIP消息");
				localVoipMsgs.add(info);
			}
		}
		
		if (localVoipMsgs.size() != 0) {
			//删除本地voip消息
			deleteMsgs(localVoipMsgs);
			CollectionUtil.removeAllOf(list, localVoipMsgs);
		}
		return list;
	}
	
	/**
	 * Entries for which isInOutLocal and isSendDone both hold are deleted locally and removed from
	 * the list in place, so only the rest need a server request.
	 */
	public List<ChatInformation> removeLocalMsgs(List<ChatInformation> list) {
		List<ChatInformation> localMsgs = new ArrayList<ChatInformation>();
		
		for (int i = 0; i < list.size(); i ++) {
			ChatInformation info = list.get(i);
			if (info == null) {
				continue;
			}
			if (info.isInOutLocal() && info.isSendDone()) {
				localMsgs.add(info);
			}
		}
		
		if (localMsgs.size() != 0) {
			//删除本地消息
			deleteMsgs(localMsgs);
			CollectionUtil.removeAllOf(list, localMsgs);
		}
		return list;
	}



	/**
	 * 发送消息删除包
	 * @param chatInformation 删除消息
	 * @return 发送是否成功
	 */
	public boolean deleteSingleMsg(ChatInformation chatInformation) {
		// Returns false without sending when offline or when given null, dismissing progress in
		// both cases. When every entry is deleted locally, the result is true right away;
		// otherwise progress stays up until the answer or timeout.
		if (!checkNetworkOnline()) {
			ProgressDialogUtil.dismissProgressDialog();
			return false;
		}
		
		if (chatInformation == null) {
			ProgressDialogUtil.dismissProgressDialog();
			return false;
		}
		
		MessageChat messageChatFromDB = getInstance().findMessageInDb(chatInformation.msgId, chatInformation.msgType);
		
		if (chatInformation.to == 0 && messageChatFromDB != null) {
			if (chatInformation.msgType == 1) {
				chatInformation.to = messageChatFromDB.getOppositeUid();
			} else {
				chatInformation.to = messageChatFromDB.getGroupId();
			}
		}
		
		if (null != messageChatFromDB) {
			// msgKey2 is always replaced by the stored value; a mismatch is only logged.
			if (chatInformation.msgKey2 != messageChatFromDB.getsMsgId2()) {
				LogUtil.I("MESSAGE_DELETE", "出现了msgid2错误的问题 chatInformation->" 
						+ chatInformation);
				LogUtil.I("MESSAGE_DELETE", "出现了msgid2错误的问题 messageChatFromDB->" 
						+ messageChatFromDB);
			}
			chatInformation.msgKey2 = messageChatFromDB.getsMsgId2();
		}
		
		if (messageChatFromDB != null && chatInformation.getMsgKeyOne() == 0) {
			chatInformation.setMsgKeyOne(messageChatFromDB.getMsgKeyOne());
		}
		
		// The single message is wrapped in a list so it can go through the same local-only filters
		// as a batch.
		List<ChatInformation> deleteList = new ArrayList<ChatInformation>();
		deleteList.add(chatInformation);
		boolean result = false;
	    
	    //移除本地VOIP消息
	    deleteList = removeLocalVoipMsgs(deleteList);
	    //删除在本地完成的消息
	    deleteList = removeLocalMsgs(deleteList);
	    //删完了说明都不需要发包
	    if (deleteList.size() == 0) {
			//消息都在本地删除成功了
			LogUtil.I("MESSAGE_DELETE", "消息都在本地删除成功了");
			ProgressDialogUtil.dismissProgressDialog();
			result = true;
		} else {
	        // The seq is flagged for timeout handling and kept in deleteSeqs so the answer's
	        // toasts and partial deletes are applied; the add result, true for an ArrayList, is
	        // returned.
	        int seq = NetManager.getInstance().dispatchCommand(new MsgDeleteCommand(deleteList), this);
			LogUtil.I("MESSAGE_DELETE",
					"sendDeleteMsg::发送消息删除R包::seq:" + seq);
			sentSeqFlags.put(seq, true);
			//保存seq
			result = deleteSeqs.add(seq);
		}
		return result;
	}
	
	/**
	 * Filters the current batch selection through the same local-only steps and sends one delete
	 * command for what remains; with no selection it dismisses progress and returns false.
	 */
	public boolean sendBatchDeleteMsg() {
		LogUtil.I("MESSAGE_DELETE",
				"sendBatchDeleteMsg::发送批量消息删除R包");
		if (!checkNetworkOnline()) {
			ProgressDialogUtil.dismissProgressDialog();
			return false;
		}
		

		if (batchSelectState == null
				|| batchSelectState.getSelectedMessages().size() == 0) {
			//没有需要删除的消息
			ProgressDialogUtil.dismissProgressDialog();
			return false;
		}
		
		boolean isSentSuccess = false;
		List<ChatInformation> deleteList = 
				batchSelectState.getSelectedMessages();
	    
	    //移除本地VOIP消息
	    deleteList = removeLocalVoipMsgs(deleteList);
	    //删除在本地完成的消息
	    deleteList = removeLocalMsgs(deleteList);
	    //删完了说明都不需要发包
		if (deleteList.size() == 0) {
			//消息都在本地删除成功了
			LogUtil.I("MESSAGE_DELETE",
					"消息都在本地删除成功了");
			ProgressDialogUtil.dismissProgressDialog();
			isSentSuccess = true;
		} else {
			int seq = NetManager.getInstance().dispatchCommand(new MsgDeleteCommand(deleteList), this);
			sentSeqFlags.put(seq, true);
			//保存seq
			isSentSuccess = deleteSeqs.add(seq);
		}
		return isSentSuccess;
	}
	
	/**
	 * Sends the list as given, without null, empty or local-only filtering; only the network check
	 * applies.
	 */
	public boolean sendBatchDeleteMsgRaw(List<ChatInformation> list) {
		LogUtil.I("MESSAGE_DELETE",
				"sendBatchDeleteMsg::发送批量消息删除R包2");
		if (!checkNetworkOnline()) {
			ProgressDialogUtil.dismissProgressDialog();
			return false;
		}
		
		boolean isSentSuccess = false;
		
	    int seq = NetManager.getInstance().dispatchCommand(new MsgDeleteCommand(list), this);
		sentSeqFlags.put(seq, true);
		//保存seq
		isSentSuccess = deleteSeqs.add(seq);
		return isSentSuccess;
	}
	
	/**
	 * Expects startBatchSelect or addBatchSelectMsg to have created the selection first.
	 */
	public List<ChatInformation> getBatchSelectedMsgs(){
		return batchSelectState.getSelectedMessages();
	}
	
	/**
	 * Returns false for null or when canSelectMore refuses. Before adding, it fills the target,
	 * msgKey2 and msgKeyOne from the stored row, just as deleteSingleMsg does.
	 */
	public boolean addBatchSelectMsg(ChatInformation chatInformation) {
		boolean result = false;
		if (chatInformation == null){
			LogUtil.e("MESSAGE_SELECT",
					"addBatchSelectMsg null param");
			return result;
		} else {
			LogUtil.I("MESSAGE_SELECT",
					"addBatchSelectMsg::chatInformation.msgKeyOne->" + 
							chatInformation.msgKeyOne + "  displayMsgType-> " 
							+ chatInformation.displayMsgType 
							+ " displayMsg->" + chatInformation.displayMsg);
		}
		if (batchSelectState == null) {
			batchSelectState = new MsgBatchSelectInfo();
		}
		boolean canAdd = batchSelectState.canSelectMore();
		if (canAdd) {
			MessageChat messageChatFromDB = getInstance().findMessageInDb(chatInformation.msgId, chatInformation.msgType);
			if (chatInformation.to == 0 && messageChatFromDB != null) {
				if (chatInformation.msgType == 1) {
					chatInformation.to = messageChatFromDB.getOppositeUid();
				} else {
					chatInformation.to = messageChatFromDB.getGroupId();
				}
			}
			if (null != messageChatFromDB) {
				if (chatInformation.msgKey2 != messageChatFromDB.getsMsgId2()) {
					LogUtil.I("MESSAGE_SELECT", "出现了msgid2错误的问题 chatInformation->" 
							+ chatInformation);
					LogUtil.I("MESSAGE_SELECT", "出现了msgid2错误的问题 messageChatFromDB->" 
							+ messageChatFromDB);
				}
				chatInformation.msgKey2 = messageChatFromDB.getsMsgId2();
			}
			
			if (messageChatFromDB != null && chatInformation.getMsgKeyOne() == 0) {
				chatInformation.setMsgKeyOne(messageChatFromDB.getMsgKeyOne());
			}
			result = batchSelectState.addSelected(chatInformation);
		}
		return result;
	}
	
	/**
	 * True when there is no selection object, no list, or an empty list.
	 */
	public boolean isBatchSelectEmpty(){
		return batchSelectState == null
				|| batchSelectState.getSelectedMessages() == null
				|| batchSelectState.getSelectedMessages().size() == 0;
	}
	
	/**
	 * Expects a selection to exist; the null check only decides whether to log.
	 */
	public boolean removeBatchSelectMsg(ChatInformation chatInformation) {
		if (chatInformation != null) {
				LogUtil.I("MESSAGE_SELECT",
						"removeBatchSelectMsg::chatInformation.msgKeyOne->" + 
								chatInformation.msgKeyOne + "displayMsgType-> " 
								+ chatInformation.displayMsgType 
								+ " displayMsg->" + chatInformation.displayMsg);
		}
		return batchSelectState.removeSelected(chatInformation);
	}
	
	/**
	 * Discards any earlier selection, records the long-clicked message, then adds it through the
	 * normal path with its cap and field filling.
	 */
	public boolean startBatchSelect(ChatInformation chatInformation) {
		batchSelectState = new MsgBatchSelectInfo();
		batchSelectState.setLongClickedMsg(chatInformation);
		return addBatchSelectMsg(chatInformation);
	}
	
	/**
	 * Checks membership by local msgId in the selection's id set; with no selection, the result is
	 * false.
	 */
	public boolean isBatchSelected(ChatInformation chatInformation) {
		boolean result = (batchSelectState != null)
				&& batchSelectState.getSelectedMessageIds().contains(chatInformation.getMsgId());
		return result;
	}
	
	/**
	 * Needs both a connected network and the application's online state, and shows the network
	 * toast when either is missing.
	 */
	private boolean checkNetworkOnline() {
		boolean result = true;
		boolean networkAvail = HiApplication.isOnline();
		if (!NetworkUtil.isConnected() 
				|| !networkAvail) {
			CommonUtils.showToast(R.string.recall_network_error);
			result = false;
		}
		return result;
	}

	/**
	 * Splits conversations into single (1), group (2) and topic (6) batches; type 4 is not handled
	 * here. Later batches are skipped through && once one fails, and event 589828 is sent only on
	 * full success.
	 */
	public boolean clearConversationsByOpList(List<Conversation> conversations) {
		if (conversations == null || conversations.size() == 0) {
			LogUtil.I("MESSAGE_DELETE",
					"clearConversationsByOpList::清空会话 conversations->" + conversations);
			return true;
		}
		LogUtil.I("MESSAGE_DELETE",
				"clearConversationsByOpList::清空会话 conversations.size()->" + conversations.size());
		
		boolean deleteResult = false;
		
		List<Long> deleteIds1 = null;
		List<Long> delUserIds1 = null;
		
		List<Long> deleteIds2 = null;
		List<Long> delUserIds2 = null;

		List<Long> deleteIds3 = null;
		List<Long> delUserIds3 = null;
		
		//批量删除
		for (Conversation temp: conversations) {
			if (temp == null) {
				continue;
			}
			long msgKeyOne = temp.getMsgKeyOne();
			int msgType = temp.getMsgType();
			long oppositeUid = temp.getOppositeUid();
			switch(msgType) {
			case 1: {
				if (deleteIds1 == null) {
					deleteIds1 = new ArrayList<Long>();
				}
				if (delUserIds1 == null) {
					delUserIds1 = new ArrayList<Long>();
				}
				delUserIds1.add(oppositeUid);
				deleteIds1.add(msgKeyOne);
				break;
			}
			case 2: {
				if (deleteIds2 == null) {
					deleteIds2 = new ArrayList<Long>();
				}
				if (delUserIds2 == null) {
					delUserIds2 = new ArrayList<Long>();
				}
				
				delUserIds2.add(oppositeUid);
				deleteIds2.add(msgKeyOne);
				break;
			}
			case 6: {
				if (deleteIds3 == null) {
					deleteIds3 = new ArrayList<Long>();
				}
				if (delUserIds3 == null) {
					delUserIds3 = new ArrayList<Long>();
				}
				
				delUserIds3.add(oppositeUid);
				deleteIds3.add(msgKeyOne);
				break;
			}
			default: {
				break;
			}
			}
		}
		
		deleteResult = true;
		if (deleteIds2 != null && deleteIds2.size() != 0) {
			// Each clear passes the conversation's msgKeyOne next to its chat id, and every chat
			// id is then refreshed in the recent list.
			deleteResult = GroupMessageDBUtil.getInstance().clearMessages(deleteIds2, delUserIds2);
			for (int i = 0; i < delUserIds2.size(); i ++) {
				RecentConversationLogic.getInstance().processRefreshConversation(delUserIds2.get(i), 2);
			}
			LogUtil.I("MESSAGE_DELETE",
					"clearConversationsByOpList::清空会话 --GROUP-- deleteResult->" + deleteResult);
		}
		if (deleteIds3 != null && deleteIds3.size() != 0) {
			deleteResult = deleteResult 
					&& TopicMessageDBUtil.getInstance().clearMessages(deleteIds3, delUserIds3);
			for (int i = 0; i < delUserIds3.size(); i ++) {
				RecentConversationLogic.getInstance().processRefreshConversation(delUserIds3.get(i), 6);
			}
			LogUtil.I("MESSAGE_DELETE",
					"clearConversationsByOpList::清空会话 --TOPIC-- deleteResult->" + deleteResult);
		}
		if (deleteIds1 != null && deleteIds1.size() != 0) {
			deleteResult = deleteResult 
					&& MessageDBUtil.getInstance().clearMessages(deleteIds1, delUserIds1);
			for (int i = 0; i < delUserIds1.size(); i ++) {
				RecentConversationLogic.getInstance().processRefreshConversation(delUserIds1.get(i), 1);
			}
			LogUtil.I("MESSAGE_DELETE",
					"clearConversationsByOpList::清空会话 --DOUBLE-- deleteResult->" + deleteResult);
		}
		if (deleteResult) {
			UIEvent.getInstance().send(589828);
		}
		return deleteResult;
	}
	
	/**
	 * 发送清空会话的包
	 * @return true if ok.
	 */
	public boolean sendClearConversationCommand(Conversation conversation) {
		// The seq is flagged for the weak-network toast on timeout and kept in deleteSeqs so the
		// ConvDeleteResponse branch acts on it.
		if (conversation == null) {
			ProgressDialogUtil.dismissProgressDialog();
			return false;
		}
		
		int seq = NetManager.getInstance().dispatchCommand(new ContactDeleteCommand(conversation), this);
		LogUtil.I("MESSAGE_DELETE",
				"sendClearConversationCommand::发送清空会话R包::seq:" + seq);
		sentSeqFlags.put(seq, true);
		//保存seq
		return deleteSeqs.add(seq);
	}
	
	/**
	 * The clear carries the newest stored message key (-1 when the chat is empty). When offline it
	 * dismisses progress and returns true without sending.
	 */
	public boolean clearConversation(int oppositeType, long oppositeId) {
		final long msgKeyOne = getLastMsgKeyOne(oppositeType, oppositeId);
		LogUtil.I("MESSAGE_DELETE",
				"sendClearConversationCommand:: type->" + oppositeType
				+ " id->" + oppositeId + "msgKeyOne->" + msgKeyOne);
		Conversation convItem = new Conversation();
		convItem.setMsgType(oppositeType);
		convItem.setOppositeUid(oppositeId);
		convItem.setMsgKeyOne(msgKeyOne);
		if (!checkNetworkOnline()) {
			ProgressDialogUtil.dismissProgressDialog();
			return true;
		}
		
		return sendClearConversationCommand(convItem);
	}
	
	/**
	 * Logs the list and then clears it exactly as an op-list clear would.
	 */
	private boolean clearConversations(List<Conversation> conversations) {
		LogUtil.I("MESSAGE_DELETE",
				"clearConversations::conversations " + conversations);
		return clearConversationsByOpList(conversations);
	}
	
	/**
	 * -1 when the chat has no stored message.
	 */
	public long getLastMsgKeyOne(int oppositeType, long oppositeId) {
		MessageChat last = getLastMessage(oppositeType, oppositeId);
		return last != null ? last.getMsgKeyOne() : -1;
	}

	/**
	 * The chat's newest stored message; null when it has none (always for a public account).
	 */
	public MessageChat getLastMessage(int oppositeType, long oppositeId) {
		LogUtil.I("MessageLogic",
				"getLastMsgKeyOne:: ");
		List<MessageChat> list = null;
		switch (oppositeType) {
			case 2:
				list = GroupMessageDBUtil.getInstance().getLastMessages(
						oppositeId, oppositeType);
				break;
			case 6: {
				list = TopicMessageDBUtil.getInstance().getLastMessages(
						oppositeId);
				break;
			}
			case 7: {
				break;
			}
			default:
				list= MessageDBUtil.getInstance()
						.getLastMessages(oppositeId, oppositeType);
		}
		
		// Only the first element of the returned list is used.
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Sets active to true; setInactive sets it back to false.
	 */
	public void setActive() {
		active = true;
	}

	public void setInactive() {
		active = false;
	}


	/**
	 * Returns false and sends nothing while disconnected; a missing receipt timestamp reads as 0.
	 * Returns the result of registering the seq in pendingOpSeqs.
	 */
	public boolean requestReceiptOpList(int nextSeq, long logId) {
		if (!NetworkUtil.isConnected()) {
			return false;
		}
		
		LogUtil.I("MessageLogic", "RECEIPT::getOpList::发送离线期间的回执消息请求R包 " + logId);
		long lastTimestamp = PreferenceUtil.getUserLongForUser("msg_receipt_timestamp", 0L);
		ProtocolCommand query = new QueryOpListCommand(2, lastTimestamp, 200, nextSeq);
		query.setLogId(logId);
		NetManager.getInstance().send(query);
		return pendingOpSeqs.add(query.seq);
	}

	/**
	 * Reuses one refresher and assigns its logId field directly.
	 */
	private ReceiptListRefresher getReceiptListRefresher(long logId) {
		if (receiptListRefresher ==  null) {
			receiptListRefresher = new ReceiptListRefresher();
		}
		receiptListRefresher.logId = logId;
		return receiptListRefresher;
	}

	/**
	 * @param logId 用于追踪接口超时
	 */
	public void requestReceiptList(long logId) {
		// Same flow as requestRecallList for key 12, closing stageTopic when no refresh is needed.
		LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, "[START]begin get receipt msg list " + logId);
		boolean isRequested = CacheManager.getInstance().needRefreshCache(12,
				getReceiptListRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
		if (!isRequested) {
			LoginLogger.log(LoginLogger.LogTypeEnum.getMsgReceiptList, "[END]end get receipt msg list " + logId);
			LoginLogger.stageTopic = true;
			LoginLogger.endLogin(logId);
		}
	}

	/**
	 * A null or empty list returns true. Null entries are skipped; each other notify is inserted
	 * as a receipt message and updates the sender's rows. &= keeps the loop going after a failure,
	 * and the result is false if any insert was rejected.
	 */
	public boolean applyReceiptOpList(List<MsgReceiptReadNotify> opList, long logId) {
		if (opList == null || opList.size() == 0) {
			LogUtil.w("MessageLogic",
					"RECEIPT::updateReceiptMsgByOpList:list is null. " + logId);
			return true;
		}
		
		LogUtil.I("MessageLogic",
				"RECEIPT::updateReceiptMsgByOpList::size: "
				+ opList.size() + "|" + logId);
		boolean updateResult = true;
		for (final MsgReceiptReadNotify notify : opList) {
			if (notify == null) {
				continue;
			}
			
			updateResult &= processReadNotify(notify, true);
			
			//更新消息的已读人数或者数据库状态
			updateReadedCountForSenderNotify(notify);
		}
		return updateResult;
	}



	/**
	 * Same network check and toast as canSendMessage, but an unsent message fails silently.
	 */
	public boolean canResendReceipt(ChatInformation chatInformation) {
		if (!NetworkUtil.isConnected() || !HiApplication.isOnline()) {
			CommonUtils.showToast(R.string.recall_network_error);
			return false;
		}
		if (chatInformation.getSentStatus() != 1) {
			return false;
		}
		return true;
		
	}

	/**
	 * The status write of -3 runs on a pool thread and sends 131104 only if the row changed, while
	 * the ack itself is sent at once on the caller's thread.
	 */
	public boolean resendReceiptAck(final ChatInformation chatInformation) {
		LogUtil.I("MessageLogic",
				"RECEIPT::reSendReceiptMsgReadAckR:: chatInformation->" + chatInformation);
		if (chatInformation == null) {
			return false;
		}
		ThreadPoolManager.getInstance().addTask(new Runnable(){
			@Override
			public void run() {
				long msgId = chatInformation.getMsgId();
				Bundle bundle = new Bundle();
				bundle.putLong("chat_id", chatInformation.getChatId());
				bundle.putInt("chat_type", chatInformation.getMsgType());
				bundle.putLong("_id", msgId);
				bundle.putLong("base_msg_id", chatInformation.msgKeyOne);
				bundle.putInt("sent_status", -3);
				boolean updateResult =  updateReceiptMsg(chatInformation.msgType, msgId, 
						"sent_status", String.valueOf(-3));
				if (updateResult) {
					UIEvent.getInstance().sendBundle(131104, bundle);
				}
			}});

		return sendReceiptAck(chatInformation);
	}

	/**
	 * roomId is the user's own imid for a single chat (type 1) and the chat room id otherwise. A
	 * repeated ack returns true without sending; otherwise the seq is mapped to id, key, chat info
	 * and type for the reply, and flagged so that a timeout marks it -4.
	 */
	public boolean sendReceiptAck(ChatInformation chatInformation) {
		LogUtil.I("MessageLogic",
				"RECEIPT:: sendReceiptMsgReadAck:: chatInformation->" + chatInformation);
		
		if (chatInformation == null) {
			return false;
		}
		boolean sentResult = false;
		long msgSent = chatInformation.msgType == 1
				? AccountUtil.getInstance().getNowUser().imid : chatInformation.chatRoomId;
		MessageRef msgReceipt = new MessageRef();
		msgReceipt.from = chatInformation.oppositeUid;
		msgReceipt.roomId = msgSent;
		msgReceipt.sessionId = chatInformation.msgKey2;
		msgReceipt.type = chatInformation.msgType;
		msgReceipt.msgId = chatInformation.getMsgKeyOne();
		
		if (ackSentList.contains(msgReceipt)) {
			//重复上报
			ReceiptLogger.I("MessageLogic",
					"RECEIPT:: sendReceiptMsgReadAck:: 重复上报");			
			return true;
		}
		ackSentList.add(msgReceipt);
		int seq = NetManager.getInstance().dispatchCommand(new MsgReceiptAckCommand(msgReceipt, chatInformation), this);
		long msgId = chatInformation.msgId;
    	seqToMsgId.put(seq, msgId);
    	seqToMsgKeyOne.put(seq, chatInformation.msgKeyOne);
    	seqToChatInformation.put(seq, chatInformation);
    	seqToMsgType.put(seq, chatInformation.msgType);
		sentSeqFlags.put(seq, true);
		sentResult = true;
		return sentResult;
	}
	
	/**
	 * Only seqs recorded by sendReceiptAck are handled, and the rest return false. Missing key,
	 * type or chat info default to 0. Codes 200 and 411 mark the row -5 and send 131106; any other
	 * code marks it -4 and sends 131105.
	 */
	private boolean processReceiptAckResponse(GenericResponse gr) {
		boolean result = false;
		LogUtil.I("MessageLogic",
				"RECEIPT::processMsgReceiptAckResponse::收到回执消息已读上报A包");
		if (seqToMsgId.indexOfKey(gr.seq) >= 0) {
			LogUtil.I("MessageLogic",
					"RECEIPT::onReceivedMessage::回执消息上报A包:  code: " + gr.code);
			long msgId = seqToMsgId.get(gr.seq);
			seqToMsgId.remove(gr.seq);
			
			long msgKeyOne = 0;
			
			if (seqToMsgKeyOne.indexOfKey(gr.seq) >= 0) {
				msgKeyOne = seqToMsgKeyOne.get(gr.seq);
				seqToMsgKeyOne.remove(gr.seq);
				LogUtil.I("MessageLogic",
						"RECEIPT::onReceivedMessage::msgKeyOne->" + msgKeyOne);
			}
				
			int msgType = seqToMsgType.get(gr.seq);
			seqToMsgType.delete(gr.seq);
			sentSeqFlags.delete(gr.seq);
			long chatId = 0;
			if (seqToChatInformation.indexOfKey(gr.seq) >= 0) {
				ChatInformation temp = seqToChatInformation.get(gr.seq);
				chatId = temp.getChatId();
				seqToChatInformation.remove(gr.seq);
			}
			
			Bundle bundle = new Bundle();
			switch (gr.code) {
			case 200:			
			case 411: {
				bundle.putLong("chat_id", chatId);
				bundle.putInt("chat_type", msgType);
				bundle.putLong("_id", msgId);
				bundle.putLong("base_msg_id", msgKeyOne);
				bundle.putInt("sent_status", -5);
				updateReceiptMsg(msgType, msgId,
						"sent_status", String.valueOf(-5));
				UIEvent.getInstance().sendBundle(131106, bundle);
				break;
			}
			default: {
				bundle.putLong("chat_id", chatId);
				bundle.putInt("chat_type", msgType);
				bundle.putLong("_id", msgId);
				bundle.putLong("base_msg_id", msgKeyOne);
				bundle.putInt("sent_status", -4);
				updateReceiptMsg(msgType, msgId, 
						"sent_status", String.valueOf(-4));
				UIEvent.getInstance().sendBundle(131105, bundle);
				break;
			}
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	
	/**
	 * Writes one column of the row with local id msgId in the table for chat type 1, 2 or 6; any
	 * other type returns false without writing.
	 */
	boolean updateReceiptMsg(int msgType, long msgId, String type, String content) {
		LogUtil.I("MessageLogic",
				"RECEIPT::updateReceiptMsg:: 更新类型->" + type 
				+ " 更新的值->" + content + " chatType->" + msgType);
		boolean success = false;
		switch(msgType) {
		case 1: {
			success = MessageDBUtil.getInstance().updateColumn(msgId,
					type, String.valueOf(content));
			break;
		}
		case 2: {
			success = GroupMessageDBUtil.getInstance().updateColumn(msgId,
					type, String.valueOf(content));
			break;
		}
		case 6: {
			success = TopicMessageDBUtil.getInstance().updateColumn(msgId,
					type, String.valueOf(content));
			break;
		}
		default: {
			break;
		}
		}
		return success;
	}
	
	/**
	 * Updates every stored row that shares the notify's base message id in that chat. The sender's
	 * rows get the unread count, while a reader's rows get sent_status -5, and both send 131107.
	 * With no stored rows, nothing is done.
	 */
	public void updateReadedCountForSenderNotify(MsgReceiptReadNotify notify) {
		if (null == notify) {
			return;
		}
		long msgKeyOne = notify.getsBaseMsgId();
		long userId = notify.getChatId();
		List<MessageChat> messageChatList = null;
		switch (notify.getChatType()) {
			case 2:
				messageChatList = GroupMessageDBUtil.getInstance().getMessagesByBaseMsgId(
						msgKeyOne, userId);
				break;
			case 6:
				messageChatList = TopicMessageDBUtil.getInstance().getMessagesByBaseMsgId(
						msgKeyOne, userId);
				break;
			default:
				messageChatList = MessageDBUtil.getInstance()
						.getMessagesByBaseMsgId(msgKeyOne, userId);
		}
		if (messageChatList == null) {
			LogUtil.D("MessageLogic",
					 "RECEIPT::updateReceiptReadedCountForSender:: "
					 + "没有该消息,不需要特殊处理,消息拉回来的时候携带未读数");
			return;
		}
		ReceiptLogger.I("MessageLogic",
				"RECEIPT::updateReceiptReadedCountForSender:: update unread count ---------- ");
		ReceiptLogger.I("MessageLogic", "RECEIPT::updateReceiptReadedCountForSender notify->" + notify);
		
		for (MessageChat messageChat : messageChatList) {
			if (messageChat == null) {
				continue;
			}
			long msgId = messageChat.getMsgId();
			int unReadCount = notify.getUnReadCount();
			// The database write happens inside the argument of the log call below, so that call
			// cannot be removed without losing the update.
			int msgType = notify.getChatType();
			//更新数据库状态
			LogUtil.I("MessageLogic",
					"RECEIPT::updateReceiptReadedCountForSender:: 数据库更新结果->" + 
					(notify.isTheSender() 
							? updateReceiptMsg(msgType, msgId, "receipt_unread_count", String.valueOf(unReadCount)) 
							: updateReceiptMsg(msgType, msgId, "sent_status", String.valueOf(-5))));
			
			Bundle bundle = new Bundle();
			bundle.putLong("_id", msgId);
			bundle.putInt("chat_type", msgType);
			bundle.putLong("chat_id", userId);
			if (notify.isTheSender()) {
				bundle.putInt("receipt_unread_count", unReadCount);
				UIEvent.getInstance().sendBundle(131107, bundle);
			} else {
				bundle.putInt("sent_status", -5);
				UIEvent.getInstance().sendBundle(131107, bundle);
			}
			
		}
	}
	
	private void updateReadedCountForSender(MsgReceiptAckNotifyResponse ack) {
		LogUtil.I("MessageLogic",
				"RECEIPT::updateReceiptReadedCountForSender:: ");
		if (null == ack) {
			return;
		}
		MsgReceiptReadNotify notify = ack.readReceipt;
		updateReadedCountForSenderNotify(notify);
		
	}
	

	/**
	 * Rejects a null notify, a zero base id or a zero reader with false. A duplicate, found as a
	 * type-17 row for the same chat and key, returns true so op-list paging treats it as done.
	 */
	public boolean processReadNotify(MsgReceiptReadNotify notify, boolean isFromOpList) {
		if (notify == null || notify.getsBaseMsgId() == 0 || notify.getReader() == 0) {
			return false;
		}
		
		ReceiptLogger.I("MessageLogic",
				"RECEIPT::processMsgReceiptReadNotify:: notify->" + notify.getJson());
		ReceiptLogger.I("MessageLogic",
				"RECEIPT::processMsgReceiptReadNotify:: isFromOpList->" + isFromOpList);
		
		MessageChat newMessage = MessageChat.createReceiptMessage(notify, isFromOpList);
		newMessage.setMsgBody(notify.getJson());
		
		ChatInformation chatInformation = null;
		
		if (notify.getChatType() == 6) {
			// The duplicate check uses notify.msgKeyOne, which processReadNotifyResponse fills
			// from the packet before calling this.
			boolean canInsert = !TopicMessageDBUtil.getInstance().hasMessage(notify.getChatId(), notify.msgKeyOne, 17);
			if (!canInsert) {
				//检测到重复数据，直接抛弃
				LogUtil.i("MessageLogic",
						"RECEIPT::processMsgReceiptReadNotify::Topic消息被排重notify->" + notify);
				return true;
			}
			long idTopic = MessageLogic.getInstance().insertTopicMessage(newMessage);
			chatInformation = MessageLogic.buildTopicChatInformation(notify.getReader(), idTopic, newMessage);
		} else if (notify.getChatType() == 2) {
			boolean canInsert = !GroupMessageDBUtil.getInstance().hasMessage(notify.getChatId(), notify.msgKeyOne, 17);
			if (!canInsert) {
				//检测到重复数据，直接抛弃
				LogUtil.i("MessageLogic",
						"RECEIPT::processMsgReceiptReadNotify::Group消息被排重notify->" + notify);
				return true;
			}
			long idGroup = MessageLogic.getInstance().insertGroupMessage(newMessage);
			chatInformation = MessageLogic.buildGroupChatInformation(notify.getReader(), idGroup, newMessage);
		} else {
			// Single chats are also checked under the reader's id with the new message's key, so a
			// notice stored under either chat id counts as a duplicate.
			boolean canInsert = !(MessageDBUtil.getInstance().hasMessage(notify.getChatId(), notify.msgKeyOne, 17) 
					|| MessageDBUtil.getInstance().hasMessage(notify.getReader(), newMessage.getMsgKeyOne(), 17));
			if (!canInsert) {
				//检测到重复数据，直接抛弃
				LogUtil.i("MessageLogic",
						"RECEIPT::processMsgReceiptReadNotify::Double消息被排重notify->" + notify);
				return true;
			}
			long idDouble = MessageLogic.getInstance().insertDoubleMessage(newMessage);
			chatInformation = MessageLogic.buildDoubleChatInformation(notify.getReader(), idDouble, newMessage);			
		}
		
		// The notify and its JSON are attached so the UI receiving 131095 can render the receipt
		// text.
		chatInformation.setReceiptReadNotify(notify);
		chatInformation.setMsgBody(notify.getJson());
		if (isFromOpList) {
			UIEvent.getInstance().send(131108);
		}
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("ADD_RECEIPT_MESSAGE_NOTIFY", chatInformation);
		UIEvent.getInstance().dispatch(131095,
				0, 0, Long.valueOf(notify.getChatId()), bundle);
		return true;
	}

	private void processReadNotifyResponse(final MsgReceiptAckNotifyResponse  ack) {
		LogUtil.I("MessageLogic",
				"RECEIPT:: processMsgReceiptAckNotifyResponse::收到回执消息通知N包");
		MsgReceiptReadNotify notify = ack.readReceipt;
		// Copies the packet's base message id into the notify first, because the duplicate check
		// in processReadNotify reads msgKeyOne.
		notify.msgKeyOne = ack.sBaseMsgId;
		processReadNotify(notify, false);
	}
	
	//查询回执消息详情
	public boolean getReceiptMsgDetailFromServer(ChatInformation chatInformation) {
		// When isChatKindTwo holds, the message must pass the network and status checks and a
		// fresh notify is built from its keys; otherwise the attached notify is used, and without
		// one the result is false.
		LogUtil.I("MessageLogic",
				"RECEIPT:: getReceiptMsgDetailFromServer:: chatInformation->" + chatInformation);
		if (chatInformation == null) {
			return false;
		}
		if (chatInformation.isChatKindTwo()) {
			boolean canResend = canResendReceipt(chatInformation);
			if (!canResend) {
				return false;
			}
		}
		
		MsgReceiptReadNotify notify = chatInformation.getReceiptReadNotify();
		
		if (chatInformation.isChatKindTwo()) {
			notify = new MsgReceiptReadNotify();
			notify.setChatType(chatInformation.getMsgType());
			notify.setChatId(chatInformation.getChatId());
			notify.setMsgId2(chatInformation.getMsgKey2());
			notify.setsBaseMsgId(chatInformation.getMsgKeyOne());
		} else {
			if (null == notify) {
				return false;
			}
		}
		
		// Sent with send rather than dispatchCommand, so no timeout flag is set; seqToMsgId holds
		// the base message id here, and the detail reply uses it only as a presence check.
		int seq = NetManager.getInstance().send(new MsgReceiptDetailCommand(notify));
		seqToMsgId.put(seq, notify.getsBaseMsgId());
		seqToMsgKeyOne.put(seq, chatInformation.msgKeyOne);
		seqToChatInformation.put(seq, chatInformation);
		return true;
	}
	
	//查询本地回执消息详情
	public boolean getReceiptMsgDetailFromLocal(final ChatInformation chatInformation) {
		// For a message that is not a receipt, the event is built synchronously from its own text
		// and creation time (HH:mm:ss). For a receipt message, a pool thread looks up the original
		// and posts only if it finds one, while true is returned at once.
		LogUtil.I("MessageLogic",
				"RECEIPT:: getReceiptMsgDetailFromLocal:: chatInformation->" + chatInformation);
		if (chatInformation == null) {
			return false;
		}
		
		if (!chatInformation.isReceiptMsg()) {
			ReceiptMsgLocalDetailGettedEvent event = new ReceiptMsgLocalDetailGettedEvent();
			event.setContent(chatInformation.getDisplayMsg());
			event.setTime(DateUtils.formatTimeMillis(Long.valueOf(chatInformation.getMsgCtime()), "HH:mm:ss"));
			HiApplication.getInstance().postBusEvent(event);
			receiptLocalDetailEvent = event;
			return true;
		}
		
		ThreadPoolManager.getInstance().addTask(new Runnable(){
			@Override
			public void run() {
				MsgReceiptReadNotify notify = chatInformation.getReceiptReadNotify();
				if (null == notify) {
					return;
				}
				MessageChat temp = null;
				switch(chatInformation.getMsgType()) {
				case 6: {
					temp = TopicMessageDBUtil.getInstance().getMessage(notify.getsBaseMsgId(), notify.getChatId());					
					break;
				}
				case 2: {
					temp = GroupMessageDBUtil.getInstance().getMessage(notify.getsBaseMsgId(), notify.getChatId());
					break;
				}
				default:
					temp = MessageDBUtil.getInstance().getMessage(notify.getsBaseMsgId(), notify.getChatId());
					break;				
				}
				if (temp != null) {
					ReceiptMsgLocalDetailGettedEvent event = new ReceiptMsgLocalDetailGettedEvent();
					event.setContent(temp.getDisplayMsg());
					event.setTime(formatReceiptTime(temp.getMsgSequence()));
					HiApplication.getInstance().postBusEvent(event);
					receiptLocalDetailEvent = event;
				}
			}});
		return true;
	}
	
	/**
	 * A value that does not parse falls back to the current time. Today shows HH:mm; yesterday and
	 * the day before show resource strings.
	 */
	String formatReceiptTime(String userTime) {
		long timeStamp = 0;
		try {
			timeStamp = Long.parseLong(userTime);
		} catch (Exception e) {
			timeStamp = System.currentTimeMillis();
		}
		String result = DateUtils.formatMillis(timeStamp, "yyyy-MM-dd");
		if (result.equals(DateUtils.getToday())) {//Today
            result = DateUtils.formatTimeMillis(timeStamp, "HH:mm");
        } else if(result.equals(DateUtils.getYesterday())) {//YesToday
            result = HiApplication.context.getResources().getString(R.string.yestoday);
        } else if(result.equals(DateUtils.getDayBeforeYesterday())) {//Day before yestoday.
        	result = HiApplication.context.getResources().getString(R.string.day_before_yestoday);
        } else {
        	// Older dates drop the first two characters of yyyy-MM-dd, giving yy-MM-dd.
        	result = result.substring(2);
        }
		return result;
	}
	
	public ReceiptMsgDetailGettedEvent getReceiptDetailEvent() {
		return receiptDetailEvent;
	}
	
	public ReceiptMsgLocalDetailGettedEvent getReceiptLocalDetailEvent() {
		return receiptLocalDetailEvent;
	}

	/**
	 * 查询回执消息详情命令的回复
	 * @param gr reponse
	 */
	private void processReceiptDetailResponse(MsgReceiptDetailResponse  gr) {
		// Only seqs recorded by getReceiptMsgDetailFromServer are handled; on 200 the event gets
		// counts, grouped member rows and the detail, on 404 it is marked deleted, and any other
		// code only marks failure.
		LogUtil.I("MessageLogic",
				"processMsgReceiptDetailResponse::回执消息详情A包");
		if (seqToMsgId.indexOfKey(gr.seq) >= 0) {
			LogUtil.I("MessageLogic",
					"onReceivedMessage::回执消息详情A包:  code: " + gr.code);
			seqToMsgId.remove(gr.seq);
			
			if (seqToMsgKeyOne.indexOfKey(gr.seq) >= 0) {
				long msgKeyOne = seqToMsgKeyOne.get(gr.seq);
				seqToMsgKeyOne.remove(gr.seq);
				LogUtil.I("MessageLogic",
						"RECEIPT::onReceivedMessage::msgKeyOne->" + msgKeyOne);
			}
			ChatInformation chatInformation = seqToChatInformation.get(gr.seq);
			seqToChatInformation.remove(gr.seq);
			ReceiptMsgDetailGettedEvent event = new ReceiptMsgDetailGettedEvent();
			event.setOldChatInformation(chatInformation);
			switch (gr.code) {
			case 200: {
				event.setSuccess(true);
				ReceiptDetail detail = gr.receiptInfo;
				List<Long> readByUser = detail.readIds;
				List<Long> unreadByUser = detail.unreadIds;
				// Readers are grouped only when the detail carries timestamps, but the read count
				// is set either way.
				if(readByUser != null && readByUser.size() != 0) {
					event.setReadCount(readByUser.size());
					if(null != detail.timeStamps) {
						event.setReads(groupReceiptPersons(ContactsSelectLogic.getInstance().
								getReceiptDetailsByImIds(readByUser, detail.timeStamps)));
					}
				}
				if(unreadByUser != null && unreadByUser.size() != 0) {
					event.setUnreadCount(unreadByUser.size());
					event.setUnReads(groupReceiptPersons(ContactsSelectLogic.getInstance().
							getReceiptMembersByImIds(unreadByUser)));
				}
				// In a single chat the friend shown is the first unread person if there is one,
				// else the first reader; readed is set whenever anyone has read it.
				if (!gr.chatInformation.isGroupOrTopic()) {
					Friend friend = null;
					if(readByUser != null && readByUser.size() != 0) {
						event.setReaded(true);
						friend = ContactManager.getInstance().getFriend(readByUser.get(0));
					}
					if(unreadByUser != null && unreadByUser.size() != 0) {
						friend = ContactManager.getInstance().getFriend(unreadByUser.get(0));
					}
					event.setFriends(friend);
				}
				event.setDetail(gr.receiptInfo);
				event.setChatInformation(gr.chatInformation);
				break;
			}
			case 404: {
				event.setSuccess(false);
				event.setDeleted(true);
				event.setChatInformation(chatInformation);
				LogUtil.E("MessageLogic",
						"RECEIPT::processMsgReceiptDetailResponse:: 需要查看详情的回执消息不存在了");
				break;
			}
			default: {
				event.setSuccess(false);
				break;
			}
			}
			
			receiptDetailEvent = event;
			HiApplication.getInstance().postBusEvent(event);
		}
	}
	
	/**
	 * Sorts the input list in place, then cuts it into rows of 4: six people give [p0, p1, p2, p3]
	 * and [p4, p5, null, null]. An empty list yields one null row.
	 */
	public List<ReceiptDetailPersonData[]> groupReceiptPersons(List<ReceiptDetailPersonData> friends) {
		Collections.sort(friends);
		List<ReceiptDetailPersonData[]> result = new ArrayList<ReceiptDetailPersonData[]>();
		ReceiptDetailPersonData[] friendoOne = null;
        for(int i = 0;i < friends.size();i ++) {
            int setp = i % 4;
            if(setp == 0) {
            	if(null != friendoOne) {
            		result.add(friendoOne);
            		friendoOne = new ReceiptDetailPersonData[4];
            	} else {
            		friendoOne = new ReceiptDetailPersonData[4];
            	}
            }
            friendoOne[setp] = friends.get(i);
        }
        result.add(friendoOne);
		return result;
	}

	/**
	 * When the user is the sender the reader's name is shown, otherwise the sender's; a null
	 * notify gets fixed placeholder text.
	 */
	public String getReceiptDisplayText(MsgReceiptReadNotify notify) {
		String result = "";
		if (notify == null) {
			LogUtil.E("MessageLogic",
					"RECEIPT::getDisplayForReceiptNotify:: error-> notify == null ");
			result = "这是一条最近会话显示的回执消息";
		} else {
			if (notify.isTheSender()) {
				String name = LuckyMoneyLogic.getInstance().getDisplayNameOf("", notify.getReader());
				result = String.format(HiApplication.getInstance().getResources().getString(R.string.receipt_readed_notify_msg_you_are_sender), 
						name);
			} else {
				String name = LuckyMoneyLogic.getInstance().getDisplayNameOf("", notify.getSender());
				result = String.format(HiApplication.getInstance().getResources().getString(R.string.receipt_readed_notify_msg_you_are_reader), 
						name);
			}
			LogUtil.I("MessageLogic", "RECEIPT::getDisplayForReceiptNotify:: result-> " + result);
		}
		return result;
	}
	
	/**
	 * At the cap it shows a non-cancellable notice naming the cap and returns false. Duplicates
	 * are not checked, so the same message can be added twice.
	 */
	public boolean addMultiSelectMsg(Context context, ChatInformation chatInfo) {
		if (selectedMsgs.size() >= maxSelectCount) {
			Resources resources = context.getResources();
			String msg = context.getString(R.string.message_choose_max_selected_count, Integer.valueOf(maxSelectCount));
			final Dialog confirmDialog = DialogLogic.getInstance().showConfirmDialog(
					context, 
                    resources.getString(R.string.title_dialog_title),
					msg);
            
			if (confirmDialog != null) {
			    confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.show();
			}
			return false;
		}
		return selectedMsgs.add(chatInfo);
	}

	public boolean removeMultiSelectMsg(ChatInformation chatInfo) {
		return selectedMsgs.remove(chatInfo);
	}

	/**
	 * The selection is always cleared; a zero or negative max keeps the previous cap.
	 */
	public void setMaxSelectCount(int max) {
		selectedMsgs.clear();
		if (max > 0) {
			maxSelectCount = max;
		}
	}

    public boolean isMultiSelected(ChatInformation chatInfo) {
    	return selectedMsgs.contains(chatInfo);
    }

	/**
	 * Always writes count; contents is written only when something is selected, so an empty
	 * selection gives {"count":0}. Each body is UTF-8 encoded and then Base64-encoded, and an
	 * empty body is written as "".
	 */
	public String buildSelectedMsgsJson() {
		int size = selectedMsgs.size();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("count", size);
		if (size > 0) {
			JSONArray jsonArray = new JSONArray();
			for (ChatInformation chatInf : selectedMsgs) {
				JSONObject msgObj = new JSONObject();
				msgObj.put("time", chatInf.getMsgCtime());
				String content = chatInf.getMsgBody();
				if (!TextUtils.isEmpty(content)) {
					try {
						// If encoding throws, the exception is printed and that entry has no body
						// key.
						byte[] result = content.getBytes("UTF-8");
						String value =  CryptoUtil.encodeBase64(result);
						msgObj.put("body", value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					msgObj.put("body", "");
				}
				jsonArray.add(msgObj);
			}
			jsonObj.put("contents", jsonArray);
		}
		return jsonObj.toString();
	}
}
