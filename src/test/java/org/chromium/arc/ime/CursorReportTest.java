/*
 * Checks what the service reports to the host about cursor, selection and composition by driving
 * selection and cursor-anchor updates and comparing the host's call log as strings. Each "text"
 * entry carries a rect, the surrounding text, its range, the selection and a trailing number,
 * while a "rect" entry carries only the rect and that number.
 */
package org.chromium.arc.ime;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.text.InputType;
import android.view.inputmethod.CursorAnchorInfo;

import java.util.List;

import org.chromium.arc.mojom.CompositionSegment;
import org.junit.Before;
import org.junit.Test;

public class CursorReportTest extends ServiceFixture {
    @Before
    public void startTextInput() {
        startInput(InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void selectionReachesHostWithSurroundingText() {
        // With 150 'a's, "sel" and 40 'z's, the text is 193 chars long and "sel" sits at 150..153.
        String before = "a".repeat(150);
        String after = "z".repeat(40);
        mService.insertText(before + "sel" + after, 1);
        mEditor.setSelection(150, 153);
        // Cleared so that only the report from the next update is compared.
        mHost.mCalls.clear();
        // The new selection is passed reversed (153, 150) but reported as 150..153, and the
        // surrounding text starts 100 chars before the selection, at 50, and runs to the end at
        // 193.
        mService.onUpdateSelection(193, 193, 153, 150, -1, -1);
        assertEquals(List.of("text [0,0][0,0] " + "a".repeat(100) + "sel" + after
                + " 50..193 150..153 1"), mHost.mCalls);
    }

    @Test
    public void selectionNotMatchingTheSelectedTextSendsTheRectAlone() {
        mService.insertText("hello", 1);
        mHost.mCalls.clear();
        // No setSelection is made here, so the reported 1..3 does not match the editor's selected
        // text and the host gets the rect alone.
        mService.onUpdateSelection(5, 5, 1, 3, -1, -1);
        assertEquals(List.of("rect [0,0][0,0] 1"), mHost.mCalls);
    }

    @Test
    public void compositionEndingByItselfCancelsItAtTheHost() {
        mService.insertText("abc", 1);
        mService.onUpdateSelection(0, 0, 3, 3, 0, 3);
        // The composing range goes from 0..3 to -1 with no call from the host, so "cancel" lands
        // between the two text reports.
        mService.onUpdateSelection(3, 3, 3, 3, -1, -1);
        assertEquals(List.of("text [0,0][0,0] abc 0..3 3..3 1", "cancel",
                "text [0,0][0,0] abc 0..3 3..3 1"), mHost.mCalls);
    }

    @Test
    public void anchorInfoSendsEmphasizedBoundsThroughTheMatrix() {
        mService.setCompositionText("abcd", new CompositionSegment[] {segment(1, 3, 1)},
                range(4, 4));
        Matrix matrix = new Matrix();
        matrix.setTranslate(100, 200);
        CursorAnchorInfo info = new CursorAnchorInfo.Builder()
                .setSelectionRange(4, 4)
                .setComposingText(0, "abcd")
                .addCharacterBounds(1, 10.5f, 5, 20, 15, CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION)
                .addCharacterBounds(2, 20, 5, 30.5f, 15, CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION)
                .setInsertionMarkerLocation(40, 5, 15, 15, CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION)
                .setMatrix(matrix)
                .build();
        mHost.mCalls.clear();
        // Chars 1 and 2 span x 10.5..30.5 and y 5..15, which the translation moves to 110.5..130.5
        // by 205..215 and rounds outward to [110,205][131,215].
        mService.onUpdateCursorAnchorInfo(info);
        mService.confirmCompositionText();
        mService.onUpdateCursorAnchorInfo(info);

        assertEquals(List.of("text [110,205][131,215] abcd 0..4 4..4 1",
                "text [140,205][140,215] abcd 0..4 4..4 1"), mHost.mCalls);
    }
}
