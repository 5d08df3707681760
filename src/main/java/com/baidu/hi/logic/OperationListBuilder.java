/*
 * Builds the ordered list of AgentItem entries for a chat's operation panel, one add call per
 * entry, and each call returns the builder for chaining. Most built-in entries carry a fixed
 * negative string code, an icon selector and a label. addFile and addVoiceCall choose the code
 * from the chat type given to the constructor. getOperationLists stores the list size in a static
 * counter, which getPageNum turns into a count of eight-item pages. So getPageNum reflects the
 * list most recently fetched by any builder.
 */
package com.baidu.hi.logic;

import com.baidu.hi.R;
import com.baidu.hi.entity.AgentItem;

import java.util.ArrayList;
import java.util.List;

public class OperationListBuilder {
	private final int chatType;

	private final List<AgentItem> list;

	/**
	 * Shared by every builder and updated only in getOperationLists. Before any such call it is 2,
	 * so getPageNum returns 1.
	 */
	private static int COUNT = 2;

	public static int getPageNum() {
		int pageNum = 0;
		// Rounds up to whole pages of eight: 16 gives 2, 17 gives (17 - 1) / 8 + 1 = 3, and 0
		// gives 0.
		if (COUNT % 8 == 0) {
			pageNum = COUNT / 8;
		} else if (COUNT % 8 > 0) {
			pageNum = (COUNT - (COUNT % 8)) / 8 + 1;
		}
		return pageNum;
	}

	/**
	 * chatType is fixed here and is read only by addFile and addVoiceCall.
	 */
	public OperationListBuilder(int mChatType) {
		super();
		chatType = mChatType;
		list = new ArrayList<>();
	}

	/**
	 * 作为外部功能组件的入口，只负责初始化数据呈现界面，不对点击事件进行任何处理
	 *
	 * @param agentId     id
	 * @param resId       icon
	 * @param resNameId   icon名称
	 * @param resName     icon标签
	 * @param description icon描述
	 * @param groupId     群组id
	 * @return 当前构建器
     */
	public OperationListBuilder addItem(String agentId, String resId,
			String resNameId, String resName, String description, long groupId) {
		// Entries keep the order of the add calls, and repeated calls add repeated entries.
		list.add(new AgentItem(agentId, resId, resNameId, resName, description, groupId));
		return this;
	}

	public OperationListBuilder addTodo() {
		list.add(new AgentItem(
				"-4",
				R.drawable.todo_button_selector,
				R.string.create_todo));
		return this;
	}

	public OperationListBuilder addPhoto() {
		list.add(new AgentItem(
				"-1",
				R.drawable.photo_button_selector,
				R.string.chat_photohraph));
		return this;
	}

	public OperationListBuilder addPicture() {
		list.add(new AgentItem(
				"-2",
				R.drawable.pic_button_selector,
				R.string.pic));
		return this;
	}

	public OperationListBuilder addFile() {
		// The code depends on chatType: 1 and 7 give "-12", 2 gives "-7", 6 gives "-8", and any
		// other type gives "-9". The icon and label are the same in every case.
		switch (chatType) {
			case 1:
			case 7:
				list.add(new AgentItem(
						"-12",
						R.drawable.file_button_selector,
						R.string.file));
				break;
			case 2:
				list.add(new AgentItem(
						"-7",
						R.drawable.file_button_selector,
						R.string.file));
				break;
			case 6:
				list.add(new AgentItem(
						"-8",
						R.drawable.file_button_selector,
						R.string.file));
				break;
			default:
				list.add(new AgentItem(
						"-9",
						R.drawable.file_button_selector,
						R.string.file));
				break;
		}
		return this;
	}

	public OperationListBuilder addVoiceCall() {
		// Only chat types 1, 2 and 6 get a voice call entry, "-6" for 1 and "-5" for 2 and 6. For
		// any other type the call adds nothing but still returns the builder.
		switch (chatType) {
			case 1:
				list.add(new AgentItem(
						"-6",
						R.drawable.voice_phone_chat_button_selector,
						R.string.voice_call));
				break;
			case 2:
			case 6:
				list.add(new AgentItem(
						"-5",
						R.drawable.voice_phone_chat_button_selector,
						R.string.voice_call));
				break;
			default:
				break;
		}
		return this;
	}

	public OperationListBuilder addCall() {
		AgentItem item = new AgentItem(
				"0",
				R.drawable.voice_phone_chat_button_selector,
				R.string.call);
		// Besides this entry, only the receipt and voice input entries also get a view id through
		// setId.
		item.setId(R.id.tips_chat_operation_call);
		list.add(item);
		return this;
	}

	public OperationListBuilder addLuckyMoney() {
		// The fourth argument is a string flag; the lucky money, vcard, receipt, like lucky money
		// and voice input entries pass one.
		list.add(new AgentItem(
				"-10",
				R.drawable.lucky_money_chat_button_selector,
				R.string.lucky_money,
				"flag_op_grid_luckmoney"));
		return this;
	}

	public OperationListBuilder addVcard() {
		list.add(new AgentItem(
				"-11",
				R.drawable.card_selector,
				R.string.vcard_op ,
				"flag_op_grid_vcard"));
		return this;
	}

	public OperationListBuilder addReceipt() {
		AgentItem item = new AgentItem(
				"-14",
				R.drawable.receipt_selector,
				R.string.receipt_op,
				"flag_op_receipt");
		item.setId(R.id.tips_chat_operation_receipt);
		list.add(item);
		return this;
	}

	public OperationListBuilder addLikeLuckyMoney() {
		list.add(new AgentItem(
				"-15",
				R.drawable.like_lucky_money_selector,
				R.string.lucky_money_type_like_aio,
				"flag_op_like_luckmoney"));
		return this;
	}

	public OperationListBuilder addVoiceInput() {
		AgentItem item = new AgentItem(
				"-16",
				R.drawable.chat_operation_voice_selector,
				R.string.operation_voice_input,
				"flag_op_voice_input");
		item.setId(R.id.tips_chat_operation_voice);
		list.add(item);
		return this;
	}

	public OperationListBuilder addLocation() {
		list.add(new AgentItem(
				"-17",
				R.drawable.chat_operation_location_selector,
				R.string.operation_send_location));
		return this;
	}

	public OperationListBuilder addNotes() {
		list.add(new AgentItem(
				"-18",
				R.drawable.chat_operation_note_selector,
				R.string.notes));
		return this;
	}

	public List<AgentItem> getOperationLists() {
		// Fetching the list is what updates the shared page counter, so getPageNum matches this
		// list only after this call. The builder's own list is returned, so later add calls change
		// it without updating the counter.
		COUNT = list.size();
		return list;
	}

}
