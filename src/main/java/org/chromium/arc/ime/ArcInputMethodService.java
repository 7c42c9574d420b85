/*
 * Relays editing between the focused Android editor and a host IME over the ARC bridge. Host
 * requests such as insertText, setCompositionText, setSelectionText, extendSelectionAndDelete and
 * setComposingRegion are applied to the current InputConnection. Editor lifecycle callbacks, key
 * events, selection changes and cursor anchor info flow back to the host through mImeHostWrapper.
 * Key events are offered to the host first and then fall back to default handling. Composition
 * state, the cached selection and the emphasized segment offsets are shared between host calls and
 * editor callbacks. The placeholder input view is resized on mUiHandler to match the region the
 * host keyboard occludes, and onBridgeReady is ignored outside the onCreate to onDestroy window.
 */
package org.chromium.arc.ime;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.CompositionSegment;
import org.chromium.arc.mojom.ImeHost;
import org.chromium.arc.mojom.ImeInstance;
import org.chromium.arc.mojom.Range;
import org.chromium.arc.mojom.Rect;
import org.chromium.mojo.system.MojoException;

/**
 * ARC Input Method Service.
 *
 * Forwards input events between Android editors and the host IME over the ARC bridge.
 * Input view updates requested by the host are posted to the UI thread via {@code mUiHandler}.
 */
public class ArcInputMethodService extends InputMethodService implements ArcService, ImeInstance {
    private static final String TAG = "ArcInputMethod";

    /**
     * Tag set on the view built by onCreateInputView.
     */
    private static final String TAG_PLACEHOLDER_INPUT_VIEW = "ArcInputMethod.placeholderInputView";

    /**
     * Background color for the composing text before the cursor, used only when no emphasized
     * segment exists.
     */
    @VisibleForTesting
    static final int COMPOSING_BEFORE_CURSOR_COLOR = 0x664DB6AC;

    /**
     * Background color for composition segments of style 1.
     */
    @VisibleForTesting
    static final int EMPHASIZED_SEGMENT_COLOR = 0xFFAECBFA;

    /**
     * Maximum number of characters read on each side of the cursor when building the surrounding
     * text sent to the host.
     */
    @VisibleForTesting
    static final int CURSOR_WINDOW_SIZE = 100;

    /**
     * Every notification to the host goes through this wrapper, and its isAvailable() result gates
     * key forwarding.
     */
    private final ImeHostWrapper mImeHostWrapper = new ImeHostWrapper();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service;
     * host-triggered view refreshes run there.
     */
    private final Handler mUiHandler = new Handler();

    /**
     * The view last passed to setInputView; refreshInputView resizes it and it stays null until
     * then.
     */
    private View mPlaceholderInputView;

    /**
     * Offsets within the composing text of the first emphasized segment; equal values mean there
     * is none. setCompositionText sets them to the whole text when no segment is emphasized, so
     * "abc" gives 0..3, while commit, confirm and restart reset both to 0.
     */
    private int mCurrentEmphasizedSegmentStartOffset = 0;
    private int mCurrentEmphasizedSegmentEndOffset = 0;

    /**
     * Written by onKeyboardAppearanceChanging on the caller's thread and read by refreshInputView
     * on the handler's thread, so access is under the instance lock.
     */
    @GuardedBy("this")
    private int mPlaceholderInputViewWidth = 0;

    @GuardedBy("this")
    private int mPlaceholderInputViewHeight = 0;

    /**
     * Starts true, so a bridge-ready callback that arrives before onCreate is ignored.
     */
    @GuardedBy("this")
    private boolean mDestroyed = true;

    /**
     * Shared with ImageCopyPasteCompatHandler; it is false for type codes 0 and 11 and whenever
     * input finishes.
     */
    private final AtomicBoolean mAcceptingTextInput = new AtomicBoolean(false);

    /**
     * Last shown state reported by the host, read by refreshInputView.
     */
    private final AtomicBoolean mIsVirtualKeyboardShown = new AtomicBoolean(false);

    /**
     * Set in onStartInput and used to choose the cursor rect type sent to the host.
     */
    private boolean mIsNotificationFocused = false;

    /**
     * Gets the service and the shared accepting flag, and sees key events before any other
     * handling.
     */
    private final ImageCopyPasteCompatHandler mImageCopyPasteCompatHandler =
            new ImageCopyPasteCompatHandler(this, mAcceptingTextInput);

    // A value indicating the time of previous invocation of onKeyDown().
    private long mLastOnKeyDownTime = 0L;

    // The current selection range of the editor, as reported by onUpdateSelection().
    private int mSelectionStart = 0;
    /**
     * Normalized so that mSelectionStart <= mSelectionEnd; extendSelectionAndDelete and the
     * surrounding-text fallback read these cached values.
     */
    private int mSelectionEnd = 0;
    /**
     * True while onUpdateSelection reports a candidates range; it lets DEL keys reach the host and
     * clearing it from true signals a cancelled composition.
     */
    private boolean mIsComposing = false;

    /**
     * Whether the editor reports cursor information through {@code #onUpdateCursorAnchorInfo()}.
     * If not, the cursor information is taken from {@code #onUpdateSelection()}.
     */
    private boolean mEditorSendsCursorAnchorInfo = false;

    /**
     * Maps an EditorInfo to the numeric type code sent to the host. A null editor gives 1 and the
     * app launcher gives 0. A class of TYPE_NULL gives 11 only when there is also no variation.
     * Codes 0 and 11 are the ones that mark the editor as not accepting text input. For example,
     * TYPE_CLASS_NUMBER with TYPE_NUMBER_VARIATION_PASSWORD returns 2, the same code as a text
     * password.
     */
    private static int getTextInputType(final EditorInfo editorInfo) {
        if (editorInfo == null) {
            return 1;
        }
        if ("org.chromium.arc.applauncher".equals(editorInfo.packageName)) {
            // App Launcher rejects any input connection.
            return 0;
        }

        final int inputType = editorInfo.inputType;
        int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if (inputClass == InputType.TYPE_NULL) {
            if (variation == 0) {
                return 11;
            }
            // A variation without a class is treated as text.
            inputClass = InputType.TYPE_CLASS_TEXT;
        }

        // Check if the required action for the connected editor is "Search".
        final int imeAction = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        // The search action changes the result only for text variations that are not URI, email or
        // password.
        final boolean isSearch = imeAction == EditorInfo.IME_ACTION_SEARCH;

        switch (inputClass) {
            case InputType.TYPE_CLASS_TEXT:
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        return 7;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        return 4;
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        return 2;
                    default:
                        return isSearch ? 3 : 1;
                }
            // Number passwords share code 2 with the text password variations; other numeric
            // variations give 5.
            case InputType.TYPE_CLASS_NUMBER:
                if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
                    return 2;
                }
                return 5;
            case InputType.TYPE_CLASS_PHONE:
                return 6;
            case InputType.TYPE_CLASS_DATETIME:
                switch (variation) {
                    case InputType.TYPE_DATETIME_VARIATION_DATE:
                        return 8;
                    case InputType.TYPE_DATETIME_VARIATION_TIME:
                        return 9;
                    default:
                        return 10;
                }
            // Unknown classes get the same code as plain text and a null editor.
            default:
                return 1;
        }
    }

    /**
     * Chooses exactly one capitalization code by priority: characters, then words, then sentences,
     * then 64 when no caps flag is set. For example, CAP_WORDS together with CAP_SENTENCES returns
     * 256. A null editor returns 0 rather than 64.
     */
    private static int getTextInputFlags(final EditorInfo editorInfo) {
        if (editorInfo == null) {
            return 0;
        }
        final int textCapsFlag =
                editorInfo.inputType & InputType.TYPE_MASK_FLAGS;

        if ((textCapsFlag & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
            return 128;
        } else if ((textCapsFlag & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0) {
            return 256;
        } else if ((textCapsFlag & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0) {
            return 512;
        } else {
            return 64;
        }
    }

    /**
     * True only for editors owned by the com.android.systemui package.
     */
    private static boolean isNotificationFocused(final EditorInfo editorInfo) {
        if (editorInfo == null) {
            return false;
        }
        return "com.android.systemui".equals(editorInfo.packageName);
    }

    @Override
    public void onCreate() {
        // Cleared under the lock before the bridge is requested, so the resulting onBridgeReady is
        // not dropped.
        synchronized (this) {
            mDestroyed = false;
        }
        Log.i(TAG, "Starting service... " + this);
        super.onCreate();
        requestArcBridgeProxyAsync();
        // Strips navigation-bar insets before the decor view applies them, so the input window is
        // laid out as if there were no navigation bar.
        getWindow().getWindow().getDecorView().setOnApplyWindowInsetsListener(
                (v, insets) -> v.onApplyWindowInsets(
                        new WindowInsets.Builder(insets)
                                .setInsets(WindowInsets.Type.navigationBars(), android.graphics.Insets.NONE)
                                .build()));
        mImageCopyPasteCompatHandler.onCreate();

        // Hide password characters while this service is running; onDestroy() shows them again.
        setShowPasswordSetting(false);
    }

    @Override
    public void onDestroy() {
        // Set first so that a bridge-ready callback arriving during teardown does nothing.
        synchronized (this) {
            mDestroyed = true;
        }
        Log.i(TAG, "Stopping service... " + this);
        mImageCopyPasteCompatHandler.onDestroy();
        // Restores the password-visibility setting that onCreate turned off, before the superclass
        // teardown.
        setShowPasswordSetting(true);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBridgeReady(final ArcBridgeHost bridgeHost) {
        // Only the destroyed check is done under the lock; the host registration below runs
        // outside it.
        synchronized (this) {
            if (mDestroyed) {
                return;
            }
        }

        Log.i(TAG, "Bridge ready. " + this);
        bridgeHost.onImeInstanceReady(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBridgeVersionMismatch(final int bridgeVersion) {
        Log.e(TAG, "ImeInstance not supported on host bridge version " + bridgeVersion);
    }

    /**
     * Called when the Mojo connection is closed. {@inheritDoc}
     */
    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
        // Closing the connection and a connection error are handled the same way, by closing the
        // wrapper.
        mImeHostWrapper.close();
    }

    @Override
    public void onConnectionError(final MojoException e) {
        Log.e(TAG, "Mojo connection error", e);
        mImeHostWrapper.close();
    }

    /**
     * Initialize our implementation of {@link ImeHost}.
     *
     * @param host The binder of the host IME implementation.
     * @param callback The callback that returns the settings of host IME.
     */
    @Override
    public void init(final ImeHost host, final InitResponse callback) {
        Log.i(TAG, "Host init. " + this);
        // Passes the host, this service and the callback on to the wrapper unchanged.
        mImeHostWrapper.init(host, this, callback);
    }

    /**
     * This method is only for test cases where Mojo is not used but a mock for ImeHost is supplied.
     */
    @VisibleForTesting
    void initHost(final ImeHost host, final int version) {
        // Uses a no-op callback in place of the Mojo response.
        mImeHostWrapper.initHost(host, version, () -> {});
    }

    /**
     * Calls {@link InputConnection#commitText} on the current input connection.
     *
     * @param text The string to be committed.
     * @param newCursorPosition The new cursor position.
     */
    @Override
    public void insertText(final String text, final int newCursorPosition) {
        // Without an input connection the text is dropped and the composition state is left
        // unchanged.
        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // Committed text ends the composition, so the emphasized range and composing flag are
        // cleared before committing.
        mCurrentEmphasizedSegmentStartOffset = 0;
        mCurrentEmphasizedSegmentEndOffset = 0;
        mIsComposing = false;

        inputConnection.commitText(text, newCursorPosition);
    }

    /**
     * Calls {@link InputConnection#finishComposingText} on the current input connection.
     */
    @Override
    public void confirmCompositionText() {
        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // Finishing the composition leaves nothing emphasized, which onStartInput and
        // computeEmphasizedSegmentBound depend on.
        mCurrentEmphasizedSegmentStartOffset = 0;
        mCurrentEmphasizedSegmentEndOffset = 0;
        mIsComposing = false;

        inputConnection.finishComposingText();
    }

    /**
     * Calls {@link InputConnection#setComposingText} with a new {@link CharSequence} object
     * composed from given arguments on the current input connection.
     *
     * @param segments segmentation information.
     * @param cursor the cursor position.
     */
    @Override
    public void setCompositionText(final String text, final CompositionSegment[] segments,
            final Range cursor) {
        // Style 0 adds an underline, style 2 a NullSpan, and style 1 a background plus an
        // underline; other styles add no span. All spans carry SPAN_COMPOSING. mIsComposing is not
        // set here, because onUpdateSelection sets it from the editor's candidates range.
        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        mCurrentEmphasizedSegmentStartOffset = 0;
        // With no emphasized segment, the whole text counts as emphasized for positioning the
        // cursor rect.
        mCurrentEmphasizedSegmentEndOffset = text.length();

        final SpannableStringBuilder composingText = new SpannableStringBuilder();
        composingText.append(text);

        boolean hasEmphasizedSegment = false;

        for (final CompositionSegment segment : segments) {
            switch (segment.style) {
                case 0:
                    composingText.setSpan(new UnderlineSpan(), segment.startOffset, segment.endOffset,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_COMPOSING);
                    break;
                case 2:
                    // Hidden segments are marked with a NullSpan.
                    composingText.setSpan(new NullSpan(), segment.startOffset, segment.endOffset,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_COMPOSING);
                    break;
                case 1:
                    composingText.setSpan(new BackgroundColorSpan(EMPHASIZED_SEGMENT_COLOR), segment.startOffset,
                            segment.endOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_COMPOSING);
                    // Only the first style-1 segment sets the offsets: with segments 0..2 and 2..4
                    // both emphasized, the offsets become 0..2.
                    if (!hasEmphasizedSegment) {
                        mCurrentEmphasizedSegmentStartOffset = segment.startOffset;
                        mCurrentEmphasizedSegmentEndOffset = segment.endOffset;
                        hasEmphasizedSegment = true;
                    }

                    // Emphasized segments are underlined as well.
                    composingText.setSpan(new UnderlineSpan(), segment.startOffset, segment.endOffset,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_COMPOSING);
                    break;
            }
        }

        // Without an emphasized segment, highlight the composing text before the cursor.
        if (!hasEmphasizedSegment && cursor != null && cursor.end > 0) {
            composingText.setSpan(new BackgroundColorSpan(COMPOSING_BEFORE_CURSOR_COLOR), 0,
                    cursor.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_COMPOSING);
        }

        // Position 1 places the editor cursor after the composing text; only a cursor that ends at
        // 0 gives 0, which places it before.
        inputConnection.setComposingText(composingText,
                cursor == null || cursor.end != 0 ? 1 : 0 /* newCursorPosition */);
    }

    @Override
    public void setSelectionText(final Range range) {
        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // The host's range is applied as given, with no clamping.
        inputConnection.setSelection(range.start, range.end);
    }

    /**
     * Notify the state of the virtual keyboard.
     *
     * The placeholder input view is resized to the occluded region and shown or hidden
     * accordingly on the UI thread.
     *
     * @param occludedRegion the region that keyboard occludes.
     * @param shown true if the virtual keyboard is shown, false if hidden.
     */
    @Override
    public void onKeyboardAppearanceChanging(final Rect occludedRegion, final boolean shown) {
        // For example, left 0, right 1200, top 500 and bottom 800 give a 1200x300 placeholder.
        final int width = occludedRegion.right - occludedRegion.left;
        final int height = occludedRegion.bottom - occludedRegion.top;

        synchronized (this) {
            mPlaceholderInputViewWidth = width;
            mPlaceholderInputViewHeight = height;
        }
        mIsVirtualKeyboardShown.set(shown);
        // Passwords are shown only while the host reports its keyboard as shown.
        setShowPasswordSetting(mIsVirtualKeyboardShown.get());

        // The view work is posted to mUiHandler rather than done on the calling thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshInputView();
            }
        });
    }

    /**
     * Updates the system setting for showing password characters. Password characters are
     * shown only while the virtual keyboard is shown.
     */
    private void setShowPasswordSetting(boolean shown) {
        // Without write-settings permission this only logs, and the setting keeps its previous
        // value.
        if (!Settings.System.canWrite(this)) {
            Log.e(TAG, "Failed to update Settings.System.TEXT_SHOW_PASSWORD because"
                    + " no permission granted.");
            return;
        }
        Settings.System.putInt(getContentResolver(),
                Settings.System.TEXT_SHOW_PASSWORD,
                shown ? 1 : 0);
    }

    /**
     * Collapses the current selection to its start and deletes the selected text together
     * with the given number of characters around it.
     *
     * @param before Number of Java BMP characters to delete before the selection.
     * @param after Number of Java BMP characters to delete after the selection.
     */
    @Override
    public void extendSelectionAndDelete(final long before, final long after) {
        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // Both counts must fit in an int because they are cast below; anything out of range,
        // including negatives, is logged and ignored.
        if (!(0 <= before && before <= Integer.MAX_VALUE &&
              0 <= after && after <= Integer.MAX_VALUE)) {
            Log.e(TAG, "Invalid cursor offset for extendSelectionAndDelete:"
                    + " before=" + before + " after=" + after);
            return;
        }

        // Uses the selection cached by onUpdateSelection, not a fresh query.
        final int selectionLength = mSelectionEnd - mSelectionStart;

        // The batch groups the cursor move and the deletion into one edit for the editor.
        inputConnection.beginBatchEdit();

        // Collapse the current selection so that |before| and |after| are relative to its start.
        inputConnection.setSelection(mSelectionStart, mSelectionStart);

        // The selected text is deleted as part of the after count. For example, with selection
        // 5..8, before 2 and after 1, the cursor moves to 5 and deletes 2 before and 1+3 after,
        // which removes characters 3..9.
        inputConnection.deleteSurroundingText((int)before, (int)after + selectionLength);

        inputConnection.endBatchEdit();
    }

    @Override
    public void setComposingRegion(final Range range) {
        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // Clearing the flag at once means a following DEL key is no longer forwarded to the host,
        // without waiting for onUpdateSelection.
        if (range.start == range.end) {
            // An empty region ends the composition.
            mIsComposing = false;
        }
        inputConnection.setComposingRegion(range.start, range.end);
    }

    /**
     * Check if the current editor may consume the key event.
     */
    private boolean imeMayConsumeKeyEvent(KeyEvent keyEvent) {
        // When text input is not accepted, or the host is unavailable, the key goes to default
        // handling.
        if (!mAcceptingTextInput.get()) return false;
        if (!mImeHostWrapper.isAvailable()) {
            Log.e(TAG, "Text input key event fired while mojo connection is not established.");
            return false;
        }

        // DEL reaches the host only during a composition; every other key is always offered.
        return mIsComposing || keyEvent.getKeyCode() != KeyEvent.KEYCODE_DEL;
    }

    /**
     * Send the key event to host IME and waits up to 300 ms for the result.
     */
    private boolean forwardKeyEventToHost(KeyEvent keyEvent) {
        // Blocks the calling thread until the host answers or 300 ms pass.
        final CompletableFuture<Boolean> future = new CompletableFuture<>();

        mImeHostWrapper.sendKeyEvent(keyEvent, result -> future.complete(result));

        try {
            return future.get(300, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.e(TAG, "Cannot get the result from the host IME"
                       + " within the time limit.");
        } catch (CancellationException e) {
            Log.e(TAG, "Task was cancelled.");
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Task failed due to an exception or an interruption");
        }
        // Timeout, cancellation, failure and interruption all report the key as not consumed, so
        // the caller falls back to default handling.
        return false;
    }

    /**
     * Called when a physical key is pressed. {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent keyEvent) {

        // Keys taken by the compat handler return false without reaching the host or the
        // superclass.
        if (mImageCopyPasteCompatHandler.onKeyDown(keyCode, keyEvent)) {
            // The event is handled by the image copy & paste compatibility handler.
            return false;
        }

        if (!imeMayConsumeKeyEvent(keyEvent)) {
            return super.onKeyDown(keyCode, keyEvent);
        }

        // Times are recorded only for keys that pass the forwarding check.
        long prevOnKeyDownTime = mLastOnKeyDownTime;
        mLastOnKeyDownTime = System.currentTimeMillis();

        // The host IME gets the first chance to consume the event.
        if (forwardKeyEventToHost(keyEvent)) {
            return true;
        }
        if (super.onKeyDown(keyCode, keyEvent)) {
            return true;
        }
        // Delay a non-modifier key that arrives very shortly after the previous one
        // before it is left to the default handling.
        if (mLastOnKeyDownTime - prevOnKeyDownTime < 20 && !KeyEvent.isModifierKey(keyCode)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        return false;
    }

    /**
     * Called when a physical key is released. {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Follows the same order as onKeyDown, without the timing step.
        if (mImageCopyPasteCompatHandler.onKeyUp(keyCode, keyEvent)) {
            // The event is handled by the image copy & paste compatibility handler.
            return false;
        }
        if (!imeMayConsumeKeyEvent(keyEvent)) {
            return super.onKeyUp(keyCode, keyEvent);
        }

        if (forwardKeyEventToHost(keyEvent)) {
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Called when an editor in the app starts an input connection, including each time the
     * focus moves from one editor to another.
     * {@inheritDoc}
     */
    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        final InputConnection inputConnection = getCurrentInputConnection();
        // With no connection the method returns before resetting any per-editor state.
        if (inputConnection == null) {
            return;
        }

        mIsComposing = false;
        mEditorSendsCursorAnchorInfo = false;
        mIsNotificationFocused = isNotificationFocused(editorInfo);
        // On restart, a pending composition is finished only when an emphasized range exists, and
        // the host is told the composition was cancelled in either case.
        if (restarting) {
            if (mCurrentEmphasizedSegmentStartOffset != mCurrentEmphasizedSegmentEndOffset) {
                inputConnection.finishComposingText();
            }

            mCurrentEmphasizedSegmentStartOffset = 0;
            mCurrentEmphasizedSegmentEndOffset = 0;
            mImeHostWrapper.onCancelComposition();
        }

        int textInputType = getTextInputType(editorInfo);
        // Derived from the same codes as getTextInputType: 0 and 11 mean no text input.
        mAcceptingTextInput.set(
                textInputType != 0 &&
                textInputType != 11);
        int inputFlags = getTextInputFlags(editorInfo);
        mImeHostWrapper.onTextInputTypeChanged(textInputType, isPersonalizedLearningAllowed(),
                inputFlags);
        // Cursor updates are requested only for text editors. If the editor refuses them, the host
        // gets an empty rect of type 1 in their place.
        if (mAcceptingTextInput.get() && !inputConnection.requestCursorUpdates(
                InputConnection.CURSOR_UPDATE_MONITOR | InputConnection.CURSOR_UPDATE_IMMEDIATE)) {
            // Send empty cursor coordinates to the host in case it cannot support cursor
            // monitoring.
            mImeHostWrapper.onCursorRectChanged(new RectF(), 1);
        }
        mImageCopyPasteCompatHandler.onStartInput();
    }

    /**
     * Called when view for the editor in the app is initialized, which means
     * the app wants to use IME service.
     * {@inheritDoc}
     */
    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        // Recomputes the type and flags after the superclass call and reports them again, because
        // the editor may differ from the one in onStartInput.
        super.onStartInputView(editorInfo, restarting);

        final int inputType = getTextInputType(editorInfo);
        final int inputFlags = getTextInputFlags(editorInfo);
        mImeHostWrapper.onTextInputTypeChanged(inputType, isPersonalizedLearningAllowed(),
                inputFlags);
        mAcceptingTextInput.set(
                inputType != 0 &&
                inputType != 11);
        // The host is notified before any keyboard-show request.
        mImeHostWrapper.showVirtualKeyboardIfEnabled();
    }

    /**
     * Called when view for the editor in the app is no longer needed.
     * {@inheritDoc}
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        // The host sees type 0 and flags 0 with learning disallowed before the superclass finishes
        // the view.
        mAcceptingTextInput.set(false);
        mImeHostWrapper.onTextInputTypeChanged(0,
                false /* isPersonalizedLearningAllowed */,
                0);
        super.onFinishInputView(finishingInput);
    }

    /**
     * Called when the current editor in the app no longer uses the IME.
     * {@inheritDoc}
     */
    @Override
    public void onFinishInput() {
        // Also resets the composition and anchor-info flags, so the next editor starts using
        // selection-based cursor reporting.
        mIsComposing = false;
        mEditorSendsCursorAnchorInfo = false;
        mAcceptingTextInput.set(false);
        mImeHostWrapper.onTextInputTypeChanged(0,
                false /* isPersonalizedLearningAllowed */,
                0);
        super.onFinishInput();
    }

    /**
     * Create an invisible placeholder view that serves as the input view.
     * {@inheritDoc}
     */
    @Override
    public View onCreateInputView() {
        // A plain View with no content; setInputView sets its size to 0x0 and refreshInputView
        // resizes it later.
        final View view = new View(this);
        view.setTag(TAG_PLACEHOLDER_INPUT_VIEW);
        return view;
    }

    /**
     * Called to set input view.
     * {@inheritDoc}
     */
    @Override
    public void setInputView(View view) {
        super.setInputView(view);
        // Starts at 0x0 so the view takes no space until the host reports its keyboard; if the
        // view has no layout params yet, nothing is resized.
        setViewGeometry(view, 0 /* width */, 0 /* height */);
        mPlaceholderInputView = view;
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Always false, so the input method never enters fullscreen mode.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onShowInputRequested(final int flags, final boolean configChange) {
        // Asks the host to show its keyboard, then lets the superclass's evaluation decide whether
        // the placeholder is shown.
        mImeHostWrapper.showVirtualKeyboardIfEnabled();
        return onEvaluateInputViewShown();
    }

    /**
     * Candidate views are ignored, so the superclass never receives one.
     */
    @Override
    public void setCandidatesView(View view) {
        // no-op.
    }

    /**
     * Called when the cursor/selection of the current editor is updated.
     * @param oldSelStart Previous location of the cursor start.
     * @param oldSelEnd Previous location of the cursor end.
     * @param newSelStart New location of the cursor start.
     * @param newSelEnd New location of the cursor end.
     * @param candidatesStart Location of the candidates start.
     * @param candidatesEnd Location of the candidates end.
     */
    @Override
    public void onUpdateSelection(final int oldSelStart, final int oldSelEnd,
            final int newSelStart, final int newSelEnd,
            final int candidatesStart, final int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);
        // Normalizes a reversed selection, so newSelStart 8 and newSelEnd 3 are cached as 3..8.
        mSelectionStart = Math.min(newSelStart, newSelEnd);
        mSelectionEnd = Math.max(newSelStart, newSelEnd);
        final boolean wasComposing = mIsComposing;
        // A candidates range of -1..-1, or an empty range, counts as not composing.
        boolean isComposing = candidatesStart >= 0 && candidatesStart < candidatesEnd;
        mIsComposing = isComposing;
        if (wasComposing && !isComposing) {
            // The composition has ended without our request, so notify the host IME.
            mImeHostWrapper.onCancelComposition();
        }
        // Only editors that have not sent cursor anchor info since input started get a rect from
        // here, and it is always empty.
        if (!mEditorSendsCursorAnchorInfo) {
            updateCursorRectWithSurroundingText(/*coordinates=*/ new RectF(),
                    mSelectionStart, mSelectionEnd);
        }
    }

    /**
     * Unions the character bounds of the emphasized range, shifted by the composing start. For
     * example, composing start 10 with offsets 1..3 uses characters 11 and 12. RectF.union
     * replaces an empty rect, so the first bound seeds the result. It returns null when there is
     * no composition, no emphasized range, or any missing bound.
     */
    private RectF computeEmphasizedSegmentBound(final CursorAnchorInfo cursorAnchorInfo) {
        final int composingTextStart = cursorAnchorInfo.getComposingTextStart();
        if (composingTextStart == -1) {
            // No composition.
            return null;
        }
        if (mCurrentEmphasizedSegmentStartOffset == mCurrentEmphasizedSegmentEndOffset) {
            return null;
        }

        final RectF result = new RectF();
        for (int i = mCurrentEmphasizedSegmentStartOffset;
             i < mCurrentEmphasizedSegmentEndOffset; ++i) {
            final int index = composingTextStart + i;
            final RectF bounds = cursorAnchorInfo.getCharacterBounds(index);
            if (bounds == null) {
              return null;
            }
            result.union(bounds);
        }

        // Only the horizontal edges are clamped to zero; top and bottom are kept as reported.
        result.left = Math.max(0.0f, result.left);
        result.right = Math.max(0.0f, result.right);
        return result;
    }

    @Override
    public void onUpdateCursorAnchorInfo(final CursorAnchorInfo cursorAnchorInfo) {
        // Once set, this stays true until the next onStartInput or onFinishInput, which stops
        // onUpdateSelection from reporting empty rects.
        mEditorSendsCursorAnchorInfo = true;

        RectF rect = computeEmphasizedSegmentBound(cursorAnchorInfo);
        if (rect == null) {
            // Falls back to a zero-width rect at the insertion marker.
            rect = new RectF(cursorAnchorInfo.getInsertionMarkerHorizontal(),
                             cursorAnchorInfo.getInsertionMarkerTop(),
                             cursorAnchorInfo.getInsertionMarkerHorizontal(),
                             cursorAnchorInfo.getInsertionMarkerBottom());
        }
        // The matrix maps the rect from the editor's local coordinates to screen coordinates.
        cursorAnchorInfo.getMatrix().mapRect(rect);
        updateCursorRectWithSurroundingText(rect,
                Math.min(cursorAnchorInfo.getSelectionStart(),
                         cursorAnchorInfo.getSelectionEnd()),
                Math.max(cursorAnchorInfo.getSelectionStart(),
                         cursorAnchorInfo.getSelectionEnd()));
    }

    /**
     * Sends the host the cursor rect, together with up to 100 characters on each side of the
     * cursor plus the selected text when those are consistent. For example, selection 150..153
     * with 100 characters before, "abc" selected and 40 characters after gives text of length 143,
     * a selection range of 150..153, and a surrounding range of 50..193. Otherwise it sends only
     * the rect.
     */
    private void updateCursorRectWithSurroundingText(RectF coordinates,
                                                     final int selectionStart,
                                                     final int selectionEnd) {
        // Notification editors use type 2; all other editors use type 1.
        final int cursorRectType =
                mIsNotificationFocused ? 2
                                       : 1;

        final InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            mImeHostWrapper.onCursorRectChanged(coordinates, cursorRectType);
            return;
        }

        final CharSequence beforeCursor =
                inputConnection.getTextBeforeCursor(CURSOR_WINDOW_SIZE, 0);
        final CharSequence afterCursor =
                inputConnection.getTextAfterCursor(CURSOR_WINDOW_SIZE, 0);
        final CharSequence selectedText = inputConnection.getSelectedText(0);
        // If the text around the cursor cannot be read, only the rect is sent.
        if (beforeCursor == null || afterCursor == null) {
            mImeHostWrapper.onCursorRectChanged(coordinates, cursorRectType);
            return;
        }

        final String surroundingText =
                new StringBuilder()
                .append(beforeCursor)
                .append(selectedText == null ? "" : selectedText)
                .append(afterCursor).toString();

        int start = selectionStart;
        int end = selectionEnd;

        // Without a known selection and selected text, place the cursor at the end of the
        // text before the cursor, or at the last known selection end if that is larger.
        if (start < 0 && end < 0 && TextUtils.isEmpty(selectedText)) {
            start = Math.max(beforeCursor.length(), mSelectionEnd);
            end = start;
        }

        // The selection must match the selected text; otherwise only the cursor rect is sent.
        int selectedTextLen = selectedText == null ? 0 : selectedText.length();
        // A selection whose length differs from the selected text, for instance from stale
        // offsets, gets a rect-only update.
        if (start < 0 || end - start != selectedTextLen) {
            mImeHostWrapper.onCursorRectChanged(coordinates, cursorRectType);
            return;
        }

        final android.util.Range<Integer> range = new android.util.Range<>(start, end);

        // Converts the absolute selection start into the absolute start of the surrounding text,
        // clamped at zero.
        start = Math.max(0, start - beforeCursor.length());
        final android.util.Range<Integer> surroundingRange =
                new android.util.Range<>(start, start + surroundingText.length());

        mImeHostWrapper.onCursorRectChangedWithSurroundingText(coordinates, surroundingRange,
                surroundingText, range, cursorRectType);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the placeholder size and visibility after the superclass handles the new
        // configuration.
        refreshInputView();
    }

    @VisibleForTesting
    void requestArcBridgeProxyAsync() {
        // Passes this service as the ArcService that receives the bridge callbacks.
        ArcBridgeSupport.getInstance().requestArcBridgeProxyAsync(getApplicationContext(),
                this /* ArcService */, 3);
    }

    private static void setViewGeometry(View view, int width, int height) {
        // This is a no-op for a null view or one without layout params; the params are reassigned
        // so the size change takes effect.
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    private void refreshInputView() {
        final int width;
        final int height;
        // Both dimensions are read in one locked snapshot so they come from the same host report.
        synchronized (this) {
            width = mPlaceholderInputViewWidth;
            height = mPlaceholderInputViewHeight;
        }

        if (mIsVirtualKeyboardShown.get()) {
            // Each dimension is at least 1 pixel while shown, so a reported height of 0 still
            // gives a 1-pixel view.
            final int w = Math.max(width, 1);
            final int h = Math.max(height, 1);
            setViewGeometry(mPlaceholderInputView, w, h);
            // A show request is made only when the view is not already shown; a hidden keyboard
            // always requests hiding.
            if (!isInputViewShown()) {
                requestShowSelf(InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            requestHideSelf(0);
        }
        updateInputViewShown();
    }

    private boolean isPersonalizedLearningAllowed() {
        // False without an editor; otherwise true unless the editor sets
        // IME_FLAG_NO_PERSONALIZED_LEARNING.
        final EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo == null) {
            return false;
        } else {
            return (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0;
        }
    }

    /**
     * A span that leaves the drawing unchanged; used to mark hidden composition segments.
     */
    private static class NullSpan extends CharacterStyle {
        /**
         * Leaves the paint unchanged, so the span only marks the range through its SPAN_COMPOSING
         * flag.
         */
        @Override
        public void updateDrawState(TextPaint tp) {}
    }
}
