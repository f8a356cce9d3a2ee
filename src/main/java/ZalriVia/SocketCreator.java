package ZalriVia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Makes and sizes sockets, datagram sockets and temporary files for the components; see
 * {@link SocketHelper}.
 */
interface SocketCreator {

    boolean canReuse(DatagramSocket s);

    /**
     * SocketHandler passes InBufferSize here, 0 included, before connecting and again on each
     * option change.
     */
    void setReceiveBuffer(Socket s, int size) throws SocketException;

    /**
     * SocketHandler calls this with OutBufferSize, 0 included, only on a connected socket.
     */
    void setSendBuffer(Socket s, int size) throws SocketException;

    DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean reusable) throws IOException;

    void connect(DatagramSocket s, InetAddress addr, int port);

    void setReceiveBuffer(DatagramSocket s, int size) throws SocketException;

    void setSendBuffer(DatagramSocket s, int size) throws SocketException;

    void setData(DatagramPacket packet, byte[] buffer, int start, int length);

    /** @throws DerException 285 when the file cannot be made. */
    File createTempFile();

    /** @throws DerException 285 when the file cannot be made. */
    File createTempFile(String dir);

    File[] listRoots();

    RandomAccessFile openRandomAccessFile(String name, long size) throws IOException;
}
