/*
 * Reads and writes note rows through the NoteDetailsDao singleton and looks up the chat message a
 * note refers to. Deletion is soft: rows keep their place with isDelete set, so the page query
 * filters them out while getDeletedNotes still returns them. The flag queries (deleted, unsynced,
 * no noteId yet) give the sets of rows that still need work. Flags written here are cleared in
 * isSynced so that getUnsyncedNotes picks the row up again.
 */
package com.baidu.hi.notes.logic;

import android.content.ContentValues;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.database.NoteDetailsDao;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

/**
 * DB层
 *
 */

public class NoteDbLogic {
    /**
     * Lazily created by double-checked locking in getInstance; volatile keeps a half-built
     * instance from being seen by another thread.
     */
    private static volatile NoteDbLogic instance;

    private NoteDbLogic() {
    }

    public static NoteDbLogic getInstance() {
        if (instance == null) {
            synchronized (NoteDbLogic.class) {
                if (instance == null) {
                    instance = new NoteDbLogic();
                }
            }
        }
        return instance;
    }

    public void deleteNote(int id) {

        // An id of 0 is ignored; otherwise the row is kept and only flagged deleted and unsynced,
        // which hides it from getItemsByPage and adds it to getDeletedNotes.
        if (id != 0) {
            ContentValues values = new ContentValues();
            values.put("isDelete", true);
            values.put("isSynced", false);
            NoteDetailsDao.getInstance().updateField(values, "_id", id);
        }
    }

    public boolean hasNote(int noteId) {
        return NoteDetailsDao.getInstance().deleteById(noteId);
    }

    public List<NoteDetailsEntity> getItemsByPage(int pageId, int pageSize) {
        String orderBy = "isSticked desc,updateTime desc";
        // pageId is zero-based: pageId 2 with pageSize 20 gives " limit 40,20", which skips 40
        // rows and returns the next 20.
        String limit = " limit " + pageId * pageSize + "," + pageSize;
        // The limit clause is passed on as part of the order string, after sticky notes first and
        // then newest update time.
        List<NoteDetailsEntity> list = NoteDetailsDao.getInstance().findListBy("isDelete<>1", null, orderBy + limit);
        LogUtil.D("NoteDBLogic", "getItemsByUpdateTime:" + list.size());

        return list;
    }

    public NoteDetailsEntity getNoteByNoteId(long noteId) {
        LogUtil.d("NoteDBLogic", "Note::getItemsByNoteId:" + noteId);

        return (NoteDetailsEntity) NoteDetailsDao.getInstance().findOneWhere("noteId=?", new String[]{String.valueOf(noteId)});
    }

    public NoteDetailsEntity getNoteById(int id) {
        return (NoteDetailsEntity) NoteDetailsDao.getInstance().get(id);
    }

    public boolean updateNote(NoteDetailsEntity note) {
        LogUtil.D("NoteDBLogic", "Note::updateNote:" + note);

        // The values include the row's own _id, and the row is matched on the same _id, so the
        // entity must already have its database id set.
        ContentValues values = NoteDetailsDao.getInstance().toValuesWithId(note);
        return NoteDetailsDao.getInstance().updateField(values, "_id", note.getId());
    }

    public long insertNote(NoteDetailsEntity note) {
        LogUtil.D("NoteDBLogic", "Note::insertNote:" + note);

        return NoteDetailsDao.getInstance().insertValue(note);
    }

    public void updateNoteState(long id, boolean isSticked, boolean isSynced) {
        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0 so that queries such as isSynced=0 in getUnsyncedNotes
        // match them.
        values.put("isSticked", isSticked ? 1 : 0);
        values.put("isSynced", isSynced ? 1 : 0);

        NoteDetailsDao.getInstance().updateField(values, "_id", id);
    }

    public List<NoteDetailsEntity>  getNotesWithoutNoteId() {

        // Rows whose noteId column is still 0, meaning no noteId has been stored for them.
        List<NoteDetailsEntity> list = NoteDetailsDao.getInstance().findListBy("noteId=0", null, null);
        LogUtil.D("NoteDBLogic", "getItemsByUpdateTime:" + list);

        return list;
    }

    public List<NoteDetailsEntity>  getDeletedNotes() {
        List<NoteDetailsEntity> list = NoteDetailsDao.getInstance().findListBy("isDelete=1", null, null);
        LogUtil.D("NoteDBLogic", "getItemsByUpdateTime:" + list);

        return list;
    }

    public List<NoteDetailsEntity>  getUnsyncedNotes() {
        // Only live rows that have a content_md5 value and are not yet synced.
        List<NoteDetailsEntity> list = NoteDetailsDao.getInstance().findListBy("content_md5 not Null AND isSynced=0 AND isDelete=0", null, null);
        LogUtil.D("NoteDBLogic", "getItemsByUpdateTime:" + list);

        return list;
    }

    /**
     * Returns null when the message id is not found in the table chosen by predefineBizType.
     */
    public ChatInformation getChatMessage(long msgId, int predefineBizType) {
        ChatInformation cinf = null;

        // 2: group chat, 3: topic chat, otherwise single chat
        switch (predefineBizType) {
            case 3:
                MessageChat mTopicMessage = (MessageChat) TopicMessageDBUtil.getInstance().get(msgId);
                cinf = mTopicMessage == null ? null : MessageLogic.buildTopicChatInformation(mTopicMessage.getOppositeUid(), mTopicMessage.getMsgId(), mTopicMessage);
                break;

            case 2:
                MessageChat mGroupMessage = (MessageChat) GroupMessageDBUtil.getInstance().get(msgId);
                cinf = mGroupMessage == null ? null : MessageLogic.buildGroupChatInformation(mGroupMessage.getOppositeUid(), mGroupMessage.getMsgId(), mGroupMessage);
                break;

            default:
                MessageChat mMessage = (MessageChat) MessageDBUtil.getInstance().get(msgId);
                cinf = mMessage == null ? null : MessageLogic.buildSingleChatInformation(mMessage.getOppositeUid(), mMessage.getMsgId(), mMessage);
                break;
        }

        return cinf;
    }

    public void updateNoteFiles(int id, List<NotesFilesEntity> files) {
        ContentValues values = new ContentValues();
        // The whole list is stored as one JSON string, replacing whatever the file column held
        // before.
        values.put("file", JSONObject.toJSONString(files));

        NoteDetailsDao.getInstance().updateField(values, "_id", id);
    }
}
