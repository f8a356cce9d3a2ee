package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jsmpp.PDUStringException;
import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.Address;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DestinationAddress;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageState;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.bean.UnsuccessDelivery;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.MessageId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** SmppConnection against jSMPP's SMSC (SMPP 3.4) and the CIMD2 stand-in, both on 127.0.0.1. */
class SmppConnectionTest {

    /** Destination the SMSC refuses with "invalid destination address". */
    private static final String BAD_DEST = "000";

    private final Recorder events = new Recorder();

    private Smsc smsc;

    private CimdSmsc cimd;

    private SmppConnection conn;

    @AfterEach
    void tearDown() throws Exception {
        if (conn != null && conn.isConnected()) {
            conn.setConnected(false);
        }
        if (smsc != null) {
            smsc.close();
        }
        if (cimd != null) {
            cimd.close();
        }
    }

    @Test
    void bindsInEachModeAndUnbinds() throws Exception {
        smsc = new Smsc();
        BindType[] expected = {BindType.BIND_TRX, BindType.BIND_TX, BindType.BIND_RX};
        for (int mode = 0; mode < 3; mode++) {
            conn = smppClient();
            if (mode == 1) {
                conn.setBindAsTransmitter(true);
            } else if (mode == 2) {
                conn.setBindAsReceiver(true);
            }
            conn.connect("esme", "pw");
            assertEquals(expected[mode], smsc.binds.poll(5, TimeUnit.SECONDS));
            SMPPServerSession session = smsc.session;
            conn.disconnect();
            assertFalse(conn.isConnected());
            waitFor(() -> !session.getSessionState().isBound());
        }
    }

    @Test
    void submitsShortAndSegmentedMessages() throws Exception {
        smsc = new Smsc();
        conn = boundClient();
        assertEquals("m1", conn.submitMessage("hello"));
        SubmitSm sm = (SubmitSm) smsc.received.get(0);
        assertEquals("4477001", sm.getDestAddress());
        assertEquals("hello", new String(sm.getShortMessage(), StandardCharsets.ISO_8859_1));

        // 268 bytes fill exactly two segments of 134 bytes after the 6-byte UDH.
        String text = "0123456789abcdefghijklmnopqrstuvwxyz".repeat(8).substring(0, 268);
        conn.config("SplitLargeMessages=true");
        assertEquals("m2 m3", conn.submitMessage(text));
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            SubmitSm part = (SubmitSm) smsc.received.get(i);
            byte[] b = part.getShortMessage();
            assertEquals(0x40, part.getEsmClass() & 0x40);
            assertArrayEquals(new byte[] {5, 0, 3, b[3], 2, (byte) i}, Arrays.copyOf(b, 6));
            joined.append(new String(b, 6, b.length - 6, StandardCharsets.ISO_8859_1));
        }
        assertEquals(text, joined.toString());
        assertEquals(3, smsc.received.size());

        // a short message after the segmented one goes without the UDHI flag
        assertEquals("m4", conn.submitMessage("after"));
        assertEquals(0, ((SubmitSm) smsc.received.get(3)).getEsmClass() & 0x40);
    }

    @Test
    void submitsToSeveralRecipientsAndReportsTheFailedOnes() throws Exception {
        smsc = new Smsc();
        conn = boundClient();
        conn.addRecipient(0, "4477002");
        conn.addRecipient(0, BAD_DEST);
        assertEquals("m1", conn.submitMessage("to all"));
        DestinationAddress[] dests = ((SubmitMulti) smsc.received.get(0)).getDestAddresses();
        assertEquals(3, dests.length);
        assertEquals("4477002", ((Address) dests[1]).getAddress());
        assertTrue(events.failures.contains(620 + ": Message submission failed for \"000\": invalid destination address."),
                events.failures.toString());
    }

    @Test
    void queriesCancelsReplacesSendsDataAndCommands() throws Exception {
        smsc = new Smsc();
        conn = boundClient();
        String id = conn.submitMessage("first");
        conn.queryMessage(id);
        assertEquals(id + " " + MessageState.ENROUTE.value(), events.statuses.poll(5, TimeUnit.SECONDS));
        conn.replaceMessage(id, "second");
        assertEquals("second", new String(((ReplaceSm) smsc.received.get(2)).getShortMessage(), StandardCharsets.ISO_8859_1));
        conn.cancelMessage(id);
        assertEquals(id, ((CancelSm) smsc.received.get(3)).getMessageId());
        conn.queryMessage(id);
        assertEquals(id + " " + MessageState.DELETED.value(), events.statuses.poll(5, TimeUnit.SECONDS));

        assertEquals("m2", conn.submitData(new byte[] {1, 2, 3}));
        DataSm data = (DataSm) smsc.received.get(5);
        assertArrayEquals(new byte[] {1, 2, 3},
                ((OptionalParameter.OctetString) data.getOptionalParameter(OptionalParameter.Tag.MESSAGE_PAYLOAD)).getValue());

        conn.sendEnquireLink();
        // A raw query_sm: the body given goes out whole after the header the call adds.
        byte[] body = {'m', '2', 0, 0, 0, 0};
        byte[] resp = conn.sendCommand(3, body);
        assertEquals(0x80000003, ByteUtil.getInt(resp, 4, 4));
        assertEquals(0, ByteUtil.getInt(resp, 8, 4));
        assertEquals("m2", ((QuerySm) smsc.received.get(6)).getMessageId());
    }

    @Test
    void incomingDeliverSmReachesTheListenerAndIsAnswered() throws Exception {
        smsc = new Smsc();
        conn = boundClient();
        smsc.deliver("hello esme");
        assertEquals("4477999>4477001: hello esme", events.messagesIn.poll(5, TimeUnit.SECONDS));

        events.refuseWith = 0x45;
        NegativeResponseException refused = assertThrows(NegativeResponseException.class, () -> smsc.deliver("no"));
        assertEquals(0x45, refused.getCommandStatus());
    }

    @Test
    void errorStatusFromTheServerEndsTheCallWithItsDescription() throws Exception {
        smsc = new Smsc();
        conn = boundClient();
        conn.getRecipients().clear();
        conn.addRecipient(0, BAD_DEST);
        DerException e = assertThrows(DerException.class, () -> conn.submitMessage("x"));
        assertEquals(620, e.getCode());
        assertEquals("SMPP protocol error: invalid destination address.", e.getMessage());
        assertTrue(events.failures.contains("620: " + e.getMessage()));
        // The session goes on after the error.
        conn.getRecipients().clear();
        conn.addRecipient(0, "4477001");
        assertEquals("m1", conn.submitMessage("y"));

        SmppConnection other = smppClient();
        DerException bind = assertThrows(DerException.class, () -> other.connect("esme", "wrong"));
        assertEquals("SMPP protocol error: invalid password.", bind.getMessage());
        other.setConnected(false);
    }

    @Test
    void cimdLogsInSubmitsQueriesCancelsAndLogsOut() throws Exception {
        cimd = new CimdSmsc(0, "user", "secret");
        conn = cimdClient();
        DerException refused = assertThrows(DerException.class, () -> conn.connect("user", "bad"));
        assertEquals("100: Invalid login", refused.getMessage());
        conn.setConnected(false);

        conn = cimdClient();
        conn.connect("user", "secret");
        String id = conn.submitMessage("hello cimd");
        String[] stored = (String[]) cimd.getMessages().get(0);
        assertEquals("358401234:" + stored[1], id);
        assertEquals("hello cimd", stored[2]);
        conn.queryMessage(id);
        assertEquals(id + " 1", events.statuses.poll(5, TimeUnit.SECONDS));
        conn.cancelMessage(id);
        conn.queryMessage(id);
        assertEquals(id + " 7", events.statuses.poll(5, TimeUnit.SECONDS));
        conn.sendEnquireLink();
        conn.disconnect();
        assertFalse(conn.isConnected());
    }

    @Test
    void cimdIncomingMessageReachesTheListenerAndIsAnswered() throws Exception {
        cimd = new CimdSmsc(0, "user", "secret");
        conn = cimdClient();
        conn.connect("user", "secret");
        cimd.deliver("4477999", "12345", "hi from the smsc");
        assertEquals("4477999>12345: hi from the smsc", events.messagesIn.poll(5, TimeUnit.SECONDS));
        waitFor(() -> cimd.getDeliveryAnswers().contains("70:002"));
    }

    private SmppConnection smppClient() throws Exception {
        SmppConnection c = new SmppConnection(events, null);
        c.setHost("127.0.0.1");
        c.setPort(smsc.port);
        return c;
    }

    private SmppConnection boundClient() throws Exception {
        SmppConnection c = smppClient();
        c.addRecipient(0, "4477001");
        c.connect("esme", "pw");
        return c;
    }

    private SmppConnection cimdClient() throws Exception {
        SmppConnection c = new SmppConnection(events, null);
        c.setProtocolType(1);
        c.setHost("127.0.0.1");
        c.setPort(cimd.getPort());
        c.addRecipient(0, "358401234");
        return c;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in 5 s");
            Thread.sleep(20);
        }
    }

    /** Listener that keeps what the tests look at. */
    static class Recorder implements SmppListener {
        final BlockingQueue<String> messagesIn = new LinkedBlockingQueue<>();
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        volatile int refuseWith = 0;

        public void onConnectionInfo(String status, int code, String description) {
        }

        public void onStatus(int code, String description) {
        }

        public void onDisconnect(int code, String description) {
        }

        public void onReady() {
        }

        public void onFailure(int code, String description) {
            failures.add(code + ": " + description);
        }

        public void onPdu(int direction, byte[] pdu, int length, int commandId, String name, String status, int seq) {
        }

        public void onMessageIn(String source, String scheduled, String validity, String message, int part, int parts,
                int reference, String dest, int[] result) {
            messagesIn.add(source + ">" + dest + ": " + message);
            result[0] = refuseWith;
        }

        public void onMessageStatus(String messageId, int state, int errorCode, String description) {
            statuses.add(messageId + " " + state);
        }
    }

    /** jSMPP's server session on 127.0.0.1: binds with password "pw", refuses destination "000". */
    static class Smsc implements ServerMessageReceiverListener {
        final BlockingQueue<BindType> binds = new LinkedBlockingQueue<>();
        final List<Object> received = new CopyOnWriteArrayList<>();
        final Set<String> cancelled = ConcurrentHashMap.newKeySet();
        final SMPPServerSessionListener listener;
        final int port;
        volatile SMPPServerSession session;
        private int lastId = 0;

        Smsc() throws IOException {
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = socket.getLocalPort();
            ServerConnectionFactory factory = new ServerConnectionFactory() {
                public ServerConnection listen(int p) {
                    return new ServerSocketConnection(socket);
                }

                public ServerConnection listen(int p, int timeout) {
                    return listen(p);
                }

                public ServerConnection listen(int p, int timeout, int backlog) {
                    return listen(p);
                }
            };
            listener = new SMPPServerSessionListener(port, 60000, 50, factory);
            listener.setMessageReceiverListener(this);
            Thread t = new Thread(this::acceptLoop, "jsmpp accept");
            t.setDaemon(true);
            t.start();
        }

        private void acceptLoop() {
            try {
                while (true) {
                    SMPPServerSession s = listener.accept();
                    BindRequest bind = s.waitForBind(5000);
                    if (bind.getPassword().equals("pw")) {
                        session = s;
                        bind.accept("smsc");
                        binds.add(bind.getBindType());
                    } else {
                        bind.reject(SMPPConstant.STAT_ESME_RINVPASWD);
                    }
                }
            } catch (Exception e) {
                // Closed.
            }
        }

        void deliver(String text) throws Exception {
            session.deliverShortMessage("", TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, "4477999",
                    TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, "4477001", new ESMClass(), (byte) 0, (byte) 0,
                    new RegisteredDelivery(0), new GeneralDataCoding(Alphabet.ALPHA_DEFAULT), text.getBytes());
        }

        void close() throws IOException {
            if (session != null) {
                session.close();
            }
            listener.close();
        }

        private synchronized MessageId nextId() throws ProcessRequestException {
            try {
                return new MessageId("m" + ++lastId);
            } catch (PDUStringException e) {
                throw new ProcessRequestException(e.getMessage(), SMPPConstant.STAT_ESME_RSYSERR);
            }
        }

        public SubmitSmResult onAcceptSubmitSm(SubmitSm sm, SMPPServerSession s) throws ProcessRequestException {
            received.add(sm);
            if (sm.getDestAddress().equals(BAD_DEST)) {
                throw new ProcessRequestException("bad destination", SMPPConstant.STAT_ESME_RINVDSTADR);
            }
            return new SubmitSmResult(nextId(), new OptionalParameter[0]);
        }

        public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti sm, SMPPServerSession s) throws ProcessRequestException {
            received.add(sm);
            Vector<UnsuccessDelivery> failed = new Vector<>();
            for (DestinationAddress d : sm.getDestAddresses()) {
                if (((Address) d).getAddress().equals(BAD_DEST)) {
                    failed.add(new UnsuccessDelivery((Address) d, SMPPConstant.STAT_ESME_RINVDSTADR));
                }
            }
            return new SubmitMultiResult(nextId().getValue(), failed.toArray(new UnsuccessDelivery[0]),
                    new OptionalParameter[0]);
        }

        public QuerySmResult onAcceptQuerySm(QuerySm q, SMPPServerSession s) {
            received.add(q);
            return new QuerySmResult("", cancelled.contains(q.getMessageId()) ? MessageState.DELETED : MessageState.ENROUTE,
                    (byte) 0);
        }

        public void onAcceptReplaceSm(ReplaceSm r, SMPPServerSession s) {
            received.add(r);
        }

        public void onAcceptCancelSm(CancelSm c, SMPPServerSession s) {
            received.add(c);
            cancelled.add(c.getMessageId());
        }

        public DataSmResult onAcceptDataSm(DataSm d, Session s) throws ProcessRequestException {
            received.add(d);
            return new DataSmResult(nextId(), new OptionalParameter[0]);
        }

        public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm b, SMPPServerSession s) throws ProcessRequestException {
            throw new ProcessRequestException("unsupported", SMPPConstant.STAT_ESME_RINVCMDID);
        }

        public void onAcceptCancelBroadcastSm(CancelBroadcastSm b, SMPPServerSession s) throws ProcessRequestException {
            throw new ProcessRequestException("unsupported", SMPPConstant.STAT_ESME_RINVCMDID);
        }

        public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm b, SMPPServerSession s)
                throws ProcessRequestException {
            throw new ProcessRequestException("unsupported", SMPPConstant.STAT_ESME_RINVCMDID);
        }
    }
}
