/*
 * Thin wrapper over the java.net and java.io calls for sockets, datagram sockets, temporary files
 * and random access files. Socket and datagram buffer sizes are applied only above a fixed
 * threshold. Temporary file failures are turned into DerException code 285.
 */
package ZalriVia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class SocketHelper implements SocketCreator {
    /**
     * Datagram sockets are never reported as reusable.
     */
    public boolean canReuse(DatagramSocket s) {
        return false;
    }

    public void setReceiveBuffer(Socket s, int size) throws SocketException {
        // Sizes of 2048 or less are ignored and the socket keeps its current buffer size; for
        // example 1024 changes nothing and 4096 is applied. The other three buffer setters follow
        // the same rule.
        if (size > 2048) {
            s.setReceiveBufferSize(size);
        }
    }

    public void setSendBuffer(Socket s, int size) throws SocketException {
        if (size > 2048) {
            s.setSendBufferSize(size);
        }
    }

    public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean reusable)
            throws IOException {
        // The reusable flag is not used; the socket is bound to the given address and port.
        return new DatagramSocket(port, addr);
    }

    public void connect(DatagramSocket s, InetAddress addr, int port)
            throws IllegalArgumentException, SecurityException {
        s.connect(addr, port);
    }

    public void setReceiveBuffer(DatagramSocket s, int size) throws SocketException {
        if (size > 2048) {
            s.setReceiveBufferSize(size);
        }
    }

    public void setSendBuffer(DatagramSocket s, int size) throws SocketException {
        if (size > 2048) {
            s.setSendBufferSize(size);
        }
    }

    public void setData(DatagramPacket packet, byte[] buffer, int start, int length) {
        packet.setData(buffer, start, length);
    }

    public File createTempFile() throws DerException {
        return createTempFile(null);
    }

    public File createTempFile(String dir) throws DerException {
        try {
            File parent = null;
            // A directory that is null, empty or missing leaves parent null, so the file is
            // created in the JVM's default temporary directory.
            if (dir != null && dir.length() > 0) {
                File candidate = new File(dir);
                if (candidate.exists()) {
                    parent = candidate;
                }
            }

            return File.createTempFile("ipw", null, parent);
        } catch (IOException e) {
            String msg = "Error creating temporary file: " + DerException.describe(e);
            throw new DerException(285, msg);
        }
    }

    public File[] listRoots() {
        return File.listRoots();
    }

    public RandomAccessFile openRandomAccessFile(String name, long size)
            throws IOException {
        // Opens the file read-write, creating it if needed. Setting the length to size grows or
        // truncates it, and the pointer is left at offset size.
        RandomAccessFile raf = new RandomAccessFile(name, "rw");
        raf.seek(size);
        raf.setLength(size);

        return raf;
    }
}
