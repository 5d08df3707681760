/*
 * Checks that a search on the add-public-account screen sends a request to the public-account
 * search path. setUp starts the core host, signs in a user and starts a stub service; tearDown
 * stops that service. The test types "news", taps the hint row, then polls until the service's
 * called list holds the search path.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddPublicAccountTest {

    private HostMappedService service;

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6503L);
        // The stub ignores the path and always returns the same zero-error, empty content list.
        service = new HostMappedService(path -> "{\"error_code\":0,\"error_msg\":\"\",\"content\":[]}");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    /** A search typed on the add-public-account screen goes to the public-account server's search path. */
    @Test
    public void aSearchReachesThePublicAccountSearchPath() throws Exception {
        AddPublicAccount screen = Robolectric.buildActivity(AddPublicAccount.class).setup().get();
        ((EditText) screen.findViewById(R.id.search_edit)).setText("news");
        // The search starts from a tap on the hint row, using the field's text.
        screen.findViewById(R.id.lay_hint).performClick();

        // On failure, the message lists every path the service saw.
        assertTrue(service.called.toString(),
                CoreHost.runUntil(() -> service.called.contains("/pubaccount/search_public_account")));
    }
}
