package org.gardavan.util.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds the connection manager and socket factories of HttpClientHelper's clients. Both
 * factories open their sockets through the SOCKS proxy that HttpClientHelper.buildRequestConfig
 * puts into the context as "socks.address".
 * 
 */
public abstract class HttpClientConnectionManagerBuilder
{
	public static SSLConnectionSocketFactory buildSSLConnectionSocketFactory()
	{
		return new SSLConnectionSocketFactory(SSLContexts.createDefault(),
				SSLConnectionSocketFactory.getDefaultHostnameVerifier())
		{
			@Override
			public Socket createSocket(HttpContext context) throws IOException
			{
				return createSocksSocket(context);
			}
		};
	}

	public static PoolingHttpClientConnectionManager buildConnectionManager()
	{
		Registry<ConnectionSocketFactory> registry = RegistryBuilder
				.<ConnectionSocketFactory> create()
				.register("http", new PlainConnectionSocketFactory()
				{
					@Override
					public Socket createSocket(HttpContext context)
							throws IOException
					{
						return createSocksSocket(context);
					}
				}).register("https", buildSSLConnectionSocketFactory())
				.build();
		return new PoolingHttpClientConnectionManager(registry);
	}

	/**
	 * A socket through the SOCKS proxy when the context holds its address, a plain one otherwise.
	 */
	protected static Socket createSocksSocket(HttpContext context)
	{
		Object address = context.getAttribute("socks.address");
		if (address instanceof InetSocketAddress)
		{
			return new Socket(new Proxy(Proxy.Type.SOCKS,
					(InetSocketAddress) address));
		}
		return new Socket();
	}
}
