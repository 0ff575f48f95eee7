/*
 * Adapts Android's InputConnection onto a remote IWLInputConnection. Each call is forwarded, and
 * any exception is swallowed and turned into a neutral result: null, 0 or false. After most
 * text-changing calls it asks the keyboard to refresh its text, and an editor action hides the
 * keyboard window. The remote interface revision is fetched once at construction and chooses
 * between two ways of sending composing text. It also records the token of the last extracted-text
 * request for callers to read back.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblink.service.interfaces.WLCharSequenceParcelable;

public class InputConnectionImpl implements InputConnection {

    private static final String TAG = "InputConnectionImpl";

    /**
     * Remote editor that every call is forwarded to.
     */
    final IWLInputConnection m_conn;
    /**
     * Told to refresh its text after edits, and its window is hidden after editor actions.
     */
    final IWLKeyboard m_keyboard;
    // Hold the interface revision supported by the remote input connection
    final int m_inputConnectionInterfaceRevision ;

    /**
     * Token of the latest getExtractedText request, stored even when the remote call failed.
     */
    private int m_lastExtractedToken;

    public InputConnectionImpl (IWLInputConnection conn, IWLKeyboard keyboard) {
        m_conn = conn;
        m_keyboard = keyboard;
        // This makes a remote call during construction, so m_conn must already be usable.
        m_inputConnectionInterfaceRevision = requestInterfaceRevision();
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        try {
            // If the remote returns null, toString throws and the catch turns that into a null
            // result.
            return m_conn.getTextBeforeCursor(n, flags).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        try {
            return m_conn.getTextAfterCursor(n, flags).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        try {
            return m_conn.getSelectedText(flags).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        try {
            // On failure, 0 reports that no caps modes apply.
            return m_conn.getCursorCapsMode(reqModes);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        ExtractedText extractedText = null;

        try {
            extractedText = m_conn.getExtractedText(request, flags);
        } catch (Exception e) {}

        // This is read outside the try, so request must not be null.
        m_lastExtractedToken = request.token;
        return extractedText;

    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        boolean ret = false;

        try {
            ret = m_conn.deleteSurroundingText(beforeLength, afterLength);
        } catch (Exception e) {
            ret = false;
        }
        // The refresh is requested even when the remote call failed.
        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean ret = false;

        try {
            // The wrapper is built on both paths, but only the newer revision sends it.
            WLCharSequenceParcelable parcelable = new WLCharSequenceParcelable(text);
            // Revision 1 or higher sends the wrapper and uses its result. Revision 0 or -1 sends
            // plain text, and because that result is not read, false is returned.
            if(m_inputConnectionInterfaceRevision >= 1) {
                ret = m_conn.setComposingTextWithMetadata(parcelable, newCursorPosition);
            } else {
                m_conn.setComposingText(text.toString(), newCursorPosition);
            }
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        boolean ret = false;

        try {
            ret = m_conn.setComposingRegion(start, end);
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean finishComposingText() {
        boolean ret = false;
        try {
            ret = m_conn.finishComposingText();
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean ret = false;
        try {
            // Only the characters are sent; toString drops any spans on text.
            ret = m_conn.commitText (text.toString(), newCursorPosition);
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean commitCompletion(CompletionInfo completionInfo) {
        boolean ret = false;
        try {
            ret = m_conn.commitCompletion (completionInfo);
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        boolean ret = false;
        try {
            ret = m_conn.commitCorrection (correctionInfo);
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    /**
     * No text refresh is requested here, unlike the editing calls.
     */
    @Override
    public boolean setSelection(int start, int end) {
        boolean ret = false;

        try {
            ret = m_conn.setSelection(start, end);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        boolean ret = false;
        try {
            ret = m_conn.performEditorAction(editorAction);
        } catch (Exception e) {
            ret = false;
        }

        // The keyboard window is hidden whatever the action returned, so getKeyboard must not
        // return null.
        m_keyboard.getKeyboard().hideWindow();

        return ret;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        boolean ret = false;
        try {
            ret = m_conn.performContextMenuAction(id);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean beginBatchEdit() {
        boolean ret = false;
        try {
            // Each begin and end is forwarded on its own; matching the pairs is left to the
            // caller.
            ret = m_conn.beginBatchEdit();
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean endBatchEdit() {
        boolean ret = false;
        try {
            ret = m_conn.endBatchEdit();
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent keyEvent) {
        boolean ret = false;
        try {

            ret = m_conn.sendKeyEvent(keyEvent);
        } catch (Exception e) {
            ret = false;
        }

        // Key events can change the text, so they also trigger a refresh.
        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        boolean ret = false;
        try {
            ret = m_conn.clearMetaKeyStates(states);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        boolean ret = false;
        try {
            ret = m_conn.reportFullscreenMode(enabled);
        } catch (Exception e) {
            ret = false;
        }

        return ret;

    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        boolean ret = false;
        try {
            ret = m_conn.performPrivateCommand(action, data);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        boolean ret = false;
        try {
            ret = m_conn.requestCursorUpdates(cursorUpdateMode);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public void closeConnection() {

    }

    @Override
    public boolean commitContent(@NonNull InputContentInfo inputContentInfo, int flags, @Nullable Bundle opts) {

        return false;
    }

    /**
     * Returns the remote revision, or -1 only on RemoteException; other exceptions propagate to
     * the caller.
     */
    public int requestInterfaceRevision() {
        try{
            return m_conn.getInterfaceRevision();
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "Error sending getInterfaceRevision", e);
            return -1;
        }
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return false;
    }

    /**
     * Returns the token stored by the last getExtractedText call, or 0 before any call.
     */
    public int getLastExtractToken() {
        return m_lastExtractedToken;
    }

}
