/*
 * Stand-in for the system's listener of images dropped in from outside.
 */
package com.android.server.arc.data_device;

oneway interface IImageDropListener {
    void onImageDrop(in String[] uris);
}
