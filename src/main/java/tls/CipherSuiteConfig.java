/*
 * Wraps a platform SSLContext of the chosen protocol in a second SSLContext whose provider
 * interface narrows the cipher suites. Fluent calls collect suite names to enable and disable and
 * the protocol name, and build() looks up the delegate and hands it to the inner Spi. Spi forwards
 * initialisation and session contexts to the delegate, and passes default parameters, engines and
 * client socket factories through restrict. RestrictedSocketFactory then applies the narrowed
 * parameters to each socket it creates. The returned context must be initialised with init before
 * factories or engines are asked for, since those calls go to the delegate.
 */
package tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Builds an SSLContext of one protocol whose sockets use the enabled cipher suites that are not
 * disabled and that the JVM supports. The caller initialises the context.
 */
public final class CipherSuiteConfig {

    /**
     * Kept in call order, duplicates included; restrict copies it on every call, so names added
     * after build() still reach engines and factories made later.
     */
    private final List<String> enabled = new ArrayList<>();
    private final List<String> disabled = new ArrayList<>();
    /**
     * Read twice: by build() to pick the delegate, and by restrict on each call to fill the
     * protocol list, so a protocol() call after build() changes only the second.
     */
    private String protocol = "TLS";

    public static CipherSuiteConfig builder() {
        return new CipherSuiteConfig();
    }

    public CipherSuiteConfig enableCiphers(String... ciphers) {
        enabled.addAll(Arrays.asList(ciphers));
        return this;
    }

    public CipherSuiteConfig disableCiphers(String... ciphers) {
        disabled.addAll(Arrays.asList(ciphers));
        return this;
    }

    public CipherSuiteConfig protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    /**
     * Throws NoSuchAlgorithmException when the JVM has no context for the protocol name; the
     * delegate is left uninitialised.
     */
    public SSLContext build() throws NoSuchAlgorithmException {
        SSLContext delegate = SSLContext.getInstance(protocol);
        // SSLContext's constructor is protected, hence the empty anonymous subclass; passing the
        // delegate's provider makes getProvider report it.
        return new SSLContext(new Spi(delegate), delegate.getProvider(), protocol) {
        };
    }

    /**
     * Inner rather than static, so restrict reads the builder's current lists and protocol.
     */
    private final class Spi extends SSLContextSpi {

        private final SSLContext delegate;

        Spi(SSLContext delegate) {
            this.delegate = delegate;
        }

        /**
         * Takes enabled minus disabled, then keeps only names the delegate supports, in enabled
         * order: enabled [A, B, C], disabled [B] and supported [A, C, D] give [A, C]. A name both
         * enabled and disabled is dropped whatever the call order, and with nothing enabled the
         * list is empty. The passed object is changed in place and returned.
         */
        private SSLParameters restrict(SSLParameters params) {
            List<String> suites = new ArrayList<>(enabled);
            suites.removeAll(disabled);
            suites.retainAll(Arrays.asList(delegate.getSupportedSSLParameters().getCipherSuites()));
            params.setCipherSuites(suites.toArray(new String[0]));
            params.setProtocols(new String[]{protocol});
            return params;
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            // Has to run before the factory and engine methods below, which all read from the
            // delegate.
            delegate.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            // The narrowed parameters are computed once here, so this factory keeps that snapshot
            // even if the builder changes later.
            return new RestrictedSocketFactory(delegate.getSocketFactory(), restrict(delegate.getDefaultSSLParameters()));
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return delegate.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            SSLEngine engine = delegate.createSSLEngine();
            // Read from the new engine, narrowed and set back, so the engine's other parameter
            // values are kept.
            engine.setSSLParameters(restrict(engine.getSSLParameters()));
            return engine;
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            SSLEngine engine = delegate.createSSLEngine(host, port);
            engine.setSSLParameters(restrict(engine.getSSLParameters()));
            return engine;
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return delegate.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return delegate.getClientSessionContext();
        }

        @Override
        protected SSLParameters engineGetDefaultSSLParameters() {
            return restrict(delegate.getDefaultSSLParameters());
        }

        @Override
        protected SSLParameters engineGetSupportedSSLParameters() {
            return delegate.getSupportedSSLParameters();
        }
    }

    /** Applies the restricted parameters to every socket that the JVM's factory creates. */
    private static final class RestrictedSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory factory;
        private final SSLParameters params;

        RestrictedSocketFactory(SSLSocketFactory factory, SSLParameters params) {
            this.factory = factory;
            this.params = params;
        }

        /**
         * The cast holds for sockets from an SSL socket factory; parameters set before the first
         * read, write or startHandshake govern the handshake.
         */
        private Socket restrict(Socket socket) {
            ((SSLSocket) socket).setSSLParameters(params);
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Default and supported both report the narrowed list.
            return params.getCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return params.getCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return restrict(factory.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket; with autoClose true, closing the result
            // also closes s.
            return restrict(factory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return restrict(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return restrict(factory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return restrict(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return restrict(factory.createSocket(address, port, localAddress, localPort));
        }
    }
}
