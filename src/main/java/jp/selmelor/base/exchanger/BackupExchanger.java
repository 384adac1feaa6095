package jp.selmelor.base.exchanger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.selmelor.base.BaseResources;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.base.database.DatabaseHelper;
import jp.selmelor.base.database.DbSchema;
import jp.selmelor.base.database.ValueStore;
import jp.selmelor.base.io.ZipUtils;
import jp.selmelor.base.preference.PreferenceHost;
import jp.selmelor.base.preference.PreferenceStore;
import jp.selmelor.base.util.PreferenceBackupReader;

/**
 * Carries out backup, restore, import and reset of the app's data (its database) and settings
 * (the keys of its preferences XML).
 * <p/>
 * A backup is a zip of the database file and the preferences file, whose comment is the package
 * name of the app that made it. A restore takes a backup of this app, an import one of the
 * exchanger app. Request codes: 0 restores data and settings, 1 the data, 2 the settings.
 * <p/>
 * The key-value table of the database and the preferences outside the preferences XML hold the
 * state of the app itself (its key, trial and purchases): they stay as they are on this device.
 */
public final class BackupExchanger {

    /**
     * Work that waits for the storage permission.
     */
    private static Runnable pendingTask;

    /**
     * The backup file in the shared storage.
     */
    public static File getBackupFile(final Context context) {
        // The public Downloads folder lies outside the app's own storage, which is why backup and
        // restore wait for the storage permission.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context.getPackageName() + "_backup.zip");
    }

    /**
     * Saves a backup to {@link #getBackupFile}, once storage may be written.
     */
    public static void backup(final Activity activity, final PreferenceHost host) {
        // Runs now, or later from onStoragePermissionGranted.
        runWithStorage(host, new Runnable() {
            @Override
            public void run() {
                final File file = getBackupFile(activity);
                // The Downloads folder may not exist yet.
                file.getParentFile().mkdirs();
                if (createBackup(activity, file))
                    toast(activity, activity.getString(BaseResources.BaseStrings.toast_backup_save, file.getPath()));
                else
                    toast(activity, activity.getString(BaseResources.BaseStrings.toast_backup_error));
            }
        });
    }

    /**
     * Restores from {@link #getBackupFile}, once storage may be read.
     */
    public static void restore(final Activity activity, final int requestCode, final PreferenceHost host) {
        runWithStorage(host, new Runnable() {
            @Override
            public void run() {
                // The expected source is this package, so a restore accepts only this app's own
                // backups.
                restoreFile(activity, getBackupFile(activity), requestCode, activity.getPackageName(), host);
            }
        });
    }

    /**
     * Restores from the file at uri: a backup picked by the user (pickedFile) or the data handed
     * back by the exchanger app's import activity.
     */
    public static void handleResult(final Activity activity, final Uri uri, final int requestCode,
                                    final boolean pickedFile, final PreferenceHost host) {
        final File file = new File(activity.getCacheDir(), "received.zip");
        try {
            final InputStream in = activity.getContentResolver().openInputStream(uri);
            // A null stream is treated as a read error.
            if (in == null)
                throw new IOException(uri.toString());
            copy(in, new FileOutputStream(file));
        } catch (IOException | SecurityException e) {
            toast(activity, activity.getString(pickedFile
                    ? BaseResources.BaseStrings.toast_restore_error : BaseResources.BaseStrings.toast_import_error));
            return;
        }
        restoreFile(activity, file, requestCode,
                pickedFile ? activity.getPackageName() : ExchangerApp.getPackageName(activity), host);
        file.delete();
    }

    /**
     * Runs the work that waited for the storage permission.
     */
    public static void onStoragePermissionGranted(final Activity activity) {
        // Cleared before running, so each task runs at most once.
        final Runnable task = pendingTask;
        pendingTask = null;
        if (task != null)
            task.run();
    }

    /**
     * Returns the data and/or the settings to their first state.
     */
    public static void reset(final Activity activity, final boolean data, final boolean settings,
                             final PreferenceHost host) {
        if (data) {
            // The key-value table is read before the database is deleted and written back after
            // it, so the app's own state survives the reset.
            final Map<String, String> kept = ValueStore.queryValues();
            // Closed first, so no open connection is left to the deleted file.
            DatabaseHelper.getInstance().close();
            activity.deleteDatabase(DbSchema.databaseName);
            // Opening the database again creates it anew.
            for (final Map.Entry<String, String> entry : kept.entrySet())
                ValueStore.storeValue(entry.getKey(), entry.getValue());
        }
        if (settings) {
            // An empty map removes every key of the preferences XML; setDefaultValues then writes
            // the XML's defaults back, even if they were applied before.
            replaceSettings(activity, new HashMap<String, Object>());
            PreferenceManager.setDefaultValues(activity, PreferenceStore.PREFS_NAME, Context.MODE_MULTI_PROCESS,
                    preferencesXml(), true);
        }
        toast(activity, activity.getString(BaseResources.BaseStrings.toast_completed));
        // Lets the host show the new values.
        host.onImportCompleted();
    }

    /**
     * Writes a backup of the app's database and preferences to dst.
     */
    public static boolean createBackup(final Context context, final File dst) {
        // commit writes out what earlier edits left in memory.
        PreferenceStore.preferences.edit().commit();
        final List<File> files = new ArrayList<File>();
        files.add(context.getDatabasePath(DbSchema.databaseName));
        // restoreFile looks this entry up as <source package>_preferences.xml.
        files.add(new File(preferencesDir(context), PreferenceStore.PREFS_NAME + ".xml"));
        // Removes any earlier backup at dst, so when the zip fails no file is left there.
        dst.delete();
        // The package name becomes the zip comment that restoreFile checks.
        return ZipUtils.createZip(files, dst, context.getPackageName());
    }

    private static void restoreFile(final Activity activity, final File zip, final int requestCode,
                                    final String source, final PreferenceHost host) {
        // A zip from another app, or one without a comment, is refused before anything is
        // extracted.
        if (!zip.exists() || !source.equals(ZipUtils.readZipComment(zip))) {
            toast(activity, activity.getString(BaseResources.BaseStrings.toast_restore_error_file));
            return;
        }
        final File dir = new File(activity.getCacheDir(), "restore");
        dir.mkdirs();
        final File database = new File(dir, DbSchema.databaseName);
        final String prefsName = source + "_preferences.xml";
        final File prefs = new File(dir, prefsName);
        // Removes leftovers of an earlier run, so the exists checks below see only what this zip
        // holds.
        database.delete();
        prefs.delete();
        final Map<String, String> entries = new HashMap<String, String>();
        entries.put(database.getName(), database.getPath());
        entries.put(prefsName, prefs.getPath());
        // Only these two entries are extracted; any others in the zip are ignored.
        if (!ZipUtils.extractEntries(zip, entries)) {
            toast(activity, activity.getString(BaseResources.BaseStrings.toast_restore_error));
            return;
        }
        try {
            // 2 restores only the settings and 1 only the data. A missing entry is skipped, and
            // the restore still reports completion.
            if (requestCode != 2 && database.exists())
                replaceDatabase(activity, database);
            if (requestCode != 1 && prefs.exists())
                replaceSettings(activity, readPreferences(activity, prefs));
        } catch (IOException e) {
            toast(activity, activity.getString(BaseResources.BaseStrings.toast_restore_error));
            return;
        } finally {
            database.delete();
            prefs.delete();
        }
        toast(activity, activity.getString(BaseResources.BaseStrings.toast_completed));
        host.onImportCompleted();
    }

    private static void replaceDatabase(final Context context, final File source) throws IOException {
        // These values are written back after the copy, so this device's values replace the
        // backup's rows for those keys.
        final Map<String, String> kept = ValueStore.queryValues();
        DatabaseHelper.getInstance().close();
        context.deleteDatabase(DbSchema.databaseName);
        final File target = context.getDatabasePath(DbSchema.databaseName);
        // The databases folder may not exist when no database has been opened yet.
        target.getParentFile().mkdirs();
        copy(new FileInputStream(source), new FileOutputStream(target));
        for (final Map.Entry<String, String> entry : kept.entrySet())
            ValueStore.storeValue(entry.getKey(), entry.getValue());
    }

    /**
     * Reads a preferences file through a preferences instance of its own.
     */
    @SuppressWarnings("deprecation")
    private static Map<String, ?> readPreferences(final Context context, final File file) throws IOException {
        // A new name each time, so the process's cached preferences of a name used before cannot
        // hand back old values.
        final String name = "restore_" + System.currentTimeMillis();
        final File copy = new File(preferencesDir(context), name + ".xml");
        copy(new FileInputStream(file), new FileOutputStream(copy));
        final Map<String, ?> values = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS).getAll();
        copy.delete();
        return values;
    }

    /**
     * Sets every key of the preferences XML to its value in values, removing those it lacks.
     */
    @SuppressWarnings("unchecked")
    private static void replaceSettings(final Context context, final Map<String, ?> values) {
        // Only keys declared in the XML are touched, so the app's own state preferences stay as
        // they are.
        final Set<String> keys = PreferenceBackupReader.getKeys(context, preferencesXml());
        final SharedPreferences.Editor editor = PreferenceStore.preferences.edit();
        for (final String key : keys) {
            final Object value = values.get(key);
            // Each key keeps the type it has in values. A key that values lacks, or one of an
            // unknown type, is removed.
            if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Long)
                editor.putLong(key, (Long) value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float) value);
            else if (value instanceof String)
                editor.putString(key, (String) value);
            else if (value instanceof Set)
                editor.putStringSet(key, (Set<String>) value);
            else
                editor.remove(key);
        }
        // commit writes synchronously, so the values are on disk before the host is told the
        // import is done.
        editor.commit();
    }

    private static int preferencesXml() {
        return BuildFlags.isPro() ? BaseResources.XmlResources.propreferences : BaseResources.XmlResources.preferences;
    }

    private static File preferencesDir(final Context context) {
        return new File(context.getApplicationInfo().dataDir, "shared_prefs");
    }

    private static void runWithStorage(final PreferenceHost host, final Runnable task) {
        // A new request drops a task that is still waiting, so only the latest one runs after the
        // grant.
        pendingTask = null;
        if (host.checkStoragePermission())
            task.run();
        else
            pendingTask = task;
    }

    /**
     * Closes both streams, even when the copy fails.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
        } finally {
            in.close();
            out.close();
        }
    }

    private static void toast(final Context context, final String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
