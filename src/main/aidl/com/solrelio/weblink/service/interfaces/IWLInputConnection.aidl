package com.solrelio.weblink.service.interfaces;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import com.solrelio.weblink.service.interfaces.WLCharSequenceParcelable;

/** The app's edited text field, driven by the keyboard drawn for the head unit. */
interface IWLInputConnection {
	CharSequence getTextBeforeCursor(int length, int flags);
	CharSequence getTextAfterCursor(int length, int flags);
	CharSequence getSelectedText(int flags);
	int getCursorCapsMode(int reqModes);
	ExtractedText getExtractedText(in ExtractedTextRequest request, int flags);

	boolean setComposingTextWithMetadata(in WLCharSequenceParcelable text, int newCursorPosition);
	boolean setComposingText(String text, int newCursorPosition);
	boolean setComposingRegion(int start, int end);
	boolean finishComposingText();
	boolean commitText(String text, int newCursorPosition);
	boolean commitCompletion(in CompletionInfo text);
	boolean commitCorrection(in CorrectionInfo correctionInfo);

	boolean deleteSurroundingText(int beforeLength, int afterLength);
	boolean setSelection(int start, int end);
	boolean performEditorAction(int editorAction);
	boolean performContextMenuAction(int id);
	boolean beginBatchEdit();
	boolean endBatchEdit();
	boolean sendKeyEvent(in KeyEvent event);
	boolean clearMetaKeyStates(int states);
	boolean reportFullscreenMode(boolean enabled);
	boolean performPrivateCommand(String action, in Bundle data);
	boolean requestCursorUpdates(int cursorUpdateMode);

	int getInterfaceRevision();
}
