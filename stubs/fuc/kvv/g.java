/*
 * Stand-in for the stream that wraps the embedded resource in SslSetup.openResource. By the
 * owner's rule the resource stays as the first commit has it: this passes the bytes through
 * and decodes nothing.
 */
package fuc.kvv;

import java.io.FilterInputStream;
import java.io.InputStream;

public class g extends FilterInputStream {

    public g(InputStream in) {
        super(in);
    }
}
