/*
 * Parses a server answer that holds two guide points and raises the first point's shown count. It
 * then saves the config through PreferenceStorageUtil and loads it back. The loaded copy must
 * equal the original and keep the first point's ids, counts and resource, and the expiry of both
 * points.
 */
package com.baidu.hi.tutorial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.utils.PreferenceStorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialConfigTest {

    /**
     * The guide config is kept with its points and their resources, and a point's shown count
     * stays across saving and loading; a point whose end passed is expired.
     */
    @Test
    public void keepsTheGuidePointsAndTheirShownCounts() {
        // The first point's endTime is far larger than the second's endTime of 2, so only the
        // second point has already ended. Only the first point carries a resource, with a title, a
        // text and a picture URL.
        String response = "{\"code\":200,\"md5\":\"m1\",\"timestamp\":7,\"tutorials\":["
                + "{\"buryId\":\"eapp_tab\",\"uniqueId\":\"u1\",\"startTime\":1,\"endTime\":4102444800000,"
                + "\"frequency\":3,\"type\":2,\"needResource\":1,\"timestamp\":6,"
                + "\"resource\":{\"title\":\"New\",\"texts\":[\"Try it\"],\"picUrls\":[\"http://127.0.0.1/p.png\"]}},"
                + "{\"buryId\":\"old\",\"uniqueId\":\"u2\",\"startTime\":1,\"endTime\":2,\"frequency\":1}]}";
        TutorialConfig config = TutorialConfig.parse(response);
        // Sets the count for buryId eapp_tab to 2, below its frequency of 3. The later asserts
        // then show that a changed count survives the save and load, not just the parsed data.
        config.setCurrentCount("eapp_tab", 2);

        PreferenceStorageUtil.saveTutorial(config);
        TutorialConfig loaded = PreferenceStorageUtil.loadTutorial();

        // Compares the whole loaded config with the original before the single fields are checked.
        assertEquals(config, loaded);
        TutorialConfig.TutorialPoint point = loaded.getTutorials()[0];
        assertEquals("eapp_tab", point.getBuryId());
        assertEquals("u1", point.getUniqueId());
        assertEquals(3, point.getFrequency());
        assertEquals(2, point.getCurrentFrequency());
        assertEquals("New", point.getResource().getTitle());
        assertArrayEquals(new String[]{"http://127.0.0.1/p.png"}, point.getResource().getPicUrls());
        assertFalse(point.isExpired());
        // The second point, with endTime 2, must count as expired after loading.
        assertTrue(loaded.getTutorials()[1].isExpired());
    }
}
