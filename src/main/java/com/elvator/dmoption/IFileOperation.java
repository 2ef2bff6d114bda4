/*
 * Defines a Binder contract for opening, writing and closing files in another process, with every
 * call returning an int. A caller turns an IBinder into an IFileOperation through
 * Stub.asInterface, which returns the object directly when it lives in the same process and
 * otherwise wraps it in a Proxy. The Proxy packs the arguments into a Parcel and sends them under
 * a fixed transaction code. Stub.onTransact unpacks them in the same order and calls the concrete
 * implementation. If a transaction is not handled and a default implementation has been
 * registered, the Proxy calls that instead.
 */
package com.elvator.dmoption;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileOperation extends IInterface
{
  int closeRemoteFile(int handle)
    throws RemoteException;
  
  int openRemoteFile(String path, boolean flag)
    throws RemoteException;
  
  int writeRemoteFile(int handle, byte[] data, int offset, int length)
    throws RemoteException;
  
  /**
   * Receiving side: a service subclasses Stub and implements the three methods, and onTransact
   * dispatches each incoming code to one of them.
   */
  public static abstract class Stub
    extends Binder
    implements IFileOperation
  {
    private static final String DESCRIPTOR = "com.elvator.dmoption.IFileOperation";
    /**
     * These codes must match the literals used in onTransact and in the Proxy's transact calls: 1
     * is open, 2 is write and 3 is close.
     */
    static final int TRANSACTION_closeRemoteFile = 3;
    static final int TRANSACTION_openRemoteFile = 1;
    static final int TRANSACTION_writeRemoteFile = 2;
    
    public Stub()
    {
      attachInterface(this, "com.elvator.dmoption.IFileOperation");
    }
    
    /**
     * Returns null for a null binder. queryLocalInterface finds the object only when the Stub is
     * in this process, so remote binders always get a new Proxy.
     */
    public static IFileOperation asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.elvator.dmoption.IFileOperation");
      if ((localInterface != null) && ((localInterface instanceof IFileOperation))) {
        return (IFileOperation)localInterface;
      }
      return new IFileOperation.Stub.Proxy(binder);
    }
    
    /**
     * Only one default may be registered for the whole process; a second non-null registration
     * throws. A null argument registers nothing and returns false.
     */
    public static boolean setDefaultImpl(IFileOperation impl)
    {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public static IFileOperation getDefaultImpl()
    {
      return Stub.Proxy.sDefaultImpl;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if (code != 1)
      {
        if (code != 2)
        {
          if (code != 3)
          {
            // Any code not in 1–3 other than this descriptor query goes to Binder's default
            // handling. The query is answered by writing the descriptor string.
            if (code != 1598968902) {
              return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.elvator.dmoption.IFileOperation");
            return true;
          }
          // enforceInterface rejects a Parcel whose leading token is not this descriptor, so
          // callers must write it first, as the Proxy does.
          data.enforceInterface("com.elvator.dmoption.IFileOperation");
          code = closeRemoteFile(data.readInt());
          reply.writeNoException();
          reply.writeInt(code);
          return true;
        }
        data.enforceInterface("com.elvator.dmoption.IFileOperation");
        // The read order must stay handle, byte array, offset, length, because that is the order
        // in which the Proxy's writeRemoteFile writes them.
        code = writeRemoteFile(data.readInt(), data.createByteArray(), data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      }
      data.enforceInterface("com.elvator.dmoption.IFileOperation");
      String str = data.readString();
      boolean bool;
      // The boolean travels as an int: any non-zero value reads as true.
      if (data.readInt() != 0) {
        bool = true;
      } else {
        bool = false;
      }
      code = openRemoteFile(str, bool);
      reply.writeNoException();
      reply.writeInt(code);
      return true;
    }
    
    private static class Proxy
      implements IFileOperation
    {
      /**
       * Static, so the fallback set by Stub.setDefaultImpl is shared by every Proxy instance.
       */
      public static IFileOperation sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return mRemote;
      }
      
      public int closeRemoteFile(int handle)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.dmoption.IFileOperation");
          data.writeInt(handle);
          // Flag 0 makes this a two-way call that waits for the reply. A false result means the
          // remote side did not handle the code, and only then is the registered default used.
          boolean bool = mRemote.transact(3, data, reply, 0);
          if ((!bool) && (IFileOperation.Stub.getDefaultImpl() != null))
          {
            handle = IFileOperation.Stub.getDefaultImpl().closeRemoteFile(handle);
            return handle;
          }
          // readException rethrows any exception written on the remote side before the int result
          // is read.
          reply.readException();
          handle = reply.readInt();
          return handle;
        }
        finally
        {
          // Both Parcels are recycled on every path, including the early return through the
          // default implementation.
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.elvator.dmoption.IFileOperation";
      }
      
      public int openRemoteFile(String path, boolean flag)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.dmoption.IFileOperation");
          data.writeString(path);
          int i;
          if (flag) {
            i = 1;
          } else {
            i = 0;
          }
          data.writeInt(i);
          boolean bool = mRemote.transact(1, data, reply, 0);
          if ((!bool) && (IFileOperation.Stub.getDefaultImpl() != null))
          {
            i = IFileOperation.Stub.getDefaultImpl().openRemoteFile(path, flag);
            return i;
          }
          reply.readException();
          i = reply.readInt();
          return i;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int writeRemoteFile(int handle, byte[] buffer, int offset, int length)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.dmoption.IFileOperation");
          data.writeInt(handle);
          // The whole array is sent. Offset and length travel as separate ints and are not applied
          // to the buffer here.
          data.writeByteArray(buffer);
          data.writeInt(offset);
          data.writeInt(length);
          boolean bool = mRemote.transact(2, data, reply, 0);
          if ((!bool) && (IFileOperation.Stub.getDefaultImpl() != null))
          {
            handle = IFileOperation.Stub.getDefaultImpl().writeRemoteFile(handle, buffer, offset, length);
            return handle;
          }
          reply.readException();
          handle = reply.readInt();
          return handle;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  /**
   * No-op implementation: every method returns 0 and asBinder returns null, so it has no Binder
   * behind it.
   */
  public static class Default
    implements IFileOperation
  {
    public IBinder asBinder()
    {
      return null;
    }
    
    public int closeRemoteFile(int handle)
      throws RemoteException
    {
      return 0;
    }
    
    public int openRemoteFile(String path, boolean flag)
      throws RemoteException
    {
      return 0;
    }
    
    public int writeRemoteFile(int handle, byte[] data, int offset, int length)
      throws RemoteException
    {
      return 0;
    }
  }
}
