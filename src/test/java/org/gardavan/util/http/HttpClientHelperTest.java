/*
 * Exercises HttpClientHelper against an in-process JDK HttpServer on a free loopback port that
 * records the method, URI, headers and body of the last request. Paths /post and /utf8 answer 302
 * to another path and every other path answers 200 with the body ok, so a followed redirect shows
 * up in the recorded request. A fresh server starts before and stops after each test. Two tests
 * use raw ServerSockets instead: one never answers, and one plays a SOCKS proxy that reads a
 * single byte.
 */
package org.gardavan.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class HttpClientHelperTest
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private HttpServer server;

	private String base;

	/**
	 * What the server received last.
	 */
	private volatile String method, uri, body;

	/**
	 * Written on the server's thread and read on the test thread, hence volatile; each request
	 * replaces all four values.
	 */
	private volatile Headers headers;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			uri = exchange.getRequestURI().toString();
			headers = exchange.getRequestHeaders();
			// The body is read before answering, so form and JSON bodies are recorded for the
			// assertions.
			body = new String(readAll(exchange.getRequestBody()), UTF8);
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/post") || path.equals("/utf8"))
			{
				// Header values go out one byte a char: this sends the UTF-8 bytes of /新.
				String location = path.equals("/post") ? "/target"
						: new String("/新".getBytes(UTF8), "ISO-8859-1");
				exchange.getResponseHeaders().set("Location", location);
				// A length of -1 sends the redirect with no body.
				exchange.sendResponseHeaders(302, -1);
			}
			else
			{
				// The declared length of 2 matches the two bytes written next.
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("ok".getBytes(UTF8));
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Also used by HttpResponseHelperTest; copies in 4096-byte chunks until read returns -1 and
	 * leaves the stream open.
	 */
	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int send(CloseableHttpClient client,
			HttpUriRequest request, HttpContext context) throws IOException
	{
		// The entity is consumed and the response closed here, so callers get only the status
		// code.
		try (CloseableHttpResponse response = client.execute(request, context))
		{
			EntityUtils.consume(response.getEntity());
			return response.getStatusLine().getStatusCode();
		}
	}

	private static HttpUriRequest get(String url) throws IOException
	{
		// A GET with no parameters, headers or body, encoded as UTF-8.
		return HttpClientHelper.buildHttpUriRequest(url, RequestBuilder.get(),
				null, null, (Map<String, String>) null, "UTF-8");
	}

	@Test
	public void clientSendsDefaultHeadersAndCookies() throws IOException
	{
		// A client with default header X-Test=1 and cookie sid=abc, both of which the server must
		// see on a plain GET.
		CloseableHttpClient client = HttpClientHelper.generateClient(null,
				"127.0.0.1", Collections.singletonMap("X-Test", "1"),
				Collections.singletonMap("sid", "abc"),
				new HttpClientHelper.DefaultRedirectStrategy(), null);
		assertEquals(200, send(client, get(base + "/"), null));
		assertEquals("1", headers.getFirst("X-Test"));
		assertEquals("sid=abc", headers.getFirst("Cookie"));
	}

	@Test
	public void requestsArriveEncodedOnceWithTheirBodies() throws IOException
	{
		CloseableHttpClient client = HttpClientHelper.generateClient();
		send(client, HttpClientHelper.buildHttpUriRequest(base + "/路径",
				RequestBuilder.get(), Collections.singletonMap("q", "中 文"),
				null, (Map<String, String>) null, "UTF-8"), null);
		// The non-ASCII path is percent-encoded as UTF-8 and the query space becomes +, each
		// encoded exactly once.
		assertEquals("/%E8%B7%AF%E5%BE%84?q=%E4%B8%AD+%E6%96%87", uri);

		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("a", "1");
		form.put("b", "x y");
		send(client, HttpClientHelper.buildHttpUriRequest(base + "/form",
				RequestBuilder.post(), null, null, form, "UTF-8"), null);
		assertEquals("POST", method);
		assertTrue(headers.getFirst("Content-Type").startsWith(
				"application/x-www-form-urlencoded"));
		// Fields arrive in the LinkedHashMap's order, and the space in x y becomes +.
		assertEquals("a=1&b=x+y", body);

		// The raw entity's content type is sent as given, and the extra header X-Id arrives with
		// it.
		send(client, HttpClientHelper.buildHttpUriRequest(base + "/json",
				RequestBuilder.put(), null,
				Collections.singletonMap("X-Id", "7"),
				HttpClientHelper.buildHttpEntity("application/json",
						"{\"k\":\"值\"}".getBytes(UTF8)), "UTF-8"), null);
		assertEquals("PUT", method);
		assertEquals("7", headers.getFirst("X-Id"));
		assertEquals("application/json", headers.getFirst("Content-Type"));
		assertEquals("{\"k\":\"值\"}", body);
	}

	@Test
	public void redirectKeepsPostAndDecodesUtf8Location() throws IOException
	{
		CloseableHttpClient client = HttpClientHelper.generateClient();
		// The 302 from /post is followed with POST and the same form body to /target, which
		// answers 200.
		assertEquals(200, send(client, HttpClientHelper.buildHttpUriRequest(
				base + "/post", RequestBuilder.post(), null, null,
				Collections.singletonMap("a", "1"), "UTF-8"), null));
		assertEquals("POST", method);
		assertEquals("/target", uri);
		assertEquals("a=1", body);

		assertEquals(200, send(client, get(base + "/utf8"), null));
		// The Location bytes are read as UTF-8 and percent-encoded again, so the server sees the
		// encoded path.
		assertEquals("/%E6%96%B0", uri);
	}

	@Test
	public void contextSendsProxyAuthAndCookiesThroughTheProxy()
			throws IOException
	{
		// The test server itself acts as HTTP proxy; example.test is never resolved because the
		// request goes to the proxy.
		HttpProxy proxy = new HttpProxy("127.0.0.1", server.getAddress()
				.getPort(), "http", "u", "p");
		HttpContext context = HttpClientHelper.buildHttpClientContext(proxy,
				"example.test", Collections.singletonMap("sid", "abc"), 2000,
				2000);
		assertEquals(200, send(HttpClientHelper.generateClient(),
				get("http://example.test/x"), context));
		// A request through an HTTP proxy carries the absolute URI, which shows it went through
		// the proxy.
		assertEquals("http://example.test/x", uri);
		// The server never asks for proxy credentials, so the Basic header must be sent with the
		// first request.
		assertEquals("Basic dTpw", headers.getFirst("Proxy-Authorization"));
		assertEquals("sid=abc", headers.getFirst("Cookie"));
	}

	@Test(timeout = 10000)
	public void contextSocketTimeoutEndsASilentRequest() throws IOException
	{
		try (ServerSocket silent = new ServerSocket(0, 1,
				InetAddress.getLoopbackAddress()))
		{
			// Connecting succeeds through the backlog although accept is never called, so only a
			// read timeout can end the request, well inside the 10 s test limit.
			HttpContext context = HttpClientHelper.buildHttpClientContext(
					null, null, null, 2000, 300);
			send(HttpClientHelper.generateClient(), get("http://127.0.0.1:"
					+ silent.getLocalPort() + "/"), context);
			fail("no timeout");
		}
		catch (SocketTimeoutException e)
		{
			// expected
		}
	}

	@Test(timeout = 10000)
	public void socksProxyGetsTheConnection() throws Exception
	{
		AtomicInteger version = new AtomicInteger(-1);
		// A one-shot fake SOCKS proxy: it records the first byte of the connection, then hangs up.
		ServerSocket socks = new ServerSocket(0, 1,
				InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket socket = socks.accept())
			{
				version.set(socket.getInputStream().read());
				socks.close();
			}
			catch (IOException e)
			{
				// the test fails on the version
			}
		});
		thread.start();
		HttpContext context = HttpClientHelper.buildHttpClientContext(
				new HttpProxy("127.0.0.1", socks.getLocalPort(),
						HttpClientHelper.SOCKET_PROTOCOL), null, null, 2000,
				2000);
		try
		{
			// The connection manager from HttpClientConnectionManagerBuilder opens its sockets
			// through the SOCKS address that the context carries.
			send(HttpClientHelper
					.generateClient(HttpClientConnectionManagerBuilder
							.buildConnectionManager()), get(base + "/"),
					context);
		}
		catch (IOException e)
		{
			// the fake proxy hangs up after the first byte
		}
		// join waits until the fake proxy has recorded the byte.
		thread.join();
		// 5 is the protocol version byte a SOCKS5 client sends first.
		assertEquals(5, version.get());
	}
}
