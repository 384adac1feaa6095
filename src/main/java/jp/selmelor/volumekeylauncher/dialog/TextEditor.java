/*
 * Edits text and moves the cursor in a text field through AccessibilityNodeInfo actions, and reads
 * and writes the clipboard. The line operations find the current line by scanning the text for
 * newlines around the node's selection, then either set the selection or replace the whole text
 * with ACTION_SET_TEXT. The clipboard helpers serve COPY, CUT, PASTE and the line-copy actions.
 * performEditAction reads the node's content description as its text, whereas selectAll and the
 * move helpers read getText.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;

public final class TextEditor {
    public static String getClipboardText() {
        final ClipboardManager cm = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is read; an empty string comes back when there is no clip, no
        // item, or an item without text.
        return cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() > 0
                && cm.getPrimaryClip().getItemAt(0).getText() != null ?
                cm.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    @SuppressLint("InlinedApi")
    public static void clearText(AccessibilityNodeInfo node) {

        Bundle arguments = new Bundle();
        // Replaces the field's whole content with an empty string.
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "");
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The primary clip is replaced, not added to, and its label comes from Base64Codec.
        ClipData clip = ClipData.newPlainText(Base64Codec.decodeBase64("dGV4dF9kYXRh"), text);
        cm.setPrimaryClip(clip);
    }

    /**
     * Returns true after handling any action listed in the switch and false for any other; the
     * results of performAction are not checked.
     */
    @SuppressLint("InlinedApi")
    public static boolean performEditAction(AccessibilityNodeInfo node, Catalog.InputAction action) {
        Bundle arguments = new Bundle();
        // The text acted on is the content description, with null treated as empty, so CURSOR_END,
        // CUT, COPY, PASTE and the line actions all work on that string.
        String text = (node.getContentDescription() == null) ? "" : node.getContentDescription().toString();

        switch (action) {
            case CURSOR_START:
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, 0);
                node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
                return true;
            case CURSOR_END:
                // Places the cursor after the last character of that text, for example at 5 for
                // "hello".
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, text.length());
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, text.length());
                node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
                return true;
            case DELETE:
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "");
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                return true;
            case DELETE_LINE:
            case COPY_LINE:
            case CUT_LINE:
                // copyStart -1 means nothing goes to the clipboard. newText null means the node is
                // left unchanged, as for COPY_LINE.
                int charpos = 0, copyStart = -1;
                int searchFrom = 0;
                String newText = "";
                if (action == Catalog.InputAction.COPY_LINE || action == Catalog.InputAction.CUT_LINE) {
                    copyStart = 0;
                    // copying a line leaves the text untouched
                    if (action == Catalog.InputAction.COPY_LINE)
                        newText = null;
                }
                else if (action == Catalog.InputAction.DELETE_LINE) {
                    newText = "";
                    copyStart = -1;
                }
                // Scans newlines from the start. searchFrom only advances by one, so the same newline
                // can be found again until the scan passes it. Example: "ab\ncd\nef" with the
                // cursor at 4 gives prefix "ab\n", copies "cd", and sets the text to "ab\n\nef".
                while ((charpos = text.indexOf("\n", searchFrom)) != -1) {
                    // A newline before the selection start moves the line start just past it,
                    // which sets both the kept prefix and the copy start.
                    if (charpos < node.getTextSelectionStart()) {
                        if (newText != null)
                            newText = text.substring(0, charpos + 1);
                        if (copyStart != -1)
                            copyStart = charpos + 1;
                    }
                    // Newlines inside the selection are skipped, and the first newline at or after
                    // the selection end closes the line, keeping the text from that newline on.
                    if (charpos < node.getTextSelectionEnd()) {
                        searchFrom++;
                        continue;
                    }
                    else {
                        if (newText != null)
                            newText = newText + text.substring(charpos, text.length());

                        if (copyStart != -1)
                            copyToClipboard(text.substring(copyStart, charpos));
                        break;
                    }
                }
                // Without a newline after the selection the line runs to the end of the text.
                if (charpos == -1 && copyStart != -1)
                    copyToClipboard(text.substring(copyStart));
                // With no newline after the selection, newText is only the prefix, so DELETE_LINE
                // and CUT_LINE on the last line drop everything after the previous newline.
                // COPY_LINE stops here without touching the node.
                if (newText == null)
                    return true;

                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, newText);
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                return true;
            case CUT:
                copyToClipboard(text);
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "");
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                return true;
            case COPY:
                copyToClipboard(text);
                return true;
            case PASTE:
                // Clipboard text is appended after the existing text, not inserted at the cursor.
                // Example: "ab" with "cd" on the clipboard becomes "abcd".
                String paste = text + getClipboardText();
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, paste);
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                return true;
        }
        return false;
    }

    /**
     * Selects the whole text when full is true. Otherwise, with a bare cursor, it selects the
     * cursor's line without its newlines; with a range already selected it returns false and does
     * nothing. Example: "ab\ncd\nef" with the cursor at 4 selects 3 to 5, which is "cd".
     */
    public static boolean selectAll(AccessibilityNodeInfo node, boolean full) {
        int charpos = 0;
        int searchFrom = 0;

        Bundle arguments = new Bundle();
        String text = (node.getText() == null) ? "" : node.getText().toString();
        if (!full)
            if(node.getTextSelectionStart() == node.getTextSelectionEnd()) {
                int locstart = 0, locend = text.length();

                // searchFrom advances by one, so a newline before the cursor is found again until
                // the scan moves past it, which leaves the result unchanged.
                while ((charpos = text.indexOf("\n", searchFrom)) != -1) {
                    if (charpos < node.getTextSelectionStart())
                        locstart = charpos + 1;
                    if (charpos < node.getTextSelectionEnd()) {
                        searchFrom++;
                        continue;
                    }
                    else {
                        locend = charpos;
                        break;
                    }
                }
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, locstart);
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, locend);
            }
            else
                return false;
        else {
            arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
            arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, text.length());
        }
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
        return true;
    }

    /**
     * Moves the cursor to the start of its line, taken as the last newline whose next position
     * lies strictly before the cursor. A cursor already at a line start therefore goes to the
     * previous line's start: in "ab\ncd\nef" cursor 4 goes to 3, and cursor 6 also goes to 3. With
     * no newline before the cursor it goes to 0.
     */
    public static void moveToLineStart(AccessibilityNodeInfo node) {
        int charpos = 0;
        int searchFrom = 0;

        Bundle arguments = new Bundle();
        int locstart = 0;
        // The text is read without a null check, so the node must have text.
        while ((charpos = node.getText().toString().indexOf("\n", searchFrom)) != -1) {
            if (charpos + 1 < node.getTextSelectionStart())
                locstart = charpos + 1;
            else
                break;
            searchFrom++;
        }
        arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, locstart);
        arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, locstart);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
    }

    /**
     * Moves the cursor to the first newline strictly after the selection end, or to the end of the
     * text when there is none. Example: in "ab\ncd" cursor 1 goes to 2, while cursor 2, just
     * before the newline, goes to 5.
     */
    public static void moveToLineEnd(AccessibilityNodeInfo node) {
        int charpos = 0;

        Bundle arguments = new Bundle();
        int locend = node.getText().toString().length();
        while ((charpos = node.getText().toString().indexOf("\n", charpos)) != -1) {
            if (charpos > node.getTextSelectionEnd()) {
                locend = charpos;
                break;
            }
            charpos += 1;
        }

        arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, locend);
        arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, locend);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
    }
}
