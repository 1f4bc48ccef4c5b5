/*
 * Keeps a list of callbacks per key, each marked for the UI thread or not, and runs a caller-given
 * fragment over the list for one key. Registering, removing and clearing are synchronized.
 * callCallbacks copies the list under the lock and calls the callbacks outside it, so a callback
 * may register or deregister during a call, and the change affects only later calls.
 */
package com.pritelor.NetRemoteLib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callbacks registered under a key. callCallbacks runs a code fragment for each callback of a key,
 * on the caller's thread, or on the main (UI) thread for callbacks registered with inUIThread.
 */
public class EventHelper<K, L>
{
    public interface CallCallbackCodeFragment
    {
        void run(Object callbackObject, Object tag);
    }

    private static class Registration<L>
    {
        final L mCallback;
        final boolean mInUIThread;

        Registration(L callback, boolean inUIThread)
        {
            mCallback = callback;
            mInUIThread = inUIThread;
        }
    }

    private final Map<K, List<Registration<L>>> mCallbacks = new HashMap<K, List<Registration<L>>>();

    public synchronized void registerCallback(K key, boolean inUIThread, L callback)
    {
        List<Registration<L>> list = mCallbacks.get(key);
        if (list == null)
        {
            list = new ArrayList<Registration<L>>();
            mCallbacks.put(key, list);
        }
        // The same callback can be added twice under a key and is then called twice.
        list.add(new Registration<L>(callback, inUIThread));
    }

    public synchronized void deregisterCallback(K key, L callback)
    {
        List<Registration<L>> list = mCallbacks.get(key);
        if (list != null)
        {
            // Walks backwards so removing by index skips no entry; every registration of this
            // callback, compared by identity, is removed.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                if (list.get(i).mCallback == callback)
                {
                    list.remove(i);
                }
            }
        }
    }

    public synchronized void clearAllCallbacks()
    {
        mCallbacks.clear();
    }

    public void callCallbacks(final K key, final CallCallbackCodeFragment fragment)
    {
        List<Registration<L>> list;
        synchronized (this)
        {
            List<Registration<L>> registered = mCallbacks.get(key);
            if (registered == null)
            {
                return;
            }
            // An empty list left behind by deregisterCallback stays in the map and simply runs
            // nothing.
            list = new ArrayList<Registration<L>>(registered);
        }
        for (final Registration<L> registration : list)
        {
            if (registration.mInUIThread)
            {
                // Posted, not run: the fragment runs later on the main looper, possibly after
                // callCallbacks has returned, with a new Handler made for each callback.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.run(registration.mCallback, key);
                    }
                });
            }
            else
            {
                // Runs on the caller's thread; an exception from the fragment stops the remaining
                // callbacks of this call.
                fragment.run(registration.mCallback, key);
            }
        }
    }
}
