/*
 * Checks that ImeHostWrapper holds state reported before a host connects and replays it in a fixed
 * order once initHost runs. It keeps only the latest type, cursor report and keyboard request, and
 * it drops cancels and key events that arrive with no host. connect passes a callback that logs
 * "initialized", which places the replay after that callback.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.RectF;
import android.util.Range;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.ime.ServiceFixture.RecordingHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImeHostWrapperTest {
    private final ImeHostWrapper mWrapper = new ImeHostWrapper();
    private final RecordingHost mHost = new RecordingHost();

    private void connect() {
        mWrapper.initHost(mHost, 1, () -> mHost.mCalls.add("initialized"));
    }

    @Test
    public void latestStateIsReplayedOnConnect() {
        // Only the later of the two type changes is replayed, and the surrounding-text report
        // replaces the plain rect.
        mWrapper.onTextInputTypeChanged(5, false, 64);
        mWrapper.onTextInputTypeChanged(1, true, 512);
        mWrapper.showVirtualKeyboardIfEnabled();
        mWrapper.onCursorRectChanged(new RectF(1, 2, 3, 4), 1);
        mWrapper.onCursorRectChangedWithSurroundingText(new RectF(10.2f, 5.7f, 20.1f, 15f),
                new Range<>(0, 3), "abc", new Range<>(1, 2), 2);
        connect();
        // The replay order is type, text, show, whatever order the calls were made in, and the
        // rect rounds outward, so 10.2 becomes 10, 5.7 becomes 5 and 20.1 becomes 21.
        assertEquals(List.of("initialized", "type 1 true 512",
                "text [10,5][21,15] abc 0..3 1..2 2", "show"), mHost.mCalls);
    }

    @Test
    public void aRectAloneIsReplayedAlone() {
        mWrapper.onCursorRectChanged(new RectF(1, 2, 3, 4), 1);
        connect();
        assertEquals(List.of("initialized", "rect [1,2][3,4] 1"), mHost.mCalls);
    }

    @Test
    public void anUpdateFromAnotherThreadWhileConnectingFollowsTheReplay() throws Exception {
        mWrapper.onTextInputTypeChanged(1, true, 64);
        // The other thread changes the type while the init callback runs, and its update must come
        // after the replayed type 1.
        Thread other = new Thread(() -> mWrapper.onTextInputTypeChanged(2, true, 64));
        mWrapper.initHost(mHost, 1, () -> {
            other.start();
            try {
                // The wait is capped at 100 ms so that the callback still returns if the other
                // thread's update waits for initHost to finish, and the join at 503 then waits for
                // it.
                other.join(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        other.join();
        assertEquals(List.of("type 1 true 64", "type 2 true 64"), mHost.mCalls);
    }

    @Test
    public void endOfInputCancelsThePendingKeyboardRequest() {
        mWrapper.showVirtualKeyboardIfEnabled();
        // Type 0 clears the pending show, and the type 0 itself is not replayed.
        mWrapper.onTextInputTypeChanged(0, false, 0);
        connect();
        assertEquals(List.of("initialized"), mHost.mCalls);
    }

    @Test
    public void cancelAndKeysWithoutHostAreDropped() {
        List<Boolean> results = new ArrayList<>();
        mWrapper.onCancelComposition();
        // With no host, sendKeyEvent returns false and never calls the result callback.
        assertFalse(mWrapper.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A),
                results::add));
        connect();
        assertEquals(List.of("initialized"), mHost.mCalls);
        assertEquals(0, mHost.mKeys.size() + results.size());
    }

    @Test
    public void closeStartsAFreshBuffer() {
        connect();
        // After close, a second close also discards the type and show buffered since, so
        // reconnecting replays nothing.
        mWrapper.close();
        mWrapper.onTextInputTypeChanged(1, true, 64);
        mWrapper.showVirtualKeyboardIfEnabled();
        mWrapper.close();
        mHost.mCalls.clear();
        connect();
        assertEquals(List.of("initialized"), mHost.mCalls);
    }
}
