// Stand-in for the AppCoins SDK's WalletUtils: the wallet app is not installed beside this library.
package com.appcoins.sdk.billing.helpers;

public class WalletUtils {
    public static boolean hasWalletInstalled() {
        return false;
    }
}
