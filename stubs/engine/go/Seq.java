// Stand-in for the Go bindings' runtime class.
package go;

/**
 * Stand-in for go.Seq, the runtime class of the proxy engine's generated Go bindings (gomobile).
 * The real one hands the Android context to the Go side; here it is only remembered.
 */
public abstract class Seq {
    public static Object context;

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
