/*
 * Finds one mail by its Internet message id across a comma-separated list of Exchange folder ids
 * and reports it to the listener. execute first asks StoreManager for a stored copy in the
 * matching mailbox records. Only when none is found does it query each folder on the server in
 * list order, stopping at the first hit. fetchMessageFromServer loads the item through EWS, turns
 * its headers, attachments and body into an EmailMessage, rewrites inline image references and
 * saves it. A folder's failures reach notifyError only when it is the last folder, so earlier
 * misses stay silent while later folders are tried.
 */
package com.baidu.hi.email.store;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.Attachment;
import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.BodyType;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.EmailAddress;
import microsoft.exchange.webservices.data.EmailAddressCollection;
import microsoft.exchange.webservices.data.EmailMessageSchema;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemTraversal;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.ServiceVersionException;
import microsoft.exchange.webservices.data.Strings;

public class FetchEmailTask extends EmailTask{
	
	/**
	 * Comma-separated server folder ids, searched in order.
	 */
	private String folderIds;
	/**
	 * Internet message id, used both as the local lookup key and as the server search filter.
	 */
	private String messageId;
	
	public FetchEmailTask(String folderIds, String messageId, EmailTaskListener listener) {
		super(listener);
		this.folderIds = folderIds;
		this.messageId = messageId;
	}

	/**
	 * Leaves folderIds and messageId null.
	 */
	FetchEmailTask(EmailTaskListener listener) {
        super(listener);
    }

    private String formatAddressList(EmailAddressCollection addressCollection) {
        StringBuilder str = new StringBuilder();
        for (EmailAddress recipientEmailAddress : addressCollection) {
            if(str.length() > 0) {
                str.append(',');
            }
            String name = recipientEmailAddress.getName();
            if(!TextUtils.isEmpty(name)){
                if(name.contains(",")) {
                    str.append("\"");
                }
                str.append(name);
                if(name.contains(",")) {
                    str.append("\"");
                }
                str.append(" <");
                str.append(recipientEmailAddress.getAddress());
                str.append(">");
            } else {
                str.append(recipientEmailAddress.getAddress());
            }
        }
        return str.toString();
    }

    /**
     * Single-address form of formatAddressList, with the same quoting rule.
     */
    protected String formatAddress(EmailAddress emailAddress) {
        StringBuilder str = new StringBuilder();
        if(!TextUtils.isEmpty(emailAddress.getName())){
            if(emailAddress.getName().contains(",")) {
                str.append("\"");
            }
            str.append(emailAddress.getName());
            if(emailAddress.getName().contains(",")) {
                str.append("\"");
            }
            str.append(" <");
            str.append(emailAddress.getAddress());
            str.append(">");
        } else {
            str.append(emailAddress.getAddress());
        }
        return str.toString();
    }

    /**
     * Turns each EWS attachment into a HiEmailAttachment with state 0, and with an empty MIME type
     * when the server sends none.
     */
    ArrayList<HiEmailAttachment> buildAttachments(AttachmentCollection collection) {
        ArrayList<HiEmailAttachment> list = new ArrayList<>();
        for (Attachment attachment : collection) {
            HiEmailAttachment hiEmailAttachment = new HiEmailAttachment();
            hiEmailAttachment.setDownloadedSize(account.getId());
            hiEmailAttachment.setState(0);
            hiEmailAttachment.setFileName(attachment.getName());
            hiEmailAttachment.setMimeType(attachment.getContentType()==null?"":attachment.getContentType());
            hiEmailAttachment.setContentId(attachment.getContentId());
            // A ServiceVersionException on the inline or size property is printed and that value
            // is left unset, so the attachment is still added.
            try {
                hiEmailAttachment.setInline(attachment.getIsInline());
            } catch (ServiceVersionException e) {
                e.printStackTrace();
            }
            try {
                hiEmailAttachment.setSize(attachment.getSize());
            } catch (ServiceVersionException e) {
                e.printStackTrace();
            }
            hiEmailAttachment.setCachedFile(attachment.getId());
            list.add(hiEmailAttachment);
        }
        return list;
    }

    /**
     * Returns the saved message, or null when the task is cancelled, the item is not found or
     * anything is thrown. Errors go to the listener only when isLastFolder is true.
     */
    private EmailMessage fetchMessageFromServer(String folderId, boolean isLastFolder){
        EmailMessage email;
		try{
            LogUtil.d("FetchMessageTask", "Email::DEBUG fetchEmailDataFromServer start: " + messageId);
            // A one-item page from offset 0 with shallow traversal is enough, because the filter
            // targets a single message id.
            ItemView view = new ItemView(1);
            view.setOffset(0);
			SearchFilter.IsEqualTo filter =
					new SearchFilter.IsEqualTo(EmailMessageSchema.InternetMessageId, messageId);
			view.setTraversal(ItemTraversal.Shallow);
            LogUtil.d("FetchMessageTask", "Email::DEBUG FolderId:" + folderId);
			FindItemsResults<Item> results = service.findItems(new FolderId(folderId), filter, view);
            // Checked right after the network call, so a cancelled task returns without building
            // or saving anything.
            if(isCanceled()) {
                return null;
            }
            ArrayList<Item> items = results.getItems();
			if(items==null||items.size()==0){
                LogUtil.e("FetchMessageTask", "Email::DEBUG Message Not Found");
                // Code 4 means not found. Earlier folders stay silent so that the next folder can
                // still be tried.
                if(isLastFolder){
                    notifyError(4, "没有找到相关邮件");
                }
				return null;
			}
            LogUtil.d("FetchMessageTask", "Email::DEBUG Message Found");
            // Turns off the finish notification once the item is found.
            // FetchTaskManager.cancelTask returns the task's isNotifyOnFinish value, so this
            // changes what a later cancel reports.
            setNotifyOnFinish(false);
			microsoft.exchange.webservices.data.EmailMessage mt = (microsoft.exchange.webservices.data.EmailMessage) items.get(0);
            LogUtil.d("FetchMessageTask", "Email::DEBUG Load Message start");
            // findItems returns only a partial property set, so load fetches the full item before
            // the getters below read its body and attachments.
            mt.load();
            LogUtil.d("FetchMessageTask", "Email::DEBUG Load Message end");
            email = new EmailMessage();
            // Every fetched message gets id 1, which getLocation, getHtmlFilePath and the
            // attachment locations then use.
            email.setId(1);
            // Maps the server folder id to a local mailbox record, creating the record if needed,
            // so the message carries local account and folder ids.
            FolderRecord mailbox = StoreManager.getInstance().getOrCreateMailbox(account.getId(), folderId);
            email.setFolderId(mailbox.getId());
            email.setAccountId(mailbox.getAccountId());
            email.setFolderServerId(folderId);
            email.setSender(formatAddress(mt.getSender()));
			email.setServerId(mt.getId().toString());
            email.setInternetMessageId(mt.getInternetMessageId());
            email.setSubject(mt.getSubject());
            // This EWS item class marks a meeting invitation and sets flag bit 0x1.
            if("IPM.Schedule.Meeting.Request".equals(mt.getItemClass())) {
                email.markAsMeetingRequest();
            }
            // Adds the default time zone's raw offset, without daylight saving, to the received
            // time: 08:00 UTC in a zone at +8 hours is stored as 16:00.
            email.setTimeStamp(mt.getDateTimeReceived().getTime() + TimeZone.getDefault().getRawOffset());
            email.setToRecipients(formatAddressList(mt.getToRecipients()));
            email.setCcRecipients(formatAddressList(mt.getCcRecipients()));
            email.setBccRecipients(formatAddressList(mt.getBccRecipients()));
            LogUtil.d("FetchMessageTask", "get message replayto:"+formatAddress(mt.getFrom()));
            // Reply-to is taken from the From address, while the sender comes from getSender.
            email.setReplyTo(formatAddress(mt.getFrom()));
            AttachmentCollection attachments = mt.getAttachments();
            if(attachments != null) {
                // Stores 1 when there is at least one attachment, not the number of attachments.
                email.setAttachmentCount((attachments.getCount() > 0) ? 1 : 0);
                email.setAttachmentList(buildAttachments(attachments));
            }

            MessageBody body = mt.getBody();

            EmailMessageBody messageBody = new EmailMessageBody();
            if(body.getBodyType() == BodyType.HTML) {
                messageBody.setHtmlContent(MessageBody.getStringFromMessageBody(body));
                // Non-inline attachments whose content id appears as src="cid:<id>" in the HTML
                // are marked inline. When the server returned no collection, this loops over the
                // empty list made by the EmailMessage constructor.
                for (HiEmailAttachment tmpAttachment : email.getAttachments()) {
                    if (!tmpAttachment.isInline()) {
                        if (!TextUtils.isEmpty(tmpAttachment.getContentId())
                                && messageBody.getHtmlContent().contains("src=\"cid:" + tmpAttachment.getContentId())) {
                            tmpAttachment.setInline(true);
                        }
                    }
                }
            } else {
                messageBody.setTextContent(MessageBody.getStringFromMessageBody(body));
            }
            // Rewrites cid image references to local file names. The location this step needs was
            // set above.
            email.setContentAndResolve(messageBody, true);
            // A failed save is only logged; the message is still returned.
            if(!StoreManager.getInstance().saveMessage(email)) {
                LogUtil.e("FetchMessageTask", "saveMessage fail");
            }
            LogUtil.d("FetchMessageTask", "Email::DEBUG fetchEmailDataFromServer end");
		}catch (EWSHttpException e){
            if(isLastFolder){
                notifyError(1, "HTTP 请求出错误");
            }
            LogUtil.e("FetchMessageTask", "", e);
			return null;
		}catch (ServiceRequestException e){
            if(isLastFolder) {
                if (e.getCause() instanceof UnknownHostException) {
                    notifyError(1, "无法连接到服务器");
                } else if (ExchangeServiceSupport.isUserNameOrPasswordInvalid(e)) {
                    notifyError(2, "用户名或者密码错误");
                } else {
                    notifyError(3, "EWS 请求请求错误");
                }
            }
            LogUtil.e("FetchMessageTask", "", e);
			return null;
		}catch (Error | Exception e){
            if(isLastFolder) {
                notifyError(3, "处理异常");
            }
            LogUtil.e("FetchMessageTask", "", e);
			return null;
		}
		
		return email;
	}
	
	/**
	 * Uses the same split as execute, so the local and server lookups cover the same folder list.
	 */
	private String[] splitFolderIds(String folderIds){
		return folderIds.split(",");
	}
	
	@Override
	public void execute(){
		LogUtil.d("FetchMessageTask", "start:" + messageId);
		EmailMessage emailMessage = null;
        // The local lookup runs first and covers all listed folders at once; missing mailbox
        // records are created here.
        ArrayList<FolderRecord> mailboxes = StoreManager.getInstance().getOrCreateMailboxes(account.getId(), folderIds.split(","));
        if(!mailboxes.isEmpty()) {
            emailMessage = StoreManager.getInstance().queryMessageInMailboxes(account.getId(), mailboxes, messageId);
        }
        if(emailMessage == null) {
    		String[] array = splitFolderIds(folderIds);
    		for(int i=0; i<array.length; i++){
                // i == array.length - 1 marks the last folder, the only one allowed to report an
                // error.
                emailMessage = fetchMessageFromServer(array[i], i==array.length-1);
    			if(emailMessage!=null){
                    break;
                }
    		}
        }
        // Nothing is sent when no message was found; any error was already reported.
        if(emailMessage != null) {
        	notifyResult(emailMessage);
        }
	}

	@Override
	public boolean matchesItem(StoreItem item) {
		return false;
	}
	
	/**
	 * Two tasks are equal when folder list and message id both match, which lets FetchTaskManager
	 * drop a repeated request.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		
		if(this == o) {
	        return true;
	    }
		
		if(o.getClass() != getClass()) {
	        return false;
	    }
		
		FetchEmailTask other = (FetchEmailTask)o;
	    return ObjectUtils.equals(folderIds, other.folderIds)
	    		&& ObjectUtils.equals(messageId, other.messageId);
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hash(folderIds, messageId);
	}
	
}
