/*
 * Launches this package's launcher activity against a faked set of installed apps and records what
 * it shows. Four apps are registered through TestDevice first, so the package manager has
 * something to list. The activity class comes from the launch intent's component, and setup drives
 * it to resumed. The test then polls the noapps text while draining the main looper, prints the
 * title, that text and each list row's label, reports any activity started next, and renders the
 * decor view to a PNG.
 */
package io.github.melmerex.teave;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, which stands in for a device with a few apps installed:
 * launches the manifest's launcher activity, waits for the app list, prints what the screen
 * shows and writes target/screenshots/main.png. Not matched by Surefire's default includes:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Three user apps and one system app give the list varied sizes, permission sets and both
        // flag states; an app with no permissions gets null requestedPermissions.
        TestDevice.installApp("org.example.notes", "Notes", 3_000_000, false, "android.permission.INTERNET");
        TestDevice.installApp("org.example.camera", "Camera Plus", 12_000_000, false, "android.permission.CAMERA", "android.permission.INTERNET");
        TestDevice.installApp("org.example.weather", "Weather", 800_000, false);
        TestDevice.installApp("android.example.settings", "Settings", 5_000_000, true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("io.github.melmerex.teave");
        // Class.forName resolves the launcher class by name, and asSubclass throws if it is not an
        // Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TextView found = activity.findViewById(R.id.noapps);
        // Waits at most 200 rounds of 50 ms, about 10 seconds, and stops as soon as noapps holds
        // any text.
        for (int i = 0; i < 200 && found.getText().length() == 0; i++) {
            Thread.sleep(50);
            // Without draining the main looper, posted work from loading would never run, and the
            // text would stay empty.
            TestDevice.idle();
        }
        System.out.println("== " + activity.getTitle() + ": " + found.getText());
        ViewGroup list = activity.findViewById(R.id.rvApps);
        // Only attached children are printed, so rows scrolled out of the laid-out area are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("   " + ((TextView) list.getChildAt(i).findViewById(R.id.applabel)).getText());
        }
        // Peeking leaves the intent queued and yields null when nothing was started.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("== opened next: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        // Creates target/screenshots if absent, so the stream below can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
