/*
 * Looks up the package named by the "applabel" extra, along with its requested permissions, and
 * writes a plain-text summary into one TextView while titling the screen with the app's label.
 * When the package manager no longer knows that name, a one-line notice replaces the whole
 * summary.
 */
package io.github.melmerex.teave;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one package's label, package name, last update, APK size and requested permissions. The
 * "applabel" extra holds the package name.
 */
public class AppDetails extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_details);
        TextView details = (TextView) findViewById(R.id.details);
        String packageName = getIntent().getStringExtra("applabel");
        PackageManager packageManager = getPackageManager();
        try {
            // GET_PERMISSIONS is what fills requestedPermissions. Without it the permission count
            // below would always read 0.
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            CharSequence label = info.applicationInfo.loadLabel(packageManager);
            setTitle(label);
            // The date uses the device locale, and kk gives an hour from 1 to 24. The size is the
            // byte length of the APK file in short form, so 12,000,000 bytes reads "12 MB".
            StringBuilder text = new StringBuilder()
                    .append("Name: ").append(label)
                    .append("\nPackage: ").append(packageName)
                    .append("\nLast updated: ").append(new SimpleDateFormat("EE LLL dd yyyy kk:mm:ss", Locale.getDefault()).format(new Date(info.lastUpdateTime)))
                    .append("\nAPK size: ").append(Formatter.formatShortFileSize(this, new File(info.applicationInfo.publicSourceDir).length()));
            String[] permissions = info.requestedPermissions;
            // A package that requests nothing leaves the array null, which shows as a count of 0
            // with no lines after it.
            text.append("\n\nPermissions (").append(permissions == null ? 0 : permissions.length).append("):");
            if (permissions != null) {
                for (String permission : permissions) {
                    text.append("\n").append(permission);
                }
            }
            details.setText(text);
        } catch (PackageManager.NameNotFoundException e) {
            details.setText("This app is no longer installed.");
        }
    }
}
