package org.gardavan.net.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;

/**
 * 网络终端接口
 * 
 */
public interface NetTerminal
{

	/**
	 * 读入整行字符串
	 * 
	 * @return
	 * @throws IOException
	 */
	String readLine() throws IOException;

	/**
	 * 输出信息 ,不换行
	 * 
	 * @param msg
	 * @throws IOException
	 */
	void write(String msg) throws IOException;

	/**
	 * 输出信息,并且换行
	 * 
	 * @param msg
	 * @throws IOException
	 */
	void writeLine(String msg) throws IOException;

	/**
	 * 刷新
	 * 
	 * @throws IOException
	 */
	void flush() throws IOException;

	/**
	 * 关闭
	 * 
	 * @throws IOException
	 */
	void close() throws IOException;

	/**
	 * 取得字节流
	 * 
	 * @return
	 */
	InputStream getInputStream();

	/**
	 * 取得字符集
	 * 
	 * @return
	 */
	Charset getEncoding();

	/**
	 * 设置命令提示符
	 * 
	 * @param prompt
	 */
	void setPrompt(String prompt);

	/**
	 * 是否回显
	 * 
	 * @return
	 */
	boolean isEcho();

	/**
	 * 设置回显标志
	 * 
	 * @param echo
	 */
	void setEcho(boolean echo);

	/**
	 * 是否日志模式
	 * 
	 * @return
	 */
	boolean isLogMode();

	/**
	 * 设置日志模式标志
	 * 
	 * @param log
	 */
	void setLogMode(boolean log);

	/**
	 * 取得会话key集
	 * 
	 * @return
	 */
	Set<String> getSessionKeys();

	/**
	 * 取得会话
	 * 
	 * @param key
	 * @return
	 */
	Object getSession(String key);

	/**
	 * 设置会话
	 * 
	 * @param key
	 * @param obj
	 */
	void setSession(String key, Object obj);
}
