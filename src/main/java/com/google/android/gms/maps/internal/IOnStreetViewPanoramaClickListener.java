/*
 * Bridges a Street View panorama click across a Binder boundary, carrying an optional
 * StreetViewPanoramaOrientation. asInterface returns the local implementation when the binder
 * lives in this process, and otherwise wraps the binder in Proxy. Proxy writes the interface
 * token, a presence flag and the orientation. Stub.onTransact on the receiving side checks the
 * token, rebuilds the orientation and calls onStreetViewPanoramaClick. Both sides must keep the
 * same descriptor string, transaction code and field order.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public interface IOnStreetViewPanoramaClickListener extends IInterface {
	abstract class Stub extends Binder implements IOnStreetViewPanoramaClickListener {
		/**
		 * A null binder yields null. A binder whose local interface already has this type is
		 * returned as it is, so calls within one process skip parceling.
		 */
		public static IOnStreetViewPanoramaClickListener asInterface(IBinder binder) {
			IOnStreetViewPanoramaClickListener listener = null;
			if (binder == null) {
				listener = null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaClickListener");
				if (iInterface != null && iInterface instanceof IOnStreetViewPanoramaClickListener) {
					listener = (IOnStreetViewPanoramaClickListener) iInterface;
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
				// Answers the framework's descriptor query with the same string that asInterface
				// and enforceInterface use.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.google.android.gms.maps.internal.IOnStreetViewPanoramaClickListener");
					break;

				case FIRST_CALL_TRANSACTION: {
					data.enforceInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaClickListener");
					StreetViewPanoramaOrientation streetViewPanoramaOrientation = null;
					// A flag of 0 means the caller passed null, so the listener gets null and
					// nothing more is read from the parcel.
					if (data.readInt() != 0) {
						streetViewPanoramaOrientation = StreetViewPanoramaOrientation.CREATOR.createFromParcel(data);
					}
					onStreetViewPanoramaClick(streetViewPanoramaOrientation);
					// Writes the status header that Proxy consumes with readException; the two
					// must stay paired.
					reply.writeNoException();
					break;
				}
			}

			return handled;
		}

		private static class Proxy implements IOnStreetViewPanoramaClickListener {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onStreetViewPanoramaClick(StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.google.android.gms.maps.internal.IOnStreetViewPanoramaClickListener");
					if (streetViewPanoramaOrientation != null) {
						data.writeInt(1);
						streetViewPanoramaOrientation.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
					// Rethrows on this side any exception that the remote side reported in the
					// reply header.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public abstract void onStreetViewPanoramaClick(StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException;
}
