/*
 * Keeps a single ZeroMQ client link to a server. A REQ socket sends each request and waits for its
 * reply, and a SUB socket, watched by a one-entry poller, receives published messages filtered by
 * CHANNEL_TAG. The class fills in BaseSocket's hooks: workInitSocket builds both sockets and
 * starts the receiver and heartbeat tasks, workSendMsg and receiverMsg move messages, and
 * workDestroySocket tears everything down. mAtomicTimeout counts heartbeats since the server last
 * showed signs of life. Replies and published messages reset it, and once it passes
 * COUNT_HEARTBEAT_OUT a CODE_TIME_OUT is posted.
 */
package com.eltador.transfer.client.socket;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.eltador.sdk.library.utils.StringUtils;
import com.eltador.transfer.common.base.BaseSocket;
import com.eltador.transfer.common.model.ProtocolModel;
import com.eltador.transfer.common.protocol.Protocol;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;

/**
 * 类描述说明: 仅用于通信
 *
 */
public class ClientSocket extends BaseSocket {

    private final static String TAG = "ClientSocket";

    private ZMQ.Socket mRequest;

    private ZMQ.Socket mSubscriber;

    private ZMQ.Poller mPoller;

    private ZMQ.Context mZMQContext;

    /**
     * Heartbeats sent since the last sign of life. The heartbeat, receiver and send paths all read
     * or write it.
     */
    private final AtomicInteger mAtomicTimeout = new AtomicInteger(0);

    private String mRequestAddress;

    private String mSubscribeAddress;

    private ClientSocket() {
        super();
    }

    /**
     * Holder idiom: the JVM creates the single instance lazily and only once, on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final ClientSocket INSTANCE = new ClientSocket();
    }

    public static ClientSocket getInstance() {
        return ClientSocket.SingletonHolder.INSTANCE;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // A second init keeps the existing context and only logs.
        if (null == mZMQContext) {
            mZMQContext = ZMQ.context(1);
        } else {
            Log.e(TAG, "init: ZMQ Context is not null!");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // After destroy, mZMQContext is null, so init must run again before any socket is built.
        if (mZMQContext != null) {
            Log.w(TAG, "destroyZMQSocket  term +");
            try {
                mZMQContext.close();
            } catch (Exception e) {
                Log.d(TAG, "destroyZMQSocket: " + e.toString());
            }
            mZMQContext = null;
            Log.w(TAG, "destroyZMQSocket  term -");
        } else {
            Log.w(TAG, "destroyZMQSocket CTX is null!");
        }
    }

    @Override
    protected void workInitSocket() {
        Log.d(TAG, "workInitSocket: +");
        initZMQSocket();
        // The counter is reset before the tasks start, so beats missed in an earlier session
        // cannot trigger an immediate timeout.
        mAtomicTimeout.set(0);
        executeReceiverTask();
        // The connect request goes out only after this wait, so the receiver task is already
        // running. The finally block sends it even if the sleep is interrupted.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.w(TAG, "workInitSocket: speed InterruptedException", e);
        } finally {
            sendMsg(Protocol.requestConnect("", ""));
        }
        executeHeartBeatTask();
        Log.d(TAG, "workInitSocket: -");
    }

    @Override
    protected void workDestroySocket() {
        Log.d(TAG, "workDestroySocket: +");
        cancelHeartBeatTask();
        cancelReceiverTask();
        destroyZMQSocket();
        mIsConnected = false;
        Log.d(TAG, "workDestroySocket: -");
    }

    @Override
    protected void workSendMsg(String msg) {
        if (mRequest != null) {
            Log.i(TAG, "REQ send msg ---> " + msg);
            if (mAtomicTimeout.get() > COUNT_HEARTBEAT_OUT) {
                Log.e(TAG, "workSendMsg: already time out !");
                return;
            }
            // REQ enforces strict send-then-receive alternation, so recv waits for the reply,
            // bounded by the receive timeout set in initZMQSocket. A null result means that
            // timeout elapsed.
            mRequest.send(msg.getBytes());
            byte[] response = mRequest.recv();
            if (response != null) {
                String rep = new String(response);
                Log.i(TAG, "REQ receive <---- [" + rep + "]");
                // Any reply counts as a sign of life and resets the counter.
                onPang();
            } else {
                Log.w(TAG, "workSendMsg timeout! ---> POST TIMEOUT to WorkHandler");
                // The heartbeat is cancelled so it stops adding PINGs and timeouts of its own.
                cancelHeartBeatTask();
                postToHandler(CODE_TIME_OUT, "");
            }
        } else {
            Log.e(TAG, "mRequest is NULL! ---> BroadCast: SOCKET_DISCONNECTED");
        }
    }

    @Override
    protected void workSocketTimeout() {
        Log.d(TAG, "workSocketTimeout +");
        // The broadcast is skipped when there is no context or the referenced one is gone, and the
        // socket is destroyed either way.
        if (null != mContext && null != mContext.get()) {
            LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(DISCONNECTED_INTENT);
        }
        destroySocket();
        Log.w(TAG, "workSocketTimeout: destroy socket!");
        Log.d(TAG, "workSocketTimeout -");
    }

    @Override
    protected void receiverMsg() {
        int size;
        try {
            if (mPoller == null || mSubscriber == null) {
                Log.w(TAG, "receiverMsg: SUB is null!");
                return;
            }
            if (mAtomicTimeout.get() > COUNT_HEARTBEAT_OUT) {
                Log.e(TAG, "receiverMsg: already time out !");
                return;
            }
            // poll() without a timeout blocks until the subscriber is readable, and a negative
            // result is treated as failure.
            size = mPoller.poll();
            if (size < 0) {
                Log.i(TAG, "receiverMsg: poll rst =[" + size + "]");
                return;
            }

            // Index 0 is the subscriber, the only item registered in initZMQSocket.
            if (!mPoller.pollin(0)) {
                Log.i(TAG, "receiverMsg: poll fail!");
                return;
            }
            byte[] data = mSubscriber.recv();
            Log.d(TAG, "receiverMsg: poll one!");
            if (null == data) {
                Log.w(TAG, "receiverMsg: SUB receive data is null!");
                return;
            }
            // The first MSG_TITLE_COUNT characters are cut off before posting. A shorter message
            // makes substring throw, and the catch logs it.
            String msg = new String(data).substring(MSG_TITLE_COUNT);
            Log.i(TAG, "receiverMsg: SUB <---- [" + msg + "]");
            postToHandler(CODE_MSG_POST, msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "receiverMsg: exception = [" + e + "]", e);

        } finally {
            // Thread.interrupted() clears the interrupt flag, so an interrupt that arrived during
            // this call is consumed here. The later isInterrupted check then reads false unless a
            // new interrupt comes in.
            boolean rst = Thread.interrupted();
            Log.e(TAG, "receiverMsg: Thread.interrupted() rst = [" + rst + "]");
            rst = Thread.currentThread().isInterrupted();
            Log.e(TAG, "receiverMsg: Thread.isInterrupted() rst = [" + rst + "]");
        }
    }

    @Override
    protected void heartBeat() {
        // getAndIncrement compares the count taken before this beat. With a limit L, the timeout
        // fires on the (L+2)th beat in a row without a sign of life.
        if (mAtomicTimeout.getAndIncrement() > COUNT_HEARTBEAT_OUT) {
            Log.w(TAG, "heartBeat: timeout!");
            cancelHeartBeatTask();
            postToHandler(CODE_TIME_OUT, null);
            return;
        }
        postToHandler(CODE_MSG_SEND, Protocol.PING);
    }

    @Override
    protected void onPang() {
        mAtomicTimeout.set(0);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    private void initZMQSocket() {
        Log.d(TAG, "initZMQSocket +");

        // create request
        mRequest = mZMQContext.socket(ZMQ.REQ);
        // Bounds every REQ recv in workSendMsg, so a lost reply ends as a null response.
        mRequest.setReceiveTimeOut(SOCKET_TIMEOUT);
        // An empty host falls back to DEFAULT_ADDRESS and the default ports. Otherwise sendPort
        // serves REQ and receivePort serves SUB.
        if (StringUtils.isNullOrEmpty(host)) {
            mRequestAddress = "tcp://" + DEFAULT_ADDRESS + ":" + DEFAULT_PORT_CLIENT;
            Log.w(TAG, "initZMQSocket: please confirm REQ address = [" + mRequestAddress + "]");
        } else {
            mRequestAddress = "tcp://" + host + ":" + sendPort;
        }
        openSocket(mRequest, mRequestAddress);

        // create subscriber
        mSubscriber = mZMQContext.socket(ZMQ.SUB);
        if (StringUtils.isNullOrEmpty(host)) {
            mSubscribeAddress = "tcp://" + DEFAULT_ADDRESS + ":" + DEFAULT_PORT_SERVER;
            Log.w(TAG, "initZMQSocket: please confirm SUB address = [" + mSubscribeAddress + "]");
        } else {
            mSubscribeAddress = "tcp://" + host + ":" + receivePort;
        }
        openSocket(mSubscriber, mSubscribeAddress);

        // A ZeroMQ SUB socket delivers only messages whose bytes start with a subscribed prefix,
        // here CHANNEL_TAG.
        mSubscriber.subscribe(CHANNEL_TAG.getBytes());

        // create poller
        mPoller = mZMQContext.poller(1);
        mPoller.register(mSubscriber, ZMQ.Poller.POLLIN);

        Log.d(TAG, "initZMQSocket -");
    }

    private void openSocket(ZMQ.Socket socket, String address) {
        Log.d(TAG, "openSocket socket = " + socket + ", address = " + address);
        // Linger 0 makes close drop unsent messages instead of waiting to deliver them.
        boolean set = socket.setLinger(0);
        Log.i(TAG, "openSocket: set linger rst = [" + set + "]");
        boolean rst = socket.connect(address);
        Log.d(TAG, "openSocket socket = " + socket + ", address = " + address + ", rst = [" + rst + "]");
    }

    private void closeSocket(ZMQ.Socket socket, String address) {
        Log.e(TAG, "closeSocket socket = " + socket);
        try {
            if (socket != null) {
                socket.setLinger(0);
                socket.disconnect(address);
                socket.close();
            } else {
                Log.w(TAG, "closeSocket: socket is null!");
            }
        } catch (Exception e1) {
            Log.e(TAG, "closeSocket -- ", e1);
        }
    }

    private void destroyZMQSocket() {
        Log.d(TAG, "destroyZMQSocket +");
        if (mPoller != null) {
            if (null != mSubscriber) {
                // The subscriber is unregistered before the poller closes and before the sockets
                // close below.
                mPoller.unregister(mSubscriber);
            }
            mPoller.close();
            mPoller = null;
        }

        closeSocket(mRequest, mRequestAddress);
        mRequest = null;

        closeSocket(mSubscriber, mSubscribeAddress);
        mSubscriber = null;

        if (null != mZMQContext) {
            mZMQContext.close();
            mZMQContext = null;
        }
        // A new context is created at once, so the next workInitSocket has one to build sockets
        // from. Only destroy leaves it null.
        mZMQContext = ZMQ.context(1);

        mIsConnected = false;

        Log.d(TAG, "destroyZMQSocket -");
    }

    @Override
    protected void workPostMessage(String msg) {
        ProtocolModel model = Protocol.decode(msg);
        switch (model.getContent().getType()) {
            case Protocol.TYPE_CLIENT_CONNECT:
                Log.w(TAG, "workPostMessage: get client connect!");
                // Base handling runs before mIsConnected becomes true.
                super.workPostMessage(msg);
                mIsConnected = true;
                break;
            case Protocol.TYPE_PANG:
            // PING and PANG only reset the counter and are not passed on to the base class.
            case Protocol.TYPE_PING:
                onPang();
                break;
            default:
                // Any other message also counts as a sign of life before base handling.
                onPang();
                super.workPostMessage(msg);
                break;
        }
    }
}
