/*
 * Defines a no-argument boolean callback over Binder, the type IPermissionManager's ext methods
 * take as their predicate. Proxy.test sends only the interface token and blocks for the reply.
 * Stub.onTransact calls test and writes the no-exception marker followed by 1 or 0, which the
 * Proxy reads back with nonzero meaning true.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPredicate extends IInterface {
   boolean test() throws RemoteException;

   public abstract static class Stub extends Binder implements IPredicate {
      private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPredicate";
      static final int TRANSACTION_test = 1;

      public Stub() {
         this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPredicate");
      }

      /**
       * Returns null for a null binder. A predicate in the same process is returned itself, so
       * test runs directly on the caller's thread; any other binder is wrapped in a new Proxy.
       */
      public static IPredicate asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPredicate");
            return iin != null && iin instanceof IPredicate ? (IPredicate)iin : new IPredicate.Stub.Proxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Reads nothing beyond the token, calls test, and replies with the marker and 1 or 0.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_test:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPredicate");
            boolean _result = this.test();
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            return true;
         case IBinder.INTERFACE_TRANSACTION:
            // answer with the interface descriptor
            reply.writeString("com.solrelio.weblink.service.interfaces.IPredicate");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IPredicate {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.solrelio.weblink.service.interfaces.IPredicate";
         }

         /**
          * Blocking round trip with only the token as payload, so a caller waits on the
          * predicate's process. An exception reported by the implementation is rethrown by
          * readException.
          */
         public boolean test() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPredicate");
               this.mRemote.transact(Stub.TRANSACTION_test, _data, _reply, 0);
               _reply.readException();
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }
      }
   }
}
