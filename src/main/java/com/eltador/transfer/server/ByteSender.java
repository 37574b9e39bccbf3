/*
 * Runs a TCP server that pushes byte frames to every connected client. start opens a ServerSocket
 * and launches two tasks on a shared pool: each run of the accept task takes one client and
 * records it with its output stream, and each run of the send task takes one frame from a bounded
 * queue and writes it, with a small header, to all recorded clients, dropping any client whose
 * write fails. send copies the caller's bytes into a reusable buffer and queues it without
 * blocking, and buffers go back to a free pool once written. stop cancels both tasks, closes every
 * socket and clears all queues.
 */
package com.eltador.transfer.server;

import android.util.Log;

import com.eltador.sdk.library.tasks.CachedThreadPool;
import com.eltador.sdk.library.tasks.LoopTask;
import com.eltador.transfer.common.callback.OnByteListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ByteSender {
    private static final String TAG = ByteSender.class.getSimpleName();
    private       int mPort;
    private       ServerSocket mServerSocket;
    private       WaitConnectTask mWaitTask;
    private       SendByteTask mSendTask;
    private       OnByteListener mListener;
    /**
     * At most five frames wait here. Once it is full, send returns false and that frame is not
     * delivered.
     */
    private final ArrayBlockingQueue<ByteData> mCacheQueue = new ArrayBlockingQueue<>(5);
    /**
     * Written buffers wait here so that send can reuse them. It is a concurrent queue because both
     * the sender's thread and the send task touch it.
     */
    private final Queue<ByteData> mNoUseQueue = new ConcurrentLinkedQueue<>();
    /**
     * Plain HashMap, guarded by synchronizing on itself. The accept task adds entries, the send
     * task removes failed clients, and stop clears it.
     */
    private final Map<Socket, DataOutputStream> mSocketMap = new HashMap<>();
    /**
     * start and stop also lock on this object, so a whole start or stop sequence runs as one unit.
     * send only reads the flag, without the lock.
     */
    private final AtomicBoolean mAtomicIsStart = new AtomicBoolean(false);

    /**
     * When true, adds a log line for every frame and client and dumps socket state even after
     * successful writes.
     */
    public static boolean DEBUG = false;

    /**
     * The two tasks are created once and reused across every start and stop cycle.
     */
    public ByteSender() {
        mWaitTask = new WaitConnectTask();
        mSendTask = new SendByteTask();
    }

    public void start(String host, int port) {
        Log.d(TAG, "start: host = [" + host + "], port = [" + port + "]");
        long start = System.currentTimeMillis();
        synchronized (mAtomicIsStart) {
            // A second start while running only logs and returns, keeping the current port and
            // socket.
            if (!mAtomicIsStart.compareAndSet(false, true)) {
                Log.e(TAG, "start: already start [" + mPort + "]");
                return;
            }
            Log.d(TAG, "start: InetSocketAddress");

            mPort = port;
            Log.d(TAG, "start: ServerSocket");
            try {
                // host is only logged: the server listens on mPort on every local address.
                mServerSocket = new ServerSocket(mPort);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "start: create socket fail!", e);
                // Resetting the flag lets a later start try again after a failed bind.
                mAtomicIsStart.set(false);
                return;
            }

            Log.d(TAG, "start: mWaitTask");
            // The server socket has to exist before this point, because the accept task calls
            // accept on it immediately.
            CachedThreadPool.get().execute(mWaitTask);
            Log.d(TAG, "start: mWaitTask");
            CachedThreadPool.get().execute(mSendTask);
            long end = System.currentTimeMillis();
            Log.d(TAG, "start: cost time = [" + (end - start) + "] ms");
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        long start = System.currentTimeMillis();
        synchronized (mAtomicIsStart) {
            // Does nothing unless a start succeeded, so onByteStop fires at most once per start.
            if (!mAtomicIsStart.compareAndSet(true, false)) {
                Log.e(TAG, "stop: not start !");
                return;
            }
            Log.d(TAG, "stop: mWaitTask");
            CachedThreadPool.get().cancel(mWaitTask, true);
            Log.d(TAG, "stop: mSendTask");
            CachedThreadPool.get().cancel(mSendTask, true);
            Log.d(TAG, "stop: mSocketMap");
            // Each stream and socket is closed under the map lock, so the send task can't be
            // writing to one while it closes.
            synchronized (mSocketMap) {
                for (Socket socket : mSocketMap.keySet()) {
                    DataOutputStream dos = mSocketMap.get(socket);
                    Log.i(TAG, "stop: close [" + socket + "], dos [" + dos + "]");
                    if (null != dos) {
                        try {
                            dos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.w(TAG, "stop: close socket [" + socket + "]", e);
                    }
                }
                mSocketMap.clear();
            }
            // Queued frames and spare buffers are discarded, so the next start allocates buffers
            // afresh.
            mCacheQueue.clear();
            mNoUseQueue.clear();
            Log.d(TAG, "stop: mServerSocket");
            if (null != mServerSocket) {
                try {
                    // Closing the server socket makes a thread blocked in accept throw, which ends
                    // that accept run through its catch block.
                    mServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w(TAG, "stop: server socket", e);
                }
            }
            Log.d(TAG, "stop: mListener");
            if (null != mListener)
                mListener.onByteStop();
            long end = System.currentTimeMillis();
            Log.d(TAG, "stop: cost time = [" + (end - start) + "] ms");
        }
    }

    public void setListener(OnByteListener listener) {
        mListener = listener;
    }

    /**
     * Returns false when not started or when five frames are already queued. For example, a
     * 1000-byte frame fits the default 184320-byte buffer, while a 200000-byte frame makes the
     * buffer grow to 200100 bytes first.
     */
    public boolean send(byte[] data, int offset, int length) {
        if(!mAtomicIsStart.get()) {
            Log.w(TAG, "process: not start !");
            return false;
        }
        ByteData buffer = mNoUseQueue.poll();
        if(null == buffer) {
            buffer = createData();
        }

        // Resizing drops the old contents, which is harmless because the copy below overwrites the
        // buffer anyway.
        if(buffer.data.length < length)
            resizeData(buffer, length);

        // Copying lets the caller reuse its own array as soon as send returns. offset + length
        // must stay within data, or arraycopy throws.
        System.arraycopy(data, offset, buffer.data, 0, length);
        // The copy always starts at index 0 of the buffer, so the stored offset is reset to match.
        buffer.offset = 0;
        buffer.length = length;
        // offer does not block: with a full queue the frame is rejected at once instead of
        // stalling the caller.
        boolean rst = mCacheQueue.offer(buffer);
        if(!rst) {
            Log.d(TAG, "send() error with: data = [" + data + "], offset = [" + offset + "], length = [" + length + "], queue ["+mCacheQueue.size()+"]");
        }
        return rst;
    }

    @Deprecated
    public boolean process(byte[] data) {
        // Sends the whole array.
        return send(data, 0, data.length);
    }

    /**
     * Each run blocks in accept until one client connects, then registers that client.
     */
    private class WaitConnectTask extends LoopTask {
        @Override
        protected void runTask() {
            Socket client = null;
            try {
                client = mServerSocket.accept();
                // Disabling Nagle sends each frame without delay. The send buffer is 40 * 1024 =
                // 40960 bytes.
                client.setTcpNoDelay(true);
                client.setSendBufferSize(40 * 1024);
                // Fires once per accepted client, not once per start.
                if (null != mListener)
                    mListener.onByteStart();
                Log.i(TAG, "runTask: accept [" + client.toString() + "]");
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "runTask: accept ", e);
                // If accept fails, for instance after stop has closed the server socket, nothing
                // is registered.
                return;
            }
            try {
                // One stream per client, created here and reused for every frame sent to it.
                DataOutputStream dos = new DataOutputStream(client.getOutputStream());
                synchronized (mSocketMap) {
                    mSocketMap.put(client, dos);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "runTask: dos exception ", e);
            }
        }

        @Override
        protected String TAG() {
            return ByteSender.TAG + "-WaitTask";
        }
    }

    /**
     * Each run moves at most one frame from the queue to all registered clients.
     */
    private class SendByteTask extends LoopTask {
        @Override
        protected void runTask() {
            if (DEBUG)
                Log.w(TAG, "runTask: [" + TAG() + "], thread [" + Thread.currentThread().getName() + "," + Thread.currentThread().getId() + "]");
            ByteData data = null;
            try {
                // Gives up after 1500 ms with no frame. The run then ends without writing anything
                // and without calling onByteNext.
                data = mCacheQueue.poll(1500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "runTask: ", e);
            }
            long start = System.currentTimeMillis();
            if (null == data) {
                Log.i(TAG, "runTask: data is null!");
                return;
            }
            synchronized (mSocketMap) {
                Iterator<Map.Entry<Socket, DataOutputStream>> iterator = mSocketMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Socket, DataOutputStream> entry = iterator.next();
                    Socket socket = entry.getKey();
                    DataOutputStream dos = entry.getValue();
                    // Starts true and is cleared only after the whole frame is written and
                    // flushed, so any IOException marks the client for removal.
                    boolean isCrash = true;
                    try {
                        // Frame layout: the int 4, "+@@+" as modified UTF (a 2-byte length plus 4
                        // bytes), the payload length as an int, "-@@-" the same way, then the
                        // payload. A 1000-byte payload therefore produces 4 + 6 + 4 + 6 + 1000 =
                        // 1020 bytes.
                        dos.writeInt(4);
                        dos.writeUTF("+@@+");
                        // Uses the number of valid bytes, not the buffer's capacity, which may be
                        // larger.
                        dos.writeInt(data.length);
                        dos.writeUTF("-@@-");
                        dos.write(data.data, data.offset, data.length);
                        dos.flush();
                        if (DEBUG)
                            Log.i(TAG, "send: to [" + dos + "], socket [" + socket + "]");
                        isCrash = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.w(TAG, "runTask:  write data exception ", e);
                    }

                    // The socket dump runs for every failed client, and for every client when
                    // DEBUG is on.
                    if(isCrash || DEBUG) {
                        try {
                            Log.i(TAG, "runTask: socket is [" + socket + "]");
                            Log.i(TAG, "runTask: socket is connect [" + socket.isConnected() + "]");
                            Log.i(TAG, "runTask: socket is close [" + socket.isClosed() + "]");
                            Log.i(TAG, "runTask: socket is bound [" + socket.isBound() + "]");
                            Log.i(TAG, "runTask: socket is output shutdown [" + socket.isOutputShutdown() + "]");
                            Log.i(TAG, "runTask: socket is input shutdown [" + socket.isInputShutdown() + "]");
                        } catch (Exception e) {
                            Log.e(TAG, "runTask: dump socket", e);
                        }
                    }
                    // A receiver whose socket failed is gone: close and drop it.
                    if (isCrash) {
                        // Removing through the iterator is what allows an entry to be dropped
                        // while the map is being walked.
                        iterator.remove();
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.w(TAG, "runTask: close socket [" + socket + "]", e);
                        }
                    }
                }
                // Called once per frame, even when there are no clients or every write failed, and
                // still under the map lock.
                if (null != mListener)
                    mListener.onByteNext(data.data, data.offset, data.length);
            }
            // The buffer goes back to the free pool only after every write has finished, so send
            // can't overwrite it mid-transfer.
            mNoUseQueue.offer(data);
            long cost = System.currentTimeMillis() - start;
            // The timer starts after the queue wait, so the time measured covers only the writes
            // and the listener call.
            if (cost > 100)
                Log.w(TAG, "runTask: send data cost [" + cost + "ms]");
        }

        @Override
        protected String TAG() {
            return ByteSender.TAG + "-SendTask";
        }

        @Override
        protected void catchException(Exception e) {
            super.catchException(e);
            Log.e(TAG, "catchException: ", e);
        }
    }

    /**
     * A reusable frame buffer. send always sets offset to 0, and length counts the valid bytes,
     * which can be fewer than data.length.
     */
    private static class ByteData {
        byte[] data;
        int offset;
        int length;
    }

    /**
     * The default capacity is 640 * 288 = 184320 bytes, so most frames reuse a buffer without
     * resizing.
     */
    private ByteData createData() {
        ByteData byteData = new ByteData();
        byteData.data = new byte[640 * 288];
        return byteData;
    }

    // rounds the new buffer size up to the next multiple of 100
    private void resizeData(ByteData data, int want) {
        // For example, want = 250 gives (2 + 1) * 100 = 300. An exact multiple such as 200 still
        // gives 300, one hundred bytes more than needed.
        int resize = ( want / 100 + 1 ) * 100;
        data.data = new byte[resize];
    }
}
