/*
 * Links an EltadorSocketSDK Server and Client on the loopback address under Robolectric before
 * each test, then checks messages, callback registration and the handling of a lost peer. Each
 * side reports into a QueueCallback, which tests read with next(), skipping other message types
 * until a deadline. Both sides get the same two ports in the same order. link() lets a test start
 * only after the client has received a connect answer carrying SUCCESS.
 */
package com.eltador.transfer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.eltador.transfer.common.EltadorSocketSDK.Client;
import com.eltador.transfer.common.EltadorSocketSDK.Server;
import com.eltador.transfer.common.base.BaseSocket;
import com.eltador.transfer.common.model.ProtocolModel;
import com.eltador.transfer.common.protocol.Protocol;
import com.eltador.transfer.common.protocol.QueueCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SocketLinkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final QueueCallback server = new QueueCallback();
    private final QueueCallback client = new QueueCallback();

    @Before
    public void link() throws Exception {
        int sendPort = freePort();
        int receivePort = freePort();
        Server.init(context);
        Server.initAddress("127.0.0.1", sendPort, receivePort);
        Server.registerProtocolModelCallback(server);
        Server.initSocket();
        Client.init(context);
        Client.initAddress("127.0.0.1", sendPort, receivePort);
        Client.registerProtocolModelCallback(client);
        Client.initSocket();
        // No connect request is sent here; initSocket alone is expected to bring the client a
        // connect answer within 10 seconds.
        assertConnectAnswer(ErrorCode.SUCCESS);
    }

    @After
    public void tearDown() {
        // Server and Client are used through static methods, so callbacks left registered would
        // outlive this test's QueueCallback objects.
        Client.clearProtocolModelCallback();
        Server.clearProtocolModelCallback();
        Client.destroySocket();
        Client.destroy();
        Server.destroySocket();
        Server.destroy();
        // Dropped, as no worker thread is left.
        Server.sendMsg(Protocol.PING);
    }

    @Test
    public void secondConnectWhileLinkedFails() throws Exception {
        Client.sendMsg(Protocol.requestConnect("alice", "1234"));
        assertConnectAnswer(ErrorCode.FAILURE);
    }

    @Test
    public void messagesReachTheOtherSidesCallbacks() throws Exception {
        ProtocolModel model = new ProtocolModel.Builder(Protocol.REQ).type("note").key("k").build();
        // The expected text comes from Protocol.encode itself, so the check does not rest on how
        // encoding lays out fields.
        String expected = Protocol.encode(model);

        // Each side sends a fixed string and a built model, and the other side must get both, in
        // order, in both forms.
        Client.sendMsg(Protocol.DMS_CALIBRATION_START);
        Client.sendMsg(model);
        assertNextBothWays(server, Protocol.DMS_CALIBRATION_START);
        assertNextBothWays(server, expected);

        Server.sendMsg(Protocol.DMS_CALIBRATION_START);
        Server.sendMsg(model);
        assertNextBothWays(client, Protocol.DMS_CALIBRATION_START);
        assertNextBothWays(client, expected);
    }

    @Test
    public void onlyRegisteredCallbacksAreCalled() throws Exception {
        QueueCallback removed = new QueueCallback();
        Server.clearProtocolModelCallback();
        // removed is registered before server and both must get the message; server is awaited
        // first because removed is then polled without waiting.
        Server.registerProtocolModelCallback(removed);
        Server.registerProtocolModelCallback(server);
        Client.sendMsg(Protocol.CALIBRATION_START);
        assertNotNull(server.next("calibration", 5));
        assertEquals(Protocol.CALIBRATION_START, removed.protocols.poll());

        Server.unregisterProtocolModelCallback(removed);
        Client.sendMsg(Protocol.CALIBRATION_FINISH);
        assertEquals(Protocol.CALIBRATION_FINISH, server.next("calibration", 5));
        // This poll does not wait, since server has already received CALIBRATION_FINISH and
        // removed is expected to get nothing.
        assertNull(removed.protocols.poll());

        Server.clearProtocolModelCallback();
        Client.sendMsg(Protocol.CALIBRATION_CANCEL);
        assertNull(server.protocols.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void serverReportsLostClientAndAcceptsNewConnect() throws Exception {
        Client.destroySocket();
        // Only the client's socket goes, and the server has up to 15 seconds to tell its callbacks
        // with CLIENT_EXIT.
        assertEquals(Protocol.CLIENT_EXIT, server.next(Protocol.TYPE_CLIENT_EXIT, 15));

        Client.initSocket();
        assertConnectAnswer(ErrorCode.SUCCESS);
    }

    @Test
    public void clientBroadcastsLostServer() throws Exception {
        AtomicBoolean disconnected = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnected.set(true);
            }
        }, new IntentFilter(BaseSocket.DISCONNECTED_ACTION));

        Server.destroySocket();
        long end = System.currentTimeMillis() + 15000;
        while (!disconnected.get() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Robolectric holds work posted to the main looper until idle() runs it, and
            // LocalBroadcastManager delivers there, so the looper is run every 100 ms for up to 15
            // seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(disconnected.get());
    }

    @Test
    public void destroySocketThenInitSocketLinksAgain() throws Exception {
        Client.destroySocket();
        Server.destroySocket();
        Server.initSocket();
        Client.initSocket();
        assertConnectAnswer(ErrorCode.SUCCESS);
    }

    private void assertConnectAnswer(ErrorCode code) throws InterruptedException {
        String answer = client.next(Protocol.TYPE_CLIENT_CONNECT, 10);
        assertNotNull(answer);
        // errorCode is compared as text, e.g. SUCCESS gives "0" and FAILURE gives "1".
        assertEquals(String.valueOf(code.getCode()), Protocol.decode(answer).getContent().getErrorCode());
    }

    /** The next message, as a String and as a ProtocolModel, past the connect answers. */
    private static void assertNextBothWays(QueueCallback callback, String protocol) throws InterruptedException {
        // The type to wait for comes from the protocol itself, and the model queue is then read
        // past any connect answers that link() left there.
        String type = Protocol.decode(protocol).getContent().getType();
        assertEquals(protocol, callback.next(type, 5));
        ProtocolModel model;
        do {
            model = callback.models.poll(5, TimeUnit.SECONDS);
        } while (null != model && Protocol.TYPE_CLIENT_CONNECT.equals(model.getContent().getType()));
        // Encoding the received model must give back the sent string exactly, so a field changed
        // on the way fails the check.
        assertEquals(protocol, Protocol.encode(model));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
