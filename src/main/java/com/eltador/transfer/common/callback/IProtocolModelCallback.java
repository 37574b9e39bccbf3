/*
 * Callback for one protocol message, given as raw text and decoded.
 */
package com.eltador.transfer.common.callback;

import com.eltador.transfer.common.model.ProtocolModel;

public interface IProtocolModelCallback {
    void onEvent(ProtocolModel model);

    void onEvent(String protocol);
}
