package ZalriVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for a CIMD2 SMSC (the Short Message Service Centre side of CIMD2), for trying the
 * CIMD2 client on 127.0.0.1. It answers login (op 01, checking the user and password it was
 * given), logout (02, then closes), submit (03, one timestamp per destination), enquire message
 * status (04), cancel (06) and alive (40) from what the client sent and the messages it holds,
 * and delivers a message to the client (op 20). A packet with a wrong checksum gets a NACK (99),
 * an unknown operation a general error (98).
 */
public class CimdSmsc {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private final ServerSocket server;

    private final String user;

    private final String password;

    /** Messages submitted, each {destination, timestamp, text, status code}. */
    private final Vector messages = new Vector();

    private final Vector clients = new Vector();

    private long lastTime = 0L;

    /** Answers to the messages delivered with {@link #deliver}, as "op:sequence[:error]". */
    private final Vector deliveryAnswers = new Vector();

    private int deliverySequence = 0;

    /** Listens on 127.0.0.1 (port 0: any free port) for clients logging in with user and password. */
    public CimdSmsc(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "CimdSmsc");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and closes every client connection. */
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                ((Socket) clients.elementAt(i)).close();
            }
        }
    }

    /** The messages submitted so far, each {destination, timestamp, text, status code}. */
    public Vector getMessages() {
        synchronized (messages) {
            return new Vector(messages);
        }
    }

    /** The answers clients gave to delivered messages, "op:sequence" plus ":error" if any. */
    public Vector getDeliveryAnswers() {
        synchronized (deliveryAnswers) {
            return new Vector(deliveryAnswers);
        }
    }

    /** Delivers a message (op 20) to every client logged in. */
    public void deliver(String originator, String destination, String text) throws IOException {
        String seq;
        synchronized (this) {
            deliverySequence = (deliverySequence + 2) % 256;
            seq = pad(deliverySequence, 3);
        }
        String params = "023:" + originator + "\t021:" + destination + "\t060:" + newTimestamp() + "\t033:" + text + "\t";
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                send((Socket) clients.elementAt(i), "20:" + seq + "\t" + params);
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "CimdSmsc client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads packets (STX to ETX) and answers each. */
    private void serve(Socket s) {
        boolean[] loggedIn = {false};
        try {
            InputStream in = s.getInputStream();
            StringBuilder packet = null;
            int c;
            while ((c = in.read()) >= 0) {
                if (c == 2) {
                    packet = new StringBuilder();
                } else if (c == 3 && packet != null) {
                    if (!answer(s, packet.toString(), loggedIn)) {
                        break;
                    }
                    packet = null;
                } else if (packet != null) {
                    packet.append((char) c);
                }
            }
        } catch (IOException e) {
            // The client has gone.
        } finally {
            synchronized (clients) {
                clients.removeElement(s);
            }
            try {
                s.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    /**
     * Answers one packet (the text between STX and ETX).
     *
     * @return false once the connection is to be closed (after a logout).
     */
    private boolean answer(Socket s, String packet, boolean[] loggedIn) throws IOException {
        int last = packet.lastIndexOf('\t');
        String[] fields = packet.substring(0, last + 1).split("\t");
        String header = fields[0];
        int op = Integer.parseInt(header.substring(0, 2));
        String seq = header.substring(3);
        String checksum = packet.substring(last + 1);
        if (checksum.length() > 0 && Integer.parseInt(checksum, 16) != checksum("\u0002" + packet.substring(0, last + 1))) {
            send(s, "99:" + seq + "\t");
            return true;
        }
        Vector params = new Vector();
        for (int i = 1; i < fields.length; i++) {
            params.addElement(new String[] {fields[i].substring(0, 3), fields[i].substring(4)});
        }
        String reply = pad(op + 50, 2) + ":" + seq + "\t";
        if (op >= 50 && op < 98) {
            synchronized (deliveryAnswers) {
                String error = value(params, "900");
                deliveryAnswers.addElement(op + ":" + seq + (error == null ? "" : ":" + error));
            }
            return true;
        }
        switch (op) {
        case 1:
            if (user.equals(value(params, "010")) && password.equals(value(params, "011"))) {
                loggedIn[0] = true;
                synchronized (clients) {
                    clients.addElement(s);
                }
                send(s, reply);
            } else {
                send(s, reply + "900:100\t");
            }
            return true;
        case 2:
            send(s, reply);
            return false;
        case 40:
            send(s, "90:" + seq + "\t");
            return true;
        case 3:
        case 4:
        case 6:
            break;
        default:
            send(s, "98:" + seq + "\t900:1\t");
            return true;
        }
        if (!loggedIn[0]) {
            send(s, reply + "900:1\t");
        } else if (op == 3) {
            send(s, reply + submit(params));
        } else if (op == 4) {
            String[] m = find(value(params, "021"), value(params, "060"));
            send(s, reply + "021:" + value(params, "021") + "\t060:" + value(params, "060") + "\t061:"
                    + (m == null ? "0" : m[3]) + "\t");
        } else {
            send(s, reply + (cancel(params) ? "" : "900:7\t"));
        }
        return true;
    }

    /** Stores the message once per destination (021); the answer gives each its timestamp. */
    private String submit(Vector params) {
        String text = value(params, "033");
        if (text == null) {
            text = value(params, "034");
        }
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            String[] p = (String[]) params.elementAt(i);
            if (p[0].equals("021")) {
                String ts = newTimestamp();
                synchronized (messages) {
                    messages.addElement(new String[] {p[1], ts, text, "1"});
                }
                reply.append("021:").append(p[1]).append("\t060:").append(ts).append('\t');
            }
        }
        return reply.length() == 0 ? "900:300\t" : reply.toString();
    }

    /**
     * Cancels by mode (059): 0 every message to the destination, 1 every message, 2 the one with
     * the destination and timestamp. Cancelled messages get status 7.
     */
    private boolean cancel(Vector params) {
        String mode = value(params, "059");
        String dest = value(params, "021");
        String ts = value(params, "060");
        boolean any = false;
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                String[] m = (String[]) messages.elementAt(i);
                if ("1".equals(mode) || m[0].equals(dest) && ("0".equals(mode) || m[1].equals(ts))) {
                    m[3] = "7";
                    any = true;
                }
            }
        }
        return any;
    }

    private String[] find(String dest, String ts) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                String[] m = (String[]) messages.elementAt(i);
                if (m[0].equals(dest) && m[1].equals(ts)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** A service centre timestamp (yyMMddHHmmss), one second after the last one at least. */
    private synchronized String newTimestamp() {
        lastTime = Math.max(System.currentTimeMillis() / 1000 * 1000, lastTime + 1000);
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date(lastTime));
    }

    private static String value(Vector params, String code) {
        for (int i = 0; i < params.size(); i++) {
            String[] p = (String[]) params.elementAt(i);
            if (p[0].equals(code)) {
                return p[1];
            }
        }
        return null;
    }

    /** Sends STX, the header and parameters, the checksum and ETX. */
    private static void send(Socket s, String body) throws IOException {
        String framed = "\u0002" + body;
        framed += pad(Integer.toHexString(checksum(framed)).toUpperCase(), 2) + "\u0003";
        OutputStream out = s.getOutputStream();
        synchronized (out) {
            out.write(framed.getBytes(LATIN1));
            out.flush();
        }
    }

    private static int checksum(String s) {
        int sum = 0;
        byte[] b = s.getBytes(LATIN1);
        for (int i = 0; i < b.length; i++) {
            sum += b[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private static String pad(int v, int width) {
        return pad(String.valueOf(v), width);
    }

    private static String pad(String s, int width) {
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }
}
