package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.samsung.samsungupick.utilities.UPickApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's entry (not part of the test suite): starts the stub server, then runs the
 * app from its launcher activity until it settles, prints what the screen shows and saves a
 * screenshot to target/screen.png. -Ddevice=tablet-land or tablet-port starts it as a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UPickApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.server();
        String device = System.getProperty("device", "phone");
        if (device.startsWith("tablet")) {
            RuntimeEnvironment.setQualifiers(device.endsWith("port") ? "+xlarge-port" : "+xlarge-land");
        }
        Host.install();
        Host host = new Host();
        host.launch();
        host.settle(3000, 30000);

        Activity top = host.top();
        System.out.println("== Screen: " + top.getClass().getSimpleName() + " (" + device + ")");
        for (String text : Host.texts(top.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        for (Dialog dialog : host.dialogs()) {
            System.out.println("== Dialog over it:");
            for (String text : Host.texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
        for (Intent intent : host.outside) {
            System.out.println("== Asked the system for: " + intent);
        }
        host.screenshot("target/screen.png");
        System.out.println("== Screenshot: target/screen.png");
    }
}
