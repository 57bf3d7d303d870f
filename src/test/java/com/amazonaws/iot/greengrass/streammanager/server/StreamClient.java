/*
 * Opens a loopback socket to the server under test and exchanges length-prefixed frames with it.
 * The constructor sends only the connect-version byte. connect then sends a Connect frame and
 * expects the server's own version byte followed by a ConnectResponse frame, so it must run before
 * other calls on a fresh client. call pairs a send with a read of the answering frame. send and
 * sendRaw on their own let a test write odd frames and then probe the server with hasInput or
 * isClosedByServer.
 */
package com.amazonaws.iot.greengrass.streammanager.server;

import com.amazonaws.greengrass.streammanager.protocol.ConnectRequest;
import com.amazonaws.greengrass.streammanager.protocol.ConnectResponse;
import com.amazonaws.greengrass.streammanager.protocol.Operation;
import com.amazonaws.greengrass.streammanager.protocol.SerDesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

/**
 * A test client of the wire protocol: the connect-version byte, then frames of an int32 length,
 * one operation byte and the CBOR payload.
 */
public class StreamClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /**
     * Opens a connection (retrying while the server starts) and sends the connect-version byte.
     */
    public StreamClient(int port, int connectVersion) throws Exception {
        Socket s = null;
        // Tries 101 times, sleeping 100 ms after each of the first 100 failures, about 10 seconds
        // in all, and rethrows the last failure.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        socket = s;
        // A read waiting longer than 20 seconds throws SocketTimeoutException, so a silent server
        // fails the test instead of hanging it.
        socket.setSoTimeout(20_000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // write(int) sends only the low eight bits of connectVersion.
        out.write(connectVersion);
    }

    /**
     * A client that has connected with the given token and protocol version.
     */
    public static StreamClient connected(int port, String token) throws Exception {
        final StreamClient client = new StreamClient(port, 1);
        client.connect(token, "1.1.0");
        return client;
    }

    /**
     * Sends a Connect and reads the reply with the connect-version byte before it.
     */
    public ConnectResponse connect(String token, String protocolVersion) throws IOException {
        send(Operation.Connect, new ConnectRequest().withRequestId(UUID.randomUUID().toString())
                .withProtocolVersion(protocolVersion).withAuthToken(token).withSdkVersion("test"));
        // The server's version byte comes before the response frame and must be consumed here, or
        // read would take it as the first byte of the length.
        readConnectVersion();
        return read(Operation.ConnectResponse, ConnectResponse.class);
    }

    public int readConnectVersion() throws IOException {
        return in.readUnsignedByte();
    }

    public void send(Operation op, Object request) throws IOException {
        sendRaw(op.value().intValue(), SerDesUtil.serialize(request));
    }

    public void sendRaw(int op, byte[] payload) throws IOException {
        // The length counts the operation byte as well as the payload, so an empty payload gives
        // length 1.
        out.writeInt(payload.length + 1);
        out.writeByte(op);
        out.write(payload);
        out.flush();
    }

    /**
     * Reads one frame, checks its operation and decodes its payload.
     */
    public <T> T read(Operation expected, Class<T> type) throws IOException {
        // The frame holds the operation byte at index 0 and then the payload.
        final byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        // The byte is signed, so codes above 127 are sign-extended to negative values before the
        // lookup.
        final Operation op = Operation.fromValue((long) frame[0]);
        if (op != expected) {
            throw new IOException("Expected " + expected + " but got " + op);
        }
        return SerDesUtil.deserialize(Arrays.copyOfRange(frame, 1, frame.length), type);
    }

    /**
     * Sends a request and reads its answer, whose operation code follows the request's.
     */
    public <T> T call(Operation op, Object request, Class<T> responseType) throws IOException {
        send(op, request);
        // A request of code n must be answered by a frame of code n + 1, or read throws
        // IOException.
        return read(Operation.fromValue(op.value() + 1), responseType);
    }

    /**
     * @return true if the server has closed the connection
     */
    public boolean isClosedByServer() throws IOException {
        // Blocks until a byte, end of stream or the 20-second timeout arrives; a byte that does
        // arrive is consumed, and a timeout throws rather than returning false.
        return in.read() == -1;
    }

    public boolean hasInput() throws IOException {
        // Counts only bytes already received, so it never waits for the server.
        return in.available() > 0;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
