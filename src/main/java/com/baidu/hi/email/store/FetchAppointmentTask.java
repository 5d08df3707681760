/*
 * Fetches a single calendar meeting for a given calendar id, serving it from the local calendar
 * store when the cached copy is current. execute() looks up the cached entry for the account and
 * id. A missing entry, or one whose stored update time differs from the constructor's timestamp,
 * is deleted and replaced by a server fetch. The fetch searches the calendar folder for an item
 * whose binary meeting extended property equals the id, loads it, copies its fields, attendees,
 * attachments and body into a CachedAttachment, saves that and hands it to the listener. Failures
 * become listener errors: 1 for HTTP or unknown host, 2 for rejected credentials, 3 for other
 * failures and 4 when nothing matches.
 */
package com.baidu.hi.email.store;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.BodyType;
import microsoft.exchange.webservices.data.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.EmailAddress;
import microsoft.exchange.webservices.data.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemTraversal;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.MapiPropertyType;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.Strings;
import microsoft.exchange.webservices.data.WellKnownFolderName;

public class FetchAppointmentTask extends FetchEmailTask {

    private static final String TAG = "FetchAppointment";

    private final String mCalendarId;
    /**
     * Stored as the update time of each fetched entry. execute() treats a cached entry as current
     * only when its update time equals this value exactly.
     */
    private final long calendarTimestamp ;

    public FetchAppointmentTask(String calendarId, long calendarTimestamp, EmailTaskListener listener) {
        super(listener);
        this.mCalendarId = calendarId;
        this.calendarTimestamp = calendarTimestamp;
    }

    private CachedAttachment fetchAppointmentFromServer(final String id) {
        try {
            LogUtil.d(TAG, "Email::DEBUG fetchMessageIDFromServerByCalId start: " + id);

            // One result is enough because only the first match is ever used.
            ItemView view = new ItemView(1);
            view.setOffset(0);

            SearchFilter.IsEqualTo filter = new SearchFilter.IsEqualTo(
                    new ExtendedPropertyDefinition(DefaultExtendedPropertySet.Meeting, 0x3,
                            MapiPropertyType.Binary), id);

            view.setTraversal(ItemTraversal.Shallow);
            LogUtil.d(TAG, "Email::DEBUG FolderId:" + id);

            FindItemsResults<Item> findMeta = service.findItems(
                    WellKnownFolderName.Calendar, filter, view);
            // A cancel during the search ends the fetch without sending any error to the listener.
            if (super.isCanceled()) {
                return null;
            }
            ArrayList<Item> items = findMeta.getItems();

            if (items == null || items.size() == 0) {
                LogUtil.e(TAG,
                        "Email::DEBUG Appointment Not Found");
                notifyError(4, "没有找到相关邮件");
                return null;
            }

            LogUtil.d(TAG, "Email::DEBUG Appointment Found");

            // Cleared as soon as a matching item exists and before loading, so it stays false even
            // if the later load or save throws.
            this.setNotifyOnFinish(false);
            microsoft.exchange.webservices.data.Appointment appointment = (microsoft.exchange.webservices.data.Appointment) items.get(0);

            LogUtil.d(TAG, "Email::DEBUG Load Appointment start");
            appointment.load();

            MessageBody body = appointment.getBody();

            CachedAttachment hiaAppointment = new CachedAttachment();
            hiaAppointment.setAccountId(account.getId());
            String subject = appointment.getSubject();
            hiaAppointment.setSubject(subject == null ? "" : subject);
            String location = appointment.getLocation();
            hiaAppointment.setCachedFile(location == null ? "" : location);
            // The zone's raw offset is added to every time, ignoring daylight saving. In a zone
            // eight hours ahead, 28,800,000 ms are added, so a meeting starting at 01:00 UTC is
            // stored as the epoch value of 09:00 UTC.
            hiaAppointment.setStartTime(appointment.getStart().getTime() + TimeZone.getDefault().getRawOffset());
            hiaAppointment.setEndTime(appointment.getEnd().getTime() + TimeZone.getDefault().getRawOffset());
            hiaAppointment.setTimeStamp(appointment.getDateTimeSent().getTime() + TimeZone.getDefault().getRawOffset());
            hiaAppointment.setSender(formatAddress(appointment.getOrganizer()));
            // The organizer is passed in so it is dropped from the required attendees. Optional
            // attendees get no sender and keep every address.
            hiaAppointment.setToRecipients(formatAddressList(appointment.getRequiredAttendees(), appointment.getOrganizer()));
            hiaAppointment.setCcRecipients(formatAddressList(appointment.getOptionalAttendees(), null));
            // The calendar id is kept in the display-name field of the cached entry.
            hiaAppointment.setDisplayName(id);
            hiaAppointment.setServerId(appointment.getId().toString());
            // Saving the caller's timestamp rather than a server value lets the next execute()
            // with the same timestamp use the cache.
            hiaAppointment.setLastUpdateTime(calendarTimestamp);
            AttachmentCollection attachments = appointment.getAttachments();
            if (attachments != null) {
                // Only a 0 or 1 flag is stored, not the real count; three attachments give 1.
                hiaAppointment.setAttachmentCount(attachments.getCount() > 0 ? 1 : 0);
                ArrayList<HiEmailAttachment> atts = buildAttachments(attachments);
                hiaAppointment.setAttachments(atts);
            }

            EmailMessageBody msgBody = new EmailMessageBody();
            if (body.getBodyType() == BodyType.HTML) {
                msgBody.setHtmlContent(MessageBody.getStringFromMessageBody(body));
                // An attachment that is not yet inline but whose content id the HTML references as
                // src="cid:<id>" is marked inline. With content id img1, the text src="cid:img1"
                // anywhere in the body triggers it.
                for (HiEmailAttachment att : hiaAppointment.getAttachments()) {
                    if (!att.isInline()
                            && !TextUtils.isEmpty(att.getContentId())
                            && msgBody.getHtmlContent().contains("src=\"cid:" + att.getContentId())) {
                        att.setInline(true);
                    }
                }
            } else {
                msgBody.setTextContent(MessageBody.getStringFromMessageBody(body));
            }

            hiaAppointment.setContentAndResolve(msgBody, true);

            // Saved before returning, so later runs of execute() with the same timestamp find it
            // in the store.
            StoreManager.getInstance().saveCalendar(hiaAppointment);

            LogUtil.d(TAG, "Email::DEBUG fetchEmailDataFromServer end");
            return hiaAppointment;

        }  catch (EWSHttpException httpException) {
            notifyError(1, "HTTP 请求出错误");
            LogUtil.e(TAG,
                    "", httpException);

        } catch (ServiceRequestException exception) {
            // Unknown host is checked first, so a name-resolution failure is reported as a
            // connection problem rather than a general request error.
            if (exception.getCause() instanceof UnknownHostException) {
                notifyError(1, "无法连接到服务器");
            } else if (ExchangeServiceSupport.isUserNameOrPasswordInvalid(exception)) {
                notifyError(2, "用户名或者密码错误");
            } else {
                notifyError(3, "EWS 请求请求错误");
            }
            LogUtil.e(TAG,
                    "", exception);
        } catch (Error | Exception othersError) {
            // Error is caught as well as Exception, so a thrown Error also ends as code 3 instead
            // of reaching run().
            notifyError(3, "处理异常");
            LogUtil.e(TAG,
                    "", othersError);
        }
        return null;
    }

    /**
     * Joins attendees into one comma-separated string. Each entry is written as name <address>, or
     * as the bare address when the name is empty, and names containing a comma are quoted. Entries
     * whose address equals the sender's are skipped; an organizer plus one attendee named "Ops,
     * East" yields only "Ops, East" in quotes followed by the address in angle brackets.
     */
    private String formatAddressList(microsoft.exchange.webservices.data.AttendeeCollection data, EmailAddress senderAddress) {
        StringBuilder builder = new StringBuilder();

        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            EmailAddress address = (EmailAddress) iterator.next();

            //跳过与发件人相同的地址，列表中只有这一个地址时除外
            if (senderAddress != null && address.getAddress().equals(senderAddress.getAddress())) {
                // With a single entry the organizer is kept, so a meeting whose only required
                // attendee is the organizer still shows that address.
                if (data.getCount() > 1)
                    continue;
            }

            if (builder.length() > 0) {
                builder.append(',');
            }

            String name = address.getName();
            if (!TextUtils.isEmpty(name)) {
                if (name.contains(",")) builder.append("\"");
                builder.append(name);
                if (name.contains(",")) builder.append("\"");
                builder.append(" <");
                builder.append(address.getAddress());
                builder.append(">");
            } else {
                builder.append(address.getAddress());
            }
        }

        return builder.toString();
    }

    /**
     * Formats one address the same way formatAddressList() does, quoting a name that contains a
     * comma and putting the address in angle brackets after it.
     */
    @Override
    protected String formatAddress(EmailAddress data) {
        StringBuilder builder = new StringBuilder();

        if (builder.length() > 0) {
            builder.append(',');
        }

        String name = data.getName();
        if (!TextUtils.isEmpty(name)) {
            if (name.contains(",")) builder.append("\"");
            builder.append(name);
            if (name.contains(",")) builder.append("\"");
            builder.append(" <");
            builder.append(data.getAddress());
            builder.append(">");
        } else {
            builder.append(data.getAddress());
        }

        return builder.toString();
    }


    @Override
    public void execute() {

        LogUtil.d(TAG, "start:" + mCalendarId);

        CachedAttachment data = StoreManager.getInstance().queryCalendar(account.getId(), mCalendarId);
        // A mismatch in either direction, older or newer, counts as stale.
        if (data == null || data.getLastUpdateTime() != calendarTimestamp) {
            if (data != null) {
                // The stale entry is deleted before the fetch, so if the fetch fails the store
                // holds nothing for this id.
                StoreManager.getInstance().deleteCalendar(data);
            }
            data = fetchAppointmentFromServer(mCalendarId);
        }

        // A null here means the fetch already reported an error, was canceled or found nothing, so
        // no result is sent.
        if (data != null) {
            notifyResult(data);
        }
    }

    @Override
    public boolean matchesItem(StoreItem data) {
        // Always false, so no stored item is ever matched to this task.
        return false;
    }

    /**
     * Two tasks are equal when their calendar ids match, regardless of timestamp or listener;
     * hashCode() uses the same id.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (this == obj) {
                result = true;
            } else if (obj.getClass() == getClass()) {
                FetchAppointmentTask inpt = (FetchAppointmentTask) obj;
                result = ObjectUtils.equals(mCalendarId, inpt.mCalendarId);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(mCalendarId);
    }
}
