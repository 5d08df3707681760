/*
 * Tests of the notes logic. A save goes as a JsBridge prompt call to the service.note module's
 * saveNote method. Its stored result is then read back from NoteDbLogic by polling, because
 * storing finishes after the call returns. Other tests cover deleteNoteSync on local and
 * server-known notes, and MessageNoteAnalysisUtil turning message XML into note text.
 */
package com.baidu.hi.notes.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.jsbridge.JsBridge;
import com.baidu.hi.jsbridge.common.IPromptResult;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.message.MessageNoteAnalysisUtil;
import com.baidu.hi.webapp.core.webview.JsModuleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesLogicTest {

    /**
     * Builds the prompt JSON. Its single parameter has type 5, and value.data is a JSON string
     * holding {"note": note}. For example, a note {"title":"P"} becomes the data string
     * "{\"note\":{\"title\":\"P\"}}".
     */
    private static String saveCall(String note) {
        return "{\"bridge\":\"BdHiJs\",\"module\":\"service.note\",\"method\":\"saveNote\","
                + "\"parameters\":[{\"type\":5,\"value\":{\"data\":" + JSON.toJSONString("{\"note\":" + note + "}") + "}}]}";
    }

    /**
     * Polls page 0 (10 rows) up to 250 times 20 ms, about 5 s, idling the main looper each round
     * so posted tasks run, until the first row has the title. On timeout it returns the last read,
     * and the callers' assertions then fail.
     */
    private static List<NoteDetailsEntity> waitForNotes(String title) throws InterruptedException {
        List<NoteDetailsEntity> notes = NoteDbLogic.getInstance().getItemsByPage(0, 10);
        for (int i = 0; i < 250 && (notes.isEmpty() || !title.equals(notes.get(0).getTitle())); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            notes = NoteDbLogic.getInstance().getItemsByPage(0, 10);
        }
        return notes;
    }

    /**
     * The note editor saves through the bridge: a new note is stored locally, and saving it again
     * edits the same row; with no note server it stays unsynced.
     */
    @Test
    public void editorCreatesThenEditsANote() throws Exception {
        SignedInUser.signIn(1002L);
        JsBridge bridge = JsBridge.loadModule(JsModuleRegistry.getInstance().getModules());
        final String[] answer = new String[1];
        // Captures the JSON string the bridge confirms into answer[0].
        IPromptResult result = new IPromptResult() {
            @Override
            public void confirm(String value) {
                answer[0] = value;
            }
        };

        // callJsPrompt returns true for a call it handled, and the confirmed answer carries
        // success.
        assertTrue(bridge.callJsPrompt(saveCall("{\"title\":\"Plan\",\"content\":\"<p>a</p>\",\"abstract\":\"a\",\"files\":\"[]\"}"), result));
        assertTrue(JSON.parseObject(answer[0]).getBooleanValue("success"));
        List<NoteDetailsEntity> notes = waitForNotes("Plan");
        assertEquals(1, notes.size());
        NoteDetailsEntity created = notes.get(0);
        assertEquals("<p>a</p>", created.getContent());
        // The server note id stays 0, since no upload succeeded.
        assertEquals(0L, created.getNoteId());
        assertFalse(created.isSynced());

        // the editor saves again once the new note's upload attempt is over
        Thread.sleep(200);
        // Waits up to about 5 s for the upload attempt to leave syncingIds before saving again.
        for (int i = 0; i < 250 && !NotesLogic.getInstance().syncingIds.isEmpty(); i++) {
            Thread.sleep(20);
        }
        NotesLogic.getInstance().setCurrentNote(created);
        // localNoteId points the save at the existing row instead of creating a new one.
        bridge.callJsPrompt(saveCall("{\"localNoteId\":" + created.getId()
                + ",\"title\":\"Plan B\",\"content\":\"<p>b</p>\",\"abstract\":\"b\",\"files\":\"[]\"}"), result);
        notes = waitForNotes("Plan B");
        assertEquals(1, notes.size());
        // Same local id, so the save edited the row and did not add one.
        assertEquals(created.getId(), notes.get(0).getId());
        assertEquals("Plan B", notes.get(0).getTitle());
        assertEquals("<p>b</p>", notes.get(0).getContent());
        assertFalse(notes.get(0).isSynced());
    }

    /**
     * Deleting: a note never synced is removed at once; a synced one is only marked deleted, and
     * with no note server it stays marked, so the next sync sends the deletion again.
     */
    @Test
    public void deletingRemovesLocalNotesAndMarksSyncedOnes() {
        SignedInUser.signIn(1010L);
        NoteDetailsEntity local = new NoteDetailsEntity();
        local.setTitle("draft");
        // insertNote's result is cast to int and used as the local id. No server noteId is set, so
        // the note is local only.
        local.setId((int) NoteDbLogic.getInstance().insertNote(local));
        NoteDetailsEntity synced = new NoteDetailsEntity();
        synced.setTitle("kept on server");
        // A noteId of 77 makes this note known to the server.
        synced.setNoteId(77L);
        synced.setId((int) NoteDbLogic.getInstance().insertNote(synced));

        assertTrue(NotesLogic.getInstance().deleteNoteSync(local.getId(), false));
        assertTrue(NotesLogic.getInstance().deleteNoteSync(synced.getId(), false));
        // An id with no row returns false.
        assertFalse(NotesLogic.getInstance().deleteNoteSync(9999, false));

        assertEquals(null, NoteDbLogic.getInstance().getNoteById(local.getId()));
        List<NoteDetailsEntity> deleted = NoteDbLogic.getInstance().getDeletedNotes();
        assertEquals(1, deleted.size());
        assertEquals(77L, deleted.get(0).getNoteId());
        // A note marked deleted no longer shows in the paged list.
        assertTrue(NoteDbLogic.getInstance().getItemsByPage(0, 10).isEmpty());
    }

    /** A chat message opening with a continuation element (cfn 0) still becomes note text. */
    @Test
    public void aMessageOpeningWithAContinuationElementBecomesNoteText() {
        List<NotesFilesEntity> files = new ArrayList<>();
        // The only element has cfn="0", and its c text is still expected back as the result.
        assertEquals("hello", MessageNoteAnalysisUtil.analyze(RuntimeEnvironment.getApplication(),
                "<msg><text cfn=\"0\" c=\"hello\"/></msg>", files));
    }
}
