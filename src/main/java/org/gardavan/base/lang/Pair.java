/*
 * Holds two values of any types so a method can return both; getters return them unchanged.
 */
package org.gardavan.base.lang;

/**
 * Two values returned together.
 * 
 */
public class Pair<F, S>
{
	protected F first;

	protected S second;

	public Pair(F first, S second)
	{
		this.first = first;
		this.second = second;
	}

	public F getFirst()
	{
		return first;
	}

	public S getSecond()
	{
		return second;
	}
}
