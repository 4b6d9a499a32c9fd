/*
 * Listens for TCP connections and gives each accepted socket its own thread running a
 * TelnetTerminal, all sharing one charset and one command listener. start binds the ServerSocket
 * with a backlog of 50 and runs the accept loop on a thread named after the port. stop closes that
 * socket, which makes the blocked accept throw and ends the loop. stop needs start to have run
 * first, since it uses the socket that start creates.
 */
package org.gardavan.net.telnet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telnet服务，每个连接在自己的线程上通过TelnetTerminal调用命令监听器
 * 
 */
public class TelnetServer
{
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	protected InetAddress bindAddress;

	protected int port;

	protected Charset encoding;

	protected OnCommandLineListener listener;

	protected ServerSocket serverSocket;

	/**
	 * 构造函数，监听所有地址
	 * 
	 * @param port
	 *            端口
	 * @param encoding
	 *            字符集
	 * @param listener
	 *            命令监听器
	 */
	public TelnetServer(int port, Charset encoding,
			OnCommandLineListener listener)
	{
		this(null, port, encoding, listener);
	}

	/**
	 * 构造函数
	 * 
	 * @param bindAddress
	 *            监听地址，null为所有地址
	 * @param port
	 *            端口
	 * @param encoding
	 *            字符集
	 * @param listener
	 *            命令监听器
	 */
	public TelnetServer(InetAddress bindAddress, int port, Charset encoding,
			OnCommandLineListener listener)
	{
		this.bindAddress = bindAddress;
		this.port = port;
		this.encoding = encoding;
		this.listener = listener;
	}

	/**
	 * 绑定端口，在新线程上接受连接
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException
	{
		// With a null bindAddress the server listens on all local addresses.
		serverSocket = new ServerSocket(port, 50, bindAddress);
		new Thread(this::accept, "telnet-" + port).start();
	}

	/**
	 * 停止接受连接
	 * 
	 * @throws IOException
	 */
	public void stop() throws IOException
	{
		serverSocket.close();
	}

	protected void accept()
	{
		// Closing the socket is the only way out of the loop; an accept error on an open socket is
		// logged and the loop keeps going.
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				new Thread(new TelnetTerminal(socket, encoding, listener))
						.start();
			}
			catch (IOException e)
			{
				// After stop, accept fails because the socket was closed, so that expected error
				// is not logged.
				if (!serverSocket.isClosed())
				{
					logger.warn("接受连接出错", e);
				}
			}
		}
	}
}
