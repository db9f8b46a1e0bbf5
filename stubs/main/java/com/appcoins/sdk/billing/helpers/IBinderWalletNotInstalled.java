// Stand-in for the AppCoins SDK's binder that is handed out when no wallet is installed.
package com.appcoins.sdk.billing.helpers;

import android.os.Binder;

public class IBinderWalletNotInstalled extends Binder {
}
