/*
 * Implements just enough OBEX over a connected stream to open an imaging session and download one
 * image at a time as raw bytes. connect must run first: it sends a CONNECT with the fixed target
 * header, checks the reply and keeps its connection-id header, which image puts first in every
 * GET. image sends a GET naming the image type and handle, then keeps sending bare GETs while the
 * peer answers with its continue code, collecting body headers until the final success reply.
 * Inbound packets are length-prefixed and limited to 4096 bytes; headers are walked by their
 * two-bit encoding.
 */
package local.codex.carlauncher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Minimal OBEX exchange for the Bluetooth Basic Imaging Profile. */
final class BipObex {
    private static final byte[] TARGET =
            {0x71, 0x63, (byte) 0xdd, 0x54, 0x4a, 0x7e, 0x11, (byte) 0xe2,
                    (byte) 0xb4, 0x7c, 0x00, 0x50, (byte) 0xc2, 0x49, 0x00, 0x48};
    /**
     * Total image size limit of 1 MiB across all body headers.
     */
    private static final int MAX_IMAGE = 1024 * 1024;

    private final InputStream input;
    private final OutputStream output;
    /**
     * Whole connection-id header as received, including id and length, or empty if none came; it
     * alone forms each continuation request.
     */
    private byte[] connection = new byte[0];

    BipObex(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    void connect() throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        // OBEX version 1.0, no flags, maximum packet length 4096.
        headers.write(new byte[] {0x10, 0x00, 0x10, 0x00});
        header(headers, 0x46, TARGET);
        send(0x80, headers.toByteArray());
        byte[] response = readPacket();
        // readPacket guarantees three bytes, so response[0] exists; seven covers opcode, length,
        // version, flags and the two-byte size read at offset 5.
        if ((response[0] & 0xff) != 0xa0 || response.length < 7) {
            throw new IOException("BIP session refused");
        }
        // The peer's maximum receive size must be at least 255 bytes.
        if (word(response, 5) < 0x00ff) {
            throw new IOException("Invalid OBEX receive size");
        }
        parseHeaders(response, 7, null);
    }

    byte[] image(String imageHandle) throws IOException {
        // Exactly seven ASCII digits, such as 0000012; "12" or a longer string is refused before
        // anything is sent.
        if (imageHandle == null || !imageHandle.matches("[0-9]{7}")) {
            throw new IOException("Invalid BIP handle");
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(connection);
        header(request, 0x42, "x-bt/img-img\0".getBytes(StandardCharsets.US_ASCII));
        // Null-terminated UTF-16BE: seven digits plus the null give 16 bytes, so the header length
        // field is 19.
        header(request, 0x30, (imageHandle + '\0').getBytes(StandardCharsets.UTF_16BE));
        send(0x83, request.toByteArray());

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Bounds the exchange at 4096 replies even if the peer keeps answering with continue.
        for (int packets = 0; packets < 4096; packets++) {
            byte[] response = readPacket();
            int opcode = response[0] & 0xff;
            if (opcode != 0x90 && opcode != 0xa0) {
                throw new IOException("BIP image response " + opcode);
            }
            // GET replies carry headers right after the three-byte prefix, unlike the connect
            // reply's seven.
            parseHeaders(response, 3, image);
            if (opcode == 0xa0) {
                if (image.size() == 0) {
                    throw new IOException("Empty BIP image");
                }
                return image.toByteArray();
            }
            send(0x83, connection);
        }
        throw new IOException("Too many BIP continuations");
    }

    private void parseHeaders(byte[] packet, int start,
                              ByteArrayOutputStream imageBody) throws IOException {
        int i = start;
        while (i < packet.length) {
            int id = packet[i] & 0xff;
            // The top two bits give the header form: text and byte sequences carry a two-byte
            // length, the others are fixed at 2 or 5 bytes.
            int encoding = id & 0xc0;
            int length;
            if (encoding == 0x00 || encoding == 0x40) {
                if (i + 3 > packet.length) throw new IOException("Truncated OBEX header");
                // Example: bytes 0x48 0x01 0x03 give length 259, of which 256 are body data after
                // the three-byte header prefix.
                length = word(packet, i + 1);
                if (length < 3) throw new IOException("Invalid OBEX header size");
            } else if (encoding == 0x80) {
                length = 2;
            } else {
                length = 5;
            }
            if (length > packet.length - i) throw new IOException("OBEX header overrun");
            if (id == 0xcb) connection = Arrays.copyOfRange(packet, i, i + length);
            else if ((id == 0x48 || id == 0x49) && imageBody != null) {
                int data = length - 3;
                // Written as a subtraction so the sum of current size and new data cannot
                // overflow.
                if (data > MAX_IMAGE - imageBody.size()) {
                    throw new IOException("BIP image too large");
                }
                imageBody.write(packet, i + 3, data);
            }
            i += length;
        }
    }

    private void send(int opcode, byte[] body) throws IOException {
        byte[] packet = new byte[body.length + 3];
        packet[0] = (byte) opcode;
        // The length counts the three-byte prefix: a 10-byte body gives 13, sent as 0x00 0x0d.
        packet[1] = (byte) (packet.length >>> 8);
        packet[2] = (byte) packet.length;
        System.arraycopy(body, 0, packet, 3, body.length);
        output.write(packet);
        output.flush();
    }

    private byte[] readPacket() throws IOException {
        byte[] prefix = new byte[3];
        readFully(prefix, 0, prefix.length);
        int length = word(prefix, 1);
        // The upper bound matches the 4096-byte packet size advertised in connect.
        if (length < 3 || length > 4096) throw new IOException("Invalid OBEX packet size");
        byte[] packet = new byte[length];
        System.arraycopy(prefix, 0, packet, 0, prefix.length);
        readFully(packet, 3, length - 3);
        return packet;
    }

    private void readFully(byte[] buffer, int offset, int count) throws IOException {
        while (count > 0) {
            int read = input.read(buffer, offset, count);
            if (read < 0) throw new EOFException("BIP transport closed");
            // A read returning zero is treated as a failure, so the loop cannot spin without
            // progress.
            if (read == 0) throw new IOException("BIP transport made no progress");
            offset += read;
            count -= read;
        }
    }

    /**
     * Big-endian unsigned 16-bit value: 0x10 0x00 gives 4096.
     */
    private static int word(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    private static void header(ByteArrayOutputStream out, int id, byte[] value) {
        int length = value.length + 3;
        out.write(id);
        out.write(length >>> 8);
        out.write(length & 0xff);
        out.write(value, 0, value.length);
    }
}
