/*
 * Checks that the country picker lists the countries a local auth server returns and narrows them
 * by typed text. Setup clears the login library's cached factory and points eap.base.url at a
 * freshly started server; teardown clears the property and stops the server.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.eap.lib.internal.EapComponentFactory;
import com.baidu.eap.server.AuthServerStandIn;
import com.baidu.hi.R;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.widget.sortlistview.SortModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountrySelectActivityTest {

    private AuthServerStandIn server;

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        // a new process: the login library is not set up yet, its auth server is the setting's
        Field instance = EapComponentFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new AuthServerStandIn().start();
        // Must be set before the picker is built below, since that is when the login library reads
        // the setting.
        System.setProperty("eap.base.url", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("eap.base.url");
        server.stop();
    }

    /** The picker lists the countries the auth server gives and filters them by name. */
    @Test
    public void listsTheServersCountriesAndFiltersThemByName() throws Exception {
        CountrySelectActivity picker = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.country_lvcountry);
        // The adapter is attached only once the server has answered, so this polls until it is
        // non-null.
        assertTrue(CoreHost.runUntil(() -> list.getAdapter() != null));
        assertEquals("[China, Hong Kong, United States]", names(list.getAdapter()));

        ((EditText) picker.findViewById(R.id.filter_edit)).setText("Hong");
        // Checked without polling, so the filter is expected to apply as soon as the text is set.
        assertEquals("[Hong Kong]", names(list.getAdapter()));
    }

    /**
     * Reads each item's getName in adapter order and returns List.toString, e.g. one match gives
     * "[Hong Kong]"; every item must be a SortModel.
     */
    private static String names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((SortModel) adapter.getItem(i)).getName());
        }
        return names.toString();
    }
}
