package com.c4ch3d.hub

import android.app.admin.DeviceAdminReceiver

/** The device admin component that HubDevice acts for as the device's owner. */
class HubAdminReceiver : DeviceAdminReceiver()
