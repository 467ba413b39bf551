import java.io.File;

import es.zensavia.transport.a.b;

/**
 * Loads the client key and certificate from a PKCS#11 token, checks the key and prints the result.
 * Usage: Pkcs11Example CONFIGURATION_FILE PIN
 */
public class Pkcs11Example {

    public static void main(String[] args) {
        b credentials = b.a();
        credentials.a(new File(args[0]));
        credentials.a(args[1].toCharArray());
        credentials.b();
        boolean keyChecked = credentials.c();
        System.out.println("alias: " + credentials.g());
        System.out.println("key check passed: " + keyChecked);
        credentials.h();
    }
}
