/*
 * Builds a static-config-list request and checks that its header opens with "config 2.0 R" and
 * that it carries the list method on a line of its own.
 */
package com.baidu.hi.bean.command;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetStaticConfigListCommandTest {

    @Test
    public void requestNamesTheListMethodAndAVersion() throws Exception {
        String request = new GetStaticConfigListCommand().buildRequest();
        // Passing the request as the message prints it in full when a check fails.
        assertTrue(request, request.startsWith("config 2.0 R "));
        assertTrue(request, request.contains("method:get_static_config_list\n"));
    }
}
