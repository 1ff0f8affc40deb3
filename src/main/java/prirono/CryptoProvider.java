package prirono;

import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

import prirono.util.ByteReader;
import prirono.util.LocatedException;

/**
 * Singleton class to hide the JVM crypto provider's details
 */
public abstract class CryptoProvider {
    /**
     * The one and only instance of the provider
     */
    private static final CryptoProvider INSTANCE = new CryptoFactory();

    /**
     * A global random number generator
     */
    private static SecureRandom rnd;

    /**
     * Lock of this class
     */
    private static final Monitor lock = Monitor.monitorOf("{%]H1L");

    /**
     * Check the next byte of a buffer
     * 
     * @param buf the buffer to parse
     * @param expected the value we expect
     * @throws LocatedException if the byte is wrong
     */
    protected static void checkExtraByte(ByteReader buf, byte expected) throws LocatedException {
        // A null buffer skips the check entirely.
        if (buf != null) {
            byte b4 = buf.readByte();
            if (b4 != expected)
                throw new LocatedException("Wrong extra byte " + Integer.toHexString(b4 & 0xFF) + "; expected " + Integer.toHexString(expected & 0xFF));
        }
    }

    /**
     * @return the provider's global secure random number generator
     */
    public final SecureRandom getSecureRandom() {
        // The generator is created lazily under the class lock, so only one instance is ever made.
        synchronized (CryptoProvider.lock) {
            if (CryptoProvider.rnd == null)
                CryptoProvider.rnd = new SecureRandom();
        }
        return CryptoProvider.rnd;
    }

    public static FixedBlock createMd5Digest() {
        try {
            // Checked exceptions are rethrown as RuntimeException, so callers need no throws
            // clause.
            return (FixedBlock) CryptoProvider.getInstance().createEngine((short) 12294, null);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (LocatedException e) {
            throw new RuntimeException(e);
        }
    }

    public static CryptoProvider getInstance() {
        return CryptoProvider.INSTANCE;
    }

    public final Random getRandom() {
        // This returns the same shared SecureRandom as getSecureRandom.
        return this.getSecureRandom();
    }

    /**
     * @param option the engine type
     * @param initData the data to initialise the engine with, or null
     * @return the new engine
     */
    protected abstract SerialBlock createEngine(short option, ByteReader initData) throws LocatedException, NoSuchAlgorithmException, KeyException, NoSuchProviderException;
}
