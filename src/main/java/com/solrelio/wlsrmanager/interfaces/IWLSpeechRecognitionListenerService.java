/*
 * Binder plumbing for a listener that receives speech recognition results across processes. A
 * caller gets an implementation through Stub.asInterface, which returns the local object when the
 * binder lives in the same process and otherwise wraps it in Proxy. Proxy writes each call into a
 * Parcel headed by the interface token and sends it with a transaction code. Stub.onTransact
 * checks the token, reads the arguments back in the same order and dispatches to the abstract
 * methods the receiving side implements, so both sides must agree on codes and argument order.
 */
package com.solrelio.wlsrmanager.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.srmanager.grammar.SpeechIntent;

public interface IWLSpeechRecognitionListenerService extends IInterface {
    abstract class Stub extends Binder implements IWLSpeechRecognitionListenerService {
        private static final String DESCRIPTOR = "com.solrelio.wlsrmanager.interfaces.IWLSpeechRecognitionListenerService";
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION that Proxy and the onTransact
         * switch both use; changing one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_onIntentRecognized = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_OnFreeSpeechRecognized = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements IWLSpeechRecognitionListenerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onIntentRecognized(SpeechIntent intent, double averageConfidence) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading int flags whether a SpeechIntent follows, 1 for present and 0 for
                    // null, so the receiver knows whether to run SpeechIntent.CREATOR before
                    // reading the double.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeDouble(averageConfidence);
                    // Flags 0 makes this a blocking two-way call, and readException then rethrows
                    // any exception the remote side wrote into the reply.
                    this.mRemote.transact(Stub.TRANSACTION_onIntentRecognized, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void OnFreeSpeechRecognized(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(message);
                    this.mRemote.transact(Stub.TRANSACTION_OnFreeSpeechRecognized, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface skips the proxy for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when queryLocalInterface yields
         * one of this type, and otherwise a new Proxy over the remote binder.
         */
        public static IWLSpeechRecognitionListenerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IWLSpeechRecognitionListenerService)) {
                return new Proxy(obj);
            }
            return (IWLSpeechRecognitionListenerService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onIntentRecognized:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the proxy's write order: the presence int, then the
                    // parcelled SpeechIntent when that int is nonzero, then the confidence double.
                    // Java evaluates the arguments left to right, which keeps that order.
                    onIntentRecognized(data.readInt() != 0 ? SpeechIntent.CREATOR.createFromParcel(data) : null, data.readDouble());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnFreeSpeechRecognized:
                    data.enforceInterface(DESCRIPTOR);
                    OnFreeSpeechRecognized(data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query with the interface name; unknown codes
                // fall through to Binder's default handling.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void OnFreeSpeechRecognized(String message) throws RemoteException;

    void onIntentRecognized(SpeechIntent speechIntent, double confidence) throws RemoteException;
}
