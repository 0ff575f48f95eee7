package com.solrelio.weblink.core.clientactions;

/**
 * The actions a client action request asks for. ClientActionRequestCommand stores the action
 * code as a short.
 */
public enum ERequestAction {
    RA_LaunchPhoneApp(1),
    RA_CanLaunchPhoneApp(2),
    RA_LaunchClientApp(3),
    RA_CanLaunchClientApp(4),
    RA_ChangeWebLinkState(5),
    RA_CanChangeWebLinkState(6);

    private final int m_action;

    private ERequestAction(int action) {
        m_action = action;
    }

    public int getAction() {
        return m_action;
    }
}
