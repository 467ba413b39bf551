package es.zensavia.transport.util;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.IntStream;

/**
 * Reglas sobre certificados para elegir el alias y el identificador de la llave.
 */
public class b {

    /**
     * Valor en hexadecimal de la extension {@code oid} del certificado, o null si no la tiene.
     */
    public static String a(X509Certificate certificate, String oid) {
        byte[] value = certificate.getExtensionValue(oid);
        if (value == null) {
            return null;
        }
        // getExtensionValue envuelve el valor en un OCTET STRING DER: se salta su cabecera
        int header = value[1] < 0 ? 2 + (value[1] & 0x7f) : 2;
        return HexFormat.of().formatHex(value, header, value.length);
    }

    /**
     * Los alias ordenados del certificado mas nuevo (notBefore mas reciente) al mas antiguo.
     */
    public static String[] b(String[] aliases, X509Certificate[] certificates) {
        return IntStream.range(0, aliases.length).boxed()
                .sorted(Comparator.comparing((Integer i) -> certificates[i].getNotBefore()).reversed())
                .map(i -> aliases[i])
                .toArray(String[]::new);
    }

    /**
     * El primer alias cuyo certificado es valido ahora, o null si ninguno lo es.
     */
    public static String a(String[] aliases, X509Certificate[] certificates) {
        for (int i = 0; i < aliases.length; ++i) {
            try {
                certificates[i].checkValidity();
                return aliases[i];
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                // no vigente: se prueba el siguiente
            }
        }
        return null;
    }
}
