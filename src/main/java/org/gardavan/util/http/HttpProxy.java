package org.gardavan.util.http;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * 代理信息类
 * 
 */
public class HttpProxy
{
	/**
	 * 代理地址
	 */
	protected String address;

	/**
	 * 代理端口
	 */
	protected int port;

	/**
	 * 代理类型（http，https,socks4,socks5）
	 */
	protected String protocol;

	/**
	 * 用户
	 */
	protected String userName;

	/**
	 * 密码
	 */
	protected String password;

	/**
	 * 构造函数
	 * 
	 * @param address
	 *            代理地址
	 * @param port
	 *            代理端口
	 * @param protocol
	 *            代理协议（http，https,socks4)
	 */
	public HttpProxy(String address, int port, String protocol)
	{
		// 验证地址
		Validate.notEmpty(address, "address is empty!");

		// 验证协议
		Validate.notEmpty(protocol, "protocol is empty!");

		// Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
		// empty, so address and protocol are never null from here on. Port is not checked.
		this.address = address;
		this.port = port;
		this.protocol = protocol;
	}

	/**
	 * 构造函数
	 * 
	 * @param host
	 *            代理地址
	 * @param port
	 *            代理端口
	 * @param protocol
	 *            代理协议（http，https,socks4)
	 * @param userName
	 *            用户
	 * @param password
	 *            密码
	 */
	public HttpProxy(String host, int port, String protocol, String userName,
			String password)
	{
		// User name and password may stay null.
		this(host, port, protocol);
		this.userName = userName;
		this.password = password;
	}

	/**
	 * 获得代理地址
	 * 
	 * @return 地址
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * 获得代理端口
	 * 
	 * @return 端口
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * 获得代理协议类型
	 * 
	 * @return 协议类型（http、https、socks4）
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * 获得用户名
	 * 
	 * @return 用户名
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * 获得密码
	 * 
	 * @return 密码
	 */
	public String getPassword()
	{
		return password;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Address and protocol compare case-sensitively; user name and password compare
		// null-safely.
		if (o == null || getClass() != o.getClass())
			return false;

		HttpProxy proxy = (HttpProxy) o;

		if (port != proxy.port)
			return false;
		if (!address.equals(proxy.address))
			return false;
		if (!protocol.equals(proxy.protocol))
			return false;
		if (!StringUtils.equals(userName, proxy.userName))
			return false;
		return StringUtils.equals(password, proxy.password);
	}

	@Override
	public int hashCode()
	{
		// Summing the fields keeps equal proxies equal in hash; null credentials add nothing.
		int hashcode = port;
		hashcode += address.hashCode();
		hashcode += protocol.hashCode();
		if (userName != null)
		{
			hashcode += userName.hashCode();
		}
		if (password != null)
		{
			hashcode += password.hashCode();
		}
		return hashcode;
	}

	@Override
	public String toString()
	{
		// The result includes the password as given.
		return String
				.format("Proxy{address='%s', port=%d, protocol='%s', username='%s', password='%s'}'",
						address, port, protocol, userName, password);
	}
}
