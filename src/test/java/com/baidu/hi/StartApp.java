package com.baidu.hi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host here, Robolectric, the way a person starts it: the manifest's
 * application, then its launcher activity; from there the app's own code routes. This class does
 * the host's part only: it runs the main looper, starts the activities the app asks for (and
 * finishes those the app finishes), answers a permission request the way a person who allows it
 * does, and, with -Dstart.account and -Dstart.password, passes the guide, types them into the
 * sign-in form and taps sign in, as a person does. At the end it prints the activity on top with its visible texts and saves a PNG of its
 * window (to -Dstart.png, else start.png in the build dir).
 *
 * Not a test (its name doesn't end in Test, so the normal test run leaves it out); run it with
 * {@code mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** How long the screen must stay as it is, in host time, before it counts as settled. */
    private static final int QUIET_ROUNDS = 30;
    private static final Duration ROUND = Duration.ofMillis(100);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private ShadowActivity.PermissionsRequest answered;
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        say("application: " + app.getClass().getName());
        CoreHost.connectWifi(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        launch(launcher);
        settle();

        String account = System.getProperty("start.account");
        String password = System.getProperty("start.password");
        if (account != null || password != null) {
            passGuide();
            signIn(account == null ? "" : account, password == null ? "" : password);
            settle();
        }

        Activity top = top();
        say("on top: " + (top == null ? "nothing" : top.getClass().getName()));
        if (top != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(top.getWindow().getDecorView(), texts);
            for (String text : texts) {
                say("  text: " + text);
            }
            say("screenshot: " + savePng(top));
        }
    }

    /** Starts the activity the intent names, on top of the one shown now. */
    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                say("nothing handles " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            say("not in the build: " + component.getClassName());
            return;
        }
        if (bringBack(component, intent)) {
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        say("start " + component.getClassName() + extras(intent));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        if (below != null) {
            below.stop();
        }
    }

    /**
     * An activity that is single in its task (launchMode singleTask, or singleTop while on top)
     * and already open comes back with the new intent: the ones above it close.
     */
    private boolean bringBack(ComponentName component, Intent intent) {
        int launchMode;
        try {
            launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            boolean top = i == stack.size() - 1;
            if (controller.get().getClass().getName().equals(component.getClassName())
                    && !controller.get().isFinishing()
                    && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top))) {
                say("back to " + component.getClassName() + extras(intent));
                while (stack.size() - 1 > i) {
                    stack.remove(stack.size() - 1).close();
                }
                controller.newIntent(intent);
                if (!top) {
                    controller.restart().resume();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper in host time until nothing changes any more for a while: started
     * activities come up, finished ones go, a permission request is allowed.
     */
    private void settle() throws InterruptedException {
        int quiet = 0;
        while (quiet < QUIET_ROUNDS) {
            shadowOf(Looper.getMainLooper()).idleFor(ROUND);
            boolean changed = answerPermissionRequest();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // the system's permission dialog: answered above, as the person does
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    launch(next);
                }
                changed = true;
            }
            changed |= closeFinished();
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                say("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (changed) {
                quiet = 0;
            } else {
                quiet++;
                // the app's own threads run in real time
                Thread.sleep(100);
            }
        }
    }

    /** A person who is asked for permissions allows them. */
    private boolean answerPermissionRequest() {
        Activity top = top();
        if (top == null) {
            return false;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answered || request.requestedPermissions == null) {
            return false;
        }
        answered = request;
        say("allow " + Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Destroys the activities that finished; the one below a finished top comes back. */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                say("finish " + activity.getClass().getName());
                // from whatever state it is in now, through the lifecycle to destroyed
                controller.close();
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** On the guide: swipes to its last page and taps the button shown there to start. */
    private void passGuide() throws InterruptedException {
        Activity top = top();
        if (top == null || !top.getClass().getName().equals("com.baidu.hi.activities.Guide")) {
            return;
        }
        ViewPager pager = find(top.getWindow().getDecorView(), ViewPager.class);
        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            say("swipe to the guide's last page");
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            settle();
        }
        View startNow = top.findViewById(R.id.btn_usernow);
        if (isShown(startNow)) {
            say("tap " + name(R.id.btn_usernow));
            startNow.performClick();
            settle();
        }
    }

    /** On the sign-in screen: opens the account form, types account and password, taps sign in. */
    private void signIn(String account, String password) throws InterruptedException {
        Activity top = top();
        if (top == null || !top.getClass().getName().equals("com.baidu.hi.activities.Login")) {
            say("no sign-in screen on top to sign in with");
            return;
        }
        if (!isShown(top.findViewById(R.id.username))) {
            say("tap " + name(R.id.login_hi_account));
            top.findViewById(R.id.login_hi_account).performClick();
            settle();
        }
        top = top();
        EditText username = (EditText) top.findViewById(R.id.username);
        EditText passwordField = (EditText) top.findViewById(R.id.passwd);
        say("type account " + account + " and a password of " + password.length() + " characters");
        username.setText(account);
        passwordField.setText(password);
        say("tap " + name(R.id.loginbt));
        top.findViewById(R.id.loginbt).performClick();
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    private String name(int id) {
        return app.getResources().getResourceEntryName(id);
    }

    private static String extras(Intent intent) {
        return intent.getExtras() == null || intent.getExtras().isEmpty() ? "" : " " + intent.getExtras();
    }

    /** The texts of the visible text views, in the order they stand in the view tree. */
    private static void collectTexts(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (textView.getTransformationMethod() != null && text != null) {
                // as shown: a password as dots
                text = textView.getTransformationMethod().getTransformation(text, textView);
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                texts.add("(" + textView.getHint().toString().trim().replace('\n', ' ') + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a bitmap and saves it as PNG. */
    private File savePng(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = pngFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** -Dstart.png, else start.png in the build dir (the folder that holds test-classes). */
    private static File pngFile() throws Exception {
        String path = System.getProperty("start.png");
        if (path != null && !path.isEmpty()) {
            return new File(path).getAbsoluteFile();
        }
        URL self = StartApp.class.getResource("StartApp.class");
        if (self != null && "file".equals(self.getProtocol())) {
            // <build dir>/test-classes/com/baidu/hi/StartApp.class
            File testClasses = new File(self.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
            return new File(testClasses.getParentFile(), "start.png");
        }
        return new File("start.png").getAbsoluteFile();
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
