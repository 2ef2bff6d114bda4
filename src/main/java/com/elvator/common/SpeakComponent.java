/*
 * Wraps a remote ISpeakService so callers can request speech and learn when each utterance ends.
 * Each speak variant calls the service, passing mSpeakCallback only when a listener is given. It
 * then stores the listener in mSpeakEndListenerMap under the returned utterance ID. When the
 * service calls mSpeakCallback, a message is posted to UiHandler on the main looper, and
 * onUtteranceFinished removes and invokes the matching listener. setSpeakService must supply the
 * service, context and connection first; while the service is null, calls return -1 and
 * retryConnect tries to rebind.
 */
package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;

import com.elvator.common.tts.MainVoiceScene;
import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.phoneapp.ISpeakService;

public class SpeakComponent {

  /**
   * Moves results from binder callbacks and from failed speak calls onto the main looper, so the
   * IDmSpeakEndListener callbacks it dispatches run on the main thread.
   */
  private static final class UiHandler extends WeakReferenceHandler<SpeakComponent> {
    public UiHandler(SpeakComponent comp, Looper looper) {
      super(comp, looper);
    }

    @Override
    protected void handleMessage(final Message msg, final SpeakComponent comp) {
      switch (msg.what) {
        case MSG_UTTERANCE_FINISHED:
          comp.onUtteranceFinished(msg.arg1, msg.arg2);
          break;
        case MSG_INVALID_UTERANCE:
          comp.onInvalidUtterance((IDmSpeakEndListener) msg.obj);
          break;
      }
    }
  }

  public static final int MSG_UTTERANCE_FINISHED = 1;
  public static final int MSG_INVALID_UTERANCE = 2;

  public static final int INVALID_UTERANCE_ID = -1;

  private Context mContext = null;
  private ISpeakService mService = null;
  private ServiceConnection mConnection = null;
  /**
   * Time of the last bindService attempt; because it starts at 0, the first retryConnect call
   * always passes the throttle.
   */
  private long mLastTryConnnectTime = 0;
  
  /**
   * Sticky flags: once a service variant returns an ID above 0, its flag stays true, and later
   * calls in that family keep the service result instead of falling back to a plain speak.
   * superNewSpeakIndependent is shared by both speakIndependentBd overloads, speakSingleVoice and
   * speakWithThirdTts. superVvSpeakIndependent is used only by speakIndependentVv, and
   * superScenceSpeak only by the scene speak.
   */
  private boolean superNewSpeakIndependent = false;
  private boolean superVvSpeakIndependent = false;
  private boolean superScenceSpeak = false;

  /**
   * Speak variants hold this lock across the remote call and the put, and onUtteranceFinished
   * takes it too, so a finish cannot be looked up before its listener is stored.
   */
  private final Object mSpeakEndListenerMapLock = new Object();

  private final SparseArray<IDmSpeakEndListener> mSpeakEndListenerMap =
      new SparseArray<IDmSpeakEndListener>();

  /**
   * Runs when the service reports completion and only forwards the ID and status as arg1/arg2 to
   * the main-looper handler.
   */
  private final ISpeakCallback mSpeakCallback = new ISpeakCallback.Stub() {

    @Override
    public void onFinished(int utteranceId, int status) throws RemoteException {
      mUiHandler.obtainMessage(MSG_UTTERANCE_FINISHED, utteranceId, status).sendToTarget();
    }

  };

  private final UiHandler mUiHandler = new UiHandler(this, Looper.getMainLooper());

  /**
   * The context and connection are kept for retryConnect to rebind with; a null service marks the
   * component as disconnected.
   */
  public void setSpeakService(ISpeakService service, Context context,
      ServiceConnection connection) {
    mContext = context;
    mService = service;
    mConnection = connection;
  }

  public ISpeakService getSpeakService() {
    return mService;
  }

  public void setContext(Context context) {
    mContext = context;
  }
  
  public boolean isSpeakServiceConnected() {
      return (mService != null);
  }

  /**
   * The MainVoiceScene overloads go through scenceSpeak and its fallback, while the int overloads
   * go straight to the service. Each wrapper only fixes the queue mode (2 here, 3 for ToEnd, 1 for
   * speak, 0 for flush), whose meaning the service decides.
   */
  public int speakNow(MainVoiceScene sc, String text, IDmSpeakEndListener listener) {
    return speak(sc, text, 2, listener);
  }

  public int speakNow(int ttsType, String text, IDmSpeakEndListener listener) {
    return speak(ttsType, text, 2, listener);
  }

  public int speakNowToEnd(int ttsType, String text, IDmSpeakEndListener listener) {
    return speak(ttsType, text, 3, listener);
  }

  public int speakNowToEnd(MainVoiceScene sc, String text, IDmSpeakEndListener listener) {
    return speak(sc, text, 3, listener);
  }

  public int speak(int ttsType, String text, IDmSpeakEndListener listener) {
    return speak(ttsType, text, 1, listener);
  }

  public int speakFlush(int ttsType, String text, IDmSpeakEndListener listener) {
    return speak(ttsType, text, 0, listener);
  }

  /**
   * When disconnected, the request is dropped rather than queued, and only a throttled rebind is
   * triggered.
   */
  public void stopIndependent(int type, int ttsType) {
      if (isSpeakServiceConnected()) {
          try {
              mService.stopIndependent(type, ttsType);
          } catch (RemoteException e) {
              e.printStackTrace();
          }
      } else {
          retryConnect();
      }
  }
  
  /**
   * Rebinds only when disconnected and both context and connection are known, and at most once per
   * 2000 ms. For example, a call at t=0 binds, one at t=1500 is skipped, and one at t=2100 binds
   * again. The timestamp is set before bindService, so a bind that fails still counts toward the
   * throttle.
   */
  public void retryConnect() {
      if (mService == null && mConnection != null && mContext != null)
      {
          if ((System.currentTimeMillis() - mLastTryConnnectTime) > 2000)
          {
              mLastTryConnnectTime = System.currentTimeMillis();
              mContext.bindService(SessionManager.getIntentOfSpeakService(), mConnection, Context.BIND_AUTO_CREATE);
          }
      }
  }
  
  public void speakSample(int type, String text) {
      if (isSpeakServiceConnected()) {
          try {
              mService.speakSample(type, text);
          } catch (RemoteException e) {
              e.printStackTrace();
          }
      } else {
          retryConnect();
      }
  }
  
  /**
   * Passes the caller's own ISpeakCallback straight to the service, bypassing the listener map and
   * UiHandler. Returns -1 when disconnected or on RemoteException.
   */
  public int speak(int ttsType, String text, int queueMode, ISpeakCallback callback) { 
      if (isSpeakServiceConnected()) {
            try {
                return mService.speak(ttsType, text, queueMode, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            retryConnect();
        }
     
      return -1;
  }
  
  /**
   * Here any ID of 0 or above counts as success, while the other variants require above 0. On a
   * negative ID with a listener, MSG_INVALID_UTERANCE is posted so the listener still hears an end
   * through onInvalidUtterance. When disconnected, no listener is notified.
   */
  private int speak(int ttsType, String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;

    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
        utteranceId = mService.speak(ttsType, text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (hasListener) {
          if (utteranceId > -1) {
            synchronized (mSpeakEndListenerMapLock) {
              mSpeakEndListenerMap.put(utteranceId, listener);
            }
          } else {
            mUiHandler.obtainMessage(MSG_INVALID_UTERANCE, listener).sendToTarget();
          }
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }

    return utteranceId;
  }
  
  /**
   * The scene is sent as its ordinal, so reordering MainVoiceScene constants changes what the
   * service receives. If the result is not above 0 and no scene call has succeeded before, the
   * text is spoken through speak with TTS type 0, re-entering the held lock, and that ID is
   * returned. A null scene throws inside the try and yields -1.
   */
  private int speak(MainVoiceScene sc,String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;

    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
        utteranceId = mService.scenceSpeak(sc.ordinal(), text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (utteranceId > 0 || superScenceSpeak) {
            superScenceSpeak = true;
            if (hasListener) {
                synchronized (mSpeakEndListenerMapLock) {
                    mSpeakEndListenerMap.put(utteranceId, listener);
                  }
            } 
          
        } else {
            utteranceId = speak(0, text, queueMode, listener);
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }

    return utteranceId;
  }



  /**
   * Follows the scene pattern but falls back to TTS type 1 and shares superNewSpeakIndependent, so
   * a success in any method using that flag also disables this fallback.
   */
  public int speakIndependentBd(String prefix, String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;

    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
        utteranceId = mService.speakIndependentBd(prefix, text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (utteranceId > 0 || superNewSpeakIndependent) {
            superNewSpeakIndependent = true;
            if (hasListener) {
                synchronized (mSpeakEndListenerMapLock) {
                  mSpeakEndListenerMap.put(utteranceId, listener);
                }
              } 
        } else {
          utteranceId = speak(1, text, queueMode, listener);
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }

    return utteranceId;
  }
  
  /**
   * Uses its own flag, so only an earlier success of this method disables the fallback to TTS type
   * 1.
   */
  public int speakIndependentVv(String prefix, String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;

    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
        utteranceId = mService.speakIndependentVv(prefix, text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (utteranceId > 0 || superVvSpeakIndependent) {
            superVvSpeakIndependent = true;
            if (hasListener) {
                synchronized (mSpeakEndListenerMapLock) {
                  mSpeakEndListenerMap.put(utteranceId, listener);
                }
              } 
        } else {
          utteranceId = speak(1, text, queueMode, listener);
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }

    return utteranceId;
  }

  /**
   * On fallback, the character is prefixed to the text: character "A" and text "hi" speak "Ahi"
   * with TTS type 1, and a null character speaks the text alone.
   */
  public int speakIndependentBd(String character, String prefix, String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;
    
    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
        utteranceId = mService.speakIndependent(character, prefix, text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (utteranceId > 0  || superNewSpeakIndependent) {
            superNewSpeakIndependent = true;
            if (hasListener) {
              synchronized (mSpeakEndListenerMapLock) {
                mSpeakEndListenerMap.put(utteranceId, listener);
              }
            }
        } else {
            if (character != null)
            {
                utteranceId = speak(1, character + text, queueMode, listener);
            }
            else
            {
                utteranceId = speak(1, text, queueMode, listener);
            }
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }
    return utteranceId;
  }
  
  public int speakSingleVoice(String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;
    
    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
        utteranceId = mService.speakSingleVoice(text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (utteranceId > 0  || superNewSpeakIndependent) {
            superNewSpeakIndependent = true;
            if (hasListener) {
              synchronized (mSpeakEndListenerMapLock) {
                mSpeakEndListenerMap.put(utteranceId, listener);
              }
            }
        } else {
            utteranceId = speak(1, text, queueMode, listener);
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }

    return utteranceId;
  }
  
  /**
   * The fallback to TTS type 1 drops the tts argument.
   */
  public int speakWithThirdTts(String tts, String text, int queueMode, IDmSpeakEndListener listener) {
    boolean hasListener = (listener != null);

    int utteranceId = -1;
    
    if (isSpeakServiceConnected()) {
      try {
        synchronized (mSpeakEndListenerMapLock) {
          utteranceId = mService.speakWithThirdTts(tts, text, queueMode,
            hasListener ? mSpeakCallback : null);
        
        if (utteranceId > 0  || superNewSpeakIndependent) {
            superNewSpeakIndependent = true;
            if (hasListener) {
              synchronized (mSpeakEndListenerMapLock) {
                mSpeakEndListenerMap.put(utteranceId, listener);
              }
            }
        } else {
            utteranceId = speak(1, text, queueMode, listener);
        }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
        retryConnect();
    }

    return utteranceId;
  }

  /**
   * Called on the main thread from UiHandler. The entry is removed before notifying, so each
   * listener fires at most once per ID, and an ID with no stored listener is ignored. The listener
   * runs while the lock is held.
   */
  public void onUtteranceFinished(int utteranceId, int status) {
    synchronized (mSpeakEndListenerMapLock) {
      IDmSpeakEndListener listener = mSpeakEndListenerMap.get(utteranceId);
      if (listener != null) {
        mSpeakEndListenerMap.remove(utteranceId);
        listener.onFinished(utteranceId, status);
      }
    }
  }

  /**
   * Reports ID -1 with status 10; a null listener is ignored.
   */
  public void onInvalidUtterance(IDmSpeakEndListener listener) {
    if (listener != null) {
      listener.onFinished(-1, 10);
    }
  }

}
