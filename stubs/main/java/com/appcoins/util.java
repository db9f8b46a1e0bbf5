// Stand-in for the AppCoins SDK's helper calls: the wallet's package, unbinding it, purchase events.
package com.appcoins;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

public class util {
    public static String getBillingServicePackageProxy() {
        return "com.appcoins.wallet";
    }

    public static void addEventPurchaseIntent(String packageName, String sku) {
        Log.i("AppCoins", "purchase intent: " + sku);
    }

    public static void unbindServiceProxyWallet(Context context, ServiceConnection connection) {
        // no wallet is installed, so nothing was bound
    }
}
