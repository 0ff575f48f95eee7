/*
 * Keeps a flat list of accounts gathered from registered account providers, adding each provider's
 * accounts when it is added and removing them when it is removed. init must run before any other
 * method, because it creates both lists.
 */
package com.solrelio.wlhostlib;

import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.plugininterfaceslib.interfaces.IUserAccountProvider;

import java.util.ArrayList;
import java.util.List;

public class WLUserAccountManager
{
	private ArrayList<IAccountInfo> m_accounts;
	private ArrayList<IUserAccountProvider> m_providers;

	void init()
	{
		m_accounts = new ArrayList<IAccountInfo>();
		m_providers = new ArrayList<IUserAccountProvider>();
	}
	
	void terminate()
	{
		m_accounts.clear();
		m_providers.clear();
	}
	
	/**
	 * Adding a provider again first removes the accounts it lists now, then appends it and its
	 * current accounts, so an unchanged provider does not leave duplicate accounts.
	 */
	synchronized void addAccountProvider(IUserAccountProvider provider)
	{
		if (m_providers.contains(provider))
		{
			removeAccountProvider(provider);
		}
		
		m_providers.add(provider);
		List<IAccountInfo> providerAccounts = provider.getSupportedAccounts();
		if (providerAccounts != null)
		{
			for (IAccountInfo account : providerAccounts) 
			{
				m_accounts.add(account);
			}
		}
	}
	
	/**
	 * Removes one occurrence of each account the provider lists at call time; nothing is removed
	 * for a provider that is not registered.
	 */
	synchronized void removeAccountProvider(IUserAccountProvider provider)
	{
		List<IAccountInfo> providerAccounts = provider.getSupportedAccounts();
		if (m_providers.remove(provider))
		{
			if (providerAccounts != null)
			{
				for (IAccountInfo account : providerAccounts) 
				{
					m_accounts.remove(account);
				}
			}
		}
	}
	
	synchronized public List<IAccountInfo> getAvailableAccounts()
	{
		// Returns a copy, so callers can iterate it while providers are added or removed.
		return new ArrayList<IAccountInfo>(m_accounts);
	}
}
