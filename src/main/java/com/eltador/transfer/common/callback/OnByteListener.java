/*
 * Callbacks for a byte stream's start, stop, errors and each data chunk.
 */
package com.eltador.transfer.common.callback;

public interface OnByteListener {

    void onByteStart();

    void onByteStop();

    void onByteError(int errorCode, String msg);

    void onByteNext(byte[] data, int offset, int length);
}
