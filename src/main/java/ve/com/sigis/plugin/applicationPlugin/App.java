/*
 * On each start, compares the installed versionName with the one saved in private shared
 * preferences, and when none is saved or they differ, empties the cache directory (except an entry
 * named "lib") and saves the new version. The constructor stores the instance in a static field so
 * that the static helpers getContext and isOnline can reach a Context without one being passed in.
 */
package ve.com.sigis.plugin.applicationPlugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;

public class App extends Application {

    static final String TAG = "OCCAPP";
    private static Context INSTANCE = null;

    public App(){
        INSTANCE = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(App.TAG, "onCreate Application");
        try {
            // A failure here or later is caught below and only printed, so startup goes on and the
            // cache is left as it was.
            PackageInfo infoPackage = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String lastVersion = infoPackage.versionName;
            SharedPreferences preferences = this.getSharedPreferences("sharedPreferences", MODE_PRIVATE);
            String sharedPrefsVersion = preferences.getString("nameVersion", null);

            Log.i(App.TAG, "lastVersion: " + lastVersion);
            Log.i(App.TAG, "sharedPrefsVersion: " + sharedPrefsVersion);

            // Clear the cache whenever the installed version differs from the stored one
            if (sharedPrefsVersion == null || !lastVersion.equals(sharedPrefsVersion)) {

                Log.i(App.TAG, "different version");
                this.clearApplicationData();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("nameVersion", lastVersion);
                // The new version is saved only after clearing, so the next start with the same
                // version skips the clearing.
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The result of deleteDir is ignored, so an entry that fails to delete does not stop the loop
     * over the remaining entries.
     */
    private void clearApplicationData() {
        File cacheDirectory = this.getContext().getCacheDir();
        Log.i(App.TAG, "Absolute path: " + cacheDirectory.getAbsolutePath());
        if (cacheDirectory.exists()) {
            String[] fileNames = cacheDirectory.list();

            for (String fileName : fileNames) {

                if (!fileName.equals("lib")) {
                    deleteDir(new File(cacheDirectory, fileName));
                    Log.i(App.TAG, "File /data/data/APP_PACKAGE/" + fileName + " DELETED");
                }
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; the first failing
     * child returns false at once, leaving its later siblings and this directory in place.
     */
    private static boolean deleteDir(File dir) {
        Log.i(App.TAG, "Deleting: " + dir.getAbsolutePath());
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {

                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    Log.i(App.TAG, "didn't delete the file " + children[i]);
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Holds null until the application object has been constructed.
     */
    public static Context getContext() {
        return App.INSTANCE;
    }


    public static boolean isOnline() {

        ConnectivityManager connectivityManager = (ConnectivityManager) INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network, netInfo is null, which gives false.
        return netInfo != null && netInfo.isConnected();

    }

}
