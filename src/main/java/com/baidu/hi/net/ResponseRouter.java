/*
 * Turns a raw protocol response into a typed response object and passes it to every receiver that
 * subscribed to its command. At construction the router registers a fixed set of singleton logic
 * objects. Each of them that is a CommandReceiver adds its keys to a shared table, which maps
 * "superCommand:command" strings to lists of receivers. buildResponse chooses a wrapper class from
 * the raw response's superCommand, command and sometimes type. It then calls notifyListeners,
 * which looks up the key and runs each receiver in registration order before the typed object goes
 * back to the caller. A response with no mapping yields null and reaches no receiver.
 */
package com.baidu.hi.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.attachment.AttachmentsClientManager;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GroupAppContactsResponse;
import com.baidu.hi.bean.response.AckResponse;
import com.baidu.hi.bean.response.GetStaticConfigListResponse;
import com.baidu.hi.bean.response.AppCenterGetLatestResponse;
import com.baidu.hi.bean.response.AppCenterNotifyResponse;
import com.baidu.hi.bean.response.AppMsgPushNotifyResponse;
import com.baidu.hi.bean.response.AppMsgReadAckNotifyResponse;
import com.baidu.hi.bean.response.AppMsgRouteResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ConfirmResponse;
import com.baidu.hi.bean.response.ContactInfoResponse;
import com.baidu.hi.bean.response.ContactNotifyResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.ContactsGetLatestResponse;
import com.baidu.hi.bean.response.QueryLatestContactsResponse;
import com.baidu.hi.bean.response.ConvDeleteNotifyResponse;
import com.baidu.hi.bean.response.ConvDeleteResponse;
import com.baidu.hi.bean.response.CorpEventResponse;
import com.baidu.hi.bean.response.DefaultResponse;
import com.baidu.hi.bean.response.EmptyBodyResponse;
import com.baidu.hi.bean.response.EmptyCreateResponse;
import com.baidu.hi.bean.response.EmptyResponse;
import com.baidu.hi.bean.response.VerifyReadAckResponse;
import com.baidu.hi.bean.response.FriendAddAckResponse;
import com.baidu.hi.bean.response.ErrorResponse;
import com.baidu.hi.bean.response.GroupTransferAckResponse;
import com.baidu.hi.bean.response.TopicSetInfoResponse;
import com.baidu.hi.bean.response.FriendAddNotifyResponse;
import com.baidu.hi.bean.response.FriendAddRequestResponse;
import com.baidu.hi.bean.response.FriendChangeResponse;
import com.baidu.hi.bean.response.FriendGetBlockResponse;
import com.baidu.hi.bean.response.FriendGetTeamResponse;
import com.baidu.hi.bean.response.GenericResponse;
import com.baidu.hi.bean.response.GroupAddManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupAddMemberNotifyResponse;
import com.baidu.hi.bean.response.GroupAddMemberResponse;
import com.baidu.hi.bean.response.GroupCountResponse;
import com.baidu.hi.bean.response.GroupDeleteManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupDeleteMemberNotifyResponse;
import com.baidu.hi.bean.response.GroupDetailResponse;
import com.baidu.hi.bean.response.GroupDisbandNotifyResponse;
import com.baidu.hi.bean.response.GroupFinishResponse;
import com.baidu.hi.bean.response.GroupGetResponse;
import com.baidu.hi.bean.response.GroupIdResponse;
import com.baidu.hi.bean.response.GroupInfoResponse;
import com.baidu.hi.bean.response.GroupInnerInfoResponse;
import com.baidu.hi.bean.response.GroupJoinNotifyResponse;
import com.baidu.hi.bean.response.GroupMemberIdsResponse;
import com.baidu.hi.bean.response.GroupMemberListResponse;
import com.baidu.hi.bean.response.GroupOwnerChangeResponse;
import com.baidu.hi.bean.response.GroupSetInfoNotifyResponse;
import com.baidu.hi.bean.response.GroupSysMsgJoinAckResponse;
import com.baidu.hi.bean.response.GroupSysMsgTransferAckNotifyResponse;
import com.baidu.hi.bean.response.GroupTransferNotifyResponse;
import com.baidu.hi.bean.response.ImIdResponse;
import com.baidu.hi.bean.response.ImageSrvResponse;
import com.baidu.hi.bean.response.LogIdBodyResponse;
import com.baidu.hi.bean.response.LogIdRawResponse;
import com.baidu.hi.bean.response.LogIdResponse;
import com.baidu.hi.bean.response.LoggedTextResponse;
import com.baidu.hi.bean.response.LoginResponse;
import com.baidu.hi.bean.response.MessageSyncResponse;
import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.bean.response.MsgDeleteNotifyResponse;
import com.baidu.hi.bean.response.MsgDeleteResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.bean.response.MsgRecallNotifyResponse;
import com.baidu.hi.bean.response.MsgRecallResponse;
import com.baidu.hi.bean.response.MsgReceiptAckNotifyResponse;
import com.baidu.hi.bean.response.MsgReceiptDetailResponse;
import com.baidu.hi.bean.response.MsgStatusResponse;
import com.baidu.hi.bean.response.NoopResponse;
import com.baidu.hi.bean.response.OfflineMsgResponse;
import com.baidu.hi.bean.response.OkResponse;
import com.baidu.hi.bean.response.PassThroughResponse;
import com.baidu.hi.bean.response.GroupDeleteManagerResponse;
import com.baidu.hi.bean.response.GroupDeleteMemberResponse;
import com.baidu.hi.bean.response.TopicDeleteMemberResponse;
import com.baidu.hi.bean.response.TopicTransferResponse;
import com.baidu.hi.bean.response.FriendDeleteResponse;
import com.baidu.hi.bean.response.PersonInfoUpdateResponse;
import com.baidu.hi.bean.response.PinChangeSessionListResponse;
import com.baidu.hi.bean.response.PinEventListResponse;
import com.baidu.hi.bean.response.PlainResponse;
import com.baidu.hi.bean.response.EventRequestResponse;
import com.baidu.hi.bean.response.TopicSetMsgSchemeResponse;
import com.baidu.hi.bean.response.PublicMsgReadAckResponse;
import com.baidu.hi.bean.response.QueryBothListResponse;
import com.baidu.hi.bean.response.QueryChangeResponse;
import com.baidu.hi.bean.response.QueryGetOpListResponse;
import com.baidu.hi.bean.response.QueryStatusResponse;
import com.baidu.hi.bean.response.RawBodyResponse;
import com.baidu.hi.bean.response.ReadAckNotifyResponse;
import com.baidu.hi.bean.response.ResultResponse;
import com.baidu.hi.bean.response.FriendBlockResponse;
import com.baidu.hi.bean.response.ServerAddressResponse;
import com.baidu.hi.bean.response.SimpleResponse;
import com.baidu.hi.bean.response.StatusResponse;
import com.baidu.hi.bean.response.TextResponse;
import com.baidu.hi.bean.response.AppMsgReadAckResponse;
import com.baidu.hi.bean.response.TimestampResponse;
import com.baidu.hi.bean.response.TmsgNotifyResponse;
import com.baidu.hi.bean.response.TopicAddMemberNotifyResponse;
import com.baidu.hi.bean.response.TopicAddTopicNotifyResponse;
import com.baidu.hi.bean.response.TopicAddTopicResponse;
import com.baidu.hi.bean.response.TopicBatchGetMemberResponse;
import com.baidu.hi.bean.response.TopicBatchGetMsgSchemeResponse;
import com.baidu.hi.bean.response.TopicBatchGetResponse;
import com.baidu.hi.bean.response.TopicGetLatestResponse;
import com.baidu.hi.bean.response.TopicCreateResponse;
import com.baidu.hi.bean.response.TopicDeleteMemberNotifyResponse;
import com.baidu.hi.bean.response.TopicGetMemberResponse;
import com.baidu.hi.bean.response.TopicGetMsgSchemeResponse;
import com.baidu.hi.bean.response.TopicGetResponse;
import com.baidu.hi.bean.response.TopicInfoNotifyResponse;
import com.baidu.hi.bean.response.TopicMemberChangeNotifyResponse;
import com.baidu.hi.bean.response.TopicPersonalNotifyResponse;
import com.baidu.hi.bean.response.TopicServerModifyInfoNotifyResponse;
import com.baidu.hi.bean.response.TopicSetInfoNotifyResponse;
import com.baidu.hi.bean.response.TopicTransferNotifyResponse;
import com.baidu.hi.bean.response.UnreadCountResponse;
import com.baidu.hi.bean.response.UserGetDataResponse;
import com.baidu.hi.bean.response.UserQueryResponse;
import com.baidu.hi.bean.response.ValueResponse;
import com.baidu.hi.bean.response.VerifyReadAckNotifyResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.bean.response.VipInfoResponse;
import com.baidu.hi.bean.response.VoiceAsrResponse;
import com.baidu.hi.cloud.channel.CloudListProtocolChannel;
import com.baidu.hi.cloud.command.response.ListAppendResponse;
import com.baidu.hi.cloud.command.response.ListChangeNotifyResponse;
import com.baidu.hi.cloud.command.response.ListItemDeleteResponse;
import com.baidu.hi.cloud.command.response.ListItemModifyResponse;
import com.baidu.hi.cloud.command.response.ListSeqModifyResponse;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.devicelinkage.response.DeviceEventNotifyResponse;
import com.baidu.hi.devicelinkage.response.DeviceResponse;
import com.baidu.hi.eapp.logic.AppCenterLogic;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.group.response.GroupCardChangeNotifyResponse;
import com.baidu.hi.group.response.GroupGetCard2Response;
import com.baidu.hi.group.response.GroupGetCardResponse;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.api.GroupCardManager;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.FriendInfoLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.IncrementalUpdateLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.logic.TimestampLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.luckymoney.channel.ChannelPushDispatcher;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyFinishNotifyResponse;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyOpenNotifyResponse;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyPayNotifyResponse;
import com.baidu.hi.msgsearch.MemberRoamMsgLogic;
import com.baidu.hi.pinevent.PinEventSyncManager;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.voice.conference.AbilityNotify;
import com.baidu.hi.voice.conference.AbilityResponse;
import com.baidu.hi.voice.conference.AddMemberNotifyResponse;
import com.baidu.hi.voice.conference.AddMemberResponse;
import com.baidu.hi.voice.conference.CallProtocolChannel;
import com.baidu.hi.voice.conference.CallStatusNotify;
import com.baidu.hi.voice.conference.CancelResponse;
import com.baidu.hi.voice.conference.CancelNotify;
import com.baidu.hi.voice.conference.CreateConferenceResponse;
import com.baidu.hi.voice.conference.CreateNotify;
import com.baidu.hi.voice.conference.GetMemberResponse;
import com.baidu.hi.voice.conference.IdAllocResponse;
import com.baidu.hi.voice.conference.JoinNotify;
import com.baidu.hi.voice.conference.JoinResponse;
import com.baidu.hi.voice.conference.QueryConfListResponse;
import com.baidu.hi.voice.conference.LeaveResponse;
import com.baidu.hi.voice.conference.ManageNotify;
import com.baidu.hi.voice.conference.ManageResponse;
import com.baidu.hi.voice.conference.MembersResponse;
import com.baidu.hi.voice.conference.QueryConfStateResponse;
import com.baidu.hi.voice.conference.RingNotify;
import com.baidu.hi.voice.conference.TransferResponse;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ResponseRouter {

	/**
	 * Maps a key such as "group:get" (superCommand, a colon, then command) to the receivers that
	 * asked for it. register creates each list the first time its key is seen, and nothing here
	 * ever removes a list. Each list keeps registration order, and notifyListeners calls receivers
	 * in that order.
	 */
	private final Hashtable<String, List<CommandReceiver>> listenersByKey = new Hashtable<String, List<CommandReceiver>>();

	/**
	 * Package-private, so only code inside com.baidu.hi.net can create a router. The receiver
	 * table is filled before the constructor returns, so a response built right after construction
	 * already reaches the built-in subscribers.
	 */
	ResponseRouter() {
		init();
	}

	/**
	 * Registers each built-in logic singleton. These calls set the order in which receivers that
	 * share a key are notified. For example, if MessageLogic and TopicLogic both listed the same
	 * key, MessageLogic's onResponse would run first because it is registered earlier. Any object
	 * here that is not a CommandReceiver passes through register without effect.
	 */
	private void init() {
		register(MessageLogic.getInstance());
		register(ContactLogic.getInstance());
		register(LoginLogic.getInstance());
		register(NotificationLogic.getInstance());
		register(FriendInfoLogic.getInstance());
		register(ImageTransferManager.getInstance());
		register(SystemMessageLogic.getInstance());
		register(ContactManager.getInstance());
		register(GroupLogic.getInstance());
		register(GroupMemberLogic.getInstance());
		register(GroupCardManager.getInstance());
		register(SettingLogic.getInstance());
		register(TimestampLogic.getInstance());
		// The same factory is called with two different names, and each returned object is
		// registered under its own keys. If both calls return the same object, the contains check
		// in register keeps it from being listed twice under one key.
		register(AttachmentsClientManager.getInstance("audio"));
		register(AttachmentsClientManager.getInstance("audio_download"));
		register(MessageReadManager.getInstance());
		register(TopicLogic.getInstance());
		register(IncrementalUpdateLogic.getInstance());
		register(OATaskLogic.getInstance());
		register(EappLogic.getInstance());
		register(CorpLogic.getInstance());
		register(AppCenterLogic.getInstance());
		register(CallProtocolChannel.getInstance());
		register(MessageOperationLogic.getInstance());
		register(ConversationTopLogic.getInstance());
		register(ChannelPushDispatcher.getInstance());
		register(CloudListProtocolChannel.getInstance());
		register(GroupAppLogic.getInstance());
		register(FollowLogic.getInstance());
		register(PinEventSyncManager.getInstance());
		register(DeviceLinkageLogic.getInstance());
		register(VerifyBoxLogic.getInstance());
		register(MemberRoamMsgLogic.getInstance());
	}

	/**
	 * Public, so other code can add receivers after construction. The parameter is typed Object so
	 * any singleton can be passed. Anything that is not a CommandReceiver, including null, is
	 * ignored without error, because instanceof is false for null.
	 */
	public void register(final Object modelObject) {
		if(modelObject instanceof CommandReceiver) {
			final CommandReceiver commandReceiver = (CommandReceiver)modelObject;
			// Keys are read once, at registration time. A key the receiver starts reporting later
			// is not added to the table unless register is called again for that receiver.
			List<String> keys = commandReceiver.getKeys();
			// A receiver that returns null keys is skipped entirely. An empty list also registers
			// nothing, because the loop has no iterations.
			if(keys != null) {
				for(String key: keys) {
					// The key already has a list, so this receiver is appended only if no equal
					// receiver is in it yet. Calling register twice with the same object, or a
					// receiver listing one key twice, still leaves a single entry and one callback
					// per response.
					if(listenersByKey.get(key) != null) {
						List<CommandReceiver> receivers = listenersByKey.get(key);
						if(!receivers.contains(commandReceiver)) {
							receivers.add(commandReceiver);
						}
					} else {
						// This is the first receiver for the key, so a new list is created with it
						// and stored. Later receivers for the same key take the branch above and
						// append to this list.
						List<CommandReceiver> receivers = new ArrayList<CommandReceiver>();
						receivers.add(commandReceiver);
						listenersByKey.put(key, receivers);
					}
				}
			}
		}
	}

	// 通知回调
	private void notifyListeners(BaseResponse response, ProtocolCommand command) {
		// The key is built from the typed response's own fields, joined by a colon to match the
		// strings receivers return from getKeys. For example, superCommand "msg" and command
		// "msg_notify" give "msg:msg_notify". A null field is concatenated as the text "null", so
		// such a response matches no ordinary key.
		String key = response.superCommand + ":" + response.command;
		List<CommandReceiver> list = listenersByKey.get(key);
		// No receiver is registered for this key, so notification stops here. buildResponse still
		// returns the typed object to its caller.
		if (list == null) {
			return;
		}
		// Receivers run synchronously on the calling thread, one after another in list order.
		// There is no catch here, so an exception thrown by one onResponse propagates out of
		// buildResponse and the receivers after it in the list are not called.
		for (CommandReceiver cr : list) {
			// Null entries are skipped. register itself adds only objects that passed the
			// instanceof check, so it never puts null in a list.
			if (cr != null) {
				cr.onResponse(response, command);
			}
		}

	}

	// 解析response
	public BaseResponse buildResponse(@NonNull BaseResponse response, @Nullable ProtocolCommand command) {
		// Stays null unless a branch below matches. Dispatch works in two levels: superCommand
		// picks a block, then command, and in two cases type, picks the wrapper class, which is
		// built from the raw response. Every comparison calls equals on a string constant, so a
		// null superCommand, command or type never throws and simply leads to a null result.
		BaseResponse result = null;

		// Only the verify command is mapped under security. Any other command in this block leaves
		// result null, so nothing is notified.
		if ("security".equals(response.superCommand)) {
			if("verify".equals(response.command)) {
				result = new VerifyResponse(response);
			}
		} else if ("user".equals(response.superCommand)) {
			if ("login_ready".equals(response.command)) {
				result = new LoggedTextResponse(response);
			} else if ("kickout".equals(response.command)) {
				result = new LogIdResponse(response);
			} else if ("get_data".equals(response.command)) {
				result = new UserGetDataResponse(response);
			} else if ("set_data".equals(response.command)) {
				result = new LogIdBodyResponse(response);
			} else if ("query".equals(response.command)) {
				result = new UserQueryResponse(response);
			} else if ("set".equals(response.command)) {
				result = new PersonInfoUpdateResponse(response);
			} else if ("set_vip".equals(response.command)) {
				result = new DefaultResponse(response);
			} else if ("set_vip_notify2".equals(response.command)) {
				result = new VipInfoResponse(response);
			} else if ("set_device".equals(response.command)) {
				result = new LogIdRawResponse(response);
			} else if ("list_sync".equals(response.command)) {
				result = new ListSyncResponse(response);
			} else if ("list_append".equals(response.command)) {
				result = new ListAppendResponse(response);
			} else if ("list_item_delete".equals(response.command)) {
				result = new ListItemDeleteResponse(response);
			} else if ("list_item_modify".equals(response.command)) {
				result = new ListItemModifyResponse(response);
			} else if ("list_seq_modify".equals(response.command)) {
				result = new ListSeqModifyResponse(response);
			} else if ("list_change".equals(response.command)) {
				result = new ListChangeNotifyResponse(response);
			}
		} else if ("friend".equals(response.superCommand)) {
			// Friend requests and their notifications get separate wrappers. For example, "add"
			// yields a SimpleResponse and "add_notify" yields a FriendAddRequestResponse, under
			// keys "friend:add" and "friend:add_notify".
			if ("get_block".equals(response.command)) {
				result = new FriendGetBlockResponse(response);
			} else if ("block".equals(response.command)) {
				result = new FriendBlockResponse(response);
			} else if ("get_team".equals(response.command)) {
				result = new FriendGetTeamResponse(response);
			} else if ("add".equals(response.command)) {
				result = new SimpleResponse(response);
			} else if ("add_ack".equals(response.command)) {
				result = new FriendAddAckResponse(response);
			} else if ("delete".equals(response.command)) {
				result = new FriendDeleteResponse(response);
			} else if ("friend_change".equals(response.command)) {
				result = new FriendChangeResponse(response);
			} else if ("q_type".equals(response.command)) {
				result = new ValueResponse(response);
			} else if ("add_notify".equals(response.command)) {
				result = new FriendAddRequestResponse(response);
			} else if ("ack_notify".equals(response.command)) {
				result = new FriendAddNotifyResponse(response);
			} else if ("find".equals(response.command)) {
				result = new ImIdResponse(response);
			}  else if ("set".equals(response.command)) {
				result = new LoginResponse(response);
			}
		} else if ("contact".equals(response.superCommand)) {
			// Only query and notify are mapped for contact. Any other contact command returns
			// null.
			if ("query".equals(response.command)) {
				result = new ContactQueryResponse(response);
			}  else if ("notify".equals(response.command)) {
				result = new ContactNotifyResponse(response);
			}
		} else if ("query".equals(response.superCommand)) {
			// The query super command covers the sync-style fetches: offline messages, latest
			// contacts, message diffs, message lists, list changes and status data. Each one has
			// its own wrapper and key.
			if ("get_op_list".equals(response.command)) {
				result = new QueryGetOpListResponse(response);
			} else if ("get_offline_msg".equals(response.command)) {
				result = new OfflineMsgResponse(response);
			} else if ("get_latest_contacts".equals(response.command)) {
				result = new QueryLatestContactsResponse(response);
			} else if ("batch_get_diff_msgs".equals(response.command)) {
				result = new MessagesGetDiffResponse(response);
			} else if ("get_msg_list".equals(response.command)) {
				result = new MessageSyncResponse(response);
			} else if ("get_list_change".equals(response.command)) {
				result = new QueryChangeResponse(response);
			} else if ("query_status_data".equals(response.command)) {
				result = new QueryStatusResponse(response);
			} else if ("get_both_list".equals(response.command)) {
				result = new QueryBothListResponse(response);
			}
		} else if ("timestamp".equals(response.superCommand)) {
			// Only the user command is mapped under timestamp, so "timestamp:user" is the only key
			// this block can produce.
			if  ("user".equals(response.command)) {
				result = new TimestampResponse(response);
			}
		} else if ("msg".equals(response.superCommand)) {
			// Inside this block each command string appears in only one branch, except
			// tmsg_request, which appears twice with different type checks. Because of this,
			// reordering the other branches would not change which wrapper is built.
			if("msg_cancel".equals(response.command)) {
				result = new MsgRecallResponse(response);
			} else if  ("msg_cancel_notify".equals(response.command)) {
				result = new MsgRecallNotifyResponse(response);
			} else if  ("msg_notify".equals(response.command)) {
				result = new MsgNotifyResponse(response);
			} else if  ("tmsg_request".equals(response.command) && "R".equals(response.type)) {
				result = new TmsgNotifyResponse(response);
			} else if  ("tmsg_request".equals(response.command) && "A".equals(response.type)) {
				result = new UnreadCountResponse(response);
			} else if  ("msg_request".equals(response.command)) {
				result = new MsgStatusResponse(response);
			} else if  ("msg_sync".equals(response.command)) {
				result = new ContactInfoResponse(response);
			} else if  ("msg_read_ack_notify".equals(response.command)) {
				result = new ContactsGetLatestResponse(response);
			} else if  ("msg_read_ack".equals(response.command)) {
				result = new EmptyResponse(response);
			} else if("msg_delete".equals(response.command)) {
				result = new MsgDeleteResponse(response);
			} else if  ("msg_delete_notify".equals(response.command)) {
				result = new MsgDeleteNotifyResponse(response);
			} else if("contact_delete".equals(response.command)) {
				result = new ConvDeleteResponse(response);
			} else if  ("contact_delete_notify".equals(response.command)) {
				result = new ConvDeleteNotifyResponse(response);
			} else if  ("msg_receipt_ack".equals(response.command)) {
				result = new GenericResponse(response);
			} else if  ("msg_receipt_ack_notify".equals(response.command)) {
				result = new MsgReceiptAckNotifyResponse(response);
			} else if  ("receipt_detail".equals(response.command)) {
				result = new MsgReceiptDetailResponse(response);
			} else if  ("verify_read_ack".equals(response.command)) {
				result = new VerifyReadAckResponse(response);
			} else if  ("verify_read_ack_notify".equals(response.command)) {
				result = new VerifyReadAckNotifyResponse(response);
			}
		} else if ("event".equals(response.superCommand)) {
			// event_request is split by type just like tmsg_request. "R" gives
			// PublicMsgReadAckResponse, "A" gives EventRequestResponse, and any other type gives
			// null. Both are notified under "event:event_request".
			if   ("event_request".equals(response.command) && "R".equals(response.type)) {
				result = new PublicMsgReadAckResponse(response);
			} else if   ("event_request".equals(response.command) && "A".equals(response.type)) {
				result = new EventRequestResponse(response);
			} else if   ("event_notify".equals(response.command)) {
				result = new CorpEventResponse(response);
			}
		} else if ("imagesvr".equals(response.superCommand)) {
			// imagesvr and voicesvr do not check the command, so every command under them gets the
			// same wrapper. The notify key still carries the actual command, so a receiver sees
			// such a response only for the exact "imagesvr:..." or "voicesvr:..." strings it
			// registered.
			result = new ImageSrvResponse(response);
		} else if ("voicesvr".equals(response.superCommand)) {
			result = new ServerAddressResponse(response);
		} else if ("voice".equals(response.superCommand)) {
			// Only asr is mapped for voice. Any other command returns null, unlike the voicesvr
			// branch above, which accepts any command.
			if ("asr".equals(response.command)) {
				result = new VoiceAsrResponse(response);
			}
		} else if ("group".equals(response.superCommand)) {
			// The group block is the longest chain. Each command string appears once, so the first
			// equals that matches decides the wrapper. Requests and their *_notify counterparts
			// always get separate branches, for example delete_member and delete_member_notify.
			if ("notify".equals(response.command)) {
				result = new EmptyCreateResponse(response);
			} else if ("info_notify".equals(response.command)) {
				result = new GroupInnerInfoResponse(response);
			} else if ("join".equals(response.command)) {
				result = new PlainResponse(response);
			} else if ("join_notify".equals(response.command)) {
				result = new GroupJoinNotifyResponse(response);
			} else if ("get".equals(response.command)) {
				result = new GroupInfoResponse(response);
			} else if ("join_ack".equals(response.command)) {
				result = new NoopResponse(response);
			} else if ("join_ack_notify".equals(response.command)) {
				result = new GroupSysMsgJoinAckResponse(response);
			} else if ("quit".equals(response.command)) {
				result = new ConfirmResponse(response);
			} else if ("get_member".equals(response.command)) {
				result = new GroupMemberIdsResponse(response);
			} else if ("get_monicker".equals(response.command)) {
				result = new GroupMemberListResponse(response);
			} else if ("delete_member_notify".equals(response.command)) {
				result = new GroupDeleteMemberNotifyResponse(response);
			} else if ("delete_member".equals(response.command)) {
				result = new GroupDeleteMemberResponse(response);
			} else if ("add_manager_notify".equals(response.command)) {
				result = new GroupAddManagerNotifyResponse(response);
			} else if ("delete_manager_notify".equals(response.command)) {
				result = new GroupDeleteManagerNotifyResponse(response);
			} else if ("transfer_notify".equals(response.command)) {
				result = new GroupTransferNotifyResponse(response);
			} else if ("transfer_ack".equals(response.command)) {
				result = new GroupTransferAckResponse(response);
			} else if ("transfer_ack_notify".equals(response.command)) {
				result = new GroupSysMsgTransferAckNotifyResponse(response);
			} else if ("find".equals(response.command)) {
				result = new GroupGetResponse(response);
			} else if ("transfer_success_notify".equals(response.command)) {
				result = new GroupOwnerChangeResponse(response);
			} else if ("set_msg_scheme".equals(response.command)) {
				result = new OkResponse(response);
			} else if ("disband_notify".equals(response.command)) {
				result = new GroupDisbandNotifyResponse(response);
			} else if ("add_member_notify".equals(response.command)) {
				result = new GroupAddMemberNotifyResponse(response);
			} else if ("set_info_notify".equals(response.command)) {
				result = new GroupSetInfoNotifyResponse(response);
			} else if ("personal_notify".equals(response.command)) {
				result = new GroupDetailResponse(response);
			} else if ("quit_notify".equals(response.command)) {
				result = new GroupFinishResponse(response);
			} else if ("create".equals(response.command)) {
				result = new GroupIdResponse(response);
			} else if ("transfer".equals(response.command)) {
				result = new TextResponse(response);
			} else if ("set_info".equals(response.command)) {
				result = new ErrorResponse(response);
			} else if ("set_card2".equals(response.command)) {
				result = new AckResponse(response);
			} else if ("add_manager".equals(response.command)) {
				result = new PassThroughResponse(response);
			} else if ("delete_manager".equals(response.command)) {
				result = new GroupDeleteManagerResponse(response);
			} else if ("query_create".equals(response.command)) {
				result = new GroupCountResponse(response);
			} else if ("add_member".equals(response.command)) {
				result = new GroupAddMemberResponse(response);
			} else if ("get_card".equals(response.command)) {
				result = new GroupGetCardResponse(response);
			} else if ("get_card2".equals(response.command)) {
				result = new GroupGetCard2Response(response);
			} else if ("card_change_notify".equals(response.command)) {
				result = new GroupCardChangeNotifyResponse(response);
			}
		}else if ("config".equals(response.superCommand)) {
			// get_dynamic_config builds the StatusResponse imported from the bean response
			// package. The conference class of the same simple name is used only in the multimedia
			// block.
			if ("get_static_config".equals(response.command)) {
				result = new ResultResponse(response);
			} else if ("get_static_config_list".equals(response.command)) {
				result = new GetStaticConfigListResponse(response);
			} else if ("get_dynamic_config".equals(response.command)) {
				result = new StatusResponse(response);
			}
		} else if ("topic".equals(response.superCommand)) {
			// Several topic commands have the same names as group commands, such as create,
			// add_member, get_member, set_info and transfer. The superCommand check has already
			// separated them, and the notify keys ("topic:create" versus "group:create") keep
			// their receivers apart as well.
			if ("create".equals(response.command)) {
				result = new TopicCreateResponse(response);
			} else if ("create_notify".equals(response.command)) {
				result = new TopicInfoNotifyResponse(response);
			} else if ("add_member".equals(response.command)) {
				result = new TopicAddTopicResponse(response);
			} else if ("add_member_notify".equals(response.command)) {
				result = new TopicAddMemberNotifyResponse(response);
			} else if ("delete_member".equals(response.command)) {
				result = new TopicDeleteMemberResponse(response);
			} else if ("delete_member_notify".equals(response.command)) {
				result = new TopicDeleteMemberNotifyResponse(response);
			} else if ("set_info".equals(response.command)) {
				result = new TopicSetInfoResponse(response);
			} else if ("set_info_notify".equals(response.command)) {
				result = new TopicSetInfoNotifyResponse(response);
			} else if ("get".equals(response.command)) {
				result = new TopicGetResponse(response);
			} else if ("get_member".equals(response.command)) {
				result = new TopicGetMemberResponse(response);
			} else if ("batch_get".equals(response.command)) {
				result = new TopicBatchGetResponse(response);
			} else if ("get_msg_scheme".equals(response.command)) {
				result = new TopicGetMsgSchemeResponse(response);
			} else if ("set_msg_scheme".equals(response.command)) {
				result = new TopicSetMsgSchemeResponse(response);
			} else if ("personal_notify".equals(response.command)) {
				result = new TopicPersonalNotifyResponse(response);
			} else if ("quit".equals(response.command)) {
				result = new RawBodyResponse(response);
			} else if ("quit_notify".equals(response.command)) {
				result = new TopicMemberChangeNotifyResponse(response);
			} else if ("batch_get_msg_scheme".equals(response.command)) {
				result = new TopicBatchGetMsgSchemeResponse(response);
			} else if ("get_latest_topics".equals(response.command)) {
				result = new TopicGetLatestResponse(response);
			} else if ("batch_get_members".equals(response.command)) {
				result = new TopicBatchGetMemberResponse(response);
			} else if ("server_modify_info_notify".equals(response.command)) {
				result = new TopicServerModifyInfoNotifyResponse(response);
			} else if ("join".equals(response.command)) {
				result = new EmptyBodyResponse(response);
			} else if ("join_notify".equals(response.command)) {
				result = new TopicAddTopicNotifyResponse(response);
			} else if ("transfer".equals(response.command)) {
				result = new TopicTransferResponse(response);
			} else if ("transfer_notify".equals(response.command)) {
				result = new TopicTransferNotifyResponse(response);
			}
		} else if ("appcenter".equals(response.superCommand)) {
			// Three appcenter commands are mapped, covering the latest-list fetch, read-ack
			// notifications and general notifications. Any other appcenter command returns null.
			if ("get_latest_appcenters".equals(response.command)) {
				result = new AppCenterGetLatestResponse(response);
			} else if ("appcenter_read_ack_notify".equals(response.command)) {
				result = new ReadAckNotifyResponse(response);
			} else if ("appcenter_notify".equals(response.command)) {
				result = new AppCenterNotifyResponse(response);
			}
		} else if ("multimedia".equals(response.superCommand)) {
			// Conference signalling. Each request and its *_notify counterpart get distinct
			// wrappers and distinct keys, for example "multimedia:join" and
			// "multimedia:join_notify". Some notify commands, such as leave_notify and
			// reject_notify, use differently named notify classes.
			if ("create".equals(response.command)) {
				result = new CreateConferenceResponse(response);
			} else if ("create_notify".equals(response.command)) {
				result = new CreateNotify(response);
			} else if ("cancel".equals(response.command)) {
				result = new CancelResponse(response);
			} else if ("cancel_notify".equals(response.command)) {
				result = new CancelNotify(response);
			} else if ("add_member".equals(response.command)) {
				result = new AddMemberResponse(response);
			} else if ("add_member_notify".equals(response.command)) {
				result = new AddMemberNotifyResponse(response);
			} else if ("join".equals(response.command)) {
				result = new JoinResponse(response);
			} else if ("join_notify".equals(response.command)) {
				result = new JoinNotify(response);
			} else if ("leave".equals(response.command)) {
				result = new LeaveResponse(response);
			} else if ("leave_notify".equals(response.command)) {
				result = new CallStatusNotify(response);
			} else if ("reject".equals(response.command)) {
				// Written with its full package name because the simple name StatusResponse is
				// already imported from the bean response package for the config block.
				result = new com.baidu.hi.voice.conference.StatusResponse(response);
			} else if ("reject_notify".equals(response.command)) {
				result = new RingNotify(response);
			} else if ("query_confsta".equals(response.command)) {
				result = new QueryConfStateResponse(response);
			} else if ("get_member".equals(response.command)) {
				result = new GetMemberResponse(response);
			} else if ("transfer".equals(response.command)) {
				result = new TransferResponse(response);
			} else if ("status".equals(response.command)) {
				result = new AbilityResponse(response);
			} else if ("status_notify".equals(response.command)) {
				result = new AbilityNotify(response);
			}  else if ("query_conf_list".equals(response.command)) {
				result = new QueryConfListResponse(response);
			}  else if ("query_usrconf".equals(response.command)) {
				result = new MembersResponse(response);
			} else if ("id_alloc".equals(response.command)) {
				result = new IdAllocResponse(response);
			} else if ("manage".equals(response.command)) {
				result = new ManageResponse(response);
			} else if ("manage_notify".equals(response.command)) {
				result = new ManageNotify(response);
			}
		} else if ("luckymoney".equals(response.superCommand)) {
			// Only these three notify commands are mapped for luckymoney. Receivers see them under
			// keys such as "luckymoney:pay_notify_new".
			if ("pay_notify_new".equals(response.command)) {
				result = new LuckyMoneyPayNotifyResponse(response);
			} else if ("open_notify_new".equals(response.command)) {
				result = new LuckyMoneyOpenNotifyResponse(response);
			} else if ("finish_notify".equals(response.command)) {
				result = new LuckyMoneyFinishNotifyResponse(response);
			}
		} else if ("app".equals(response.superCommand)) {
			// App messages have separate wrappers for push, route, read ack and read-ack notify.
			// The group app contacts fetch also uses this super command, with a wrapper from the
			// command bean package.
			if ("msg_push_notify".equals(response.command)) {
				result = new AppMsgPushNotifyResponse(response);
			} else if ("msg_route".equals(response.command)) {
				result = new AppMsgRouteResponse(response);
			} else if ("msg_read_ack".equals(response.command)) {
				result = new AppMsgReadAckResponse(response);
			} else if ("msg_read_ack_notify".equals(response.command)) {
				result = new AppMsgReadAckNotifyResponse(response);
			} else if ("get_group_app_contacts".equals(response.command)) {
				result = new GroupAppContactsResponse(response);
			}
		} else if ("pin".equals(response.superCommand)) {
			// Three different pin commands (event_list_sync, change_notify and event_user_del)
			// produce the same wrapper class. The notify key still carries the original command,
			// so a receiver registered only for "pin:change_notify" does not see event_list_sync
			// responses.
			if ("changed_session_list".equals(response.command)) {
				result = new PinChangeSessionListResponse(response);
			} else if ("event_list_sync".equals(response.command)) {
				result = new PinEventListResponse(response);
			} else if ("change_notify".equals(response.command)) {
				result = new PinEventListResponse(response);
			} else if ("event_user_del".equals(response.command)) {
				result = new PinEventListResponse(response);
			}
		} else if ("device".equals(response.superCommand)) {
			// Device linkage has two mappings: event for the direct reply and event_notify for
			// pushed notifications. Any other device command returns null.
			if ("event".equals(response.command)) {
				result = new DeviceResponse(response);
			} else if ("event_notify".equals(response.command)) {
				result = new DeviceEventNotifyResponse(response);
			}
		}
		// Receivers run before the caller gets the result, so by the time buildResponse returns,
		// every subscriber for the key has already processed the object. A null result skips
		// notification entirely.
		if (result != null) {
			// The originating command is passed on unchanged. It is annotated nullable, so
			// receivers may get null here for a response that no request of ours started.
			notifyListeners(result, command);
		}
		// The object returned is the same instance the receivers were given. Null means no wrapper
		// is defined for this superCommand, command and type, and no receiver was called.
		return result;
    }
}
