/*
 * Lists the regular files of the public Downloads folder in a grid, with an entry that opens an
 * external explorer app, and lets the user filter, sort, open or delete them, or copy and move a
 * file in the background. onCreate wires the buttons and then calls onPermissionGranted, which
 * calls loadRecentFiles; every list reaches the screen through showFiles, which rebuilds the
 * adapter and records the bound list in displayedFiles so that onItemClick can index it by
 * position. allFiles is the base list for every filter, and the sort buttons reorder
 * displayedFiles in place. The copyMode, moveMode and cancelled flags are shared between the item
 * dialog, the copy button, the progress dialog and FileCopyTask. Analytics events go through
 * trackEvent, and onResume uses the path stack filled by pushPath to decide whether to reload a
 * second time.
 */
package io.github.melmerex.teave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Registers itself with each new FileAdapter, so grid taps arrive in onItemClick carrying a
 * position in displayedFiles.
 */
public class FileChooser extends Activity implements FileAdapter.OnFileClickListener{
    /**
     * Read only in onResume, where a non-null value, like fileOpened, makes the activity pop the
     * path history.
     */
    private File pendingFile = null;
    RecyclerView recyclerView;
    Bundle extras;
    String lastPath;
    FileAdapter adapter;
    /**
     * copyMode and moveMode are set from the item dialog and read by FileCopyTask. cancelled is
     * set by the progress dialog on the UI thread and polled by the copy loop on the background
     * thread. onPostExecute resets the copy flags after every run.
     */
    Boolean copyInProgress = Boolean.FALSE, copyMode = Boolean.FALSE, moveMode = Boolean.FALSE, cancelled = Boolean.FALSE, operationDone = Boolean.FALSE;
    /**
     * currentPath holds the parent folder of the last tapped file, and the copy button uses it as
     * the destination. pendingSource and pendingDestination are the two arguments passed to
     * FileCopyTask.
     */
    String firstTimeKey = "WFirstTime", currentPath, pendingSource, pendingDestination;
    boolean rescanRequested = false, isPhone=true, showThumbnails = false;
    /**
     * allFiles is rebuilt by each loadRecentFiles call, and filteredFiles holds the result of the
     * last filter. displayedFiles is whichever list is bound to the adapter, and it can be the
     * same object as allFiles.
     */
    List<FileItems.FileItem> allFiles, cachedFiles, filteredFiles, displayedFiles;
    boolean fileOpened, storagesLoaded, searchActive, recentLoaded, scanInProgress;
    /**
     * Holds the sentinel "nothinghere" pushed by loadRecentFiles and the parent folders pushed by
     * openFile. popPath returns the sentinel when the stack is empty.
     */
    Stack<String> pathHistory = new Stack<String>();
    boolean pendingFlag = false;
    /**
     * Reset to 0 by popPath whenever it pops a real entry.
     */
    int navigationDepth = 0;
    boolean refreshPending = false;

    /**
     * Rebuilds allFiles from scratch with the explorer entry first, followed by one item for each
     * regular file in Downloads (name, size, formatted date, absolute path, MIME type), then binds
     * it. The title counts the explorer entry too, so three downloads give "Recent files (4)".
     * recentLoaded and the title are set even after the fallback to openAppOrStore.
     */
    private void loadRecentFiles() {
        // storagesLoaded is set only in onResume, after onPermissionGranted has already run. So
        // the load from onCreate and the load from the first onResume each push the sentinel, and
        // later loads push nothing.
        if (!storagesLoaded) {
            pushPath("getallstorages", "nothinghere");
        }
        lastPath = "nothinghere";
        allFiles = new ArrayList<FileItems.FileItem>();
        // Placeholder entry: size 0, null date, the path "noimage" that onItemClick checks for,
        // and a null MIME type that filterByType skips.
        allFiles.add(new FileItems.FileItem("Open File Explorer", 0L, null, "noimage", "directory_icon", null));
        try {
            File[] files;
            // The public Downloads folder is listed on every API level.
            files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()).listFiles();
            // listFiles gives null when the folder is missing or can't be read.
            if (files == null) {
                Toast.makeText(this, "Cannot read the Downloads folder.", Toast.LENGTH_SHORT).show();
                // With an empty array the loop runs zero times, and the grid shows only the
                // explorer entry.
                files = new File[0];
            }
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File file = files[i];
                // Directories and null entries are skipped, so subfolders of Downloads never
                // appear.
                if (file != null && file.isFile()) {
                    Date date = new Date(file.lastModified());
                    // The date text uses the device's default locale and style. The MIME type
                    // comes only from the extension, through getMimeType.
                    allFiles.add(new FileItems.FileItem(file.getName(), file.length(), DateFormat.getDateTimeInstance().format(date), file.getAbsolutePath(), "file_icon", getMimeType(file)));
                }
            }
        } catch (Throwable ignored) {
            // Any Throwable raised while listing, including a security exception, sends the user
            // to the external explorer app or a store instead.
            openAppOrStore("sampleuser.apps.filexplorer");
        }
        recentLoaded = true;
        setTitle("Recent files (" + allFiles.size() + ")");
        // Binds allFiles itself rather than a copy. Sorting the grid right after a load therefore
        // reorders allFiles as well.
        showFiles(allFiles);
    }

    private File currentDir;

    @Override
    public void onItemClick(View v, final int position) {
        if (!displayedFiles.get(position).getPath().equals("noimage")) {
            if (new File(displayedFiles.get(position).getPath()).exists()) {
                fileOpened = true;
                lastPath = displayedFiles.get(position).getPath();
                trackEvent("FileOpnd");
                File file = new File(lastPath);
                // getParent is null for a bare file name, and then currentDir stays the file
                // itself.
                if (file.getParent() != null) {
                    file = new File(file.getParent());
                }
                currentDir = file;
                currentPath = file.getPath();
                int apiLevel = Build.VERSION.SDK_INT;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                builder.setIcon(null);
                builder.setTitle(displayedFiles.get(position).getName());
                // Above Q (API 30 and later) the dialog offers only Delete, so index 0 means
                // delete. At Q and below it lists Open then Delete, so index 0 opens and index 1
                // deletes.
                if (apiLevel > Build.VERSION_CODES.Q) {
                    builder.setItems(new CharSequence[]{"Delete"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // removeFile reloads Downloads and rebinds the grid before the
                                // dialog is dismissed.
                                removeFile(displayedFiles.get(position).getPath());
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setItems(new CharSequence[]{"Open", "Delete"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                trackEvent("Open");
                                // openmethod 0 chooses the handler from the file's extension.
                                openFile(displayedFiles.get(position).getName(), displayedFiles.get(position).getPath(), 0);
                            } else if (which == 1) {
                                removeFile(displayedFiles.get(position).getPath());
                            } else {
                                if (which == 3) {
                                    copyMode = true;
                                    moveMode = false;
                                    pendingSource = FileChooser.this.currentPath + "/" + displayedFiles.get(position).getName();
                                    findViewById(R.id.cfile).setVisibility(View.VISIBLE);
                                } else if (which == 4) {
                                    moveMode = copyMode = true;
                                    pendingSource = FileChooser.this.currentPath + "/" + displayedFiles.get(position).getName();
                                    findViewById(R.id.cfile).setVisibility(View.VISIBLE);
                                } else if (which == 5) {
                                    trackEvent("openfilelocation");
                                    if (new File(displayedFiles.get(position).getPath()).getParent() != null) {
                                        File file = new File(new File(displayedFiles.get(position).getPath()).getParent());
                                        file.exists();
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                }
                builder.create().show();
            }
        } else {
            openAppOrStore("sampleuser.apps.filexplorer");
        }
    }

    /**
     * Creates a new layout manager and adapter on every call instead of notifying the old one.
     * This lets a change to isPhone alter both the column count and the item layout.
     * displayedFiles is updated last, to the exact list object passed in.
     */
    void showFiles(List<FileItems.FileItem> filesToShow) {
        trackEvent("addfiles");
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), calculateColumns(getApplicationContext())));
        adapter = new FileAdapter(getApplicationContext(), filesToShow, isPhone, showThumbnails);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        displayedFiles = filesToShow;
    }

    /**
     * Converts the screen width to dp and divides it by a cell width of 300 dp on phones or 180 dp
     * otherwise, truncating the result. A 1080 px screen at density 2.75 is about 392.7 dp, which
     * gives 1 column. A 1920 px screen at density 2.0 is 960 dp, which gives 5 columns on a TV,
     * since 960 / 180 = 5.33.
     */
    public int calculateColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels / displayMetrics.density / (isPhone ? 300 : 180));
    }

    /**
     * Makes no permission check itself. It only swaps the yesperm and noperm layouts and reloads
     * the list, and both onCreate and each unskipped onResume call it.
     */
    void onPermissionGranted() {
        LinearLayout permissionView = (LinearLayout) findViewById(R.id.yesperm);
        permissionView.setVisibility(View.VISIBLE);
        LinearLayout noPermissionView = (LinearLayout) findViewById(R.id.noperm);
        noPermissionView.setVisibility(View.GONE);
        loadRecentFiles();
    }

    void logEvent(String status) {
        trackEvent(status);
    }

    /**
     * Whatever the outcome, the method logs the event and reloads Downloads, which replaces any
     * filtered or sorted view. The success toast is suppressed while moveMode or cancelled is set,
     * so FileCopyTask's cleanup deletions stay silent. The failure toast always shows.
     */
    void removeFile(String path) {
        File file = new File(path);
        Log.d("try---------->", "" + path);
        if (file.delete()) {
            String message = "File deleted.";
            if (!moveMode && !cancelled) {
                Toast.makeText(FileChooser.this, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(FileChooser.this, "Could not delete file.", Toast.LENGTH_SHORT).show();
        }
        logEvent("Delete");
        loadRecentFiles();
    }

    /**
     * query arrives already lowercased from the search box. An empty string matches every item.
     */
    void filterByName(String query) {
        // Filters allFiles, not the list on screen, so a search replaces any type filter. Names
        // are lowercased before matching, so the query "pdf" finds "Report.PDF". The title is left
        // unchanged.
        filteredFiles = new ArrayList<>();
        for (FileItems.FileItem item : this.allFiles) {
            if (item.getName().toLowerCase().contains(query)) {
                this.filteredFiles.add(item);
            }
        }
        showFiles(this.filteredFiles);
    }

    void filterByType(String type) {
        logEvent(type);
        if (!this.scanInProgress) {
            this.filteredFiles = new ArrayList<>();
            for (FileItems.FileItem item : this.allFiles) {
                // The leading explorer entry has no MIME type and matches no type.
                if (item.getMimeType() == null) continue;
                if (item.getMimeType().toLowerCase().contains(type)) {
                    this.filteredFiles.add(item);
                }
            }
            setTitle(this.filteredFiles.size() > 0 ? this.filteredFiles.size() + " files found." : "No files found.");
            showFiles(this.filteredFiles);
            return;
        }
        Toast.makeText(getApplicationContext(), "Please try after scan is completed.", Toast.LENGTH_SHORT).show();
    }

    String getMimeType(File file) {
        String type = "*/*";
        String fName = file.getName();
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        String end = fName.substring(dotIndex, fName.length()).toLowerCase();
        if (end.equals("")) {
            return type;
        }
        for (int i = 0; i < this.MIME_MapTable.length; i++) {
            if (end.equals(this.MIME_MapTable[i][0])) {
                type = this.MIME_MapTable[i][1];
            }
        }
        return type;
    }

    /**
     * Pairs of extension (lowercase, with a leading dot) and MIME type, scanned in order by
     * getMimeType. New extensions must be written in lowercase, because the lookup lowercases the
     * name first.
     */
    private final String[][] MIME_MapTable = {new String[]{".3gp", "video/3gpp"}, new String[]{".apk", "application/vnd.android.package-archive"}, new String[]{".asf", "video/x-ms-asf"}, new String[]{".avi", "video/x-msvideo"}, new String[]{".bin", "application/octet-stream"}, new String[]{".bmp", "image/bmp"}, new String[]{".c", "text/plain"}, new String[]{".class", "application/octet-stream"}, new String[]{".conf", "text/plain"}, new String[]{".cpp", "text/plain"}, new String[]{".doc", "application/msword"}, new String[]{".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"}, new String[]{".xls", "application/vnd.ms-excel"}, new String[]{".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}, new String[]{".exe", "application/octet-stream"}, new String[]{".gif", "image/gif"}, new String[]{".gtar", "application/x-gtar"}, new String[]{".gz", "application/x-gzip"}, new String[]{".h", "text/plain"}, new String[]{".htm", "text/html"}, new String[]{".html", "text/html"}, new String[]{".jar", "application/java-archive"}, new String[]{".java", "text/plain"}, new String[]{".jpeg", "image/jpeg"}, new String[]{".jpg", "image/jpeg"}, new String[]{".js", "application/x-javascript"}, new String[]{".log", "text/plain"}, new String[]{".m3u", "audio/x-mpegurl"}, new String[]{".m4a", "audio/mp4a-latm"}, new String[]{".m4b", "audio/mp4a-latm"}, new String[]{".m4p", "audio/mp4a-latm"}, new String[]{".m4u", "video/vnd.mpegurl"}, new String[]{".m4v", "video/x-m4v"}, new String[]{".mov", "video/quicktime"}, new String[]{".mp2", "audio/x-mpeg"}, new String[]{".mp3", "audio/x-mpeg"}, new String[]{".mp4", "video/mp4"}, new String[]{".mpc", "application/vnd.mpohun.certificate"}, new String[]{".mpe", "video/mpeg"}, new String[]{".mpeg", "video/mpeg"}, new String[]{".mpg", "video/mpeg"}, new String[]{".mpg4", "video/mp4"}, new String[]{".mpga", "audio/mpeg"}, new String[]{".msg", "application/vnd.ms-outlook"}, new String[]{".ogg", "audio/ogg"}, new String[]{".pdf", "application/pdf"}, new String[]{".png", "image/png"}, new String[]{".pps", "application/vnd.ms-powerpoint"}, new String[]{".ppt", "application/vnd.ms-powerpoint"}, new String[]{".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"}, new String[]{".prop", "text/plain"}, new String[]{".rc", "text/plain"}, new String[]{".rmvb", "audio/x-pn-realaudio"}, new String[]{".rtf", "application/rtf"}, new String[]{".sh", "text/plain"}, new String[]{".tar", "application/x-tar"}, new String[]{".tgz", "application/x-compressed"}, new String[]{".txt", "text/plain"}, new String[]{".wav", "audio/x-wav"}, new String[]{".wma", "audio/x-ms-wma"}, new String[]{".wmv", "audio/x-ms-wmv"}, new String[]{".wps", "application/vnd.ms-works"}, new String[]{".xml", "text/plain"}, new String[]{".z", "application/x-compress"}, new String[]{".zip", "application/x-zip-compressed"}, new String[]{"", "*/*"}};

    /**
     * Sends the plain event name to App Center Analytics. logEvent simply forwards here.
     */
    void trackEvent(String status) {
        Analytics.trackEvent(status);
    }

    // Raises and enlarges the focused button, restores it when focus leaves
    void animateFocus(View button, boolean hasFocus) {
        // translationZ changes at once while the scale animates, so the focused button is already
        // drawn above its neighbours as it grows into them.
        if (hasFocus) {
            button.setTranslationZ(99.0f);
            ViewCompat.animate(button).scaleX(1.2f).scaleY(1.2f).start();
            return;
        }
        button.setTranslationZ(10.0f);
        ViewCompat.animate(button).scaleX(1.0f).scaleY(1.0f).start();
    }

    void openFile(String openext, String fileNamewithPath, int openmethod) {
        File file = new File(fileNamewithPath);
        // The pushed parent folder is what onResume pops after the launched app returns, and that
        // pop triggers a second reload.
        pushPath("openfile", file.getParent());
        logEvent("FOpen");
        Uri fileUri = FileProvider.getUriForFile(this, "io.github.sampleuser.teave.provider", file);
        int mDotIndex = openext.lastIndexOf(".");
        // "0" marks a name without a dot: "notes" stays "0", while "Photo.JPG" gives ".jpg".
        String ext = "0";
        if (mDotIndex != -1) {
            ext = openext.substring(mDotIndex).toLowerCase();
        }
        Intent outingIntent;
        if (openmethod == 0) {
            if (ext.equals("0")) {
                trackEvent("BrowserViewer");
                Toast.makeText(this, "Filetype cannot be determined.", Toast.LENGTH_SHORT).show();
                outingIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                outingIntent.setDataAndType(Uri.fromFile(file), "text/html");
                outingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                outingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (ext.equals(".apk")) {
                trackEvent("APK");
                int currentapiVersion = Build.VERSION.SDK_INT;
                // On O and later, without install permission, the unknown-sources settings screen
                // opens first. The method then still goes on to build the install intent.
                if (currentapiVersion >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                }
                if (currentapiVersion < Build.VERSION_CODES.N) {
                    Uri apkUri = Uri.fromFile(file);
                    Intent pkgIntent = new Intent(Intent.ACTION_VIEW);
                    pkgIntent.setDataAndType(apkUri, getMimeType(file));
                    pkgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(pkgIntent);
                        return;
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(this, "There is no application installed to handle this filetype.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    outingIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    outingIntent.setData(fileUri);
                    outingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                // This branch returns from inside its own try, so the shared launch below is
                // reached only for names without an extension and for APKs on N and later.
                trackEvent("SomeFileViewer");
                outingIntent = new Intent(Intent.ACTION_VIEW);
                outingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                outingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                outingIntent.setDataAndType(fileUri, getMimeType(file));
                String noappfound = "There is no application installed to handle this filetype.\n Try using \"Open with browser\".";
                try {
                    startActivity(outingIntent);
                    return;
                } catch (ActivityNotFoundException ignore) {
                    Toast.makeText(this, noappfound, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Every launch catches ActivityNotFoundException and turns it into a toast, so a
            // missing handler never crashes the activity.
            try {
                startActivity(outingIntent);
            } catch (ActivityNotFoundException ignore) {
                Toast.makeText(this, "There is no application installed to handle this filetype.", Toast.LENGTH_SHORT).show();
            }
        } else if (openmethod == 1) {
            trackEvent("BrowserViewer");
            outingIntent = new Intent(Intent.ACTION_VIEW);
            outingIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            outingIntent.setDataAndType(Uri.fromFile(file), "text/html");
            outingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            outingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(outingIntent);
            } catch (ActivityNotFoundException ignore) {
                Toast.makeText(this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
            }
        } else if (openmethod == 2) {
            trackEvent("AllViewers");
            outingIntent = new Intent();
            outingIntent.setAction(Intent.ACTION_VIEW);
            outingIntent.setDataAndType(Uri.fromFile(file), "*/*");
            outingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(outingIntent);
            } catch (ActivityNotFoundException ignore) {
                Toast.makeText(this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Launches the app if installed, otherwise tries the Amazon store, then the leanback launcher or Play Store
    void openAppOrStore(String packagename) {
        trackEvent("openfileexplorer");
        // getLaunchIntentForPackage returns null when the package is not installed, which leads to
        // the store attempts.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);
        if (intent != null) {
            startActivity(intent);
            return;
        }
        try {
            Intent storeIntent = new Intent();
            storeIntent.setPackage("com.amazon.venezia");
            // The store intent targets one fixed component. If that component is absent,
            // startActivity throws, and the catch below tries the next option.
            storeIntent.setComponent(ComponentName.unflattenFromString("com.amazon.venezia/com.amazon.venezia.details.AppDetailsActivity"));
            storeIntent.setData(Uri.fromParts("application", packagename, null));
            storeIntent.putExtra("asin", "");
            storeIntent.putExtra("packageName", packagename);
            startActivity(storeIntent);
        } catch (Exception e) {
            Intent launchIntent = getPackageManager().getLeanbackLaunchIntentForPackage(packagename);
            if (launchIntent == null) {
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
            }
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException ignore) {
                trackEvent("nostorefound");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri treeUri = data.getData();
        storage.StorageAccess.rememberTree(this, treeUri);
        // Read plus write. The persistable grant keeps access to the chosen tree across restarts.
        grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_view);
        // Starts Analytics and Crashes before any trackEvent call; the first event comes from the
        // load triggered further down.
        AppCenter.start(getApplication(), "<APP_SECRET>", Analytics.class, Crashes.class);
        Button sortsizeasc = (Button) findViewById(R.id.sss);
        Button sort = (Button) findViewById(R.id.sort);
        Button wfm = (Button) findViewById(R.id.wfm);
        wfm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppOrStore("sampleuser.apps.filexplorer");
            }
        });
        Button all = (Button) findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllFiles();
            }
        });
        all.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        Button images = (Button) findViewById(R.id.images);
        images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterByType("image");
            }
        });
        images.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        Button videos = (Button) findViewById(R.id.video);
        videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterByType("video");
            }
        });
        videos.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        Button audios = (Button) findViewById(R.id.audio);
        audios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterByType("audio");
            }
        });
        audios.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        Button others = (Button) findViewById(R.id.others);
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "application" is the catch-all for documents, archives and APKs.
                filterByType("application");
            }
        });
        others.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        Button rescan = (Button) findViewById(R.id.rescanallfiles);
        Button allfiles = (Button) findViewById(R.id.allfiles);
        allfiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanInProgress) {
                    Toast.makeText(getApplicationContext(), "Scan already in progress.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        allfiles.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no scan is running, this only clears cachedFiles and raises
                // rescanRequested. Otherwise it shows a toast.
                if (!scanInProgress) {
                    cachedFiles = null;
                    rescanRequested = true;
                    return;
                }
                Toast.makeText(getApplicationContext(), "Scan already in progress.", Toast.LENGTH_SHORT).show();
            }
        });
        rescan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        wfm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("sort");
                LinearLayout sortlist = (LinearLayout) findViewById(R.id.sortlist);
                // Toggles the sort panel between VISIBLE and GONE.
                sortlist.setVisibility(sortlist.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        sort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        sortsizeasc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        sortsizeasc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rvApps);
        Button cfile = (Button) findViewById(R.id.cfile);
        cfile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        cfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("CFile");
                // The destination is the folder of the last file tapped at the moment of the
                // click. The source was fixed earlier in pendingSource.
                pendingDestination = currentPath;
                // AsyncTask.execute runs tasks one after another on the default serial executor.
                new FileCopyTask().execute(FileChooser.this.pendingSource, pendingDestination);
            }
        });
        onPermissionGranted();
        extras = new Bundle();
        extras.putString("npa", "1");
        // Installs a policy without file URI exposure detection so file:// URIs can be shared
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // A TV device switches isPhone off, which narrows grid cells to 180 dp.
        if (getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") || getPackageManager().hasSystemFeature("android.hardware.type.television")) {
            isPhone = false;
        }
        findViewById(R.id.cycletxt).setSelected(true);
        Button namedesc = (Button) findViewById(R.id.namedesc);
        namedesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        namedesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("NameD");
                // Sorts displayedFiles in place and rebinds it. When that list is allFiles, the
                // base list is reordered too. The explorer entry takes part in the sort like any
                // file.
                Collections.sort(displayedFiles, new Comparator<FileItems.FileItem>() {
                    @Override
                    public int compare(FileItems.FileItem o1, FileItems.FileItem o2) {
                        // Swapping the arguments reverses the order. Lowercasing both names makes
                        // the comparison case-insensitive.
                        return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
                    }
                });
                showFiles(displayedFiles);
            }
        });
        Button nameasc = (Button) findViewById(R.id.nameasc);
        nameasc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        nameasc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("NameA");
                Collections.sort(displayedFiles, new Comparator<FileItems.FileItem>() {
                    @Override
                    public int compare(FileItems.FileItem o1, FileItems.FileItem o2) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    }
                });
                showFiles(displayedFiles);
            }
        });
        findViewById(R.id.sizeasc).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        findViewById(R.id.sizeasc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("SizeA");
                Collections.sort(displayedFiles, new Comparator<FileItems.FileItem>() {
                    @Override
                    public int compare(FileItems.FileItem o1, FileItems.FileItem o2) {
                        // Long.compare avoids the overflow a subtraction of sizes could cause. The
                        // explorer entry, with size 0, comes first.
                        return Long.compare(o1.getSize(), o2.getSize());
                    }
                });
                showFiles(displayedFiles);
            }
        });
        Button sizedesc = (Button) findViewById(R.id.sizedesc);
        sizedesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        sizedesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("SizeD");
                Collections.sort(displayedFiles, new Comparator<FileItems.FileItem>() {
                    @Override
                    public int compare(FileItems.FileItem o1, FileItems.FileItem o2) {
                        return Long.compare(o2.getSize(), o1.getSize());
                    }
                });
                showFiles(displayedFiles);
            }
        });
        findViewById(R.id.sfno).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animateFocus(v, hasFocus);
            }
        });
        findViewById(R.id.sfno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("sfinfo");
                // Toggling isPhone and rebinding switches both the column width (300 or 180 dp)
                // and the adapter's layout mode.
                isPhone = !isPhone;
                showFiles(displayedFiles);
            }
        });
        ((EditText) findViewById(R.id.inputsearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters allFiles again and rebinds. Clearing the box shows every
                // item, because the empty string matches all names.
                filterByName(s.toString().toLowerCase());
            }
        });
    }

    // Consumes the menu key
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the key-up of the menu key is consumed; its key-down still goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When set, the next onResume skips the reload, and the flag is cleared again on every resume.
     */
    boolean skipResume = false;

    @Override
    protected void onResume() {
        // Each unskipped resume reloads the list. After a file was opened, it also pops the path
        // history. A popped folder path, such as the Downloads folder pushed by openFile, causes a
        // second load, while the sentinel or "allfiles" does not.
        if (!skipResume) {
            onPermissionGranted();
            storagesLoaded = true;
            if (fileOpened || pendingFile != null) {
                String poppedPath = popPath();
                if (!poppedPath.equals("nothinghere") && !poppedPath.equals("allfiles")) {
                    loadRecentFiles();
                }
            }
        }
        skipResume = false;
        super.onResume();
    }

    String popPath() {
        // An empty or null stack yields the sentinel, so the caller's string comparisons never see
        // null.
        String poppedPath = (this.pathHistory == null || this.pathHistory.empty()) ? "nothinghere" : this.pathHistory.pop();
        // Popping the sentinel leaves navigationDepth unchanged. Popping any real entry resets it
        // to 0.
        if (!poppedPath.equals("nothinghere")) {
            navigationDepth = 0;
        }
        return poppedPath;
    }

    void pushPath(String trackingmess, String pathname) {
        // trackingmess is not used; only the path is pushed.
        this.pathHistory.push(pathname);
    }

    void showAllFiles() {
        logEvent("allfiles");
        if (!this.scanInProgress) {
            // Copies allFiles into a new list, so later sorts of the grid do not reorder allFiles.
            // The count in the title includes the explorer entry.
            this.filteredFiles = new ArrayList<>();
            this.filteredFiles.addAll(this.allFiles);
            setTitle(this.filteredFiles.size() > 0 ? this.filteredFiles.size() + " files found." : "No files found.");
            showFiles(this.filteredFiles);
            return;
        }
        Toast.makeText(getApplicationContext(), "Please try after scan is completed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the source file path and the destination folder as its two parameters. onPreExecute,
     * onProgressUpdate and onPostExecute run on the UI thread. The progress dialog is created from
     * the background thread through runOnUiThread, so it is assigned shortly after copying starts.
     */
    class FileCopyTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        File sourceFile;
        File destinationDir;
        /**
         * Holds the final name written in the destination, which may carry a collision prefix.
         * onPostExecute uses it to find and delete a partial copy.
         */
        String fileName = "";

        FileCopyTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // copyFile returns true after a cancel as well, so a cancelled copy also reports
            // "Executed". onPostExecute tells the two apart through the cancelled flag.
            return copyFile(params[0], params[1]) ? "Executed" : "Failed";
        }

        @Override
        protected void onPostExecute(String result) {
            // On cancel the partial copy is deleted; otherwise, in move mode, the source is
            // deleted only after the copy succeeded. Both calls run while cancelled or moveMode is
            // still set, so removeFile skips its "File deleted." toast.
            if (FileChooser.this.cancelled) {
                FileChooser.this.removeFile(new File(this.destinationDir, this.fileName).getPath());
                FileChooser.this.logEvent("cancel");
            } else {
                if (FileChooser.this.moveMode && result.equals("Executed")) {
                    FileChooser.this.removeFile(this.sourceFile.getPath());
                }
            }
            // A move sets copyMode together with moveMode, so a move logs both "Copied" and
            // "CutComplete".
            if (FileChooser.this.copyMode) {
                FileChooser.this.logEvent("Copied");
            }
            if (FileChooser.this.moveMode) {
                FileChooser.this.logEvent("CutComplete");
            }
            // Clearing the flags here makes the next dialog start a plain copy. Hiding the copy
            // button requires a new Copy or Move choice before another run.
            FileChooser.this.copyInProgress = false;
            FileChooser.this.copyMode = false;
            FileChooser.this.moveMode = false;
            FileChooser.this.operationDone = true;
            FileChooser.this.findViewById(R.id.cfile).setVisibility(View.GONE);
            // The dialog was created by a runnable posted to the main thread at the start of
            // copyFile, ahead of this callback.
            this.progressDialog.dismiss();
            FileChooser.this.loadRecentFiles();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is a percentage from 0 to 100. The second published value is ignored.
            this.progressDialog.setProgress(values[0]);
        }

        private boolean copyFile(String srcPath, String destPath) {
            // Cleared at the start, so a cancel from an earlier run cannot stop this one.
            FileChooser.this.cancelled = false;
            FileInputStream fis = null;
            this.sourceFile = new File(srcPath);
            FileChooser.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FileCopyTask.this.progressDialog = new ProgressDialog(FileChooser.this);
                    FileCopyTask.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Back or an outside tap cancels the dialog, which sets the shared flag. The
                    // loop notices it after the next 1 KB chunk.
                    FileCopyTask.this.progressDialog.setCancelable(true);
                    FileCopyTask.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            FileChooser.this.cancelled = true;
                        }
                    });
                    if (!FileChooser.this.moveMode) {
                        // The message shows the source size in short form, such as "Copying 2.4
                        // MB", or "Moving" when moveMode is set.
                        FileCopyTask.this.progressDialog.setMessage("Copying " + Formatter.formatShortFileSize(FileChooser.this.getApplicationContext(), FileCopyTask.this.sourceFile.length()));
                    } else {
                        FileCopyTask.this.progressDialog.setMessage("Moving " + Formatter.formatShortFileSize(FileChooser.this.getApplicationContext(), FileCopyTask.this.sourceFile.length()));
                    }
                    FileCopyTask.this.progressDialog.show();
                }
            });
            this.destinationDir = new File(destPath);
            this.fileName = this.sourceFile.getName();
            File newFile = new File(this.destinationDir, this.fileName);
            // Prefix random numbers until the name is free in the destination
            if (newFile.exists()) {
                // Each round prepends a random number from 1 to 50 to the current name. If
                // "song.mp3" exists it may become "17song.mp3", and if that exists too, something
                // like "3" + "17song.mp3".
                do {
                    this.fileName = (new Random().nextInt(50) + 1) + this.fileName;
                    newFile = new File(this.destinationDir, this.fileName);
                } while (new File(this.destinationDir, this.fileName).exists());
            }
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(this.sourceFile);
                fos = new FileOutputStream(newFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = fis.read(buffer);
                    // read returns -1 at end of file. A zero-length source ends here at once,
                    // before the percentage division is ever reached.
                    if (length <= 0) {
                        fos.flush();
                        closeQuietly(fis);
                        closeQuietly(fos);
                        return true;
                    }
                    // The destination length is measured before this chunk is written, so progress
                    // lags by one chunk. For a 10,240-byte source, after 5120 bytes have been
                    // written the value is 50.0, and it is published as 50.
                    double size = new File(this.destinationDir, this.fileName).length() * 100.0 / this.sourceFile.length();
                    fos.write(buffer, 0, length);
                    publishProgress((int) size, 100);
                    // A cancel stops after the current chunk and leaves a partial file, which
                    // onPostExecute deletes through removeFile.
                    if (FileChooser.this.cancelled) {
                        fos.flush();
                        closeQuietly(fis);
                        closeQuietly(fos);
                        return true;
                    }
                }
            } catch (Exception e) {
                closeQuietly(fis);
                closeQuietly(fos);
                return false;
            } catch (Throwable th) {
                closeQuietly(fis);
                closeQuietly(fos);
                throw th;
            }
        }

        /**
         * Accepts null because a failure may come before either stream was opened. Errors from
         * close are swallowed so they cannot hide the copy result.
         */
        private void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            FileChooser.this.copyInProgress = true;
        }
    }
}
