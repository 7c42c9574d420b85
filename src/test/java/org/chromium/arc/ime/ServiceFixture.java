/*
 * Shared setup of the service tests: the data-device stand-in registered, the service started as
 * the system starts it, an editor in an activity, and a recording host IME handed in through
 * initHost. Each host call is recorded as one line of text.
 */
package org.chromium.arc.ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.server.arc.data_device.ArcDataDeviceProviderService;
import com.android.server.arc.data_device.IArcDataDeviceProviderService;

import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.mojom.CompositionSegment;
import org.chromium.arc.mojom.ImeHost;
import org.chromium.arc.mojom.KeyEventData;
import org.chromium.arc.mojom.Range;
import org.chromium.arc.mojom.Rect;
import org.chromium.mojo.system.MojoException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric runs each test on a fresh instance of a subclass, so every test gets its own data
 * device, recording host, service, activity and editor from setUpService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceFixture {
    /** The data-device stand-in, with a switch for the Uris that the editor's app already read. */
    static class DataDevice extends ArcDataDeviceProviderService {
        /**
         * Stays false until a test sets it, so isUriAccessedBy answers false for every Uri and
         * package; it ignores both arguments.
         */
        boolean mAccessed;

        @Override
        public boolean isUriAccessedBy(String uri, String packageName) {
            return mAccessed;
        }
    }

    /**
     * Host IME that records each call as one line of text in mCalls, while key events go to mKeys
     * instead, so a test can check calls and keys apart.
     */
    static class RecordingHost implements ImeHost {
        final List<String> mCalls = new ArrayList<>();
        final List<KeyEventData> mKeys = new ArrayList<>();
        /**
         * The answer handed to each sendKeyEvent callback; it starts false, so keys count as not
         * consumed until a test sets it.
         */
        boolean mConsumeKeys;

        /**
         * Writes the rectangle as two corners, for example left 1, top 2, right 3, bottom 4 gives
         * "[1,2][3,4]".
         */
        private static String str(Rect r) {
            return "[" + r.left + "," + r.top + "][" + r.right + "," + r.bottom + "]";
        }

        @Override
        public void onTextInputTypeChanged(int type, boolean learning, int flags) {
            mCalls.add("type " + type + " " + learning + " " + flags);
        }

        @Override
        public void onCursorRectChanged(Rect rect, int space) {
            mCalls.add("rect " + str(rect) + " " + space);
        }

        @Override
        public void onCursorRectChangedWithSurroundingText(Rect rect, Range textRange,
                String text, Range selection, int space) {
            // For example, rect [0,0][5,9], text "ab", range 0 to 2, selection 1 to 1 and space 0
            // record "text [0,0][5,9] ab 0..2 1..1 0".
            mCalls.add("text " + str(rect) + " " + text + " " + textRange.start + ".."
                    + textRange.end + " " + selection.start + ".." + selection.end + " " + space);
        }

        @Override
        public void onCancelComposition() {
            mCalls.add("cancel");
        }

        @Override
        public void showVirtualKeyboardIfEnabled() {
            mCalls.add("show");
        }

        @Override
        public void sendKeyEvent(KeyEventData data, SendKeyEventResponse callback) {
            mKeys.add(data);
            // The callback runs before sendKeyEvent returns, so the service gets the answer
            // synchronously.
            callback.call(mConsumeKeys);
        }

        /**
         * Records nothing, so neither this nor a connection error shows up in mCalls.
         */
        @Override
        public void close() {}

        @Override
        public void onConnectionError(MojoException e) {}
    }

    final DataDevice mDataDevice = new DataDevice();
    final RecordingHost mHost = new RecordingHost();
    ArcInputMethodService mService;
    Activity mActivity;
    EditText mEditor;
    EditorInfo mEditorInfo;

    @Before
    public void setUpService() {
        // Registered before the service is created, so a lookup of this service name by the
        // service, even while it starts, reaches mDataDevice.
        ShadowServiceManager.addBinderService("arc_data_device_provider_service",
                IArcDataDeviceProviderService.class, mDataDevice);
        mService = Robolectric.setupService(ArcInputMethodService.class);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mEditor = new EditText(mActivity);
        mActivity.setContentView(mEditor);
        // Runs the main-looper tasks queued while the service and activity started before the host
        // is handed in.
        idle();
        mService.initHost(mHost, 1);
    }

    static Range range(int start, int end) {
        Range range = new Range();
        range.start = start;
        range.end = end;
        return range;
    }

    /**
     * Copies the values as given, with no check that start is at most end.
     */
    static CompositionSegment segment(int start, int end, int style) {
        CompositionSegment segment = new CompositionSegment();
        segment.startOffset = start;
        segment.endOffset = end;
        segment.style = style;
        return segment;
    }

    /**
     * Runs every task queued on the main looper; tests call it after steps that post work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts input on the editor as the system does when it takes focus, then clears the calls. */
    InputConnection startInput(int inputType) {
        // Set before onCreateInputConnection so the EditorInfo it fills carries this input type.
        mEditor.setInputType(inputType);
        mEditorInfo = new EditorInfo();
        InputConnection connection = mEditor.onCreateInputConnection(mEditorInfo);
        // The system's input manager names the editor's app.
        mEditorInfo.packageName = mActivity.getPackageName();
        startInput(mService, connection, mEditorInfo);
        // Drops the calls the service made while starting input, so a test sees only what follows.
        mHost.mCalls.clear();
        return connection;
    }

    /** Starts input on the connection as the system does. */
    static void startInput(InputMethodService service, InputConnection connection,
            EditorInfo editorInfo) {
        // doStartInput is not public, so it is called by reflection; false marks a fresh start
        // rather than a restart.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, editorInfo),
                ClassParameter.from(boolean.class, false));
    }
}
