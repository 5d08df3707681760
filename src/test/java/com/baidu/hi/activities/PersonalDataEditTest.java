/*
 * Edits the signed-in user's signature through PersonalDataEdit. The screen opens with an edit
 * type and the old signature, and the new text is sent with the title bar's forward button. The
 * test then waits for the chat core's answer before checking the account, the result code and the
 * toast.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PersonalDataEditTest {

    /** A new signature is sent to the server; once it confirms, the user's signature is the new one and the screen closes. */
    @Test
    public void aNewSignatureConfirmedByTheServerBecomesTheUsersSignature() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138501");
        Intent intent = new Intent(app, PersonalDataEdit.class);
        intent.putExtra(PersonalDataEdit.KEY_EDIT_TYPE, 11);
        intent.putExtra(PersonalDataEdit.KEY_SIGNATURE, "old words");
        final PersonalDataEdit screen = Robolectric.buildActivity(PersonalDataEdit.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.personal_data_edit_body_edit)).setText("new words");
        screen.findViewById(R.id.navibar_layout).findViewById(R.id.forward_btn).performClick();

        // the chat core's server keeps the signature and confirms it
        CoreHost.runUntil(() -> screen.isFinishing() && ShadowToast.getTextOfLatestToast() != null);

        // runUntil's result is ignored here; these assertions report which part failed if the
        // answer never came.
        assertTrue(screen.isFinishing());
        // The screen returns the value it was opened with as its edit type.
        assertEquals(11, shadowOf(screen).getResultCode());
        assertEquals("new words", AccountUtil.getInstance().getNowUser().personalComment);
        assertEquals(app.getString(R.string.personal_data_update_succes), ShadowToast.getTextOfLatestToast());
    }
}
