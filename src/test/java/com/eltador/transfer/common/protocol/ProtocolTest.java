/*
 * Checks Protocol's encode and decode, its fixed strings and builder methods, and ProtocolParse's
 * callback list, with no sockets involved. The round trip sets every Content field. The builder
 * checks decode each string and read back the fields each builder was given. The parse test shows
 * that a registered callback receives both the raw string and the decoded model.
 */
package com.eltador.transfer.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltador.transfer.common.ErrorCode;
import com.eltador.transfer.common.model.ProtocolModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ProtocolTest {

    @Test
    public void decodeGivesBackWhatEncodeWasGiven() {
        // Every field is set, the list with two values; the test expects RSP to decode as
        // "response" and CLOSE as 2.
        String json = Protocol.encode(new ProtocolModel.Builder(Protocol.RSP).type("t").key("k")
                .state("s").errorCode("e").action(Protocol.CLOSE)
                .value(new ArrayList<>(Arrays.asList("a", "b"))).build());

        ProtocolModel model = Protocol.decode(json);

        assertEquals("response", model.getCommunicate());
        ProtocolModel.Content content = model.getContent();
        assertEquals(Arrays.asList("t", "k", "s", "e"),
                Arrays.asList(content.getType(), content.getKey(), content.getState(), content.getErrorCode()));
        assertEquals(2, content.getAction());
        assertEquals(Arrays.asList("a", "b"), content.getValue());
        assertEquals(json, Protocol.encode(model));
    }

    @Test
    public void constantsAndBuildersCarryWhatTheyAreGiven() {
        assertEquals("ping", Protocol.decode(Protocol.PING).getContent().getType());
        assertEquals(Protocol.TYPE_CLIENT_EXIT, Protocol.decode(Protocol.CLIENT_EXIT).getContent().getType());

        String connect = Protocol.requestConnect("alice", "1234");
        assertTrue(connect.contains("alice") && connect.contains("1234"));
        ProtocolModel.Content content = Protocol.decode(connect).getContent();
        assertEquals("type_client_connect", content.getType());
        assertEquals(Arrays.asList("alice", "1234"), content.getValue());

        // responseConnect takes the int code, and its decimal text, "1" for FAILURE, is expected
        // in errorCode, with RSP as the direction.
        ProtocolModel answer = Protocol.decode(Protocol.responseConnect(ErrorCode.FAILURE.getCode()));
        assertEquals(Protocol.RSP, answer.getCommunicate());
        assertEquals("1", answer.getContent().getErrorCode());

        content = Protocol.decode(Protocol.sendStatus("id", "adas", "dms", "cfg")).getContent();
        assertEquals(Protocol.TYPE_DEV_STATUS_SYNC, content.getType());
        // sendStatus is expected to set errorCode to "0" by itself and keep its four arguments in
        // order in value.
        assertEquals("0", content.getErrorCode());
        assertEquals(Arrays.asList("id", "adas", "dms", "cfg"), content.getValue());

        content = Protocol.decode(Protocol.sendConfig(3, "{\"a\":1}")).getContent();
        // The two sendConfig overloads differ in state: with a config string it is STATE_GET, with
        // only the number STATE_SET; either way the number becomes errorCode.
        assertEquals(Arrays.asList(Protocol.STATE_GET, "3"), Arrays.asList(content.getState(), content.getErrorCode()));
        assertEquals(Arrays.asList("{\"a\":1}"), content.getValue());
        content = Protocol.decode(Protocol.sendConfig(4)).getContent();
        assertEquals(Arrays.asList(Protocol.STATE_SET, "4"), Arrays.asList(content.getState(), content.getErrorCode()));

        // Turning the light on puts OPEN in action and the number as text in value; turning it off
        // sets CLOSE and leaves value null.
        content = Protocol.decode(Protocol.sendTurnLightOnInfo(7)).getContent();
        assertEquals(Protocol.OPEN, content.getAction());
        assertEquals(Arrays.asList("7"), content.getValue());
        content = Protocol.decode(Protocol.sendTurnLightOffInfo()).getContent();
        assertEquals(Protocol.CLOSE, content.getAction());
        assertNull(content.getValue());
    }

    @Test
    public void parseCallsTheRegisteredCallbacksOnly() {
        ProtocolParse parse = new ProtocolParse();
        QueueCallback kept = new QueueCallback();
        QueueCallback removed = new QueueCallback();
        parse.registerProtocolModelCallback(kept);
        parse.registerProtocolModelCallback(removed);
        // Unregistering removes only that callback; clearProtocolModelCallback later removes the
        // rest.
        parse.unregisterProtocolModelCallback(removed);

        parse.parse(Protocol.PING);

        assertEquals(Protocol.PING, kept.protocols.poll());
        assertEquals("ping", kept.models.poll().getContent().getType());
        assertTrue(removed.protocols.isEmpty() && removed.models.isEmpty());

        parse.clearProtocolModelCallback();
        parse.parse(Protocol.PING);
        assertTrue(kept.protocols.isEmpty() && kept.models.isEmpty());
    }
}
