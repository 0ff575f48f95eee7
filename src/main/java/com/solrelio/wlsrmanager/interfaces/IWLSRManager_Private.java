/*
 * Carries simulator control calls across a Binder boundary: switching a simulator on and off,
 * querying its state, fetching its phrase list and activating one phrase. It keeps its own
 * descriptor and transaction codes, separate from the public manager interface. As in that
 * interface, Stub.asInterface returns either the local Stub or a Proxy. The Proxy's parcel writes
 * are mirrored in order by Stub.onTransact, which calls the abstract methods and writes back an
 * exception marker and any result.
 */
package com.solrelio.wlsrmanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.solrelio.srmanager.SpeechPhrase;

public interface IWLSRManager_Private extends IInterface {
	public static abstract class Stub extends Binder implements IWLSRManager_Private {
		/**
		 * A different descriptor from the public manager interface, so a Parcel meant for one
		 * binder cannot pass enforceInterface on the other.
		 */
		private static final String DESCRIPTOR = "com.solrelio.wlsrmanager.interfaces.IWLSRManager_Private";
		
		/**
		 * These codes also start at FIRST_CALL_TRANSACTION. They do not clash with the public
		 * interface's codes, because each set is dispatched only by its own Stub.
		 */
		static final int TRANSACTION_activateSimulator = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_deactivateSimulator = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isSimulatorActive = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getSimulatorPhrases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_activatePhrase = IBinder.FIRST_CALL_TRANSACTION + 4;
		
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * null gives null, a same-process object of this type is used directly, and any other
		 * binder is wrapped in a Proxy.
		 */
		public static IWLSRManager_Private asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iif = obj.queryLocalInterface(DESCRIPTOR);
			if (iif == null || !(iif instanceof IWLSRManager_Private))
				return new Proxy(obj);
			return (IWLSRManager_Private) iif;
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		private static class Proxy implements IWLSRManager_Private {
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
			public void activateSimulator() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_activateSimulator, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				
			}
			
			@Override
			public void deactivateSimulator() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_deactivateSimulator, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				
			}
			
			@Override
			public boolean isSimulatorActive() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSimulatorActive, data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public SpeechPhrase[] getSimulatorPhrases() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				SpeechPhrase[] _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSimulatorPhrases, data, _reply, 0);
					_reply.readException();
					// Reads the typed array written by onTransact. Parcel gives back null for a
					// null array and null for any element marked absent.
					_result = _reply.createTypedArray(SpeechPhrase.CREATOR);
				} finally {
					_reply.recycle();
					data.recycle();
				}
				return _result;
				
			}
			
			@Override
			public void activatePhrase(SpeechPhrase phrase) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The 1/0 presence flag lets a null phrase pass through as a single 0.
					// onTransact then calls activatePhrase with null.
					if (phrase != null) {
						data.writeInt(1);
						phrase.writeToParcel(data, 0);
					} else
						data.writeInt(0);
					mRemote.transact(Stub.TRANSACTION_activatePhrase, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
				
			}
			
		}
		
		/**
		 * Checks the token, reads the arguments in the Proxy's write order, calls the
		 * implementation, then writes the no-exception marker before any result.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_activateSimulator: {
				data.enforceInterface(DESCRIPTOR);
				activateSimulator();
				reply.writeNoException();
				return true;
			}
			  
			case TRANSACTION_deactivateSimulator: {
				data.enforceInterface(DESCRIPTOR);
				deactivateSimulator();
				reply.writeNoException();
				return true;
			}
			  
			case TRANSACTION_isSimulatorActive: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = isSimulatorActive();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			  
			case TRANSACTION_getSimulatorPhrases: {
				data.enforceInterface(DESCRIPTOR);
				SpeechPhrase[] result = getSimulatorPhrases();
				reply.writeNoException();
				// The array is written after writeNoException so the Proxy can read the exception
				// first. PARCELABLE_WRITE_RETURN_VALUE tells each element it is being written as a
				// return value.
				reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			  
			case TRANSACTION_activatePhrase: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the presence flag first. The phrase fields are read only when the flag is
				// nonzero.
				SpeechPhrase phrase = data.readInt() != 0 ? SpeechPhrase.CREATOR.createFromParcel(data) : null;
				activatePhrase(phrase);
				reply.writeNoException();
				return true;
			}
			}
			// Unrecognised codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flag);
		}
	}
	
	public abstract void activateSimulator() throws RemoteException;
	
	public abstract void deactivateSimulator() throws RemoteException;
	
	public abstract boolean isSimulatorActive() throws RemoteException;
	
	public abstract SpeechPhrase[] getSimulatorPhrases() throws RemoteException;
	
	public abstract void activatePhrase(SpeechPhrase phrase) throws RemoteException;
}
