/*
 * Builds a location message with LocationMessageSender, hands only its body to a fresh MessageChat
 * as if it had been received, and checks that getMessageExtra yields a LocationEngine with the
 * same title, address, coordinates and map URL. The first test then opens
 * ShowLocationDetailActivity with the values read back and checks its name and address views.
 * Together the two tests cover the sender, the body parser and the detail screen.
 */
package com.baidu.hi.message.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ShowLocationDetailActivity;
import com.baidu.hi.common.message2.LocationMessageSender;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.LocationEntity;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.location.geo.MapNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A location sent in a chat: the message the sender builds is read back on the other side as a
 * location (title, address, coordinates), and opening it shows the place.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

    @Before
    public void setUp() {
        // Signs in as the same id the sender uses below.
        SignedInUser.signIn(520001L);
    }

    @Test
    public void aSentLocationIsReadBackAndShownWhenOpened() {
        LocationMessageSender sender = new LocationMessageSender();
        // The constructor takes latitude before longitude. The address holds an ampersand, so it
        // must survive the body's encoding unchanged.
        sender.setLocation(new LocationEntity(39.915, 116.404, "Central Library", "1 Main Street & Park Road"));
        sender.setSenderId(520001L);
        sender.setReceiverId(520002L);
        sender.setChatType(1);
        MessageChat sent = sender.createEntity();

        MessageChat received = new MessageChat();
        // Only the body is carried over, with the type and opposite uid set by hand, so the engine
        // that getMessageExtra returns is chosen from the body alone.
        received.setMsgType(1);
        received.setOppositeUid(520001L);
        received.setMsgBody(sent.getMsgBody());
        MsgEngine engine = received.getMessageExtra();

        assertTrue(engine instanceof LocationEngine);
        LocationEngine location = (LocationEngine) engine;
        assertEquals("Central Library", location.getTitleItem().getContent());
        assertEquals("1 Main Street & Park Road", location.getAddrItem().getContent());
        // The 1e-9 tolerance allows only for floating-point noise, so the coordinates must come
        // back as given.
        assertEquals(39.915, location.getLocationItem().getLatitude(), 1e-9);
        assertEquals(116.404, location.getLocationItem().getLongitude(), 1e-9);

        // the chat item opens the place with what the message carries
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShowLocationDetailActivity.class);
        // The detail screen is opened with these four extras, taken from the parsed message rather
        // than from the original entity.
        open.putExtra("latitude", location.getLocationItem().getLatitude());
        open.putExtra("longitude", location.getLocationItem().getLongitude());
        open.putExtra("name", location.getTitleItem().getContent());
        open.putExtra("address", location.getAddrItem().getContent());
        // setup runs create, start and resume, so the views are filled before they are read.
        ShowLocationDetailActivity activity = Robolectric.buildActivity(ShowLocationDetailActivity.class, open)
                .setup().get();

        assertEquals("Central Library", ((TextView) activity.findViewById(R.id.lib_tv_detail_name)).getText().toString());
        assertEquals("1 Main Street & Park Road",
                ((TextView) activity.findViewById(R.id.lib_tv_detail_addr)).getText().toString());
    }

    /** The map picture of a sent place, as sendLocation names it, reaches the other side whole. */
    @Test
    public void theMapPictureOfASentLocationKeepsItsSizeAndCentre() {
        LocationEntity place = new LocationEntity(39.915, 116.404, "Central Library", "1 Main Street");
        // The map URL is built from the same coordinates and stored on the entity before the
        // message is created, so it travels inside the body.
        place.setImgUrl(MapNavigator.getInstance().buildStaticMapUrl(39.915, 116.404));
        LocationMessageSender sender = new LocationMessageSender();
        sender.setLocation(place);
        sender.setSenderId(520001L);
        sender.setReceiverId(520002L);
        sender.setChatType(1);

        MessageChat received = new MessageChat();
        received.setMsgType(1);
        received.setOppositeUid(520001L);
        received.setMsgBody(sender.createEntity().getMsgBody());
        Uri map = Uri.parse(((LocationEngine) received.getMessageExtra()).getLocationItem().getImgUrl());

        // The centre lists longitude first and latitude second, the reverse of the constructor's
        // order. Matching zoom, width and center show the query string came through the body
        // intact.
        assertEquals("18", map.getQueryParameter("zoom"));
        assertEquals("344", map.getQueryParameter("width"));
        assertEquals("116.404,39.915", map.getQueryParameter("center"));
    }
}
