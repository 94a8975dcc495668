/*
 * Lists installed apps in a RecyclerView, which LoadAppsTask fills from a worker thread by
 * scanning installed packages and keeping either user or system apps, depending on showSystemApps.
 * showApps rebuilds the layout manager and adapter on every call and points filteredApps at the
 * list it shows, so onItemClick can map a position to a package. Typing in the search box runs
 * fuzzy scoring in filterApps, which builds a new ranked list of partial copies. The sort buttons
 * reorder apps in place and redisplay the full list. Other buttons switch layoutMode, reload with
 * or without system apps, or start other screens.
 */
package io.github.melmerex.teave;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.xdrop.fuzzywuzzy.FuzzySearch;
import me.xdrop.fuzzywuzzy.algorithms.DefaultStringFunction;

public class MainActivity extends Activity implements AppAdapter.OnAppClickListener{
    /**
     * Assigned on each addAppInfo call.
     */
    PackageManager packageManager;
    /**
     * Null until the first LoadAppsTask starts, and replaced by a new list at the start of every
     * reload; the sort buttons reorder it in place.
     */
    List<AppInfo> apps;
    /**
     * The list the adapter currently shows; onItemClick indexes it by adapter position, so
     * showApps must assign it together with the adapter.
     */
    List<AppInfo> filteredApps;
    RecyclerView appList;
    EditText searchInput;
    ImageButton layoutToggle;
    SharedPreferences prefs  ;
    /**
     * Either 1 or 2, flipped by the layout button; it picks the item width in calculateSpanCount
     * and is passed on to AppAdapter.
     */
    int layoutMode = 1;
    /**
     * 0 keeps only non-system apps and 1 keeps only system apps; no value keeps both.
     */
    int showSystemApps = 0;
    int visible =1;
    AppAdapter adapter;
    /**
     * Name of the preference file that onPostExecute reads the "fvalue" flag from.
     */
    public String firstTimePrefsName = "WFirstTime";
    /**
     * "kk" is the 1 to 24 hour field, so a time at midnight is shown as 24:00:00, not 00:00:00.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EE LLL dd yyyy kk:mm:ss", Locale.getDefault());

    /**
     * Opens AppDetails and passes the package name under the extra "applabel"; partial copies made
     * by filterApps still carry packageName, so this works on filtered results too.
     */
    @Override
    public void onItemClick(View view, int position) {


        Intent myIntent = new Intent(getBaseContext(), AppDetails.class);
        myIntent.putExtra("applabel", filteredApps.get(position).packageName.toString());
        startActivity(myIntent);




    }
    /**
     * Builds a new layout manager and adapter on every call, so a layoutMode change or a new list
     * takes effect at once.
     */
    void showApps(List<AppInfo> apps){
        TextView appCount = (TextView) findViewById(R.id.noapps);

        // Layout 2 is a list on phones and a grid on TVs; layout 1 is always a grid
        boolean useGrid;
        if (layoutMode==2) {
             useGrid = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") || getPackageManager().hasSystemFeature("android.hardware.type.television");
        }
        else
        {
            useGrid=true;
        }
       // In grid mode the column count is recomputed from the current screen width each time.
       appList.setLayoutManager( useGrid ?

                         new GridLayoutManager(getApplicationContext(), calculateSpanCount(getApplicationContext())) :
               new LinearLayoutManager(getApplicationContext()));
        // The adapter gets the current layoutMode.
        adapter = new AppAdapter(getApplicationContext(), apps,layoutMode);
        adapter.setOnItemClickListener(this);

        appList.setAdapter(adapter);

        // Keeps click positions in line with the list just handed to the adapter.
        filteredApps = apps;

        // Counts the list that is shown, so after a search it is the number of matches.
        appCount.setText(apps.size() + " Apps found.");

    }
    /**
     * Converts the screen width to dp and divides it by the item width. For example, 1080 px at
     * density 2.625 gives about 411 dp, which is 4 columns in layout 1 (411 / 90 = 4.57) and 1
     * column in layout 2 (411 / 270 = 1.52), raised to 2.
     */
    public int calculateSpanCount(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int columnCount = (int) (dpWidth / ((layoutMode==2)?270:90)); // Item width in dp: 270 for layout 2, 90 otherwise

        return (columnCount < 2) ? 2 : columnCount; // Minimum column count is 2
    }
    /**
     * Expects a query the caller has already lowercased. An empty query shows the whole apps list
     * again.
     */
    void filterApps(String query) {


        if(!query.isEmpty()) {
            filteredApps = new ArrayList<>();
            for (AppInfo ai : apps) {

                // 0 to 100; DefaultStringFunction lowercases both strings and strips punctuation.
                Integer labelscore = FuzzySearch.partialRatio(query, ai.getLabel().toString(), new DefaultStringFunction());
                Integer packagescore = FuzzySearch.partialRatio(query, ai.getPackageName().toString(), new DefaultStringFunction());
                // Weights the better of the two matches at 0.6 and the worse at 0.4. For example,
                // 80 and 30 give 48 + 12 = 60 and the app is kept, while 20 and 20 give exactly
                // 20, which does not pass the strict check below.
                Double score = (Math.max(labelscore, packagescore) * 0.6) + (Math.min(labelscore, packagescore) * 0.4);
                if(score>20.0)
                {
                    // Copies only packageName, label and score, so size, permission count and
                    // source dir stay unset in filtered results.
                    AppInfo temp = new AppInfo();
                    temp.packageName = ai.getPackageName();
                    temp.label = ai.getLabel();
                    temp.score = score;
                    filteredApps.add(temp);
                }

            }
            // Sorts by score from high to low; Collections.sort is stable, so apps with equal
            // scores keep their scan order.
            Collections.sort(filteredApps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    return rhs.getScore().compareTo(lhs.getScore());
                }
            });
        }
        else
        {
            this.filteredApps = this.apps;
        }
        // showApps assigns filteredApps again, to this same list.
        showApps(filteredApps);


    }





    /**
     * File.length returns 0 when the path does not exist or cannot be read, so such apps sort as
     * the smallest.
     */
    long getFileSize(String filename) {
        File file = new File(filename);
        return file.length();
    }

    public String formatDate(long millis){
        Date date = new Date(millis);
        return dateFormat.format(date);
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the application flags.
     */
    boolean isSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }


    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground rebuilds apps on a
     * worker thread, onProgressUpdate advances the bar, and onPostExecute dismisses the dialog and
     * shows the list. The single argument is a label filter; every caller passes "", which every
     * label contains.
     */
    class LoadAppsTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... s_txt) {
            // The old list is dropped before scanning, so entries from the previous run never
            // carry over.
            apps = new ArrayList<>();
            String s_param = s_txt[0];
            // Flags 0 returns no permission data, so addAppInfo queries each package again for it.
            final List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
            int count = packages.size();
            for (int i = 0; i < packages.size(); i++) {

                // Only the first value (1-based, so the bar reaches its max on the last package)
                // is read; the bar's max comes from onPreExecute's own query.
                publishProgress(i + 1, count);

                PackageInfo installedPackage = packages.get(i);
                String label = installedPackage.applicationInfo.loadLabel(getPackageManager()).toString();

                // Compare label and query without spaces and in lower case
                label = label.replace(" ", "");
                label = label.toLowerCase(Locale.getDefault());
                s_param = s_param.replace(" ", "");
                s_param = s_param.toLowerCase(Locale.getDefault());
                if (label.contains(s_param)) {
                    // Skip apps whose source dir is already listed
                    String source = installedPackage.applicationInfo.sourceDir;
                    boolean found = false;
                    // A linear scan of everything added so far; found stays true once any entry
                    // matches.
                    for (AppInfo a : apps) {
                        if (a.sourceDir.equals(source)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        // For example, with showSystemApps at 1 a user-installed app is skipped
                        // and a system app is added.
                        if (((showSystemApps == 0 && !isSystemApp(installedPackage)) || (showSystemApps == 1 && isSystemApp(installedPackage)))) {
                            addAppInfo(installedPackage);
                        }
                    }

                }

            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (isDestroyed()) {
                // Activity has been destroyed
                return;
            }
            // The preference is read after every load, not only the first one.
            prefs = getSharedPreferences(firstTimePrefsName, MODE_PRIVATE);

            boolean whatsNewShown = prefs.getBoolean("fvalue",false);
            // The whatsnew screen starts whenever "fvalue" is false or absent, which includes
            // reloads started by the system-app buttons.
            if(!whatsNewShown)
            {
                Intent myIntent = new Intent(MainActivity.this,
                        whatsnew.class);
                MainActivity.this.startActivity(myIntent);
            }
            progressDialog.dismiss();
            // Resets filteredApps to the full list, so any earlier search result is no longer
            // shown.
            showApps(apps);

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(MainActivity.this);
            // The package list is queried a second time just to size the bar; if apps are
            // installed or removed between this query and the scan, the max differs from the count
            // that is published.
            int appcnt = getPackageManager().getInstalledPackages(0).size();
            progressDialog.setMax(appcnt);//Getting max from packageManager
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The user cannot dismiss the dialog while the scan runs; only onPostExecute closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading AppList....");
            progressDialog.show();
        }

        /**
         * Runs on the worker thread. The label is loaded again here, so the stored label keeps its
         * spaces and case, unlike the copy used for matching.
         */
        void addAppInfo(PackageInfo installedPackage) {
            packageManager = getPackageManager();
            AppInfo app = new AppInfo();
            app.label = installedPackage.applicationInfo.loadLabel(packageManager);
            app.packageName = installedPackage.applicationInfo.packageName;
            app.sourceDir = installedPackage.applicationInfo.sourceDir;


            app.lastUpdated = formatDate(installedPackage.lastUpdateTime);
            // Starts at 0.0 so getScore never returns null for full entries.
            app.score = 0.0;

                // Counts only the file at publicSourceDir.
                app.size = getFileSize(installedPackage.applicationInfo.publicSourceDir);

            try {
                // requestedPermissions is null for an app that requests none, and the lookup fails
                // if the package was removed after the scan; in both cases permissionCount stays 0
                // and the app is still added.
                String[] requestedPermissions = packageManager.getPackageInfo(installedPackage.applicationInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                if(requestedPermissions!=null)
                {
                    app.permissionCount = requestedPermissions.length;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            apps.add(app);
        }
    }
    @Override
    public void onBackPressed() {
        // Finish all activities of this task including the current activity

        finishAffinity();
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // appList is assigned before the task starts, because onPostExecute calls showApps, which
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Analytics2.init(getApplication());

        appList = (RecyclerView) findViewById(R.id.rvApps);
        new LoadAppsTask().execute("");

        layoutToggle = (ImageButton)findViewById(R.id.mosaiclayout);
        layoutToggle.setVisibility(View.VISIBLE);
        layoutToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics2.logEvent("LayoutToggle");
                // Switches between 1 and 2 and sets the icon for the other mode.
                if(layoutMode==1){
                    layoutToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_normal));
                    layoutMode = 2;
                }
                else{
                    layoutToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_mosiac));
                    layoutMode = 1;
                }
                // Redisplays the current list, filtered or not, with the new layout.
                showApps(filteredApps);
            }
        });

        layoutToggle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The toast shows each time the button gains focus, for example when D-pad moves
                // onto it.
                if (hasFocus) {
                    String tooltipText = "Switch to Mosaic Layout";
                    Toast.makeText(getApplicationContext(), tooltipText, Toast.LENGTH_SHORT).show();
                }
            }
        });


        Button showSysApps = (Button)findViewById(R.id.showsys);
        showSysApps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Always selects system apps only, while the button with id su flips the setting.
                showSystemApps = 1;
                new LoadAppsTask().execute("");
            }
        });

        Button downloadsButton = (Button) findViewById(R.id.fx);
        downloadsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("DownloadsFolder");
                Intent g = new Intent(MainActivity.this,
                        FileChooser.class);
                startActivity(g);
            }
        });

        Button introButton = (Button) findViewById(R.id.intro);
        introButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("Intro");
                Intent myIntent = new Intent(MainActivity.this,
                        whatsnew.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button infoButton = (Button) findViewById(R.id.sysinfo);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getApplicationContext(),
                        NotificationOpen.class);
                MainActivity.this.startActivity(myIntent);

            }
        });


        Button systemAppsToggle = (Button) findViewById(R.id.su);
        systemAppsToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("SUToggle");
                // Flips between 0 and 1; each reload replaces apps and shows the full list.
                showSystemApps = showSystemApps == 0 ? 1 : 0;
                new LoadAppsTask().execute("");
            }
        });

        searchInput = (EditText) findViewById(R.id.inputSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                //Alligning the search text to be lower case to prevent
                //case sensitive issues

                //Apps not getting loaded
                //so a filter on that
                if(!(apps == null)) {
                    filterApps((editable.toString()).toLowerCase(Locale.getDefault()));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
        });
        Button nameAscSort = (Button) findViewById(R.id.nameasc);
        nameAscSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("NameASort");
                // String.compareTo compares UTF-16 code units, so it is case-sensitive and "Zoom"
                // sorts before "apple".
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        return lhs.getLabel().toString().compareTo(rhs.getLabel().toString());
                    }
                });
                // Shows the full list and resets filteredApps, whatever text is in the search box.
                showApps(apps);
            }
        });

        Button sizeAscSort = (Button) findViewById(R.id.sizeasc);
        sizeAscSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("SizeASort");
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        // getSize unboxes the stored Long.
                        return Long.compare(lhs.getSize(), rhs.getSize());
                    }
                });
                showApps(apps);
            }
        });

        Button nameDescSort = (Button) findViewById(R.id.namedesc);
        nameDescSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("NameDSort");
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        return rhs.getLabel().toString().compareTo(lhs.getLabel().toString());
                    }
                });
                showApps(apps);
            }
        });

        Button sizeDescSort = (Button) findViewById(R.id.sizedesc);
        sizeDescSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("SizeDSort");
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        return Long.compare(rhs.getSize(), lhs.getSize());
                    }
                });
                showApps(apps);
            }
        });


        final Button sort = (Button) findViewById(R.id.sortsearch);
        final LinearLayout list = (LinearLayout) findViewById(R.id.sortlist);

        sort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics2.logEvent("Sort");
                // Shows or hides the panel with the sort buttons.
                if (list.getVisibility() == View.VISIBLE)
                    list.setVisibility(View.GONE);
                else
                    list.setVisibility(View.VISIBLE);
            }
        });


        final Button appsettings = (Button) findViewById(R.id.appsettings);
        appsettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics2.logEvent("ManageApp");
                try {
                    // Any failure, for example no activity handling this settings action, falls
                    // through to the toast.
                    startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS),
                            0);
                } catch (Throwable t) {
                    Toast toast = Toast.makeText(getApplicationContext(), "This feature is unsupported on your device.", Toast.LENGTH_SHORT);
                    toast.show();
                }

            }
        });
        // Hides the manage-apps button on Fire TV devices at API level 28 or higher.
        if (getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appsettings.setVisibility(View.GONE);
        }

        Button permissionSort = (Button) findViewById(R.id.permdesc);
        permissionSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics2.logEvent("PermSort");
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        // The int counts are widened to long and sorted from most to fewest
                        // permissions.
                        return Long.compare(rhs.getPermissionCount(), lhs.getPermissionCount());
                    }
                });
                showApps(apps);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here
        boolean isMenuKey = keyCode == KeyEvent.KEYCODE_MENU;
        // Returning true for the menu key keeps the default menu handling from running; every
        // other key goes to the superclass.
        return isMenuKey || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        visible = 0;
        super.onPause();
    }



}
