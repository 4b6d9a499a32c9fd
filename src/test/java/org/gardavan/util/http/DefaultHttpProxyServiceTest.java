/*
 * Checks lookup by protocol, lookup by field values and removal of failed proxies over three
 * proxies. JUnit builds a new instance, and so a new service, for each test, so removals in one
 * test do not reach another.
 */
package org.gardavan.util.http;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DefaultHttpProxyServiceTest
{
	private final HttpProxy first = new HttpProxy("p1.test", 8080, "http");

	private final HttpProxy second = new HttpProxy("p2.test", 8080, "HTTP",
			"u", "p");

	private final HttpProxy socks = new HttpProxy("p3.test", 1080,
			HttpClientHelper.SOCKET_PROTOCOL);

	private final HttpProxyService service = new DefaultHttpProxyService(
			Arrays.asList(first, second, socks));

	@Test
	public void getsTheFirstProxyOfAType()
	{
		// Matching ignores case, so "HTTP" finds first, whose protocol is http, before second.
		assertSame(first, service.getProxiesByCondition("HTTP"));
		assertSame(socks, service.getProxiesByCondition("Sockets"));
		assertNull(service.getProxiesByCondition("socks4"));
	}

	@Test
	public void getsTheFirstProxyWhoseFieldsEqualTheParameters()
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Values are compared as strings, so Integer 8080 matches; first has port 8080 too but not
		// user name u.
		parameters.put("port", 8080);
		parameters.put("userName", "u");
		assertSame(second, service.getProxiesByParameters(parameters));
		parameters.put("port", "1080");
		assertNull(service.getProxiesByParameters(parameters));
		parameters.clear();
		parameters.put("host", "p1.test");
		assertNull(service.getProxiesByParameters(parameters));
	}

	@Test
	public void aProxyThatDoesNotWorkIsNotHandedOutAgain()
	{
		// The test expects a separately built proxy with the same fields to remove first.
		service.notWorking(new HttpProxy("p1.test", 8080, "http"));
		assertSame(second, service.getProxiesByCondition("http"));
		service.notWorking(second);
		assertNull(service.getProxiesByCondition("http"));
	}
}
