/*
 * Serves as a key manager for the client side of TLS only. It hands out whatever alias,
 * certificate chain and private key the shared b object holds when asked. Each client lookup reads
 * b afresh and ignores the requested key type, issuers, socket and alias. Server lookups return
 * null.
 */
package es.zensavia.transport.a;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager de cliente que entrega el alias, la cadena y la llave privada cargados por {@link b}.
 */
public class a implements X509KeyManager {
    private final b credentials;

    a(b credentials) {
        this.credentials = credentials;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { credentials.g() };
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return credentials.g();
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return credentials.e();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return credentials.f();
    }
}
