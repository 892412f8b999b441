/*
 * Stand-in for a phone's Bluetooth Basic Imaging Profile server (a device, not rebuilt): answers
 * an OBEX CONNECT and GETs of image handles over a pair of streams, sending the image in several
 * Continue packets. refuse makes it turn the connection down; badPacket makes it answer with a
 * malformed packet length.
 */
package local.codex.standins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BipPeerStandIn {
    public volatile boolean refuse;
    public volatile boolean badPacket;
    private final byte[] image;
    private final int chunk;

    public BipPeerStandIn(byte[] image, int chunk) {
        this.image = image;
        this.chunk = chunk;
    }

    /** Serves requests until the client's stream ends. */
    public void serve(InputStream input, OutputStream output) {
        DataInputStream in = new DataInputStream(input);
        try {
            while (true) {
                int opcode = in.readUnsignedByte();
                byte[] body = new byte[in.readUnsignedShort() - 3];
                in.readFully(body);
                if (badPacket) {
                    output.write(new byte[] {(byte) 0xa0, 0x00, 0x01});
                    output.flush();
                    continue;
                }
                // Requests other than CONNECT and a final GET, DISCONNECT included, get no reply
                // here, where an OBEX server answers each one. Every GET gets the same image
                // whatever handle it names.
                if (opcode == 0x80) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(new byte[] {0x10, 0x00, 0x10, 0x00});
                    // The connect reply carries only a Connection ID, without the Who header that
                    // an OBEX server returns for a targeted connection.
                    reply.write(new byte[] {(byte) 0xcb, 0, 0, 0, 1});
                    send(output, refuse ? 0xc3 : 0xa0, reply.toByteArray());
                } else if (opcode == 0x83) {
                    for (int offset = 0; offset < image.length; offset += chunk) {
                        int length = Math.min(chunk, image.length - offset);
                        boolean last = offset + length >= image.length;
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        reply.write(last ? 0x49 : 0x48);
                        reply.write((length + 3) >> 8);
                        reply.write(length + 3);
                        reply.write(image, offset, length);
                        send(output, last ? 0xa0 : 0x90, reply.toByteArray());
                        if (!last) {
                            // The client's bare GET asking for more.
                            in.readUnsignedByte();
                            in.readFully(new byte[in.readUnsignedShort() - 3]);
                        }
                    }
                }
            }
        } catch (IOException ended) {
            // The client closed its side.
        }
    }

    private static void send(OutputStream output, int opcode, byte[] body) throws IOException {
        int length = body.length + 3;
        output.write(new byte[] {(byte) opcode, (byte) (length >> 8), (byte) length});
        output.write(body);
        output.flush();
    }
}
