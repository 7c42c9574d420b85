/*
 * Inserts an image into the focused editor when the user presses Ctrl+V with an image on the
 * clipboard, or when the data device service reports an image dropped in from outside. Both paths
 * settle on a single content Uri and post sendImageToApp to the main looper after 100 ms. That
 * method checks the connection, the editor and the Uri's authority, and asks the service whether
 * the editor's package already accessed the Uri. It then tries commitContent and falls back to an
 * ACTION_SEND intent aimed at the editor's package. A dropped image that arrives with no usable
 * editor is held in an atomic slot and retried from onStartInput.
 */
package org.chromium.arc.ime;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.Toast;

import com.android.server.arc.data_device.IArcDataDeviceProviderService;
import com.android.server.arc.data_device.IImageDropListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles image copy-pasting through the Ctrl+V shortcut and through images dropped from outside.
 * Images are inserted with {@link InputConnection#commitContent}, falling back to
 * Intent.ACTION_SEND when the editor does not accept the content.
 */
class ImageCopyPasteCompatHandler {
  private static final String TAG = "ImageCopyPasteCompatHandler";

  /**
   * Only Uris whose authority is in this list are inserted; any other authority, including a null
   * one, stops sendImageToApp before the service is queried.
   */
  private static final List<String> ACCEPTED_AUTHORITIES =
      Arrays.asList(
          "org.chromium.arc.data_device.provider",
          "org.chromium.arc.file_system.fileprovider",
          "org.chromium.arc.volumeprovider",
          "org.chromium.arc.chromecontentprovider");

  /**
   * Bound to the main looper, so toasts and delayed sends posted here run on the main thread even
   * when the trigger arrives on a binder thread, as drop callbacks do.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final InputMethodService mService;
  /** Indicates if the InputConnection is accepting text input. */
  private final AtomicBoolean mAcceptingTextInput;

  /**
   * Set in onCreate; stays null when the named service is not registered, and then no drop
   * listener is ever added or removed.
   */
  private IArcDataDeviceProviderService mDataDeviceProviderService;
  /**
   * Uri of an image dropped from outside. The value is consumed and reset to null once the image
   * is scheduled to be sent to the active app.
   */
  private final AtomicReference<Uri> mDroppedImageUri = new AtomicReference<>();

  private final IImageDropListener mImageDropListener =
      new IImageDropListener.Stub() {
        @Override
        public void onImageDrop(final String[] uris) {
          // Several Uris are rejected with a toast and nothing is stored, so an earlier drop that
          // is still pending stays pending.
          if (uris.length > 1) {
            // Show the toast on the main thread.
            mHandler.post(
                () ->
                    Toast.makeText(
                            mService,
                            R.string.copy_paste_compat_supports_only_single_image,
                            Toast.LENGTH_SHORT)
                        .show());
            return;
          }
          // A new drop replaces any image still waiting for an editor, so only the latest drop is
          // sent.
          mDroppedImageUri.set(Uri.parse(uris[0]));
          maySendDroppedImage();
        }
      };

  ImageCopyPasteCompatHandler(InputMethodService service, AtomicBoolean acceptingTextInput) {
    mService = service;
    mAcceptingTextInput = acceptingTextInput;
  }

  /**
   * A RemoteException during registration is only logged, which leaves clipboard pasting working
   * but drops never arriving.
   */
  public void onCreate() {
    mDataDeviceProviderService =
        IArcDataDeviceProviderService.Stub.asInterface(
            ServiceManager.getService("arc_data_device_provider_service"));
    if (mDataDeviceProviderService != null) {
      try {
        mDataDeviceProviderService.addImageDropListener(mImageDropListener);
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to register ImageDropListener", e);
      }
    }
  }

  /**
   * Unregisters the same listener instance that onCreate registered; failures are logged and
   * otherwise ignored.
   */
  public void onDestroy() {
    if (mDataDeviceProviderService != null) {
      try {
        mDataDeviceProviderService.removeImageDropListener(mImageDropListener);
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to unregister ImageDropListener", e);
      }
    }
  }

  /**
   * Handles Ctrl+V.
   *
   * <p>Returning `true` means the event is consumed; the paste itself is handled on the Up action.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Any key other than V is left for normal handling; V is consumed only while Ctrl is held, and
    // the paste waits for the matching up event.
    if (keyCode != KeyEvent.KEYCODE_V) {
      return false;
    }
    // When Ctrl key is pressed.
    return (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_V) {
      return false;
    }
    if ((event.getMetaState() & KeyEvent.META_CTRL_ON) == 0) {
      return false;
    }
    // Ctrl+V up is consumed even when the clipboard holds no usable image, matching the consumed
    // down event.
    final var uri = getClipboardImageUri();
    if (uri != null) {
      // Send the image after a short delay on the main thread.
      mHandler.postDelayed(() -> sendImageToApp(uri), 100);
    }
    return true;
  }

  public void onStartInput() {
    maySendDroppedImage();
  }

  /**
   * Sends the dropped image, if any, once there is an active editor. The image is not sent to the
   * app launcher, so it is filtered by package name in EditorInfo.
   */
  private void maySendDroppedImage() {
    // Returning null clears the slot once a send is posted; returning the Uri keeps it for the
    // next onStartInput. For example, a drop while the launcher package has focus stays pending
    // until input starts in another package.
    mDroppedImageUri.getAndUpdate(
        (uri) -> {
          if (uri == null) {
            return null;
          }
          final var editorInfo = mService.getCurrentInputEditorInfo();
          if (editorInfo == null
              || "org.chromium.arc.applauncher".equals(editorInfo.packageName)) {
            return uri; // Keep the value until input is started.
          }
          mHandler.postDelayed(() -> sendImageToApp(uri), 100);
          return null;
        });
  }

  private Uri getClipboardImageUri() {
    final var clipboard = mService.getSystemService(ClipboardManager.class);
    final var data = clipboard.getPrimaryClip();
    // hasMimeType with the image wildcard accepts a clip whose description lists any image type;
    // items without a Uri, such as plain text items, are skipped by the loop below.
    if (data == null || !data.getDescription().hasMimeType("image/*")) {
      return null;
    }
    Uri uri = null;
    // Counts Uri-bearing items: zero gives null, exactly one gives that Uri, two or more show a
    // toast and give null. Example: items [text, uriA] give uriA.
    int nonNullUriCount = 0;
    for (int i = 0; i < data.getItemCount(); ++i) {
      final var itemUri = data.getItemAt(i).getUri();
      if (itemUri != null) {
        nonNullUriCount += 1;
        uri = itemUri;
      }
    }
    // Only a single image is supported.
    if (nonNullUriCount > 1) {
      Toast.makeText(
              mService, R.string.copy_paste_compat_supports_only_single_image, Toast.LENGTH_SHORT)
          .show();
      return null;
    }
    return uri;
  }

  private void sendImageToApp(Uri uri) {
    // Runs 100 ms after the trigger, so the acceptance flag, the connection and the editor are
    // read at send time, not when the key or the drop arrived.
    if (!mAcceptingTextInput.get()) {
      // InputConnection is not ready.
      Log.e(
          TAG,
          "Failed inserting the clipboard image because InputConnection is not accepting text"
              + " input");
      return;
    }
    final var connection = mService.getCurrentInputConnection();
    if (connection == null) {
      Log.e(TAG, "Failed inserting the clipboard image because InputConnection is null");
      return;
    }
    final var editorInfo = mService.getCurrentInputEditorInfo();
    if (editorInfo == null) {
      Log.e(TAG, "Failed inserting the clipboard image because EditorInfo is null");
      return;
    }
    if (!ACCEPTED_AUTHORITIES.contains(uri.getAuthority())) {
      Log.e(
          TAG,
          "Failed inserting the clipboard image because the image is not from a supported"
              + " ContentProvider");
      return;
    }

    try {
      // When the service reports that the editor's package already accessed this Uri, insertion is
      // skipped so the same image is not delivered to that package twice. Without the service
      // there is nothing to ask, and the image is inserted.
      if (mDataDeviceProviderService != null
          && mDataDeviceProviderService.isUriAccessedBy(uri.toString(), editorInfo.packageName)) {
        Log.i(TAG, "Skip inserting the clipboard image because it's already handled");
        return;
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Failed to call isUriAccessedBy", e);
      return;
    }

    // The read grant lets the receiving editor open the content Uri carried in the
    // InputContentInfo.
    final int flag = InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
    Log.d(TAG, "Inserting the clipboard image through commitContent...");
    final var resolver = mService.getContentResolver();
    final String mime = resolver.getType(uri);

    final var request = new InputContentInfo(uri, new ClipDescription("", new String[] {mime}));
    // commitContent returns false when the editor does not take this content, and the share intent
    // below is then tried instead.
    if (connection.commitContent(request, flag, null)) {
      return;
    }
    Log.d(TAG, "Falling back to Intent.ACTION_SEND...");
    final var intent = new Intent(Intent.ACTION_SEND);
    intent.setType(mime);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Restricting the intent to the editor's own package sends it to the focused app; when that
    // package has no matching ACTION_SEND activity, a toast reports it.
    intent.setPackage(editorInfo.packageName);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    if (intent.resolveActivity(mService.getPackageManager()) != null) {
      mService.startActivity(intent);
    } else {
      Log.e(TAG, "Could not resolve the activity.");
      Toast.makeText(
              mService,
              R.string.data_transfer_not_supported_on_the_target_window,
              Toast.LENGTH_SHORT)
          .show();
    }
  }
}
