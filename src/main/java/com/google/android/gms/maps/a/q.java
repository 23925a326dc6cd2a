package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

/**
 * Same binder layout as the click listener, but under its own descriptor, so the two listeners
 * cannot be mixed up across processes.
 */
public interface q extends IInterface {
	abstract class a_2 extends Binder implements q {
		/**
		 * Null binder yields null; an in-process object is returned as is; anything else gets
		 * wrapped in a proxy.
		 */
		public static q a(IBinder binder) {
			q listener = null;
			if (binder == null) {
				listener = null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
				if (iInterface != null && iInterface instanceof q) {
					listener = (q) iInterface;
				} else {
					return new a_3(binder);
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
			boolean flag = true;
			switch (code) {
				default:
					flag = super.onTransact(code, data, reply, flags);
					break;
				// Interface query transaction: answers with this listener's descriptor string.
				case 1598968902:
					reply.writeString("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
					break;

				case 1: {
					data.enforceInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
					StreetViewPanoramaOrientation streetViewPanoramaOrientation = null;
					// A 0 marker means null was sent; any other value means a parcelled
					// orientation follows.
					if (data.readInt() != 0) {
						streetViewPanoramaOrientation = StreetViewPanoramaOrientation.CREATOR.createFromParcel(data);
					}
					a(streetViewPanoramaOrientation);
					reply.writeNoException();
					break;
				}
			}

			return flag;
		}

		private static class a_3 implements q {
			private IBinder a;

			a_3(IBinder iBinder) {
				this.a = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.a;
			}

			@Override
			public void a(
					StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException {
				// The write order here (token, presence flag, optional object) must match the read
				// order in onTransact exactly.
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
					this.a.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public abstract void a(StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException;
}
