/*
 * Carries the host TcpClient dials on port 15740 in place of its default.
 */
package com.pa.common_base;

public class WirelessCameraInfo {
    public final String address;

    public WirelessCameraInfo(String address) {
        this.address = address;
    }
}
