/*
 * Robolectric tests of image messages in a one-to-one chat between two fixed ids, ME and FRIEND.
 * Before each test, the core host starts, ME signs in with tokens and FRIEND is added. External
 * storage is also reported as mounted, with space stats registered for its directory. Chats are
 * opened through ChatScreenTest.openChat, which records each controller in opened so that close()
 * can shut them all. One test stores an image message and follows it into the viewer and then into
 * the send preview. The other sends a real picture, reopens the chat and checks the decoded
 * thumbnail's size and colour.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.hi.activities.album.ImageViewTouch;
import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.activities.album.PreviewImageDetailsForSend;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Image messages: a sent image is drawn in the chat and opens in the viewer; a picked photo is previewed before sending. */
@RunWith(RobolectricTestRunner.class)
public class ImageMessageTest {

    private static final long ME = 7001L;
    private static final long FRIEND = 7002L;

    /**
     * Holds the controllers of the chats a test opened, in order. The second test removes index 0
     * to close its first chat itself, and close() shuts whatever is left.
     */
    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        SignedInUser.addFriend(FRIEND, "Ivy");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the external storage directory, so that a StatFs on it
        // reports non-zero space rather than the shadow's empty default.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /**
     * Searches a view tree depth-first for the first ImageViewTouch and returns null if there is
     * none. The viewers fill their windows later, so callers poll this method through
     * CoreHost.runUntil.
     */
    private static View findImageViewTouch(View view) {
        if (view instanceof ImageViewTouch) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findImageViewTouch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void anImageIsDrawnOpenedAndPreviewedBeforeSending() throws Exception {
        ImageMessageSender sent = new ImageMessageSender();
        sent.setSenderId(ME);
        sent.setReceiverId(FRIEND);
        sent.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        sent.setNewMd5("0a1b2c3d4e5f60718293a4b5c6d7e8f9.jpg");
        sent.setImageWidth(400);
        sent.setImageHeight(300);
        MessageChat entity = sent.createEntity();
        // The sent status is set on the entity before it is stored, because the chat builds its
        // rows from the database.
        entity.setSentStatus(1);
        MessageDBUtil.getInstance().insertValue(entity);

        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        ChatFragment fragment = chat.getChatFragment();
        // The inserted message is the newest, so it sits at the adapter's last position. Its view
        // type must be 3 before the right-side image views are looked up.
        int position = fragment.getAdapter().getCount() - 1;
        assertEquals(3, fragment.getAdapter().getItemViewType(position));

        // drawn: the row's image is sized and framed for the thumbnail
        View row = fragment.getAdapter().getView(position, null, fragment.getChatListView());
        View image = row.findViewById(com.baidu.hi.R.id.chat_item_right_img);
        // getView is given a null convertView, so the adapter inflates and binds a fresh row. The
        // image's top padding of 1 is what the test takes as the thumbnail framing.
        assertEquals(1, image.getPaddingTop());

        // a tap on the image opens the viewer, which shows it zoomable
        long now = SystemClock.uptimeMillis();
        // The tap goes to the overlay view above the image, as a single ACTION_UP at (5, 5) whose
        // down time and event time are the same instant.
        row.findViewById(com.baidu.hi.R.id.chat_item_right_img_bg_overlay).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewImageDetails.class.getName(), viewer.getComponent().getClassName());
        PreviewImageDetails details = Robolectric.buildActivity(PreviewImageDetails.class, viewer).setup().get();
        // The viewer adds its zoomable view later, so the host runs until the search finds one.
        // The assertion that follows turns a timeout into a failure.
        CoreHost.runUntil(() -> findImageViewTouch(details.getWindow().getDecorView()) != null);
        assertNotNull(findImageViewTouch(details.getWindow().getDecorView()));

        // a photo taken for the chat is previewed before it is sent
        File photo = new File(app.getExternalFilesDir(null), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageUtils.previewImageForSend(chat, photo.getAbsolutePath(), Chat.class.getName(), 7);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewImageDetailsForSend.class.getName(), preview.getComponent().getClassName());
        PreviewImageDetailsForSend send = Robolectric.buildActivity(PreviewImageDetailsForSend.class, preview).setup().get();
        CoreHost.runUntil(() -> findImageViewTouch(send.getWindow().getDecorView()) != null);
        assertNotNull(findImageViewTouch(send.getWindow().getDecorView()));
    }

    /** The newest chat row's picture, the list laid out at a phone's width, once it shows a drawable. */
    private static ImageView shownPicture(ChatFragment fragment) throws InterruptedException {
        // The list is measured and laid out on every poll at 720x1280 pixels, which is the test's
        // 360x640 dp at xhdpi (2x). After each layout the last child's image is read, until it has
        // a drawable. The one-element array carries the view out of the lambda.
        ListView list = fragment.getChatListView();
        ImageView[] image = new ImageView[1];
        CoreHost.runUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            image[0] = list.getChildAt(list.getChildCount() - 1).findViewById(com.baidu.hi.R.id.chat_item_right_img);
            return image[0].getDrawable() != null;
        });
        return image[0];
    }

    /**
     * A picture sent from the chat (as the camera's picture is sent) shows in its bubble, drawn at
     * a phone's size, also when the chat is opened again and its rows come from storage.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aSentPictureShowsInItsBubbleWhenTheChatIsOpenedAgain() throws Exception {
        final ChatFragment sending = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND).getChatFragment();
        // Sends an 80x60 picture of colour 0xffc03060, built by ChatSendAckTest.picture, through
        // the same send path the camera's pictures take.
        MessageLogic.getInstance().sendImage(ChatSendAckTest.picture("sent.jpg", 80, 60, 0xffc03060), 80, 60);
        // Waits, within a bound of 20, until the newest message has a file name, which means the
        // send has produced the file that the reopened chat reads.
        assertTrue(CoreHost.await(() -> sending.getAdapter().getCount() > 0
                && sending.getAdapter().getMessages().get(sending.getAdapter().getCount() - 1).getFileName() != null, 20));
        // The first chat is closed fully before the chat is reopened, so the second chat's rows
        // are loaded from storage rather than carried over in a live adapter.
        opened.remove(0).pause().stop().destroy();

        // the bubble shows the picture (its thumbnail: the picture's size and colour), not a blank
        ImageView image = shownPicture(ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, FRIEND).getChatFragment());
        assertTrue(String.valueOf(image.getDrawable()), image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
        assertEquals(60, shown.getHeight());
        // Samples the centre pixel (40, 30) of the 80x60 bitmap. Each channel may differ by up to
        // 8 from 0xc0, 0x30 and 0x60, which allows for the lossy encoding of sent.jpg.
        int colour = shown.getPixel(40, 30);
        assertEquals(0xc0, Color.red(colour), 8);
        assertEquals(0x30, Color.green(colour), 8);
        assertEquals(0x60, Color.blue(colour), 8);
    }
}
