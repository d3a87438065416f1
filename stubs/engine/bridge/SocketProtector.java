package bridge;

/**
 * Stand-in for the engine bindings' callback interface (gomobile): the engine asks it to keep an
 * outbound socket out of the tunnel. SocketProtectorImpl implements it.
 */
public interface SocketProtector {
    boolean protect(long fd);
}
