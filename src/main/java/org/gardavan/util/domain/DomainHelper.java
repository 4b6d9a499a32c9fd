/*
 * Answers questions about domain names using a suffix tree of top-level domains read from the
 * class-path resource tld.txt. Each public method splits its argument on dots, loads the tree
 * under the class lock on first use, and calls positionTld to find where the matched suffix
 * begins. The methods differ only in how they read that index. The tree is one static map shared
 * by all callers; loadTld fills it through buildTldMap, and this class never clears it.
 */
package org.gardavan.util.domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.base.exceptions.DydkRuntimeException;

/**
 * This class implements methods to help you to process domain.
 * 
 */
public abstract class DomainHelper
{
	/**
	 * This is a regular expression because String.split takes one; the backslash makes the dot
	 * literal.
	 */
	public static final String DOMAIN_SEPARATOR = "\\.";

	/**
	 * Root of the suffix tree, keyed by the rightmost label; each node's subDomains holds the
	 * labels allowed to its left. Nodes carry no end-of-entry mark, so every prefix path of a
	 * listed suffix also matches.
	 */
	protected static Map<String, DomainSegment> tldMap = new HashMap<String, DomainSegment>();

	/**
	 * Gets top level domain name.
	 * 
	 * @param domain
	 * @return the top level domain name.
	 */
	public static String getTld(String domain)
	{
		String[] segs = domain.split(DOMAIN_SEPARATOR);
		synchronized (DomainHelper.class)
		{
			if (tldMap.size() == 0)
			{
				loadTld();
			}
		}
		int position = positionTld(tldMap, segs, segs.length - 1);
		// A position equal to the length means even the last label is unknown, so there is no TLD
		// to return.
		if (position == segs.length)
		{
			return null;
		}
		else
		{
			StringBuilder sbud = new StringBuilder();
			for (int i = position; i < segs.length; i++)
			{
				if (sbud.length() != 0)
				{
					sbud.append(".");
				}
				sbud.append(segs[i]);
			}
			return sbud.toString();
		}
	}

	/**
	 * Gets second domain name.
	 * 
	 * @param domain
	 * @return the second domain name
	 */
	public static String getSecondDomain(String domain)
	{
		String[] segs = domain.split(DOMAIN_SEPARATOR);
		synchronized (DomainHelper.class)
		{
			if (tldMap.size() == 0)
			{
				loadTld();
			}
		}
		int position = positionTld(tldMap, segs, segs.length - 1);
		if (position == segs.length)
		{
			return null;
		}
		else if (position == 0)
		{
			return null;
		}
		else
		{
			return segs[position - 1];
		}
	}

	/**
	 * Verifies if the argument is a domain name.
	 * 
	 * @param name
	 * @return true if the argument is a domain name; otherwise false.
	 */
	public static boolean isDomain(String name)
	{
		String[] segs = name.split(DOMAIN_SEPARATOR);
		synchronized (DomainHelper.class)
		{
			if (tldMap.size() == 0)
			{
				loadTld();
			}
		}
		// True as soon as the last label is in the tree; labels further left are not checked.
		int position = positionTld(tldMap, segs, segs.length - 1);
		if (position == segs.length)
		{
			return false;
		}
		else
		{
			return true;
		}

	}

	/**
	 * Verifies if the argument is a top domain name.
	 * 
	 * @param name
	 * @return true if the argument is a top domain name; otherwise false.
	 */
	public static boolean isTld(String name)
	{
		String[] segs = name.split(DOMAIN_SEPARATOR);
		synchronized (DomainHelper.class)
		{
			if (tldMap.size() == 0)
			{
				loadTld();
			}
		}
		int position = positionTld(tldMap, segs, segs.length - 1);
		if (position == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Walks segs from offset leftwards down the tree and returns the index of the leftmost matched
	 * label. It returns offset + 1 when segs[offset] is absent, and 0 when all labels down to
	 * index 0 matched. Matching is exact and case-sensitive, as HashMap keys are.
	 */
	protected static int positionTld(Map<String, DomainSegment> domainSegmentMap,
			String[] segs, int offset)
	{
		if (offset < 0)
		{
			return 0;
		}
		DomainSegment domainSegment = domainSegmentMap.get(segs[offset]);
		if (domainSegment == null)
		{
			return offset + 1;
		}
		return positionTld(domainSegment.getSubDomains(), segs, --offset);
	}

	protected static void loadTld()
	{
		// tld.txt must be at the root of the class path; if it is absent, inputStream is null and
		// the InputStreamReader constructor throws NullPointerException.
		InputStream inputStream = ClassLoader
				.getSystemResourceAsStream("tld.txt");
		try
		{
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			while (true)
			{
				String line = bufferedReader.readLine();
				if (line == null)
				{
					break;
				}
				// Every other line is one suffix such as co.uk.
				if (line.isEmpty() || line.startsWith("//"))
				{
					continue;
				}
				buildTldMap(line);
			}
		}
		catch (IOException e)
		{
			throw new DydkRuntimeException(e);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					throw new DydkRuntimeException(e);
				}
			}
		}
	}

	protected static void buildTldMap(String tld)
	{
		String[] segs = tld.split(DOMAIN_SEPARATOR);
		// split drops trailing empty strings, so a line such as "." yields no labels and is
		// ignored.
		if (segs.length == 0)
		{
			return;
		}
		buildTldMap(tldMap, segs, segs.length - 1);
	}

	/**
	 * Inserts labels right to left, creating missing nodes: co.uk adds uk at the root and co
	 * beneath it. Adding an existing suffix again changes nothing.
	 */
	protected static void buildTldMap(
			Map<String, DomainSegment> domainSegmentMap, String[] segs,
			int offset)
	{
		if (offset < 0)
		{
			return;
		}
		DomainSegment domainSegment = domainSegmentMap.get(segs[offset]);
		if (domainSegment == null)
		{
			domainSegment = new DomainSegment(segs[offset]);
			domainSegmentMap.put(segs[offset], domainSegment);
		}
		buildTldMap(domainSegment.getSubDomains(), segs, --offset);
	}

	/**
	 * Equality and hash use the name only, ignoring subDomains.
	 */
	protected static class DomainSegment
	{
		protected String name;

		protected Map<String, DomainSegment> subDomains = new HashMap<String, DomainSegment>();

		public DomainSegment(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public Map<String, DomainSegment> getSubDomains()
		{
			return subDomains;
		}

		@Override
		public int hashCode()
		{
			return name.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof DomainSegment)
			{
				DomainSegment domainSegment = (DomainSegment) obj;
				if (name.equals(domainSegment.getName()))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
	}
}
