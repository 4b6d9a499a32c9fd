/*
 * Checks HttpResponseHelper on hand-built responses with no network. Repeated headers keep their
 * values in order, the file name comes from Content-Disposition before the URL, the response
 * stream is decompressed for gzip, deflate and br, and the content type splits into media type and
 * charset with defaults. Each test builds its response with BasicHttpResponse and attaches
 * entities directly.
 */
package org.gardavan.util.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.gardavan.base.lang.Pair;
import org.junit.Test;

public class HttpResponseHelperTest
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * "body body body body body", compressed once with the brotli command line tool.
	 */
	private static final byte[] BROTLI_BODY = { 0x1f, 0x17, 0x00, (byte) 0xf8,
			(byte) 0x8d, 0x54, (byte) 0xb5, (byte) 0xbf, 0x14, 0x23, 0x7b,
			0x2b, (byte) 0x90, (byte) 0xbc, 0x58, 0x27, 0x0a, (byte) 0xc8,
			0x05 };

	/**
	 * A bare 200 response with no headers or entity, built new for each use.
	 */
	private static HttpResponse response()
	{
		return new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
	}

	@Test
	public void repeatedHeadersKeepTheirOrder()
	{
		HttpResponse response = response();
		response.addHeader("Set-Cookie", "a=1");
		response.addHeader("Server", "test");
		response.addHeader("Set-Cookie", "b=2");
		// The Server header between the two Set-Cookie values checks that both lookups keep only
		// Set-Cookie values, in arrival order.
		assertEquals(Arrays.asList("a=1", "b=2"), HttpResponseHelper
				.convertHeaders(response).get("Set-Cookie"));
		assertEquals(Arrays.asList("a=1", "b=2"),
				HttpResponseHelper.getHeaderValue(response, "Set-Cookie"));
	}

	@Test
	public void fileNameComesFromTheHeaderThenTheUrl()
	{
		String url = "http://h/get?file=a%20b.txt&x=1";
		HttpResponse response = response();
		// Without Content-Disposition the name is taken from the URL's query and percent-decoded:
		// a%20b.txt becomes a b.txt.
		assertEquals("a b.txt", HttpResponseHelper.extractFileName(url, response));
		response.addHeader("Content-Disposition",
				"attachment; filename=\"r.txt\"");
		// Once the header is present, its quoted filename wins over the URL.
		assertEquals("r.txt", HttpResponseHelper.extractFileName(url, response));
	}

	@Test
	public void responseStreamIsDecoded() throws IOException
	{
		// Each encoding must decode back to this same text.
		byte[] text = "body body body body body".getBytes(UTF8);
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gzip))
		{
			out.write(text);
		}
		ByteArrayOutputStream deflate = new ByteArrayOutputStream();
		// DeflaterOutputStream writes zlib-wrapped data, which is the form the deflate content
		// coding names.
		try (OutputStream out = new DeflaterOutputStream(deflate))
		{
			out.write(text);
		}
		String[] encodings = { "gzip", "deflate", "br" };
		byte[][] bodies = { gzip.toByteArray(), deflate.toByteArray(),
				BROTLI_BODY };
		for (int i = 0; i < encodings.length; i++)
		{
			ByteArrayEntity entity = new ByteArrayEntity(bodies[i]);
			entity.setContentEncoding(encodings[i]);
			HttpResponse response = response();
			response.setEntity(entity);
			// The encoding name is the assertion message, so a failure shows which decoder broke.
			assertEquals(encodings[i], new String(HttpClientHelperTest
					.readAll(HttpResponseHelper.getResponseStream(response)),
					UTF8), "body body body body body");
		}
	}

	@Test
	public void contentTypeSplitsOffTheCharset()
	{
		HttpResponse response = response();
		StringEntity entity = new StringEntity("x", UTF8);
		// The charset is split off the parameter and returned as written, here GBK.
		entity.setContentType("text/html; charset=GBK");
		response.setEntity(entity);
		Pair<String, String> type = HttpResponseHelper.getContentType(response);
		assertEquals("text/html", type.getFirst());
		assertEquals("GBK", type.getSecond());

		entity.setContentType("application/json");
		type = HttpResponseHelper.getContentType(response);
		// Without a charset parameter the charset defaults to lower-case utf-8.
		assertEquals("application/json", type.getFirst());
		assertEquals("utf-8", type.getSecond());

		// With no content type at all, the media type defaults to application/octet-stream.
		entity.setContentType((String) null);
		type = HttpResponseHelper.getContentType(response);
		assertEquals("application/octet-stream", type.getFirst());
		assertEquals("utf-8", type.getSecond());
	}
}
