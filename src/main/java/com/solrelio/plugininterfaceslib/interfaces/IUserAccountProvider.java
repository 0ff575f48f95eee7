/*
 * Lists the accounts it supports, each described by an IAccountInfo.
 */
package com.solrelio.plugininterfaceslib.interfaces;

import java.util.List;

public interface IUserAccountProvider
{
    public List<IAccountInfo> getSupportedAccounts();
}
