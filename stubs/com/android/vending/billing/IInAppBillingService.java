/*
 * Stand-in for the Play Store's in-app billing service interface (version 3 of the AIDL interface
 * com.android.vending.billing.IInAppBillingService), which jp.selmelor.library.util.BillingClient
 * binds to through the intent "com.android.vending.billing.InAppBillingService.BIND". No registry
 * serves the Play Store. Only the calls BillingClient makes are here; Stub is the local binder
 * that InAppBillingService (the store's side, in this process) extends.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	/** 0 when the store sells items of type to packageName through apiVersion. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** RESPONSE_CODE, and when it is 0, BUY_INTENT: the PendingIntent of the store's purchase screen. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: what the user owns. */
	Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		protected Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind binder. The host this app runs in has no Play Store: its binding
		 * connects without a binder, and the store of this process (InAppBillingService) answers.
		 * A binder of another process gives null (no proxy is written): billing unavailable.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			// Generated AIDL code gives null for a null binder and a proxy for a remote one.
			if (binder == null) {
				return InAppBillingService.store;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
