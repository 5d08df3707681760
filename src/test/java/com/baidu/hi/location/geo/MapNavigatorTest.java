/*
 * Checks MapNavigator with Robolectric: which installed map apps it offers for a point, and what
 * navigation intent it starts. installMapApp makes the shadow package manager report a fake map
 * activity for a point. The first test installs three packages and expects only two display names
 * back, with Baidu's first. The second test reads the intent that openBaiduMap started.
 */
package com.baidu.hi.location.geo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.baidu.hi.R;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapNavigatorTest {

    /**
     * Registers the fake activity for a view intent on the geo URI built from the point, e.g.
     * "geo:39.9,116.3", so findMapApps must be given the same LatLng to see it.
     */
    private static void installMapApp(Activity activity, String pkg, LatLng at) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at.latitude + "," + at.longitude));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(geo, info);
    }

    @Test
    public void knownMapAppsAreOfferedWithTheFirstOneFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LatLng at = new LatLng(39.9, 116.3);
        installMapApp(activity, "com.tencent.map", at);
        installMapApp(activity, "com.other.maps", at);
        installMapApp(activity, "com.baidu.BaiduMap", at);

        List<String> apps = MapNavigator.getInstance().findMapApps(activity, at);

        // com.other.maps is installed but has no expected name, so three installed packages give
        // two entries.
        assertEquals(2, apps.size());
        assertEquals(activity.getString(R.string.location_app_baidu), apps.get(0));
        assertEquals(activity.getString(R.string.location_app_tengxun), apps.get(1));
    }

    @Test
    public void navigationOpensTheRouteToTheSentPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MapNavigator.getInstance().openBaiduMap(activity, 39.9, 116.3, "Office");

        // Shadows record started intents rather than launching them, so the URI can be read back
        // here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        String uri = started.getData().toString();
        assertTrue(uri, uri.contains("39.9,116.3"));
        assertTrue(uri, uri.contains("Office"));
    }
}
