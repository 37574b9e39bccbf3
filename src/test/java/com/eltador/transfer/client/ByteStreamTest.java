/*
 * Checks ByteSender and ByteReceiver over real loopback sockets under Robolectric, each listener
 * feeding an Events queue that the test polls for up to five seconds per item. The first test
 * takes one sender through a failed start, two receivers, three frames, the loss of one receiver
 * and its own stop. The second covers a receiver with nothing to connect to. Failed writes are
 * counted from the log that Robolectric's ShadowLog keeps.
 */
package com.eltador.transfer.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltador.transfer.common.ErrorCode;
import com.eltador.transfer.common.callback.OnByteListener;
import com.eltador.transfer.server.ByteSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ByteStreamTest {

    private static final String HOST = "127.0.0.1";

    @Test
    public void framesArriveWholeAtEveryReceiver() throws Exception {
        ByteSender sender = new ByteSender();
        Events sent = new Events();
        sender.setListener(sent);
        assertFalse(sender.send(new byte[1], 0, 1));
        // The port is held open by this ServerSocket while the sender starts on it, and send() is
        // expected to return false after that start too.
        try (ServerSocket busy = new ServerSocket(0)) {
            sender.start(HOST, busy.getLocalPort());
            assertFalse(sender.send(new byte[1], 0, 1));
        }

        int port = freePort();
        sender.start(HOST, port);
        ByteReceiver first = new ByteReceiver();
        ByteReceiver second = new ByteReceiver();
        Events firstEvents = new Events();
        Events secondEvents = new Events();
        first.setListener(firstEvents);
        second.setListener(secondEvents);
        first.start(HOST, port);
        second.start(HOST, port);
        assertEquals("start", firstEvents.next());
        assertEquals("start", secondEvents.next());
        // The sender's listener is expected to get onByteStart once per receiver, and later every
        // frame it sends.
        assertEquals("start", sent.next());
        assertEquals("start", sent.next());
        // The sender reports a receiver just before it keeps its socket.
        Thread.sleep(300);

        byte[] small = frame(10);
        // 184320 + 5000 gives 189320 bytes, and the test expects all of them in a single
        // onByteNext call.
        byte[] large = frame(184320 + 5000);
        byte[] whole = frame(3000);
        assertTrue(sender.send(small, 0, small.length));
        assertTrue(sender.send(large, 0, large.length));
        // Offset 1000 and length 1500 send only bytes 1000 to 2499, which is the range copied next
        // for the check.
        assertTrue(sender.send(whole, 1000, 1500));
        byte[] part = Arrays.copyOfRange(whole, 1000, 2500);
        for (Events receiver : new Events[]{firstEvents, secondEvents, sent}) {
            assertArrayEquals(small, receiver.nextFrame());
            assertArrayEquals(large, receiver.nextFrame());
            assertArrayEquals(part, receiver.nextFrame());
        }

        // A receiver that goes is dropped after the first write that fails on it.
        first.stop();
        assertEquals("stop", firstEvents.next());
        // Keeps sending, at most 100 times and 10 ms apart, until the log shows a write that
        // failed on the stopped receiver; each send must still return true and reach the sender's
        // own listener.
        for (int sends = 0; 0 == failedWrites() && sends < 100; sends++) {
            Thread.sleep(10);
            assertTrue(sender.send(small, 0, small.length));
            assertArrayEquals(small, sent.nextFrame());
        }
        // Two more sends after the first failure must leave the count at 1, so the dropped
        // receiver is not written to again.
        for (int i = 0; i < 2; i++) {
            assertTrue(sender.send(small, 0, small.length));
            assertArrayEquals(small, sent.nextFrame());
        }
        assertEquals(1, failedWrites());

        // A receiver stops by itself when its sender goes.
        sender.stop();
        assertEquals("stop", sent.next());
        assertEquals("stop", secondEvents.next());
    }

    @Test
    public void receiverWithNothingListeningReportsConnectError() throws Exception {
        ByteReceiver receiver = new ByteReceiver();
        Events events = new Events();
        receiver.setListener(events);

        receiver.start(HOST, freePort());
        // Nothing listens on the port, so the receiver must report ERROR_CONNECT_ERROR, code 2.
        assertEquals("error " + ErrorCode.ERROR_CONNECT_ERROR.getCode(), events.next());

        // Stopping twice must give only one onByteStop, with no further event within 300 ms.
        receiver.stop();
        receiver.stop();
        assertEquals("stop", events.next());
        assertNull(events.events.poll(300, TimeUnit.MILLISECONDS));
    }

    private static long failedWrites() {
        return ShadowLog.getLogsForTag("ByteSender").stream()
                .filter(item -> item.msg.contains("write data exception")).count();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static byte[] frame(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte depends on its index and on the length, e.g. length 10 gives byte 1 = 41,
            // so frames of different lengths and shifted slices differ.
            data[i] = (byte) (i * 31 + length);
        }
        return data;
    }

    private static class Events implements OnByteListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }

        byte[] nextFrame() throws InterruptedException {
            return frames.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onByteStart() {
            events.add("start");
        }

        @Override
        public void onByteStop() {
            events.add("stop");
        }

        @Override
        public void onByteError(int errorCode, String msg) {
            events.add("error " + errorCode);
        }

        @Override
        public void onByteNext(byte[] data, int offset, int length) {
            // Only the range offset to offset + length is copied and queued, so each frame is
            // compared on its own bytes.
            frames.add(Arrays.copyOfRange(data, offset, offset + length));
        }
    }
}
