// Stand-in for the AppCoins wallet's billing service: unpaid (no purchases), a buy intent for what is not owned and
// none for what is. Only a test's own recordPurchase call makes an item owned.
package com.appcoins.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AppcoinsBilling {
    private final ArrayList<String> owned = new ArrayList<>();

    public void recordPurchase(String sku) {
        owned.add(sku);
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (owned.contains(sku)) {
            result.putInt("RESPONSE_CODE", 7); // item already owned
        } else {
            Intent buy = new Intent("com.appcoins.wallet.iab.action.BUY").putExtra("sku", sku);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, buy,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned) {
            data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
        }
        Bundle result = new Bundle();
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }
}
