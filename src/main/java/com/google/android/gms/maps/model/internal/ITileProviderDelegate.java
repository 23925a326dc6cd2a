/*
 * Carries tile requests over Binder. Proxy.getTile sends x, y and zoom in that order.
 * Stub.onTransact reads them back, calls getTile and replies with a status header, then a 0 flag
 * or a 1 flag followed by the Tile. The reply order (header, flag, tile) must match the order in
 * which Proxy reads it.
 */
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface ITileProviderDelegate extends IInterface {
	abstract class Stub extends Binder implements ITileProviderDelegate {
		/**
		 * A null binder gives null, and an in-process object of this type is returned directly;
		 * any other binder is wrapped in a Proxy.
		 */
		public static ITileProviderDelegate asInterface(IBinder binder) {
			ITileProviderDelegate delegate = null;
			if (binder == null) {
				delegate = null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
				if (iInterface != null && iInterface instanceof ITileProviderDelegate) {
					delegate = (ITileProviderDelegate) iInterface;
				} else {
					return new Proxy(binder);
				}
			}

			return delegate;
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
				case INTERFACE_TRANSACTION:
					reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
					break;

				case FIRST_CALL_TRANSACTION: {
					data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
					// Java evaluates arguments left to right, so the three readInt calls yield x,
					// y and zoom in the order Proxy wrote them.
					Tile tile = getTile(data.readInt(), data.readInt(), data.readInt());
					// The status header goes before the flag because Proxy calls readException
					// before readInt.
					reply.writeNoException();
					if (tile != null) {
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE marks the tile as the return value of this
						// call, not as an argument.
						tile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					break;
				}
			}

			return handled;
		}

		private static class Proxy implements ITileProviderDelegate {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public Tile getTile(int x, int y, int zoom) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				Tile tile;
				try {
					data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
					data.writeInt(x);
					data.writeInt(y);
					data.writeInt(zoom);
					this.remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
					reply.readException();
					// A 0 flag means the provider returned null, and the method passes that null
					// on to its caller.
					if (reply.readInt() != 0) {
						tile = Tile.CREATOR.createFromParcel(reply);
					} else {
						tile = null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}

				return tile;
			}
		}
	}

	public abstract Tile getTile(int x, int y, int zoom) throws RemoteException;
}
