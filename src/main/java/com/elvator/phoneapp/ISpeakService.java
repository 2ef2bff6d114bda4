/*
 * Binder interface for the screen reader's speak service, with a Stub that receives calls and a
 * Proxy that sends them. Each call carries the interface token and then its arguments in
 * declaration order, with the optional callback binder last. Stub.onTransact checks the token,
 * reads the arguments in that same order and calls the matching abstract method. It then writes an
 * exception header and, for methods that return a value, one int. The transaction numbers and
 * argument order are the wire format both processes must share.
 */
package com.elvator.phoneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the screen reader's speak service (com.elvator.phoneapp). The speak calls
 * return an utterance id (negative = not queued); a non-null callback hears when it ends. queueMode:
 * 0 flush, 1 queue, 2 speak now, 3 speak now to the end.
 */
public interface ISpeakService extends IInterface
{
  int speak(int ttsType, String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  int scenceSpeak(int scene, String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  int speakIndependentBd(String prefix, String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  int speakIndependentVv(String prefix, String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  int speakIndependent(String character, String prefix, String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  int speakSingleVoice(String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  int speakWithThirdTts(String tts, String text, int queueMode, ISpeakCallback callback)
    throws RemoteException;

  void stopIndependent(int type, int ttsType)
    throws RemoteException;

  void speakSample(int type, String text)
    throws RemoteException;

  boolean stopNotificationSpeak(int gesture)
    throws RemoteException;

  boolean IsEvalVersion()
    throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements ISpeakService
  {
    private static final String DESCRIPTOR = "com.elvator.phoneapp.ISpeakService";
    /**
     * Codes run consecutively from 1 to 11; the range check in onTransact depends on that.
     */
    static final int TRANSACTION_speak = 1;
    static final int TRANSACTION_scenceSpeak = 2;
    static final int TRANSACTION_speakIndependentBd = 3;
    static final int TRANSACTION_speakIndependentVv = 4;
    static final int TRANSACTION_speakIndependent = 5;
    static final int TRANSACTION_speakSingleVoice = 6;
    static final int TRANSACTION_speakWithThirdTts = 7;
    static final int TRANSACTION_stopIndependent = 8;
    static final int TRANSACTION_speakSample = 9;
    static final int TRANSACTION_stopNotificationSpeak = 10;
    static final int TRANSACTION_IsEvalVersion = 11;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static ISpeakService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof ISpeakService))) {
        return (ISpeakService)localInterface;
      }
      return new ISpeakService.Stub.Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Codes outside 1..11, such as other framework codes, go to Binder's default handling.
      if (code < TRANSACTION_speak || code > TRANSACTION_IsEvalVersion) {
        return super.onTransact(code, data, reply, flags);
      }
      // The token check happens once, before any argument is read.
      data.enforceInterface(DESCRIPTOR);
      int result;
      switch (code)
      {
      case TRANSACTION_speak:
        // The callback arrives as a binder and is wrapped by asInterface; when the Proxy sent no
        // callback this gives null.
        result = speak(data.readInt(), data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_scenceSpeak:
        result = scenceSpeak(data.readInt(), data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_speakIndependentBd:
        result = speakIndependentBd(data.readString(), data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_speakIndependentVv:
        result = speakIndependentVv(data.readString(), data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_speakIndependent:
        // Three strings in the order character, prefix, text, matching the Proxy's writes.
        result = speakIndependent(data.readString(), data.readString(), data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_speakSingleVoice:
        result = speakSingleVoice(data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_speakWithThirdTts:
        result = speakWithThirdTts(data.readString(), data.readString(), data.readInt(), ISpeakCallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_stopIndependent:
        // The two void methods reply with the exception header only; Proxy.call with hasResult
        // false reads nothing further.
        stopIndependent(data.readInt(), data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_speakSample:
        speakSample(data.readInt(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_stopNotificationSpeak:
        // The boolean travels as an int: any nonzero value is true.
        result = stopNotificationSpeak(data.readInt()) ? 1 : 0;
        break;
      default:
        // After the range check, code 11 is the only one left for default.
        result = IsEvalVersion() ? 1 : 0;
        break;
      }
      reply.writeNoException();
      // The int follows the exception header, matching reply.readException and then readInt in
      // Proxy.call.
      reply.writeInt(result);
      return true;
    }

    private static class Proxy
      implements ISpeakService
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

      /**
       * Sends the parcel written so far and reads back the int result; both parcels go back to
       * the pool in every case.
       */
      private int call(int code, Parcel data, boolean hasResult)
        throws RemoteException
      {
        // call takes ownership of data and recycles it, so callers must not use the parcel
        // afterwards.
        Parcel reply = Parcel.obtain();
        try
        {
          // Flags 0: synchronous, so the caller waits for the service's reply.
          mRemote.transact(code, data, reply, 0);
          reply.readException();
          // The void methods pass hasResult false and ignore the 0 returned.
          return hasResult ? reply.readInt() : 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * The token is written first so that every argument follows it, as enforceInterface expects.
       */
      private Parcel obtain()
      {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      private static IBinder binderOf(ISpeakCallback callback)
      {
        // A null callback is sent as a null binder, which the service side reads back as no
        // callback.
        return callback != null ? callback.asBinder() : null;
      }

      public int speak(int ttsType, String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(ttsType);
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        // The returned int is the utterance id the service assigned.
        return call(TRANSACTION_speak, data, true);
      }

      public int scenceSpeak(int scene, String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(scene);
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        return call(TRANSACTION_scenceSpeak, data, true);
      }

      public int speakIndependentBd(String prefix, String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(prefix);
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        return call(TRANSACTION_speakIndependentBd, data, true);
      }

      public int speakIndependentVv(String prefix, String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(prefix);
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        return call(TRANSACTION_speakIndependentVv, data, true);
      }

      public int speakIndependent(String character, String prefix, String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(character);
        data.writeString(prefix);
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        // The argument order here must stay in step with the reads in Stub.onTransact.
        return call(TRANSACTION_speakIndependent, data, true);
      }

      public int speakSingleVoice(String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        return call(TRANSACTION_speakSingleVoice, data, true);
      }

      public int speakWithThirdTts(String tts, String text, int queueMode, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(tts);
        data.writeString(text);
        data.writeInt(queueMode);
        data.writeStrongBinder(binderOf(callback));
        return call(TRANSACTION_speakWithThirdTts, data, true);
      }

      public void stopIndependent(int type, int ttsType)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(type);
        data.writeInt(ttsType);
        call(TRANSACTION_stopIndependent, data, false);
      }

      public void speakSample(int type, String text)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(type);
        data.writeString(text);
        call(TRANSACTION_speakSample, data, false);
      }

      public boolean stopNotificationSpeak(int gesture)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(gesture);
        // The service sends 1 or 0, and any nonzero value is taken as true.
        return call(TRANSACTION_stopNotificationSpeak, data, true) != 0;
      }

      public boolean IsEvalVersion()
        throws RemoteException
      {
        // Only the interface token is sent, followed by the transaction code.
        return call(TRANSACTION_IsEvalVersion, obtain(), true) != 0;
      }
    }
  }
}
