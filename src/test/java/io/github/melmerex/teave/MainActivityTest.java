/*
 * Robolectric tests for MainActivity's app list and the screens it opens: AppDetails, whatsnew and
 * NotificationOpen. setUp installs three user apps, one system app and Notes Copy through
 * TestDevice, then builds MainActivity and idles until loading is done. ALL holds Teave itself and
 * the three user apps, while Notes Copy, which shares Notes' sourceDir, is never listed. Tests act
 * through clicks and the search field, idling after each, and read labels from laid-out children,
 * views, toasts and started intents.
 */
package io.github.melmerex.teave;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.microsoft.appcenter.AppCenter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final List<String> ALL = asList("Teave", "Notes", "Camera Plus", "Weather");
    private static final List<String> PLUS = asList("Camera Plus", "Notes", "Weather");
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private RecyclerView list;
    private Intent openedOnLaunch;

    @Before
    public void setUp() throws Exception {
        TestDevice.runTasksInline();
        AppCenter.setNetworkRequestsAllowed(false);
        // Camera Plus's 12,000,000 later reads "12 MB" on its details screen. Settings is the only
        // app flagged true and the only one in the system list.
        PackageInfo notes = TestDevice.installApp("org.example.notes", "Notes", 3_000_000, false, "android.permission.INTERNET");
        TestDevice.installApp("org.example.camera", "Camera Plus", 12_000_000, false, "android.permission.CAMERA", "android.permission.INTERNET");
        TestDevice.installApp("org.example.weather", "Weather", 800_000, false);
        TestDevice.installApp("android.example.settings", "Settings", 5_000_000, true);
        PackageInfo copy = TestDevice.installApp("org.example.notescopy", "Notes Copy", 1_000, false);
        // Pointing the copy at Notes' sourceDir and installing it again makes two packages share
        // one APK path.
        copy.applicationInfo.sourceDir = notes.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(copy);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the app list finish loading before any assertion.
        TestDevice.idle();
        list = activity.findViewById(R.id.rvApps);
        // Read once here, this is the intent started during launch, which is the whatsnew screen
        // on a first run.
        openedOnLaunch = next(activity);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestDevice.idle();
    }

    private void search(String query) {
        ((EditText) activity.findViewById(R.id.inputSearch)).setText(query);
        TestDevice.idle();
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        // Only laid-out children are read, so these lists match what is on screen, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.applabel)).getText().toString());
        }
        return labels;
    }

    private Intent tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return next(activity);
    }

    private static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void freeMemoryMb(long availMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns megabytes into bytes, since 1 MB here is 2^20 bytes. Total memory
        // is always 4096 MB.
        info.availMem = availMb << 20;
        info.totalMem = 4096L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void launch() {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading AppList....", shadowOf(dialog).getMessage().toString());
        // The dialog reached its maximum and was dismissed once loading ended.
        assertEquals(dialog.getMax(), dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertEquals(ALL, labels());
        assertEquals("4 Apps found.", text(activity, R.id.noapps));
        // The list starts as a grid.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void search() {
        search("plus");
        assertEquals(PLUS, labels());
        assertEquals("3 Apps found.", text(activity, R.id.noapps));
        // Clearing the search brings back the full list.
        search("");
        assertEquals(ALL, labels());
        search("plus");
        Intent intent = tap(0);
        assertEquals(AppDetails.class.getName(), target(intent));
        // The "applabel" extra carries the package name, not the label.
        assertEquals("org.example.camera", intent.getStringExtra("applabel"));
    }

    @Test
    public void sorts() {
        View panel = activity.findViewById(R.id.sortlist);
        click(R.id.sortsearch);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.nameasc);
        // Sorting by name is alphabetical by label.
        assertEquals(asList("Camera Plus", "Notes", "Teave", "Weather"), labels());
        click(R.id.namedesc);
        assertEquals(asList("Weather", "Teave", "Notes", "Camera Plus"), labels());
        click(R.id.sizeasc);
        // By size Teave comes first, ahead of Weather at 800,000, Notes at 3,000,000 and Camera
        // Plus at 12,000,000.
        assertEquals(asList("Teave", "Weather", "Notes", "Camera Plus"), labels());
        click(R.id.sizedesc);
        assertEquals(asList("Camera Plus", "Notes", "Weather", "Teave"), labels());
        click(R.id.permdesc);
        // permdesc puts Camera Plus, with two permissions, before Notes with one and Weather with
        // none, and Teave comes ahead of all of them.
        assertEquals(asList("Teave", "Camera Plus", "Notes", "Weather"), labels());
        click(R.id.sortsearch);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void layoutToggle() {
        ImageButton toggle = activity.findViewById(R.id.mosaiclayout);
        search("plus");
        click(R.id.mosaiclayout);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        // The toggle's icon changes with each switch, and the filtered labels survive every
        // switch.
        assertEquals(R.drawable.ic_normal, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(PLUS, labels());
        click(R.id.mosaiclayout);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(R.drawable.ic_mosiac, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(PLUS, labels());
        assertTrue(toggle.requestFocus());
        // Focusing the toggle shows a toast naming the layout it would switch to.
        assertEquals("Switch to Mosaic Layout", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemApps() {
        click(R.id.showsys);
        // The system list holds only Settings, the one app installed as a system app.
        assertEquals(asList("Settings"), labels());
        assertEquals("1 Apps found.", text(activity, R.id.noapps));
        // Each tap on su switches between the user and system lists.
        click(R.id.su);
        assertEquals(ALL, labels());
        click(R.id.su);
        assertEquals(asList("Settings"), labels());
    }

    @Test
    public void appDetails() {
        // Position 2 in ALL is Camera Plus.
        AppDetails details = Robolectric.buildActivity(AppDetails.class, tap(2)).setup().get();
        String text = text(details, R.id.details);
        assertTrue(text, text.startsWith("Name: Camera Plus\nPackage: org.example.camera\n"));
        assertTrue(text, text.contains("\nAPK size: 12 MB\n"));
        // Permissions are listed in the order they were requested.
        assertTrue(text, text.endsWith("\nPermissions (2):\nandroid.permission.CAMERA\nandroid.permission.INTERNET"));
        Intent gone = new Intent(app, AppDetails.class).putExtra("applabel", "org.example.gone");
        details = Robolectric.buildActivity(AppDetails.class, gone).setup().get();
        // A package name the package manager does not know shows only the notice.
        assertEquals("This app is no longer installed.", text(details, R.id.details));
    }

    @Test
    public void whatsNew() {
        assertEquals(whatsnew.class.getName(), target(openedOnLaunch));
        whatsnew intro = Robolectric.buildActivity(whatsnew.class, openedOnLaunch).setup().get();
        // The flag is already set once the intro is created, before close is tapped.
        assertTrue(app.getSharedPreferences("WFirstTime", Context.MODE_PRIVATE).getBoolean("fvalue", false));
        intro.findViewById(R.id.close).performClick();
        assertTrue(intro.isFinishing());
        click(R.id.su);
        // Once the flag is set, a reload through su opens no intro.
        assertNull(next(activity));
        click(R.id.intro);
        // The intro button opens the screen on demand, whatever the flag says.
        assertEquals(whatsnew.class.getName(), target(next(activity)));
    }

    @Test
    public void appSettings() {
        click(R.id.appsettings);
        // Opens the system screen that manages all applications.
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, next(activity).getAction());
        shadowOf(app).checkActivities(true);
        click(R.id.appsettings);
        assertNull(next(activity));
        // With no matching activity, nothing starts and the unsupported-device toast appears.
        assertEquals("This feature is unsupported on your device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sysInfo() {
        click(R.id.sysinfo);
        Intent intent = next(activity);
        assertEquals(NotificationOpen.class.getName(), target(intent));
        freeMemoryMb(1024);
        ActivityController<NotificationOpen> controller = Robolectric.buildActivity(NotificationOpen.class, intent).setup();
        NotificationOpen info = controller.get();
        String device = text(info, R.id.devinfo);
        assertTrue(device, device.contains("\nDevice: " + Build.DEVICE + "\n"));
        assertTrue(device, device.endsWith("\nTeave v1.6G.15"));
        // The memory text stays empty until the first one-second update.
        assertEquals("", text(info, R.id.memusg));
        idleSeconds(1);
        // 1024 MB free of 4096 leaves 3072 used, which is 75%.
        assertTrue(text(info, R.id.memusg).startsWith("Memory Used: 75%\t\tTotal Memory: 4096 MB"));
        freeMemoryMb(3072);
        idleSeconds(1);
        // 3072 MB free leaves 1024 used, which is 25%.
        assertTrue(text(info, R.id.memusg).startsWith("Memory Used: 25%"));
        controller.pause();
        idleSeconds(1);
        String last = text(info, R.id.memusg);
        freeMemoryMb(2048);
        idleSeconds(3);
        // While the screen is paused the updates stop, so 2048 MB free brings no change even after
        // three seconds.
        assertEquals(last, text(info, R.id.memusg));
        controller.resume();
        idleSeconds(1);
        // Resuming restarts the updates, and 2048 free of 4096 reads 50%.
        assertTrue(text(info, R.id.memusg).startsWith("Memory Used: 50%"));
        String[] pages = {"customercare", "myapps", "linkedin"};
        int[] ids = {R.id.contactdev, R.id.rate, R.id.linkedin};
        for (int i = 0; i < ids.length; i++) {
            // Each contact button opens its own page through a view intent.
            info.findViewById(ids[i]).performClick();
            Intent view = next(info);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://developer.example/" + pages[i], view.getDataString());
        }
    }

    @Test
    public void backAndMenuKeys() {
        // The menu key is consumed, with onKeyDown returning true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A back key press, down then up, finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
