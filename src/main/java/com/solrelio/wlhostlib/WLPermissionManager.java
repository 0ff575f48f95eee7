/*
 * Keeps a process-wide registry of required and optional permissions keyed by request code. Each
 * entry is either a basic permission name, checked through the UI handler, or a permission granted
 * by launching an intent, checked by a predicate. requestRequiredPermissions queues every required
 * entry not yet granted and asks for the head of the queue. The host later passes each answer to
 * onPermissionResult, which drops the matching queue entry, asks for the next one and forwards the
 * answer to registered receivers. Nothing is prompted until setPermissionUIHandler has been
 * called. A nested Binder stub exposes the same operations to remote callers through
 * getImplementation.
 */
package com.solrelio.wlhostlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IPermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WLPermissionManager 
{
	public static final String TAG = "WLPermissionManager";

	/**
	 * Created eagerly; the private constructor keeps every caller on this one instance.
	 */
	static private WLPermissionManager s_Instance = new WLPermissionManager();
	static public WLPermissionManager getInstance() { return s_Instance; }
	private WLPermissionManager()
	{
		
	}
	
	/**
	 * Host-side bridge that answers basic checks and shows prompts; the manager shows nothing
	 * itself, so while no handler is set, requests do nothing and basic checks return false.
	 */
	public interface IPermissionUIHandler 
	{
		boolean checkBasicPermission(String permission);
		void requestBasicPermission(String permission, Integer nRequestCode);
		void requestBasicPermissions(List<String> permissions, List<Integer> requestCodes);
		void requestBasicPermissionWithExplanation(String permission, int requestCode, boolean isCancelable, boolean canBeDismissed);
		boolean shouldShowExplanationForBasicPermission(String permission); 
		void requestExtPermission(Intent permissionIntent, Integer nRequestCode, boolean isCancelable, boolean canBeDismissed);
	}
	
	/**
	 * Gets each permission answer after the queue has moved on; returning true stops delivery to
	 * the remaining receivers.
	 */
	public interface IPermissionResultReceiver 
	{
		boolean onPermissionResult(int requestCode, int resultCode, Intent data);
	}

	private IPermissionUIHandler m_uiHandler;
	
	/**
	 * Entry for a permission known by name; its two flags reach the UI only when
	 * onPermissionResult re-requests it with an explanation.
	 */
	private class BasicPermission
	{
		String permission;
		boolean isCancelable;
		boolean canBeDismissed;
	}
	
	/**
	 * Entry for a permission granted by starting the intent; the predicate reports whether it is
	 * already granted, since the intent itself carries no status.
	 */
	private class ExtPermission
	{
		Intent intent;
		IPredicate checkPermission;
		boolean isCancelable;
		boolean canBeDismissed;
	}
	
	/**
	 * Values are BasicPermission or ExtPermission; registering again under the same request code
	 * replaces the earlier entry of either kind.
	 */
	private Map<Integer, Object> m_requiredPermissions = new HashMap<Integer, Object>();
	private Map<Integer, Object> m_optionalPermissions = new HashMap<Integer, Object>();
	/**
	 * Ordered queue of ungranted required entries for the current batch; the head is the prompt
	 * being shown and is removed only when its answer arrives.
	 */
	private List<Pair<Integer, Object>> m_pendingRequests = new ArrayList<Pair<Integer, Object>>();
	/**
	 * A set, so a receiver registered twice is kept once and the order in which receivers are
	 * asked is unspecified.
	 */
	private Set<IPermissionResultReceiver> m_receivers = new HashSet<WLPermissionManager.IPermissionResultReceiver>();
	
	public interface IPredicate
	{
		boolean test(Context context);
	}
	
	public void setPermissionUIHandler(IPermissionUIHandler handler)
	{
		m_uiHandler = handler;
	}
	
	public void addRequiredPermission(String permission, int requestCode)
	{
		addRequiredPermission(permission, requestCode, true, true);
	}
	
	public synchronized void addRequiredPermission(String permission, int requestCode, boolean isCancelable, boolean canBeDismissed)
	{
		BasicPermission param = new BasicPermission();
		param.permission = permission;
		param.isCancelable = isCancelable;
		param.canBeDismissed = canBeDismissed;
		m_requiredPermissions.put(requestCode, param);
	}
	
	public void addRequiredPermission(Intent intent, int requestCode, IPredicate checkPermission)
	{
		addRequiredPermission(intent, requestCode, checkPermission, true, true);
	}

	public synchronized void addRequiredPermission(Intent intent, int requestCode, IPredicate checkPermission, boolean isCancelable, boolean canBeDismissed)
	{
		ExtPermission param = new ExtPermission();
		param.intent = intent;
		param.checkPermission = checkPermission;
		param.isCancelable = isCancelable;
		param.canBeDismissed = canBeDismissed;
		m_requiredPermissions.put(requestCode, param);
	}

	public void addOptionalPermission(String permission, int requestCode)
	{
		addOptionalPermission(permission, requestCode, true, true);
	}
	
	public void addOptionalPermission(String permission, int requestCode, boolean isCancelable, boolean canBeDismissed)
	{
		BasicPermission param = new BasicPermission();
		param.permission = permission;
		param.isCancelable = isCancelable;
		param.canBeDismissed = canBeDismissed;
		m_optionalPermissions.put(requestCode, param);
	}

	public void addOptionalPermission(Intent intent, int requestCode, IPredicate checkPermission)
	{
		addOptionalPermission(intent, requestCode, checkPermission, true, true);
	}

	public void addOptionalPermission(Intent intent, int requestCode, IPredicate checkPermission, boolean isCancelable, boolean canBeDismissed)
	{
		ExtPermission param = new ExtPermission();
		param.intent = intent;
		param.checkPermission = checkPermission;
		param.isCancelable = isCancelable;
		param.canBeDismissed = canBeDismissed;
		m_optionalPermissions.put(requestCode, param);
	}
	
	/**
	 * Required entries are searched first, so a name registered in both maps yields the required
	 * code; -1 means neither map has it.
	 */
	public int getPermissionRequestCode(String permission)
	{
		int result = getRequiredPermissionRequestCode(permission);
		if (result < 0)
		{
			result = getOptionalPermissionRequestCode(permission);
		}
		
		return result;
	}
	
	/**
	 * Basic entries match on the permission name and extended entries on the intent action, so an
	 * action string can be looked up like a permission name. Map order is unspecified, so if
	 * several codes share a name, any one of them may be returned.
	 */
	public int getRequiredPermissionRequestCode(String permission)
	{
		int result = -1;
		
		for (Entry<Integer, Object> entry : m_requiredPermissions.entrySet())
		{
			if ((entry.getValue() instanceof BasicPermission))
			{
				if (((BasicPermission)(entry.getValue())).permission.equals(permission))
				{
					result = entry.getKey();
					break;
				}
			}
			else if ((entry.getValue() instanceof ExtPermission))
			{
				if (((ExtPermission)(entry.getValue())).intent.getAction().equals(permission))
				{
					result = entry.getKey();
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Same matching as the required lookup, applied to the optional map; -1 when nothing matches.
	 */
	public int getOptionalPermissionRequestCode(String permission)
	{
		int result = -1;
		
		for (Entry<Integer, Object> entry : m_optionalPermissions.entrySet())
		{
			if ((entry.getValue() instanceof BasicPermission))
			{
				if (((BasicPermission)(entry.getValue())).permission.equals(permission))
				{
					result = entry.getKey();
					break;
				}
			}
			else if ((entry.getValue() instanceof ExtPermission))
			{
				if (((ExtPermission)(entry.getValue())).intent.getAction().equals(permission))
				{
					result = entry.getKey();
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Starts one batch of required prompts. It returns at once when no UI handler is set or while
	 * an earlier batch still has queued entries, so two batches never interleave.
	 */
	public void requestRequiredPermissions()
	{
		if (m_uiHandler == null || !m_pendingRequests.isEmpty())
		{
			return;
		}
		
		List<Integer> requestCodes;
		synchronized (this) 
		{
			requestCodes = new ArrayList<Integer>(m_requiredPermissions.keySet());
		}
		
		// Sorting fixes the prompt order regardless of HashMap order: ascending codes within each
		// kind.
		Collections.sort(requestCodes);
		
		List<Integer> basicPermissionCodes = new ArrayList<Integer>();
		List<Integer> extPermissionCodes = new ArrayList<Integer>();
		
		synchronized (this) 
		{
			for (Integer requestCode:requestCodes) 
			{
				Object param = m_requiredPermissions.get(requestCode);
				if (param instanceof BasicPermission)
				{
					BasicPermission basicPermission = (BasicPermission)param;
					// Entries already granted are filtered out here and never reach the queue.
					if (!m_uiHandler.checkBasicPermission(basicPermission.permission))
					{
						basicPermissionCodes.add(requestCode);
					}
				}
				else if (param instanceof ExtPermission)
				{
					ExtPermission extPermission = (ExtPermission)param;
					if (!extPermission.checkPermission.test(WEBLINK.getInstance().getContext()))
					{
						extPermissionCodes.add(requestCode);
					}
				}
			}
		}
		
		// Example: code 3 basic and ungranted, code 1 extended and ungranted, code 2 basic and
		// granted gives the queue [1, 3], so the prompt for code 1 is shown first.
		synchronized (this) 
		{
			// Extended permissions are queued ahead of the basic ones
			for (Integer requestCode:extPermissionCodes) 
			{
				m_pendingRequests.add(new Pair<Integer, Object>(requestCode, m_requiredPermissions.get(requestCode)));
			}

			for (Integer requestCode:basicPermissionCodes) 
			{
				m_pendingRequests.add(new Pair<Integer, Object>(requestCode, m_requiredPermissions.get(requestCode)));
			}
			
			// Only the head is requested now; each later entry is requested from
			// onPermissionResult once the previous answer arrives.
			requestNextPermission();
		}
	}
	
	/**
	 * Shows the prompt directly without queueing it; does nothing when no UI handler is set.
	 */
	public void requestBasicPermission(String permission, int requestCode)
	{
		if (m_uiHandler != null)
		{
			m_uiHandler.requestBasicPermission(permission, requestCode);
		}
	}
	
	/**
	 * Skips the prompt when no UI handler is set or when the predicate already reports the
	 * permission as granted.
	 */
	public void requestExtPermission(Intent intent, int requestCode, IPredicate checkPermission, boolean isCancelable, boolean canBeDismissed)
	{
		if (m_uiHandler != null && !checkPermission.test(WEBLINK.getInstance().getContext()))
		{
			m_uiHandler.requestExtPermission(intent, requestCode, isCancelable, canBeDismissed);
		}
	}
	
	public synchronized void registerPermissionResultReceiver(IPermissionResultReceiver receiver)
	{
		if (receiver != null)
		{
			m_receivers.add(receiver);
		}
	}
	
	public synchronized void unregisterPermissionResultReceiver(IPermissionResultReceiver receiver)
	{
		if (receiver != null)
		{
			m_receivers.remove(receiver);
		}
	}
	
	/**
	 * Basic permissions can only be checked through the UI handler, so without one the answer is
	 * false.
	 */
	public boolean checkPermission(String permission)
	{
		if (m_uiHandler != null)
		{
			return m_uiHandler.checkBasicPermission(permission); 
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Evaluates the predicate against the context held by the WEBLINK singleton.
	 */
	public boolean checkPermission(IPredicate checkPermission)
	{
		return checkPermission.test(WEBLINK.getInstance().getContext());
	}

	/**
	 * Finds the entry with this code and checks it in the way its kind needs; an unregistered code
	 * reports false.
	 */
	public boolean checkRequiredPermission(int requestCode)
	{
		for (Entry<Integer, Object> entry : m_requiredPermissions.entrySet())
		{
			if (entry.getKey() == requestCode)
			{
				if ((entry.getValue() instanceof BasicPermission))
				{
					return checkPermission(((BasicPermission)(entry.getValue())).permission);
				}
				else if ((entry.getValue() instanceof ExtPermission))
				{
					return checkPermission(((ExtPermission)(entry.getValue())).checkPermission);
				}
			}
		}
		
		return false;
	}

	/**
	 * Same as checkRequiredPermission, applied to the optional map.
	 */
	public boolean checkOptionalPermission(int requestCode)
	{
		for (Entry<Integer, Object> entry : m_optionalPermissions.entrySet())
		{
			if (entry.getKey() == requestCode)
			{
				if ((entry.getValue() instanceof BasicPermission))
				{
					return checkPermission(((BasicPermission)(entry.getValue())).permission);
				}
				else if ((entry.getValue() instanceof ExtPermission))
				{
					return checkPermission(((ExtPermission)(entry.getValue())).checkPermission);
				}
			}
		}
		
		return false;
	}

	/**
	 * Prompts for the single entry with this code outside the queue; an unregistered code does
	 * nothing, and an extended entry is skipped when it is already granted.
	 */
	public void requestRequiredPermission(int requestCode)
	{
		for (Entry<Integer, Object> entry : m_requiredPermissions.entrySet())
		{
			if (entry.getKey() == requestCode)
			{
				if ((entry.getValue() instanceof BasicPermission))
				{
					requestBasicPermission(((BasicPermission)(entry.getValue())).permission, entry.getKey());
				}
				else if ((entry.getValue() instanceof ExtPermission))
				{
					ExtPermission extPermission = ((ExtPermission)(entry.getValue()));
					requestExtPermission(extPermission.intent, entry.getKey(), extPermission.checkPermission, extPermission.isCancelable, extPermission.canBeDismissed);
				}
			}
		}
	}

	/**
	 * Optional entries are never queued, and their answers do not advance a batch because
	 * onPermissionResult only advances for required codes.
	 */
	public void requestOptionalPermission(int requestCode)
	{
		for (Entry<Integer, Object> entry : m_optionalPermissions.entrySet())
		{
			if (entry.getKey() == requestCode)
			{
				if ((entry.getValue() instanceof BasicPermission))
				{
					requestBasicPermission(((BasicPermission)(entry.getValue())).permission, entry.getKey());
				}
				else if ((entry.getValue() instanceof ExtPermission))
				{
					ExtPermission extPermission = ((ExtPermission)(entry.getValue()));
					requestExtPermission(extPermission.intent, entry.getKey(), extPermission.checkPermission, extPermission.isCancelable, extPermission.canBeDismissed);
				}
			}
		}
	}

	/**
	 * Hands a queue entry to the UI handler; the flags are used only for extended entries, because
	 * the basic request call takes none.
	 */
	private void requestPermission(Pair<Integer, Object> permission, boolean isCancelable, boolean canBeDismissed)
	{
		if (m_uiHandler == null)
		{
			return;
		}
		
		Integer requestCode = permission.first;
		Object param = permission.second;
		if (param instanceof BasicPermission)
		{
			BasicPermission basicPermission = (BasicPermission)param;
			m_uiHandler.requestBasicPermission(basicPermission.permission, requestCode);
		}
		else if (param instanceof ExtPermission)
		{
			ExtPermission extPermission = (ExtPermission)param;
			m_uiHandler.requestExtPermission(extPermission.intent, requestCode, isCancelable, canBeDismissed);
		}
	}
	
	/**
	 * Removes the first queue entry with this code. For a basic entry answered with RESULT_OK, if
	 * the UI handler says an explanation should be shown, the entry is re-requested with
	 * explanation and the method returns false at once, so neither the next prompt nor the
	 * receivers run for that answer. Otherwise the queue advances when the code is a required one,
	 * and then the receivers are asked in turn.
	 */
	public boolean onPermissionResult(int requestCode, int resultCode, Intent data)
	{
		if (m_uiHandler == null)
		{
			return false;
		}
		
		boolean result = false;
		
		synchronized (this) 
		{
			for (int i = 0; i < m_pendingRequests.size(); i++) 
			{
				Pair<Integer, Object> nextRequest = m_pendingRequests.get(i);
				// Comparing an Integer with an int unboxes it, so codes compare by value here.
				if (nextRequest.first == requestCode)
				{
					if ((nextRequest.second instanceof BasicPermission))
					{
						BasicPermission basic = (BasicPermission)(nextRequest.second);
						if (resultCode == Activity.RESULT_OK)
						{
							if (m_uiHandler.shouldShowExplanationForBasicPermission(basic.permission))
							{
								m_uiHandler.requestBasicPermissionWithExplanation(basic.permission, requestCode, basic.isCancelable, basic.canBeDismissed);
								m_pendingRequests.remove(i);
								return false;
							}
							m_pendingRequests.remove(i);
						}
						else
						{
							m_pendingRequests.remove(i);
						}
					}
					else if ((nextRequest.second instanceof ExtPermission))
					{
						m_pendingRequests.remove(i);
					}
					break;
				}
			}
		
			// Only answers for required codes move the batch on; requestNextPermission then asks
			// for the new head, or does nothing if the queue is empty.
			if (m_requiredPermissions.containsKey(requestCode))
			{
				requestNextPermission();
			}
			
			for (IPermissionResultReceiver receiver : m_receivers) 
			{
				// Stops at the first receiver that reports it handled the answer, and that true is
				// returned to the host.
				result |= receiver.onPermissionResult(requestCode, resultCode, data);
				if (result)
				{
					break;
				}
			}

			return result;
		}
	}
	
	/**
	 * Reads the head without removing it; removal is left to onPermissionResult so that an answer
	 * can be matched to the prompt shown.
	 */
	private void requestNextPermission()
	{
		if (m_uiHandler == null)
		{
			return;
		}
		
		if (m_pendingRequests.isEmpty())
		{
			return;
		}
		
		Pair<Integer, Object> permission;
		synchronized (this) 
		{
			permission = m_pendingRequests.get(0);
		}
		
		if (permission.second instanceof ExtPermission)
		{
			ExtPermission extPermission = (ExtPermission)(permission.second);
			requestPermission(permission, extPermission.isCancelable, extPermission.canBeDismissed);
		}
		else if (permission.second instanceof BasicPermission)
		{
			BasicPermission basicPermission = (BasicPermission)(permission.second);
			requestPermission(permission, basicPermission.isCancelable, basicPermission.canBeDismissed);
		}
	}
	
	/**
	 * Binder stub for remote callers; each method forwards to the singleton, converting remote
	 * types into the local ones.
	 */
	private static class WLPermissionManagerImpl extends IPermissionManager.Stub
	{
		@Override
		public void addRequiredBasicPermission(String permission, int requestCode) throws RemoteException
		{
			WLPermissionManager.getInstance().addRequiredPermission(permission, requestCode);
		}

		@Override
		public void addRequiredExtPermission(String intentAction, String dataUri, int rquestCode, final com.solrelio.weblink.service.interfaces.IPredicate checkPermission) throws RemoteException
		{
			// Builds the intent from the action and attaches the parsed data URI when one is
			// given; a null or empty action registers nothing.
			Intent intent = null;
			if (intentAction != null && !intentAction.isEmpty())
			{
				intent = new Intent(intentAction);
				
				if (dataUri != null && !dataUri.isEmpty())
				{
					Uri uri = Uri.parse(dataUri);
					
					if (uri != null)
					{
						intent = new Intent(intentAction, uri);
					}
				}
			}
			if (intent != null)
			{
				WLPermissionManager.getInstance().addRequiredPermission(intent, rquestCode, new IPredicate()
				{
					@Override
					public boolean test(Context context)
					{
						// A failed remote call counts as not granted, so the permission stays
						// eligible for prompting.
						try
						{
							return checkPermission.test();
						} catch (RemoteException e)
						{
						}
						
						return false;
					}
				});
			}
		}

		@Override
		public void addOptionalBasicPermission(String permission, int requestCode) throws RemoteException
		{
		}

		@Override
		public void addOptionalExtPermission(String intentAction, String dataUri, int rquestCode, com.solrelio.weblink.service.interfaces.IPredicate checkPermission) throws RemoteException
		{
		}

		@Override
		public int getPermissionRequestCode(String permission) throws RemoteException
		{
			return WLPermissionManager.getInstance().getPermissionRequestCode(permission);
		}

		@Override
		public void requestRequiredPermissions() throws RemoteException
		{
			WLPermissionManager.getInstance().requestRequiredPermissions();
		}

		@Override
		public void requestBasicPermission(String permission, int requestCode) throws RemoteException
		{
			WLPermissionManager.getInstance().requestBasicPermission(permission, requestCode);
		}

		@Override
		public void requestExtPermission(Intent intent, final com.solrelio.weblink.service.interfaces.IPredicate checkPermission, int requestCode) throws RemoteException
		{
			// Wraps the remote predicate in the same way; prompts made through this path are
			// always cancelable and dismissible.
			WLPermissionManager.getInstance().requestExtPermission(intent, requestCode, new IPredicate()
			{
				@Override
				public boolean test(Context context)
				{
					try
					{
						return checkPermission.test();
					} catch (RemoteException e)
					{
					}
					
					return false;
				}
			}, true, true);
		}
		
		/**
		 * Maps each remote receiver to the local wrapper registered for it, so unregistration can
		 * find that wrapper again.
		 */
		private Map<com.solrelio.weblink.service.interfaces.IPermissionResultReceiver, IPermissionResultReceiver> m_receiversImpl = new HashMap<com.solrelio.weblink.service.interfaces.IPermissionResultReceiver, IPermissionResultReceiver>();
		
		@Override
		public void registerPermissionResultReceiver(final com.solrelio.weblink.service.interfaces.IPermissionResultReceiver receiver) throws RemoteException
		{
			// A failed remote call is reported as not handled, so the next receiver still gets the
			// answer.
			IPermissionResultReceiver impl = new IPermissionResultReceiver()
			{
				@Override
				public boolean onPermissionResult(int requestCode, int resultCode, Intent data)
				{
					boolean result = false;
					try
					{
						result = receiver.onPermissionResult(requestCode, resultCode, data);
					} catch (RemoteException e)
					{
					}
					
					return result;
				}
			};
			m_receiversImpl.put(receiver, impl);
			WLPermissionManager.getInstance().registerPermissionResultReceiver(impl);
		}

		@Override
		public void unregisterPermissionResultReceiver(com.solrelio.weblink.service.interfaces.IPermissionResultReceiver receiver) throws RemoteException
		{
			IPermissionResultReceiver impl = null;
			for (com.solrelio.weblink.service.interfaces.IPermissionResultReceiver key : m_receiversImpl.keySet())
			{
				// Matches by reference or by underlying binder, so a different proxy object for
				// the same remote receiver is still found.
				if (key == receiver || (key != null && receiver != null && key.asBinder() == receiver.asBinder()))
				{
					impl = m_receiversImpl.remove(key);
					break;
				}
			}
			WLPermissionManager.getInstance().unregisterPermissionResultReceiver(impl);
		}

		@Override
		public boolean checkRequiredPermission(int requestCode) throws RemoteException
		{
			return WLPermissionManager.getInstance().checkRequiredPermission(requestCode);
		}

		@Override
		public boolean checkBasicPermission(String permission) throws RemoteException
		{
			return WLPermissionManager.getInstance().checkPermission(permission);
		}

		@Override
		public void requestRequiredPermission(int requestCode)
		{
			WLPermissionManager.getInstance().requestRequiredPermission(requestCode);
		}

		@Override
		public void requestOptionalPermission(int requestCode) throws RemoteException
		{
			WLPermissionManager.getInstance().requestOptionalPermission(requestCode);
		}

		@Override
		public boolean checkOptionalPermission(int requestCode) throws RemoteException
		{
			return WLPermissionManager.getInstance().checkOptionalPermission(requestCode);
		}

		@Override
		public int getOptionalPermissionRequestCode(String permission) throws RemoteException
		{
			return WLPermissionManager.getInstance().getOptionalPermissionRequestCode(permission);
		}

		@Override
		public int getRequiredPermissionRequestCode(String permission) throws RemoteException
		{
			return WLPermissionManager.getInstance().getRequiredPermissionRequestCode(permission);
		}
	};
	/**
	 * Single stub instance shared by every caller of getImplementation.
	 */
	static private IPermissionManager m_impl = new WLPermissionManagerImpl();
	static public com.solrelio.weblink.service.interfaces.IPermissionManager getImplementation()
	{
		return m_impl;
	}
}
