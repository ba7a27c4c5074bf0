package app.net.json;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import c.a.a.m;
import c.a.a.p;
import c.a.a.u;
import c.a.a.x.g_2;
import c.a.a.x.k;
import c.a.a.x.o;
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

/**
 * One-shot JSON request: build it with a factory and chained setters, then call send(). A response
 * whose "error" field is true goes to onApiError instead of onSuccess.
 */
public class JsonRequest
{

	//Request info
	private String url;
	/**
	 * Null until passed in or first put; the put methods create the map lazily.
	 */
	private HashMap<String, String> queryParams;
	private HashMap<String, String> bodyParams;
	private final int method;

	//callback
	private final JsonCallback callback;
	private final Context context;

	private o postRequest;
	private k volleyRequest;

	//Params
	private boolean shouldCache = false;
	private boolean skipCache = false;
	/**
	 * True from send() until a success or error handler runs; cancel() acts only while it is true.
	 */
	private boolean inProgress;

	/**
	 * Default 5,000 ms, passed to the request in send().
	 */
	private int timeoutMs = 5_000;

	/**
	 * Shared by all instances and built once, on the first call.
	 */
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

				String query;
				if(oldUri.getQuery() != null)
					query = oldUri.getQuery() + "&" + paramStr;
				else
					query = paramStr;

				URI newUri = new URI(
						oldUri.getScheme(), oldUri.getAuthority(),
						oldUri.getPath(), query, oldUri.getFragment()
				);

				newQuery = newUri.toString();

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
			// Uses the same version literal as the version_name header, so change both together. A
			// missing http.agent property becomes "null".
			userAgentCache = String.format(Locale.ENGLISH, "AnimeX/%s; %s", "1.1.9 GPV", System.getProperty("http.agent"));
		}
		return userAgentCache;
	}

	public static JsonRequest newGetRequest(Context context, int method, String url, JsonCallback callback)
	{
		return new JsonRequest(context, method, url, null, null, callback);
	}

	public static JsonRequest newRequestWithParams(Context context, int method, String url, HashMap<String, String> queryParams, HashMap<String, String> bodyParams, JsonCallback callback)
	{
		return new JsonRequest(context, method, url, queryParams, bodyParams, callback);
	}

	public static JsonRequest newCachedRequest(Context context, String url, JsonCallback callback)
	{
		return new JsonRequest(context, 0, url, null, null, callback);
	}

	/**
	 * Returns a new map on each call, so the GET path can add Content-Type without affecting other
	 * requests.
	 */
	private HashMap<String, String> defaultHeaders()
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("AUTH", ApiConfig.signedQuery);
		headers.put("AUTH2", new String(Base64.decode(ApiConfig.signatureTemplate, Base64.DEFAULT)));
		headers.put("version_name", "1.1.9 GPV");
		headers.put("version_code", String.valueOf(51));
		headers.put("package_name", "com.example.animex.android.gp2");
		headers.put("User-Agent", buildUserAgent());

		// The uid header is sent only when the user is signed in and has a non-null uid.
		AuthSession userInfo = new AuthSession();
		if(userInfo.isSignedIn() && userInfo.getUid() != null)
			headers.put("uid", userInfo.getUid());

		return headers;
	}

	/**
	 * Handles non-POST responses, which arrive already parsed. inProgress is cleared before the
	 * callback check so cancel() stops acting even when there is no callback.
	 */
	private void onJsonSuccess(JSONObject jsonObject)
	{
		inProgress = false;
		if(callback == null)
			return;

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

	private void onVolleyError(u error)
	{
		inProgress = false;
		if(callback == null)
			return;
		callback.onFailure(new Exception(ErrorMessages.wrap(error).getMessage(), error));
	}

	/**
	 * POST responses arrive as a string. A body that is not a JSON object goes to onFailure with
	 * "JSON Error!".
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

	private void onPostError(u error)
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

	/**
	 * Values are stored via String.valueOf, so a null value becomes "null".
	 */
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
	 * Cancels whichever request send() created, and only while it is in progress; the log line is
	 * written only when something was cancelled.
	 */
	public void cancel()
	{
		if(volleyRequest != null && inProgress)
		{
			volleyRequest.f();
		}
		else if(postRequest != null && inProgress)
			postRequest.f();
		else
			return;
		Log.d("JsonRequest", "Request canceled!");
	}

	/**
	 * Rewrites url in place with queryParams appended, so calling send() again appends them a
	 * second time.
	 */
	public void send()
	{
		inProgress = true;
		if(queryParams != null)
			url = appendParams(url, queryParams);

		// method 1 is POST
		if(method != 1)
		{

			logDebug("Create new request");
			logDebug(url);

			// Body params are sent as a JSON object; with none set, the body is null.
			volleyRequest = new k(method, url, (bodyParams != null) ? new JSONObject(bodyParams) : null,
					jsonObject -> onJsonSuccess(jsonObject)
					, error -> onVolleyError(error)
			)
			{
				@Override
				protected p<JSONObject> J(c.a.a.k response)
				{
					// With shouldCache, the entry uses fixed times rather than values from the
					// response headers: now + 180,000 ms (3 min) goes into f and now + 300,000 ms
					// (5 min) into e.
					if(shouldCache)
					{
						try
						{
							c.a.a.b_2.a_2 entry = g_2.e(response);
							// When g_2.e returns null, a new entry is built so the fixed times are
							// still set.
							if(entry == null)
							{
								entry = new c.a.a.b_2.a_2();
							}
							long now = System.currentTimeMillis();
							final long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes cache will be hit, but also refreshed on background
							final long cacheExpired = 5 * 60 * 1000; // in 5 minutes cache will be expired
							entry.a = response.b;
							entry.f = now + cacheHitButRefreshed;
							entry.e = now + cacheExpired;
							String headerValue;
							headerValue = response.c.get("Date");
							if(headerValue != null)
							{
								entry.c = g_2.h(headerValue);
							}
							headerValue = response.c.get("Last-Modified");
							if(headerValue != null)
							{
								entry.d = g_2.h(headerValue);
							}
							entry.g = response.c;

							String jsonString = new String(response.b, g_2.f(response.c));
							return p.c(
									new JSONObject(jsonString),
									entry
							);
						} catch(UnsupportedEncodingException | JSONException e)
						{
							// Encoding or parse errors are returned through p.a instead of being
							// thrown.
							return p.a(new m(e));
						}
					}
					else
					{
						return super.J(response);
					}
				}

				@Override
				public Map<String, String> q()
				{
					HashMap<String, String> headers = defaultHeaders();
					headers.put("Content-Type", "application/json");
					return headers;
				}
			};
			volleyRequest.O(new c.a.a.e_2(timeoutMs, 1, 1.0F));

			// method 0 is GET
			if(method == 0)
				volleyRequest.Q(shouldCache);

			RequestQueueManager manager = RequestQueueManager.getInstance(context);
			// setSkipCache(true) skips this step; otherwise a cached request clears its key's
			// entry before it is queued.
			if(!skipCache && shouldCache)
			{
				logDebug("Clear cache");
				manager.getRequestQueue().d().d(volleyRequest.p(), true);
			}

			logDebug("Data-Cached:" + volleyRequest.R());
			manager.add(volleyRequest);

		}
		else
		{
			// POST ignores both cache flags and only logs that they were set.
			if(shouldCache || skipCache)
			{
				Log.e("JsonRequest", "Cache cannot used for POST request!");
			}

			postRequest = new o(method, url,
					json -> onJsonString(json)
					, error -> onPostError(error)
			)
			{
				@Override
				public Map<String, String> q()
				{
					return defaultHeaders();
				}

				// Returns bodyParams, which may be null when no body params were set.
				@Override
				protected Map<String, String> s()
				{
					return bodyParams;
				}

			};

			postRequest.O(new c.a.a.e_2(timeoutMs, 1, 1.0F));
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
	 * Only onSuccess is required. onApiError and onFailure pass just the message to onMessage,
	 * which does nothing unless overridden.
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
