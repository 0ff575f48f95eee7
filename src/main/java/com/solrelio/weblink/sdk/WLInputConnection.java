/*
 * Each IWLInputConnection method passes a lambda over its InputConnection method to call, which
 * runs it on the handler's looper thread and returns its answer, or a fixed fallback on failure or
 * timeout. The fallback is null for text queries, 0 for the caps mode and false for every edit or
 * action. The connection and handler are fixed in the constructor and shared by all calls. Styled
 * composing text arrives as a WLCharSequenceParcelable and is unwrapped before setComposingText.
 * getInterfaceRevision answers without touching the connection.
 */
package com.solrelio.weblink.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblink.service.interfaces.WLCharSequenceParcelable;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's text field as the service's keyboard sees it: each call from the service is run on
 * the field's thread against its InputConnection, and its answer is sent back.
 */
final class WLInputConnection extends IWLInputConnection.Stub {
    private static final String TAG = "WLInputConnection";
    /** Revision 1 takes styled composing text (setComposingTextWithMetadata). */
    private static final int INTERFACE_REVISION = 1;
    /**
     * The longest a service call blocks. A timed-out FutureTask is not cancelled, so the posted
     * work still runs later on the handler thread.
     */
    private static final long CALL_TIMEOUT_MS = 2000;

    /**
     * Only touched from inside the callables, so every use happens on m_handler's thread.
     */
    private final InputConnection m_connection;
    /**
     * Its looper decides which thread the connection is used on.
     */
    private final Handler m_handler;

    WLInputConnection(InputConnection connection, Handler handler) {
        m_connection = connection;
        m_handler = handler;
    }

    /**
     * Runs call on the handler's thread and waits for its result; fallback when it fails or does
     * not answer in time.
     */
    private <T> T call(Callable<T> call, T fallback) {
        try {
            // When already on that looper, the call runs inline; posting and then waiting would
            // block the very thread that must run the task, so every call would wait the full
            // timeout and return the fallback.
            if (Looper.myLooper() == m_handler.getLooper()) {
                return call.call();
            }
            FutureTask<T> task = new FutureTask<T>(call);
            // The result of post is ignored: if the looper has quit, the task never runs and get
            // waits the full 2000 ms before returning the fallback.
            m_handler.post(task);
            return task.get(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            MCSLogger.log(TAG, "input connection call failed", e);
            return fallback;
        }
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        return call(() -> m_connection.getTextBeforeCursor(length, flags), null);
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        return call(() -> m_connection.getTextAfterCursor(length, flags), null);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return call(() -> m_connection.getSelectedText(flags), null);
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        // A caps mode of 0 requests no capitalisation, so a failed call changes no shift state.
        return call(() -> m_connection.getCursorCapsMode(reqModes), 0);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return call(() -> m_connection.getExtractedText(request, flags), null);
    }

    @Override
    public boolean setComposingTextWithMetadata(WLCharSequenceParcelable text, int newCursorPosition) {
        // getCharSequence keeps the text's spans, unlike the String overload below. A null text
        // throws inside the callable and ends up as false.
        return call(() -> m_connection.setComposingText(text.getCharSequence(), newCursorPosition), false);
    }

    @Override
    public boolean setComposingText(String text, int newCursorPosition) {
        return call(() -> m_connection.setComposingText(text, newCursorPosition), false);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return call(() -> m_connection.setComposingRegion(start, end), false);
    }

    @Override
    public boolean finishComposingText() {
        return call(() -> m_connection.finishComposingText(), false);
    }

    @Override
    public boolean commitText(String text, int newCursorPosition) {
        return call(() -> m_connection.commitText(text, newCursorPosition), false);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return call(() -> m_connection.commitCompletion(text), false);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return call(() -> m_connection.commitCorrection(correctionInfo), false);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return call(() -> m_connection.deleteSurroundingText(beforeLength, afterLength), false);
    }

    @Override
    public boolean setSelection(int start, int end) {
        return call(() -> m_connection.setSelection(start, end), false);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return call(() -> m_connection.performEditorAction(editorAction), false);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return call(() -> m_connection.performContextMenuAction(id), false);
    }

    @Override
    public boolean beginBatchEdit() {
        return call(() -> m_connection.beginBatchEdit(), false);
    }

    @Override
    public boolean endBatchEdit() {
        return call(() -> m_connection.endBatchEdit(), false);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return call(() -> m_connection.sendKeyEvent(event), false);
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return call(() -> m_connection.clearMetaKeyStates(states), false);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return call(() -> m_connection.reportFullscreenMode(enabled), false);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return call(() -> m_connection.performPrivateCommand(action, data), false);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return call(() -> m_connection.requestCursorUpdates(cursorUpdateMode), false);
    }

    @Override
    public int getInterfaceRevision() {
        // A constant: the service can check the revision even when the field's thread is busy.
        return INTERFACE_REVISION;
    }
}
