/*
 * Stand-in for the JNI token binding that b uses when it does not go through the JDK's PKCS#11
 * API. A token driver is a device binding and is not rebuilt: these are its three constructors,
 * plain, with no native code.
 */
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI {

    public PKCS11JNI(String library) {
    }

    public PKCS11JNI(String library, long mode) {
    }

    public PKCS11JNI(String tokenName, String library, long mode) {
    }
}
