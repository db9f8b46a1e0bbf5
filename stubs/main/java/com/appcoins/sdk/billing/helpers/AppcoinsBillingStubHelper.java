// Stand-in for the AppCoins SDK's billing helper: it hands out the billing stand-in for the wallet's binder.
package com.appcoins.sdk.billing.helpers;

import android.os.IBinder;

import com.appcoins.billing.AppcoinsBilling;

public class AppcoinsBillingStubHelper {

    public static class Stub {
        public static AppcoinsBilling asInterface(IBinder binder) {
            return new AppcoinsBilling();
        }
    }
}
