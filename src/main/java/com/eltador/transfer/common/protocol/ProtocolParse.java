/*
 * Decodes each incoming JSON message once and hands it to every registered callback, first as the
 * raw text and then as the decoded model. Registration, removal, clearing and dispatch all lock
 * the same callback list.
 */
package com.eltador.transfer.common.protocol;

import com.eltador.transfer.common.callback.IProtocolModelCallback;
import com.eltador.transfer.common.model.ProtocolModel;

import java.util.ArrayList;
import java.util.List;

public class ProtocolParse {
    private static final String TAG = ProtocolParse.class.getSimpleName();
    /**
     * Guarded by its own monitor. Duplicates are kept, so a callback registered twice is called
     * twice for each message.
     */
    private final List<IProtocolModelCallback> mProtocolModelCallbacks = new ArrayList<>();

    public void registerProtocolModelCallback(IProtocolModelCallback protocolModelCallback) {
        synchronized (mProtocolModelCallbacks) {
            mProtocolModelCallbacks.add(protocolModelCallback);
        }
    }

    public void unregisterProtocolModelCallback(IProtocolModelCallback protocolModelCallback) {
        synchronized (mProtocolModelCallbacks) {
            mProtocolModelCallbacks.remove(protocolModelCallback);
        }
    }

    public void clearProtocolModelCallback() {
        synchronized (mProtocolModelCallbacks) {
            mProtocolModelCallbacks.clear();
        }
    }

    public void parse(String json) {
        // Decoded before the lock is taken and only once, so every callback receives the same
        // model instance.
        ProtocolModel protocolModel = Protocol.decode(json);
        synchronized (mProtocolModelCallbacks) {
            // Iterates a copy, so a callback that unregisters itself or another callback during
            // dispatch doesn't disturb the loop. The lock is held while the callbacks run, which
            // makes other threads wait to register.
            for(IProtocolModelCallback callback : new ArrayList<>(mProtocolModelCallbacks)) {
                callback.onEvent(json);
                callback.onEvent(protocolModel);
            }
        }
    }
}
