package org.gardavan.net.telnet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TelnetServerTest
{
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private static TelnetServer server;

	private static int port;

	@BeforeClass
	public static void startServer() throws IOException
	{
		try (ServerSocket probe = new ServerSocket(0, 1,
				InetAddress.getLoopbackAddress()))
		{
			port = probe.getLocalPort();
		}
		server = new TelnetServer(InetAddress.getLoopbackAddress(), port,
				LATIN1, (terminal, commandLine) -> {
					String[] words = commandLine.split(" ");
					if (words[0].equals("set"))
					{
						terminal.setSession("k", words[1]);
					}
					else if (words[0].equals("secret"))
					{
						terminal.setEcho(false);
					}
					else if (words[0].equals("quit"))
					{
						terminal.close();
						return;
					}
					terminal.writeLine("got " + commandLine + " k="
							+ terminal.getSession("k"));
				});
		server.start();
	}

	@AfterClass
	public static void stopServer() throws IOException
	{
		server.stop();
	}

	/**
	 * Reads up to and including the next prompt, one char a byte.
	 */
	private static String untilPrompt(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		while (text.length() < 2 || !text.toString().endsWith("> "))
		{
			int b = in.read();
			if (b == -1)
			{
				break;
			}
			text.append((char) b);
		}
		return text.toString();
	}

	private static String send(Socket socket, String line) throws IOException
	{
		socket.getOutputStream().write(line.getBytes(LATIN1));
		return untilPrompt(socket.getInputStream());
	}

	@Test(timeout = 10000)
	public void linesReachTheListenerWithoutTelnetCommands() throws Exception
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			assertEquals("> ", untilPrompt(socket.getInputStream()));
			assertEquals("got hello k=null\r\n> ", send(socket, "hello\r\n"));

			// IAC DO ECHO, IAC SB TERMINAL-TYPE ... IAC SE, IAC NOP, NUL, IAC IAC
			assertEquals("got hi\u00ff k=null\r\n> ", send(socket,
					"\u00ff\u00fd\u0001h\u00ff\u00fa\u0018\u0000xterm\u00ff\u00f0"
							+ "i\u00ff\u00f1\u0000\u00ff\u00ff\r\n"));
		}
	}

	@Test(timeout = 10000)
	public void sessionValuesStayWithTheirConnection() throws Exception
	{
		try (Socket first = new Socket(InetAddress.getLoopbackAddress(), port);
				Socket second = new Socket(InetAddress.getLoopbackAddress(),
						port))
		{
			untilPrompt(first.getInputStream());
			untilPrompt(second.getInputStream());
			send(first, "set v1\r\n");
			assertEquals("got get k=v1\r\n> ", send(first, "get\r\n"));
			assertEquals("got get k=null\r\n> ", send(second, "get\r\n"));
		}
	}

	@Test(timeout = 10000)
	public void echoOffSendsWillEchoAndCloseEndsTheConnection()
			throws Exception
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			untilPrompt(socket.getInputStream());
			assertEquals("\u00ff\u00fb\u0001got secret k=null\r\n> ",
					send(socket, "secret\r\n"));
			assertEquals("", send(socket, "quit\r\n"));
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
