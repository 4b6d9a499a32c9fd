package org.gardavan.util.http;

import java.util.Map;

/**
 * 代理获取服务类型
 * 
 */
public interface HttpProxyService
{
	/**
	 * 根据条件获取代理
	 * 
	 * @param type
	 *            代理类型
	 * @return 返回代理
	 */
	HttpProxy getProxiesByCondition(String type);

	/**
	 * 根据条件获取代理
	 * 
	 * @param parameters
	 *            参数值
	 * @return 返回代理
	 */
	HttpProxy getProxiesByParameters(Map<String, Object> parameters);

	/**
	 * 报告代理不可用
	 * 
	 * @param proxy
	 *            代理
	 */
	void notWorking(HttpProxy proxy);
}
