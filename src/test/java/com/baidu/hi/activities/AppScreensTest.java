package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.activities.album.FolderPhotos;
import com.baidu.hi.activities.album.PhotoFolders;
import com.baidu.hi.activities.album.PreviewVideoDetailsForSend;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.cloud.db.CloudStorageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.view.AllEappActivity;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.email.ui.EmailMemberDetailActivity;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.voicecontrol.activities.VoiceActivity;
import com.baidu.hi.webapp.core.webview.WebViewContainer;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.showcase.drawer.DialogDrawer;
import com.baidu.hi.widget.showcase.target.DialogTarget;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetResult;
import com.baidu.searchbox.aps.center.ui.center.PluginCenterActivity;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The web app page, the web view, the app center, the plugin center, the voice assistant,
 * the developer server screen and the common dialogs, laid out at a phone's size, show each control
 * that listens to taps with a word or a shape, and a tap on it does what the code makes it do.
 * The same for global search's "more" results, a topic's new owner, the album's folder
 * and a video before sending, forwarding to a new chat, and the title bars of the service
 * accounts, the phone contacts, the electronic card and a mail's member details.
 * The phone contacts' title, empty book, Call bar and Back; the album's folder list's bar.
 * The phone contacts' empty local book and search; a service account's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Before
    public void signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signIn(2100067L);
    }

    /** What the screens and dialogs shown so far don't show, each line led by its screen. */
    private final List<String> unseen = new ArrayList<>();

    /** The screens a test opened, closed after it (the web app page stops listening to the app's events). */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        opened.add(controller);
        return controller.get();
    }

    private <T extends Activity> T shown(Class<T> screen, Intent intent) {
        T activity = open(screen, intent);
        for (String control : ScreenCheck.unseenControls(activity)) {
            unseen.add(screen.getSimpleName() + " " + control);
        }
        return activity;
    }

    private void shown(String name, Dialog dialog) {
        ShadowLooper.idleMainLooper();
        assertTrue(name, dialog.isShowing());
        for (String control : ScreenCheck.unseenControls(dialog.getWindow().getDecorView())) {
            unseen.add(name + " " + control);
        }
    }

    @Test
    public void screensShowTheirControlsAndTheBackAndCloseWork() {
        Intent app = new Intent().putExtra(HiAppActivity_.HI_APP_URL_EXTRA, "http://127.0.0.1/app/index.html")
                .putExtra(HiAppActivity_.HI_APP_TITLE_EXTRA, "App");
        HiAppActivity_ page = shown(HiAppActivity_.class, app);
        Intent web = new Intent().putExtra(CommonWebView.COMMON_WEBVIEW_INTENT_URL, "http://127.0.0.1/page.html");
        CommonWebView webView = shown(CommonWebView.class, web);
        shown(AllEappActivity.class, new Intent());
        PluginCenterActivity plugins = shown(PluginCenterActivity.class, new Intent());
        VoiceActivity voice = shown(VoiceActivity.class, new Intent());
        // a voice message's text while the server converts it: its cancel button closes it
        Intent asr = new Intent().putExtra("md5", "0123456789abcdef").putExtra("fid", 7L).putExtra("d", 2000L);
        TextDetailActivity voiceText = shown(TextDetailActivity.class, asr);
        DebugConfigActivity_ debug = shown(DebugConfigActivity_.class, new Intent());
        assertEquals(Collections.emptyList(), unseen);

        RadioButton qa = (RadioButton) debug.findViewById(R.id.debug_config_passport_qa_domain_rb);
        assertEquals(debug.getString(R.string.debug_config_passport_qa), qa.getText().toString());
        qa.performClick();
        assertTrue(qa.isChecked());
        plugins.findViewById(ResourceUtils.getHostIdId("back")).performClick();
        assertTrue(plugins.isFinishing());
        voice.findViewById(R.id.parent).performClick();
        assertTrue(voice.isFinishing());
        voiceText.findViewById(R.id.asr_cancel_button).performClick();
        assertTrue(voiceText.isFinishing());
        webView.findViewById(R.id.navibar_layout).findViewById(R.id.back_btn).performClick();
        assertTrue(webView.isFinishing());
        page.findViewById(R.id.closeView).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    @Test
    public void commonDialogsShowTheirButtons() {
        Activity screen = Robolectric.buildActivity(About.class).setup().visible().get();
        Dialog twoButtons = DialogLogic.getInstance().showTwoButtonDialog("Title", "Message",
                screen.getString(R.string.cancel), screen.getString(R.string.ok), null);
        shown("custom_dialog", twoButtons);
        twoButtons.findViewById(R.id.dialog_right_bt).performClick();
        assertFalse(twoButtons.isShowing());

        Dialog bottom = DialogLogic.getInstance().showIconDialog(screen, "Title", R.drawable.custom_bottom_dialog_success,
                "Message", screen.getString(R.string.ok), null, true);
        shown("custom_bottom_dialog", bottom);
        bottom.findViewById(R.id.dialog_left_bt).performClick();
        assertFalse(bottom.isShowing());

        DialogTarget target = new DialogTarget(About.class, "k", 1, "Title", new String[]{"Content"}, 0, 1, 0, Long.MAX_VALUE);
        final boolean[] closed = new boolean[1];
        DialogDrawer drawer = new DialogDrawer(screen, new TargetResult(TargetResult.Type.DIALOG,
                Collections.<ShowcaseTarget>singletonList(target)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closed[0] = true;
            }
        });
        drawer.draw(null, true);
        Dialog guide = ShadowDialog.getLatestDialog();
        shown("layout_dialog", guide);
        assertEquals(Collections.emptyList(), unseen);
        guide.findViewById(R.id.ok).performClick();
        assertTrue(closed[0]);
    }

    /** Each screen's controls once what it loads is laid out (ScreenCheck): none unseen. */
    private static void settled(Activity... screens) throws InterruptedException {
        for (Activity screen : screens) {
            CoreHost.await(() -> ScreenCheck.unseenControls(screen).isEmpty(), 5);
            assertEquals(screen.getClass().getSimpleName(), Collections.emptyList(), ScreenCheck.unseenControls(screen));
        }
    }

    /** The shown view's place on the screen. */
    private static Rect bounds(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        return shown;
    }

    /**
     * Global search's "more" under the friends and under the messages shows its
     * field, Cancel and results (a friend found, a chat with matching messages); the one-chat view
     * of the messages shows the chat's name and Back with its word, which closes it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void searchMoreResultsShowTheirFieldCancelAndResults() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7401L);
        SignedInUser.addFriend(7402L, "Rita");
        MoreOtherSearchResultActivity friends = open(MoreOtherSearchResultActivity.class, new Intent(app,
                MoreOtherSearchResultActivity.class).putExtra("query", "rita").putExtra("key_data_type", "friends"));
        MoreRoamMsgSearchResult messages = open(MoreRoamMsgSearchResult.class,
                new Intent(app, MoreRoamMsgSearchResult.class).putExtra("query", "lunch"));
        HashMap<String, String> chat = new HashMap<>();
        chat.put("count", "3");
        chat.put("type", "1");
        chat.put("gid", "7403");
        chat.put("name", "design");
        chat.put("from", "7402");
        chat.put("query", "lunch");
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        rows.put(0, chat);
        messages.callback.onResult("lunch", rows);
        for (GlobalSearchMoreResultActivity more : Arrays.asList(friends, messages)) {
            assertTrue(CoreHost.runUntil(() -> more.listView.getLastVisiblePosition() >= more.listView.getHeaderViewsCount()));
            assertTrue(bounds(more.search).height() > 0 && bounds(more.findViewById(R.id.cancel_bt)).height() > 0);
            assertTrue(bounds(more.listView.getChildAt(more.listView.getHeaderViewsCount())).height() > 0);
            assertFalse(more.msgRecord.isShown());
        }

        Intent related = new Intent(app, MultiRelatedRoamMsgs.class).putExtra("chatid", "7403").putExtra("name", "design")
                .putExtra("count", "3").putExtra("query", "lunch").putExtra("type", "1");
        MultiRelatedRoamMsgs oneChat = open(MultiRelatedRoamMsgs.class, related);
        settled(friends, messages, oneChat);
        // No search server answers here: the failed search shows its empty result.
        assertTrue(CoreHost.runUntil(() -> oneChat.search.isShown() && oneChat.noMsgRecord.isShown()));
        Button back = oneChat.findViewById(R.id.back_btn);
        assertEquals(oneChat.getString(R.string.aps_center_back), back.getText().toString());
        back.performClick();
        assertTrue(oneChat.isFinishing());
    }

    /**
     * Choosing a topic's new owner (as the topic's menu opens it) lists the other
     * member below the search, and a tap on her asks to confirm her as the owner.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aTopicsNewOwnerCanBePicked() throws Exception {
        Application app = CoreHost.start();
        long me = SignedInUser.signInWithTokens(7411L).imid;
        SignedInUser.addFriend(7412L, "Rita");
        Topic topic = new Topic();
        topic.tid = 7413L;
        topic.name = "Trip";
        TopicDbUtil.getInstance().insertValue(topic);
        for (long uid : new long[]{me, 7412L}) {
            TopicMember member = new TopicMember();
            member.topicId = 7413L;
            member.friendId = uid;
            TopicFriendDBUtil.getInstance().saveMember(member);
        }
        TopicMembers members = open(TopicMembers.class, new Intent(app, TopicMembers.class).putExtra("topic_id", 7413L));
        ListView list = members.findViewById(R.id.topicMember_listView);
        assertTrue(CoreHost.runUntil(() -> list.getChildCount() == 1));
        settled(members);
        assertTrue(bounds(members.findViewById(R.id.search_tv)).height() > 0);
        View rita = list.getChildAt(0);
        assertTrue(bounds(rita).height() > 0);
        list.performItemClick(rita, 0, list.getItemIdAtPosition(0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(members.getString(R.string.topic_transfer_tip, "Rita"),
                ((TextView) confirm.findViewById(R.id.dialog_msg)).getText().toString());
    }

    /**
     * An album's folder (as the album's folder list opens it) has its bar
     * on top, whose Back closes it, and Send and Preview with their words before a photo is picked;
     * a video before sending shows its play control, Send and Back, which closes it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theAlbumsFolderAndAVideoBeforeSendingShowTheirButtons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent folder = new Intent(app, FolderPhotos.class).putExtra(PhotoFolders.SELECT_CUSTOM_FACE_COUNT, 0)
                .putExtra(PhotoFolders.SELECT_MAX_COUNT, 9).putExtra(PhotoFolders.SELECT_IMAGE_TYPE, 0)
                .putExtra("bucket_id", 7L).putExtra("from_class_name", Chat.class.getName())
                .putExtra(PhotoFolders.KEY_SHOW_ORIGINAL_MENU, true);
        FolderPhotos photos = open(FolderPhotos.class, folder);
        Intent video = new Intent(app, PreviewVideoDetailsForSend.class).putExtra("video_path", "/sdcard/clip.mp4")
                .putExtra("video_id", 3L).putExtra("from_class_name", Chat.class.getName());
        PreviewVideoDetailsForSend preview = open(PreviewVideoDetailsForSend.class, video);
        settled(photos, preview);

        assertTrue(bounds(photos.findViewById(R.id.navibar_layout)).bottom <= bounds(photos.findViewById(R.id.photo_folder_gridview)).top);
        assertEquals(photos.getString(R.string.button_send), ((Button) photos.findViewById(R.id.bottom_forward_btn)).getText().toString());
        assertEquals(photos.getString(R.string.file_preview), ((Button) photos.findViewById(R.id.bottom_back_btn)).getText().toString());
        photos.findViewById(R.id.navibar_layout).findViewById(R.id.back_btn).performClick();
        assertTrue(photos.isFinishing());
        ImageView play = preview.findViewById(R.id.control_img);
        assertTrue(play.getDrawable() != null && bounds(play).height() > 0);
        assertEquals(preview.getString(R.string.button_send), ((Button) preview.findViewById(R.id.bottom_forward_btn)).getText().toString());
        Button back = preview.findViewById(R.id.back_btn);
        assertEquals(preview.getString(R.string.aps_center_back), back.getText().toString());
        back.performClick();
        assertTrue(preview.isFinishing());
    }

    /**
     * Forwarding to a new chat (one target, and several from a shared text, and
     * their colleagues' tree) shows the search with its word, and the confirm button of the
     * several targets' screens with its word before a pick; one target's screen has no empty bar.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void forwardingToANewChatShowsItsSearchAndDone() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138741");
        SignedInUser.addFriendWithChat(7421L, "Gina", "hello");

        ShareMessage link = new ShareMessage();
        link.setTitle("Join us");
        link.setContentUrl("http://127.0.0.1/join");
        link.setContentType(ContentType.WEB);
        ShareLogic.getInstance().selectShareTargets(open(StaffInvitation.class, null), link, new Handler(Looper.getMainLooper()), null, false);
        ShareTargetSelect one = open(ShareTargetSelect.class, shadowOf(app).getNextStartedActivity());
        tapNewChat(one);
        ShareTargetNewConversationForEmployee oneNew = open(ShareTargetNewConversationForEmployee.class, shadowOf(app).getNextStartedActivity());

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        open(Share.class, text);
        ShareMultiTargetSelect several = open(ShareMultiTargetSelect.class, shadowOf(app).getNextStartedActivity());
        tapNewChat(several);
        ShareMultiTargetNewConversationForEmployee severalNew = open(ShareMultiTargetNewConversationForEmployee.class,
                shadowOf(app).getNextStartedActivity());
        severalNew.redirectToContactTreeActivity(new Intent(severalNew, ShareMultiContactTreeActivity.class).putExtra("employee_forward", true));
        ShareMultiContactTreeActivity tree = open(ShareMultiContactTreeActivity.class, shadowOf(app).getNextStartedActivity());
        settled(one, oneNew, several, severalNew, tree);

        String search = app.getString(R.string.hint_search_edit);
        for (Activity screen : Arrays.asList(oneNew, severalNew)) {
            TextView field = screen.findViewById(R.id.search_tv);
            assertEquals(search, field.getHint().toString());
            assertTrue(bounds(field).height() > 0);
        }
        assertFalse(oneNew.findViewById(R.id.bottom_layout).isShown());
        for (Activity screen : Arrays.asList(severalNew, tree)) {
            Button done = screen.findViewById(R.id.btn_contacts_select);
            assertEquals(app.getString(R.string.done), done.getText().toString());
            assertTrue(bounds(done).height() > 0);
        }
    }

    /** Taps the picker's "new chat" row. */
    private static void tapNewChat(Activity picker) throws InterruptedException {
        ListView list = picker.findViewById(R.id.lv_conversation);
        assertTrue(CoreHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        int row = 0;
        while (list.getAdapter().getItemViewType(row) != 0) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * The title bar's right-hand button of the service accounts, the phone
     * contacts and the electronic card has its word, and a tap on it opens Add service account,
     * Add phone contact and the card's menu; a mail's member details show Back with its word, which
     * closes them.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void titleBarButtonsHaveTheirWords() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7431L);
        PublicAccountActivity services = open(PublicAccountActivity.class, new Intent(app, PublicAccountActivity.class));
        PhoneContactActivity phones = open(PhoneContactActivity.class, new Intent(app, PhoneContactActivity.class));
        ElectronicCardActivity card = open(ElectronicCardActivity.class, new Intent(app, ElectronicCardActivity.class));
        Bundle addresses = new Bundle();
        addresses.putStringArray("from", new String[]{"kim@example.com"});
        addresses.putStringArray("to", new String[]{"rita@example.com"});
        EmailMemberDetailActivity mailMembers = open(EmailMemberDetailActivity.class,
                new Intent(app, EmailMemberDetailActivity.class).putExtras(addresses));
        settled(services, phones, card, mailMembers);

        Button add = services.findViewById(R.id.forward_btn);
        assertEquals(app.getString(R.string.add), add.getText().toString());
        add.performClick();
        assertEquals(AddPublicAccount.class.getName(), shadowOf(services).getNextStartedActivity().getComponent().getClassName());
        add = phones.findViewById(R.id.forward_btn);
        assertEquals(app.getString(R.string.add), add.getText().toString());
        add.performClick();
        assertEquals(AddPhoneContactActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Button menu = card.findViewById(R.id.forward_btn);
        assertEquals(app.getString(R.string.more), menu.getText().toString());
        menu.performClick();
        PopupWindow cardMenu = shadowOf(app).getLatestPopupWindow();
        assertEquals(app.getString(R.string.add_to_desktop), ((ListView) cardMenu.getContentView()).getAdapter().getItem(0));
        cardMenu.dismiss();

        Button back = mailMembers.findViewById(R.id.back_btn);
        assertEquals(app.getString(R.string.aps_center_back), back.getText().toString());
        back.performClick();
        assertTrue(mailMembers.isFinishing());
    }

    /**
     * The phone contacts (Contacts tab, Phone contacts) with an empty book show
     * their title, say that the book is empty and show no Call bar, and their Back closes them;
     * picking for a call (as the call's contact picker opens them) shows the Call bar; the local phone book, empty, says so too.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void thePhoneContactsShowTheirTitleAndEmptyBookAndBackClosesThem() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7801L);
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fragment_contact).performClick();
        ShadowLooper.idleMainLooper();
        main.getTabFragment(MainActivity.TAB_CONTACT).getView().findViewById(R.id.phone_contact_layout).performClick();
        PhoneContactActivity phones = open(PhoneContactActivity.class, shadowOf(app).getNextStartedActivity());
        View empty = phones.findViewById(R.id.no_phone_contact);
        assertTrue(CoreHost.runUntil(empty::isShown));
        settled(phones);
        assertEquals(app.getString(R.string.phone_contact_title), ((TextView) phones.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getString(R.string.no_contact), ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
        assertTrue(bounds(empty).height() > 0);
        assertFalse(phones.findViewById(R.id.bottom_layout).isShown());
        phones.findViewById(R.id.back_btn).performClick();
        assertTrue(phones.isFinishing());

        PhoneContactActivity forACall = open(PhoneContactActivity.class, new Intent(app, PhoneContactActivity.class)
                .putExtra("start_from", "start_from_value_menu_voice").putExtra("contact_type", 0));
        Button call = forACall.findViewById(R.id.btn_contacts_select);
        assertEquals(app.getString(R.string.capture_call), call.getText().toString());
        assertTrue(bounds(call).height() > 0);

        // The call picker's local phone book, empty, says so
        PhoneContactActivity local = open(PhoneContactActivity.class, new Intent(app, PhoneContactActivity.class)
                .putExtra("start_from", "start_from_value_menu_voice").putExtra("contact_type", 1));
        View localEmpty = local.findViewById(R.id.no_local_phone_contact);
        assertTrue(CoreHost.runUntil(localEmpty::isShown));
        assertEquals(app.getString(R.string.no_contact), ((TextView) ((ViewGroup) localEmpty).getChildAt(0)).getText().toString());
        assertTrue(bounds(localEmpty).height() > 0);
    }

    /**
     * With a phone contact, the phone contacts (Contacts tab, Phone
     * contacts) show their search line with its hint; a tap opens the search with its field in the
     * line's place, the title bar slid away whole and one Cancel, over no other text.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void thePhoneContactsSearchOpensInItsLinesPlace() throws Exception {
        Application app = CoreHost.start();
        ChatScreensTest.newProcessStatusBar();
        SignedInUser.signIn(7821L);
        CloudListItem kim = new CloudListItem();
        kim.setUniqueId("kim");
        kim.setListType(Integer.parseInt(Command.ListType.PHONE_CONTACT.getType()));
        kim.setData("{\"name\":\"Kim\",\"cellphone\":[\"13800138821\"]}");
        CloudStorageDBUtil.getInstance().insert(kim);
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fragment_contact).performClick();
        ShadowLooper.idleMainLooper();
        main.getTabFragment(MainActivity.TAB_CONTACT).getView().findViewById(R.id.phone_contact_layout).performClick();
        PhoneContactActivity phones = open(PhoneContactActivity.class, shadowOf(app).getNextStartedActivity());
        ListView list = phones.findViewById(R.id.phone_contact_list);
        assertTrue(CoreHost.runUntil(() -> list.getChildCount() > 0));
        settled(phones);
        TextView line = phones.findViewById(R.id.search_tv);
        assertEquals(app.getString(R.string.hint_search_edit), line.getHint().toString());
        assertTrue(bounds(line).height() > 0);

        line.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View bar = phones.findViewById(R.id.search_overlay_bar);
        assertEquals(ChatScreensTest.bounds(phones.findViewById(R.id.search_phone_contact)), ChatScreensTest.bounds(bar));
        assertTrue(ChatScreensTest.bounds(phones.findViewById(R.id.navibar_layout)).bottom <= ChatScreensTest.bounds(bar).top);
        for (String control : ScreenCheck.unseenControls(phones)) {
            assertFalse(control, control.contains("lies over"));
        }
        List<View> cancels = new ArrayList<>();
        collectShown(phones.getWindow().getDecorView(), R.id.cancel_bt, cancels);
        assertEquals(1, cancels.size());
    }

    /**
     * The album's folder list, as the custom faces' add opens it, has its bar on
     * top with its title and Cancel; Cancel closes it, and so does Back.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theAlbumsFolderListHasItsBarOnTopWithCancelAndBack() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7802L);
        CustomExpression faces = open(CustomExpression.class, new Intent(app, CustomExpression.class));
        AdapterView<?> grid = faces.findViewById(R.id.dynamic_grid);
        assertTrue(CoreHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        int plus = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, plus, plus);
        Intent album = shadowOf(app).getNextStartedActivity();
        PhotoFolders folders = open(PhotoFolders.class, album);
        settled(folders);
        assertTrue(bounds(folders.findViewById(R.id.navibar_layout)).bottom <= bounds(folders.findViewById(R.id.folder_list)).top);
        assertEquals(app.getString(R.string.folder_photo_title), ((TextView) folders.findViewById(R.id.title_text)).getText().toString());
        Button cancel = folders.findViewById(R.id.forward_btn);
        assertEquals(app.getString(R.string.cancel), cancel.getText().toString());
        assertTrue(bounds(cancel).height() > 0);
        cancel.performClick();
        assertTrue(folders.isFinishing());
        PhotoFolders again = open(PhotoFolders.class, album);
        again.findViewById(R.id.back_btn).performClick();
        assertTrue(again.isFinishing());
    }

    /**
     * A service account's page, opened from the service accounts (a followed
     * account's head) and from Add service account's search (an account not followed), has its
     * bar on top with its title; its switches show their words in their rows and hide with them for
     * the account not followed; the bar's menu button shows its word and opens the menu with Clear
     * history.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aServiceAccountsPageShowsItsBarOnTopAndItsSwitchesInTheirRows() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7822L);
        PublicAccount weather = new PublicAccount();
        weather.setId(7823L);
        weather.setName("Weather");
        weather.setFollowed(true);
        PublicAccountLogic.getInstance().saveAccount(weather);
        HostMappedService server = new HostMappedService(path -> path.endsWith("search_public_account")
                ? "{\"code\":200,\"contacts\":[{\"puid\":7824,\"name\":\"News\",\"ability\":0}]}" : "{\"public_accounts\":[]}");
        try {
            PublicAccountActivity services = open(PublicAccountActivity.class, new Intent(app, PublicAccountActivity.class));
            ListView list = services.findViewById(R.id.public_list);
            assertTrue(CoreHost.runUntil(() -> list.getChildCount() > 0));
            list.getChildAt(0).findViewById(R.id.iv_acc_header).performClick();
            PublicAccountDetail followed = open(PublicAccountDetail.class, shadowOf(app).getNextStartedActivity());
            settled(followed);
            assertTrue(bounds(followed.findViewById(R.id.navibar_layout)).bottom <= bounds(followed.findViewById(R.id.public_account_name)).top);
            assertEquals(app.getString(R.string.public_account_titlebar_title), ((TextView) followed.findViewById(R.id.title_text)).getText().toString());
            int[][] rows = {{R.id.public_is_receive_msg_layout, R.id.public_setting_receive_msg, R.string.accept_group_msg},
                    {R.id.top_conversation_layout, R.id.top_conversation_switch, R.string.msg_conversation_sticky_on_top}};
            for (int[] row : rows) {
                TextView toggle = followed.findViewById(row[1]);
                assertEquals(followed.findViewById(row[0]), toggle.getParent());
                assertEquals(app.getString(row[2]), toggle.getText().toString());
                assertTrue(toggle.isShown());
            }
            Button menu = followed.findViewById(R.id.forward_btn);
            assertEquals(app.getString(R.string.more), menu.getText().toString());
            menu.performClick();
            PopupWindow accountMenu = shadowOf(app).getLatestPopupWindow();
            assertTrue(accountMenu.isShowing());
            List<Object> items = new ArrayList<>();
            ListView menuList = (ListView) accountMenu.getContentView();
            for (int i = 0; i < menuList.getAdapter().getCount(); i++) {
                items.add(menuList.getAdapter().getItem(i));
            }
            assertTrue(items.toString(), items.contains(app.getResources().getStringArray(R.array.public_menu_strs)[0]));
            accountMenu.dismiss();

            services.findViewById(R.id.forward_btn).performClick();
            AddPublicAccount add = open(AddPublicAccount.class, shadowOf(app).getNextStartedActivity());
            ((EditText) add.findViewById(R.id.search_edit)).setText("news");
            add.findViewById(R.id.lay_hint).performClick();
            ListView found = add.findViewById(R.id.result_list);
            // the list's footer shows before the search's answer: wait for a row of the answer
            assertTrue(CoreHost.runUntil(() -> found.getCount() > found.getHeaderViewsCount() + found.getFooterViewsCount() && found.getChildCount() > 0));
            found.performItemClick(found.getChildAt(0), 0, 0);
            PublicAccountDetail notFollowed = open(PublicAccountDetail.class, shadowOf(app).getNextStartedActivity());
            TextView name = notFollowed.findViewById(R.id.public_account_name);
            // the page is drawn once the account's lookup has answered
            assertTrue(CoreHost.await(() -> "News".contentEquals(name.getText()), 40));
            settled(notFollowed);
            assertTrue(notFollowed.findViewById(R.id.public_account_to_add).isShown());
            for (int[] row : rows) {
                assertFalse(notFollowed.findViewById(row[1]).isShown());
            }
        } finally {
            server.stop();
        }
    }

    /** The stored web app "Leave", opened from All apps as a person opens it (its row, then the detail's button); its page. */
    private HiAppActivity_ openWebAppFromAllApps() throws InterruptedException {
        EappEntity leave = new EappEntity();
        leave.setAgentId(7801L);
        leave.setName("Leave");
        leave.setAppMode(1);
        leave.setAppUrl("http://127.0.0.1/leave/index.html");
        leave.setState(5);
        EappDBUtil.getInstance().saveEapp(leave);
        AllEappActivity apps = open(AllEappActivity.class, new Intent());
        ListView list = apps.findViewById(R.id.eapp_ltv);
        assertTrue(CoreHost.runUntil(() -> list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        EappDetailActivity detail = open(EappDetailActivity.class, shadowOf(apps).getNextStartedActivity());
        detail.findViewById(R.id.download_btn).performClick();
        return open(HiAppActivity_.class, shadowOf(detail).getNextStartedActivity());
    }

    /**
     * A web app's page with the default menu shows its menu button with a word or
     * the "more" mark, and a tap on it, the page loaded, opens the page's menu.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aWebAppsDefaultMenuButtonShowsTheMoreMarkAndOpensTheMenu() throws Exception {
        CoreHost.start();
        HiAppActivity_ page = openWebAppFromAllApps();
        settled(page);
        Button menu = page.findViewById(R.id.forward_btn);
        assertTrue(bounds(menu).height() > 0);
        Drawable shown = menu.getBackground().getCurrent();
        assertTrue(menu.getText() + " on " + shown, menu.getText().length() > 0
                || shadowOf(shown).getCreatedFromResId() == R.drawable.hi_app_title_menu_more);
        // the web engine reports the page loaded, as a device's does
        ViewGroup pageView = page.findViewById(R.id.hiAppView);
        WebView web = ((WebViewContainer) pageView.getChildAt(0)).getWebView().getCurrentWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/leave/index.html");
        menu.performClick();
        PopupWindow pageMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pageMenu.isShowing());
        assertEquals(page.getResources().getStringArray(R.array.share_menu_strs)[0],
                ((ListView) pageMenu.getContentView()).getAdapter().getItem(0));
        pageMenu.dismiss();
    }

    /**
     * Searching the apps (All apps, its search) shows one search bar, the
     * screen's own, across the width with a field to type in, and its Cancel closes the search.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theAppSearchShowsOneBarAcrossTheWidth() throws Exception {
        CoreHost.start();
        AllEappActivity apps = open(AllEappActivity.class, new Intent());
        apps.findViewById(R.id.search_box).performClick();
        GlobalSearchEappActivity search = open(GlobalSearchEappActivity.class, shadowOf(apps).getNextStartedActivity());
        settled(search);
        List<View> fields = new ArrayList<>();
        collectShown(search.getWindow().getDecorView(), R.id.search_edit, fields);
        assertEquals(1, fields.size());
        View field = fields.get(0);
        int width = search.getWindow().getDecorView().getWidth();
        assertTrue(bounds(field).width() + " of " + width, bounds(field).width() > width / 2);
        assertEquals(width, bounds(search.menuContainer).width());
        search.menuContainer.findViewById(R.id.cancel_bt).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(search.isFinishing());
    }

    /** The shown views under root with the id. */
    private static void collectShown(View root, int id, List<View> found) {
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            collectShown(((ViewGroup) root).getChildAt(i), id, found);
        }
    }
}
