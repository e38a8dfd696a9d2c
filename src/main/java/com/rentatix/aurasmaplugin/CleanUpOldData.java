/*
 * Migrates and then removes data left by an older install, in three steps that are each guarded by
 * a boolean flag in the preferences file named after the package. copyOldDataPrefs copies login
 * values from "Rentatix" into "RentatixSDK". doDataCleanupIfNeeded then clears "Rentatix" and
 * deletes rentatix.db and the cache directory. deleteFilesIfNeeded deletes fixed folders under the
 * external files directory on a background thread. Once a step's flag is set, later calls skip
 * that step, and recursiveDelete does the file removal for both deleting steps.
 */
package com.rentatix.aurasmaplugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentatix.aurasmasdk.util.ALog;

import java.io.File;

public class CleanUpOldData {

    private static final ALog LOG = new ALog("CleanUpOldData");

    /**
     * Keys of the three done flags, all stored in the package-named preferences; once a flag is
     * true its step no longer runs.
     */
    private static final String PREFS_COPY_DONE = "prefs_copy_done";
    private static final String DATA_CLEANUP_DONE = "data_cleanup_done";
    private static final String FILES_CLEANUP_DONE = "file_cleanup_done";

    /**
     * Set when the deletion thread starts and never reset here, so while the done flag is still
     * unset a second call in the same process returns without starting another thread.
     */
    private static boolean filesCleanupIsRunning = false;


    /**
     * Copies user details from the "Rentatix" preferences into "RentatixSDK". It must run before
     * doDataCleanupIfNeeded clears "Rentatix".
     */
    static void copyOldDataPrefs(Context context) {
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if (!prefs.getBoolean(PREFS_COPY_DONE, false)) {
            LOG.info("About to copy old data");

            editor = prefs.edit();

            //get old data from sharedPrefs from suburban
            SharedPreferences oldPrefs = context.getApplicationContext().getSharedPreferences("Rentatix", Context.MODE_PRIVATE);

            //get kernel sharedPrefs
            SharedPreferences newPrefs = context.getSharedPreferences("RentatixSDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor newPrefsEditor = newPrefs.edit();
            //replicate userdetails needed by kernel
            String rentatixUserName = oldPrefs.getString("UserName", null);


            // Without a stored user name, no user name, guest flag or upgrade name is written, but
            // the remaining keys below are still copied.
            if (rentatixUserName != null) {
                newPrefsEditor.putString("RentatixUsername", rentatixUserName);

                //give suburban old kernel data for upgrade
                editor.putString("UserName", rentatixUserName);

                //write is guest
                boolean isGuest = rentatixUserName.contains(":");
                // A user name containing a colon counts as a guest: "abc:123" gives true and
                // "alice" gives false.
                newPrefsEditor.putBoolean("RentatixIsGuest", isGuest);

                //write upgrade name
                if (isGuest)
                    editor.putString("upgradeUsernameKey", rentatixUserName);
            }
            // Keys missing from the old preferences are skipped, so any value already in
            // "RentatixSDK" under the new key stays unchanged.
            if (oldPrefs.contains("UserId"))
                newPrefsEditor.putString("AuramsaUserId", oldPrefs.getString("UserId", null));
            if (oldPrefs.contains("AccessToken"))
                newPrefsEditor.putString("RentatixAccessToken", oldPrefs.getString("AccessToken", null));
            if (oldPrefs.contains("RefreshToken"))
                newPrefsEditor.putString("RentatixRefreshToken", oldPrefs.getString("RefreshToken", null));
            if (oldPrefs.contains("InstallId"))
                newPrefsEditor.putString("InstallId", oldPrefs.getString("InstallId", null));
            // The copied values are queued before the done flag is set and applied.
            newPrefsEditor.apply();

            //mark the copy as done
            editor.putBoolean(PREFS_COPY_DONE, true);

            //commit
            editor.apply();
        }
    }

    static void doDataCleanupIfNeeded(Context context) {
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if (!prefs.getBoolean(DATA_CLEANUP_DONE, false)) {
            LOG.info("About to clear out old data");

            //clear old sharedPrefs
            SharedPreferences oldPrefs = context.getSharedPreferences("Rentatix", Context.MODE_PRIVATE);
            SharedPreferences.Editor oldPrefsEditor = oldPrefs.edit();
            oldPrefsEditor.clear();
            oldPrefsEditor.apply();

            //delete oldDB from suburban
            Context appContext = context.getApplicationContext();
            File cache = appContext.getCacheDir();
            File oldDatabase =  appContext.getDatabasePath("rentatix.db");

            // getDatabasePath only builds a path, so the existence check skips deletion when no
            // old database was ever created.
            if (oldDatabase != null && oldDatabase.exists()) {
                LOG.info("deleting old rentatix database...");
                recursiveDelete(oldDatabase);
            }

            // The flag is applied before the cache is deleted, so a cache deletion that is
            // interrupted or partly fails is not retried by a later call.
            editor = prefs.edit();

            //mark the cleanup as done
            editor.putBoolean(DATA_CLEANUP_DONE, true);

            //commit
            editor.apply();

            // delete the old cache
            if (cache != null) {
                LOG.info("deleting old rentatix cache...");
                // recursiveDelete removes the cache directory itself as well as its contents, and
                // its result is ignored here.
                recursiveDelete(cache);
            }

        }

    }

    static void deleteFilesIfNeeded(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        if (!prefs.getBoolean(FILES_CLEANUP_DONE, false)) {
            if (filesCleanupIsRunning) {
                LOG.info("attempted to run deleteFiles but was already running. returning.");
                return;
            }
            filesCleanupIsRunning = true;

            final File rootDir = context.getApplicationContext().getExternalFilesDir(null);
            Thread recursiveDeleteThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    //find kernel only files
                    String[] kernelFilesDirs = {
                            "/rentatixAssets",
                            "/worldModels",
                            "/auras",
                            "/augmentationsoverlay",
                            "/augmentations"
                    };


                    // Only logged; it does not decide whether the done flag is written.
                    boolean didKernelFilesDelete = true;
                    for (String directory : kernelFilesDirs) {
                        File kernelDir = new File(rootDir + directory);
                        if (kernelDir.exists()) {
                            if (!recursiveDelete(kernelDir)) {
                                didKernelFilesDelete = false;
                            }


                        }
                    }

                    //let us know if the kernel files were deleted
                    LOG.info("deleted kernel files OK? " + didKernelFilesDelete);

                    //mark the file cleanup as done
                    SharedPreferences.Editor editor = prefs.edit();
                    // Written even when some folder failed to delete, so leftover files are not
                    // retried on later calls.
                    editor.putBoolean(FILES_CLEANUP_DONE, true);

                    //commit
                    editor.apply();
                }
            });

            recursiveDeleteThread.start();
        }
    }


    /**
     * Deletes a file or a directory tree depth first and returns false at the first child that
     * fails, which leaves that child's later siblings in place. For a directory holding a and b
     * where a cannot be deleted, b is untouched and the directory stays because it is not empty.
     * When listFiles returns null, the directory is still passed to delete().
     */
    private static boolean recursiveDelete(File fileToDelete) {
        if (fileToDelete.isDirectory()) {
            File[] children = fileToDelete.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (children != null) {
                for (File child : children) {
                    boolean deleteSucceeded = recursiveDelete(child);
                    if (!deleteSucceeded) {
                        return false;
                    }
                }
            }
        }
        return fileToDelete.delete();
    }

}
