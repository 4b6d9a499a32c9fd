package org.gardavan.net.telnet;

import java.io.IOException;

/**
 * 命令监听器
 * 
 */
public interface OnCommandLineListener
{

	/**
	 * 命令行事件
	 * 
	 * @param terminal
	 *            终端
	 * @param commandLine
	 *            命令行数据
	 * @throws IOException
	 */
	void OnCommandLine(NetTerminal terminal, String commandLine)
			throws IOException;
}
