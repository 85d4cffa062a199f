/*
 * Holds the outcome of one network request: its status code, the body bytes, a nonce and any
 * exception caught.
 */
package csdk.gluiap.network;

public class NetworkResponse {
    public final int code;
    public final byte[] body;
    public final String nonce;
    public final Throwable throwable;

    public NetworkResponse(int code, byte[] body, String nonce, Exception throwable) {
        this.code = code;
        this.body = body;
        this.nonce = nonce;
        this.throwable = throwable;
    }
}
