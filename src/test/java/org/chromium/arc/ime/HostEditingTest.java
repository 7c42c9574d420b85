/*
 * Checks that edits the host makes through the service land in the editor: committed text,
 * composition text with its styling spans and cursor, the composing region, the selection, and
 * deletion around the selection. Each test starts text input first. spans() turns the editor's
 * composing spans into sorted strings, so assertions compare a fixed order whatever order the
 * spans were attached in.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.InputType;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.view.inputmethod.BaseInputConnection;

import java.util.Arrays;

import org.chromium.arc.mojom.CompositionSegment;
import org.junit.Before;
import org.junit.Test;

public class HostEditingTest extends ServiceFixture {
    @Before
    public void startTextInput() {
        startInput(InputType.TYPE_CLASS_TEXT);
    }

    /** Each composing span as "class start..end", with the colour of a background span. */
    private String[] spans() {
        Editable text = mEditor.getText();
        // Only CharacterStyle spans flagged SPAN_COMPOSING are kept, and a background span's
        // colour is appended in hex so the two highlight colours can be told apart.
        return Arrays.stream(text.getSpans(0, text.length(), CharacterStyle.class))
                .filter(s -> (text.getSpanFlags(s) & Editable.SPAN_COMPOSING) != 0)
                .map(s -> s.getClass().getSimpleName()
                        + (s instanceof BackgroundColorSpan
                                ? Integer.toHexString(((BackgroundColorSpan) s).getBackgroundColor())
                                : "")
                        + " " + text.getSpanStart(s) + ".." + text.getSpanEnd(s))
                .sorted().toArray(String[]::new);
    }

    @Test
    public void hostCommitsText() {
        mService.insertText("hello", 1);
        mService.setCompositionText(" world", new CompositionSegment[0], range(6, 6));
        // Confirming commits " world" after "hello", and the -1 below shows that no composing span
        // is left.
        mService.confirmCompositionText();

        assertEquals("hello world", mEditor.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(mEditor.getText()));
    }

    @Test
    public void hostComposesText() {
        // With these segments, 0..2 and 2..4 get underlines, 2..4 also gets the emphasized
        // background, 4..5 gets a NullSpan and 5..6 gets no span, while range(6, 6) puts the
        // cursor at the end.
        mService.setCompositionText("abcdef", new CompositionSegment[] {
                segment(0, 2, 0), segment(2, 4, 1), segment(4, 5, 2), segment(5, 6, 3)},
                range(6, 6));
        assertEquals("abcdef", mEditor.getText().toString());
        assertEquals(6, mEditor.getSelectionStart());
        assertArrayEquals(new String[] {"BackgroundColorSpan" + Integer.toHexString(
                ArcInputMethodService.EMPHASIZED_SEGMENT_COLOR) + " 2..4", "NullSpan 4..5",
                "UnderlineSpan 0..2", "UnderlineSpan 2..4"}, spans());

        // Moves the composing span onto 1..3 of the text already there.
        mService.setComposingRegion(range(1, 3));
        Editable text = mEditor.getText();
        assertEquals(1, BaseInputConnection.getComposingSpanStart(text));
        assertEquals(3, BaseInputConnection.getComposingSpanEnd(text));
    }

    @Test
    public void withoutEmphasisTheTextBeforeTheCursorIsHighlighted() {
        // With no segments and the cursor at 2, the text before the cursor (0..2) gets the
        // before-cursor background.
        mService.setCompositionText("abc", new CompositionSegment[0], range(2, 2));
        assertArrayEquals(new String[] {"BackgroundColorSpan" + Integer.toHexString(
                ArcInputMethodService.COMPOSING_BEFORE_CURSOR_COLOR) + " 0..2"}, spans());

        // With the cursor at 0 there is nothing before it, so no composing style span remains.
        mService.setCompositionText("abc", new CompositionSegment[0], range(0, 0));
        assertArrayEquals(new String[0], spans());
        assertEquals(0, mEditor.getSelectionStart());
    }

    @Test
    public void hostEditsTheSelection() {
        mService.insertText("0123456789", 1);
        mService.setSelectionText(range(5, 8));
        assertEquals(5, mEditor.getSelectionStart());
        assertEquals(8, mEditor.getSelectionEnd());

        // The 5..8 selection is reported to the service before the deletion is made around it.
        mService.onUpdateSelection(10, 10, 5, 8, -1, -1);
        // Deleting 2 chars before ("34"), the selected "567" and 1 char after ("8") from
        // "0123456789" leaves "0129".
        mService.extendSelectionAndDelete(2, 1);
        assertEquals("0129", mEditor.getText().toString());
    }

    @Test
    public void extendSelectionAndDeleteIgnoresCountsOutOfRange() {
        mService.insertText("0123", 1);
        mService.onUpdateSelection(0, 0, 4, 4, -1, -1);
        // A negative before count and an after count past Integer.MAX_VALUE both leave "0123"
        // unchanged.
        mService.extendSelectionAndDelete(-1, 0);
        mService.extendSelectionAndDelete(1, Integer.MAX_VALUE + 1L);
        assertEquals("0123", mEditor.getText().toString());
    }
}
