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

/**
 * Forwards every InputConnection call to the remote IWLInputConnection. Any exception is swallowed
 * and turned into the method's failure value (null, 0 or false), so callers never see remote
 * errors.
 */
public class InputConnectionImpl implements InputConnection {

    private static final String TAG = "InputConnectionImpl";

    final IWLInputConnection m_conn;
    final IWLKeyboard m_keyboard;
    // Hold the interface revision supported by the remote input connection
    final int m_inputConnectionInterfaceRevision ;

    private int m_lastExtractedToken;

    public InputConnectionImpl (IWLInputConnection conn, IWLKeyboard keyboard) {
        m_conn = conn;
        m_keyboard = keyboard;
        // Queried once. If the remote call fails, the revision is -1, which selects the older call
        // variants.
        m_inputConnectionInterfaceRevision = requestInterfaceRevision();
    }

    @Override
    public CharSequence getTextBeforeCursor(int i, int i1) {
        try {
            // If the remote side returns null, toString() throws, and that is also caught and
            // turned into null.
            return m_conn.getTextBeforeCursor(i, i1).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CharSequence getTextAfterCursor(int i, int i1) {
        try {
            return m_conn.getTextAfterCursor(i, i1).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CharSequence getSelectedText(int i) {
        try {
            return m_conn.getSelectedText(i).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getCursorCapsMode(int i) {
        try {
            return m_conn.getCursorCapsMode(i);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest extractedTextRequest, int i) {
        ExtractedText extractedText = null;

        try {
            // Failures are ignored and leave extractedText null.
            extractedText = m_conn.getExtractedText(extractedTextRequest, i);
        } catch (Exception e) {}

        // The request token is stored even when the remote call failed. getLastExtractToken
        // returns it.
        m_lastExtractedToken = extractedTextRequest.token;
        return extractedText;

    }

    @Override
    public boolean deleteSurroundingText(int i, int i1) {
        boolean ret = false;

        try {
            ret = m_conn.deleteSurroundingText(i, i1);
        } catch (Exception e) {
            ret = false;
        }
        // Edits that can change the text ask the keyboard to refresh. setSelection and the batch
        // calls do not.
        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean setComposingText(CharSequence charSequence, int i) {
        boolean ret = false;

        try {
            WLCharSequenceParcelable parcelable = new WLCharSequenceParcelable(charSequence);
            // Revision 1 or later receives the parcelable, which carries more than plain text.
            // Older remotes get only the string, their result is not read, and false is returned.
            if(m_inputConnectionInterfaceRevision >= 1) {
                ret = m_conn.setComposingTextWithMetadata(parcelable, i);
            } else {
                m_conn.setComposingText(charSequence.toString(), i);
            }
        } catch (Exception e) {
            ret = false;
        }

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean setComposingRegion(int i, int i1) {
        boolean ret = false;

        try {
            ret = m_conn.setComposingRegion(i, i1);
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
    public boolean commitText(CharSequence charSequence, int i) {
        boolean ret = false;
        try {
            // toString() drops any spans on the committed text.
            ret = m_conn.commitText (charSequence.toString(), i);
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

    @Override
    public boolean setSelection(int i, int i1) {
        boolean ret = false;

        try {
            ret = m_conn.setSelection(i, i1);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean performEditorAction(int i) {
        boolean ret = false;
        try {
            ret = m_conn.performEditorAction(i);
        } catch (Exception e) {
            ret = false;
        }

        // The keyboard window is hidden after every editor action, even when the remote call
        // failed.
        m_keyboard.getKeyboard().hideWindow();

        return ret;
    }

    @Override
    public boolean performContextMenuAction(int i) {
        boolean ret = false;
        try {
            ret = m_conn.performContextMenuAction(i);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean beginBatchEdit() {
        boolean ret = false;
        try {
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

        m_keyboard.requestUpdateText();

        return ret;
    }

    @Override
    public boolean clearMetaKeyStates(int i) {
        boolean ret = false;
        try {
            ret = m_conn.clearMetaKeyStates(i);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean reportFullscreenMode(boolean b) {
        boolean ret = false;
        try {
            ret = m_conn.reportFullscreenMode(b);
        } catch (Exception e) {
            ret = false;
        }

        return ret;

    }

    @Override
    public boolean performPrivateCommand(String s, Bundle bundle) {
        boolean ret = false;
        try {
            ret = m_conn.performPrivateCommand(s, bundle);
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
     * Returns -1 when the remote call throws a RemoteException.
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
     * Token of the last getExtractedText request; 0 until the first one arrives.
     */
    public int getLastExtractToken() {
        return m_lastExtractedToken;
    }

}
