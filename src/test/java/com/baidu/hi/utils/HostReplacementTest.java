/*
 * Each test feeds parseHostResponse a JSON body with a "domains" list and then compares what
 * getUrl makes of several addresses. The first test also reads the passport entry from the
 * "settings" list. The second test feeds three responses in turn, checking after each that only
 * the latest list applies.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's host mapping: exact hosts (with their port as part of the key), regex hosts, a
 * full endpoint that brings its own scheme, and a later mapping replacing the earlier one.
 */
@RunWith(RobolectricTestRunner.class)
public class HostReplacementTest {

    @Test
    public void exactAndRegexHostsAreReplacedAndOthersKept() {
        HostReplacement replacement = new HostReplacement();
        // The quadruple backslashes are Java escaping on top of JSON escaping; the regex itself
        // sees "\.", a literal dot.
        replacement.parseHostResponse("{\"domains\":["
                + "{\"ori_domain\":\"api.example.com\",\"endpoint\":\"10.0.0.1:8080\"},"
                + "{\"ori_domain\":\"api.example.com:81\",\"endpoint\":\"10.0.0.2\"},"
                + "{\"ori_domain\":\"files.example.com\",\"endpoint\":\"https://cdn.example.net\"},"
                + "{\"ori_domain\":\"(.*)\\\\.img\\\\.example\\\\.com\",\"endpoint\":\"$1.pic.example.net\",\"pattern\":\"regex\"}],"
                + "\"settings\":[{\"id\":\"passport_entry\",\"value\":\"pass.example.com\"}]}");

        assertTrue(replacement.hasReplacement);
        assertEquals("http://10.0.0.1:8080/a?b=1", replacement.getUrl("http://api.example.com/a?b=1"));
        // The ":81" key only matches an address that names port 81, while the same host without a
        // port takes the first entry and its endpoint port 8080.
        assertEquals("http://10.0.0.2/a", replacement.getUrl("http://api.example.com:81/a"));
        // The endpoint's own https scheme replaces the address's http scheme, and the path is
        // kept.
        assertEquals("https://cdn.example.net/f.png", replacement.getUrl("http://files.example.com/f.png"));
        // "s1.img.example.com" matches "(.*)\.img\.example\.com" with group 1 being "s1", so the
        // endpoint "$1.pic.example.net" becomes "s1.pic.example.net".
        assertEquals("http://s1.pic.example.net/p.jpg", replacement.getUrl("http://s1.img.example.com/p.jpg"));
        // A host that no entry names is returned unchanged.
        assertEquals("http://other.example.com/x", replacement.getUrl("http://other.example.com/x"));
        // asked twice: the cached answer is the same
        assertEquals("http://10.0.0.1:8080/b", replacement.getUrl("http://api.example.com/b"));
        assertEquals("pass.example.com", replacement.passportEntry);
    }

    @Test
    public void aLaterMappingDropsTheHostsItNoLongerNames() {
        HostReplacement replacement = new HostReplacement();
        replacement.parseHostResponse("{\"domains\":[{\"ori_domain\":\"a.example.com\",\"endpoint\":\"1.1.1.1\"},"
                + "{\"ori_domain\":\"b.example.com\",\"endpoint\":\"2.2.2.2\"}]}");
        assertEquals("http://1.1.1.1/", replacement.getUrl("http://a.example.com/"));

        replacement.parseHostResponse("{\"domains\":[{\"ori_domain\":\"b.example.com\",\"endpoint\":\"3.3.3.3\"}]}");
        // a.example.com is missing from the second list, so its address now comes back unchanged,
        // while b.example.com moves to the new endpoint.
        assertEquals("http://a.example.com/", replacement.getUrl("http://a.example.com/"));
        assertEquals("http://3.3.3.3/", replacement.getUrl("http://b.example.com/"));

        replacement.parseHostResponse("{\"domains\":[]}");
        // An empty domains list clears hasReplacement, and earlier mappings no longer apply.
        assertFalse(replacement.hasReplacement);
        assertEquals("http://b.example.com/", replacement.getUrl("http://b.example.com/"));
    }

    /** Only the address's host is replaced: the same name in its path or query stays as it is. */
    @Test
    public void theHostNamedInThePathOrQueryIsKept() {
        HostReplacement replacement = new HostReplacement();
        replacement.parseHostResponse("{\"domains\":[{\"ori_domain\":\"api.example.com\",\"endpoint\":\"10.0.0.1\"}]}");
        assertEquals("http://10.0.0.1/x?from=api.example.com", replacement.getUrl("http://api.example.com/x?from=api.example.com"));
        // asked again, from the cache
        assertEquals("http://10.0.0.1/go?to=api.example.com", replacement.getUrl("http://api.example.com/go?to=api.example.com"));
    }
}
