// Stand-in for the proxy engine's generated bindings: the socket-protect callback.
package bridge;

/**
 * Stand-in for the engine bindings' callback interface (gomobile): the engine asks it to keep an
 * outbound socket out of the tunnel. SocketProtectorImpl implements it.
 */
public interface SocketProtector {
    boolean protect(long fd);
}
