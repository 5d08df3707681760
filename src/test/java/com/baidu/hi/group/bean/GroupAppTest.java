/*
 * Gives a `GroupApp` a gid, an agent id and a JSON array of extensions, then checks the lookups
 * over the parsed list. Each extension takes on its app's gid and agent id. Lookups match by
 * extension point, by supported message type, or by point and `order`. The tests show a no-match
 * returning an empty list, while an empty point, an unknown order or an app with no extensions
 * returns null. An empty extension string later does not discard what was already parsed.
 */
package com.baidu.hi.group.bean;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupAppTest {

    /**
     * Three extensions: `m1` is a message point supporting TEXT and FILE with order 1, `p2` is a
     * panel with order 2, and `p0` is a panel with no `ext_args` at all.
     */
    private static final String EXTENSIONS = "[{\"ext_point\":\"dialog_msg\",\"ext_id\":\"m1\","
            + "\"ext_args\":{\"order\":1,\"msg_type_support\":[\"TEXT\",\"FILE\"]}},"
            + "{\"ext_point\":\"dialog_panel\",\"ext_id\":\"p2\",\"ext_args\":{\"order\":2}},"
            + "{\"ext_point\":\"dialog_panel\",\"ext_id\":\"p0\"}]";

    private GroupApp appWithExtensions() {
        GroupApp app = new GroupApp();
        app.setGid(1001L);
        app.setAgent_id(77);
        app.setExtensionString(EXTENSIONS);
        return app;
    }

    @Test
    public void extensionsAreParsedForTheirAppAndFoundByPointAndMessageType() {
        GroupApp app = appWithExtensions();

        // Both point and type are given in the other case from the JSON and still match. Only `m1`
        // is a message extension, so one result.
        List<GroupApp.Extension> forText = app.getExtentions("DIALOG_MSG", "text");
        assertEquals(1, forText.size());
        assertEquals("m1", forText.get(0).getExt_id());
        assertEquals(1001L, forText.get(0).getGid());
        assertEquals(77, forText.get(0).getAgent_id());

        // Found by order 2. `p0` has no order, so only `p2` can match.
        GroupApp.Extension panel = app.getExtention("dialog_panel", 2);
        assertNotNull(panel);
        assertEquals("p2", panel.getExt_id());
        // Looking up by point alone includes `p0` despite its missing arguments.
        assertEquals(2, app.getExtentions("dialog_panel").size());
    }

    @Test
    public void lookupsTellNoArgumentFromNoMatch() {
        GroupApp app = appWithExtensions();

        // A known point with an unsupported type gives an empty list, not null.
        assertTrue(app.getExtentions("dialog_msg", "IMAGE").isEmpty());
        assertNull(app.getExtentions("", "TEXT"));
        assertNull(app.getExtention("dialog_panel", 5));
        // An app that never got an extension string has nothing to search, so the result is null.
        assertNull(new GroupApp().getExtentions("dialog_msg", "TEXT"));
    }

    @Test
    public void emptyExtensionStringKeepsTheParsedList() {
        GroupApp app = appWithExtensions();
        // Setting an empty string does not clear the three already parsed.
        app.setExtensionString("");

        assertEquals(3, app.getExtension().size());
        GroupApp copy = new GroupApp();
        // The getter still yields text that parses to the same three extensions.
        copy.setExtensionString(app.getExtensionString());
        assertEquals(3, copy.getExtension().size());
    }
}
