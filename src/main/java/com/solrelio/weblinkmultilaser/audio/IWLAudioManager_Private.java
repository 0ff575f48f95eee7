/*
 * Carries the private audio manager calls across a Binder boundary. Stub turns incoming
 * transactions back into calls on abstract methods that a subclass implements, and Proxy turns
 * local calls into Parcels sent through a remote binder. Both ends share the descriptor and the
 * transaction codes, and must read and write arguments in the same order. An optional Parcelable
 * argument is preceded by an int flag, 1 when present and 0 for null. setPreroll and setMuxOffset
 * are sent one-way, so no reply or error comes back to the caller.
 */
package com.solrelio.weblinkmultilaser.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/**
 * The private audio manager interface used by WebLink to initialize the audio configuration.
 *
 */
public interface IWLAudioManager_Private extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IWLAudioManager_Private {
        /**
         * The proxy writes this string as the interface token and the stub checks it with
         * enforceInterface, so both ends must use exactly the same value or the transaction is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.solrelio.weblinkmultilaser.audio.IWLAudioManager_Private";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering the stub under the descriptor lets queryLocalInterface find it in the
            // same process, so asInterface can skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.solrelio.weblinkmultilaser.audio.IWLAudioManager_Private interface,
         * generating a proxy if needed.
         */
        public static IWLAudioManager_Private asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // In the stub's own process this returns the stub itself, so calls run directly
            // without marshalling; otherwise a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWLAudioManager_Private))) {
                return ((IWLAudioManager_Private) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxy writes
                // as its token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    WLAudioFormat arg0;
                    // A nonzero flag means a Parcelable follows; the format is read before the
                    // channel config because the proxy writes them in that order.
                    if ((0 != data.readInt())) {
                        arg0 = WLAudioFormat.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    WLAudioChannelConfig arg1;
                    if ((0 != data.readInt())) {
                        arg1 = WLAudioChannelConfig.CREATOR.createFromParcel(data);
                    } else {
                        arg1 = null;
                    }

                    this.init(arg0, arg1);
                    // Marks success in the reply, so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getInterfaceRevision: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getInterfaceRevision();
                    reply.writeNoException();
                    // The result comes after the no-exception marker, matching the proxy, which
                    // calls readException before readInt.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setPreroll: {
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written here because the proxy sends this call one-way with a
                    // null reply Parcel.
                    this.setPreroll(data.readInt());
                    return true;
                }
                case TRANSACTION_setMuxOffset: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setMuxOffset(data.readInt());
                    return true;
                }
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION; stub and proxy must use the same numbering,
         * so changing the order changes which method a peer reaches.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getInterfaceRevision = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setPreroll = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setMuxOffset = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Remote-side IPC implementation stub class.
         */
        private static class Proxy implements IWLAudioManager_Private {
            /**
             * Every proxy call is sent through this binder with transact.
             */
            Proxy(IBinder remote) {
                m_remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return m_remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void init(WLAudioFormat format, WLAudioChannelConfig channelConfig) throws RemoteException {
                // Parcels come from the shared pool and are recycled in the finally block, even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if ((format != null)) {
                        _data.writeInt(1);
                        format.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((channelConfig != null)) {
                        _data.writeInt(1);
                        channelConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so it blocks until the stub returns;
                    // readException then rethrows any error the remote side wrote.
                    m_remote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getInterfaceRevision() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    m_remote.transact(Stub.TRANSACTION_getInterfaceRevision, _data, _reply, 0);
                    _reply.readException();
                    // The revision is only valid after readException has consumed the status
                    // marker.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPreroll(int preroll) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(preroll);
                    // FLAG_ONEWAY returns without waiting for the remote side, so a failure in the
                    // remote setPreroll is never reported here.
                    m_remote.transact(Stub.TRANSACTION_setPreroll, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setMuxOffset(int muxOffset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(muxOffset);
                    // Like setPreroll, this is one-way, so calls return before the remote value
                    // has been applied.
                    m_remote.transact(Stub.TRANSACTION_setMuxOffset, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Set once in the constructor; asBinder exposes it so the proxy can be passed on as a
             * binder.
             */
            private IBinder m_remote;
        }
    }

    /**
     * Initializes the audio manager.
     *
     * @param audioFormat   The audio format used to initialize the audio manager
     * @param channelConfig The audio channel dispatching used in WebLink
     */
    void init(WLAudioFormat audioFormat, WLAudioChannelConfig channelConfig) throws RemoteException;

    /**
     * Returns the audio manager interface revision.
     *
     * @return The audio manager interface revision
     */
    int getInterfaceRevision() throws RemoteException;

    /**
     * Set the preroll value.
     * @param preroll The preroll value
     */
    void setPreroll(int preroll) throws RemoteException;

    /**
     * Set the MUX offset.
     * @param muxOffset The MUX offset value
     */
    void setMuxOffset(int muxOffset) throws RemoteException;
}
