/*
 * Carries a Street View panorama long click over Binder, with the orientation as an optional
 * argument. Stub.asInterface either returns the in-process object or wraps the binder in Proxy.
 * Proxy.onStreetViewPanoramaLongClick sends token, null flag and orientation under
 * FIRST_CALL_TRANSACTION, and Stub.onTransact undoes that sequence before calling the listener.
 * The descriptor string, code and write order are the contract between the two ends.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public interface IOnStreetViewPanoramaLongClickListener extends IInterface {
	abstract class Stub extends Binder implements IOnStreetViewPanoramaLongClickListener {
		/**
		 * Returns null for a null binder and the object itself when queryLocalInterface finds this
		 * type locally; only a remote binder gets a Proxy.
		 */
		public static IOnStreetViewPanoramaLongClickListener asInterface(IBinder binder) {
			IOnStreetViewPanoramaLongClickListener listener = null;
			if (binder == null) {
				listener = null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
				if (iInterface != null && iInterface instanceof IOnStreetViewPanoramaLongClickListener) {
					listener = (IOnStreetViewPanoramaLongClickListener) iInterface;
				} else {
					return new Proxy(binder);
				}
			}

			return listener;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean handled = true;
			switch (code) {
				default:
					handled = super.onTransact(code, data, reply, flags);
					break;
				// Replies to the framework's descriptor query with the string that the interface
				// token is checked against.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
					break;

				case FIRST_CALL_TRANSACTION: {
					data.enforceInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
					StreetViewPanoramaOrientation streetViewPanoramaOrientation = null;
					// The leading int tells whether an orientation follows; 0 means null was sent.
					if (data.readInt() != 0) {
						streetViewPanoramaOrientation = StreetViewPanoramaOrientation.CREATOR.createFromParcel(data);
					}
					onStreetViewPanoramaLongClick(streetViewPanoramaOrientation);
					// Pairs with readException in Proxy; a reply without this header would not
					// parse on the calling side.
					reply.writeNoException();
					break;
				}
			}

			return handled;
		}

		private static class Proxy implements IOnStreetViewPanoramaLongClickListener {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onStreetViewPanoramaLongClick(
					StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
					if (streetViewPanoramaOrientation != null) {
						data.writeInt(1);
						streetViewPanoramaOrientation.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
					// Turns an exception recorded by the remote listener into an exception thrown
					// here.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public abstract void onStreetViewPanoramaLongClick(StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException;
}
