package com.alnoVo.DanMuKu.Main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message bus of the overlay: a message code goes to every listener registered for it, on
 * the main thread.
 */
public class ActionDispatcher {

    private static final ActionDispatcher instance = new ActionDispatcher();

    private final Map<Integer, List<MessageListener>> listeners = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public static ActionDispatcher getInstance() {
        return instance;
    }

    /**
     * Delivers on the context's main thread. The overlay calls this before each of its service's
     * messages, so the listeners stay registered.
     */
    public synchronized void init(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public synchronized void register(int what, MessageListener listener) {
        List<MessageListener> list = listeners.get(what);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(what, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregister(int what, MessageListener listener) {
        List<MessageListener> list = listeners.get(what);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Called on the main thread the listeners are told at once, from any other thread soon after. */
    public void dispatch(final int what, final Object... args) {
        final List<MessageListener> targets;
        synchronized (this) {
            List<MessageListener> list = listeners.get(what);
            if (list == null) {
                return;
            }
            targets = new ArrayList<>(list);
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : targets) {
                    listener.onMessage(what, args);
                }
            }
        };
        if (Looper.myLooper() == handler.getLooper()) {
            deliver.run();
        } else {
            handler.post(deliver);
        }
    }
}
