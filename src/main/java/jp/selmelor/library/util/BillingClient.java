package jp.selmelor.library.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The app's client of the Play Store's in-app billing service (version 3): binds to it, checks
 * that it sells in-app items, lists what the user owns and runs a purchase through the store's
 * purchase screen. Every purchase record must carry a signature that the public key given to the
 * constructor verifies; a record that fails is taken as no purchase.
 */
public final class BillingClient {
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	/**
	 * This is the request code of the purchase screen. The host activity must pass its
	 * onActivityResult to handleActivityResult.
	 */
	private static final int REQUEST_CODE = 10807;

	// Store response codes
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	// Codes of this client
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int ILLEGAL_STATE = -1005;

	private final Context context;
	private final String publicKey;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ServiceConnection connection;
	private IInAppBillingService service;
	private boolean setupDone;
	private boolean disposed;
	private BillingListener purchaseListener;

	/**
	 * @param publicKey the app's licence key: the Base64 X.509 RSA public key that the store's
	 *            purchase records are signed for
	 */
	public BillingClient(Context context, String publicKey) {
		// The application context is kept so the binding does not hold the caller's activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.publicKey = publicKey;
	}

	public interface OnIabSetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface OnInventoryReadyListener {
		void onInventoryReady(BillingResult result, EntryRegistry registry);
	}

	public interface BillingListener {
		/**
		 * purchase is null unless result is a success.
		 */
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public static class IabException extends Exception {
		public IabException(int code, String message) {
			super(new BillingResult(code, message).toString());
		}
	}

	/**
	 * Codes 0 to 8 come from the store; the negative codes are this client's own.
	 */
	public static String describeResponse(int code) {
		switch (code) {
			case 0: return "0:OK";
			case 1: return "1:User canceled";
			case 2: return "2:Service unavailable";
			case 3: return "3:Billing unavailable";
			case 4: return "4:Item unavailable";
			case 5: return "5:Developer error";
			case 6: return "6:Error";
			case 7: return "7:Item already owned";
			case 8: return "8:Item not owned";
			case REMOTE_EXCEPTION: return code + ":Remote exception during operation";
			case BAD_RESPONSE: return code + ":Bad response from the store";
			case VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
			case SEND_INTENT_FAILED: return code + ":Could not open the purchase screen";
			case ILLEGAL_STATE: return code + ":Billing is not set up";
			default: return code + ":Unknown";
		}
	}

	/**
	 * Binds to the store and reports, on the main thread, whether it sells in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and no listener runs.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
					}
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				// Only an OK answer marks setup done. Otherwise queryInventory and
				// launchPurchaseFlow throw.
				setupDone = response == OK;
				listener.onSetupFinished(new BillingResult(response, setupDone ? "Setup successful." : "In-app billing is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls throw until onServiceConnected runs again and repeats
				// the setup report.
				service = null;
				setupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package is fixed, so only the Play Store can answer this bind.
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		// When binding fails, the listener is told at once on the calling thread.
		if (!bound) {
			connection = null;
			listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Lists the items the user owns and hands them to listener later, on the main thread; nothing
	 * is handed over once the client is disposed.
	 */
	public void queryInventory(final OnInventoryReadyListener listener) throws IabException {
		checkReady();
		// The task is posted, so the query and the listener run later on the main thread, after
		// this method returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// This is checked again because a dispose or disconnect may come between the post
				// and the run.
				if (disposed || service == null) {
					return;
				}
				EntryRegistry registry = new EntryRegistry();
				BillingResult result = loadPurchases(registry);
				listener.onInventoryReady(result, registry);
			}
		});
	}

	private BillingResult loadPurchases(EntryRegistry registry) {
		try {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE);
			// A missing response code counts as OK.
			int response = owned.getInt("RESPONSE_CODE", OK);
			if (response != OK) {
				return new BillingResult(response, "Error querying owned items.");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists pair up item by item; any gap fails the whole query.
			if (data == null || signatures == null || data.size() != signatures.size()) {
				return new BillingResult(BAD_RESPONSE, "Owned items incomplete.");
			}
			for (int i = 0; i < data.size(); i++) {
				// One unverified record fails the whole query. The registry keeps the records
				// added before it.
				if (!verify(data.get(i), signatures.get(i))) {
					return new BillingResult(VERIFICATION_FAILED, "Owned item not verified.");
				}
				Purchase purchase = new Purchase(data.get(i));
				// A later record of the same sku replaces an earlier one.
				registry.entries.put(purchase.sku, purchase);
			}
			return new BillingResult(OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new BillingResult(REMOTE_EXCEPTION, "Error querying owned items.");
		} catch (JSONException e) {
			return new BillingResult(BAD_RESPONSE, "Owned item record unreadable.");
		}
	}

	/**
	 * Opens the store's purchase screen for sku over activity; the activity hands its result to
	 * handleActivityResult, which tells listener. A purchase the store refuses at once (the item
	 * already owned: response 7) is told to listener directly.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, BillingListener listener, String developerPayload) throws IabException {
		checkReady();
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
			int response = buy.getInt("RESPONSE_CODE", OK);
			PendingIntent screen = buy.getParcelable("BUY_INTENT");
			if (response != OK || screen == null) {
				// An OK answer without a BUY_INTENT is reported as BAD_RESPONSE. No purchase is
				// left pending.
				listener.onPurchaseFinished(new BillingResult(response != OK ? response : BAD_RESPONSE, "Unable to buy item."), null);
				return;
			}
			// Only one purchase is tracked at a time; a later launch replaces the listener.
			purchaseListener = listener;
			activity.startIntentSenderForResult(screen.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION, "Unable to buy item."), null);
		} catch (IntentSender.SendIntentException e) {
			// The screen never opened, so no result will arrive for this listener.
			purchaseListener = null;
			listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Unable to buy item."), null);
		}
	}

	/**
	 * Takes the result of the store's purchase screen. Returns false when the result is not one.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of another request, or one arriving with no purchase pending, is left to the
		// caller.
		if (requestCode != REQUEST_CODE || purchaseListener == null) {
			return false;
		}
		BillingListener listener = purchaseListener;
		// The listener is cleared before it runs, so each purchase is reported once.
		purchaseListener = null;

		// A missing intent counts as ERROR, and a missing code inside it as OK.
		int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", OK);
		if (resultCode != Activity.RESULT_OK) {
			// A cancel with code OK or with no data is reported as USER_CANCELED. Any other store
			// code passes through.
			listener.onPurchaseFinished(new BillingResult(response == OK || data == null ? USER_CANCELED : response, "Purchase canceled."), null);
		} else if (response != OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed."), null);
		} else {
			String record = data.getStringExtra("INAPP_PURCHASE_DATA");
			// The record must verify against its signature before a Purchase is built from it.
			if (!verify(record, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Purchase not verified."), null);
				return true;
			}
			try {
				listener.onPurchaseFinished(new BillingResult(OK, "Success."), new Purchase(record));
			} catch (JSONException e) {
				listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Purchase record unreadable."), null);
			}
		}
		return true;
	}

	/**
	 * Unbinds from the store; the client answers nothing afterwards.
	 */
	public void dispose() throws IabException {
		disposed = true;
		setupDone = false;
		service = null;
		purchaseListener = null;
		// The connection is cleared first, so a second dispose does not unbind again.
		ServiceConnection bound = connection;
		connection = null;
		if (bound != null) {
			try {
				context.unbindService(bound);
			} catch (IllegalArgumentException e) {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound.
				throw new IabException(ILLEGAL_STATE, "Billing service was not bound.");
			}
		}
	}

	private void checkReady() throws IabException {
		// Calls need a successful setup, a live service and no dispose.
		if (disposed || !setupDone || service == null) {
			throw new IabException(ILLEGAL_STATE, "Billing is not set up.");
		}
	}

	/**
	 * True when signature (Base64) is the SHA1withRSA signature of data under publicKey.
	 */
	private boolean verify(String data, String signature) {
		// An empty record, signature or key fails the check.
		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the record text exactly as received.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
