/*
 * Receives length-prefixed binary frames over a plain TCP socket and passes each payload to an
 * OnByteListener. start records the address and queues InitTask on a single-thread pool. InitTask
 * connects, reports start or error to the listener, wraps the input stream and then queues
 * ReceiveTask on a cached pool, and each run of ReceiveTask reads one frame. stop cancels both
 * tasks, closes the stream and socket, drops the pooled buffers and reports onByteStop. Both start
 * and stop lock on mAtomicIsStart, so they never overlap, and a repeated call only logs.
 */
package com.eltador.transfer.client;

import android.util.Log;

import com.eltador.sdk.library.tasks.CachedThreadPool;
import com.eltador.sdk.library.tasks.LoopTask;
import com.eltador.sdk.library.tasks.SingleTask;
import com.eltador.sdk.library.tasks.SingleThreadPool;
import com.eltador.transfer.common.ErrorCode;
import com.eltador.transfer.common.callback.OnByteListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 类描述说明: 用于接收byte数据
 *
 */
public class ByteReceiver {

    private final static String TAG = ByteReceiver.class.getSimpleName();

    /**
     * Connect timeout in milliseconds, used by InitTask.
     */
    private static final int TIME_OUT = 1500;

    /**
     * Hint for the socket receive buffer (40 KiB). It is separate from the 184320-byte frame
     * buffers that createData makes.
     */
    private static final int BUFFER_SIZE = 40 * 1024;

    private OnByteListener mListener;

    private InetSocketAddress mAddress;

    private Socket mSocket;

    private DataInputStream mDIS;

    private InitTask mInitTask = new InitTask();

    private ReceiveTask mReceiveTask = new ReceiveTask();

    private final AtomicBoolean mAtomicIsStart = new AtomicBoolean(false);

    /**
     * Pool of frame buffers. ReceiveTask takes one per frame and puts it back after the listener
     * returns, so buffers grown by resizeData are kept for later frames.
     */
    private final Queue<ByteData> mNoUseQueue = new ConcurrentLinkedQueue<>();

    public ByteReceiver() {
    }

    public void start(String host, int port) {
        Log.d(TAG, "start() called with: host = [" + host + "], port = [" + port + "]");
        synchronized (mAtomicIsStart) {
            // compareAndSet inside the lock makes a second start before stop log and return, and
            // the first connection is left untouched.
            if (!mAtomicIsStart.compareAndSet(false, true)) {
                Log.e(TAG, "start() called already start! with: host = [" + host + "], port = [" + port + "]");
                return;
            }
            mAddress = new InetSocketAddress(host, port);
            // A fresh unconnected Socket is made on every start because stop closes the previous
            // one and sets it to null.
            mSocket = new Socket();
            SingleThreadPool.get().execute(mInitTask);
        }
    }

    public void stop() {
        Log.d(TAG, "stop() called");
        synchronized (mAtomicIsStart) {
            if (!mAtomicIsStart.compareAndSet(true, false)) {
                Log.e(TAG, "stop: already called!");
                return;
            }

            // Tasks are cancelled before the stream and socket close. Closing the socket also
            // makes a read blocked inside ReceiveTask throw.
            CachedThreadPool.get().cancel(mReceiveTask, true);
            SingleThreadPool.get().cancel(mInitTask, true);
            if (null != mDIS) {
                try {
                    mDIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w(TAG, "stop: close dis exception", e);
                } catch (Exception e) {
                    Log.w(TAG, "stop: exception", e);
                } finally {
                    mDIS = null;
                }
            }
            if (null != mSocket) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w(TAG, "stop: close socket exception ", e);
                } catch (Exception e) {
                    Log.w(TAG, "stop: close exception ", e);
                } finally {
                    mSocket = null;
                }
            }
            // Pooled buffers are dropped here, and the next ReceiveTask run creates a new one.
            mNoUseQueue.clear();
            if (null != mListener) {
                mListener.onByteStop();
            }
        }
    }

    public void setListener(OnByteListener listener) {
        this.mListener = listener;
    }

    private class InitTask extends SingleTask {
        @Override
        protected void runTask() {
            try {
                // Blocks for at most TIME_OUT ms. On failure the finally block still runs and
                // reports ERROR_CONNECT_ERROR before the return takes effect.
                mSocket.connect(mAddress, TIME_OUT);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "runTask: connect [" + mAddress + "] fail!", e);
                return;
            } finally {
                // Runs on both paths, so each connect attempt gives the listener one of
                // onByteStart or onByteError.
                if (mSocket.isConnected()) {
                    if (null != mListener) {
                        mListener.onByteStart();
                    }
                } else {
                    if (null != mListener) {
                        mListener.onByteError(ErrorCode.ERROR_CONNECT_ERROR.getCode(),
                                ErrorCode.ERROR_CONNECT_ERROR.getDesc());
                    }
                }
            }
            // A failure to set these options is only logged, and reading goes on with the
            // defaults.
            try {
                mSocket.setTcpNoDelay(true);
                mSocket.setReceiveBufferSize(BUFFER_SIZE);
            } catch (SocketException e) {
                e.printStackTrace();
                Log.w(TAG, "runTask: configure fail!", e);
            }
            try {
                mDIS = new DataInputStream(mSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "runTask: get input stream fail!", e);
                return;
            }
            // Reading is queued only after mDIS is set, because ReceiveTask returns at once while
            // it is null.
            CachedThreadPool.get().execute(mReceiveTask);
        }

        @Override
        protected String TAG() {
            return ByteReceiver.TAG + "-InitTask";
        }
    }

    /**
     * Each run reads one frame laid out as the int 4, the UTF string "+@@+", an int payload
     * length, the UTF string "-@@-", and then that many raw bytes. Any mismatch logs and ends the
     * run, and the stream stays at the point where reading stopped.
     */
    private class ReceiveTask extends LoopTask {
        @Override
        protected void runTask() {
            if (null == mDIS) {
                Log.w(TAG, "runTask: input stream is null!");
                return;
            }
            long start = System.currentTimeMillis();
            try {
                // token +@@+
                if (null == mDIS) {
                    Log.w(TAG, "runTask: dis is null!");
                    return;
                }
                // readInt takes four big-endian bytes. readUTF takes a two-byte length followed by
                // modified UTF-8.
                int tokenSize = mDIS.readInt();
                if (4 != tokenSize) {
                    Log.w(TAG, "runTask: token not 4!");
                    return;
                }
                if (null == mDIS) {
                    Log.w(TAG, "runTask: dis is null!");
                    return;
                }
                String tokenStart = mDIS.readUTF();
                if (!"+@@+".equals(tokenStart)) {
                    Log.w(TAG, "runTask: token not right at [" + tokenStart + "]");
                    return;
                }

                // size
                if (null == mDIS) {
                    Log.w(TAG, "runTask: dis is null!");
                    return;
                }
                int length = mDIS.readInt();
                // A length of zero passes this check and delivers an empty payload to onByteNext.
                if (length < 0) {
                    Log.w(TAG, "runTask: size not right at [" + length + "]");
                    return;
                }

                // token -@@-
                if (null == mDIS) {
                    Log.w(TAG, "runTask: dis is null!");
                    return;
                }
                String tokenEnd = mDIS.readUTF();
                if (!"-@@-".equals(tokenEnd)) {
                    Log.w(TAG, "runTask: token not right at [" + tokenEnd + "]");
                    return;
                }

                // data
                if (null == mDIS) {
                    Log.w(TAG, "runTask: dis is null!");
                    return;
                }
                ByteData buffer = mNoUseQueue.poll();
                if (null == buffer) {
                    buffer = createData();
                }
                // Loops until length bytes have arrived, since a single read may return fewer
                // bytes than requested.
                for (int len = 0; len < length; ) {
                    // The buffer grows only when it is full and still short of length. For
                    // example, a 200000-byte frame fills the 184320-byte buffer, resizeData then
                    // grows it to 200000, and the remaining 15680 bytes are read.
                    if (len == buffer.data.length) {
                        resizeData(buffer, length);
                    }
                    // The limit is the smaller of frame length and buffer size, so a buffer larger
                    // than the frame never reads bytes that belong to the next frame.
                    int read = mDIS.read(buffer.data, len, Math.min(length, buffer.data.length) - len);
                    // stream ended before the whole frame arrived
                    if (read < 0) {
                        Log.w(TAG, "runTask: stream closed!");
                        return;
                    }
                    len += read;
                }
                if (null != mListener) {
                    // The array is passed without copying and goes back to mNoUseQueue right
                    // after. A listener that keeps it past this call will see a later frame
                    // overwrite it, and bytes past length may be left from earlier frames.
                    mListener.onByteNext(buffer.data, 0, length);
                }
                mNoUseQueue.offer(buffer);

            } catch (EOFException e) {
                // The sender closed the stream: no frame can come any more.
                Log.w(TAG, "runTask: stream ended!", e);
                // The sender has ended the stream, so stop closes everything and notifies
                // onByteStop.
                stop();
            } catch (IOException e) {
                // Other I/O errors are only logged, and the stream stays open.
                e.printStackTrace();
                Log.w(TAG, "runTask: read warning!", e);
            }

            long end = System.currentTimeMillis();

            Log.d(TAG, "runTask: receive data cost [" + (end - start) + "]ms!");

        }

        @Override
        protected String TAG() {
            return ByteReceiver.TAG + "-ReceiveTask";
        }
    }

    private static class ByteData {

        byte[] data;

        int offset;

        int length;

    }

    /**
     * Every new buffer starts at 184320 bytes, and smaller frames use only its first length bytes.
     */
    private ByteData createData() {
        ByteData byteData = new ByteData();
        byteData.data = new byte[184320];
        return byteData;
    }

    private void resizeData(ByteData data, int want) {
        int current = data.data.length;
        // Jumps straight to want when the shortfall is no more than the current size, and
        // otherwise doubles. For example, current 184320 and want 500000 give 368640 first, and
        // 500000 on the next fill.
        int resize = current > want - current ? want : current * 2;
        data.data = Arrays.copyOf(data.data, resize);
    }

}
