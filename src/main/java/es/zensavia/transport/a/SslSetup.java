/*
 * Builds a process-wide TLS setup: configure obtains an SSLContext, fills a KeyStore from a class
 * resource, derives trust managers from it, initializes the context with the caller's key managers
 * and installs the resulting socket factory and context as defaults. None of the helper methods
 * calls its target directly. On first use each one runs bootstrap through Linkage.site, which
 * resolves a method handle from encoded data, and caches the call site, or the linkage error, in
 * its own Linkage cell. Later calls invoke the cached target with invokeExact. Checked exceptions
 * thrown by a target reach configure unchanged through Linkage.pass.
 */
package es.zensavia.transport.a;

import fuc.kvv.g;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centraliza la configuración TLS, incluido el truststore embebido.
 */
public class SslSetup {
    private static final Logger logger = LoggerFactory.getLogger(SslSetup.class);

    /**
     * When true, configure also hands a new AnyHostnameVerifier to setHostnameVerifier. The flag
     * is read only inside configure, so changing it later has no effect until configure runs
     * again.
     */
    public static boolean enabled = false;
    private static boolean initialized = false;
    public static boolean verbose = false;
    /**
     * Set only after loadStore returns, so a failed load leaves the value from any earlier
     * successful call in place.
     */
    private static KeyStore trustStore;

    /**
     * Each step consumes the one before it: the context is created first, then the store is filled
     * and used to initialize the trust factory, then the trust managers are pulled out. The
     * context is initialized before socketFactoryOf receives it, and setDefaultContext runs last.
     * Debug messages are logged between the steps.
     */
    public static void configure(KeyManager[] keyManagers) {
        try {
            logger.debug(Decoder.decode(""));

            SSLContext sslContext = getSslContext(Decoder.decode(""));

            logger.debug(Decoder.decode(""));

            logger.debug(Decoder.decode(""));

            KeyStore trustStore = keyStoreInstance(keyStoreType());

            // Try-with-resources closes the wrapper returned by openResource even when loadStore
            // throws.
            try (InputStream in = openResource(SslSetup.class, Decoder.decode(""))) {
                // passwordOf returns Object. A non-char[] result fails here with
                // ClassCastException, which the catch below does not list, so it propagates
                // unwrapped.
                loadStore(trustStore, in, (char[]) passwordOf(Decoder.decode("")));
            }
            SslSetup.trustStore = trustStore;

            logger.debug(Decoder.decode(""));

            TrustManagerFactory trustManagerFactory = trustManagerFactory(trustAlgorithm());

            // Passes the static field, which at this point holds the same instance as the local
            // variable.
            initTrustFactory(trustManagerFactory, SslSetup.trustStore);

            // trustManagersOf is typed Object to Object, so the array type is enforced only by
            // this cast.
            TrustManager[] trustManagers = (TrustManager[]) trustManagersOf(trustManagerFactory);

            // Null is passed as the randomness source.
            initContext(sslContext, keyManagers, trustManagers, null);
            logger.debug(Decoder.decode(""));

            SSLSocketFactory factory = socketFactoryOf(sslContext);
            setDefaultSocketFactory(factory);

            if (enabled)
                setHostnameVerifier(new AnyHostnameVerifier());

            setDefaultContext(sslContext);

            logger.debug(Decoder.decode(""));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException | IOException e) {
            logger.debug(Decoder.decode(""));
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the stream from resourceStream wrapped in g. The caller owns the returned stream and
     * must close it.
     */
    static InputStream openResource(Class owner, String name) throws IOException {
        return new g(resourceStream(owner, name));
    }

    /**
     * Resolves a call site: decodes the target class, method name and descriptor
     * from {@code dataArg} with {@code keyArg} and looks the method up in {@code lookup}.
     */
    private static Object bootstrap(Object lookup, Object keyArg, Object type, Object dataArg) {
        char[] data = null;
        int attempt = 0;
        MethodHandle method = null;
        // The body runs at most once, because attempt becomes 2 at once. Any exception jumps to
        // continue, which fails the loop test and reaches the BootstrapMethodError at the end.
        // Short keys, unknown classes, failed lookups and type mismatches all end there.
        while (attempt == 0) try {
            attempt = 2;
            char[] key = null;
            int[] state = null;
            {
                // Accepts the key either as char[] or as String. The first pass tries the char[]
                // cast after raising keyTries to 2. If the cast throws, the next pass takes the
                // String branch and calls toCharArray.
                int keyTries = 0;
                while (true) {
                    if (keyTries != 0) {
                        key = ((String) keyArg).toCharArray();
                        break;
                    }
                    try {
                        keyTries += 2;
                        key = (char[]) keyArg;
                    } catch (Exception _e) {
                        continue;
                    }
                    break;
                }
            }
            // Packs the first eight key chars into four ints, two chars each, with the
            // higher-index char in the upper 16 bits. For example key[0]=0x0041 and key[1]=0x0042
            // give state[0]=0x00420041. A key shorter than eight chars throws
            // ArrayIndexOutOfBoundsException.
            state = new int[4];
            state[0] = key[1] << 16 | key[0];
            state[1] = key[3] << 16 | key[2];
            state[2] = key[5] << 16 | key[4];
            state[3] = key[7] << 16 | key[6];
            // These four accumulators are never reset, so each block's mask depends on every
            // earlier round, not only on the key.
            int x = 0, y = 0, z = 0, w = 0;
            {
                // Same char[]-or-String handling as for the key. When dataArg is a char[], it is
                // decoded in place and the caller's array is changed.
                int dataTries = 0;
                while (true) {
                    if (dataTries != 0) {
                        data = ((String) dataArg).toCharArray();
                        break;
                    }
                    try {
                        dataTries += 2;
                        data = (char[]) dataArg;
                    } catch (Exception _e) {
                        continue;
                    }
                    break;
                }
            }
            // Every eighth position (i = 0, 8, 16, ...) runs 48 mixing rounds, r from 0 to 47,
            // each adding state[r % 4] + r. The seven positions that follow reuse those
            // accumulator values.
            for (int i = 0, len = data.length; i < len; ++i) {
                if (i % 8 == 0) for (int r = 0; r <= 47; r++) {
                    x += y + (y << 6 ^ y >> 8) + (state[r % 4] + r);
                    y += x + (x << 6 ^ x >> 8) + (state[r % 4] + r);
                    z += w + (w << 6 ^ w >> 8) + (state[r % 4] + r);
                    w += z + (z << 6 ^ z >> 8) + (state[r % 4] + r);
                }
                // Positions 0 and 4 of each block XOR with y >> 16, 1 and 5 with x, 2 and 6 with w
                // >> 16, 3 and 7 with z. The char cast keeps only the low 16 bits of each result.
                switch (i % 8) {
                    case 0:
                        data[i] = (char) ((y >> 16) ^ data[i]);
                        break;
                    case 1:
                        data[i] = (char) (x ^ data[i]);
                        break;
                    case 2:
                        data[i] = (char) ((w >> 16) ^ data[i]);
                        break;
                    case 3:
                        data[i] = (char) (z ^ data[i]);
                        break;
                    case 4:
                        data[i] = (char) ((y >> 16) ^ data[i]);
                        break;
                    case 5:
                        data[i] = (char) (x ^ data[i]);
                        break;
                    case 6:
                        data[i] = (char) ((w >> 16) ^ data[i]);
                        break;
                    case 7:
                        data[i] = (char) (z ^ data[i]);
                        break;
                }
            }
            // The decoded layout is: data[0] is the lookup kind, data[1] is the class-name length
            // n, the class name follows, then data[n+2] holds the method-name length, then the
            // name, and the rest is the descriptor. With n=3 and mLen=4, the class is data[2..4],
            // the name is data[6..9] and the descriptor runs from data[10] to the end.
            int kind = data[0], n = data[1];
            // Class.forName with one argument uses this class's loader and initializes the named
            // class.
            Class owner = Class.forName(new String(data, 2, n));
            int mStart = n + 3, mLen = data[n + 2];
            int tStart = n + mLen + 3, tLen = data.length - (n + mLen + 3);
            String mName = new String(data, mStart, mLen);
            String mType = new String(data, tStart, tLen);
            // Kind 184 selects a static lookup. Any other value selects a virtual lookup, whose
            // receiver becomes the handle's first parameter.
            switch (kind) {
                case 184:
                    method = ((MethodHandles.Lookup) lookup).findStatic(owner, mName, MethodType.fromMethodDescriptorString(mType, SslSetup.class.getClassLoader()));
                    break;
                default:
                    method = ((MethodHandles.Lookup) lookup).findVirtual(owner, mName, MethodType.fromMethodDescriptorString(mType, SslSetup.class.getClassLoader()));
                    break;
            }
            // Adapts the handle to the call-site type, for example from concrete parameter types
            // to Object ones. If the conversion is impossible it throws, which ends in
            // BootstrapMethodError.
            method = method.asType((MethodType) type);
            // A constant call site fixes the target, so each cell links exactly once.
            return new ConstantCallSite(method);
        } catch (Exception _t) {
            continue;
        }
        throw new BootstrapMethodError();
    }

    /**
     * Returns an {@link SSLContext} configured with {@code p_protocol}.
     *
     * @param p_protocol requested SSL protocol
     * @return created {@link SSLContext}
     * @throws NoSuchAlgorithmException if the protocol is not available
     */
    private static SSLContext getSslContext(Object p_protocol) throws NoSuchAlgorithmException {
        // Cell 0 is empty until the first call links it.
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                // If two threads link at the same time, keep stores only the first result and both
                // threads continue with it.
                l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getSslContextType(), ""), null);
            } catch (LinkageError _e) {
                // The failure is cached, so every later call rethrows the same error without
                // trying to link again.
                l = Linkage.keep(0, null, _e);
            }
        }
        try {
            // invokeExact needs the static call type to equal getSslContextType exactly: an Object
            // argument and an SSLContext result. Changing either the cast or that type makes the
            // call throw WrongMethodTypeException.
            return (SSLContext) ((CallSite)l.get()).getTarget().invokeExact(p_protocol);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Every other helper calls this first. If this lookup fails, its cached error is thrown into
     * each helper's LinkageError catch, and each helper then caches that same error in its own
     * cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(SslSetup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException _e) {
                // ReflectiveOperationException is not an Error, so failure converts it into a
                // LinkageError that can be cached and rethrown.
                l = Linkage.keep(1, null, Linkage.failure(_e));
            } catch (LinkageError _e) {
                l = Linkage.keep(1, null, _e);
            }
        }
        return (MethodHandle) l.get();
    }

    /**
     * Four Object parameters returning Object, matching bootstrap's declaration. findStatic needs
     * an exact match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, _parameters);
    }

    /**
     * Linkage.site compares the linked target's type with this value, so it must agree with the
     * cast in getSslContext.
     */
    private static MethodType getSslContextType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(SSLContext.class, _parameters);
    }

    /**
     * Creates an empty keystore of {@code p_type}.
     *
     * @param p_type keystore type
     * @return empty keystore
     * @throws KeyStoreException if the type is not supported
     */
    private static KeyStore keyStoreInstance(Object p_type) throws KeyStoreException {
        // Cell 2 is used here.
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreInstanceType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(2, null, _e);
            }
        }
        try {
            return (KeyStore) ((CallSite)l.get()).getTarget().invokeExact(p_type);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType keyStoreInstanceType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(KeyStore.class, _parameters);
    }

    /**
     * Cell 3, a call with no arguments that returns String. trustAlgorithm uses the same type but
     * its own cell 8, so the two are linked separately.
     */
    private static String keyStoreType() {
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(3, null, _e);
            }
        }
        try {
            return (String) ((CallSite)l.get()).getTarget().invokeExact();
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType noArgStringType() {
        Class<?>[] _parameters = new Class<?>[] {  };
        return MethodType.methodType(String.class, _parameters);
    }

    /**
     * Loads keystore data from {@code p_in} using {@code p_password}.
     *
     * @param p_trustStore target keystore
     * @param p_in         input stream
     * @param p_password   keystore password
     * @throws IOException              if the stream cannot be read
     * @throws NoSuchAlgorithmException if the store algorithm is unavailable
     * @throws CertificateException     if a certificate cannot be loaded
     */
    private static void loadStore(Object p_trustStore, Object p_in, char[] p_password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Cell 4. The target returns nothing, so no cast follows the call.
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
            try {
                l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loadStoreType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(4, null, _e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p_trustStore, p_in, p_password);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * The third parameter is char[], which is why configure casts the result of passwordOf before
     * passing it here.
     */
    private static MethodType loadStoreType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class, Object.class, char[].class };
        return MethodType.methodType(void.class, _parameters);
    }

    /**
     * Cell 5, typed Object to Object. The caller decides the real type by casting.
     */
    private static Object passwordOf(Object p_source) {
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
            try {
                l = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(5, null, _e);
            }
        }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(p_source);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Shared by passwordOf and trustManagersOf. Because the result is Object, a wrong target
     * result shows up only at the caller's cast.
     */
    private static MethodType objectToObjectType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(Object.class, _parameters);
    }

    /**
     * Initializes {@code p_trustManagerFactory} with {@code p_trustStore}.
     *
     * @param p_trustManagerFactory trust manager factory to initialize
     * @param p_trustStore          trusted keystore
     * @throws KeyStoreException if the keystore cannot be used
     */
    private static void initTrustFactory(Object p_trustManagerFactory, Object p_trustStore) throws KeyStoreException {
        // Cell 6. configure passes the static trust store here after loading it.
        Linkage l = Linkage.cells.get(6);
        if (l == null) {
            try {
                l = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initTrustFactoryType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(6, null, _e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p_trustManagerFactory, p_trustStore);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType initTrustFactoryType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(void.class, _parameters);
    }

    /**
     * Creates a trust manager factory using {@code p_algorithm}.
     *
     * @param p_algorithm trust manager algorithm
     * @return created {@link TrustManagerFactory}
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    private static TrustManagerFactory trustManagerFactory(Object p_algorithm) throws NoSuchAlgorithmException {
        // Cell 7. Its result feeds initTrustFactory and trustManagersOf.
        Linkage l = Linkage.cells.get(7);
        if (l == null) {
            try {
                l = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", trustManagerFactoryType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(7, null, _e);
            }
        }
        try {
            return (TrustManagerFactory) ((CallSite)l.get()).getTarget().invokeExact(p_algorithm);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType trustManagerFactoryType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(TrustManagerFactory.class, _parameters);
    }

    /**
     * Cell 8. Its String result is the argument to trustManagerFactory in configure.
     */
    private static String trustAlgorithm() {
        Linkage l = Linkage.cells.get(8);
        if (l == null) {
            try {
                l = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(8, null, _e);
            }
        }
        try {
            return (String) ((CallSite)l.get()).getTarget().invokeExact();
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Initializes {@code p_sslContext} with key material and trust material.
     *
     * @param p_sslContext    SSL context to initialize
     * @param p_keyManagers   client key managers
     * @param p_trustManagers configured trust managers
     * @param p_random        source of randomness, or {@code null}
     * @throws KeyManagementException if initialization fails
     */
    private static void initContext(Object p_sslContext, KeyManager[] p_keyManagers, TrustManager[] p_trustManagers, Object p_random) throws KeyManagementException {
        // Cell 9. The array parameters keep their concrete types in initContextType, so the
        // arguments need no adaptation for those two slots.
        Linkage l = Linkage.cells.get(9);
        if (l == null) {
            try {
                l = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initContextType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(9, null, _e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p_sslContext, p_keyManagers, p_trustManagers, p_random);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType initContextType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class, KeyManager[].class, TrustManager[].class, Object.class };
        return MethodType.methodType(void.class, _parameters);
    }

    /**
     * Cell 10. configure casts the result to TrustManager[].
     */
    private static Object trustManagersOf(Object p_trustManagerFactory) {
        Linkage l = Linkage.cells.get(10);
        if (l == null) {
            try {
                l = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(10, null, _e);
            }
        }
        try {
            return (Object)((CallSite)l.get()).getTarget().invokeExact(p_trustManagerFactory);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 11. It receives the factory produced by socketFactoryOf.
     */
    private static void setDefaultSocketFactory(Object p_factory) {
        Linkage l = Linkage.cells.get(11);
        if (l == null) {
            try {
                l = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(11, null, _e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p_factory);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * A single Object argument and no result, shared by cells 11, 13 and 14.
     */
    private static MethodType voidObjectType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(void.class, _parameters);
    }

    /**
     * Cell 12. It takes the context only after initContext has run on it in configure.
     */
    private static SSLSocketFactory socketFactoryOf(Object p_sslContext) {
        Linkage l = Linkage.cells.get(12);
        if (l == null) {
            try {
                l = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(12, null, _e);
            }
        }
        try {
            return (SSLSocketFactory) ((CallSite)l.get()).getTarget().invokeExact(p_sslContext);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType socketFactoryType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(SSLSocketFactory.class, _parameters);
    }

    /**
     * Cell 13. configure reaches this only when enabled is true, so it may never be linked.
     */
    private static void setHostnameVerifier(Object p_verifier) {
        Linkage l = Linkage.cells.get(13);
        if (l == null) {
            try {
                l = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(13, null, _e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p_verifier);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 14. This is the last call in configure.
     */
    private static void setDefaultContext(Object p_sslContext) {
        Linkage l = Linkage.cells.get(14);
        if (l == null) {
            try {
                l = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(14, null, _e);
            }
        }
        try {
            ((CallSite)l.get()).getTarget().invokeExact(p_sslContext);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 15. The owner class and resource name are passed as Object and adapted by the call-site
     * type.
     */
    private static InputStream resourceStream(Object p_owner, Object p_name) {
        Linkage l = Linkage.cells.get(15);
        if (l == null) {
            try {
                l = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resourceStreamType(), ""), null);
            } catch (LinkageError _e) {
                l = Linkage.keep(15, null, _e);
            }
        }
        try {
            return (InputStream)((CallSite)l.get()).getTarget().invokeExact(p_owner, p_name);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Two Object parameters returning InputStream, matching the cast in resourceStream.
     */
    private static MethodType resourceStreamType() {
        Class<?>[] _parameters = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(InputStream.class, _parameters);
    }

    /**
     * Lazily linked call sites and handles, one cell per call, caching either the result or the linkage error.
     */
    private static final class Linkage {
        /**
         * Sixteen slots, indices 0 to 15. Each helper owns one fixed index, so a new helper needs
         * both a free index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
        /**
         * Holds a CallSite, or a MethodHandle for cell 1. It is null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so the first writer wins. Reading the slot
         * back returns that shared instance even to a thread whose own result was discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a cell that failed once keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The arguments arrive in the order lookup, name, type and data, so args[2] is the
         * requested call-site type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object _result = bootstrap.invokeWithArguments(args);
                if (!(_result instanceof CallSite)) throw new ClassCastException();
                // Rejects a call site whose target type differs from the requested one before it
                // can be cached.
                if (!((CallSite) _result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return _result;
            } catch (Error _t) { throw _t; } catch (Throwable _t) { throw new BootstrapMethodError(_t); }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error _t) { throw _t; } catch (Throwable _t) { throw new BootstrapMethodError(_t); }
        }

        /**
         * Keeps a cause that is already a LinkageError. Otherwise it picks a matching error type,
         * for example NoSuchMethodException becomes NoSuchMethodError, and anything unlisted
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException _e) {
            if (_e.getCause() instanceof LinkageError) return (LinkageError) _e.getCause();
            LinkageError _r = new IncompatibleClassChangeError(_e.getMessage());
            if (_e instanceof IllegalAccessException) _r = new IllegalAccessError(_e.getMessage());
            if (_e instanceof NoSuchMethodException) _r = new NoSuchMethodError(_e.getMessage());
            if (_e instanceof NoSuchFieldException) _r = new NoSuchFieldError(_e.getMessage());
            _r.initCause(_e.getCause() == null ? _e : _e.getCause());
            return _r;
        }

        /**
         * The unchecked cast to T is erased, so the original Throwable is rethrown without
         * wrapping. The RuntimeException return type lets callers write throw, so the compiler
         * treats the catch block as ending there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable _t) throws T { throw (T) _t; }
    }
}
