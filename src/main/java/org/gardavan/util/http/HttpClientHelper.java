/*
 * Builds Apache HttpClient clients, requests and per-request contexts. Every generateClient
 * overload delegates to the six-argument form, which fills an HttpClientBuilder with headers,
 * cookies, redirect and retry policy, and optionally a proxy fixed for the whole client.
 * buildHttpUriRequest fills a caller-supplied RequestBuilder with a query string from buildUri and
 * then with either form parameters or an entity. buildHttpClientContext instead carries a proxy,
 * cookies and timeouts per request, so one client can serve different proxies; a context affects
 * only the calls it is passed to.
 */
package org.gardavan.util.http;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.gardavan.base.exceptions.DydkRuntimeException;
import org.gardavan.util.url.UrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClientHelper
{
	/**
	 * This value is compared, ignoring case, with HttpProxy.getProtocol(). Only a proxy with
	 * exactly this protocol takes the socks.address path in buildRequestConfig; any other protocol
	 * becomes the scheme of an HttpHost proxy.
	 */
	public static final String SOCKET_PROTOCOL = "sockets";

	/**
	 * Gives a client with no connection manager, default headers, cookies or proxy, using the
	 * POST-keeping redirect strategy below.
	 */
	public static CloseableHttpClient generateClient()
	{
		return generateClient(null, null, null, null,
				new DefaultRedirectStrategy(), null);
	}

	public static CloseableHttpClient generateClient(
			HttpClientConnectionManager connectionManager)
	{
		return generateClient(connectionManager, null, null, null,
				new DefaultRedirectStrategy(), null);
	}

	public static CloseableHttpClient generateClient(
			HttpClientConnectionManager connectionManager,
			Map<String, String> headers)
	{
		return generateClient(connectionManager, null, headers, null,
				new DefaultRedirectStrategy(), null);
	}

	public static CloseableHttpClient generateClient(
			HttpClientConnectionManager connectionManager,
			Map<String, String> headers, RedirectStrategy redirectStrategy)
	{
		return generateClient(connectionManager, null, headers, null,
				redirectStrategy, null);
	}

	public static CloseableHttpClient generateClient(
			HttpClientConnectionManager connectionManager,
			Map<String, String> headers, RedirectStrategy redirectStrategy,
			HttpProxy httpProxy)
	{
		return generateClient(connectionManager, null, headers, null,
				redirectStrategy, httpProxy);
	}

	public static CloseableHttpClient generateClient(
			HttpClientConnectionManager connectionManager, String domain,
			Map<String, String> headers, Map<String, String> cookies,
			RedirectStrategy redirectStrategy, HttpProxy httpProxy)
	{
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		// HttpClientBuilder ignores its SSL socket factory once a connection manager is set, so
		// the factory from HttpClientConnectionManagerBuilder matters only when none is given.
		if (connectionManager != null)
		{
			httpClientBuilder.setConnectionManager(connectionManager);
		}
		else
		{
			httpClientBuilder
					.setSSLSocketFactory(HttpClientConnectionManagerBuilder
							.buildSSLConnectionSocketFactory());
		}
		if (headers != null && headers.isEmpty() == false)
		{
			httpClientBuilder.setDefaultHeaders(translate2Headers(headers));
		}
		httpClientBuilder.setRedirectStrategy(redirectStrategy);
		// Allows one retry, and the true flag permits resending a request that was already fully
		// sent, so a POST may reach the server twice.
		httpClientBuilder
				.setRetryHandler(new DefaultHttpRequestRetryHandler(1, true));

		// A cookie needs a domain to match requests, so both a non-empty domain and a non-empty
		// cookie map are required.
		if (domain != null && !domain.isEmpty() && cookies != null
				&& !cookies.isEmpty())
		{
			httpClientBuilder
					.setDefaultCookieStore(generateCookies(domain, cookies));
		}
		// Client-wide proxy: every request of this client goes through it. Credentials are
		// registered only when a user name is set, and they answer a proxy challenge rather than
		// being sent up front.
		if (httpProxy != null)
		{
			httpClientBuilder.setRoutePlanner(generateRoutePlaner(httpProxy));
			if (httpProxy.getUserName() != null)
			{
				httpClientBuilder
						.setDefaultCredentialsProvider(generateCredentialsProvider(httpProxy));
			}
		}
		return httpClientBuilder.build();
	}

	protected static CookieStore generateCookies(String domain,
			Map<String, String> cookies)
	{
		BasicCookieStore store = new BasicCookieStore();

		// Every cookie gets the same domain and no path or expiry.
		for (Map.Entry<String, String> cookieEntry : cookies.entrySet())
		{
			BasicClientCookie cookie = new BasicClientCookie(
					cookieEntry.getKey(), cookieEntry.getValue());
			cookie.setDomain(domain);
			store.addCookie(cookie);
		}
		return store;
	}

	protected static DefaultRoutePlanner generateRoutePlaner(
			HttpProxy httpProxy)
	{
		HttpHost proxy = new HttpHost(httpProxy.getAddress(),
				httpProxy.getPort(), httpProxy.getProtocol());
		return new DefaultProxyRoutePlanner(proxy);
	}

	protected static CredentialsProvider generateCredentialsProvider(
			HttpProxy httpProxy)
	{
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// The scope is limited to the proxy host and port, so these credentials are not offered
		// elsewhere.
		credsProvider.setCredentials(new AuthScope(httpProxy.getAddress(),
				httpProxy.getPort()), new UsernamePasswordCredentials(
				httpProxy.getUserName(), httpProxy.getPassword()));
		return credsProvider;
	}

	protected static List<Header> translate2Headers(
			Map<String, String> headerMap)
	{
		List<Header> headers = new LinkedList<Header>();
		for (Map.Entry<String, String> entry : headerMap.entrySet())
		{
			headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
		}
		return headers;
	}

	public static HttpEntity buildHttpEntity(String contentType, byte[] data)
	{
		ByteArrayEntity entity = new ByteArrayEntity(data);
		entity.setContentType(contentType);
		return entity;
	}

	public static HttpUriRequest buildHttpUriRequest(String uri,
			RequestBuilder requestBuilder, Map<String, String> params,
			Map<String, String> headers, Map<String, String> formParams,
			String encName) throws UnsupportedEncodingException
	{
		// Query parameters are appended as text first, so encodeUrl below sees the complete URI.
		if (params != null && params.size() > 0)
		{
			uri = buildUri(uri, params, encName);
		}
		try
		{
			// MalformedURLException is rethrown as the unchecked DydkRuntimeException, while
			// UnsupportedEncodingException from buildUri propagates as declared.
			requestBuilder.setUri(UrlUtils.encodeUrl(uri));
		}
		catch (MalformedURLException e)
		{
			throw new DydkRuntimeException(e);
		}

		if (headers != null && headers.size() > 0)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				requestBuilder.addHeader(entry.getKey(), entry.getValue());
			}
		}

		// RequestBuilder turns parameters into a URL-encoded form body for POST or PUT without an
		// entity, and into query parameters for other methods.
		if (formParams != null && formParams.size() > 0)
		{
			for (Map.Entry<String, String> entry : formParams.entrySet())
			{
				requestBuilder.addParameter(entry.getKey(), entry.getValue());
			}
		}
		return requestBuilder.build();
	}

	/**
	 * Like the form variant, but the body is a ready entity; a null entity leaves the builder's
	 * entity as it was.
	 */
	public static HttpUriRequest buildHttpUriRequest(String uri,
			RequestBuilder requestBuilder, Map<String, String> params,
			Map<String, String> headers, HttpEntity httpEntity, String encName)
			throws UnsupportedEncodingException
	{
		if (params != null && params.size() > 0)
		{
			uri = buildUri(uri, params, encName);
		}
		try
		{
			requestBuilder.setUri(UrlUtils.encodeUrl(uri));
		}
		catch (MalformedURLException e)
		{
			throw new DydkRuntimeException(e);
		}

		if (headers != null && headers.size() > 0)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				requestBuilder.addHeader(entry.getKey(), entry.getValue());
			}
		}

		if (httpEntity != null)
		{
			requestBuilder.setEntity(httpEntity);
		}

		return requestBuilder.build();
	}

	public static String buildUri(String uri, Map<String, String> params,
			String encName) throws UnsupportedEncodingException
	{
		StringBuilder sbud = new StringBuilder();
		sbud.append(uri);
		int i = 0;
		if (params.size() > 0)
		{
			if (uri.indexOf("?") > 0)
			{
				i = 1;
			}
			else
			{
				sbud.append("?");
			}
		}
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (i++ > 0)
			{
				sbud.append("&");
			}
			sbud.append(entry.getKey());
			sbud.append("=");
			sbud.append(URLEncoder.encode(entry.getValue(), encName));
		}
		return sbud.toString();
	}

	/**
	 * Lax redirects that keep a POST a POST, with its body, where the parent would switch to GET.
	 */
	public static class DefaultRedirectStrategy extends LaxRedirectStrategy
	{
		private Logger logger = LoggerFactory.getLogger(this.getClass());
		@Override
		public HttpUriRequest getRedirect(HttpRequest request,
				HttpResponse response, HttpContext context)
				throws ProtocolException
		{
			String method = request.getRequestLine().getMethod();
			if (method.equalsIgnoreCase("POST"))
			{
				// The same request is reused with the Location URI, so method, headers and entity
				// carry over. Content-Length is removed because the client's content interceptor
				// adds it again and rejects a request that already has one.
				final URI uri = getLocationURI(request, response, context);
				try
				{
					HttpRequestWrapper httpRequestWrapper = (HttpRequestWrapper) request;
					httpRequestWrapper.setURI(uri);
					httpRequestWrapper.removeHeaders("Content-Length");
					return httpRequestWrapper;
				}
				catch (Exception e)
				{
					logger.warn("强转为HttpRequestWrapper出错");
					// The fallback HttpPost has the new URI but none of the original body or
					// headers.
					return new HttpPost(uri);
				}
			}
			else
			{
				return super.getRedirect(request, response, context);
			}
		}

		@Override
		protected URI createLocationURI(String location)
				throws ProtocolException
		{
			// Each char is cut to its low byte and the bytes are read as UTF-8, repairing a
			// Location that was decoded byte by byte. Example: é arrives as bytes C3 A9, is read
			// as two chars U+00C3 U+00A9, and becomes é again. ASCII is unchanged; chars above
			// 0xFF lose their high bits.
			char[] chars = location.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < bytes.length; i++)
			{
				bytes[i] = (byte) chars[i];

			}
			location = new String(bytes, Charset.forName("UTF-8"));
			return super.createLocationURI(location);
		}

	}

	public static HttpClientContext buildHttpClientContext(
			HttpProxy httpProxy, String domain, Map<String, String> cookies,
			int connTimeout, int socketTimeout)
	{
		// Cookies are stored with the given domain whenever the map is non-empty, even if domain
		// is null.
		HttpClientContext httpClientContext = new HttpClientContext();
		if (cookies != null && !cookies.isEmpty())
		{
			httpClientContext
					.setCookieStore(generateCookies(domain, cookies));
		}
		buildRequestConfig(httpClientContext, httpProxy, connTimeout,
				socketTimeout);
		return httpClientContext;
	}

	protected static void buildRequestConfig(
			HttpClientContext httpClientContext, HttpProxy proxy,
			int connTimeout, int socketTimeout)
	{
		// Preemptive proxy auth is set up whenever a non-empty user name is given.
		if (proxy != null && proxy.getUserName() != null
				&& proxy.getUserName().length() > 0)
		{
			buildProxyAuth(httpClientContext, proxy);
		}
		httpClientContext.setRequestConfig(buildRequestConfig(proxy,
				connTimeout, socketTimeout));
		// getProtocol is never null here, since the HttpProxy constructor rejects an empty
		// protocol. For SOCKET_PROTOCOL the address travels only as this attribute, because the
		// RequestConfig above gets no proxy for it.
		if (proxy != null
				&& proxy.getProtocol().equalsIgnoreCase(SOCKET_PROTOCOL))
		{
			// 设置socks代理
			httpClientContext.setAttribute("socks.address",
					new InetSocketAddress(proxy.getAddress(), proxy.getPort()));
		}
	}

	/**
	 * Timeouts are in milliseconds, and zero means no limit. The "standard" cookie spec applies
	 * RFC 6265 cookie rules.
	 */
	protected static RequestConfig buildRequestConfig(HttpProxy proxy,
			int connTimeout, int socketTimeout)
	{
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

		// connTimeout bounds the wait for a pooled connection and the TCP connect, socketTimeout
		// the wait for data.
		requestConfigBuilder.setConnectionRequestTimeout(connTimeout)
				.setConnectTimeout(connTimeout).setSocketTimeout(socketTimeout)
				.setCookieSpec("standard");

		if (proxy != null
				&& !proxy.getProtocol().equalsIgnoreCase(SOCKET_PROTOCOL))
		{
			requestConfigBuilder
					.setProxy(new HttpHost(proxy.getAddress(),
							proxy.getPort(), proxy
									.getProtocol()));
		}

		return requestConfigBuilder.build();
	}

	/**
	 * Seeds the context's proxy auth state with Basic credentials, so the first request already
	 * sends Proxy-Authorization instead of waiting for a 407 challenge.
	 */
	protected static HttpClientContext buildProxyAuth(
			HttpClientContext httpClientContext, HttpProxy proxy)
	{
		AuthState authState = new AuthState();
		authState.update(new BasicScheme(ChallengeState.PROXY),
				new UsernamePasswordCredentials(proxy.getUserName(),
						proxy.getPassword()));
		httpClientContext.setAttribute(HttpClientContext.PROXY_AUTH_STATE,
				authState);
		return httpClientContext;
	}
}
