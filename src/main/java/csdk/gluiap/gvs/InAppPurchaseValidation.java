/*
 * Sends purchase and subscription requests to a receipt-validation service and reports each
 * outcome to an IPurchaseValidationListener. Each public entry point checks its preconditions,
 * fills an anonymous GVSRequest with path pieces, body, a fresh nonce and the executor, and passes
 * it to request(). request() runs the network call on that executor, or inline when there is none,
 * and checks that the reply echoes the nonce. The request's onResponse then parses the body and
 * routes it to onValidateResponse, onConsumeResponse or onDefaultResponse, which choose between
 * retrying, building an error and calling the listener. Retry counters are kept per receipt body
 * in two concurrent maps shared by every call on this instance.
 */
package csdk.gluiap.gvs;

import android.text.TextUtils;

import csdk.gluiap.IPurchaseValidation;
import csdk.gluiap.IPurchaseValidationListener;
import csdk.gluiap.gvs.response.GVSConsumeResponse;
import csdk.gluiap.gvs.response.GVSResponse;
import csdk.gluiap.gvs.response.GVSSubscriptionAwardsResponse;
import csdk.gluiap.gvs.response.GVSSubscriptionConsumeResponse;
import csdk.gluiap.gvs.response.GVSSubscriptionValidateResponse;
import csdk.gluiap.gvs.response.GVSSubscriptionsResponse;
import csdk.gluiap.gvs.response.GVSValidateResponse;
import csdk.gluiap.network.NetworkResponse;
import csdk.gluiap.network.NetworkUtils;
import csdk.gluiap.util.Common;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class InAppPurchaseValidation implements IPurchaseValidation
{
	/**
	 * Validation is re-sent at most three times per receipt body, and only after a 500 or 503
	 * reply.
	 */
	private static final int MAX_GVS_VALIDATE_RETRY_COUNT = 3;
	/**
	 * Consume is re-sent up to ten times per receipt body, and only after a 503 reply.
	 */
	private static final int MAX_GVS_CONSUME_RETRY_COUNT = 10;

	/**
	 * One pending call: a path segment, an extra path parameter, the HTTP method, the body, which
	 * endpoint to use, and the executor for any retry. Each subclass decides how the raw reply is
	 * parsed and which handler receives it.
	 */
	private abstract class GVSRequest
	{
		public String url;
		public String param;
		public String method;
		public String body;
		public boolean isSub;
		public ExecutorService executor;

		/**
		 * Sent as a header; request() passes a reply to onResponse only when the reply carries the
		 * same value.
		 */
		public String nonce;

		public abstract void onResponse(int httpResponseCode, String response, IPurchaseValidationListener listener);

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("GVSRequest:");

			builder.append("\nurl: ");
			builder.append(this.url);

			builder.append("\nparam: ");
			builder.append(this.param);

			builder.append("\nmethod: ");
			builder.append(this.method);

			builder.append("\nnonce: ");
			builder.append(this.nonce);

			builder.append("\nisSub: ");
			builder.append(this.isSub);

			builder.append("\nbody: ");
			builder.append(this.body);

			return builder.toString();
		}
	}

	private final String mApplicationId;
	private final String mIapEndpoint;
	private final String mSubEndpoint;
	private final int mTimeout;

	/**
	 * Keyed by receipt body, so every retry of the same receipt shares one counter, even across
	 * separate calls.
	 */
	private final ConcurrentMap<String, AtomicInteger> mValidateRetryCount; // retries per request body
	private final ConcurrentMap<String, AtomicInteger> mConsumeRetryCount; // retries per request body

	public InAppPurchaseValidation(String appId, String iapUrl, String subUrl, String store, long timeoutSec)
	{
		this.mApplicationId = appId;
		// Capped at 60 seconds, then converted to milliseconds: 90 gives 60000 and 15 gives 15000.
		this.mTimeout = ((int)Math.min(60, timeoutSec)) * 1000;

		// An empty store name or "google" is normalized, so the subscription check below also
		// applies to them.
		if (TextUtils.isEmpty(store) || store.equals("google"))
		{
			store = "googleplay";
		}

		// getUrl fills the %s with the path segment; for "/validate" on googleplay this gives
		// .../gvs/v2/receipt/validate/googleplay/<appId>.
		this.mIapEndpoint = iapUrl + "/gvs/v2/receipt%s/" + store + "/" + this.mApplicationId;

		// Only Google Play with a non-empty subUrl gets a subscription endpoint; otherwise it is
		// null and every subscription call fails early with "is not enabled". The first %s takes
		// the path segment and the second the parameter, so a consume for uid u1 gives
		// .../v2/subscription/consume/game/<appId>/store/googleplay/ids/u1.
		if (store.equals("googleplay") && !TextUtils.isEmpty(subUrl))
		{
			this.mSubEndpoint = subUrl + "/v2/subscription%s/game/" + this.mApplicationId + "/store/" + store + "%s";
		}
		else
		{
			this.mSubEndpoint = null;
		}

		this.mValidateRetryCount = new ConcurrentHashMap<String, AtomicInteger>();
		this.mConsumeRetryCount = new ConcurrentHashMap<String, AtomicInteger>();
	}

	@Override
	public void ValidatePurchase(String receipt, final boolean isSub, IPurchaseValidationListener listener, ExecutorService executor)
	{
		// This early failure reaches the listener synchronously on the caller's thread, not
		// through the executor.
		if (isSub && TextUtils.isEmpty(this.mSubEndpoint))
		{
			if (listener != null)
			{
				listener.onResponse(this.createThrowable("RequestError", isSub, "is not enabled"), null);
			}
			return;
		}

		GVSRequest req = new GVSRequest()
		{
			@Override
			public void onResponse(int httpResponseCode, String response, IPurchaseValidationListener listener)
			{
				GVSResponse resp = isSub ?
					GVSSubscriptionValidateResponse.build(response) :
					GVSValidateResponse.build(response);
				InAppPurchaseValidation.this.onValidateResponse(this, httpResponseCode, resp, listener);
			}
		};

		req.url = "/validate";
		req.param = "";
		req.method = "POST";
		req.body = receipt;
		req.isSub = isSub;
		// Every call, including each retry, gets its own nonce.
		req.nonce = this.getNonce();
		req.executor = executor;

		this.request(req, listener);
	}

	@Override
	public void ConsumePurchase(String receipt, String uid, final boolean isSub, IPurchaseValidationListener listener, ExecutorService executor)
	{
		// Only subscription consumes put the uid into the path; for a one-time purchase the uid is
		// not used.
		String param = isSub ? "/ids/" + uid : "";

		ConsumePurchaseImpl(receipt, param, isSub, listener, executor);
	}

	/**
	 * Kept apart from ConsumePurchase so that a retry can resend the parameter it has already
	 * built.
	 */
	private void ConsumePurchaseImpl(String receipt, String param, final boolean isSub, IPurchaseValidationListener listener, ExecutorService executor)
	{
		if (isSub && TextUtils.isEmpty(this.mSubEndpoint))
		{
			if (listener != null)
			{
				listener.onResponse(this.createThrowable("RequestError", isSub, "is not enabled"), null);
			}
			return;
		}

		GVSRequest req = new GVSRequest()
		{
			@Override
			public void onResponse(int httpResponseCode, String response, IPurchaseValidationListener listener)
			{
				GVSResponse resp = isSub ?
					GVSSubscriptionConsumeResponse.build(response) :
					GVSConsumeResponse.build(response);
				InAppPurchaseValidation.this.onConsumeResponse(this, httpResponseCode, resp, listener);
			}
		};

		req.url = "/consume";
		req.param = param;
		req.method = "POST";
		req.body = receipt;
		req.isSub = isSub;
		req.nonce = this.getNonce();
		req.executor = executor;

		this.request(req, listener);
	}

	@Override
	public void GetSubscriptionAwards(String userUid, IPurchaseValidationListener listener, ExecutorService executor)
	{
		if (TextUtils.isEmpty(userUid))
		{
			if (listener != null)
			{
				listener.onResponse(this.createThrowable("RequestError", true, "User ID is null"), null);
			}
			return;
		}

		if (TextUtils.isEmpty(this.mSubEndpoint))
		{
			if (listener != null)
			{
				listener.onResponse(this.createThrowable("RequestError", true, "is not enabled"), null);
			}
			return;
		}

		GVSRequest req = new GVSRequest()
		{
			@Override
			public void onResponse(int httpResponseCode, String response, IPurchaseValidationListener listener)
			{
				GVSResponse res = GVSSubscriptionAwardsResponse.build(response);
				InAppPurchaseValidation.this.onDefaultResponse(this, httpResponseCode, res, listener);
			}
		};

		req.url = "/award";
		req.param = "/user/" + userUid;
		req.method = "GET";
		req.body = null;
		req.isSub = true;
		req.nonce = this.getNonce();
		req.executor = executor;

		this.request(req, listener);
	}

	@Override
	public void GetSubscriptions(String userUid, IPurchaseValidationListener listener, ExecutorService executor)
	{
		if (TextUtils.isEmpty(userUid))
		{
			if (listener != null)
			{
				listener.onResponse(this.createThrowable("RequestError", true, "User ID is null"), null);
			}
			return;
		}

		if (TextUtils.isEmpty(this.mSubEndpoint))
		{
			if (listener != null)
			{
				listener.onResponse(this.createThrowable("RequestError", true, "is not enabled"), null);
			}
			return;
		}

		GVSRequest req = new GVSRequest()
		{
			@Override
			public void onResponse(int httpResponseCode, String response, IPurchaseValidationListener listener)
			{
				GVSResponse res = GVSSubscriptionsResponse.build(response);
				InAppPurchaseValidation.this.onDefaultResponse(this, httpResponseCode, res, listener);
			}
		};

		req.url = "";
		// The empty path segment makes the first %s vanish, and the query string rides in the
		// parameter, giving
		// .../v2/subscription/game/<appId>/store/googleplay/user/u1?activeOnly=1.
		req.param = "/user/" + userUid + "?activeOnly=1";
		req.method = "GET";
		req.body = null;
		req.isSub = true;
		req.nonce = this.getNonce();
		req.executor = executor;

		this.request(req, listener);
	}

	/**
	 * On a 500 or 503, the same receipt is revalidated and only the last attempt calls the
	 * listener. The counter moves 0, 1, 2, 3 over three retries; a fourth failure sees 3 and
	 * reports the error, so there are at most four attempts per body.
	 */
	private void onValidateResponse(GVSRequest req, int responseCode, GVSResponse response, IPurchaseValidationListener listener)
	{
		Throwable error = null;

		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode == HttpURLConnection.HTTP_UNAVAILABLE)
			{
				// The first failure for a body starts its counter at zero.
				if (this.mValidateRetryCount.get(req.body) == null)
				{
					this.mValidateRetryCount.put(req.body, new AtomicInteger(0));
				}

				if (this.mValidateRetryCount.get(req.body).get() < MAX_GVS_VALIDATE_RETRY_COUNT)
				{
					this.mValidateRetryCount.get(req.body).incrementAndGet();
					this.ValidatePurchase(req.body, req.isSub, listener, req.executor);

					return;
				}
			}

			// An error parsed from the reply is preferred over the plain status-code message.
			error = this.createHttpThrowable(responseCode, req, response);
		}

		// A 200 reply can still carry an error inside its body, so it is checked here.
		if (error == null && response != null)
		{
			error = response.getError();
		}

		if (listener != null)
		{
			listener.onResponse(error, response);
		}
	}

	/**
	 * A 503 is retried up to ten times. A 400 whose errorCode is RECEIPT_ALREADY_CONSUMED is not
	 * treated as an HTTP error, and every other non-200 code becomes one.
	 */
	private void onConsumeResponse(GVSRequest req, int responseCode, GVSResponse response, IPurchaseValidationListener listener)
	{
		Throwable error = null;

		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			switch (responseCode)
            {
				case HttpURLConnection.HTTP_UNAVAILABLE:
					if (this.mConsumeRetryCount.get(req.body) == null)
					{
						this.mConsumeRetryCount.put(req.body, new AtomicInteger(0));
					}

					if (this.mConsumeRetryCount.get(req.body).get() < MAX_GVS_CONSUME_RETRY_COUNT)
					{
						this.mConsumeRetryCount.get(req.body).incrementAndGet();
						this.ConsumePurchaseImpl(req.body, req.param, req.isSub, listener, req.executor);

						return;
					}

					error = this.createHttpThrowable(responseCode, req, response);

					break;

				case HttpURLConnection.HTTP_BAD_REQUEST:
					if (response != null && response.errorCode.equals("RECEIPT_ALREADY_CONSUMED"))
					{
						// Leaves error null, so only the response's own getError() below can still
						// report a failure.
						break;
					}

                // A 400 that is not "already consumed" falls through to here.
                default:
					error = this.createHttpThrowable(responseCode, req, response);

					break;
			}
		}

		if (error == null && response != null)
		{
			error = response.getError();
		}

		if (listener != null)
		{
			listener.onResponse(error, response);
		}
	}

	/**
	 * Used by the award and subscription-list queries, which are never retried.
	 */
	private void onDefaultResponse(GVSRequest req, int responseCode, GVSResponse response, IPurchaseValidationListener listener)
	{
		Throwable error = null;

		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			error = this.createHttpThrowable(responseCode, req, response);
		}

		if (error == null && response != null)
		{
			error = response.getError();
		}

		if (listener != null)
		{
			listener.onResponse(error, response);
		}
	}

	/**
	 * Anything thrown while sending or handling is reported to the listener with a null response,
	 * including a malformed URL or an exception thrown from onResponse or the listener.
	 */
	private void request(final GVSRequest request, final IPurchaseValidationListener listener)
	{
		this.run(new Runnable()
		{
			@Override
			public void run()
			{
				Throwable error = null;

				try
				{
					NetworkResponse response = NetworkUtils.sendRequest(request.method,
						InAppPurchaseValidation.this.getUrl(request.url, request.param, request.isSub),
						InAppPurchaseValidation.this.getHeaders(request.nonce),
						request.body,
						InAppPurchaseValidation.this.mTimeout);

					if (response.throwable == null)
					{
						// A null nonce skips the check; a mismatch drops the reply and reports an
						// HttpError instead.
						if (request.nonce == null || request.nonce.equals(response.nonce))
						{
							request.onResponse(response.code, new String(response.body), listener);
						}
						else
						{
							error = InAppPurchaseValidation.this.createThrowable("HttpError", request.isSub, "nonce " + request.nonce + " != " + response.nonce);
						}
					}
					else
					{
						error = InAppPurchaseValidation.this.createThrowable("NetworkError", request.isSub, response.throwable.getMessage());
					}
				}
				catch (Exception ex)
				{
					error = ex;
				}

				if (listener != null && error != null)
				{
					listener.onResponse(error, null);
				}
			}
		}, listener, request.executor);
	}

	private Map<String, String> getHeaders(String nonce)
	{
		Map<String, String> headers = Common.createMap();
		headers.put("Content-Type", "application/json");
		headers.put("nonce", nonce);

		return headers;
	}

	private String getNonce()
	{
		return Common.uuid();
	}

	private URL getUrl(String url, String param, boolean isSub) throws MalformedURLException
	{
		// The receipt endpoint has only one placeholder, so the parameter is not used for
		// non-subscription requests.
		String baseUrl = isSub ?
			String.format(this.mSubEndpoint, url, param) :
			String.format(this.mIapEndpoint, url);

		return new URL(baseUrl);
	}

	private Throwable createThrowable(String prefix, boolean isSub, String message)
	{
		// For example, ("RequestError", true, "is not enabled") gives "RequestError: GSS is not
		// enabled".
		return new Throwable(prefix + ": " + (isSub ? "GSS " : "GVS ") + message);
	}

	/**
	 * With no parsed reply, a 404 on a receipt call gives "HttpError: GVS statusCode = 404".
	 */
	private Throwable createHttpThrowable(int responseCode, GVSRequest request, GVSResponse response)
	{
		Throwable error;

		if (response != null)
		{
			error = response.getError();
		}
		else
		{
			error = this.createThrowable("HttpError", request.isSub, "statusCode = " + responseCode);
		}

		return error;
	}

	/**
	 * A rejected task is reported to the listener. Without an executor the runnable blocks the
	 * caller until the network call and the callbacks finish.
	 */
	private void run(Runnable runnable, IPurchaseValidationListener listener, ExecutorService executor)
	{
		if (executor != null)
		{
            try
            {
            	executor.execute(runnable);
            }
            catch (RejectedExecutionException ex)
            {
            	if (listener != null)
		        {
		            listener.onResponse(ex, null);
		        }
            }
		}
		else
		{
			runnable.run();
		}
	}
}
