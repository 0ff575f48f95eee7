/*
 * Carries out keyboard-switching requests by delegating to the WLKeyboardManager singleton:
 * cycling to the next keyboard, switching to one by id, listing the choices, hiding, and picking a
 * default. The service is held only to supply a Context.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.content.Context;

import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.solrelio.wl_abstract_keyboard_ime.IKeyboardSwitcher;

import java.util.LinkedList;
import java.util.List;

public class KeyboardSwitcher implements IKeyboardSwitcher
{
    private WLServiceImpl m_service;

    public KeyboardSwitcher (WLServiceImpl service) {
        m_service = service;
    }

    @Override
    public void switchToNextKeyboard() {
        final String[] ids = WLKeyboardManager.getInstance().getRegisteredKeyboardIDs();
        final String currKeyboard = WLKeyboardManager.getInstance().getCurrentKeyboard();
        String nextKeyboard = null;

        for(int i = 0; i < ids.length; ++i) {
            if(ids[i].equals (currKeyboard)) {
                nextKeyboard = (i == ids.length - 1) ? ids[0] : ids[i + 1];
                break;
            }
        }

        WLKeyboardManager.getInstance().setCurrentKeyboard(nextKeyboard);
    }

    @Override
    public Context getContext() {
        if (m_service != null)
            return m_service.getContext();
        else
            return null;
    }

    @Override
    public void switchToKeyboard(String id) {
        WLKeyboardManager.getInstance().setCurrentKeyboard(id);
        WLKeyboardManager.getInstance().showKeyboardCurrent();
    }

    @Override
    public List<KeyboardInfo> getAvailableKeyboards() {
        String[] ids = WLKeyboardManager.getInstance().getRegisteredKeyboardIDs();
        List<KeyboardInfo> keyboards = new LinkedList<>();
        for(String id : ids) {
            // The entry "defaultID" is left out of the offered list.
            if(!"defaultID".equals(id)) {
                keyboards.add(new KeyboardInfo(
                        WLKeyboardManager.getInstance().getKeyboardName(id), id
                ));
            }
        }

        return keyboards;
    }

    @Override
    public void hideKeyboard () {
        WLKeyboardManager.getInstance().hideKeyboard();
    }

    @Override
    public String getDefaultKeyboardID() {
        List<KeyboardInfo> keyboards = getAvailableKeyboards();
        String defKbdID = null;
        if(keyboards != null ) {
                for (KeyboardInfo key : keyboards) {
                    if (key.m_displayName != null && !key.m_displayName.toLowerCase().contains ("client")) {
                        defKbdID = key.m_id;
                        break;
                    }
                }
        }
        return defKbdID;
    }
}
