/*
 * Renders a user's QR card and a group's QR card under native graphics, saves each one, and
 * decodes the saved file back with ZXing. A local service answers convertShort requests with a
 * percent-encoded short URL numbered by a shared counter, so the first card saved must read number
 * 1 and the second number 2. savedCard opens a card, waits for its bitmap, taps Save, finds the
 * media-scan broadcast that names the file and decodes that file.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.HostMappedService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The QR card of a user or a group: drawn with the QR code of its short URL, saved as a JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeGenTest {

    private static final long ME = 8101L;
    private static final long GID = 8150L;

    /**
     * The card of the signed-in user and of a group shows, and Save writes a JPEG whose QR code
     * reads the short URL that the short-link service gave for the card's link.
     */
    @Test
    public void aUsersAndAGroupsCardShowAndSaveAsAJpegOfTheirShortUrl() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        // Mounted external storage with registered file-system stats lets the screen find room to
        // write the JPEG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Group group = new Group();
        group.gid = GID;
        group.groupName = "design";
        GroupDBUtil.getInstance().insertValue(group);
        // Counts convertShort requests across both cards; each answer embeds the next value, and
        // any other path gets an empty JSON object.
        AtomicInteger shortened = new AtomicInteger();
        HostMappedService shortLinks = new HostMappedService(path -> path.endsWith("convertShort")
                ? "{\"code\":200,\"data\":{\"shortUrl\":\"http%3A%2F%2F127.0.0.1%2Fs%2Fq" + shortened.incrementAndGet() + "\"}}"
                : "{}");
        try {
            // Type 1 opens the user's card and type 2 the group's; the expected text is the
            // percent-decoded short URL.
            assertEquals("http://127.0.0.1/s/q1", savedCard(app, 1, ME));
            assertEquals("http://127.0.0.1/s/q2", savedCard(app, 2, GID));
        } finally {
            shortLinks.stop();
        }
    }

    /** Opens the card of (type, imid), waits for it to show, taps Save and reads the saved JPEG's QR code. */
    private static String savedCard(Application app, int type, long imid) throws Exception {
        Intent open = new Intent(app, QrCodeGen.class);
        open.putExtra("type", type);
        open.putExtra("imid", imid);
        QrCodeGen card = Robolectric.buildActivity(QrCodeGen.class, open).setup().get();
        ImageView image = card.findViewById(R.id.qr_code_gen_image);
        // Polls until the image view holds a BitmapDrawable, the sign that the card has been
        // drawn.
        assertTrue(CoreHost.runUntil(() -> image.getDrawable() instanceof BitmapDrawable));

        // Cleared so that only this save's broadcasts are searched; otherwise the first card's
        // scan intent could satisfy the check for the second.
        shadowOf(app).clearBroadcastIntents();
        card.findViewById(R.id.forward_btn).performClick();
        assertEquals(app.getString(R.string.qr_gen_save_success), ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent scan = null;
        // Keeps the last scan intent if several were sent.
        for (Intent intent : sent) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                scan = intent;
            }
        }
        assertNotNull(sent.toString(), scan);
        String path = scan.getData().getPath();
        assertTrue(path, path.endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, which fills outMimeType without allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The pixels are copied into an ARGB int array, the form RGBLuminanceSource takes;
        // HybridBinarizer then turns them into black and white for the reader.
        int[] pixels = new int[saved.getWidth() * saved.getHeight()];
        saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(saved.getWidth(), saved.getHeight(), pixels)));
        // TRY_HARDER makes the reader spend more effort finding the code.
        return new QRCodeReader().decode(binary, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
