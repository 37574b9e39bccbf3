/*
 * Runs the server end of a ZeroMQ link as one shared instance: a REP socket takes requests from
 * the client and a PUB socket broadcasts outgoing messages. workInitSocket binds both sockets,
 * registers the REP socket with a poller and starts the receiver task. receiverMsg answers each
 * request with PANG and posts its text with CODE_MSG_POST; workPostMessage decodes posted
 * messages, accepts the first connect and starts the heart beat. The heart beat and incoming
 * traffic share mAtomicTimeout: heartBeat counts ticks up and sends PING, every received message
 * resets the count, and too many ticks report a timeout.
 */
package com.eltador.transfer.server.socket;

import android.content.Context;
import android.util.Log;

import com.eltador.sdk.library.utils.StringUtils;
import com.eltador.transfer.common.ErrorCode;
import com.eltador.transfer.common.base.BaseSocket;
import com.eltador.transfer.common.model.ProtocolModel;
import com.eltador.transfer.common.protocol.Protocol;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;

public class ServerSocket extends BaseSocket {

    private static final String TAG = "ServerSocket";

    private ZMQ.Context mZMQContext;
    private ZMQ.Socket mResponse;
    private ZMQ.Socket mPublisher;
    private ZMQ.Poller mPoller;

    /**
     * Bind addresses kept so closeSocket can later unbind the same addresses it bound.
     */
    private String mSendAddress, mReceiveAddress;

    /** Count of heart beats since the last message from the client */
    private final AtomicInteger mAtomicTimeout = new AtomicInteger(0);

    private ServerSocket() {}
    public static ServerSocket getInstance() {
        return ServerSocket.SingletonHolder.INSTANCE;
    }
    private static class SingletonHolder {
        /**
         * The holder class is initialised only on the first getInstance call, and the JVM's class
         * initialisation makes that creation happen once across threads.
         */
        private static ServerSocket INSTANCE = new ServerSocket();
    }

    @Override
    public void init(Context context) {
        super.init(context);
        if (null == mZMQContext) {
            // Two I/O threads; a context is created only when none exists, so a repeated init
            // keeps the current one.
            mZMQContext = ZMQ.context(2);
        } else {
            Log.w(TAG, "init: ZMQ context is not null!");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (null != mZMQContext) {
            try {
                mZMQContext.close();
            } catch (Exception e) {
                Log.e(TAG, "destroyZMQSocket -- ", e);
            } finally {
                // Cleared in finally so that even a failed close lets the next init create a new
                // context.
                mZMQContext = null;
            }
        } else {
            Log.d(TAG, "destroy: ZMQ Context is null!");
        }
    }

    @Override
    protected void workInitSocket() {
        Log.e(TAG, "workInitSocket +");
        initZMQSocket();
        executeReceiverTask();
        Log.e(TAG, "workInitSocket -");
    }

    @Override
    protected void workDestroySocket() {
        Log.e(TAG, "workDestroySocket +");
        // Close all task
        cancelHeartBeatTask();
        cancelReceiverTask();
        // Destroy connection
        destroyZMQSocket();
        // Should reset connecting state
        mIsConnected = false;
        Log.e(TAG, "workDestroySocket -");
    }

    @Override
    protected void workSendMsg(String msg) {
        if (null != mPublisher) {
            // Every published message gets the "EltadorAdas_" prefix, which subscribers can filter
            // on.
            boolean rst = mPublisher.send((CHANNEL_TAG + msg).getBytes());
            Log.i(TAG, "PUB send msg ---> " + msg + ", rst = [" + rst + "]");
        }
    }

    @Override
    protected void workSocketTimeout() {
        // Close heart beat task.
        cancelHeartBeatTask();
        // Should notify upper application about errors.
        postToHandler(CODE_MSG_POST, Protocol.CLIENT_EXIT);
        // Should reset connecting state
        mIsConnected = false;
    }

    /**
     * Receive message from transport (adas)
     */
    @Override
    protected void receiverMsg() {
        try {
            if (null == mResponse || null == mPoller) {
                Log.w(TAG, "receiverMsg: RSP = null!");
                return;
            }
            // Wait for a message
            int rst = mPoller.poll();
            if (rst < 0) {
                // Receive fail
                Log.i(TAG, "receiverMsg: poll rst =[" + rst + "]");
                return;
            }
            // Recv msg
            if (mPoller.pollin(0)) {
                byte[] data = mResponse.recv();
                if (null != data) {
                    // MSG received.
                    String msg = new String(data);
                    // Reply pang
                    mResponse.send(Protocol.PANG);
                    Log.i(TAG, "RES receive msg <--- " + msg);
                    postToHandler(CODE_MSG_POST, msg);
                }
            } else {
                Log.i(TAG, "receiverMsg: poll fail!");
            }
        } catch (Exception  e) {
            e.printStackTrace();
            Log.e(TAG, "receiverMsg is stopped by Exception ---> " + e.toString());
            // After an exception the response socket is closed here and the field cleared, so
            // later receives and destroyZMQSocket skip it.
            if (null != mResponse) {
                mResponse.disconnect(mReceiveAddress);
                mResponse.close();
                mResponse = null;
            }
        } finally {
            // Reads and clears the receiver thread's interrupted status; the result is only
            // logged.
            boolean rst = Thread.interrupted();
            Log.w(TAG, "receiverMsg: Thread.interrupted() is = ["+ rst +"]");
        }
    }

    /**
     * Check heart beat timeout time.
     */
    @Override
    protected void heartBeat() {
        // getAndIncrement returns the count before this tick; if COUNT_HEARTBEAT_OUT were 3, ticks
        // seeing 0 to 3 send PING and the fifth tick without any message sees 4 and reports the
        // timeout.
        int timeout = mAtomicTimeout.getAndIncrement();
        if (timeout > COUNT_HEARTBEAT_OUT) {
            // Close heart beat thread.
            cancelHeartBeatTask();
            // Connection is lost.
            postToHandler(CODE_TIME_OUT, null);

        } else {
            postToHandler(CODE_MSG_SEND, Protocol.PING);
        }
    }

    @Override
    protected void onPang() {
        // Any message from the client, not just a PANG, brings the count back to zero through this
        // method.
        mAtomicTimeout.set(0);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    // -------------------------------------------------------- LOCAL INNER FUNCTION

    /////////////////////////// ZMQ SOCKET
    private synchronized void initZMQSocket() {
        Log.d(TAG, "initZMQSocket +");

        mResponse = mZMQContext.socket(ZMQ.REP);
        // With no host the default address and ports are used; otherwise the REP socket binds to
        // sendPort and the PUB socket to receivePort.
        if (StringUtils.isNullOrEmpty(host)) {
            mReceiveAddress = "tcp://" + DEFAULT_ADDRESS + ":" + DEFAULT_PORT_CLIENT;
        } else {
            mReceiveAddress = "tcp://" + host + ":" + sendPort;
        }

        bindSocket(mResponse, mReceiveAddress);

        mPublisher = mZMQContext.socket(ZMQ.PUB);
        if (StringUtils.isNullOrEmpty(host)) {
            mSendAddress = "tcp://" + DEFAULT_ADDRESS + ":" + DEFAULT_PORT_SERVER;
        } else {
            mSendAddress = "tcp://" + host + ":" + receivePort;
        }

        bindSocket(mPublisher, mSendAddress);

        // Only the REP socket is polled; the publisher only sends.
        mPoller = mZMQContext.poller();
        mPoller.register(mResponse, ZMQ.Poller.POLLIN);

        Log.d(TAG, "initZMQSocket -");
    }

    private synchronized void destroyZMQSocket() {
        Log.e(TAG, "destroyZMQSocket +");

        // The poller is closed only when both it and the response socket still exist; after a
        // receive error mResponse is already null.
        if (null != mResponse && null != mPoller) {
            mPoller.unregister(mResponse);
            mPoller.close();
            mPoller = null;
        }

        closeSocket(mResponse, mReceiveAddress);
        mResponse = null;

        closeSocket(mPublisher, mSendAddress);
        mPublisher = null;

        if (null != mZMQContext) {
            mZMQContext.close();
            mZMQContext = null;
        }
        // A new context with one I/O thread replaces the closed one, so a later workInitSocket can
        // create sockets without init being called again.
        mZMQContext = ZMQ.context(1);
        Log.e(TAG, "destroyZMQSocket -");
    }

    private void bindSocket(ZMQ.Socket socket, String address) {
        Log.d(TAG, "bindSocket socket = " + socket + ", address = " + address);
        // Linger 0 makes close drop unsent messages instead of waiting for them.
        socket.setLinger(0);
        // The bind result is only logged; a failed bind does not stop initialisation.
        boolean rst = socket.bind(address);
        Log.d(TAG, "bindSocket socket = " + socket + ", address = " + address +
                ", rst = [" + rst + "]");
    }

    private void closeSocket(ZMQ.Socket socket, String address) {
        Log.d(TAG, "closeSocket socket = " + socket + ", address = " + address);
        if (null == socket) {
            return;
        }
        boolean set = socket.setLinger(0);
        Log.d(TAG, "closeSocket: set linger rst = [" + set + "]");
        try {
            // Errors here are logged and not rethrown, so destroyZMQSocket still clears the field
            // and goes on to the next socket.
            socket.unbind(address);
            socket.close();
        } catch (Exception e) {
            Log.e(TAG, "closeSocket -- ", e);
        }
    }


    /**
     * Handle adas request, replying to connect requests.
     */
    @Override
    protected void workPostMessage(String msg) {
        ProtocolModel model = Protocol.decode(msg);
        switch(model.getContent().getType()) {
            case Protocol.TYPE_CLIENT_CONNECT:
                // A connect while a client is already connected gets a FAILURE code and leaves the
                // running heart beat untouched.
                if (mIsConnected) {
                    sendMsg(Protocol.responseConnect(ErrorCode.FAILURE.getCode()));
                } else {
                    sendMsg(Protocol.responseConnect(ErrorCode.SUCCESS.getCode()));
                    // The count is reset before the heart beat starts so the new client gets the
                    // full number of ticks.
                    onPang();// First request
                    executeHeartBeatTask();
                    mIsConnected = true;
                }
                Log.i(TAG, "workPostMessage: get client connect");
                break;
            case Protocol.TYPE_PANG:
            case Protocol.TYPE_PING:
                onPang();
                Log.i(TAG, "workPostMessage: onPang");
                break;
            // Any other type also counts as a sign of life before being handed to the base class.
            default:
                onPang();
                Log.i(TAG, "workPostMessage: onPang");
                Log.i(TAG, "workPostMessage: post to EventBus");
                super.workPostMessage(msg);
                break;
        }
    }

}
