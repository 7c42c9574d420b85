/*
 * Stand-in for the system's data-device service interface, which these machines lack.
 */
package com.android.server.arc.data_device;

import com.android.server.arc.data_device.IImageDropListener;

interface IArcDataDeviceProviderService {
    void addImageDropListener(IImageDropListener listener);
    void removeImageDropListener(IImageDropListener listener);
    boolean isUriAccessedBy(String uri, String packageName);
}
