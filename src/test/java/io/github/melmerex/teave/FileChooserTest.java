/*
 * Robolectric tests for FileChooser, which is opened the way a user reaches it, through the fx
 * button on MainActivity, over six files written into the shadowed Downloads folder. Tests drive
 * the buttons, the search field and list items, then read results back through the adapter, the
 * title, toasts, dialogs and started intents. Background work runs inline through TestDevice,
 * except where a test idles the looper or swaps the AsyncTask executor to control timing. paste
 * sets FileChooser's package-private fields directly to reach the paste step without going through
 * the Copy/Move dialog.
 */
package io.github.melmerex.teave;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.*;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.microsoft.appcenter.AppCenter;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 960 dp width fixes the grid span counts asserted in sortsAndSwitchesLayout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h800dp")
public class FileChooserTest {
    /**
     * PROVIDER is the content URI prefix expected for a file directly in Downloads. EXPLORER is
     * the package the explorer entry tries to launch.
     */
    static final String ENTRY = "Open File Explorer", EXPLORER = "sampleuser.apps.filexplorer",
            PROVIDER = "content://io.github.sampleuser.teave.provider/downloads/";
    /**
     * ALL is in natural String order, so the capitalised explorer entry comes first. sub/inner.txt
     * and the sub folder itself never appear in the list.
     */
    static final List<String> ALL = asList(ENTRY, "clip.mp4", "notes.txt", "photo.JPG", "setup.apk", "song.mp3");
    File dl;
    ActivityController<FileChooser> controller;
    FileChooser chooser;

    @Before
    public void setUp() throws Exception {
        // As on a device, Downloads lies inside external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        f("sub").mkdirs();
        String[] names = {"sub/inner.txt", "photo.JPG", "clip.mp4", "song.mp3", "setup.apk", "notes.txt"};
        // All sizes differ, so sorting by size has one answer: notes.txt 10, setup.apk 200,
        // photo.JPG 300, song.mp3 400 and clip.mp4 500 bytes.
        int[] sizes = {5, 300, 500, 400, 200, 10};
        for (int i = 0; i < names.length; i++) write(names[i], sizes[i]);
        // Keeps App Center from making network calls during the tests.
        AppCenter.setNetworkRequestsAllowed(false);
        TestDevice.runTasksInline();
        // FileChooser is built from the intent MainActivity starts on the fx tap, so it gets the
        // same extras it would get in use.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fx).performClick();
        controller = Robolectric.buildActivity(FileChooser.class, shadowOf(main).getNextStartedActivity()).setup();
        chooser = controller.get();
    }

    File f(String name) { return new File(dl, name); }
    void write(String name, int size) throws Exception { Files.write(f(name).toPath(), new byte[size]); }
    RecyclerView list() { return chooser.findViewById(R.id.rvApps); }
    void click(int id) { chooser.findViewById(id).performClick(); }
    String title() { return chooser.getTitle().toString(); }
    int span() { return ((GridLayoutManager) list().getLayoutManager()).getSpanCount(); }
    Intent next() { return shadowOf(chooser).getNextStartedActivity(); }

    /**
     * Binds each position into a fresh holder rather than reading laid-out children, so every item
     * is read even if the grid shows only some.
     */
    List<String> names() {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter a = list().getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list(), 0);
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.filename)).getText().toString());
        }
        return out;
    }

    List<String> sortedNames() {
        List<String> n = names();
        // A null comparator means natural order, which is case-sensitive, so "Open File Explorer"
        // sorts before every lowercase name.
        n.sort(null);
        return n;
    }

    View item(String name) {
        // Idling lets the RecyclerView lay out first. The holder lookup returns null for an item
        // that is not laid out, and this helper would then throw.
        TestDevice.idle();
        return list().findViewHolderForAdapterPosition(names().indexOf(name)).itemView;
    }

    @Test
    public void listsDownloadsAndReloadsOnResume() throws Exception {
        assertEquals(ENTRY, names().get(0));
        assertEquals(ALL, sortedNames());
        // The title counts the explorer entry too: five files plus the entry give 6, and the added
        // PDF later gives 7.
        assertEquals("Recent files (6)", title());
        write("new.pdf", 1);
        // Pausing and resuming reloads the folder, which is how the new file shows up.
        controller.pause().resume();
        assertTrue(names().contains("new.pdf"));
        assertEquals("Recent files (7)", title());
        // Below API 30 the same folder is listed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        controller.pause().resume();
        assertEquals("Recent files (7)", title());
    }

    @Test
    public void typeButtonsFilter() {
        click(R.id.all);
        assertEquals(ALL, sortedNames());
        // The "All" filter keeps the explorer entry in both the list and the count.
        assertEquals("6 files found.", title());
        click(R.id.images);
        // Matching the extension ignores case, since photo.JPG counts as an image.
        assertEquals(asList("photo.JPG"), names());
        assertEquals("1 files found.", title());
        click(R.id.video);
        assertEquals(asList("clip.mp4"), names());
        click(R.id.audio);
        assertEquals(asList("song.mp3"), names());
        click(R.id.others);
        // notes.txt falls in none of the four filters used here, so "others" shows only setup.apk.
        assertEquals(asList("setup.apk"), names());
        f("clip.mp4").delete();
        controller.pause().resume();
        click(R.id.video);
        assertEquals(0, names().size());
        // An empty result gives the "No files found." title rather than a count of 0.
        assertEquals("No files found.", title());
    }

    @Test
    public void searchIgnoresCase() {
        EditText search = chooser.findViewById(R.id.inputsearch);
        search.setText("PHOTO");
        assertEquals(asList("photo.JPG"), names());
        search.setText("Mp");
        // "Mp" matches both lowercase extensions but not the explorer entry.
        assertEquals(asList("clip.mp4", "song.mp3"), sortedNames());
    }

    @Test
    public void sortsAndSwitchesLayout() {
        View panel = chooser.findViewById(R.id.sortlist);
        click(R.id.sort);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.nameasc);
        // Sorting by name ignores case, so the explorer entry falls between notes.txt and
        // photo.JPG, unlike in sortedNames.
        assertEquals(asList("clip.mp4", "notes.txt", ENTRY, "photo.JPG", "setup.apk", "song.mp3"), names());
        click(R.id.namedesc);
        assertEquals(asList("song.mp3", "setup.apk", "photo.JPG", ENTRY, "notes.txt", "clip.mp4"), names());
        click(R.id.sizeasc);
        // The explorer entry sorts as the smallest item: first when ascending and last when
        // descending.
        assertEquals(asList(ENTRY, "notes.txt", "setup.apk", "photo.JPG", "song.mp3", "clip.mp4"), names());
        click(R.id.sizedesc);
        assertEquals(asList("clip.mp4", "song.mp3", "photo.JPG", "setup.apk", "notes.txt", ENTRY), names());
        click(R.id.sort);
        assertEquals(View.GONE, panel.getVisibility());
        // 960 dp wide: 300 dp phone rows, 180 dp TV tiles (item_file_tv is vertical).
        assertEquals(3, span());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) item("clip.mp4")).getOrientation());
        // sfno switches to TV tiles. 960 / 180 rounds down to 5 columns, where 960 / 300 gave 3.
        click(R.id.sfno);
        assertEquals(5, span());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) item("clip.mp4")).getOrientation());
    }

    @Test
    public void tapOffersDeleteOnly() {
        // The latest dialog is noted first, so a tap that opens no dialog can be detected.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        f("song.mp3").delete();
        // A tap on an entry whose file has gone opens no dialog, even though the list still holds
        // that entry until the next reload.
        item("song.mp3").performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        item("notes.txt").performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Delete is the only action offered.
        assertArrayEquals(new CharSequence[] {"Delete"}, dialog.getItems());
        dialog.clickOnItem(0);
        assertFalse(f("notes.txt").exists());
        assertEquals("File deleted.", ShadowToast.getTextOfLatestToast());
        // Deleting reloads the list, which now also drops song.mp3, so the entry plus three files
        // give 4.
        assertEquals(asList(ENTRY, "clip.mp4", "photo.JPG", "setup.apk"), sortedNames());
        assertEquals("Recent files (4)", title());
        item("photo.JPG").performClick();
        // The file is removed between the tap and the choice, so the delete itself fails and the
        // failure toast is shown.
        f("photo.JPG").delete();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Could not delete file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openFileBuildsIntents() {
        // The text file is shared through a content URI under PROVIDER with its MIME type, not as
        // a file path.
        chooser.openFile("notes.txt", f("notes.txt").getPath(), 0);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PROVIDER + "notes.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        // An APK gets an install intent instead of a view intent.
        chooser.openFile("setup.apk", f("setup.apk").getPath(), 0);
        Intent install = next();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals(PROVIDER + "setup.apk", install.getData().toString());
        // With activity checking on, no app resolves the view intent, so openFile shows a toast
        // and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chooser.openFile("notes.txt", f("notes.txt").getPath(), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no application installed"));
    }

    @Test
    public void explorerLaunchesAppOrStore() throws Exception {
        // With no explorer installed, tapping the entry opens an app store's details activity.
        item(ENTRY).performClick();
        Intent store = next();
        assertEquals("com.amazon.venezia/com.amazon.venezia.details.AppDetailsActivity", store.getComponent().flattenToString());
        ShadowPackageManager pm = shadowOf(chooser.getPackageManager());
        ComponentName app = new ComponentName(EXPLORER, EXPLORER + ".Main");
        // Once a launcher activity is registered for EXPLORER, the wfm button starts that activity
        // directly.
        pm.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, launcher);
        click(R.id.wfm);
        assertEquals(app, next().getComponent());
    }

    /** What the Copy/Move dialog options would set, then a tap on "Paste here". */
    void paste(File source, File dest, boolean move) {
        chooser.pendingSource = source.getPath();
        chooser.currentPath = dest.getPath();
        chooser.copyMode = true;
        chooser.moveMode = move;
        chooser.findViewById(R.id.cfile).setVisibility(View.VISIBLE);
        click(R.id.cfile);
    }

    @Test
    public void pasteCopiesAndMoves() {
        File backup = new File(dl.getParentFile(), "Backup");
        backup.mkdirs();
        paste(f("song.mp3"), backup, false);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the copy runs and closes once idling lets the copy finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestDevice.idle();
        assertFalse(progress.isShowing());
        // The copy holds all 400 bytes of the source, and a plain copy leaves the source in place.
        assertEquals(400, new File(backup, "song.mp3").length());
        assertTrue(f("song.mp3").exists());
        assertEquals(View.GONE, chooser.findViewById(R.id.cfile).getVisibility());
        paste(f("notes.txt"), dl, false);
        TestDevice.idle();
        // Copying into the source's own folder gives a new name of digits followed by the original
        // name, so the original is not overwritten.
        String[] copies = dl.list((d, n) -> n.matches("\\d+notes\\.txt"));
        assertEquals(1, copies.length);
        assertEquals(10, f(copies[0]).length());
        // A move copies the file, removes the source and refreshes the list.
        paste(f("clip.mp4"), backup, true);
        TestDevice.idle();
        assertEquals(500, new File(backup, "clip.mp4").length());
        assertFalse(f("clip.mp4").exists());
        assertFalse(names().contains("clip.mp4"));
        // A move whose copy fails (here: no such folder) keeps its source.
        paste(f("song.mp3"), new File(dl, "missing"), true);
        TestDevice.idle();
        assertTrue(f("song.mp3").exists());
    }

    @Test
    public void cancelDeletesPartialCopy() throws Exception {
        // The source is a FIFO: the copy, on a worker thread, waits for data until the progress
        // dialog is cancelled, then stops after its first chunk.
        File fifo = new File(chooser.getCacheDir(), "stream.bin");
        // Needs a host with the mkfifo command. Exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Thread[] worker = new Thread[1];
        // The override runs AsyncTask work on a real thread. The thread is kept in the array so it
        // can be joined.
        ShadowPausedAsyncTask.overrideExecutor(r -> (worker[0] = new Thread(r)).start());
        paste(fifo, dl, false);
        // Opening a FIFO for writing blocks until a reader opens it, so this waits until the
        // worker's copy has started reading.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            TestDevice.idle();
            ShadowDialog.getLatestDialog().cancel();
            TestDevice.idle();
            // These bytes let the blocked read return, and closing the stream then ends the
            // source.
            out.write(new byte[100]);
        }
        // Joining before the checks makes sure the worker has finished its cleanup.
        worker[0].join();
        TestDevice.idle();
        // The partial copy is removed, no toast is shown, and the paste button is hidden again.
        assertFalse(f("stream.bin").exists());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.GONE, chooser.findViewById(R.id.cfile).getVisibility());
    }

    @Test
    public void pickedTreeIsRemembered() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        // A cancelled pick for request code 7 stores nothing.
        chooser.onActivityResult(7, Activity.RESULT_CANCELED, null);
        SharedPreferences prefs = chooser.getSharedPreferences("StorageAccess", 0);
        assertFalse(prefs.contains("tree"));
        chooser.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs.getString("tree", null));
        // A successful pick stores the URI string and also keeps a persisted permission on the
        // tree.
        assertEquals(tree, chooser.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void appCenterStartsAndTracks() throws Exception {
        // MainActivity already started App Center: forget it, so only FileChooser's onCreate counts.
        Method unset = AppCenter.class.getDeclaredMethod("unsetInstance");
        unset.setAccessible(true);
        unset.invoke(null);
        AppCenter.setNetworkRequestsAllowed(false);
        assertFalse(AppCenter.isConfigured());
        // FileChooser built with no intent still starts App Center in its onCreate.
        chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
        assertTrue(AppCenter.isConfigured());
        // These clicks only need to track events without throwing. No event content is checked.
        click(R.id.sort);
        click(R.id.images);
    }
}
