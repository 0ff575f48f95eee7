/*
 * Contract for an on-screen keyboard backed by an input method service: initialise it with the
 * service, show it against an editor's input connection, hide it, query it, and terminate it.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

public interface IWLKeyboard {
    int OFFSCREEN_POS = 10000;

    boolean init(WLServiceImpl service);
    void terminate();

    InputMethodService getKeyboard();

    void showKeyboard(InputConnection ic, EditorInfo info);
    void hideKeyboard();

    boolean isKeyboardShown();

    void requestUpdateText ();
}
