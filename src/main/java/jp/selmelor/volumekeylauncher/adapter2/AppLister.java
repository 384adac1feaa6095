/*
 * Builds a list of AppEntry records from activities found by the package manager, either launcher
 * activities or assist handlers. Each record gets the label, package name, activity class name
 * and, when memory allows, the icon, all loaded through the application context from App.
 */
package jp.selmelor.volumekeylauncher.adapter2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.selmelor.volumekeylauncher.adapter.holder.AppEntry;
import jp.selmelor.volumekeylauncher.data.App;

public final class AppLister {

    public static List<AppEntry> queryApps(boolean assistOnly) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<AppEntry> entries = new ArrayList<>();
        Collection<ResolveInfo> collection;
        // With assistOnly set, only ACTION_ASSIST handlers are listed; otherwise every launcher
        // activity is listed.
        if (assistOnly)
            collection = App.getContext().getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_ASSIST), PackageManager.MATCH_DEFAULT_ONLY);
        else
            collection = App.getContext().getPackageManager().queryIntentActivities(mainIntent, 0);

        for (ResolveInfo info : collection) {
            AppEntry entry = new AppEntry();
            // Label and icon are loaded per ResolveInfo, so an app with several matching
            // activities yields one entry per activity.
            entry.appLabel = info.loadLabel(App.getContext().getPackageManager()).toString();
            entry.packageName = info.activityInfo.applicationInfo.packageName;
            entry.activityName = info.activityInfo.name;
            try {
                // An OutOfMemoryError while loading the icon is swallowed, and the entry is still
                // added with no icon assigned.
                entry.icon = info.loadIcon(App.getContext().getPackageManager());
            } catch (OutOfMemoryError e) {/* nop */}
            entries.add(entry);
        }
        return entries;
    }

}
