package com.baidu.hi.task.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * oa task
 *
 */
public class OATask implements Parcelable {
    public long taskDbId;
    public long taskId;
    /**
     * Defaults to 3 for a task built in code; fromXml replaces it with the ctype attribute, which
     * its int parse helper turns into 0 when the value is absent or rejected.
     */
    public int chatType = 3;
    public long chatTarget;
    public String cbdTarget;
    public int src;
    public int target;
    public String title = "";
    public String description = "";
    public String location;
    public long startTime;
    public long endTime;
    public long remindTime;
    public long finishTime;
    public long removeTime;
    public long archiveTime;
    public String extraString1;
    public long extraLong1;
    public long extraLong2;
    public long creatorId;
    public String creatorAccount;
    public String creatorName;
    public String extraString2;
    public String extraString3;
    public int extraInt1 = 0;
    /**
     * Set by the JSON readers from the time fields to 0, 1, 2, 4, 5 or 6; isFinished treats 4 as
     * finished.
     */
    public int status = 0;
    public int extraInt2 = 0;
    public int extraInt3 = 0;
    public int extraInt4 = 0;
    public int extraInt5 = 0;
    public String extraString4;
    public int extraInt8;
    public String extraString5;
    public String extraString6;
    public int extraInt7;
    /**
     * Stays 1 unless a JSON reader finds an isrecipient key.
     */
    public int isRecipient = 1;
    /**
     * Starts as an empty list so the readers can add contacts without a null check; after
     * unparceling it holds whatever createTypedArrayList returns.
     */
    public List<ContactsSelectSort> recipients = new ArrayList<ContactsSelectSort>();

    public OATask(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on one side without the other makes every later field read from the wrong position.
     */
    OATask(Parcel in){
        taskDbId = in.readLong();
        taskId = in.readLong();
        chatType = in.readInt();
        chatTarget = in.readLong();
        cbdTarget = in.readString();
        src = in.readInt();
        target = in.readInt();
        title = in.readString();
        description = in.readString();
        location = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        remindTime = in.readLong();
        finishTime = in.readLong();
        removeTime = in.readLong();
        archiveTime = in.readLong();
        extraString1 = in.readString();
        extraLong1 = in.readLong();
        extraLong2 = in.readLong();
        creatorId = in.readLong();
        creatorAccount = in.readString();
        creatorName = in.readString();
        extraString2 = in.readString();
        extraString3 = in.readString();
        extraInt1 = in.readInt();
        status = in.readInt();
        extraInt2 = in.readInt();
        extraInt3 = in.readInt();
        extraInt4 = in.readInt();
        extraInt5 = in.readInt();
        extraString4 = in.readString();
        extraInt8 = in.readInt();
        extraString5 = in.readString();
        extraString6 = in.readString();
        isRecipient = in.readInt();
        extraInt7 = in.readInt();
        recipients = in.createTypedArrayList(ContactsSelectSort.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;  //默认实现为0
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskDbId);
        dest.writeLong(taskId);
        dest.writeInt(chatType);
        dest.writeLong(chatTarget);
        dest.writeString(cbdTarget);
        dest.writeInt(src);
        dest.writeInt(target);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(remindTime);
        dest.writeLong(finishTime);
        dest.writeLong(removeTime);
        dest.writeLong(archiveTime);
        dest.writeString(extraString1);
        dest.writeLong(extraLong1);
        dest.writeLong(extraLong2);
        dest.writeLong(creatorId);
        dest.writeString(creatorAccount);
        dest.writeString(creatorName);
        dest.writeString(extraString2);
        dest.writeString(extraString3);
        dest.writeInt(extraInt1);
        dest.writeInt(status);
        dest.writeInt(extraInt2);
        dest.writeInt(extraInt3);
        dest.writeInt(extraInt4);
        dest.writeInt(extraInt5);
        dest.writeString(extraString4);
        dest.writeInt(extraInt8);
        dest.writeString(extraString5);
        dest.writeString(extraString6);
        // isRecipient goes before extraInt7 here, matching the read order in the Parcel
        // constructor rather than the order of the field declarations.
        dest.writeInt(isRecipient);
        dest.writeInt(extraInt7);
        // Each ContactsSelectSort is written by its own writeToParcel, and the Parcel constructor
        // rebuilds them with ContactsSelectSort.CREATOR.
        dest.writeTypedList(recipients);
    }

    /**
     * Required by Parcelable; createFromParcel and newArray delegate to helpers that call the
     * package-private Parcel constructor and allocate a plain array.
     */
    public static final Parcelable.Creator<OATask> CREATOR = new Creator<OATask>() {
        @Override
        public OATask createFromParcel(Parcel source) {
            return createTask(source);
        }

        @Override
        public OATask[] newArray(int size) {
            return newTaskArray(size);
        }

        public OATask createTask(Parcel source){
            return new OATask(source);
        }

        public OATask[] newTaskArray(int size){
            return new OATask[size];
        }
    };

    public static OATask fromXml(String xml) {
        if (xml == null || xml.length() == 0) {
            return null;
        }
        OATask task = new OATask();

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes()),
                    "UTF-8");
            boolean done = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("todomsg".equals(parser.getName())) {
                            task = new OATask();
                            task.src = parseIntAttribute(parser, "src");
                            task.target = parseIntAttribute(parser, "target");
                            task.taskId = parseLongAttribute(parser, "tdid");
                            task.taskDbId = parseLongAttribute(parser, "tddbid");
                            task.chatType = parseIntAttribute(parser, "ctype");
                            task.chatTarget = parseLongAttribute(parser, "ctarget");
                            task.cbdTarget = parseStringAttribute(parser, "cbdtarget");
                        }
                        // Both creator fields take the name attribute, which toXmlFull fills with
                        // the logged-in user's account.
                        if ("creator".equals(parser.getName())) {
                            task.creatorId = parseLongAttribute(parser, "uid");
                            task.creatorName = parseStringAttribute(parser, "name");
                            task.creatorAccount = parseStringAttribute(parser, "name");
                        }
                        if ("info".equals(parser.getName())) {
                            // deadline and create_time are in seconds: deadline="60" becomes
                            // endTime 60000.
                            task.endTime = parseLongAttribute(parser, "deadline") * 1000;
                            task.title = StringUtil
                                    .unescapeXmlWithNewlines(parseStringAttribute(parser, "title"));
                            task.description = StringUtil
                                    .unescapeXmlWithNewlines(parseStringAttribute(parser, "content"));
                            task.startTime = parseLongAttribute(parser, "create_time") * 1000;
                        }
                        if ("recipient".equals(parser.getName())) {
                            if (task.recipients == null) {
                                task.recipients = new ArrayList<ContactsSelectSort>();
                            }
                            // uid goes through Long.valueOf, so a missing or non-numeric uid
                            // throws NumberFormatException out of fromXml, because only parser and
                            // I/O exceptions are caught. bdid is stored as the raw string.
                            String uid = parser.getAttributeValue(null, "uid");
                            String bdid = parser.getAttributeValue(null, "bdid");
                            ContactsSelectSort contacts = new ContactsSelectSort();
                            contacts.setFriendId(Long.valueOf(uid));
                            contacts.setBaiduId(bdid);
                            task.recipients.add(contacts);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        if ("todomsg".equals(parser.getName())) {
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Reads the plain server task form, in which creator is an account string used as both name
     * and account and missing keys fall back to 0 or empty strings. Each entry of recipients
     * becomes a contact with only its Baidu id set.
     */
    public static OATask fromJson(JSONObject json) {
        OATask task = new OATask();
        task.taskId = json.optLong("tdid");
        task.creatorName = json.optString("creator", "");
        task.creatorAccount = json.optString("creator", "");
        task.startTime = json.optLong("create_time")*1000;
        task.remindTime = json.optLong("remind_time")*1000;
        task.endTime = json.optLong("deadline") * 1000;
        task.archiveTime = json.optLong("archive_time")*1000;
        task.removeTime = json.optLong("remove_time")*1000;
        task.finishTime = json.optLong("finish_time")*1000;
        task.title = json.optString("title", "");
        task.description = json.optString("content", "");
        task.src = json.optInt("src", 0);
        task.target = json.optInt("target", 0);
        if (json.has("isrecipient")) {
            // The value is read as a string and parsed, so a present but non-numeric isrecipient
            // throws NumberFormatException.
            task.isRecipient = Integer.parseInt(json.optString("isrecipient"));
        }
        // 根据各时间点推算任务状态，删除、完成、归档以最晚的时间为准
        task.status = 0;
        // Later checks override earlier ones: a deadline alone gives 1, and a remind time gives 2
        // even when a deadline is set. Among remove (6), finish (4) and archive (5) the largest
        // nonzero time wins, and a tie goes to the earlier check. Example: remove 1000, finish
        // 2000, archive 1500. Remove sets max 1000 and status 6. Finish 2000 > 1000 sets max 2000
        // and status 4. Archive 1500 is not above 2000, so status stays 4.
        if (task.endTime > 0) {
            task.status = 1;
        }
        if (task.remindTime > 0) {
            task.status = 2;
        }
        long max = 0;
        if (task.removeTime > max) {
            max = task.removeTime;
            task.status = 6;
        }
        if (task.finishTime > max) {
            max = task.finishTime;
            task.status = 4;
        }
        if (task.archiveTime > max) {
            task.status = 5;
        }
        // A missing or empty array leaves recipients as the empty list from the field initializer.
        JSONArray jsonArray = json.optJSONArray("recipients");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ContactsSelectSort contacts = new ContactsSelectSort();
                contacts.setBaiduId(jsonArray.optString(i));
                task.recipients.add(contacts);
            }
        }
        return task;
    }

    /**
     * Resolves an IM id to a display name. It tries the local friend row with that _id first, then
     * the logged-in user's nickname when the id is theirs. Otherwise, or when that nickname is
     * null, it falls back to the id as decimal text. A null display name from the friend row
     * becomes an empty string.
     */
    private static String resolveName(long imid) {
        String name;
        Friend user = FriendsDBUtil.getInstance().queryFirstFriend("_id =? ", new String[]{String.valueOf(imid)}, "");
        if (user != null){
            name = user.getDisplayName();
        } else {
            if (Long.valueOf(imid).equals(AccountUtil.getInstance().getNowUser().imid)) {
                if (AccountUtil.getInstance().getNowUser().nickname == null) {
                    name = String.valueOf(imid);
                } else {
                    name = AccountUtil.getInstance().getNowUser().nickname;
                }
            } else {
                name = String.valueOf(imid);
            }
        }
        if (name == null){
            name = "";
        }
        return name;
    }

    /**
     * Uses the same lookup order as resolveName but returns the friend's baiduId or the logged-in
     * user's account, falling back to the id as text.
     */
    private static String resolveBaiduId(long imid) {
        String account;
        Friend user = FriendsDBUtil.getInstance().queryFirstFriend("_id =? ", new String[]{String.valueOf(imid)}, "");
        if (user != null){
            account = user.baiduId;
        } else {
            if (Long.valueOf(imid).equals(AccountUtil.getInstance().getNowUser().imid)) {
                if (AccountUtil.getInstance().getNowUser().account == null) {
                    account = String.valueOf(imid);
                } else {
                    account = AccountUtil.getInstance().getNowUser().account;
                }
            } else {
                account = String.valueOf(imid);
            }
        }
        if (account == null){
            account = "";
        }
        return account;
    }

    /**
     * 根据账号name取本地缓存的好友列表,好友不为空,就返回好友名,否则直接返回account；
     * @param account 姓名
     * @return String
     */
    public static String resolveDisplayName(String account){
        // Starts from the account itself, so an account that matches neither the current user nor
        // a known friend comes back unchanged.
        String name = account;
        if (account != null && account.equals(AccountUtil.getInstance().getNowUser().account)) {
            if (AccountUtil.getInstance().getNowUser().nickname == null) {
                // account is non-null in this branch, so this is just the account text.
                name = String.valueOf(account);
            } else {
                name = AccountUtil.getInstance().getNowUser().nickname;
            }
        } else {
            Friend f = ContactManager.getInstance().findFriendByAccount(account);
            if (f != null) {
                name = f.getDisplayName();
            }
        }

        return name;
    }

    /**
     * 加入oa的coworkers，含有uid属性，不含有bdid name status
     * @param json 任务JSON
     */
    public static OATask fromJsonWithCoworkers(JSONObject json) {
        // Differs from fromJson in three ways. creator is a numeric IM id resolved through
        // resolveName and resolveBaiduId. Recipients come from coworker as IM ids stored as friend
        // ids. status and isRecipient keep their defaults of 0 and 1. A missing creator falls back
        // to an empty string, which makes Long.valueOf throw.
        OATask task = new OATask();
        task.taskId = json.optLong("tdid");
        task.creatorName = resolveName(Long.valueOf(json.optString("creator", "")));
        task.creatorAccount = resolveBaiduId(Long.valueOf(json.optString("creator", "")));
        task.startTime = json.optLong("create_time")*1000;
        task.remindTime = json.optLong("remind_time")*1000;
        task.endTime = json.optLong("deadline")*1000;
        task.archiveTime = json.optLong("archive_time")*1000;
        task.removeTime = json.optLong("remove_time")*1000;
        task.finishTime = json.optLong("finish_time")*1000;
        task.title = json.optString("title", "");
        task.description = json.optString("content", "");
        task.src = json.optInt("src", 0);
        task.target = json.optInt("target", 0);

        JSONArray jsonArray = json.optJSONArray("coworker");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ContactsSelectSort contacts = new ContactsSelectSort();
                contacts.setFriendId(Long.valueOf(jsonArray.optString(i)));
                task.recipients.add(contacts);
            }
        }
        return task;
    }

    /**
     * Stricter reader than fromJson. It returns null for a null object, a missing tdid, or a tdid
     * at or below zero. Time values are read as strings and parsed, so a present but non-numeric
     * time throws NumberFormatException. Only creatorAccount is set from creator, and creatorName
     * stays null.
     */
    public static OATask fromJsonOrNull(JSONObject json) throws JSONException {
        if (json == null){
            return null;
        }

        OATask task = new OATask();
        if (json.has("tdid")) {
            task.taskId = json.optLong("tdid");
        } else{
            return null;
        }
        // optLong yields 0 for a tdid it cannot read as a number, so that case also returns null
        // here.
        if (task.taskId <= 0){
            return null;
        }
        task.src = json.optInt("src", 0);
        task.target = json.optInt("target", 0);
        task.creatorAccount = json.optString("creator", "");
        task.title = json.optString("title", "");
        task.description = json.optString("content", "");

        if (json.has("create_time")){
            task.startTime = Long.parseLong(json.getString("create_time")) * 1000;
        }
        if (json.has("remind_time")){
            task.remindTime = Long.parseLong(json.getString("remind_time")) * 1000;
        }
        if (json.has("deadline")){
            task.endTime = Long.parseLong(json.getString("deadline")) * 1000;
        }
        if (json.has("finish_time")){
            task.finishTime = Long.parseLong(json.getString("finish_time")) * 1000;
        }
        if (json.has("remove_time")){
            task.removeTime = Long.parseLong(json.getString("remove_time")) * 1000;
        }
        if (json.has("archive_time")){
            task.archiveTime = Long.parseLong(json.getString("archive_time")) * 1000;
        }

        // Same status derivation as in fromJson; the two must be kept in step.
        task.status = 0;
        if (task.endTime > 0L) {
            task.status = 1;
        }
        if (task.remindTime > 0L) {
            task.status = 2;
        }
        long max = 0L;
        if (task.removeTime > max) {
            max = task.removeTime;
            task.status = 6;
        }
        if (task.finishTime > max) {
            max = task.finishTime;
            task.status = 4;
        }
        if (task.archiveTime > max) {
            task.status = 5;
        }

        JSONArray jsonArray = json.optJSONArray("recipients");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ContactsSelectSort contacts = new ContactsSelectSort();
                contacts.setBaiduId(jsonArray.optString(i));
                task.recipients.add(contacts);
            }
        }

        if (json.has("isrecipient")){
            task.isRecipient = Integer.parseInt(json.getString("isrecipient"));
        }
        return task;
    }

    public String toXmlFull() {
        StringBuilder sb = new StringBuilder();
        sb.append("<todomsg");
        sb.append(" src=").append("\"").append(src).append("\"");
        sb.append(" target=").append("\"").append(target).append("\"");
        sb.append(" tdid=").append("\"").append(taskId).append("\"");
        sb.append(" tddbid=").append("\"").append(taskDbId).append("\"");
        sb.append(" ctype=").append("\"").append(chatType).append("\"");
        sb.append(" ctarget=").append("\"").append(chatTarget).append("\"");
        sb.append(" cbdtarget=").append("\"").append(cbdTarget).append("\"");
        sb.append(" >");

        sb.append("<creator");
        // The creator element carries the logged-in user's imid and account, not this task's
        // creatorId or creatorAccount.
        sb.append(" uid=").append("\"")
                .append(AccountUtil.getInstance().getNowUser().imid)
                .append("\"");
        sb.append(" name=").append("\"")
                .append(AccountUtil.getInstance().getNowUser().account)
                .append("\"");
        sb.append(" />");

        sb.append("<info");
        sb.append(" create_time=").append("\"").append(startTime / 1000).append("\"");
        sb.append(" title=").append("\"").append(StringUtil.escapeXmlBasic(title)).append("\"");
        // If the escaped description is null, an empty attribute value is written instead.
        sb.append(" content=").append("\"")
                .append(StringUtil.escapeXmlBasic(description) == null ? "" :
                        StringUtil.escapeXmlBasic(description))
                .append("\"");
        sb.append(" deadline=").append("\"").append(endTime / 1000).append("\"");
        sb.append(" />");

        sb.append("<recipients>");
        for (int i = 0; i < recipients.size(); i ++) {
            sb.append("<recipient");
            sb.append(" uid=").append("\"").append(recipients.get(i).getFriendId()).append("\"");
            sb.append(" bdid=").append("\"").append(recipients.get(i).getBaiduId()).append("\"");
            sb.append(" />");
        }
        sb.append("</recipients>");

        sb.append("</todomsg>");
        return sb.toString();
    }

    public String toXmlShort() {
        StringBuilder sb = new StringBuilder();
        sb.append("<todomsg");
        sb.append(" src=").append("\"").append(src).append("\"");
        sb.append(" target=").append("\"").append(target).append("\"");
        sb.append(" tdid=").append("\"").append(taskId).append("\"");
        sb.append(" >");

        sb.append("<creator");
        sb.append(" uid=").append("\"")
                .append(AccountUtil.getInstance().getNowUser().imid)
                .append("\"");
        sb.append(" name=").append("\"")
                .append(AccountUtil.getInstance().getNowUser().account)
                .append("\"");
        sb.append(" />");

        sb.append("<info");
        sb.append(" create_time=").append("\"").append(startTime / 1000).append("\"");
        sb.append(" title=").append("\"").append(StringUtil.escapeXmlBasic(title)).append("\"");
        sb.append(" content=").append("\"")
                .append(StringUtil.escapeXmlBasic(description) == null ? "" :
                        StringUtil.escapeXmlBasic(description))
                .append("\"");
        sb.append(" deadline=").append("\"").append(endTime / 1000).append("\"");
        sb.append(" />");

        sb.append("<recipients>");
        for (int i = 0; i < recipients.size(); i ++) {
            sb.append("<recipient");
            sb.append(" uid=").append("\"").append(recipients.get(i).getFriendId()).append("\"");
            sb.append(" />");
        }
        sb.append("</recipients>");

        sb.append("</todomsg>");
        return sb.toString();
    }

    /**
     * Parses only when StringUtil.isNumeric accepts the value and returns 0 otherwise; the int
     * variant below follows the same rule.
     */
    private static long parseLongAttribute(XmlPullParser xmlPullParser, String attributeName) {
        String value = xmlPullParser.getAttributeValue(null, attributeName);
        return StringUtil.isNumeric(value) ? Long.valueOf(value) : 0L;
    }

    private static int parseIntAttribute(XmlPullParser xmlPullParser, String attributeName) {
        String value = xmlPullParser.getAttributeValue(null, attributeName);
        return StringUtil.isNumeric(value) ? Integer.valueOf(value) : 0;
    }

    /**
     * Blank values become null rather than an empty string.
     */
    private static String parseStringAttribute(XmlPullParser xmlPullParser, String attributeName) {
        String value = xmlPullParser.getAttributeValue(null, attributeName);
        return StringUtil.isNotBlank(value) ? value : null;
    }

    @Override
    public String toString() {
        return "[OATask] taskDbId:" + taskDbId + " taskId:" + taskId + " taskStatus:" + status;
    }

    /**
     * 任务是否属于当前用户
     * @return boolean
     */
    public boolean isCreator(){
        // Matches either the IM id or the account string, so tasks from the JSON readers, which
        // set creatorAccount but not creatorId, can still match. With no logged-in user the result
        // is false.
        UserAccount user = AccountUtil.getInstance().getNowUser();
        return (user != null && user.imid == creatorId)
                || (user != null && user.account != null && user.account.equals(creatorAccount));
    }

    /**
     * 特大字符截取显示
     */
    public void truncateFields() {
        // 标题超过最大展示字符数，则展示最大长度
        int titleMaxLength =
                HiApplication.context.getResources().getInteger(R.integer.title_max_length);
        // The fields themselves are shortened, so a later toXmlFull or writeToParcel carries the
        // cut text.
        if (title != null && title.length() > titleMaxLength) {
            title = title.substring(0, titleMaxLength);
        }
        // 描述超过最大展示字符数，则展示最大长度
        int memoMaxLength =
                HiApplication.context.getResources().getInteger(R.integer.memo_max_length);
        if (description != null && description.length() > memoMaxLength) {
            description = description.substring(0, memoMaxLength);
        }
    }

    public String getConversationLabel(){
        return "[" + HiApplication.context.getResources().getString(R.string.conv_todo) + "]";
    }

    public static String getCompatibleTodoText(){
        return HiApplication.context.getResources().getString(R.string.compatible_todo1);
    }

    /**
     * 4 is the status the JSON readers assign when finish time is the latest of the remove, finish
     * and archive times.
     */
    public boolean isFinished(){
        return status == 4;
    }
}
