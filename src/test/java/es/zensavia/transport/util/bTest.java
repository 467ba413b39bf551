/*
 * Checks the certificate rules in util.b against three fixed self-signed certificates:
 * newest-first ordering by notBefore, picking the first alias valid now, and reading an extension
 * value as hex. The certificates are parsed once before all tests.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class bTest {
    // certs.pem: self-signed certificates made with keytool, in this order:
    // CN=expired (2000 only), CN=valid (2020 to 2119), CN=future (2100 only)
    private static X509Certificate expired;
    private static X509Certificate valid;
    private static X509Certificate future;

    @BeforeAll
    static void load() throws Exception {
        try (InputStream in = bTest.class.getResourceAsStream("certs.pem")) {
            X509Certificate[] certs = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
            expired = certs[0];
            valid = certs[1];
            future = certs[2];
        }
    }

    @Test
    void picksTheNewestCertificateThatIsValidNow() {
        // The notBefore years 2020, 2000 and 2100 sort in descending order to 2100, 2020, 2000,
        // which gives future, valid, expired.
        String[] ordered = b.b(new String[] { "valid", "expired", "future" },
                new X509Certificate[] { valid, expired, future });
        assertArrayEquals(new String[] { "future", "valid", "expired" }, ordered);
        // b.a pairs aliases with certificates by index, so the certificates are passed in the new
        // order; future is not yet valid, so valid is the first to pass.
        assertEquals("valid", b.a(ordered, new X509Certificate[] { future, valid, expired }));
    }

    @Test
    void noAliasWhenNoCertificateIsValidNow() {
        // Both certificates fail checkValidity, so the loop runs out and returns null.
        assertNull(b.a(new String[] { "future", "expired" }, new X509Certificate[] { future, expired }));
    }

    /**
     * Only the outer wrapper added by getExtensionValue is skipped, so the inner 04 14 header
     * stays in the hex.
     */
    @Test
    void keyIdIsTheExtensionValueInHexOrNullWithoutIt() {
        // subject key identifier, as openssl shows it: 71:EE:93:FC:...:BC:89, inside its OCTET STRING 04 14
        assertEquals("041471ee93fc576952865b1754999b34aa8e3e7bbc89", b.a(valid, "2.5.29.14"));
        // certificate policies: not in the certificate
        assertNull(b.a(valid, "2.5.29.32"));
    }
}
