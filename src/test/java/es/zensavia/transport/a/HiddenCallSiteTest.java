package es.zensavia.transport.a;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.KeyManager;

import org.junit.jupiter.api.Test;

/**
 * The first commit's call-site data is blank, so each job stops at its first hidden call site.
 */
class HiddenCallSiteTest {

    @Test
    void tlsSetupStopsAtItsFirstHiddenCallSite() {
        assertThrows(NoSuchMethodError.class, () -> SslSetup.configure(new KeyManager[0]));
    }

    @Test
    void credentialsStopAtTheSingletonsHiddenCallSite() {
        assertThrows(NoSuchMethodError.class, b::a);
    }
}
