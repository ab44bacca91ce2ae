package com.samsung.samsungupick;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.samsungupick.managers.UPickManager;
import com.samsung.samsungupick.utilities.UPickApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under test. Each test is a new process to the app, so the process-wide state that a
 * new process would not have (Parse's setup, the manager's singleton, the last tab) is undone
 * before the app starts, and the host's stub server is running.
 */
public class TestUPickApplication extends UPickApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        Host.server();
        try {
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        newProcess();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Lets the requests still under way finish and deliver their results, so that none lands in
     * the next test.
     */
    @Override
    public void afterTest(Method method) {
        drain();
    }

    /** Runs the main looper until no request is under way and none has a result left to deliver. */
    public static void drain() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            SystemClock.sleep(20);
        }
    }

    /** Drops the app's own state that lives only as long as its process. */
    public static void newProcess() {
        try {
            Field instance = UPickManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field orientation = UPickApplication.class.getDeclaredField("OLD_ORIENTATION");
            orientation.setAccessible(true);
            orientation.set(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TAB_INDEX = 0;
    }
}
