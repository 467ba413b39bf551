package es.zensavia.transport.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registro del estado de la verificacion de la llave: si esta en error, con que mensaje.
 */
public class g {
    private static final Logger log = LoggerFactory.getLogger(g.class);
    private static final g instance = new g();

    private boolean error;
    private String message;

    public static g a() {
        return instance;
    }

    public boolean b() {
        return error;
    }

    public void a(boolean error) {
        this.error = error;
    }

    public void a(String message) {
        this.message = message;
    }

    /**
     * Registra el estado actual bajo {@code id}.
     */
    public void b(String id) {
        if (error) {
            log.error("{}: error: {}", id, message);
        } else {
            log.info("{}: correcto", id);
        }
    }
}
