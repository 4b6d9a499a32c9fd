package org.gardavan.util.url;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * This class implements methods to help you to process urls.
 * 
 */
public abstract class UrlUtils
{
	/**
	 * ASCII characters that may not stand in a URI, besides controls and space.
	 */
	protected static final String UNSAFE_CHARS = "\"<>\\^`{|}";

	/**
	 * Percent-encodes as UTF-8 each character that may not stand in a URI. Reserved characters
	 * and existing %XX escapes are kept, so an encoded query is not encoded twice.
	 * 
	 * @param url
	 * @return the encoded url
	 * @throws MalformedURLException
	 *             if the url is malformed
	 */
	public static String encodeUrl(String url) throws MalformedURLException
	{
		new URL(url);
		StringBuilder sbud = new StringBuilder();
		for (byte b : url.getBytes(Charset.forName("UTF-8")))
		{
			int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f || UNSAFE_CHARS.indexOf(c) != -1)
			{
				sbud.append(String.format("%%%02X", c));
			}
			else
			{
				sbud.append((char) c);
			}
		}
		return sbud.toString();
	}
}
