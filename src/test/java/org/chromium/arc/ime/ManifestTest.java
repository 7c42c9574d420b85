/*
 * Checks the app manifest through Robolectric's package manager. It requires exactly one receiver
 * that answers the keyboard-layouts query, whose metadata names an "English (US)" layout with raw
 * content "type OVERLAY". It also requires exactly one input-method service guarded by
 * BIND_INPUT_METHOD.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.view.inputmethod.InputMethodInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void receiverNamesTheKeyboardLayouts() throws Exception {
        List<ResolveInfo> resolved = mContext.getPackageManager().queryBroadcastReceivers(
                new Intent("android.hardware.input.action.QUERY_KEYBOARD_LAYOUTS"),
                PackageManager.GET_META_DATA);
        assertEquals(1, resolved.size());
        assertEquals(KeyboardLayoutReceiver.class.getName(), resolved.get(0).activityInfo.name);
        XmlResourceParser parser = resolved.get(0).activityInfo.loadXmlMetaData(
                mContext.getPackageManager(), "android.hardware.input.metadata.KEYBOARD_LAYOUTS");
        // Skips past the document start to the root element.
        while (parser.next() != XmlResourceParser.START_TAG) {}
        assertEquals("keyboard-layouts", parser.getName());
        // Moves to the root's first child, the layout entry whose label and layout resource are
        // read.
        parser.nextTag();
        String android = "http://schemas.android.com/apk/res/android";
        assertEquals("English (US)", parser.getAttributeValue(android, "label"));
        // Falls back to 0 when the attribute is missing, and opening resource 0 then fails the
        // test.
        int layout = parser.getAttributeResourceValue(android, "keyboardLayout", 0);
        try (InputStream in = mContext.getResources().openRawResource(layout)) {
            assertEquals("type OVERLAY", new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void serviceIsAnInputMethod() throws Exception {
        List<ResolveInfo> resolved = mContext.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
        assertEquals(1, resolved.size());
        assertEquals("android.permission.BIND_INPUT_METHOD", resolved.get(0).serviceInfo.permission);
        // Reads the android.view.im meta-data as the system does, and fails without it.
        assertEquals(ArcInputMethodService.class.getName(),
                new InputMethodInfo(mContext, resolved.get(0)).getServiceName());
    }
}
