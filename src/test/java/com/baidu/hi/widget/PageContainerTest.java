/*
 * Lays out PageContainer and ExpressScrollLayout at a fixed size of 300 by 200 px and checks page
 * changes. For PageContainer it checks the current screen, the scroll offset, clamping of screens
 * outside the children and the listener calls; for ExpressScrollLayout it checks that the listener
 * hears a page change once.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageContainerTest {

    /**
     * Set again before every test in setUp from the Robolectric application.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * At exactly 300 px wide, one screen is 300 px, so screen n starts at n * 300.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);
    }

    @Test
    public void setToScreenShowsThePageAndTellsTheListener() {
        PageContainer container = new PageContainer(context);
        // Three children give screens 0 to 2.
        for (int i = 0; i < 3; i++) {
            container.addView(new View(context));
        }
        layOut(container);
        final List<String> pages = new ArrayList<>();
        container.setPageListener(new PageContainer.PageListener() {
            @Override
            public void page(int page, boolean completed) {
                pages.add(page + ":" + completed);
            }
        });

        container.setToScreen(2);

        assertEquals(2, container.getCurrentScreen());
        // Screen 2 at 300 px a screen is a scroll of 2 * 300 = 600.
        assertEquals(600, container.getScrollX());
        // The child's left edge over the width gives its screen, so the children are expected side
        // by side: 600 / 300 = 2.
        assertEquals(2, container.getChildAt(2).getLeft() / 300);
        // contains is used, so the order of the two calls and any other calls are not checked.
        assertTrue(pages.contains("2:false"));
        assertTrue(pages.contains("2:true"));
    }

    @Test
    public void screensOutsideTheChildrenAreClamped() {
        PageContainer container = new PageContainer(context);
        container.addView(new View(context));
        container.addView(new View(context));
        layOut(container);

        // With two children the last screen is 1, so 5 is expected to be clamped to 1 and -1 to 0.
        container.setToScreen(5);
        assertEquals(1, container.getCurrentScreen());
        container.setToScreen(-1);
        assertEquals(0, container.getCurrentScreen());
    }

    @Test
    public void expressionPagesReportTheNewPage() {
        ExpressScrollLayout layout = new ExpressScrollLayout(context);
        layout.addView(new View(context));
        layout.addView(new View(context));
        layOut(layout);
        final List<Integer> pages = new ArrayList<>();
        layout.setPageListener(new ExpressScrollLayout.ExpressPageListener() {
            @Override
            public void onPageChanged(int page) {
                pages.add(page);
            }
        });

        // Snapping to page 1 and then setting page 1 again must report the change only once.
        layout.snapToScreen(1, 0);
        layout.setCurScreen(1);

        assertEquals(1, pages.size());
        // Integer.valueOf makes both sides objects; an int and an Integer together would match two
        // assertEquals overloads.
        assertEquals(Integer.valueOf(1), pages.get(0));
    }
}
