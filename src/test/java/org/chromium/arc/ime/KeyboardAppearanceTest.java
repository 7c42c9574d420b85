/*
 * Checks that the region of the host keyboard sizes the service's input view and switches the
 * system show-password setting. appearance reports a region 1200 wide with the given top and
 * bottom, then idles so that the update is applied.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.chromium.arc.mojom.Rect;
import org.junit.Test;

public class KeyboardAppearanceTest extends ServiceFixture {
    private int showPassword() {
        // The default of -1 tells an unset setting apart from 0 and 1.
        return Settings.System.getInt(mService.getContentResolver(),
                Settings.System.TEXT_SHOW_PASSWORD, -1);
    }

    private static String size(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params.width + "x" + params.height;
    }

    private void appearance(int top, int bottom, boolean shown) {
        Rect region = new Rect();
        region.right = 1200;
        region.top = top;
        region.bottom = bottom;
        mService.onKeyboardAppearanceChanging(region, shown);
        idle();
    }

    @Test
    public void hostKeyboardSizesThePlaceholderAndPasswordSetting() {
        assertEquals(0, showPassword());
        View view = mService.onCreateInputView();
        mService.setInputView(view);
        assertEquals("0x0", size(view));

        // A shown region from 500 to 800 sizes the view to 1200x300 and turns the setting on.
        appearance(500, 800, true);
        assertEquals("1200x300", size(view));
        assertEquals(1, showPassword());

        // A view created later takes the last size once the configuration changes.
        View next = mService.onCreateInputView();
        mService.setInputView(next);
        mService.onConfigurationChanged(new Configuration());
        assertEquals("1200x300", size(next));

        // A shown region of zero height gives a height of 1, and hiding keeps that size but turns
        // the setting off.
        appearance(500, 500, true);
        assertEquals("1200x1", size(next));
        appearance(0, 0, false);
        assertEquals("1200x1", size(next));
        assertEquals(0, showPassword());

        // Destroying the service turns the setting back on.
        mService.onDestroy();
        assertEquals(1, showPassword());
    }
}
