package prirono;

import prirono.util.ByteWriter;
import prirono.util.BaseEncoder;

/**
 * Builds the colon-separated, hex-encoded inputs of HTTP digest authentication hashes.
 */
public final class DigestWriter {
    final FixedBlock buffer = CryptoProvider.createMd5Digest();

    /**
     * Writes user:realm:password into the shared buffer and returns the finish() result. The
     * buffer is reused by every call, so each sequence must end with finish() before the next one
     * starts.
     */
    byte[] digestBytes(String user, String realm, byte[] p) {
        writeString(buffer, user);
        buffer.writeByte(':');
        writeString(buffer, realm);
        buffer.writeByte(':');
        buffer.writeBytes(p);
        return buffer.toBytes();
    }

    void writeResponse(HttpRequestHeader request, byte[] h1, String uri, String nonce, String nc, String cnonce,
            String qop) {
        byte[] h2 = null;
        // For "auth-int" the entity body is finished on its own first. Its hex form is then
        // appended as a third field after method:uri.
        if ("auth-int".equals(qop)) {
            request.getBodyStream().writeAllTo(buffer);
            h2 = buffer.toBytes();
        }
        writeString(buffer, request.getMethod());
        buffer.writeByte(':');
        writeString(buffer, uri);
        if (h2 != null) {
            buffer.writeByte(':');
            writeHex(buffer, h2);
        }

        byte[] h2b = buffer.toBytes();

        // Builds hex(h1):nonce[:nc:cnonce:qop]:hex(h2b) and leaves it unfinished in the buffer.
        // The nc, cnonce and qop fields appear only when qop is non-null.
        writeHex(buffer, h1);
        buffer.writeByte(':');
        writeString(buffer, nonce);
        if (qop != null) {
            buffer.writeByte(':');
            writeString(buffer, nc);
            buffer.writeByte(':');
            writeString(buffer, cnonce);
            buffer.writeByte(':');
            writeString(buffer, qop);
        }
        buffer.writeByte(':');

        writeHex(buffer, h2b);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For example, 0xAB gives "ab".
     */
    private static void writeHex(ByteWriter b, byte[] v) {
        for (byte c : v) {
            b.writeByte(hexDigit(c >> 4));
            b.writeByte(hexDigit(c));
        }
    }

    private static void writeString(ByteWriter b, String x) {
        b.writeBytes(BaseEncoder.toBytes(x));
    }

    private static int hexDigit(int row_offset) {
        // Masking to one nibble makes the sign-extended result of c >> 4 map into 0..15. For
        // example, 11 gives 'b'.
        row_offset &= 0x0f;
        int dig = (row_offset < 10) ? '0' : ('a' - 10);
        return row_offset + dig;
    }

    public byte[] digest(String user, String realm, String password) {
        return digestBytes(user, realm, BaseEncoder.toBytes(password));
    }

}
