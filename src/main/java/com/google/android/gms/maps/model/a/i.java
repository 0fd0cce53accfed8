/*
 * Defines a Binder interface that fetches one map tile for an x, y and zoom triple across a
 * process boundary. The static a(IBinder) call gives callers an i, either the local object or a
 * Proxy around a remote binder. Proxy writes the interface token and the three ints, then sends
 * FIRST_CALL_TRANSACTION. onTransact in the stub checks the token, reads the ints in the same
 * order, calls the local a, and writes back a presence flag followed by the Tile.
 */
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface i extends IInterface {
    public abstract Tile a(int x, int y, int zoom) throws RemoteException;

    public abstract static class a extends Binder implements i {
        /**
         * A null binder gives null. A same-process object that implements i is returned directly,
         * so no parceling happens; any other binder is wrapped in a Proxy.
         */
        public static i a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queried = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            if ((queried != null) && ((queried instanceof i))) {
                return (i) queried;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                // Interface descriptor query
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    break;
                }
                case FIRST_CALL_TRANSACTION: {
                    data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    // The ints are read in the order Proxy writes them (x, y, zoom), so changing
                    // the order on either side swaps the coordinates.
                    Tile tile = a(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    // A leading int of 1 or 0 tells the reader whether a Tile follows, which is
                    // how a null result crosses the boundary; Proxy reads this flag before
                    // creating a Tile.
                    if (tile != null) {
                        reply.writeInt(1);
                        tile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                default:
                    // Binder's default handling deals with any other code.
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }

        private static class Proxy implements i {
            private IBinder remote;

            Proxy(IBinder remoteBinder) {
                remote = remoteBinder;
            }

            @Override
            public Tile a(int x, int y, int zoom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(zoom);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows an exception written by the remote side before any result is read.
                    reply.readException();
                    Tile tile;
                    if (reply.readInt() != 0) {
                        tile = Tile.CREATOR.createFromParcel(reply);
                    } else {
                        tile = null;
                    }
                    return tile;
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or reading
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
