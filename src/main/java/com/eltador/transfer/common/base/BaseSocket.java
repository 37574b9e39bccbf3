/*
 * Base for a socket endpoint that runs all socket work on one HandlerThread. The public calls
 * initSocket, destroySocket and sendMsg only post a code to WorkHandler, which calls the abstract
 * work* methods one at a time on that thread, in the order they were posted. Receiving runs as a
 * ReceiveMsgTask on CachedThreadPool that calls receiverMsg. The heartbeat runs as a TimingTask on
 * TimingThreadPool that calls heartBeat with a 2000 ms delay and period. Incoming text goes to
 * ProtocolParse.parse through workPostMessage, and that same parser holds the registered
 * callbacks. init must run first: until it does, and again after destroy, postToHandler drops
 * every message.
 */
package com.eltador.transfer.common.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.eltador.sdk.library.tasks.CachedThreadPool;
import com.eltador.sdk.library.tasks.LoopTask;
import com.eltador.sdk.library.tasks.TimingTask;
import com.eltador.sdk.library.tasks.TimingThreadPool;
import com.eltador.transfer.common.callback.IProtocolModelCallback;
import com.eltador.transfer.common.protocol.ProtocolParse;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * 添加标识，使用Socket传播消息
 */
public abstract class BaseSocket {

    /**
     * 消息头
     */
    public static final String CHANNEL_TAG = "EltadorAdas_";
    /**
     * Length of the channel prefix, used to cut the header off a received message; with
     * "EltadorAdas_" this is 12.
     */
    public static final int MSG_TITLE_COUNT = CHANNEL_TAG.length();
    /**
     * socket连接超时时间
     */
    public static final int SOCKET_TIMEOUT = 2000;
    /**
     * 心跳间隔
     */
    public static final int HEART_BEAT_TIMEOUT = 2000;
    /**
     * 心跳包丢失上限————没收到心跳包
     */
    public static final int COUNT_HEARTBEAT_OUT = 3;

    /**
     * These are the Message.what values WorkHandler switches on; any other code falls to the
     * default case and is only logged.
     */
    public static final int CODE_INIT = 0x01;
    public static final int CODE_CLOSE = 0x02;
    public static final int CODE_MSG_SEND = 0x03;
    public static final int CODE_MSG_POST = 0x04;
    public static final int CODE_TIME_OUT = 0x05;

    ////////////////////////////////////////////////////////////////////////////
    /// 初始化参数
    ////////////////////////////////////////////////////////////////////////////
    public static final String DEFAULT_ADDRESS = "*";

    public static final int DEFAULT_PORT_SERVER = 13580;
    public static final int DEFAULT_PORT_CLIENT = 13581;
    /**
     * 默认是否开户调试
     */
    protected static final boolean DEBUG = true;

    public static final String DISCONNECTED_ACTION = "com.eltador.adas.sdk.broadcast.SOCKET_DISCONNECTED";
    /**
     * One static Intent shared by every instance, so any extra put on it stays for all later uses.
     */
    public static final Intent DISCONNECTED_INTENT = new Intent(DISCONNECTED_ACTION);

    /**
     * Held weakly so this object does not keep the Context alive; get() can return null once it
     * has been collected.
     */
    protected WeakReference<Context> mContext;

    /**
     * Set only by initAddress, with no checks; nothing in this class reads them.
     */
    protected String host;
    protected int sendPort;
    protected int receivePort;

    /**
     * One parser per socket; register, unregister and parse all go through it.
     */
    protected ProtocolParse mProtocolParse = new ProtocolParse();

    /**
     * Created in init and set back to null in destroy; a null handler is what makes postToHandler
     * drop messages.
     */
    private HandlerThread mHandlerThread;
    private Handler mWorkHandler;

    /**
     * 异步任务
     * 接收消息异步任务
     */
    private ReceiveMsgTask mReceiveMsgTask = new ReceiveMsgTask();
    /**
     * 异步任务
     * 心跳任务
     */
    private HeartBeatTask mHeartBeatTask = new HeartBeatTask(HEART_BEAT_TIMEOUT, HEART_BEAT_TIMEOUT, TimeUnit.MILLISECONDS);
    /**
     * 连接状态
     */
    protected volatile boolean mIsConnected = false;

    /**
     * Used for every log line and as the name of the HandlerThread.
     */
    protected abstract String TAG();

    /**
     * Call this once before initSocket or sendMsg; destroy is its counterpart and stops the thread
     * started here.
     */
    public void init(Context context) {
        Log.d(TAG(), "init: +");
        this.mContext = new WeakReference<>(context);

        // start must come before getLooper: on a thread that is not started, getLooper returns
        // null, and after start it waits until the looper exists.
        mHandlerThread = new HandlerThread(TAG());
        mHandlerThread.start();

        // Binding the handler to this looper makes handleMessage run on the new thread.
        mWorkHandler = new WorkHandler(mHandlerThread.getLooper());

        Log.d(TAG(), "init: -");
    }

    public void destroy() {
        Log.d(TAG(), "destroy: +");

        // Removes pending work but a last CODE_CLOSE, so the tasks are cancelled and the sockets
        // closed before a subclass closes its context; after this, postToHandler drops messages
        // until init runs again.
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
            mWorkHandler.sendEmptyMessage(CODE_CLOSE);
            mWorkHandler = null;
        }
        if (mHandlerThread != null) {
            // quitSafely lets that close finish, and join waits for the thread to end.
            mHandlerThread.quitSafely();
            try {
                // Blocks the caller until the thread ends, so destroy must not be called from a
                // work* method: joining the current thread never returns.
                mHandlerThread.join();
            } catch (InterruptedException e) {
                // If interrupted, the wait ends early and the fields are still cleared, so the
                // final close may finish after destroy returns.
                Log.w(TAG(), "destroy: join interrupted", e);
            }
            mHandlerThread = null;
        }

        Log.d(TAG(), "destroy: -");
    }

    public void initAddress(String host, int sendPort, int receivePort) {
        this.host = host;

        this.sendPort = sendPort;
        this.receivePort = receivePort;
    }

    /**
     * 初始化
     * 配置信息
     * 打开Socket
     * 异步接收消息
     */
    public final void initSocket() {
        Log.d(TAG(), "initSocket +");

        // Returns at once; the socket opens later, when workInitSocket runs on the handler thread.
        postToHandler(CODE_INIT, "");

        Log.d(TAG(), "initSocket -");
    }

    public final void destroySocket() {
        Log.d(TAG(), "destroySocket +");

        postToHandler(CODE_CLOSE, "");

        Log.d(TAG(), "destroySocket -");
    }

    public final void registerProtocolModelCallback(IProtocolModelCallback callback) {
        mProtocolParse.registerProtocolModelCallback(callback);
    }

    public final void unregisterProtocolModelCallback(IProtocolModelCallback callback) {
        mProtocolParse.unregisterProtocolModelCallback(callback);
    }

    public final void clearProtocolModelCallback() {
        mProtocolParse.clearProtocolModelCallback();
    }

    /**
     * 子类可以重写
     * 线程切换成消息响应线程运行
     */
    public void sendMsg(String msg) {
        // Queued and not sent yet; one looper handles messages first in, first out, so sends keep
        // their order relative to init and close.
        postToHandler(CODE_MSG_SEND, msg);
    }

    /**
     * 切换线程接口
     */
    public void postToHandler(int code, String msg) {
        if (mWorkHandler != null) {
            Message message = mWorkHandler.obtainMessage(code, msg);
            // sendMessage returns false when the looper is quitting, for example after destroy has
            // started.
            boolean rst = mWorkHandler.sendMessage(message);
            Log.i(TAG(), "postToHandler() called rst =[" + rst + "]: what = [" + code + "], msg = [" + msg + "]");
        } else {
            Log.w(TAG(), "postToHandler() called Handler is null!: what = [" + code + "], msg = [" + msg + "]");
        }
    }

    protected abstract void workInitSocket();

    protected abstract void workDestroySocket();

    /**
     * Runs parse on the calling thread; when posted as CODE_MSG_POST it runs on the handler
     * thread.
     */
    protected void workPostMessage(String msg) {
        Log.i(TAG(), "Post Msg To EventBus ===> " + msg);
        mProtocolParse.parse(msg);
    }

    /**
     * 在不同的线程内执行
     */
    protected abstract void workSendMsg(String msg);

    /**
     * 监听Socket 处理Message
     *
     */
    protected abstract void receiverMsg();

    protected abstract void heartBeat();

    protected abstract void workSocketTimeout();

    protected abstract void onPang();

    ////////////////////////////////////////////////////////////////////////////
    /// 异步任务相关
    ////////////////////////////////////////////////////////////////////////////

    protected void executeReceiverTask() {
        // The same task object is reused, so any earlier run is cancelled first to keep at most
        // one receive loop per instance.
        cancelReceiverTask();

        CachedThreadPool.get().execute(mReceiveMsgTask);
    }

    protected void cancelReceiverTask() {
        if (CachedThreadPool.get().isRunning(mReceiveMsgTask)) {
            CachedThreadPool.get().cancel(mReceiveMsgTask, true);
        }
    }

    protected void executeHeartBeatTask() {
        Log.i(TAG(), "executeHeartBeatTask: +");

        // Cancelling first keeps the repeating heartbeat from being scheduled twice.
        cancelHeartBeatTask();

        TimingThreadPool.get().execute(mHeartBeatTask);

        Log.i(TAG(), "executeHeartBeatTask: -");
    }

    protected void cancelHeartBeatTask() {
        Log.i(TAG(), "cancelHeartBeatTask: +");

        if (TimingThreadPool.get().isRunning(mHeartBeatTask)) {
            TimingThreadPool.get().cancel(mHeartBeatTask, true);
        }

        Log.i(TAG(), "cancelHeartBeatTask: -");
    }

    ////////////////////////////////////////////////////////////////////////////
    /// Handler 任务相关
    ////////////////////////////////////////////////////////////////////////////

    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case CODE_INIT: {
                        Log.d(TAG(), "handleMessage: init + code = CODE_INIT, msg = " + msg.obj);

                        workInitSocket();

                        Log.d(TAG(), "handleMessage: init -");
                        break;
                    }
                    case CODE_CLOSE: {
                        Log.d(TAG(), "handleMessage: destroy + code = CODE_CLOSE, msg = " + msg.obj);

                        workDestroySocket();

                        Log.d(TAG(), "handleMessage: destroy -");
                        break;
                    }
                    case CODE_MSG_SEND: {
                        Log.d(TAG(), "handleMessage: code = CODE_MSG_SEND, msg = " + msg.obj);
                        // Timing each send flags slow writes: for example, a send that takes 25 ms
                        // is over the 10 ms limit and logs a warning.
                        long begin = System.currentTimeMillis();
                        workSendMsg((String) msg.obj);
                        long cost = System.currentTimeMillis() - begin;
                        if (cost > 10) {
                            Log.w(TAG(), "handleMessage: workSendMsg [" + msg.obj + "] cost too much time [" + cost + "ms]!");
                        }
                        break;
                    }
                    case CODE_MSG_POST: {
                        Log.d(TAG(), "handleMessage: code = CODE_MSG_POST, msg = " + msg.obj);

                        workPostMessage((String) msg.obj);
                        break;
                    }
                    case CODE_TIME_OUT: {
                        Log.d(TAG(), "handleMessage: time out + code = CODE_TIME_OUT, msg = " + msg.obj);

                        workSocketTimeout();

                        Log.d(TAG(), "handleMessage: time out -");
                        break;
                    }
                    default: {
                        Log.e(TAG(), "handleMessage: default!");
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception from a work method is caught here so the looper thread survives.
                // Thread.interrupted() also clears the interrupt flag, so the isInterrupted check
                // just after normally logs false.
                Log.e(TAG(), "handleMessage: code = [" + msg.what + "]", e);
                boolean rst = Thread.interrupted();
                Log.i(TAG(), "handleMessage: interrupt = [" + rst + "]");
                rst = Thread.currentThread().isInterrupted();
                Log.i(TAG(), "handleMessage: isInterrupted =[" + rst + "]");
            }
        }
    }

    /**
     * 接收消息异步任务
     */
    public class ReceiveMsgTask extends LoopTask {

        @Override
        protected void runTask() {
            Log.i(TAG(), "runTask: receive +");

            // Each run of the task hands control to the subclass's receiverMsg, off the handler
            // thread.
            receiverMsg();

            Log.d(TAG(), "runTask: receive -");
        }

        @Override
        protected String TAG() {
            // The suffix tells this task's logs apart from those of the socket itself.
            return BaseSocket.this.TAG() + "_ReceiveMsgTask";
        }
    }

    /**
     * 异步任务
     * 心跳任务
     */
    public class HeartBeatTask extends TimingTask {

        /**
         * BaseSocket builds this task with HEART_BEAT_TIMEOUT as both the first delay and the
         * period, which means 2000 ms each.
         */
        public HeartBeatTask(long delayTime, long period, TimeUnit timeunit) {
            super(delayTime, period, timeunit);
        }

        @Override
        protected void runTask() {
            heartBeat();
        }

        @Override
        protected String TAG() {
            return BaseSocket.this.TAG() + "_HeartBeatTask";
        }
    }

}
