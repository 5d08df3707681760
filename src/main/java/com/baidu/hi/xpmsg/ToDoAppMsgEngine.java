/*
 * Handles to-do messages. After the rich-media split, the first segment is parsed as XML, and the
 * unescaped text of each des element becomes display text and payload. When that text is
 * non-empty, it is also read as JSON into an OATask. If a task results, a to-do list sync is
 * started through OATaskLogic, whose callback only logs how many entries changed. The nested
 * Description class is a plain data holder with getter and setter pairs for a to-do entry's
 * fields.
 */
package com.baidu.hi.xpmsg;

import android.util.Xml;

import com.baidu.hi.BaseEntity;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ToDoAppMsgEngine extends RichMediaEngine {


    /**
     * Package-private, so only code in this package, such as AppMessage's engine table, can create
     * it.
     */
    ToDoAppMsgEngine() {
        super();
    }

    @Override
    public String getType() {
        return TYPE_TODO;
    }

    @Override
    protected void fillMessage(final AppMessage message, final String content) {
        super.fillMessage(message, content);
        // The payload is captured once here; the setPayload calls below do not change what is
        // being parsed.
        String msg = (String) message.getPayload();
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new ByteArrayInputStream(msg.getBytes()), "UTF-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is read before the switch but only used for start tags, where the
                // parser reports the element name.
                String xmlNodeName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Every des element is handled, so each one sets the fields and may start
                        // its own sync; the last one decides the final display text.
                        if (xmlNodeName.equals("des")) {
                            String description = xmlPullParser.nextText();
                            if (description == null) {
                                description = "";
                            }
                            String unescaped = StringUtil.unescapeHtmlEntities(description);
                            message.setDisplayMsg(unescaped);
                            message.setPayload(unescaped);
                            // The emptiness test uses the text before unescaping, while the JSON
                            // parse uses the unescaped text.
                            if (!StringUtils.isEmpty(description)) {
                                try {
                                    JSONObject descriptionJson = new JSONObject(unescaped);
                                    // The task object is only tested for null; it is not handed to
                                    // the sync call.
                                    OATask task = OATask.fromJsonWithCoworkers(descriptionJson);
                                    if (task != null) {
                                        // The sync runs with a callback whose success branch logs
                                        // the changed count and whose failure branch does nothing.
                                        OATaskLogic.getInstance().syncTodoList(new OATaskLogic.TaskSyncCallback() {
                                            @Override
                                            public void onSyncFinished(final List<Long> changedList) {
                                                // A null list counts as zero changes.
                                                int size = changedList == null ? 0 : changedList.size();
                                                LogUtil.i("ToDoAppMsgEngine", "changedList " + size);
                                            }

                                            @Override
                                            public void onSyncFailed() {

                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // JSON or task errors are logged and do not undo the display
                                    // text and payload already set above.
                                    LogUtil.e("ToDoAppMsgEngine", "insert task error:", e);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // Parser errors are printed and swallowed, so AppMessage construction continues with
            // whatever was set before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public String getEngineType() {
        return TYPE_TODO;
    }

    /**
     * 待办信息实体
     */
    public static class Description extends BaseEntity {

        /**
         * Fields are package-private, so code in this package can read them directly as well as
         * through the getters and setters below.
         */
        long tdid;
        int type;

        long creator;
        long editor;

        String creator_name;
        String editor_name;

        long create_time;
        long edit_time;
        long deadline;

        String title;
        String content;

        int members;
        int count_normal;


        /**
         * tdid
         */
        public long getTdid() {
            return tdid;
        }

        /**
         * tdid
         */
        public void setTdid(final long tdid) {
            this.tdid = tdid;
        }

        /**
         * type
         */
        public int getType() {
            return type;
        }

        /**
         * type
         */
        public void setType(final int type) {
            this.type = type;
        }

        /**
         * creator
         */
        public long getCreator() {
            return creator;
        }

        /**
         * creator
         */
        public void setCreator(final long creator) {
            this.creator = creator;
        }

        /**
         * editor
         */
        public long getEditor() {
            return editor;
        }

        /**
         * editor
         */
        public void setEditor(final long editor) {
            this.editor = editor;
        }

        /**
         * creator_name
         */
        public String getCreator_name() {
            return creator_name;
        }

        /**
         * creator_name
         */
        public void setCreator_name(final String creator_name) {
            this.creator_name = creator_name;
        }

        /**
         * editor_name
         */
        public String getEditor_name() {
            return editor_name;
        }

        /**
         * editor_name
         */
        public void setEditor_name(final String editor_name) {
            this.editor_name = editor_name;
        }

        /**
         * create_time
         */
        public long getCreate_time() {
            return create_time;
        }

        /**
         * create_time
         */
        public void setCreate_time(final long create_time) {
            this.create_time = create_time;
        }

        /**
         * deadline
         */
        public long getDeadline() {
            return deadline;
        }

        /**
         * deadline
         */
        public void setDeadline(final long deadline) {
            this.deadline = deadline;
        }

        /**
         * edit_time
         */
        public long getEdit_time() {
            return edit_time;
        }

        /**
         * edit_time
         */
        public void setEdit_time(final long edit_time) {
            this.edit_time = edit_time;
        }

        /**
         * title
         */
        public String getTitle() {
            return title;
        }

        /**
         * title
         */
        public void setTitle(final String title) {
            this.title = title;
        }

        /**
         * content
         */
        public String getContent() {
            return content;
        }

        /**
         * content
         */
        public void setContent(final String content) {
            this.content = content;
        }

        /**
         * members
         */
        public int getMembers() {
            return members;
        }

        /**
         * members
         */
        public void setMembers(final int members) {
            this.members = members;
        }


        /**
         * count_normal
         */
        public int getCount_normal() {
            return count_normal;
        }

        /**
         * count_normal
         */
        public void setCount_normal(final int count_normal) {
            this.count_normal = count_normal;
        }


    }

}
