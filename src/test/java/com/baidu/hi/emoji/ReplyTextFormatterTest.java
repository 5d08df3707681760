package com.baidu.hi.emoji;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ReplyTextFormatterTest {

    private static TreeSet<Integer> faceStarts(CharSequence text) {
        Spanned spanned = (Spanned) text;
        TreeSet<Integer> starts = new TreeSet<>();
        for (ImageSpan span : spanned.getSpans(0, text.length(), ImageSpan.class)) {
            starts.add(spanned.getSpanStart(span));
            assertEquals(ImageSpan.class, span.getClass());
        }
        return starts;
    }

    /** The face names in a message's text become face images in place; the rest stays text. */
    @Test
    public void faceNamesInTextBecomeFaceImages() {
        CharSequence shown = ReplyTextFormatter.getInstance().format("早[微笑]好[赞]");

        assertEquals("早[微笑]好[赞]", shown.toString());
        assertEquals("[1, 6]", faceStarts(shown).toString());
    }

    /** Bracketed text that names no face, line breaks and the big-face names stay plain text. */
    @Test
    public void otherTextAndLineBreaksStayPlain() {
        CharSequence shown = ReplyTextFormatter.getInstance().format("[不存在]\n[拜托]");

        assertEquals("[不存在]\n[拜托]", shown.toString());
        assertEquals(0, faceStarts(shown).size());
    }
}
