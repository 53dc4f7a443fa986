/*
 * Handles the server side of a WebSocket connection. It parses a client's HTTP upgrade request
 * into a header map, checks it, builds the 101 handshake reply, and converts single frames to and
 * from strings. An instance is built from the raw request text and is then asked isValidHeader and
 * createHandshakeRespone. The static getMessageData and setMessageData work on frame buffers with
 * no instance involved.
 */
package bririria.Models;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class WebSocket {

    private String[] headers;
    private Map<String, String > fields;

    public WebSocket(String headers) {
        // Lines are split on newline only; the trims below remove the carriage return left at the
        // end of each CRLF-terminated line.
        this.headers = headers.split("\n");
        this.fields = new HashMap<String, String>();

        for (String head : this.headers) {
            if(head.indexOf(":") >= 0) {
                // Splitting with limit 2 keeps colons inside the value, so "Host: example:8080"
                // stores "example:8080". Keys are lower-cased, so every lookup must lower-case the
                // name too. A repeated header keeps its last value, and lines without a colon,
                // such as the request line, are skipped.
                String key   = head.split(":", 2)[0].trim().toLowerCase();
                String value = head.split(":", 2)[1].trim();
                this.fields.put(key, value);
            }
        }
    }

    private Boolean isProtocol00() {
        // The presence of a Sec-WebSocket-Key1 header marks the older handshake variant.
        // isValidHeader rejects it and createHandshakeRespone answers it with an empty string.
        return (this.fields.get(("Sec-WebSocket-Key1").toLowerCase()) != null);
    }

    private String create06Key() {
        String newKey = "";
        try {
            // The accept value is the Base64 of the SHA-1 digest of the client key followed by the
            // fixed GUID the WebSocket handshake defines. If SHA-1 is unavailable, the stack trace
            // is printed and an empty key is returned.
            newKey = Base64.encodeBase64String(
              MessageDigest.getInstance("SHA-1")
                .digest((this.fields.get("Sec-WebSocket-Key".toLowerCase()) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return newKey;
    }

    private static byte applyMask(byte[] mask, byte b, int index) {
        // The 4-byte mask repeats over the payload, so the byte at index 5 is XORed with mask[1].
        byte maskByte = mask[index % 4];
        return (byte)(b ^ maskByte);
    }

    public boolean isValidHeader() {
        String val = this.fields.get("Upgrade".toLowerCase());
        // The Upgrade value must equal "websocket" exactly and in lower case.
        return (val != null && val.equals("websocket") && !isProtocol00());
    }

    public String getKey() {
        return this.fields.get("Sec-WebSocket-Key".toLowerCase());

    }

    public String createHandshakeRespone() {
        String resp = "";

        // When the client offers several subprotocols, only the first entry of the comma-separated
        // list is echoed back, trimmed.
        String protocol = (this.fields.get("Sec-WebSocket-Protocol".toLowerCase()) != null) ?
          "Sec-WebSocket-Protocol: " + this.fields.get("Sec-WebSocket-Protocol".toLowerCase()).split(",")[0].trim() + "\r\n" : "";

        if (!isProtocol00()) {
            // The final CRLF ends the header block. Origin and Host are copied verbatim, and
            // StringBuilder writes "null" for either one the client omitted.
            resp = (new StringBuilder())
            .append("HTTP/1.1 101 Switching Protocols\r\n")
            .append("Upgrade: WebSocket\r\n")
            .append("Connection: Upgrade\r\n")
            .append("Sec-WebSocket-Accept: ")
            .append(create06Key())
            .append("\r\n")
            .append("Sec-WebSocket-Origin: ")
            .append(this.fields.get("Origin".toLowerCase()))
            .append("\r\n")

            .append("Sec-WebSocket-Location: ")
            .append("ws://")
            .append(this.fields.get("Host".toLowerCase()))
            .append("\r\n")
            .append(protocol)
            .append("\r\n").toString();
        }

        return resp;
    }

    public static String getMessageData(ByteBuffer msg) {

        // skip the FIN/opcode byte
        msg.get();
        // The low 7 bits give the length indicator. The values 126 and 127 mean 2 or 8 extended
        // length bytes follow, which are read only to move past them.
        byte byteTwo = (byte)(msg.get() & 127);
        byte[] sizeArray = new byte[8];
        byte[] mask = new byte[4];

        if (byteTwo == 126) {
            msg.get(sizeArray, 0, 2);
        } else if (byteTwo == 127) {
            msg.get(sizeArray, 0, 8);
        }

        // A mask key is always read here, so the input must be a masked client frame.
        msg.get(mask, 0, 4);
        // The payload length is taken as everything remaining in the buffer, not from the header.
        // The buffer must therefore hold exactly one frame, positioned at its first byte.
        int length = msg.remaining();
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
        {
            data[i] = applyMask(mask, msg.get(), i);
        }

        return new String(data, Charset.forName("UTF-8"));
    }

    public static ByteBuffer setMessageData(String msg) {
        Boolean continuation = false;
        // The length counts UTF-8 bytes, not chars, and the payload below is encoded the same
        // way so the two match.
        Integer msgLength = msg.getBytes(Charset.forName("UTF-8")).length;
        int HeaderLength = 1;

        // Ten bytes covers the largest header: one opcode byte, one length byte and eight extended
        // length bytes.
        ByteBuffer msgHeader = ByteBuffer.allocate(10);

        if (continuation) {
            msgHeader.put((byte)0x80);
        } else {
            // 0x81 sets the final-fragment bit together with the text opcode.
            msgHeader.put((byte)0x81);
        }

        // For example, a 100-byte payload fits in the single length byte for a 2-byte header. A
        // 300-byte payload writes 126 then 0x01 and 0x2C, giving a 4-byte header.
        if (msgLength <= 125) {
            msgHeader.put(msgLength.byteValue());
            HeaderLength++;
        } else if (125 < msgLength && msgLength <= 0xFFFF) {
            msgHeader.put((byte)( 126));
            msgHeader.put((byte)((msgLength >> 8) & 0xFF));
            msgHeader.put((byte)((msgLength >> 0) & 0xFF));
            HeaderLength = HeaderLength + 3;
        } else {
            // 64-bit big-endian payload length
            long longLength = msgLength.longValue();
            msgHeader.put((byte)(127));
            msgHeader.put((byte)((longLength >> 56) & 0xFF));
            msgHeader.put((byte)((longLength >> 48) & 0xFF));
            msgHeader.put((byte)((longLength >> 40) & 0xFF));
            msgHeader.put((byte)((longLength >> 32) & 0xFF));
            msgHeader.put((byte)((longLength >> 24) & 0xFF));
            msgHeader.put((byte)((longLength >> 16) & 0xFF));
            msgHeader.put((byte)((longLength >> 8) & 0xFF));
            msgHeader.put((byte)((longLength >> 0) & 0xFF));
            HeaderLength = HeaderLength + 9;
        }

        // Setting the limit and rewinding let exactly HeaderLength bytes be copied out of the
        // partly filled 10-byte buffer.
        msgHeader.limit(HeaderLength);
        ByteBuffer output = ByteBuffer.allocate(msgLength + HeaderLength);
        byte[] Header = new byte[HeaderLength];
        msgHeader.rewind();
        msgHeader.get(Header,0,HeaderLength);
        output.put(Header);
        output.put(msg.getBytes(Charset.forName("UTF-8")));
        // Rewound so the caller reads the frame from its first byte.
        output.rewind();

        return output;
    }

}
