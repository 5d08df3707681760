/*
 * Shared base for the device-binding screens. Before creation it strips the title bar and applies
 * the library theme; it then reads a ticket from the "ticket" extra, narrows the content holder on
 * tablets and wires an optional back button. Views are looked up by name through reflection on the
 * library's R.id class.
 */
package com.baidu.eap.lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.baidu.bpit.android.utils.ViewConfigurationHelper;
import com.baidu.eap.lib.R;
import com.baidu.eap.lib.internal.TicketBundles;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.ui.drawables.DrawableWrapper;

public abstract class BaseBindDeviceActivity extends BaseActivity {

    /**
     * Ticket read from the last intent that carried one. It stays null if no intent did.
     */
    Ticket ticket;

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without the extra keeps the previous ticket instead of clearing it.
        if (intent.hasExtra("ticket")) {
            Bundle ticketBundle = intent.getBundleExtra("ticket");
            ticket = TicketBundles.ticketFromBundle(ticketBundle);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (ViewConfigurationHelper.isTablet(this)) {
            View holder = findViewById(R.id.contentHolder);
            // Recalculate view width for tablet.
            if (holder instanceof ViewGroup) {
                // On tablets the holder gets the standard width so the form does not stretch
                // across the whole screen.
                holder.getLayoutParams().width = ViewConfigurationHelper.getStandardWidthInPx(this);
                holder.requestLayout();
            }
        }
    }

    protected Ticket getTicket() {
        return ticket;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Setting back button.
        ImageView imageViewBack = findViewByName("imageViewBack");
        if (imageViewBack != null) {
            // Routes the button to onBackPressed so that subclass overrides, such as the
            // confirm-back dialog, apply to it as well.
            imageViewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            imageViewBack.setImageDrawable(new DrawableWrapper(imageViewBack.getDrawable()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Try to remove the title bar and apply the theme.
        try {
            // requestWindowFeature must run before any content is added, hence before
            // super.onCreate and setContentView. Failures are ignored and the screen keeps its
            // title.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTheme(getLibraryThemeResId());
        } catch (Exception e) {
            // Ignore.
        }

        super.onCreate(savedInstanceState);
        // Parses the launching intent here, because the system calls onNewIntent only for later
        // intents.
        onNewIntent(getIntent());
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByName(String name) {
        int viewId = 0;
        try {
            viewId = (Integer) R.id.class.getDeclaredField(name).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (T) findViewById(viewId);
    }
}
