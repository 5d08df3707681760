/*
 * Robolectric test that the about screen's update check asks an update server and offers the
 * version it announces. setUp clears the update records, starts a local HTTP server that answers
 * /update/check with one JSON payload, and points the app at it through a system property.
 * tearDown undoes both. The test clicks the button and runs the host until the offer appears.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AboutUpdateCheckTest {

    private HttpServer updateServer;

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6504L);
        // With the records empty the button starts on the update check, so any offer afterwards
        // can only come from the server's answer.
        PreferenceUtil.putVersionRecordString("update_version_code", "");
        PreferenceUtil.putVersionRecordString("update_url", "");
        // Port 0 lets the system pick a free port, which is read back when the property is set; a
        // backlog of 0 means the system default.
        updateServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        updateServer.createContext("/update/check", exchange -> {
            byte[] body = ("{\"error_code\":0,\"error_msg\":\"\",\"content\":{\"version\":\"7.7.0.0\","
                    + "\"url\":\"http://127.0.0.1/hi-7.7.0.0.apk\",\"sign\":\"c2lnbg==\"}}").getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count sends a fixed-length body, and closing the stream
            // completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        updateServer.start();
        System.setProperty("hi.update.server", "http://127.0.0.1:" + updateServer.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("hi.update.server");
        updateServer.stop(0);
    }

    /** "Check for updates" asks the update server; the newer version it announces is offered. */
    @Test
    public void theCheckOffersTheVersionTheUpdateServerAnnounces() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        final TextView button = (TextView) about.findViewById(R.id.check_update);
        button.performClick();

        final String offer = about.getString(R.string.update_to, "7.7.0.0");
        // runUntil keeps the host working until the text matches and returns whether it did; on
        // failure the message shows the text reached.
        assertTrue(button.getText().toString(), CoreHost.runUntil(() -> offer.equals(button.getText().toString())));
        // The announced address is stored under the record key that the screen's button depends
        // on.
        assertEquals("http://127.0.0.1/hi-7.7.0.0.apk", PreferenceUtil.getVersionRecordString("update_url"));
    }
}
