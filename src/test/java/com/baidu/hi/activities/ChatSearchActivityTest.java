package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search in a 1:1 chat's messages, as the contact's screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchActivityTest {

    /**
     * With nothing searched yet the screen lays out with its empty state: the entries for
     * pictures, files and links side by side in their panel, the members entry hidden.
     */
    @Test
    public void theEmptyStateLaysOutWithItsEntries() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(5501L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", "7001").putExtra("chat_intent_type", "1");
        ChatSearchActivity search = Robolectric.buildActivity(ChatSearchActivity.class, intent).setup().get();
        View root = search.getWindow().getDecorView();

        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        View panel = search.findViewById(R.id.empty_msg_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.empty_msg_members).getVisibility());
        View files = search.findViewById(R.id.empty_msg_files);
        View links = search.findViewById(R.id.empty_msg_links);
        assertSame(panel, files.getParent());
        assertSame(panel, links.getParent());
        assertTrue(links.getLeft() > files.getRight());
    }

    /** In a group's search the empty state shows its four entries, each with its label. */
    @Test
    public void aGroupsEmptyStateShowsItsFourLabelledEntries() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(5501L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSearchActivity.class)
                .putExtra("chat_intent_chatId", "2100008553").putExtra("chat_intent_type", "2");
        ChatSearchActivity search = Robolectric.buildActivity(ChatSearchActivity.class, intent).setup().get();

        int[] entries = {R.id.empty_msg_members, R.id.empty_msg_pics, R.id.empty_msg_files, R.id.empty_msg_links};
        int[] labels = {R.string.group_member_title_hint, R.string.pic, R.string.file, R.string.group_msg_search_links};
        for (int i = 0; i < entries.length; i++) {
            TextView entry = (TextView) search.findViewById(entries[i]);
            assertEquals(View.VISIBLE, entry.getVisibility());
            assertEquals(search.getString(labels[i]), entry.getText().toString());
        }
    }
}
