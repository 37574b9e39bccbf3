package com.eltador.transfer.common.protocol;

import com.eltador.transfer.common.callback.IProtocolModelCallback;
import com.eltador.transfer.common.model.ProtocolModel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps what a callback is handed, in order, for a test to take. */
public class QueueCallback implements IProtocolModelCallback {

    /**
     * Each onEvent fills its own queue, so one message adds one entry to each.
     */
    public final BlockingQueue<String> protocols = new LinkedBlockingQueue<>();
    public final BlockingQueue<ProtocolModel> models = new LinkedBlockingQueue<>();

    @Override
    public void onEvent(ProtocolModel model) {
        models.add(model);
    }

    @Override
    public void onEvent(String protocol) {
        protocols.add(protocol);
    }

    /** Waits for the next protocol of the given type, passing over others; null on time out. */
    public String next(String type, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // left is worked out again each round, so the whole wait stays within seconds even while
        // other types keep coming. Messages of other types are taken and lost.
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            String protocol = protocols.poll(left, TimeUnit.NANOSECONDS);
            // poll gives null when time runs out. The loop then ends because left is no longer
            // positive.
            if (null != protocol && type.equals(Protocol.decode(protocol).getContent().getType())) {
                return protocol;
            }
        }
        return null;
    }
}
