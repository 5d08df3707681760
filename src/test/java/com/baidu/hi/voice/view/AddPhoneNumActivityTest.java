package com.baidu.hi.voice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AddPhoneNumActivityTest {

    /**
     * The user picks two phone numbers and calls them from the meeting-room box: once the box is
     * linked, the call request that goes out to it carries the two numbers as its phones.
     */
    @Test
    public void theBoxIsSentThePickedNumbers() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("boxcaller");
        PreferenceUtil.setHiboxGuideShown(1);
        ArrayList<ContactsSelectSort> picked = new ArrayList<>();
        for (String number : Arrays.asList("13912345678", "13887654321")) {
            ContactsSelectSort phone = new ContactsSelectSort();
            phone.setContactType(6);
            phone.setPhoneNum(number);
            phone.setDisplayName(number);
            picked.add(phone);
        }
        Intent intent = new Intent(app, AddPhoneNumActivity.class)
                .putExtra("start_from", "start_from_value_menu_voice")
                .putParcelableArrayListExtra("select_contact", picked);
        AddPhoneNumActivity screen = Robolectric.buildActivity(AddPhoneNumActivity.class, intent).setup().get();

        // call from the box: the ways to call, then the box chooser
        screen.findViewById(R.id.btn_contacts_select).performClick();
        ListView ways = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ways.performItemClick(ways.getChildAt(1), 1, 1);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());

        // the box is linked: the app asks it to call
        DeviceLinkageLogic.getInstance().startTransfer(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CoreHost.await(() -> deviceEvent() != null, 10));
        Matcher data = Pattern.compile("data=(['\"])(.*?)\\1").matcher(deviceEvent());
        assertTrue(data.find());
        assertEquals(Arrays.asList("13912345678", "13887654321"),
                JSON.parseObject(data.group(2).replace("&quot;", "\"")).getJSONArray("phones").toJavaList(String.class));
    }

    /** The device event that the app posted to the chat core for the box, or null. */
    private static String deviceEvent() {
        for (String packet : CallServer.posted()) {
            if (packet.startsWith("device ") && packet.contains("method:event") && packet.contains("func_id=\"5\"")) {
                return packet;
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
