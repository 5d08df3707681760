package com.baidu.hi.emoji;

import com.baidu.hi.R;

import java.util.HashMap;

/**
 * The built-in expressions, in three families, each as parallel tables (id, text, image):
 * <ul>
 * <li>small faces, with plain ids ("1", "2", ...), shown inline in text;</li>
 * <li>static big expressions, with ids starting "b", whose pictures are the files under
 * "bemoji/" in the assets;</li>
 * <li>animated big expressions, with ids starting "o", also under "bemoji/".</li>
 * </ul>
 * The tables of one family have the same length and order: the same index is the same expression.
 */
public final class EmojiTable {

    private EmojiTable() {
    }

    // ---- small faces ----

    public static final String[] FACE_IDS = {"1", "2", "3", "4", "5", "6", "7", "8"};

    public static final String[] FACE_NAMES = {"[微笑]", "[大笑]", "[害羞]", "[流泪]", "[生气]", "[惊讶]", "[再见]", "[赞]"};

    public static final int[] FACE_RES = {R.drawable.face_1, R.drawable.face_2, R.drawable.face_3, R.drawable.face_4,
            R.drawable.face_5, R.drawable.face_6, R.drawable.face_7, R.drawable.face_8};

    /** Face ids as message faces name them. */
    public static final String[] faceIds = FACE_IDS;

    /** The text each face stands for in plain text. */
    public static final String[] faceTexts = FACE_NAMES;

    /** Face ids, parallel to {@link #emojiNames}. */
    public static final String[] emojiIds = FACE_IDS;

    public static final String[] emojiNames = FACE_NAMES;

    /** The faces of the web expression panel. */
    public static final String[] EMOTION_IDS = FACE_IDS;

    public static final String[] EMOTION_KEYS = FACE_NAMES;

    public static final int[] EMOTION_RES_IDS = FACE_RES;

    /** The faces of the chat expression panel's first group. */
    public static final String[] EMOJI_KEYS = FACE_NAMES;

    public static final int[] EMOJI_ICONS = FACE_RES;

    public static final int[] FACE_DRAWABLE_IDS = FACE_RES;

    // ---- static big expressions ----

    public static final String[] B_FACE_IDS = {"b01", "b02", "b03", "b04"};

    public static final String[] B_FACE_NAMES = {"[拜托]", "[加油]", "[好的]", "[晚安]"};

    public static final int[] B_FACE_RES = {R.drawable.bface_1, R.drawable.bface_2, R.drawable.bface_3,
            R.drawable.bface_4};

    public static final String[] BEMOJI_STATIC_KEYS = B_FACE_NAMES;

    public static final int[] BEMOJI_STATIC_ICONS = B_FACE_RES;

    /** File names under "bemoji/". */
    public static final String[] BEMOJI_STATIC_FILES = {"b01.png", "b02.png", "b03.png", "b04.png"};

    public static final String[] expressionIds = B_FACE_IDS;

    public static final String[] expressions = B_FACE_NAMES;

    public static final String[] PRIMARY_TEXTS = B_FACE_NAMES;

    public static final String[] PRIMARY_FILES = BEMOJI_STATIC_FILES;

    public static final int[] EXTRA_FACE_DRAWABLE_IDS = B_FACE_RES;

    // ---- animated big expressions ----

    public static final String[] O_FACE_IDS = {"o01", "o02", "o03", "o04"};

    public static final String[] O_FACE_NAMES = {"[鼓掌]", "[转圈]", "[点赞]", "[飞吻]"};

    public static final int[] O_FACE_RES = {R.drawable.oface_1, R.drawable.oface_2, R.drawable.oface_3,
            R.drawable.oface_4};

    public static final String[] BEMOJI_DYNAMIC_KEYS = O_FACE_NAMES;

    public static final int[] BEMOJI_DYNAMIC_ICONS = O_FACE_RES;

    /** File names under "bemoji/". */
    public static final String[] BEMOJI_DYNAMIC_FILES = {"o01.gif", "o02.gif", "o03.gif", "o04.gif"};

    public static final String[] extraExpressionIds = O_FACE_IDS;

    public static final String[] extraExpressions = O_FACE_NAMES;

    public static final String[] SECONDARY_TEXTS = O_FACE_NAMES;

    public static final String[] SECONDARY_FILES = BEMOJI_DYNAMIC_FILES;

    public static final int[] MORE_FACE_DRAWABLE_IDS = O_FACE_RES;

    /**
     * @return the texts of the small faces, as they stand in plain text
     */
    public static String[] getEmojiNames() {
        return emojiNames.clone();
    }

    /**
     * @return each small face's text mapped to its image
     */
    public static HashMap<String, Integer> getEmojiIds() {
        HashMap<String, Integer> ids = new HashMap<>();
        for (int i = 0; i < emojiNames.length; i++) {
            ids.put(emojiNames[i], FACE_RES[i]);
        }
        return ids;
    }
}
