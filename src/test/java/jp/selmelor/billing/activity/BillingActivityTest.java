package jp.selmelor.billing.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.resources.R;

/** The library's purchase screen for one SKU, through the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
	private static final String SKU = "all";
	private Application app;

	@Before
	public void newUser() {
		app = RuntimeEnvironment.getApplication();
		// Clears the store's purchases so that each test begins as a user who owns nothing.
		InAppBillingService.reset();
	}

	private BillingActivity open(final String sku) {
		final Intent intent = new Intent(app, BillingActivity.class);
		if (sku != null)
			intent.putExtra(AppConstants.EXTRA_SKU, sku);
		final BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The next start of the app's service (the store's binding is no start). */
	private Intent serviceStart() {
		// Intents without a component are skipped, so binding to the store is not taken for a
		// start of the app's service.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (intent.getComponent() != null)
				return intent;
		return null;
	}

	/** The store's purchase screen was opened; it answers as the store stand-in says. */
	private static void answerStore(final BillingActivity activity) {
		// The result is sent with the request code of the last store request, so the screen
		// matches it to its own purchase.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_OK, InAppBillingService.buyResult());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the dialog with the given title, which closes the screen. */
	private void confirm(final BillingActivity activity, final int titleId) {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidOrUnverifiedPurchasesGrantNothing() {
		// Without a SKU there is nothing to buy, and the screen closes at once.
		assertTrue(open(null).isFinishing());
		// unpaid: the store's screen ends without a purchase and the screen closes
		BillingActivity activity = open(SKU);
		answerStore(activity);
		assertTrue(activity.isFinishing());
		// No service start means that no purchase was granted.
		assertNull(serviceStart());
		// the user pays, but the record does not verify against the app's licence key as given
		InAppBillingService.setPurchaseCompletes(SKU);
		activity = open(SKU);
		answerStore(activity);
		assertTrue(activity.isFinishing());
		assertNull(serviceStart());
		// and an owned record it cannot verify is an error
		confirm(open(SKU), R.string.dialog_title_error);
		assertNull(serviceStart());
	}
}
