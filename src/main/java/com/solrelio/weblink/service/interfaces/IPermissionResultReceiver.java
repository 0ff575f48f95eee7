/*
 * Defines a one-method Binder callback that delivers a request code, a result int and an optional
 * Intent, and answers with a boolean. Stub.asInterface yields the local object or a Proxy. The
 * Proxy writes the token, both ints, a presence flag and the Intent, then blocks for the reply.
 * Stub.onTransact fills the reply with the exception marker and the boolean as 1 or 0.
 */
package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermissionResultReceiver extends IInterface {
   boolean onPermissionResult(int requestCode, int result, Intent data) throws RemoteException;

   public abstract static class Stub extends Binder implements IPermissionResultReceiver {
      private static final String DESCRIPTOR = "com.solrelio.weblink.service.interfaces.IPermissionResultReceiver";
      static final int TRANSACTION_onPermissionResult = 1;

      public Stub() {
         this.attachInterface(this, "com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
      }

      /**
       * Returns null for a null binder. A receiver in the same process is returned as itself and
       * called directly; any other binder is wrapped in a new Proxy.
       */
      public static IPermissionResultReceiver asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
            return iin != null && iin instanceof IPermissionResultReceiver ? (IPermissionResultReceiver)iin : new IPermissionResultReceiver.Stub.Proxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * The result case leaves the switch with break and reaches the return true after it, while
       * the other two cases return from inside the switch.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         int _arg0;
         switch(code) {
         case TRANSACTION_onPermissionResult:
            data.enforceInterface("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
            _arg0 = data.readInt();
            int _arg1 = data.readInt();
            Intent _arg2;
            // A leading 0 stands for a null Intent. Otherwise the Intent follows and is rebuilt
            // with Intent.CREATOR.
            if (data.readInt() != 0) {
               _arg2 = Intent.CREATOR.createFromParcel(data);
            } else {
               _arg2 = null;
            }

            boolean _result = this.onPermissionResult(_arg0, _arg1, _arg2);
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            break;
         case IBinder.INTERFACE_TRANSACTION:
            // answer with the interface descriptor
            reply.writeString("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }

         return true;
      }

      private static class Proxy implements IPermissionResultReceiver {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.solrelio.weblink.service.interfaces.IPermissionResultReceiver";
         }

         /**
          * Not one-way: the sender blocks until the receiver returns, then reads the exception
          * marker and the boolean, with any nonzero int meaning true. Example: with a null Intent
          * the request Parcel holds the token, requestCode, result and 0.
          */
         public boolean onPermissionResult(int requestCode, int result, Intent data) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.solrelio.weblink.service.interfaces.IPermissionResultReceiver");
               _data.writeInt(requestCode);
               _data.writeInt(result);
               if (data != null) {
                  _data.writeInt(1);
                  data.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               this.mRemote.transact(Stub.TRANSACTION_onPermissionResult, _data, _reply, 0);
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
