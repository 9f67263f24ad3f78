/*
 * Connects to a billing service and offers one in-app product. When serviceConnection connects,
 * the binder is wrapped into the static billingService and PurchaseCheckTask queries the product's
 * details in the background; a disconnect clears the field. launchPurchaseFlow and getPurchases
 * both go through that field, so they depend on a connection made first.
 */
package com.music.library.manager.musicaf.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.music.library.manager.musicaf.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingHelper {

    public ServiceConnection serviceConnection;
    private Context context;
    /**
     * Static so the static methods reach the service once any instance's connection sets it; null
     * before connecting and after a disconnect.
     */
    public static c.a.a.a.a_2 billingService;


    public InAppBillingHelper(Context context)   {
        this.context = context;

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = c.a.a.a.a_2.a_3.a(service);
                // The query starts only once the binder exists, because the task calls
                // billingService directly.
                new InAppBillingHelper.PurchaseCheckTask().execute();
            }
        };

    }

    public static void launchPurchaseFlow(Activity activity)  {
        try {
            if (billingService != null && activity != null) {

                Bundle buyIntentBundle = billingService.a(3, activity.getPackageName(), "look_coverart_online", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

                if (buyIntentBundle != null) {
                    // The returned bundle carries the purchase screen as a PendingIntent under
                    // "BUY_INTENT"; if either is missing, nothing is shown.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    if (pendingIntent != null) {
                        // Request code 103 identifies the result in the activity's
                        // onActivityResult; the three zeros are the flag mask, flag values and
                        // extra flags.
                        activity.startIntentSenderForResult(
                                pendingIntent.getIntentSender(),
                                103,
                                new Intent(),
                                Integer.valueOf(0),
                                Integer.valueOf(0),
                                Integer.valueOf(0)
                        );

                    }
                }
            } else {
                new AlertDialog.Builder(activity).setMessage(R.string.not_signed_in).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * billingService must be set; without a connection this throws a NullPointerException.
     */
    public static Bundle getPurchases(Context context) throws RemoteException {
        return billingService.a(3, context.getPackageName(), "inapp", (String) null);
    }

    public class PurchaseCheckTask extends AsyncTask<String, String, Integer> {


        @Override
        protected Integer doInBackground(String... strings) {
            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add("look_coverart_online");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            String packageName = context.getPackageName();
            try {
                Bundle skuDetails = billingService.a(3, packageName, "inapp", querySkus);
                // Only a RESPONSE_CODE of 0 leads to parsing; each DETAILS_LIST entry is a JSON
                // string, and a malformed one ends the loop in the JSONException handler.
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");

                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");

                        if (sku.equals("look_coverart_online")) {
                            // The product price is read but not used.
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {

                e.printStackTrace();
            }

            // Always returns 1, whatever the query gave.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

        }
    }

}
