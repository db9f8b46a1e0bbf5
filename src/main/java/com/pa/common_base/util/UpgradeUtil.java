/*
 * Wraps an in-app billing service reached through a wallet proxy. start binds the service, or,
 * when no wallet is installed, passes an IBinderWalletNotInstalled binder straight to the
 * connection callback. That callback stores the billing interface in mService and calls
 * UpgradeListener.done. startPurchase and startPurchaseWithSKU fetch a buy intent and launch it
 * for a result under REQUEST_CODE. validate reads that result and may show a restart dialog, and
 * getIsPaid reports ownership from the purchase list. startPurchaseWithSKU and getIsPaid read
 * mService without a null check, so they rely on done having fired; kill unbinds.
 */
package com.pa.common_base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.appcoins.billing.AppcoinsBilling;
import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.appcoins.sdk.billing.helpers.IBinderWalletNotInstalled;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.pa.common_base.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeUtil {
    Context context;
    public AppcoinsBilling mService;

    /**
     * validate ignores activity results that arrive with any other request code.
     */
    public final static int REQUEST_CODE=1001;

    public void startPurchase(boolean isDiscount, Activity activity) throws RemoteException, IntentSender.SendIntentException {
        if (mService == null) {
            start(context);
        }

        // Passed through appendPayload as the payload query parameter.
        String extraData = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
        String sku = "fullupgrade";
        String purchasePayload = appendPayload(extraData);

        // Uses billing API version 3 and item type "inapp"; the returned bundle holds the
        // PendingIntent under "BUY_INTENT".
        Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                sku, "inapp", purchasePayload);
        util.addEventPurchaseIntent(activity.getPackageName(), sku);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (NullPointerException ex) {
            showPopup2(activity);
        }
    }

    public void startPurchaseWithSKU(String sku, Activity activity) throws RemoteException, IntentSender.SendIntentException {
        // With no extra data, the payload carries only the address parameter.
        String purchasePayload = appendPayload(null);
        Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                sku, "inapp", purchasePayload);
        util.addEventPurchaseIntent(activity.getPackageName(), sku);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (NullPointerException ex) {
            showPopup2(activity);
        }
    }

    // 0: query failed, 1: not paid or pending, 2: purchased
    public int getIsPaid(Context c) throws RemoteException, JSONException {
        // A RESPONSE_CODE of 0 means the query succeeded; any other code returns 0.
        Bundle skuDetails = mService.getPurchases(3, c.getPackageName(), "inapp", null);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {

            ArrayList<String> datalist = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            Purchase purchase;
            // Returns at the first record whose sku is fullupgrade or fullupgradediscounted:
            // purchase state 0 gives 2, and any other state gives 1. For example, a single
            // fullupgrade record in state 0 returns 2. If no record matches, the result is 1.
            for (int i = 0; i < datalist.size(); i++) {
                String s = datalist.get(i);
                purchase = new Purchase("inapp", s, "pro");
                if (purchase.getSku().equals("fullupgrade") ||
                        purchase.getSku().equals("fullupgradediscounted")) {
                    if (purchase.getPurchaseState() == 0) {
                        return 2;
                    }
                    return 1;
                }
            }
        } else {
            return 0;
        }
        return 1;
    }

    /**
     * Called once the billing service is ready.
     */
    UpgradeListener listener;

    public interface UpgradeListener {
        void done();
    }

    public void setOnInitListener(UpgradeListener l) {
        listener = l;
    }

    public void kill(Context c) {
        // After onServiceDisconnected clears mService, kill does nothing.
        if (mService != null) {
            util.unbindServiceProxyWallet(c, mServiceConn);
        }
    }

    public void start(Context c) {


        // A second start after binding skips rebinding and calls done immediately.
        if (mService == null) {
            Intent serviceIntent = new Intent("com.appcoins.wallet.iab.action.BIND");
            serviceIntent.setPackage(util.getBillingServicePackageProxy());
            bindServiceProxyWallet(c, serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            if (listener != null) {
                listener.done();
            }
        }

    }


    public void validate(int requestCode, int resultCode, Intent data, Context context) {
        if (requestCode == REQUEST_CODE) {
            if (data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                // Only a RESULT_OK result carrying data is checked. The productId in the
                // INAPP_PURCHASE_DATA JSON decides whether the restart dialog appears, and a parse
                // error is only printed.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        if (sku.equals("fullupgrade")||sku.equals("fullupgradediscount")) {
                            showPopup(context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    public void showPopup(Context context)
    {
        // The dialog asks for an app restart; its OK button only dismisses it.
        AlertDialog.Builder builder=new AlertDialog.Builder(context)
                .setTitle(R.string.please_restart_app)
                .setMessage(R.string.thank_you_for_your_purchase)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    public void showPopup2(Context context)
    {
        // A message-only dialog shown when no buy intent could be launched.
        AlertDialog.Builder builder=new AlertDialog.Builder(context)
                .setMessage(R.string.already)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * Static, so it is shared by all instances. Each new UpgradeUtil overwrites it when its fields
     * initialise, so startWalletWhenNotInstalled always calls back the most recently created
     * instance.
     */
    private static volatile ServiceConnection appCoinsConnection;
    /**
     * Adds the address parameter to the base URI, and adds the payload parameter only when
     * extraData is non-null and non-empty.
     */
    private static String appendPayload(String extraData) {

        String result = "appcoins://appcoins.io";
        String walletAddress="YOUR_WALLET_ADDRESS";

        if (extraData != null && !extraData.isEmpty()) {
            return result + "?address=" + walletAddress + "&payload=" + extraData;
        } else {
            return result + "?address=" + walletAddress;
        }
    }

    private static boolean bindServiceProxyWallet(Context context, Intent serviceIntent,
                                                  ServiceConnection mServiceConn, int flagAutoCreate) {
        boolean success = false;
        try {
            if (!WalletUtils.hasWalletInstalled()) {
                // In this branch, success is reported as true and the callback runs synchronously,
                // so mService is set and done fires before start returns.
                success = true;
                startWalletWhenNotInstalled();
            } else {
                // An exception from either branch is printed, and false is returned.
                success = context.bindService(serviceIntent, mServiceConn, flagAutoCreate);

            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }
    private static void startWalletWhenNotInstalled() {


        ComponentName name = new ComponentName("","");

        IBinderWalletNotInstalled walletNotInstalled = new IBinderWalletNotInstalled();

        // Feeds the not-installed binder through the same callback a real binding would use.
        appCoinsConnection.onServiceConnected(name, walletNotInstalled);

    }
    /**
     * The same connection object is stored in both the instance field and the static field.
     */
    ServiceConnection mServiceConn = appCoinsConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName name) {

            // Clearing mService lets the next start bind again.
            mService = null;
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the AppcoinsBilling interface before the listener is told
            // it is ready.
            mService = AppcoinsBillingStubHelper.Stub.asInterface(service);
            if (listener != null) {
                listener.done();
            }
        }
    };
}
