package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.chromium.mojo.system.MojoException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ServiceConnectionTest extends ServiceFixture {
    private static boolean logged(String tag, String message) {
        // Matches a whole log message under the given tag, not a part of it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    /** Creates a service without idling the main looper, so the bridge is not ready yet. */
    private static ArcInputMethodService createService() {
        ArcInputMethodService service =
                Robolectric.buildService(ArcInputMethodService.class).get();
        service.onCreate();
        return service;
    }

    @Test
    public void bridgeHandsServiceToHostWhichGetsBufferedState() {
        ArcInputMethodService service = createService();
        mEditor.setInputType(InputType.TYPE_CLASS_TEXT);
        EditorInfo editorInfo = new EditorInfo();
        startInput(service, mEditor.onCreateInputConnection(editorInfo), editorInfo);
        String type = "onTextInputTypeChanged type=1 personalizedLearning=true flags=64";
        assertFalse(logged("ArcBridgeStandIn", type));

        idle();
        assertTrue(logged("ArcInputMethod", "Bridge ready. " + service));
        assertTrue(logged("ArcInputMethod", "Host init. " + service));
        assertTrue(logged("ArcBridgeStandIn", type));
    }

    @Test
    public void bridgeReadyAfterDestroyIsIgnored() {
        ArcInputMethodService service = createService();
        // Destroyed before the looper runs, so the later bridge-ready step logs nothing.
        service.onDestroy();
        idle();
        assertFalse(logged("ArcInputMethod", "Bridge ready. " + service));
    }

    @Test
    public void closeAndConnectionErrorDropTheHostUntilTheNextInit() {
        startInput(InputType.TYPE_CLASS_TEXT);
        RecordingHost next = new RecordingHost();
        // After close, the show from onStartInputView is held for the next host rather than sent
        // to the old one.
        mService.close();
        mService.onStartInputView(mEditorInfo, false);
        mService.initHost(next, 1);
        mService.onConnectionError(new MojoException("gone"));
        mService.onFinishInputView(false);

        assertTrue(mHost.mCalls.isEmpty());
        // The new host gets the held type and show, and after the connection error the end of the
        // input view reaches neither host.
        assertEquals(List.of("type 1 true 64", "show"), next.mCalls);
    }
}
