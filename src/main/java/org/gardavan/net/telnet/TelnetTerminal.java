/*
 * Serves one client connection: run writes the prompt, flushes, reads a line and hands it with
 * this terminal to the listener, repeating until input ends or an I/O error occurs, then closes
 * the socket. readLine strips telnet negotiation from the bytes and decodes the rest with the
 * configured charset. Output is buffered, so text reaches the client only on flush or close.
 * Prompt, echo flag, log flag and session map belong to this connection alone.
 */
package org.gardavan.net.telnet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gardavan.base.exceptions.DydkRuntimeException;

/**
 * 一个连接的telnet终端：写提示符，读命令行，交给命令监听器
 * 
 */
public class TelnetTerminal implements NetTerminal, Runnable
{
	protected static final int IAC = 255, WILL = 251, WONT = 252, DO = 253,
			DONT = 254, SB = 250, SE = 240, ECHO = 1;

	protected Socket socket;

	protected OutputStream output;

	protected Charset encoding;

	protected OnCommandLineListener listener;

	protected String prompt = "> ";

	protected boolean echo = true;

	protected boolean logMode = false;

	/**
	 * Values the listener keeps between lines of this connection; every new terminal starts with
	 * an empty map.
	 */
	protected Map<String, Object> session = new HashMap<String, Object>();

	public TelnetTerminal(Socket socket, Charset encoding,
			OnCommandLineListener listener) throws IOException
	{
		this.socket = socket;
		this.output = new BufferedOutputStream(socket.getOutputStream());
		this.encoding = encoding;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				write(prompt);
				flush();
				String line = readLine();
				if (line == null)
				{
					break;
				}
				// An unchecked exception from the listener also leaves run, and the finally still
				// closes the socket.
				listener.OnCommandLine(this, line);
			}
		}
		catch (IOException e)
		{
			// 连接已断开或已关闭
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// 已关闭
			}
		}
	}

	/**
	 * 读到LF为止，去掉CR、NUL和telnet命令，IAC IAC读作字节255
	 */
	@Override
	public String readLine() throws IOException
	{
		InputStream in = getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Stops at LF or end of stream; CR is dropped below, so a line sent as CRLF comes out
		// without its CR.
		while ((b = in.read()) != -1 && b != '\n')
		{
			if (b == IAC)
			{
				b = in.read();
				// A negotiation is IAC, a verb and one option byte; the option byte is read and
				// discarded, and no reply is sent.
				if (b == WILL || b == WONT || b == DO || b == DONT)
				{
					in.read();
					continue;
				}
				if (b == SB)
				{
					// Subnegotiation bytes are discarded up to IAC SE or end of stream, leaving
					// nothing in the line.
					while ((b = in.read()) != -1)
					{
						if (b == IAC && ((b = in.read()) == SE || b == -1))
						{
							break;
						}
					}
					continue;
				}
				// Any other command after IAC, such as NOP, is dropped; only IAC IAC falls through
				// and stores byte 255.
				if (b != IAC)
				{
					continue;
				}
			}
			if (b != '\r' && b != 0)
			{
				line.write(b);
			}
		}
		// An unterminated last line is still returned; null only when the stream ended with no
		// byte kept, which tells run to stop.
		if (b == -1 && line.size() == 0)
		{
			return null;
		}
		return new String(line.toByteArray(), encoding);
	}

	@Override
	public void write(String msg) throws IOException
	{
		output.write(msg.getBytes(encoding));
	}

	@Override
	public void writeLine(String msg) throws IOException
	{
		write(msg + "\r\n");
	}

	@Override
	public void flush() throws IOException
	{
		output.flush();
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			// The finally closes the socket even if flushing fails; run then fails on its next
			// write or read and ends.
			flush();
		}
		finally
		{
			socket.close();
		}
	}

	@Override
	public InputStream getInputStream()
	{
		try
		{
			return socket.getInputStream();
		}
		catch (IOException e)
		{
			throw new DydkRuntimeException(e);
		}
	}

	@Override
	public Charset getEncoding()
	{
		return encoding;
	}

	@Override
	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	@Override
	public boolean isEcho()
	{
		return echo;
	}

	/**
	 * 关闭回显时发送IAC WILL ECHO，客户端不再本地回显（如输入密码）；打开时发送IAC WONT ECHO
	 */
	@Override
	public void setEcho(boolean echo)
	{
		try
		{
			output.write(new byte[] { (byte) IAC,
					(byte) (echo ? WONT : WILL), ECHO });
			flush();
		}
		catch (IOException e)
		{
			throw new DydkRuntimeException(e);
		}
		// The flag changes only after the option bytes were flushed; a write failure leaves it as
		// it was.
		this.echo = echo;
	}

	@Override
	public boolean isLogMode()
	{
		return logMode;
	}

	@Override
	public void setLogMode(boolean log)
	{
		this.logMode = log;
	}

	@Override
	public Set<String> getSessionKeys()
	{
		return session.keySet();
	}

	@Override
	public Object getSession(String key)
	{
		return session.get(key);
	}

	@Override
	public void setSession(String key, Object obj)
	{
		session.put(key, obj);
	}
}
