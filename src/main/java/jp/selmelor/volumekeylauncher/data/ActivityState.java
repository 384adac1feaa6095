/*
 * Keeps the app's shared state in static fields so any screen can reach it without passing
 * references around. Key bindings, toggles and profiles are read from KeymapDao when the class
 * first initialises, in field order. The main activity, pager, drawer, list views and action mode
 * are stored by screens through the setters. Sort settings, a dirty flag, a string history and the
 * selected purchase types sit alongside them. The view fields start null, so the matching setter
 * must run before any getter that dereferences them, such as getProfileAdapter.
 */
package jp.selmelor.volumekeylauncher.data;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.adapter.SearchableAdapter;
import jp.selmelor.volumekeylauncher.adapter.holder.TargetEntry;
import jp.selmelor.volumekeylauncher.data.Catalog.PurchaseType;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;

public class ActivityState {

    /**
     * reset reassigns this field instead of changing the list in place, so a list obtained from
     * getBindings earlier is not changed by reset.
     */
    protected static List<KeyBinding> bindings = KeymapDao.getKeyDefaults();

    /**
     * Public, so it can be replaced directly as well as through setToggles; getToggles returns
     * whatever was assigned last.
     */
    public static Map<String, Toggle> toggles = KeymapDao.getTargets();

    protected static List<Profile> profiles = KeymapDao.getPatterns();

    /**
     * No setter in this class; being protected, it can only be assigned from this package or a
     * subclass, and it reads as null until then.
     */
    protected static Profile currentProfile;

    protected static ViewPager viewPager;

    protected static MainActivity mainActivity;

    protected static FragmentStatePagerAdapter pagerAdapter;

    protected static ListView profileList;

    protected static ListView targetList;

    protected static DrawerLayout drawerLayout;

    protected static ActionMode actionMode;

    protected static boolean dirty     = false;
    protected static boolean targetSortAscending = true;
    protected static boolean patternSortAscending = true;

    protected static int targetSortKey = 0;
    protected static int patternSortKey = 0;

    /**
     * The final reference is handed out by getHistory, so callers change this single shared list
     * in place; it can never be swapped for another list.
     */
    protected static final List<String> history = new ArrayList<String>();

    /**
     * Shared mutable set returned by getSelectedPurchases; as a HashSet it ignores duplicate adds
     * and has no defined iteration order.
     */
    protected static final Set<PurchaseType> selectedPurchases = new HashSet<PurchaseType>();

    /**
     * Setters only store the reference; nothing in this class clears it, so it stays until the
     * next call with another value.
     */
    public static void setViewPager(ViewPager viewPager) {
        ActivityState.viewPager = viewPager;
    }

    public static void setDrawerLayout(DrawerLayout drawerLayout) {
        ActivityState.drawerLayout = drawerLayout;
    }

    public static void setActionMode(ActionMode actionMode) {
        ActivityState.actionMode = actionMode;
    }

    public static void setProfileList(ListView profileList) {
        ActivityState.profileList = profileList;
    }

    public static void setToggles(Map<String, Toggle> toggles) {
        ActivityState.toggles = toggles;
    }

    public static void setMainActivity(MainActivity mainActivity) {
        ActivityState.mainActivity = mainActivity;
    }

    public static void setTargetList(ListView targetList) {
        ActivityState.targetList = targetList;
    }

    /**
     * Reloads bindings and profiles and restores the sort orders. Toggles, views,
     * dirty, history and selectedPurchases are left as they are.
     */
    public static void reset() {
        bindings = KeymapDao.getKeyDefaults();
        profiles = KeymapDao.getPatterns();

        targetSortAscending = true;
        patternSortAscending = true;

        targetSortKey = 0;
        patternSortKey = 0;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static List<KeyBinding> getBindings() {
        return bindings;
    }

    public static Map<String, Toggle> getToggles() {
        return toggles;
    }

    public static ViewPager getViewPager() {
        return viewPager;
    }

    public static List<Profile> getProfiles() {
        return profiles;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static ListView getProfileList() {
        return profileList;
    }

    public static ListView getTargetList() {
        return targetList;
    }

    public static DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public static ActionMode getActionMode() {
        return actionMode;
    }

    public static boolean isDirty() {
        return dirty;
    }

    public static boolean isTargetSortAscending() {
        return targetSortAscending;
    }

    public static boolean isPatternSortAscending() {
        return patternSortAscending;
    }

    public static int getTargetSortKey() {
        return targetSortKey;
    }

    public static int getPatternSortKey() {
        return patternSortKey;
    }

    public static List<String> getHistory() {
        return history;
    }

    public static Set<PurchaseType> getSelectedPurchases() {
        return selectedPurchases;
    }

    /**
     * Raw cast of profileList's adapter: NullPointerException if setProfileList has not run,
     * ClassCastException if the adapter is not a SearchableAdapter, and null if no adapter is set.
     */
    public static SearchableAdapter<Profile> getProfileAdapter() {
        return ((SearchableAdapter) profileList.getAdapter());
    }

    /**
     * Unchecked cast; the adapter set on targetList must really hold TargetEntry items.
     */
    public static SearchableAdapter<TargetEntry> getTargetAdapter() {
        // Like getProfileAdapter, this needs setTargetList to have been called first; a null
        // adapter comes back as null.
        return (SearchableAdapter<TargetEntry>) targetList.getAdapter();
    }

    public static void setDirty(boolean dirty) {
        ActivityState.dirty = dirty;
    }
}
