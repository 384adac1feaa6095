package jp.selmelor.volumekeylauncher;

import java.lang.reflect.Field;

import jp.selmelor.base.database.DatabaseHelper;
import jp.selmelor.base.database.DbSchema;
import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * The tests' Application (robolectric.properties): the app's own App, started as in a new process.
 * Robolectric keeps static state from test to test, so what a new process would not hold is
 * cleared first: the schema's create statements, the database helper, the loaded state.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		DbSchema.createStatements.clear();
		try {
			final Field instance = DatabaseHelper.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ExtendedAccessibilityService.instance = null;
		DialogUtil.currentDialog = null;
		DialogUtil.progressDialog = null;
		ExtendedAccessibilityService.lastActivity = null;
		super.onCreate();
		ActivityState.reset();
		ActivityState.toggles = KeymapDao.getTargets();
		ActivityState.getHistory().clear();
		ActivityState.getSelectedPurchases().clear();
		ActivityState.setDirty(false);
	}
}
