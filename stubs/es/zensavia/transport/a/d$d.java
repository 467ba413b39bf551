/*
 * Stand-in for one of the project's string-hiding decoders used by b. By the owner's rule the
 * first commit's hidden strings stay hidden: this decodes nothing and returns its argument as given.
 */
package es.zensavia.transport.a;

public class d$d {

    public static String j(String text) {
        return text;
    }
}
