/*
 * Defines a cross-process Binder interface for registering permissions as required or optional and
 * as basic or extended, and for looking up their request codes, checking them, requesting them and
 * subscribing receivers for results. A caller turns an IBinder into an IPermissionManager with
 * Stub.asInterface and gets either the local implementation or a Proxy. Each Proxy method writes
 * the interface token and its arguments into a Parcel and calls transact with a fixed code.
 * Stub.onTransact on the serving side reads the same values in the same order and calls the
 * matching abstract method. Methods that return a value block for a reply holding an exception
 * marker and then an int; every void method is sent one-way and returns without waiting for the
 * implementation.
 */
package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermissionManager extends IInterface {
   /**
    * Arguments travel as a string followed by an int. Parcel's string methods write a null
    * permission and read it back as null.
    */
   void addRequiredBasicPermission(String permission, int requestCode) throws RemoteException;

   /**
    * The predicate is sent as a binder. The serving side gets null if null was passed; otherwise
    * it gets a Proxy whose test() calls back into the sender's process.
    */
   void addRequiredExtPermission(String permission, String rationale, int requestCode, IPredicate predicate) throws RemoteException;

   /**
    * Synchronous: the caller blocks until the implementation returns, and an exception that the
    * serving side writes into the reply is rethrown here by readException.
    */
   int getPermissionRequestCode(String permission) throws RemoteException;

   void requestRequiredPermissions() throws RemoteException;

   void requestBasicPermission(String permission, int requestCode) throws RemoteException;

   /**
    * rationaleIntent may be null. It is sent behind a presence flag and arrives on the serving
    * side as null.
    */
   void requestExtPermission(Intent rationaleIntent, IPredicate predicate, int requestCode) throws RemoteException;

   /**
    * The serving side can call the receiver's onPermissionResult to deliver outcomes; that
    * callback is a blocking call into the receiver's process.
    */
   void registerPermissionResultReceiver(IPermissionResultReceiver receiver) throws RemoteException;

   void unregisterPermissionResultReceiver(IPermissionResultReceiver receiver) throws RemoteException;

   /**
    * The boolean crosses as the int 1 or 0, and the caller treats any nonzero value as true.
    */
   boolean checkRequiredPermission(int requestCode) throws RemoteException;

   boolean checkBasicPermission(String permission) throws RemoteException;

   void requestRequiredPermission(int requestCode) throws RemoteException;

   void requestOptionalPermission(int requestCode) throws RemoteException;

   boolean checkOptionalPermission(int requestCode) throws RemoteException;

   int getOptionalPermissionRequestCode(String permission) throws RemoteException;

   int getRequiredPermissionRequestCode(String permission) throws RemoteException;

   void addOptionalBasicPermission(String permission, int requestCode) throws RemoteException;

   void addOptionalExtPermission(String permission, String rationale, int requestCode, IPredicate predicate) throws RemoteException;

   public abstract static class Stub extends Binder implements IPermissionManager {
      /**
       * Descriptor text that each Proxy method writes as the token and each method case of
       * onTransact checks. Both ends must use identical text, or the calls fail the check.
       */
      private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPermissionManager";
      /**
       * Transaction codes are part of the wire contract, so a change has to be made on both ends
       * of the connection.
       */
      static final int TRANSACTION_addRequiredBasicPermission = 1;
      static final int TRANSACTION_addRequiredExtPermission = 2;
      static final int TRANSACTION_getPermissionRequestCode = 3;
      static final int TRANSACTION_requestRequiredPermissions = 4;
      static final int TRANSACTION_requestBasicPermission = 5;
      static final int TRANSACTION_requestExtPermission = 6;
      static final int TRANSACTION_registerPermissionResultReceiver = 7;
      static final int TRANSACTION_unregisterPermissionResultReceiver = 8;
      static final int TRANSACTION_checkRequiredPermission = 9;
      static final int TRANSACTION_checkBasicPermission = 10;
      static final int TRANSACTION_requestRequiredPermission = 11;
      static final int TRANSACTION_requestOptionalPermission = 12;
      static final int TRANSACTION_checkOptionalPermission = 13;
      static final int TRANSACTION_getOptionalPermissionRequestCode = 14;
      static final int TRANSACTION_getRequiredPermissionRequestCode = 15;
      static final int TRANSACTION_addOptionalBasicPermission = 16;
      static final int TRANSACTION_addOptionalExtPermission = 17;

      /**
       * attachInterface records this object under the descriptor. That is what lets
       * queryLocalInterface in asInterface return this object itself to callers in the same
       * process.
       */
      public Stub() {
         this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPermissionManager");
      }

      /**
       * Returns null for a null binder. A binder owned by this process yields the implementation
       * itself, so calls skip parceling, are not one-way and run on the caller's thread. Any other
       * binder is wrapped in a new Proxy on every call.
       */
      public static IPermissionManager asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            return iin != null && iin instanceof IPermissionManager ? (IPermissionManager)iin : new IPermissionManager.Stub.Proxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Dispatches one incoming transaction by its code. Each method case first checks the token
       * with enforceInterface, which throws SecurityException on a mismatch, then reads the
       * arguments in the exact order the matching Proxy method wrote them. One-way cases write
       * nothing to reply. Cases with results write the no-exception marker first and the value
       * second, which matches readException followed by readInt in the Proxy.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_addRequiredBasicPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            this.addRequiredBasicPermission(_arg0, _arg1);
            return true;
         }
         case TRANSACTION_addRequiredExtPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            String _arg1 = data.readString();
            int _arg2 = data.readInt();
            // A null binder gives a null predicate. Otherwise the implementation gets a Proxy
            // whose test() makes a blocking call back to the sender.
            IPredicate _arg3 = com.solrelio.weblink.service.interfaces.IPredicate.Stub.asInterface(data.readStrongBinder());
            this.addRequiredExtPermission(_arg0, _arg1, _arg2, _arg3);
            return true;
         }
         case TRANSACTION_getPermissionRequestCode: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            int _result = this.getPermissionRequestCode(_arg0);
            reply.writeNoException();
            reply.writeInt(_result);
            return true;
         }
         // The payload holds only the token; there are no arguments to read.
         case TRANSACTION_requestRequiredPermissions:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            this.requestRequiredPermissions();
            return true;
         case TRANSACTION_requestBasicPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            this.requestBasicPermission(_arg0, _arg1);
            return true;
         }
         case TRANSACTION_requestExtPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            Intent _arg0;
            // Presence flag: 0 means the sender passed null, and any other value means an Intent
            // follows, which is rebuilt with Intent.CREATOR.
            if (data.readInt() != 0) {
               _arg0 = Intent.CREATOR.createFromParcel(data);
            } else {
               _arg0 = null;
            }

            IPredicate _arg1 = com.solrelio.weblink.service.interfaces.IPredicate.Stub.asInterface(data.readStrongBinder());
            int _arg2 = data.readInt();
            this.requestExtPermission(_arg0, _arg1, _arg2);
            return true;
         }
         case TRANSACTION_registerPermissionResultReceiver: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            // For a remote receiver each call builds a fresh Proxy. Receiver references therefore
            // differ between register and unregister, and asBinder() is the identity that stays
            // the same.
            IPermissionResultReceiver _arg0 = IPermissionResultReceiver.Stub.asInterface(data.readStrongBinder());
            this.registerPermissionResultReceiver(_arg0);
            return true;
         }
         case TRANSACTION_unregisterPermissionResultReceiver: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            IPermissionResultReceiver _arg0 = IPermissionResultReceiver.Stub.asInterface(data.readStrongBinder());
            this.unregisterPermissionResultReceiver(_arg0);
            return true;
         }
         case TRANSACTION_checkRequiredPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            int _arg0 = data.readInt();
            boolean _result = this.checkRequiredPermission(_arg0);
            reply.writeNoException();
            // Booleans are written as 1 or 0, and the Proxy reads any nonzero value as true.
            reply.writeInt(_result ? 1 : 0);
            return true;
         }
         case TRANSACTION_checkBasicPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            boolean _result = this.checkBasicPermission(_arg0);
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            return true;
         }
         case TRANSACTION_requestRequiredPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            // The only argument is the request code, written by requestRequiredPermission in the
            // Proxy.
            int _arg1 = data.readInt();
            this.requestRequiredPermission(_arg1);
            return true;
         }
         case TRANSACTION_requestOptionalPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            int _arg1 = data.readInt();
            this.requestOptionalPermission(_arg1);
            return true;
         }
         case TRANSACTION_checkOptionalPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            int _arg1 = data.readInt();
            boolean _result = this.checkOptionalPermission(_arg1);
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            return true;
         }
         case TRANSACTION_getOptionalPermissionRequestCode: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            int _result = this.getOptionalPermissionRequestCode(_arg0);
            reply.writeNoException();
            reply.writeInt(_result);
            return true;
         }
         case TRANSACTION_getRequiredPermissionRequestCode: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            int _result = this.getRequiredPermissionRequestCode(_arg0);
            reply.writeNoException();
            reply.writeInt(_result);
            return true;
         }
         case TRANSACTION_addOptionalBasicPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            this.addOptionalBasicPermission(_arg0, _arg1);
            return true;
         }
         case TRANSACTION_addOptionalExtPermission: {
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionManager");
            String _arg0 = data.readString();
            String _arg1 = data.readString();
            int _arg2 = data.readInt();
            IPredicate _arg3 = com.solrelio.weblink.service.interfaces.IPredicate.Stub.asInterface(data.readStrongBinder());
            this.addOptionalExtPermission(_arg0, _arg1, _arg2, _arg3);
            return true;
         }
         case IBinder.INTERFACE_TRANSACTION:
            // answer with the interface descriptor
            reply.writeString("com.solrelio.weblink.service.interfaces.IPermissionManager");
            return true;
         default:
            // Codes not handled above go to Binder's own handling of the standard transactions.
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Caller-side implementation. Every method marshals its arguments into a Parcel and sends it
       * through mRemote, the binder that was given to asInterface.
       */
      private static class Proxy implements IPermissionManager {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         /**
          * Returns the remote binder, so passing this Proxy into another call forwards the
          * original binder instead of wrapping it again.
          */
         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.solrelio.weblink.service.interfaces.IPermissionManager";
         }

         public void addRequiredBasicPermission(String permission, int requestCode) throws RemoteException {
            // Parcels come from a shared pool. The finally block returns this one even when
            // transact throws, and the Parcel must not be used after recycle.
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               _data.writeInt(requestCode);
               // FLAG_ONEWAY: transact returns without waiting and there is no reply
               // Parcel. An exception inside the implementation never reaches this caller, but
               // RemoteException can still be thrown, for example when the remote process has
               // died.
               this.mRemote.transact(Stub.TRANSACTION_addRequiredBasicPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Write order is string, string, int, binder, and the matching onTransact case reads them
          * in that order. As a one-way call it passes a null reply Parcel.
          */
         public void addRequiredExtPermission(String permission, String rationale, int requestCode, IPredicate predicate) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               _data.writeString(rationale);
               _data.writeInt(requestCode);
               // A null predicate is sent as a null binder.
               _data.writeStrongBinder(predicate != null ? predicate.asBinder() : null);
               this.mRemote.transact(Stub.TRANSACTION_addRequiredExtPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Blocking call: flags 0 make transact wait for the reply, which is why a second Parcel
          * is obtained here but not in the one-way methods.
          */
         public int getPermissionRequestCode(String permission) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               this.mRemote.transact(Stub.TRANSACTION_getPermissionRequestCode, _data, _reply, 0);
               // Must come before readInt, because the stub writes the exception marker ahead of
               // the value. It rethrows any exception the serving side reported.
               _reply.readException();
               _result = _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         /**
          * Sends only the token under its own code, and nothing comes back.
          */
         public void requestRequiredPermissions() throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               this.mRemote.transact(Stub.TRANSACTION_requestRequiredPermissions, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         public void requestBasicPermission(String permission, int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_requestBasicPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Example: a null rationaleIntent with a predicate and code 7 is sent as the int 0, the
          * predicate binder, then 7. A non-null Intent is sent as a leading 1 followed by its
          * parcelled form.
          */
         public void requestExtPermission(Intent rationaleIntent, IPredicate predicate, int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               // Order here is flag, Intent, predicate, request code. This differs from the ext
               // add methods and must match its case in onTransact.
               if (rationaleIntent != null) {
                  _data.writeInt(1);
                  rationaleIntent.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               _data.writeStrongBinder(predicate != null ? predicate.asBinder() : null);
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_requestExtPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * The receiver goes over as its binder, so the serving side can call onPermissionResult
          * back into this process. Because the call is one-way, it does not wait for the receiver
          * to be stored.
          */
         public void registerPermissionResultReceiver(IPermissionResultReceiver receiver) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
               this.mRemote.transact(Stub.TRANSACTION_registerPermissionResultReceiver, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Sends the same binder that register sent for this receiver, which is what the
          * implementation can match on.
          */
         public void unregisterPermissionResultReceiver(IPermissionResultReceiver receiver) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
               this.mRemote.transact(Stub.TRANSACTION_unregisterPermissionResultReceiver, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Example: a reply of 0 then 1 (no exception, then true) returns true. A reply that
          * carries an exception marker throws from readException before any value is read.
          */
         public boolean checkRequiredPermission(int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_checkRequiredPermission, _data, _reply, 0);
               _reply.readException();
               // Any nonzero int counts as true, not only 1.
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public boolean checkBasicPermission(String permission) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               this.mRemote.transact(Stub.TRANSACTION_checkBasicPermission, _data, _reply, 0);
               _reply.readException();
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         /**
          * One-way: returns as soon as the request code is sent, so this call tells the caller
          * nothing about the outcome.
          */
         public void requestRequiredPermission(int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_requestRequiredPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Same shape as requestRequiredPermission but sent under its own transaction code, which
          * is how the serving side tells the two apart.
          */
         public void requestOptionalPermission(int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_requestOptionalPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Same reply handling as checkRequiredPermission, under the optional-permission
          * transaction code.
          */
         public boolean checkOptionalPermission(int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_checkOptionalPermission, _data, _reply, 0);
               _reply.readException();
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         /**
          * Returns whatever int the implementation writes; this side applies no check or default
          * to the value.
          */
         public int getOptionalPermissionRequestCode(String permission) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               this.mRemote.transact(Stub.TRANSACTION_getOptionalPermissionRequestCode, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         /**
          * Same pattern as getOptionalPermissionRequestCode. Only the transaction code decides
          * which implementation method answers.
          */
         public int getRequiredPermissionRequestCode(String permission) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               this.mRemote.transact(Stub.TRANSACTION_getRequiredPermissionRequestCode, _data, _reply, 0);
               _reply.readException();
               _result = _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         /**
          * Same encoding as addRequiredBasicPermission. Only the transaction code differs, so
          * swapping the two codes would swap the methods that run.
          */
         public void addOptionalBasicPermission(String permission, int requestCode) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               _data.writeInt(requestCode);
               this.mRemote.transact(Stub.TRANSACTION_addOptionalBasicPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }

         /**
          * Mirrors addRequiredExtPermission field for field. Only the transaction code selects
          * which implementation method runs.
          */
         public void addOptionalExtPermission(String permission, String rationale, int requestCode, IPredicate predicate) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionManager");
               _data.writeString(permission);
               _data.writeString(rationale);
               _data.writeInt(requestCode);
               _data.writeStrongBinder(predicate != null ? predicate.asBinder() : null);
               this.mRemote.transact(Stub.TRANSACTION_addOptionalExtPermission, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
               _data.recycle();
            }

         }
      }
   }
}
