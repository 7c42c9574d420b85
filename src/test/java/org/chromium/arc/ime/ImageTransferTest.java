/*
 * Checks how an image reaches the focused editor, whether it is pasted from the clipboard with
 * Ctrl+V or dropped through the data device. ImageProvider serves the accepted authority so that
 * each of its Uris reads as image/png, and startImageInput gives the editor a listener that
 * records each received Uri in mReceived. Because sends are delivered on the main looper, tests
 * idle for 100 ms before checking. Cases cover a missing data-device service, the fallback to an
 * ACTION_SEND intent with a toast, images refused by count, authority, mAccessed flag or input
 * type, a drop held while the launcher has focus, and teardown.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

public class ImageTransferTest extends ServiceFixture {
    /** A provider of an accepted authority whose every Uri is a PNG image. */
    public static class ImageProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Uris under this authority are the ones accepted, and the other authority at 399 is not
     * inserted.
     */
    private static final String AUTHORITY = "org.chromium.arc.data_device.provider";
    private static final Uri IMAGE = Uri.parse("content://" + AUTHORITY + "/1.png");
    private static final String SINGLE_IMAGE = "Only a single image can be pasted at a time.";
    /**
     * Uris the editor's listener has taken, in the order they arrived.
     */
    private final List<Uri> mReceived = new ArrayList<>();

    @Before
    public void setUpProvider() {
        // Registered before each test so that getType resolves for IMAGE.
        Robolectric.setupContentProvider(ImageProvider.class, AUTHORITY);
    }

    /** Lets the editor take images, and starts input on it. */
    private void startImageInput() {
        mEditor.setOnReceiveContentListener(new String[] {"image/*"}, (view, payload) -> {
            mReceived.add(payload.getClip().getItemAt(0).getUri());
            return null;
        });
        startInput(InputType.TYPE_CLASS_TEXT);
    }

    private static void idleForSend() {
        // Moves the main looper's clock ahead by 100 ms so that delayed sends posted to it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void paste(Uri... uris) {
        // The first item comes from uris[0], so paste needs at least one Uri, and any further Uris
        // are added as extra items.
        ClipData clip = new ClipData("images", new String[] {"image/png"},
                new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        mService.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0,
                KeyEvent.META_CTRL_ON);
        // Neither key event is consumed, and the image still arrives through the clipboard.
        assertFalse(mService.onKeyDown(KeyEvent.KEYCODE_V, down));
        assertFalse(mService.onKeyUp(KeyEvent.KEYCODE_V, KeyEvent.changeAction(down,
                KeyEvent.ACTION_UP)));
        idleForSend();
    }

    @Test
    public void ctrlVPastesTheClipboardImage() {
        startImageInput();
        paste(IMAGE);
        assertEquals(List.of(IMAGE), mReceived);
    }

    @Test
    public void pasteWorksWithoutTheDataDevice() {
        // The service is rebuilt after the data-device service is marked unavailable, and it is
        // given the same recording host again.
        ShadowServiceManager.setServiceAvailability("arc_data_device_provider_service", false);
        mService = Robolectric.setupService(ArcInputMethodService.class);
        mService.initHost(mHost, 1);
        startImageInput();
        paste(IMAGE);
        assertEquals(List.of(IMAGE), mReceived);
    }

    @Test
    public void pasteFallsBackToSendingToTheEditorsApp() throws Exception {
        // Without the listener the editor refuses images, so the first paste only shows the
        // unsupported toast.
        startInput(InputType.TYPE_CLASS_TEXT);
        paste(IMAGE);
        assertEquals("Data transfer is not supported on the target window.",
                ShadowToast.getTextOfLatestToast());

        ComponentName target = new ComponentName(mEditorInfo.packageName, "Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mService.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(mService.getPackageManager()).addIntentFilterForActivity(target, filter);
        paste(IMAGE);
        Intent sent = shadowOf(mService).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertEquals(mEditorInfo.packageName, sent.getPackage());
        assertEquals(IMAGE, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void imagesThatMustNotBeInsertedAreNot() throws Exception {
        startImageInput();
        // Two images at once are refused with the single-image toast.
        paste(IMAGE, Uri.parse("content://" + AUTHORITY + "/2.png"));
        assertEquals(SINGLE_IMAGE, ShadowToast.getTextOfLatestToast());
        paste(Uri.parse("content://other.provider/1.png"));
        // With the data device's mAccessed flag set, the paste is not delivered, and the flag is
        // cleared afterwards.
        mDataDevice.mAccessed = true;
        paste(IMAGE);
        mDataDevice.mAccessed = false;
        // After input restarts as TYPE_NULL, neither the paste nor the drop reaches the editor.
        startInput(InputType.TYPE_NULL);
        paste(IMAGE);
        mDataDevice.dropImages(IMAGE.toString());
        idleForSend();
        assertEquals(List.of(), mReceived);
    }

    @Test
    public void droppedImageGoesToTheEditor() throws Exception {
        startImageInput();
        mDataDevice.dropImages(IMAGE.toString());
        idleForSend();
        assertEquals(List.of(IMAGE), mReceived);

        // A two-image drop is refused with the single-image toast.
        mDataDevice.dropImages(IMAGE.toString(), IMAGE.toString());
        idle();
        assertEquals(SINGLE_IMAGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropIsKeptWhileTheLauncherHasFocus() throws Exception {
        EditorInfo launcher = new EditorInfo();
        InputConnection connection = mEditor.onCreateInputConnection(launcher);
        launcher.packageName = "org.chromium.arc.applauncher";
        startInput(mService, connection, launcher);
        // The drop arrives while the launcher package has input, so it is not delivered yet and
        // reaches the editor only after image input starts and the looper idles again.
        mDataDevice.dropImages(IMAGE.toString());
        idleForSend();
        startImageInput();
        assertEquals(List.of(), mReceived);
        idleForSend();
        assertEquals(List.of(IMAGE), mReceived);
    }

    @Test
    public void destroyRemovesTheDropListener() throws Exception {
        // After onDestroy, a two-image drop shows no toast, so the drop listener is gone.
        mService.onDestroy();
        mDataDevice.dropImages(IMAGE.toString(), IMAGE.toString());
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
