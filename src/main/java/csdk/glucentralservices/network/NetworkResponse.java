package csdk.glucentralservices.network;

import java.util.List;
import java.util.Map;

/**
 * On I/O failure, code is -1, body and headers are null, and throwable is set.
 */
public class NetworkResponse {
	public final int code;
	public final byte[] body;
	public final Map<String, List<String>> headers;
	public final Throwable throwable;

	public NetworkResponse(int code, byte[] body, Map<String, List<String>> headers, Exception throwable) {
		this.code = code;
		this.body = body;
		this.headers = headers;
		this.throwable = throwable;
	}
}
