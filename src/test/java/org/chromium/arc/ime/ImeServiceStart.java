/*
 * Starts the input method service as the system does, with the bridge and data-device stand-ins,
 * and as the host IME inserts the text of -Dtext into a focused editor. Not a test: run it with
 *   mvn -q test -Dtest=ImeServiceStart -Dtext=hello
 */
package org.chromium.arc.ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.server.arc.data_device.ArcDataDeviceProviderService;
import com.android.server.arc.data_device.IArcDataDeviceProviderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ImeServiceStart {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ShadowServiceManager.addBinderService("arc_data_device_provider_service",
                IArcDataDeviceProviderService.class, new ArcDataDeviceProviderService());
        ArcInputMethodService service = Robolectric.setupService(ArcInputMethodService.class);
        shadowOf(Looper.getMainLooper()).idle();

        // The editor takes focus: the system starts input on its connection.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText editor = new EditText(activity);
        activity.setContentView(editor);
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = editor.onCreateInputConnection(editorInfo);
        editorInfo.packageName = activity.getPackageName();
        ServiceFixture.startInput(service, connection, editorInfo);

        service.insertText(System.getProperty("text", "hello"), 1);
        // The system hands the editor's new selection to the service.
        service.onUpdateSelection(0, 0, editor.getSelectionStart(), editor.getSelectionEnd(),
                -1, -1);
        System.out.println("Editor text: " + editor.getText());
        service.onDestroy();
    }
}
