/*
 * Test helpers that fake installed apps and step Robolectric's main looper and AsyncTask
 * execution. installApp writes a file of the requested size into the cache directory and registers
 * a PackageInfo whose source paths point at it, so code that measures the APK sees real bytes.
 * idle delivers queued main-thread work; runTasksInline makes AsyncTask bodies run synchronously.
 */
package io.github.melmerex.teave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Robolectric stands in for the device: this installs apps with real APK files of a given size
 * in its package manager, and runs AsyncTasks at once on the main thread.
 */
final class TestDevice {
    private TestDevice() {
    }

    /**
     * Returns the same PackageInfo that was registered, so callers can read the paths and flags it
     * was given.
     */
    static PackageInfo installApp(String packageName, String label, int apkBytes, boolean system, String... permissions) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // setLength creates or resizes the file to exactly apkBytes, so File.length on
            // sourceDir reports that size.
            file.setLength(apkBytes);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = 1_700_000_000_000L;
        // An empty varargs array becomes null, matching a package that requests no permissions.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // Only FLAG_SYSTEM is ever set, so every other flag check on these apps is false.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** Background work runs inline; idle then delivers its progress and result. */
    static void runTasksInline() {
        // With a direct executor, execute runs the task body on the caller's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every message already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
