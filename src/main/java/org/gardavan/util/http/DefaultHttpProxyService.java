/*
 * Hands out proxies from a list copied at construction, minus any reported as not working.
 * getProxiesByCondition returns the first proxy whose protocol matches ignoring case;
 * getProxiesByParameters returns the first whose fields all equal the given parameters. notWorking
 * removes every equal proxy, so neither lookup returns it again. Both lookups return null when
 * nothing matches.
 */
package org.gardavan.util.http;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 代理获取服务：从给定的代理中获取，可在线程间共享
 * 
 */
public class DefaultHttpProxyService implements HttpProxyService
{
	/**
	 * 可用代理
	 */
	protected List<HttpProxy> proxies;

	/**
	 * 构造函数
	 * 
	 * @param proxies
	 *            提供的代理
	 */
	public DefaultHttpProxyService(Collection<HttpProxy> proxies)
	{
		// A copy-on-write list lets lookups iterate while another thread removes a proxy.
		this.proxies = new CopyOnWriteArrayList<HttpProxy>(proxies);
	}

	@Override
	public HttpProxy getProxiesByCondition(String type)
	{
		for (HttpProxy proxy : proxies)
		{
			if (proxy.getProtocol().equalsIgnoreCase(type))
			{
				return proxy;
			}
		}
		return null;
	}

	@Override
	public HttpProxy getProxiesByParameters(Map<String, Object> parameters)
	{
		for (HttpProxy proxy : proxies)
		{
			// An empty parameter map matches the first proxy in the list.
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("address", proxy.getAddress());
			fields.put("port", proxy.getPort());
			fields.put("protocol", proxy.getProtocol());
			fields.put("userName", proxy.getUserName());
			fields.put("password", proxy.getPassword());
			boolean matches = true;
			// 按字符串比较，端口写作8080或"8080"都可；不认识的参数名不匹配任何代理
			for (Map.Entry<String, Object> entry : parameters.entrySet())
			{
				if (!fields.containsKey(entry.getKey())
						|| !Objects.equals(
								Objects.toString(entry.getValue(), null),
								Objects.toString(fields.get(entry.getKey()),
										null)))
				{
					matches = false;
					break;
				}
			}
			if (matches)
			{
				return proxy;
			}
		}
		return null;
	}

	@Override
	public void notWorking(HttpProxy proxy)
	{
		proxies.removeIf(proxy::equals);
	}
}
