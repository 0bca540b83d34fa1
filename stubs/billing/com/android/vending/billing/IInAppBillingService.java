/*
 * Stand-in for Google Play's in-app billing service interface (billing is not rebuilt here).
 * It holds only the members that tokyo.phs.voice.Bill calls and answers nothing by itself:
 * with no billing app bound, Stub.asInterface gives null and Bill reports that Google Play
 * can't be used, so the trial stays in force. Only a binder that a test hands in may answer.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/** The binder's own local interface, or null when nothing that answers is bound. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}
	}
}
