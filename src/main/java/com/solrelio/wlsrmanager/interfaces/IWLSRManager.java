/*
 * Carries speech-grammar, context, activation and listener calls for a language across a Binder
 * boundary, with the same interface serving both ends. A client turns an IBinder into an
 * IWLSRManager through Stub.asInterface: in the same process it gets the Stub object itself, and
 * otherwise it gets a Proxy. The Proxy writes each call into a Parcel and sends it with a
 * transaction code. Stub.onTransact reads that Parcel in the same order, calls the matching
 * abstract method on the subclass, and writes back an exception marker and any result. Every Proxy
 * method blocks until that reply arrives.
 */
package com.solrelio.wlsrmanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWLSRManager extends IInterface {
	public static abstract class Stub extends Binder implements IWLSRManager {
		/**
		 * Both sides write and check this token, so a Parcel sent to a binder that carries another
		 * descriptor fails enforceInterface instead of being misread.
		 */
		private static final String DESCRIPTOR = "com.solrelio.wlsrmanager.interfaces.IWLSRManager";
		
		/**
		 * The Proxy sends these codes and onTransact switches on them, so each method's code must
		 * be the same on both sides of the connection.
		 */
		static final int TRANSACTION_addGrammar = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_removeGrammar = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_clearGrammar = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_deactivate = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_addContext = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_removeContext = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_clearContext = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_registerRecognizedNotification = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_unregisterRecognizedNotification = IBinder.FIRST_CALL_TRANSACTION + 10;
		
		/**
		 * Registers this object under DESCRIPTOR, so queryLocalInterface on its own binder finds
		 * it and in-process callers skip parceling.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder yields null. A local object of the right type is returned directly, so its
		 * calls run on the caller's thread with no Parcel copying. Anything else is wrapped in a
		 * new Proxy.
		 */
		public static IWLSRManager asInterface(IBinder obj) {
			if (obj == null)
			{
				return null;
			}
			IInterface iif = obj.queryLocalInterface(DESCRIPTOR);
			// A local interface registered under this descriptor but of another type still falls
			// through to a Proxy, which goes back through transact.
			if (iif == null || !(iif instanceof IWLSRManager))
			{
				return new Proxy(obj);
			}
			return (IWLSRManager) iif;
		}
		
		/**
		 * The Stub is itself the Binder, so it hands back this. The Proxy instead returns the
		 * remote binder it wraps.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Client-side wrapper around a remote binder, holding no state but mRemote. Each method
		 * obtains a request and a reply Parcel, writes the token and arguments, makes a blocking
		 * transact, then reads the reply.
		 */
		private static class Proxy implements IWLSRManager {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public int addGrammar(WLSpeechGrammar grammar, String language) throws RemoteException {
				// Both Parcels come from the pool and are recycled in the finally block, even when
				// transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A leading int of 1 or 0 marks whether a grammar follows, so a null grammar
					// is sent as a single 0 and arrives as null in onTransact.
					if (grammar != null) {
						data.writeInt(1);
						grammar.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					// The language is written after the optional grammar, because onTransact reads
					// the flag, then the grammar, then the string.
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_addGrammar, data, _reply, 0);
					// Rethrows any exception the remote side recorded in the reply. When that
					// happens, the result read and the return are skipped.
					_reply.readException();
					// The int that onTransact wrote after writeNoException: the value the remote
					// addGrammar returned.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public boolean removeGrammar(int grammarId, String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(grammarId);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_removeGrammar, data, _reply, 0);
					_reply.readException();
					// Booleans travel as ints, and any nonzero value counts as true, which matches
					// the 1 or 0 that onTransact writes.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public void clearGrammar(String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_clearGrammar, data, _reply, 0);
					// clearGrammar has no return value, so the reply holds only the exception
					// marker and nothing is read after it.
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				
			}
			
			@Override
			public boolean activate(String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_activate, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public boolean deactivate(String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_deactivate, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public boolean isActive(String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_isActive, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public boolean addContext(WLSpeechContext context, String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Same 1/0 presence flag as addGrammar, then the context's own fields, then
					// the language, matching the read order of the addContext branch.
					if (context !=null) {
						data.writeInt(1);
						context.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_addContext, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public boolean removeContext(WLSpeechContext context, String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (context !=null) {
						data.writeInt(1);
						context.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_removeContext, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
			}
			
			@Override
			public boolean clearContext(String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_clearContext, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public void registerRecognizedNotification(IWLSpeechRecognitionListenerService listener, String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Only the listener's binder crosses the boundary, or a null binder if no
					// listener was given. The receiving side rebuilds a listener interface from
					// it, so callbacks go back through that binder.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_registerRecognizedNotification, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				
			}
			
			@Override
			public void unregisterRecognizedNotification(IWLSpeechRecognitionListenerService listener, String language) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					data.writeString(language);
					mRemote.transact(Stub.TRANSACTION_unregisterRecognizedNotification, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				
			}
			
		}
		
		/**
		 * Server-side dispatch: each branch checks the token, reads the arguments in the order the
		 * Proxy wrote them, calls the abstract method on this Stub, and then writes a no-exception
		 * marker followed by any result.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without checking a token, since that
			// request carries none.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_addGrammar: {
				// Throws if the Parcel does not start with this descriptor's token. That happens
				// before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				WLSpeechGrammar grammar = null;
				int grammarId;
				// A flag of 0 leaves grammar null. In that case no grammar fields are read, so the
				// next read is the language string.
				if (data.readInt() !=0) {
					grammar = WLSpeechGrammar.CREATOR.createFromParcel(data);
				}
				String language = data.readString();
				grammarId = addGrammar(grammar, language);
				// The no-exception marker must come before the result, because the Proxy calls
				// readException before readInt.
				reply.writeNoException();
				reply.writeInt(grammarId);
				return true;
			}
			
			case TRANSACTION_removeGrammar: {
				data.enforceInterface(DESCRIPTOR);				
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				boolean result = removeGrammar(_arg0, _arg1);
				reply.writeNoException();
				// true is sent as 1 and false as 0, and the Proxy decodes this with != 0.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			  
			case TRANSACTION_clearGrammar: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				clearGrammar(_arg0);
				reply.writeNoException();
				return true;
			}
			
			case TRANSACTION_activate: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean result = activate(_arg0);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			  
			case TRANSACTION_deactivate: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean result = deactivate(_arg0);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			  
			case TRANSACTION_isActive: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean result = isActive(_arg0);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			
			case TRANSACTION_addContext:
			{
				data.enforceInterface(DESCRIPTOR);
				WLSpeechContext context = null;
				boolean result;
				if(data.readInt()!= 0)
				{
					context = WLSpeechContext.CREATOR.createFromParcel(data);
				}
				String language = data.readString();
				result = addContext(context, language);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			
			case TRANSACTION_removeContext:
			{
				data.enforceInterface(DESCRIPTOR);
				WLSpeechContext context = null;
				boolean result;
				if(data.readInt()!= 0)
				{
					context = WLSpeechContext.CREATOR.createFromParcel(data);
				}
				String language = data.readString();
				result = removeContext(context, language);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			
			case TRANSACTION_clearContext:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean result;
				String language = data.readString();
				result = clearContext(language);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			
		case TRANSACTION_registerRecognizedNotification: {
				data.enforceInterface(DESCRIPTOR);
				// The binder written by writeStrongBinder is turned back into a listener interface
				// here, locally or through a proxy, before it is passed to the implementation.
				IWLSpeechRecognitionListenerService serviceListener = IWLSpeechRecognitionListenerService.Stub.asInterface(data.readStrongBinder());
				String language = data.readString();
				registerRecognizedNotification(serviceListener, language);
				reply.writeNoException();
				return true;
			}
			
			case TRANSACTION_unregisterRecognizedNotification: {
				data.enforceInterface(DESCRIPTOR);
				IWLSpeechRecognitionListenerService serviceListener = IWLSpeechRecognitionListenerService.Stub.asInterface(data.readStrongBinder());
				String language = data.readString();
				unregisterRecognizedNotification(serviceListener, language);
				reply.writeNoException();
				return true;
			}
			}
			// Any code not matched above is left to Binder's default handling.
			return super.onTransact(code, data, reply, flag);
		}
	}
	
	/**
	 * An implementing Stub subclass provides these methods. Every one can throw RemoteException
	 * when called through the Proxy.
	 */
	public int addGrammar(WLSpeechGrammar grammar, String language) throws RemoteException;
	
	public boolean removeGrammar(int grammarId, String language) throws RemoteException;
	
	public void clearGrammar(String language) throws RemoteException;
	
	public boolean activate(String language) throws RemoteException;
	
	public boolean deactivate(String language) throws RemoteException;
	
	public boolean isActive(String language) throws RemoteException;
	
	public boolean addContext(WLSpeechContext context, String language) throws RemoteException;
	
	public boolean removeContext(WLSpeechContext context, String language) throws RemoteException;
	
	public boolean clearContext(String language) throws RemoteException;
	
	public void registerRecognizedNotification(IWLSpeechRecognitionListenerService listener, String language) throws RemoteException;
	
	public void unregisterRecognizedNotification(IWLSpeechRecognitionListenerService listener, String language) throws RemoteException;
}
