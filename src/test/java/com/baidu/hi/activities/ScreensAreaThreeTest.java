package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.LuckyMoneySend;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.notes.ui.NoteEditActivity;
import com.baidu.hi.notes.ui.NotesListActivity;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.TaskListActivity;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.detail.VoipRecordDetailActivity;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.voice.view.CallAPhoneNumActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screens of calls, envelopes, to-dos, notes and files, laid out as a phone lays them out:
 * each control that the screen listens to has a size, lies on screen or in a scrolling parent and
 * shows a word, an image or a colour, and a tap where it shows does what the code makes it do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAreaThreeTest {

    /** The screens a test opened, closed after it (a list left open redraws its rows on later tests' events). */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T shown(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        T activity = controller.get();
        // the avatars that the screens load show once the image loader is through
        CoreHost.await(() -> ScreenCheck.unseenControls(activity).isEmpty(), 5);
        assertEquals(screen.getSimpleName(), Collections.emptyList(), ScreenCheck.unseenControls(activity));
        return activity;
    }

    /** A finger on the middle of the view as the screen shows it: the window takes the touch. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A colleague with a desk phone: the call history with a call (its row's Delete shows), the dial
     * pad (a tap on key 5 types 5) and a call record.
     */
    @Test
    public void callScreensShowTheirControls() throws Exception {
        Application app = CallServer.signInWithDeskPhone("i66caller");
        UserAccount now = AccountUtil.getInstance().getNowUser();

        VoipRecordLogic.recordSystemCall(0L, "13800138000");
        VoipRecordActivity history = shown(VoipRecordActivity.class, new Intent());
        RecyclerView records = history.findViewById(R.id.list);
        assertTrue(CoreHost.await(() -> records.getChildCount() == 1, 10));
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(history));
        tap(history, history.findViewById(R.id.dial_btn));
        CallAPhoneNumActivity dialPad = shown(CallAPhoneNumActivity.class, shadowOf(history).getNextStartedActivity());
        tap(dialPad, dialPad.findViewById(R.id.dial_num_5));
        assertEquals("5", ((EditText) dialPad.findViewById(R.id.edit_phone)).getText().toString());

        shown(VoipRecordDetailActivity.class, new Intent(app, VoipRecordDetailActivity.class)
                .putExtra("member_phone", "13800138000"));
        CallServer.stopEngine();
    }

    /** The call screen of a call to Bob. */
    @Test
    public void theCallScreenShowsItsControls() throws Exception {
        Application app = CallServer.signIn("i66talker");
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(CallServer.callBob(app).get()));
        CallServer.stopEngine();
    }

    /**
     * The envelope send screens, the envelope screens (plain and like, to open and opened), the to-do
     * list (its create button opens the new to-do), a to-do's detail, the notes list and editor, and the file list.
     */
    @Test
    public void envelopeTodoNoteAndFileScreensShowTheirControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signInWithTokens(6601L);

        shown(LuckyMoneySend.class, new Intent().putExtra("key_start_for", "for_one_getter")
                .putExtra("key_chat_type", 1).putExtra("key_chat_id", 7601L));
        shown(LuckyMoneySend.class, new Intent().putExtra("key_start_for", "for_multi_getter_random")
                .putExtra("key_chat_type", 2).putExtra("key_chat_id", 7602L));
        LuckyMoneyTryOpenEvent envelope = new LuckyMoneyTryOpenEvent();
        envelope.setFromChatType(2);
        envelope.setDisplayName("Bob B");
        envelope.setMessage("for all");
        for (int screen : new int[]{LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT, LuckyMoneyActivity.ENVELOPE_FRAGMENT,
                LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT, LuckyMoneyActivity.OPEN_ENVELOPE_LIKE_FRAGMENT}) {
            shown(LuckyMoneyActivity.class, new Intent().putExtra(LuckyMoneyActivity.FRAGMENT_KEY, screen)
                    .putExtra(LuckyMoneyActivity.PARCELABLE_KEY, envelope));
        }

        TaskListActivity todos = shown(TaskListActivity.class, new Intent());
        tap(todos, todos.findViewById(R.id.action_create));
        Intent create = shadowOf(todos).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), create.getComponent().getClassName());
        shown(TaskEditActivity.class, create);
        OATask todo = new OATask();
        todo.title = "report";
        todo.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        shown(TaskDetailActivity.class, TaskDetailActivity.buildIntent(app, todo));

        shown(NotesListActivity.class, new Intent());
        shown(NoteEditActivity.class, new Intent());
        shown(FileListActivity.class, new Intent());
    }
}
