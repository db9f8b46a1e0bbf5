/*
 * Returns a random UUID made on the first call and kept in the private camera_scanner preferences,
 * so later calls give the same one; TcpClient sends it as its handshake GUID.
 */
package com.pa.common_base.wireless;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CameraScanner {

    public static String getUIDStatic(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("camera_scanner", Context.MODE_PRIVATE);
        if (!preferences.contains("uid")) {
            preferences.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        return preferences.getString("uid", null);
    }
}
