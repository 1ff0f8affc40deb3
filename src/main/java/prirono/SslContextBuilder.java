/*
 * Builds a TLS SSLContext from configuration nodes: key managers come from a JKS store loaded from
 * the key node's file, trust managers from a fresh empty JKS store filled with one certificate per
 * trusted node under its alias. Every file is opened from a node's file attribute and closed in a
 * finally block. The X.509 CertificateFactory is created once, lazily, under a class lock.
 * createSslContext turns any failure into an IOException.
 */
package prirono;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.xml.AbstractXmlNode;

public final class SslContextBuilder
{
    /**
     * Shared by all threads; set only by initCertificateFactory.
     */
    private static CertificateFactory certificateFactory;

    /**
     * Create an SSL context for the given key store configuration and
     * trusted certificates. 
     */
    static SSLContext createSslContext(AbstractXmlNode key, BaseCollection trusted) throws IOException 
    {
        Log2.log((Object)("{%]Zey\n"+key+"\n{%]4ZH\n"+StringFormat.describe(trusted)), 15, "{%]pTA");
        try{
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("SunX509");
            // keyPassword is used to load the store, while storePassword, empty when absent, is
            // the password init uses to recover the keys.
            kmFactory.init(loadKeyStoreConfig(key), key.getAttribute("storePassword", "").toCharArray());
            
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("SunX509");
            // The store starts empty, so only certificates from the trusted collection are in it.
            KeyStore keyStore = newEmptyKeyStore();
            CollectionCursor cursor = trusted.iterator();
            ObjectSet seenAliases = new ObjectSet();
            while(cursor.hasNext()) {
                final AbstractXmlNode certNode = (AbstractXmlNode)cursor.next();
                String s = certNode.requireAttribute("alias");
                // A repeated alias would make setCertificateEntry replace the earlier certificate,
                // so it is rejected; the LocatedException is then rethrown as IOException by the
                // catch below.
                if(!seenAliases.add(s)) {
                    throw new LocatedException(certNode, "Alias "+s+" used more than once");
                } else
                    keyStore.setCertificateEntry(s, loadCertificate(certNode));
				
                Log2.log((Object)("{%]M4C"+certNode.requireAttribute("alias")+"{%]vaO"), 15, "{%]pTA");
            }
            tmFactory.init(keyStore);
            
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider use its default source.
            ctx.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), 
            		null);
            Log2.log((Object)("{%]rvm"+ctx.getProtocol()), 15, "{%]pTA");
            return ctx;
        }
        catch(Exception ex){
            // Every exception, including LocatedException, leaves as an IOException with the
            // message and stack trace copied; the cause itself is not attached.
            IOException je = new IOException(ex.getMessage());
            je.setStackTrace(ex.getStackTrace());
            throw je;
        }
    }

    private static KeyStore newEmptyKeyStore()
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, 
        IOException
    {
        KeyStore res = KeyStore.getInstance("JKS");
        // Loading with a null stream initialises an empty store, which must happen before entries
        // can be set.
        res.load(null, null);
        return res;
    }

    /**
     * Load a certificate from a configuration node.
     */
    public static Certificate loadCertificate(AbstractXmlNode node)
    throws CertificateException, IOException, LocatedException
    {
        // Closed in finally whether parsing succeeds or throws.
        FileInputStream is = new FileInputStream(node.requireAttribute("file"));
        try{
            return parseCertificate(is);
        }
        finally{
            is.close();
        }
    }

    /** 
     * Load a key store from a configuration node.
     */
    public static KeyStore loadKeyStoreConfig(AbstractXmlNode xn)
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
        IOException, LocatedException
    {
        char[] pwBuf;
        // Without keyPassword a null password reaches KeyStore.load, which then skips the
        // integrity check.
        if(xn.hasAttribute("keyPassword"))
            pwBuf = xn.requireAttribute("keyPassword").toCharArray();
        else
            pwBuf = null;
        FileInputStream is = new FileInputStream(xn.requireAttribute("file"));
        try{
            return loadKeyStoreStream(is, pwBuf);
        }
        finally{
            is.close();
        }
    }

    private static void initCertificateFactory() throws CertificateException
    {
        // The class lock makes concurrent first calls create a single factory.
        synchronized(SslContextBuilder.class){
            if(certificateFactory == null)
                certificateFactory = CertificateFactory.getInstance("X.509");
        }
    }

    private static Certificate parseCertificate(InputStream is) throws CertificateException
    {
        initCertificateFactory();
        return certificateFactory.generateCertificate(is);
    }

    public static KeyStore loadKeyStoreStream(InputStream is, char[] pwBuf)
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
        IOException
    {
        KeyStore keyStore;
        // The store type is fixed to JKS, whatever the file holds.
        keyStore = KeyStore.getInstance("JKS");
        keyStore.load(is, pwBuf);
        return keyStore;
    }
}
