/*
 * Checks DomainHelper against its list of known suffixes: a listed two-label suffix is split off
 * as the TLD with the label before it as second domain. Names whose last label is not listed give
 * false and null, and a listed suffix on its own is a TLD with no second domain.
 */
package org.gardavan.util.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DomainHelperTest
{
	@Test
	public void splitsANameOnTheShippedTldList()
	{
		assertEquals("com.cn", DomainHelper.getTld("www.example.com.cn"));
		assertEquals("example",
				DomainHelper.getSecondDomain("www.example.com.cn"));
		assertTrue(DomainHelper.isDomain("www.example.com.cn"));
	}

	@Test
	public void aNameWithAnUnknownLastLabelIsNoDomain()
	{
		for (String name : new String[] { "localhost", "a.b.zzzz" })
		{
			assertFalse(DomainHelper.isDomain(name));
			assertNull(DomainHelper.getTld(name));
			assertNull(DomainHelper.getSecondDomain(name));
		}
	}

	@Test
	public void aListedSuffixIsATldWithNoSecondDomain()
	{
		assertTrue(DomainHelper.isTld("com.cn"));
		assertFalse(DomainHelper.isTld("example.com"));
		assertNull(DomainHelper.getSecondDomain("com.cn"));
	}
}
