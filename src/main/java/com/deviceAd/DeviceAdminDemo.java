package com.deviceAd;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver that Game asks the user to activate; its policies are in
 * res/xml/device_admin.xml.
 */
public class DeviceAdminDemo extends DeviceAdminReceiver {
}
