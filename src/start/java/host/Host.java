package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import offersserver.OffersServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, played under Robolectric: it grants the install-time permissions,
 * starts activities the app asks for, runs the main looper on real time and shows what the screen
 * holds. The stub offers server runs in the same process, with the app's URL settings pointing at
 * it.
 */
public final class Host {

    private static OffersServer server;
    private static int port;

    /** Every activity started so far, oldest first, with its controller. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private Bitmap frame;

    /** Intents the app sent to components outside it, such as a browser. */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Starts the stub server (again on its first port, once stopped) and points the app's URL
     * settings at it; this must run before the app's managers are first loaded.
     */
    public static synchronized OffersServer server() {
        if (server == null) {
            try {
                server = new OffersServer(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            port = server.getPort();
            System.setProperty("upick.url", server.getUrl());
            System.setProperty("upick.image.url", server.getUrl());
        }
        return server;
    }

    /** Takes the stub server down, as when the servers can't be reached. */
    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Grants what the manifest asks for, as an install would on a target below 23, and gives the
     * telephony values of a device without a SIM (an empty operator name, as the platform does)
     * and an Android id of its own.
     */
    public static void install() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
        // Each install is a device of its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /** The class of the app's component an intent names. */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> componentClass(Intent intent) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity of the app from an intent, pausing and stopping the one below it. */
    public Activity start(Intent intent) {
        Activity below = top();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Host.<Activity>componentClass(intent), intent);
        if (below != null) {
            controllerOf(below).pause();
        }
        activities.add(controller);
        controller.setup();
        if (below != null && !below.isDestroyed()) {
            controllerOf(below).stop();
        }
        return controller.get();
    }

    /** Creates a service of the app and hands it the intent, as a started service. */
    public static void startService(Intent intent) {
        Robolectric.buildService(Host.<Service>componentClass(intent), intent).create().startCommand(0, 1);
    }

    /** Starts the launcher activity. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Runs the main looper with its clock following real time, starts the activities the app asks
     * for and ends finished ones, until nothing new happens for quietMillis or maxMillis pass.
     */
    public void settle(long quietMillis, long maxMillis) {
        long start = System.currentTimeMillis(), lastChange = start, last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (step()) {
                lastChange = now;
            }
            frame();
            if (now - lastChange >= quietMillis || now - start >= maxMillis) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                outside.add(intent);
            }
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
            changed = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                boolean wasTop = activity == top();
                controller.pause().stop().destroy();
                activities.remove(controller);
                Activity below = top();
                if (wasTop && below != null && !below.isDestroyed()) {
                    controllerOf(below).restart().start().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Draws the top activity as a display would each frame; scrolls and drawer slides advance
     * while drawing.
     */
    private void frame() {
        Activity top = top();
        if (top != null) {
            View decor = top.getWindow().getDecorView();
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                        Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
        }
    }

    /** The activity on top, or null. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException(String.valueOf(activity));
    }

    /** The dialogs now showing over the top activity, oldest first. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == top()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The texts shown under a view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the top activity and the dialogs over it into a PNG file. */
    public void screenshot(String file) throws IOException {
        frame();
        Canvas canvas = new Canvas(frame);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((frame.getWidth() - view.getWidth()) / 2f, (frame.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
