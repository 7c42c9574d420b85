/*
 * Checks the "type" entries the host gets for each editor, which carry a type code, a learning
 * flag and a flags value, and checks when the keyboard is shown. One test runs input from start to
 * finish. The other maps input classes, variations, an IME action and one package name to codes
 * through typeOf, which starts input on a fresh EditorInfo and returns the host's first entry
 * after clearing the log.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.junit.Test;

public class EditorStateTest extends ServiceFixture {
    @Test
    public void inputLifecycleReportsTypeLearningAndShowsKeyboard() {
        // The no-personalized-learning option turns the second field false, and CAP_WORDS gives
        // flags 256.
        mEditor.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mEditorInfo = new EditorInfo();
        startInput(mService, mEditor.onCreateInputConnection(mEditorInfo), mEditorInfo);
        mService.onStartInputView(mEditorInfo, false);
        mService.onFinishInputView(false);
        mService.onFinishInput();

        // Starting reports type 1 twice before the single "show", and finishing leaves type 0 with
        // learning false and flags 0.
        assertEquals(List.of("type 1 false 256", "type 1 false 256", "show", "type 0 false 0",
                "type 0 false 0"), mHost.mCalls);
    }

    /** Reports the type and flags that the host gets when input starts on the given editor. */
    private String typeOf(String packageName, int inputType, int imeOptions) {
        // A fresh EditorInfo keeps fields from an earlier case out of this one.
        EditorInfo editorInfo = new EditorInfo();
        editorInfo.packageName = packageName;
        editorInfo.inputType = inputType;
        editorInfo.imeOptions = imeOptions;
        // Clearing first makes index 0 the report from this start alone.
        mHost.mCalls.clear();
        mService.onStartInput(editorInfo, false);
        return mHost.mCalls.get(0);
    }

    private String typeOf(int inputType) {
        // Uses an ordinary package and no IME options, so only the input type decides the code.
        return typeOf("app", inputType, 0);
    }

    @Test
    public void typeCodesAndCapsFlags() {
        startInput(InputType.TYPE_CLASS_TEXT);
        mHost.mCalls.clear();
        // With no EditorInfo the host still gets type 1, but its flags drop from 64 to 0.
        mService.onStartInput(null, false);
        assertEquals("type 1 true 0", mHost.mCalls.get(0));
        // The launcher package gives type 0 even though its class is text.
        assertEquals("type 0 true 64", typeOf("org.chromium.arc.applauncher",
                InputType.TYPE_CLASS_TEXT, 0));
        // TYPE_NULL maps to 11, not to the 0 that ends input.
        assertEquals("type 11 true 64", typeOf(InputType.TYPE_NULL));
        // The URI variation gives 7 even with no class bit set.
        assertEquals("type 7 true 64", typeOf(InputType.TYPE_TEXT_VARIATION_URI));
        assertEquals("type 4 true 64", typeOf(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS));
        // All three text password variations, and the number password at 133, map to 2.
        for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD}) {
            assertEquals("type 2 true 64", typeOf(InputType.TYPE_CLASS_TEXT | variation));
        }
        assertEquals("type 2 true 64", typeOf(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        assertEquals("type 5 true 64", typeOf(InputType.TYPE_CLASS_NUMBER));
        // A search action turns plain text into 3, but the URI case below stays 7, so the
        // variation wins over the action.
        assertEquals("type 3 true 64", typeOf("app", InputType.TYPE_CLASS_TEXT,
                EditorInfo.IME_ACTION_SEARCH));
        assertEquals("type 7 true 64", typeOf("app", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_SEARCH));
        assertEquals("type 6 true 64", typeOf(InputType.TYPE_CLASS_PHONE));
        // Date gives 8 and time gives 9, while a datetime class with no variation gives 10.
        assertEquals("type 8 true 64", typeOf(InputType.TYPE_CLASS_DATETIME
                | InputType.TYPE_DATETIME_VARIATION_DATE));
        assertEquals("type 9 true 64", typeOf(InputType.TYPE_CLASS_DATETIME
                | InputType.TYPE_DATETIME_VARIATION_TIME));
        assertEquals("type 10 true 64", typeOf(InputType.TYPE_CLASS_DATETIME));

        // Characters beat words (128), words beat sentences (256) and sentences alone give 512,
        // whereas plain text reports 64.
        assertEquals("type 1 true 128", typeOf(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
        assertEquals("type 1 true 256", typeOf(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        assertEquals("type 1 true 512", typeOf(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
    }
}
