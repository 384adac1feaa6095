/*
 * Builds the TargetEntry list for one of three target types. COMMON gives three fixed system
 * entries followed by every installed application that declares activities, INSTALLED gives only
 * those applications, and LAUNCHER gives one entry per package with a launcher activity. A running
 * index numbers entries by position, and a map keyed by package name merges repeated packages into
 * one entry whose title joins the labels with " / ". Resources and the package manager are all
 * reached through ActivityState's main activity, so that activity must be available whenever this
 * runs.
 */
package jp.selmelor.volumekeylauncher.adapter2;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.holder.TargetEntry;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.SystemValues;

public final class TargetListBuilder {
    /**
     * Integer constants stand in for an enum here; values() hands out a clone, so callers cannot
     * alter the internal array.
     */
    public static final class TargetType {
        public static final int COMMON = 1;
        public static final int INSTALLED = 2;
        public static final int LAUNCHER = 3;

        private static final int[] VALUES;
        static {
            VALUES = new int[] { COMMON, INSTALLED, LAUNCHER };
        }
        public static int[] values() {
            return VALUES.clone();
        }

        protected TargetType() {}
    }

    /**
     * Ordered so that targetTypes[type - 1] maps type 1, 2 and 3 to COMMON, INSTALLED and
     * LAUNCHER.
     */
    public static int[] targetTypes = TargetType.values();

    /**
     * type is 1-based, and any value outside 1..3 throws ArrayIndexOutOfBoundsException at the
     * array lookup. Only the installed and launcher scans record packages in the map, so the fixed
     * common entries are never merged with app entries.
     */
    public static List<TargetEntry> buildTargets(int type) {
        Map<String, TargetEntry> map = new HashMap<>();
        // index always equals the new entry's position in entries, because it is incremented
        // exactly when an entry is added and never on a merge.
        int index = 0;
        List<TargetEntry> entries = new ArrayList<>();
        switch (targetTypes[type - 1]) {
            case TargetType.COMMON:
                TargetEntry common = new TargetEntry();
                common.index = index;
                // The fixed entries use literal ids rather than an APK timestamp.
                common.id = 0L;
                // key identifies the target: one of the SystemValues constants for the fixed
                // entries, the package name for apps.
                common.key = SystemValues.defaultValue;
                common.title = ActivityState.getMainActivity().getString(R.string.text_target_common);
                Drawable iconForCommon = ActivityState.getMainActivity().getResources().getDrawable(R.drawable.ic_apps_white);
                // mutate() keeps the SRC_IN tint on this drawable only, so other drawables from
                // the same resource are not tinted.
                iconForCommon.mutate().setColorFilter(
                        ActivityState.getMainActivity().getResources().getColor(R.color.icon), PorterDuff.Mode.SRC_IN);
                common.icon = iconForCommon;
                entries.add(common);
                index++;

                TargetEntry keyboard = new TargetEntry();
                keyboard.index = index;
                keyboard.id = 1L;
                keyboard.key = SystemValues.keyboardValue;
                keyboard.title = ActivityState.getMainActivity().getString(R.string.text_target_keyboard);
                Drawable iconForKeyboard = ActivityState.getMainActivity().getResources().getDrawable(R.drawable.ic_keyboard_white);
                iconForKeyboard.mutate().setColorFilter(
                        ActivityState.getMainActivity().getResources().getColor(R.color.icon), PorterDuff.Mode.SRC_IN);
                keyboard.icon = iconForKeyboard;
                entries.add(keyboard);
                index++;

                TargetEntry lockScreen = new TargetEntry();
                lockScreen.index = index;
                lockScreen.id = 1L;
                lockScreen.key = SystemValues.lockScreenValue;
                lockScreen.title = ActivityState.getMainActivity().getString(R.string.text_target_lockscreen);
                Drawable iconForLockScreen = ActivityState.getMainActivity().getResources().getDrawable(R.drawable.ic_phonelink_lock_white);
                iconForLockScreen.mutate().setColorFilter(
                        ActivityState.getMainActivity().getResources().getColor(R.color.icon), PorterDuff.Mode.SRC_IN);
                lockScreen.icon = iconForLockScreen;
                entries.add(lockScreen);
                index++;
                // falls through: the common entries are followed by the installed applications
            case TargetType.INSTALLED:
                // The flags widen the query to disabled components and to packages that were
                // uninstalled but kept their data.
                List<ApplicationInfo> applications = ActivityState.getMainActivity().getPackageManager()
                        .getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
                PackageInfo info;
                for (ApplicationInfo application : applications) {
                    try {
                        // A second lookup with GET_ACTIVITIES skips packages that declare no
                        // activity; a package that vanishes between the two queries throws
                        // NameNotFoundException and is skipped as well.
                        info = ActivityState.getMainActivity().getPackageManager()
                                .getPackageInfo(application.packageName, PackageManager.GET_ACTIVITIES);
                        if (info == null || info.activities == null || info.activities.length == 0)
                            continue;
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    // A package already in the map only has its label appended to the existing
                    // title, for example "Maps" seen twice becomes "Maps / Maps"; no entry is
                    // added and index is unchanged.
                    if (map.containsKey(application.packageName)) {
                        String appLabel = map.get(application.packageName).title +
                                " / " + application.loadLabel(ActivityState.getMainActivity().getPackageManager()).toString();
                        map.get(application.packageName).title = appLabel;
                    } else {
                        File apkfile = new File(application.publicSourceDir);
                        TargetEntry entry = new TargetEntry();
                        entry.index = index;
                        // id is the APK file's last-modified time in milliseconds;
                        // File.lastModified() returns 0 when the file cannot be read.
                        entry.id = apkfile.lastModified();
                        entry.key = application.packageName;
                        entry.title = application.loadLabel(ActivityState.getMainActivity().getPackageManager()).toString();
                        try {
                            // An OutOfMemoryError while loading the icon is swallowed, and the
                            // entry is kept without an icon.
                            entry.icon = application.loadIcon(ActivityState.getMainActivity().getPackageManager());
                        } catch (OutOfMemoryError e) {/* nop */}
                        map.put(application.packageName, entry);
                        entries.add(entry);
                        index++;
                    }
                }
                // This break ends both COMMON and INSTALLED, so neither of them runs the launcher
                // scan.
                break;
            case TargetType.LAUNCHER:
                final Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> resolveInfos;
                try {
                    // If the query throws, the method returns whatever entries holds, which is
                    // still empty for LAUNCHER.
                    resolveInfos = ActivityState.getMainActivity().getPackageManager().queryIntentActivities(intent, 0);
                } catch (Exception e) {
                    return entries;
                }
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // Merging works per package, so a package with two launcher activities
                    // labelled "Phone" and "Contacts" ends as a single entry titled "Phone /
                    // Contacts", in query order.
                    if (map.containsKey(resolveInfo.activityInfo.applicationInfo.packageName)) {
                        String appLabel = map.get(resolveInfo.activityInfo.applicationInfo.packageName).title +
                            " / " + resolveInfo.activityInfo.loadLabel(ActivityState.getMainActivity().getPackageManager()).toString();
                        map.get(resolveInfo.activityInfo.applicationInfo.packageName).title = appLabel;
                    } else {
                        File apkfile = new File(resolveInfo.activityInfo.applicationInfo.publicSourceDir);
                        TargetEntry entry = new TargetEntry();
                        entry.index = index;
                        entry.id = apkfile.lastModified();
                        entry.key = resolveInfo.activityInfo.applicationInfo.packageName;
                        // The title uses the activity's label rather than the application's, while
                        // key and id still come from the owning application.
                        entry.title = resolveInfo.activityInfo.loadLabel(ActivityState.getMainActivity().getPackageManager()).toString();
                        try {
                            entry.icon = resolveInfo.loadIcon(ActivityState.getMainActivity().getPackageManager());
                        } catch (OutOfMemoryError e) {/* nop */}
                        map.put(resolveInfo.activityInfo.applicationInfo.packageName, entry);
                        entries.add(entry);
                        index++;
                    }
                }
        }
        return entries;
    }

}
