// Stand-in for the Play billing service interface (v3, scrambled name a_2) as the app calls it.
// There is no store here: a_3.a(IBinder) hands out, for the binder of a bound service, one that
// answers unpaid - no buy intent (BILLING_UNAVAILABLE), no purchases, no product details - and, as
// asInterface does, null for a null binder. Only a test's own call to
// a_3.setOwnedForTest can make getPurchases list an owned item.
package c.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface a_2 extends IInterface {

    /** getBuyIntent */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** getPurchases */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** getSkuDetails */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        private static final int BILLING_RESPONSE_RESULT_OK = 0;
        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        private static volatile String ownedPurchaseDataForTest;

        /** asInterface */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return binder instanceof a_2 ? (a_2) binder : new a_3() {
            };
        }

        /** For tests only: getPurchases lists the item of this purchase JSON; null clears it. */
        public static void setOwnedForTest(String purchaseData) {
            ownedPurchaseDataForTest = purchaseData;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken)
                throws RemoteException {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> purchases = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            String purchaseData = ownedPurchaseDataForTest;
            if (purchaseData != null) {
                try {
                    items.add(new JSONObject(purchaseData).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                purchases.add(purchaseData);
                signatures.add("");
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return bundle;
        }
    }
}
