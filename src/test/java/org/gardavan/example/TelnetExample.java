/*
 * Runs a TelnetServer on the loopback address at the port given as first argument and answers each
 * line. A line splits into a command word and the rest: domain prints what DomainHelper reports
 * for a name, get fetches a URL with a new client and prints status, content type, file name and
 * body, quit closes the connection, and anything else is reported as unknown.
 */
package org.gardavan.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.gardavan.base.lang.Pair;
import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.OnCommandLineListener;
import org.gardavan.net.telnet.TelnetServer;
import org.gardavan.util.domain.DomainHelper;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpResponseHelper;

/**
 * Example: a telnet command line on 127.0.0.1 that answers "domain NAME", "get URL" and "quit".
 * 
 */
public class TelnetExample implements OnCommandLineListener
{
	public static void main(String[] args) throws IOException
	{
		// A missing or non-numeric first argument ends main with an exception.
		int port = Integer.parseInt(args[0]);
		new TelnetServer(InetAddress.getLoopbackAddress(), port,
				Charset.forName("UTF-8"), new TelnetExample()).start();
		System.out.println("telnet 127.0.0.1 " + port);
	}

	@Override
	public void OnCommandLine(NetTerminal terminal, String commandLine)
			throws IOException
	{
		String[] words = commandLine.trim().split("\\s+", 2);
		if (words[0].isEmpty())
		{
			return;
		}
		if (words[0].equals("domain") && words.length == 2)
		{
			terminal.writeLine("tld: " + DomainHelper.getTld(words[1]));
			terminal.writeLine("second domain: "
					+ DomainHelper.getSecondDomain(words[1]));
			terminal.writeLine("is domain: " + DomainHelper.isDomain(words[1]));
			terminal.writeLine("is tld: " + DomainHelper.isTld(words[1]));
		}
		else if (words[0].equals("get") && words.length == 2)
		{
			get(terminal, words[1]);
		}
		else if (words[0].equals("quit"))
		{
			// The closed socket makes the terminal's next prompt write or read fail, which ends
			// its loop.
			terminal.close();
		}
		else
		{
			terminal.writeLine("unknown command: " + commandLine);
		}
	}

	protected void get(NetTerminal terminal, String url) throws IOException
	{
		// Client and response are both closed when the fetch ends, whether it succeeds or fails.
		try (CloseableHttpClient client = HttpClientHelper.generateClient();
				CloseableHttpResponse response = client.execute(HttpClientHelper
						.buildHttpUriRequest(url, RequestBuilder.get(), null,
								null, (Map<String, String>) null, "UTF-8")))
		{
			terminal.writeLine(response.getStatusLine().toString());
			Pair<String, String> contentType = HttpResponseHelper
					.getContentType(response);
			terminal.writeLine("type: " + contentType.getFirst()
					+ ", charset: " + contentType.getSecond());
			terminal.writeLine("file: "
					+ HttpResponseHelper.extractFileName(url, response));
			// The body is decoded with the charset from the content type, which falls back to
			// utf-8 when the response names none.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					HttpResponseHelper.getResponseStream(response),
					contentType.getSecond()));
			for (String line; (line = reader.readLine()) != null;)
			{
				terminal.writeLine(line);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// A failed fetch is reported, and the connection stays.
			terminal.writeLine("error: " + e);
		}
	}
}
