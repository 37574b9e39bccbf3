/*
 * Shows a full session: a Server and a Client linked over two loopback ports, one greeting sent
 * each way, then a ByteSender and a ByteReceiver carrying two frames, and a teardown. Each step
 * waits on a CountDownLatch that a callback counts down. The awaits' results are not checked, so a
 * step that times out lets the run go on after its limit. Output goes to standard out.
 */
package com.eltador.transfer.example;

import android.content.Context;

import com.eltador.sdk.library.utils.StringUtils;
import com.eltador.transfer.client.ByteReceiver;
import com.eltador.transfer.common.EltadorSocketSDK;
import com.eltador.transfer.common.callback.IProtocolModelCallback;
import com.eltador.transfer.common.callback.OnByteListener;
import com.eltador.transfer.common.model.ProtocolModel;
import com.eltador.transfer.common.protocol.Protocol;
import com.eltador.transfer.server.ByteSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: links a server and a client, sends a message each way and streams two
 * frames, the way an app that uses the SDK does. Run under Robolectric with
 * {@code mvn -q test -Dtest=TransferExample}; it is no test and stays out of the default run.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferExample {

    private static final String HOST = "127.0.0.1";

    @Test
    public void main() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int sendPort = freePort();
        int receivePort = freePort();
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch serverGot = new CountDownLatch(1);
        CountDownLatch clientGot = new CountDownLatch(1);

        EltadorSocketSDK.Server.init(context);
        EltadorSocketSDK.Server.initAddress(HOST, sendPort, receivePort);
        EltadorSocketSDK.Server.registerProtocolModelCallback(new Printer("server", serverGot, null));
        EltadorSocketSDK.Server.initSocket();

        EltadorSocketSDK.Client.init(context);
        EltadorSocketSDK.Client.initAddress(HOST, sendPort, receivePort);
        EltadorSocketSDK.Client.registerProtocolModelCallback(new Printer("client", clientGot, connected));
        EltadorSocketSDK.Client.initSocket();
        // The first greeting is sent only after the connect answer has reached the client, or
        // after 10 seconds.
        connected.await(10, TimeUnit.SECONDS);

        // StringUtils.toArrayList builds the ArrayList that value() takes from a one-element
        // array.
        EltadorSocketSDK.Client.sendMsg(new ProtocolModel.Builder(Protocol.REQ).type("greeting")
                .value(StringUtils.toArrayList(new String[]{"hello server"})).build());
        // The server answers only after its own greeting has arrived, so the two greetings do not
        // cross.
        serverGot.await(10, TimeUnit.SECONDS);
        EltadorSocketSDK.Server.sendMsg(new ProtocolModel.Builder(Protocol.RSP).type("greeting")
                .value(StringUtils.toArrayList(new String[]{"hello client"})).build());
        clientGot.await(10, TimeUnit.SECONDS);

        // The byte stream runs on a third port of its own, apart from the message link.
        int bytePort = freePort();
        CountDownLatch linked = new CountDownLatch(1);
        // Counts down once per onByteNext, so it reaches zero after both frames, of 1024 and
        // 300000 bytes.
        CountDownLatch frames = new CountDownLatch(2);
        ByteSender sender = new ByteSender();
        // The sender starts before the receiver so that the receiver finds something listening on
        // the port.
        sender.start(HOST, bytePort);
        ByteReceiver receiver = new ByteReceiver();
        receiver.setListener(new OnByteListener() {
            @Override
            public void onByteStart() {
                linked.countDown();
            }

            @Override
            public void onByteStop() {
                System.out.println("byte receiver stopped");
            }

            @Override
            public void onByteError(int errorCode, String msg) {
                System.out.println("byte receiver error " + errorCode + ": " + msg);
            }

            @Override
            public void onByteNext(byte[] data, int offset, int length) {
                System.out.println("byte receiver got a frame of " + length + " bytes");
                frames.countDown();
            }
        });
        receiver.start(HOST, bytePort);
        linked.await(5, TimeUnit.SECONDS);
        // The sender keeps the receiver's socket just after the link is up.
        Thread.sleep(200);
        sender.send(new byte[1024], 0, 1024);
        // The 300000-byte frame is expected to reach onByteNext as one call with length 300000.
        sender.send(new byte[300000], 0, 300000);
        frames.await(10, TimeUnit.SECONDS);

        // Teardown runs in the reverse order of setup: the byte receiver before the sender, then
        // the client before the server.
        receiver.stop();
        sender.stop();
        EltadorSocketSDK.Client.destroySocket();
        EltadorSocketSDK.Client.destroy();
        EltadorSocketSDK.Server.destroySocket();
        EltadorSocketSDK.Server.destroy();
        System.out.println("all torn down");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Prints what reaches one side, and counts down on the connect answer or on a greeting. */
    private static class Printer implements IProtocolModelCallback {
        private final String side;
        private final CountDownLatch greeting;
        private final CountDownLatch connect;

        Printer(String side, CountDownLatch greeting, CountDownLatch connect) {
            this.side = side;
            this.greeting = greeting;
            this.connect = connect;
        }

        @Override
        public void onEvent(ProtocolModel model) {
            String type = model.getContent().getType();
            // Only the client's Printer has a connect latch; the null check lets the server's
            // Printer pass over connect answers.
            if (Protocol.TYPE_CLIENT_CONNECT.equals(type) && null != connect) {
                System.out.println(side + " got the connect answer, errorCode " + model.getContent().getErrorCode());
                connect.countDown();
            } else if ("greeting".equals(type)) {
                // Reads the first element of value, so a greeting must carry a non-empty value or
                // get(0) throws.
                System.out.println(side + " got a greeting: " + model.getContent().getValue().get(0));
                greeting.countDown();
            }
        }

        @Override
        public void onEvent(String protocol) {
        }
    }
}
