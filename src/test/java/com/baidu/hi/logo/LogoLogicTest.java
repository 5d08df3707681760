package com.baidu.hi.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.baidu.hi.activities.Logo;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.utils.permission.PermissionGroups;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class LogoLogicTest {

    @Before
    public void setUp() {
        // the common database of an earlier test belongs to that test's application
        CommonDatabaseHelper.clearAllDBCache();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.phoneStatePermissions);
        // the splash measured a 160 dpi screen: logos of the 480 size
        Logo.DPI = 160;
    }

    @After
    public void tearDown() throws Exception {
        // the process ends with the test: the logo download planned for 15 s later goes with it
        Field planned = LogoLogic.class.getDeclaredField("refreshFuture");
        planned.setAccessible(true);
        Future<?> refresh = (Future<?>) planned.get(LogoLogic.getInstance());
        if (refresh != null) {
            refresh.cancel(true);
        }
        // and so does its common database
        CommonDatabaseHelper.clearAllDBCache();
    }

    private static String logo(String urlPart, long toTime, String type, String size) {
        return "<logo from_time=\"0\" to_time=\"" + toTime + "\" file_type=\"" + type + "\" url_part=\""
                + urlPart + "\"><logo_480 md5=\"md5-" + urlPart + "\"" + (size == null ? "" : " file_size=\"" + size + "\"")
                + "/></logo>";
    }

    /**
     * The splash logos that the server config names are kept: current jpg ones of this screen's
     * size; expired ones, other file types and ones over 1 MB are left out.
     */
    @Test
    public void keepsTheCurrentLogosOfTheServerConfig() {
        String xml = "<config><logos>"
                + logo("http://127.0.0.1/now", 4102444800000L, "jpg", "2048")
                + logo("http://127.0.0.1/expired", 1L, "jpg", "2048")
                + logo("http://127.0.0.1/png", 4102444800000L, "png", "2048")
                + logo("http://127.0.0.1/big", 4102444800000L, "jpg", "2000000")
                + "</logos></config>";

        List<LogoInfo> logos = LogoLogic.getInstance().parseLogoXml(xml);
        LogoLogic.getInstance().updateLogos(logos);

        assertEquals(1, logos.size());
        LogoInfo kept = LogoLogic.getInstance().findLogoByUrl("http://127.0.0.1/now_480.jpg");
        assertEquals("md5-http://127.0.0.1/now", kept.getMd5());
        assertEquals(2048L, kept.getFileSize());
        assertEquals(4102444800000L, kept.getToTime());
        assertNull(LogoLogic.getInstance().findLogoByUrl("http://127.0.0.1/big_480.jpg"));
    }
}
