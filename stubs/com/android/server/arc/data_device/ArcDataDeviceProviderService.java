/*
 * Stand-in for the system's data-device service, which these machines lack. It keeps the drop
 * listeners, plays the host's drop of images to them, and reports that no app read a Uri through it.
 */
package com.android.server.arc.data_device;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArcDataDeviceProviderService extends IArcDataDeviceProviderService.Stub {
    private final List<IImageDropListener> mListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addImageDropListener(IImageDropListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeImageDropListener(IImageDropListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isUriAccessedBy(String uri, String packageName) {
        return false;
    }

    /** Drops the images with the given Uris on every listener. */
    public void dropImages(String... uris) throws RemoteException {
        for (IImageDropListener listener : mListeners) {
            listener.onImageDrop(uris);
        }
    }
}
