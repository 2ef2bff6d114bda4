/*
 * Binder interface through which the speak service reports the end of an utterance. Stub is the
 * receiving side: it attaches itself under DESCRIPTOR and unpacks incoming transactions into
 * onFinished. asInterface returns the object itself within the same process and otherwise wraps
 * the binder in a Proxy. The Proxy writes the same two ints in the order Stub reads them.
 */
package com.elvator.phoneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the speak service: the service calls onFinished when an utterance it
 * returned an id for has ended (status 0 = spoken to the end).
 */
public interface ISpeakCallback extends IInterface
{
  void onFinished(int utteranceId, int status)
    throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements ISpeakCallback
  {
    /**
     * Both sides must use the same descriptor; it is written as the interface token and checked by
     * enforceInterface.
     */
    private static final String DESCRIPTOR = "com.elvator.phoneapp.ISpeakCallback";
    static final int TRANSACTION_onFinished = 1;

    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object to callers in the
      // same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static ISpeakCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // A local object is called directly without parceling; any other binder is treated as
      // remote.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof ISpeakCallback))) {
        return (ISpeakCallback)localInterface;
      }
      return new ISpeakCallback.Stub.Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Answers the Binder framework's descriptor query.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code != TRANSACTION_onFinished) {
        return super.onTransact(code, data, reply, flags);
      }
      // Throws SecurityException if the parcel does not start with this interface's token.
      data.enforceInterface(DESCRIPTOR);
      // Arguments are read in the order the Proxy writes them: utteranceId first, then status.
      onFinished(data.readInt(), data.readInt());
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements ISpeakCallback
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      public IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void onFinished(int utteranceId, int status)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(utteranceId);
          data.writeInt(status);
          // Flags 0 make the call synchronous, so it blocks until the receiver's onTransact
          // returns.
          mRemote.transact(TRANSACTION_onFinished, data, reply, 0);
          // Rethrows on this side any exception the receiver wrote into the reply.
          reply.readException();
        }
        finally
        {
          // Recycled in finally, so both parcels return to the pool even if transact throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
