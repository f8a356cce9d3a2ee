package ZalriVia;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Shared static helpers of the socket engine: threads and monitors, socket addresses, host name
 * lookup.
 */
class ArrayUtil {

    private ArrayUtil() {
    }

    /** Copies len bytes from src at srcOff to dst at dstOff (System.arraycopy). */
    public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    /**
     * Waits on the object's monitor for up to ms milliseconds (taking the monitor if the caller
     * does not hold it already).
     *
     * @throws DerException 301 when the thread is interrupted.
     */
    public static void waitOn(Object o, int ms) {
        // wait and notify need the monitor; taking it again when the caller already holds it is
        // harmless.
        synchronized (o) {
            try {
                // wait(0) waits with no limit and a negative wait throws, so anything below 1 ms
                // becomes 1 ms.
                o.wait(Math.max(1, ms));
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the error is thrown, so callers further
                // up still see the interrupt.
                Thread.currentThread().interrupt();
                throw new DerException(e, 301, "Interrupted.");
            }
        }
    }

    /** Wakes one thread waiting on the object's monitor. */
    public static void wakeUp(Object o) {
        synchronized (o) {
            o.notify();
        }
    }

    /** Wakes every thread waiting on the object's monitor. */
    public static void wakeAll(Object o) {
        synchronized (o) {
            o.notifyAll();
        }
    }

    /** The remote address of a connected socket, as text ("127.0.0.1"); "" when not connected. */
    public static String getHost(Socket s) {
        InetAddress a = s.getInetAddress();
        // getInetAddress is null for a socket that is not connected.
        return a == null ? "" : a.getHostAddress();
    }

    /** The remote port of a connected socket, 0 when not connected. */
    public static int getPort(Socket s) {
        return s.getPort();
    }

    /**
     * Looks a host up and returns its address as text. With ipv6 an IPv6 address is preferred,
     * otherwise an IPv4 one; the other family is taken when the preferred one has none.
     *
     * @throws DerException 11001 when the host cannot be found.
     */
    public static String resolveHost(String host, boolean ipv6) {
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            for (int i = 0; i < all.length; i++) {
                // The first address of the preferred family wins, in the order the resolver
                // returned them.
                if ((all[i] instanceof Inet6Address) == ipv6) {
                    return all[i].getHostAddress();
                }
            }
            // getAllByName throws rather than return an empty array, so all[0] exists.
            return all[0].getHostAddress();
        } catch (UnknownHostException e) {
            throw new DerException(e, 11001, "Host not found: " + host + ".");
        }
    }

    /** The number of entries of the table. */
    public static int size(Hashtable table) {
        return table.size();
    }

    /** Walks the table's keys. */
    public static KeyEnumerator keys(Hashtable table) {
        return new KeyEnumerator(table.keys());
    }

    public static void put(Hashtable table, Object key, Object value) {
        table.put(key, value);
    }

    /** The value of the key, or null. */
    public static Object get(Hashtable table, Object key) {
        return table.get(key);
    }
}
