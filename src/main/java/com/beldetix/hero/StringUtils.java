/*
 * Lowercases a string using the default locale, and a null argument throws.
 */
package com.beldetix.hero;

public class StringUtils 
{
	public static String stringToLowerCase(String a_str)
	{
		return a_str.toLowerCase();
	}
}
