// Stand-in for the Play Store in-app billing service (AIDL interface). The store answers unpaid:
// no purchases, no item details, and no buy intent (BILLING_UNAVAILABLE, or ITEM_ALREADY_OWNED for
// an owned item). Only a test's own call to Stub.addPurchase gives it an owned item.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final int BILLING_UNAVAILABLE = 3;
        private static final int ITEM_ALREADY_OWNED = 7;
        private static final Map<String, String> purchases = new LinkedHashMap<>();

        /** For tests only: the store then owns {@code sku}, bought with {@code purchaseData} (its JSON). */
        public static void addPurchase(String sku, String purchaseData) {
            purchases.put(sku, purchaseData);
        }

        /** For tests only: the store owns nothing again. */
        public static void clearPurchases() {
            purchases.clear();
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : new Store(binder);
        }

        private static class Store implements IInAppBillingService {
            private final IBinder binder;

            Store(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", purchases.containsKey(sku) ? ITEM_ALREADY_OWNED : BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
                // No INAPP_DATA_SIGNATURE_LIST is returned, unlike the Play Store, so a caller
                // reading signatures finds none.
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
                return result;
            }
        }
    }
}
