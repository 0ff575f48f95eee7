/*
 * One user account of a service: its identity, display name and image, login state, and log-in and
 * log-out actions.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IAccountInfo
{
    public String getServiceID();
    public String getServiceName();
    public String getUserName();
    public boolean isLoggedIn();
    public void logIn();
    public void logOut();
    public Integer getImageResourceID();
    public String getImageURL();
}
