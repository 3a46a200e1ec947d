// Stand-in for com.cisco.inputdevice.IMouseInputService, the mouse input service of Cisco's
// tablet (AIDL interface): the client side that binds to it and registers for right-button
// events, in the form of its companion IMouseInputListener.
package com.cisco.inputdevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMouseInputService extends IInterface {
    public void registerMouseRightButtonListener(IMouseInputListener listener) throws RemoteException;

    public void unregisterMouseRightButtonListener(IMouseInputListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IMouseInputService {
        private static final String DESCRIPTOR = "com.cisco.inputdevice.IMouseInputService";

        /**
         * AIDL numbers methods from IBinder.FIRST_CALL_TRANSACTION, which is 1, in declaration
         * order. So these codes reach the real service only if it declares register before
         * unregister.
         */
        static final int TRANSACTION_registerMouseRightButtonListener = 1;
        static final int TRANSACTION_unregisterMouseRightButtonListener = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMouseInputService interface,
         * generating a proxy if needed.
         */
        public static IMouseInputService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMouseInputService) {
                return (IMouseInputService) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerMouseRightButtonListener:
                    data.enforceInterface(DESCRIPTOR);
                    registerMouseRightButtonListener(IMouseInputListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterMouseRightButtonListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterMouseRightButtonListener(IMouseInputListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMouseInputService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerMouseRightButtonListener(IMouseInputListener listener) throws RemoteException {
                call(TRANSACTION_registerMouseRightButtonListener, listener);
            }

            @Override
            public void unregisterMouseRightButtonListener(IMouseInputListener listener) throws RemoteException {
                call(TRANSACTION_unregisterMouseRightButtonListener, listener);
            }

            private void call(int code, IMouseInputListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
