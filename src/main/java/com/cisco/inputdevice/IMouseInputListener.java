/*
 * Defines a Binder interface with a single call that carries a MotionEvent from one process to
 * another. A receiver extends Stub and implements OnMouseEvent. A sender calls asInterface on an
 * IBinder, which returns the local object in the same process and otherwise wraps the binder in
 * Proxy. Proxy writes the interface token, a presence flag and the event into a Parcel, then sends
 * transaction code 1 one-way, so the sender does not wait. Stub.onTransact reads these fields in
 * the same order and calls OnMouseEvent.
 */
package com.cisco.inputdevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface IMouseInputListener extends IInterface {
	public void OnMouseEvent(MotionEvent headGestureEvent) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IMouseInputListener {
		/**
		 * Both sides must use the same string, because Proxy writes it as the interface token,
		 * onTransact checks it, and queryLocalInterface looks it up by it.
		 */
		private static final String DESCRIPTOR = "com.cisco.inputdevice.IMouseInputListener";
	
	    /**
	     * Proxy and onTransact must agree on this code, or the call falls through to
	     * super.onTransact.
	     */
	    static final int TRANSACTION_OnMouseEvent = 1;
	
	    /** Construct the stub and attach it to the interface. */
	    public Stub() {
	        // Registering under DESCRIPTOR lets asInterface hand back this object directly within
	        // the same process, so the call skips parceling.
	        this.attachInterface(this, DESCRIPTOR);
	    }
	
	    /**
	     * Cast an IBinder object into an IMouseInputListener interface,
	     * generating a proxy if needed.
	     */
	    public static IMouseInputListener asInterface(IBinder obj) {
	        if ((obj == null)) {
	            return null;
	        }
	        IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof IMouseInputListener))) {
	            return ((IMouseInputListener) iin);
	        }
	        // Any other binder, such as one from another process, is wrapped so that calls go
	        // through transact.
	        return new Proxy(obj);
	    }
	
	    @Override
	    public IBinder asBinder() {
	        return this;
	    }
	
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws RemoteException {
	        switch (code) {
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	
	            case TRANSACTION_OnMouseEvent: {
	                data.enforceInterface(DESCRIPTOR);
	                MotionEvent _arg0;
	                // A presence flag written by Proxy: nonzero means an event follows, and zero
	                // delivers null.
	                if (0 != data.readInt()) {
	                    _arg0 = MotionEvent.CREATOR.createFromParcel(data);
	                } else {
	                    _arg0 = null;
	                }	
	                this.OnMouseEvent(_arg0);
	                return true;
	            }
	        }
	        return super.onTransact(code, data, reply, flags);
	    }
	
	    private static class Proxy implements IMouseInputListener {
	        private IBinder mRemote;
	
	        Proxy(IBinder remote) {
	            mRemote = remote;
	        }
	
	        @Override
	        public IBinder asBinder() {
	            return mRemote;
	        }
	
	        public String getInterfaceDescriptor() {
	            return DESCRIPTOR;
	        }
	
	        @Override
	        public void OnMouseEvent(MotionEvent headGestureEvent) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                if ((null != headGestureEvent)) {
	                    _data.writeInt(1);
	                    headGestureEvent.writeToParcel(_data, 0);
	                } else {
	                    _data.writeInt(0);
	                }	
	                // FLAG_ONEWAY returns without waiting, so reply is null and errors thrown by
	                // the receiver don't reach the sender.
	                mRemote.transact(Stub.TRANSACTION_OnMouseEvent, _data, null, IBinder.FLAG_ONEWAY);
	            } finally {
	                // Recycling in finally returns the Parcel even when writing or transact
	                // throws.
	                _data.recycle();
	            }
	        }	
	    }
	}
}
