package prirono;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import prirono.util.ByteReader;

/**
 * The provider on top of the JVM's crypto classes.
 */
final class CryptoFactory extends CryptoProvider {

    /**
     * Engine 12294 is the MD5 digest (16 bytes) that HTTP digest authentication and the key
     * exchange hash with; no other engine is known here.
     */
    @Override
    protected SerialBlock createEngine(short option, ByteReader initData) throws NoSuchAlgorithmException {
        if (option == 12294)
            return new DigestHasher(16, MessageDigest.getInstance("MD5"), 16);
        throw new NoSuchAlgorithmException("Unknown engine " + option);
    }
}
