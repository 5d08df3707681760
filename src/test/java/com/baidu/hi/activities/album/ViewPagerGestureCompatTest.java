/*
 * Checks the page events of ViewPagerGestureCompat, using three ImageViewTouch pages served by a
 * minimal adapter that adds and removes the same view objects. After a jump from page 0 to page 1
 * with no animation, position 1 must be the last page reported as selected. The page left, page 0,
 * must be reported exactly once, with its view and its position.
 */
package com.baidu.hi.activities.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerGestureCompatTest {

    /** Paging on tells the preview the page selected and, once the pager rests, the image of the page left. */
    @Test
    public void reportsTheSelectedPageAndTheImageLeft() {
        // The views are built up front, so the adapter hands out the same instances that the
        // assertions compare against.
        final ImageViewTouch[] pages = new ImageViewTouch[3];
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final ViewPagerGestureCompat pager = new ViewPagerGestureCompat(host);
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new ImageViewTouch(host);
            pages[i].setTag("image#" + i);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each view is its own key, so a page matches only its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        final List<Integer> selected = new ArrayList<>();
        final List<Object[]> left = new ArrayList<>();
        pager.setOnPageSelectedListener(new ViewPagerGestureCompat.OnPageEventListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(ImageViewTouch view, int position) {
                left.add(new Object[] {view, position});
            }
        });
        // Pages are only made while the pager is in a window.
        host.setContentView(pager);
        // Runs the work queued by attaching the pager to the window, which is where the pages get
        // created.
        ShadowLooper.idleMainLooper();
        // Settles on page 0 first, so the move below starts from it.
        pager.setCurrentItem(0, false);

        pager.setCurrentItem(1, false);

        // Only the last selection is checked, because settling on page 0 may also have reported a
        // position.
        assertEquals(1, (int) selected.get(selected.size() - 1));
        // One page-left event only, carrying page 0's view and position 0.
        assertEquals(1, left.size());
        assertSame(pages[0], left.get(0)[0]);
        assertEquals(0, left.get(0)[1]);
    }
}
