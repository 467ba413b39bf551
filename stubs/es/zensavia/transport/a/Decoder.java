/*
 * Stand-in for the project's string-hiding decoder used by SslSetup. By the owner's rule the
 * first commit's hidden strings stay hidden: this decodes nothing and returns its argument as given.
 */
package es.zensavia.transport.a;

public class Decoder {

    public static String decode(String text) {
        return text;
    }
}
