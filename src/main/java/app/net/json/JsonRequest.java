/*
 * Builds one HTTP call, sends it through the shared Volley queue, and reports a JSON reply to a
 * JsonCallback. A request comes from a static factory, is adjusted with the chained setters and
 * put*Param methods, then is started with send, which reads those values once to build the Volley
 * request. Non-POST methods go out as a JsonObjectRequest with an optional JSON body and optional
 * fixed-time caching. POST goes out as a form-encoded StringRequest whose text is parsed here.
 * Replies carrying "error": true are routed to onApiError instead of onSuccess.
 */
package app.net.json;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import app.anime.request.AuthSession;
import app.anime.request.ErrorMessages;
import app.config.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest
{

	//Request info
	private String url;
	/**
	 * Both maps stay null until a factory or a put method fills them; queryParams goes into the
	 * URL and bodyParams into the body.
	 */
	private HashMap<String, String> queryParams;
	private HashMap<String, String> bodyParams;
	private final int method;

	//callback
	private final JsonCallback callback;
	private final Context context;

	private StringRequest postRequest;
	private JsonObjectRequest volleyRequest;

	//Params
	private boolean shouldCache = false;
	private boolean skipCache = false;
	/**
	 * True from send until a response or error callback runs; cancel does nothing while it is
	 * false.
	 */
	private boolean inProgress;

	/**
	 * Handed to the retry policy when send builds the request, so it must be set before send to
	 * take effect.
	 */
	private int timeoutMs = 5_000;

	private static String userAgentCache;

	private JsonRequest(Context context, int method, String url, HashMap<String, String> queryParams, HashMap<String, String> bodyParams, JsonCallback callback)
	{
		this.context = context;
		this.method = method;
		this.url = url;
		this.callback = callback;
		this.queryParams = queryParams;
		this.bodyParams = bodyParams;
		this.inProgress = false;
	}

	public static String appendParams(String uri, Map<String, String> appendQuery)
	{
		Set<Map.Entry<String, String>> entrySet = appendQuery.entrySet();

		String newQuery = uri;

		for(Map.Entry<String, String> entry : entrySet)
		{
			String paramStr = String.format("%s=%s", urlEncode(entry.getKey()), urlEncode(entry.getValue()));

			try
			{
				URI oldUri = new URI(newQuery);

				// paramStr is already encoded: appended as it is, not quoted a second time
				newQuery = newQuery + (oldUri.getRawQuery() != null ? "&" : "?") + paramStr;

			} catch(URISyntaxException e)
			{
				e.printStackTrace();
			}
		}
		return newQuery;
	}

	private String buildUserAgent()
	{
		if(userAgentCache == null)
		{
			userAgentCache = String.format(Locale.ENGLISH, "AnimeX/%s; %s", "1.1.9 GPV", System.getProperty("http.agent"));
		}
		return userAgentCache;
	}

	public static JsonRequest newRequest(Context context, int method, String url, JsonCallback callback)
	{
		return new JsonRequest(context, method, url, null, null, callback);
	}

	public static JsonRequest newRequestWithParams(Context context, int method, String url, HashMap<String, String> queryParams, HashMap<String, String> bodyParams, JsonCallback callback)
	{
		return new JsonRequest(context, method, url, queryParams, bodyParams, callback);
	}

	/**
	 * Fixes the method to GET with no parameters; caching still follows shouldCache, which
	 * defaults to false.
	 */
	public static JsonRequest newCachedRequest(Context context, String url, JsonCallback callback)
	{
		return new JsonRequest(context, Request.Method.GET, url, null, null, callback);
	}

	/**
	 * Built fresh on each getHeaders call, so the uid header reflects the sign-in state at the
	 * moment Volley asks for headers. AUTH2 carries the Base64-decoded text of a config constant.
	 */
	private HashMap<String, String> defaultHeaders()
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("AUTH", ApiConfig.queryParams);
		headers.put("AUTH2", new String(Base64.decode(ApiConfig.encodedConstant, Base64.DEFAULT)));
		headers.put("version_name", "1.1.9 GPV");
		headers.put("version_code", String.valueOf(51));
		headers.put("package_name", "com.example.animex.android.gp2");
		headers.put("User-Agent", buildUserAgent());

		AuthSession userInfo = new AuthSession();
		if(userInfo.isSignedIn() && userInfo.getUid() != null)
			headers.put("uid", userInfo.getUid());

		return headers;
	}

	private void onJsonSuccess(JSONObject jsonObject)
	{
		inProgress = false;
		if(callback == null)
			return;

		// optBoolean yields false when the key is missing, so only an explicit true, or the text
		// "true", counts as an API error.
		if(jsonObject.optBoolean("error"))
		{
			callback.onApiError(jsonObject, jsonObject.optString("message"));

			logDebug("API Error!");
		}
		else
		{
			callback.onSuccess(jsonObject);
		}
	}

	private void onVolleyError(VolleyError error)
	{
		inProgress = false;
		if(callback == null)
			return;
		// The failure message comes from ErrorMessages.wrap, while the original VolleyError is
		// kept as the cause.
		callback.onFailure(new Exception(ErrorMessages.wrap(error).getMessage(), error));
	}

	/**
	 * POST path: the body arrives as text and is parsed here; text that is not a JSON object goes
	 * to onFailure rather than onApiError.
	 */
	private void onJsonString(String response)
	{
		inProgress = false;

		if(callback == null)
			return;

		try
		{
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject.optBoolean("error"))
			{
				callback.onApiError(jsonObject, jsonObject.optString("message"));
			}
			else
			{
				callback.onSuccess(jsonObject);
			}
		} catch(JSONException e)
		{
			e.printStackTrace();
			callback.onFailure(new Exception("JSON Error!", e));
		}
	}

	private void onPostError(VolleyError error)
	{
		error.printStackTrace();
		inProgress = false;
		if(callback == null)
			return;
		callback.onFailure(new Exception(ErrorMessages.wrap(error).getMessage(), error));
	}

	private void logDebug(Object post)
	{
		// Debug output is disabled.
	}

	/**
	 * Produces form encoding, so a space becomes "+"; UTF-8 is a required charset in Java, so the
	 * catch only converts a checked exception.
	 */
	public static String urlEncode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	public JsonRequest putBodyParam(String key, Object value)
	{
		if(bodyParams == null)
			bodyParams = new HashMap<>();

		bodyParams.put(key, String.valueOf(value));
		return this;
	}

	public JsonRequest putQueryParam(String key, Object value)
	{
		if(queryParams == null)
			queryParams = new HashMap<>();

		queryParams.put(key, String.valueOf(value));
		return this;
	}


	/**
	 * Only a request still in progress is cancelled. The JsonObjectRequest is checked before the
	 * POST one, and the log line is skipped when nothing was cancelled.
	 */
	public void cancel()
	{
		if(volleyRequest != null && inProgress)
		{
			volleyRequest.cancel();
		}
		else if(postRequest != null && inProgress)
			postRequest.cancel();
		else
			return;
		Log.d("JsonRequest", "Request canceled!");
	}

	public void send()
	{
		inProgress = true;
		if(queryParams != null)
			url = appendParams(url, queryParams);

		if(method != Request.Method.POST)
		{

			logDebug("Create new request");
			logDebug(url);

			// bodyParams become a flat JSON object of string values; with no body params, null is
			// passed and no body is sent.
			volleyRequest = new JsonObjectRequest(method, url, (bodyParams != null) ? new JSONObject(bodyParams) : null,
					jsonObject -> onJsonSuccess(jsonObject)
					, error -> onVolleyError(error)
			)
			{
				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
				{
					// With shouldCache, the entry uses fixed times rather than values from the
					// response headers: now + 180,000 ms (3 min) goes into softTtl and now + 300,000 ms
					// (5 min) into ttl.
					if(shouldCache)
					{
						try
						{
							// Starting from the entry parsed from the headers keeps fields such as
							// the ETag; the TTLs are then overwritten.
							Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
							// When parseCacheHeaders returns null, a new entry is built so the fixed times are
							// still set.
							if(entry == null)
							{
								entry = new Cache.Entry();
							}
							long now = System.currentTimeMillis();
							final long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes cache will be hit, but also refreshed on background
							final long cacheExpired = 5 * 60 * 1000; // in 5 minutes cache will be expired
							entry.data = response.data;
							entry.softTtl = now + cacheHitButRefreshed;
							entry.ttl = now + cacheExpired;
							String headerValue;
							headerValue = response.headers.get("Date");
							if(headerValue != null)
							{
								entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
							}
							headerValue = response.headers.get("Last-Modified");
							if(headerValue != null)
							{
								entry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
							}
							entry.responseHeaders = response.headers;

							String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
							return Response.success(
									new JSONObject(jsonString),
									entry
							);
						} catch(UnsupportedEncodingException | JSONException e)
						{
							// Encoding or parse errors are returned through Response.error instead of being
							// thrown.
							return Response.error(new ParseError(e));
						}
					}
					else
					{
						return super.parseNetworkResponse(response);
					}
				}

				@Override
				public Map<String, String> getHeaders()
				{
					HashMap<String, String> headers = defaultHeaders();
					headers.put("Content-Type", "application/json");
					return headers;
				}
			};
			volleyRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			// Only GET sets the cache flag explicitly; other non-POST methods keep Volley's own
			// default.
			if(method == Request.Method.GET)
				volleyRequest.setShouldCache(shouldCache);

			RequestQueueManager manager = RequestQueueManager.getInstance(context);
			// Unless skipCache is set, a cached request first marks any stored entry fully
			// expired, so the network is hit and the reply refreshes the cache; skipCache lets a
			// stored entry be served.
			if(!skipCache && shouldCache)
			{
				logDebug("Clear cache");
				manager.getRequestQueue().getCache().invalidate(volleyRequest.getCacheKey(), true);
			}

			logDebug("Data-Cached:" + volleyRequest.shouldCache());
			manager.add(volleyRequest);

		}
		else
		{
			if(shouldCache || skipCache)
			{
				Log.e("JsonRequest", "Cache cannot used for POST request!");
			}

			postRequest = new StringRequest(method, url,
					json -> onJsonString(json)
					, error -> onPostError(error)
			)
			{
				@Override
				public Map<String, String> getHeaders()
				{
					return defaultHeaders();
				}

				@Override
				protected Map<String, String> getParams()
				{
					// Volley form-encodes this map as the body; a null map means no body.
					return bodyParams;
				}

			};

			postRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			RequestQueueManager.getInstance(context).add(postRequest);

		}


	}

	public JsonRequest setShouldCache(boolean shouldCache)
	{
		this.shouldCache = shouldCache;
		return this;
	}

	public JsonRequest setTimeoutMs(int timeoutMs)
	{
		this.timeoutMs = timeoutMs;
		return this;
	}

	public JsonRequest setUrl(String url)
	{
		this.url = url;
		return this;
	}

	public JsonRequest setSkipCache(boolean skipCache)
	{
		this.skipCache = skipCache;
		return this;
	}

	/**
	 * Subclasses must implement onSuccess; onApiError and onFailure by default pass their message
	 * to onMessage, which does nothing unless overridden.
	 */
	public static abstract class JsonCallback
	{
		public abstract void onSuccess(JSONObject response);

		public void onApiError(JSONObject response, String message)
		{
			onMessage(message);
		}

		public void onMessage(String message)
		{

		}

		public void onFailure(Exception e)
		{
			onMessage(e.getMessage());
		}
	}
}
