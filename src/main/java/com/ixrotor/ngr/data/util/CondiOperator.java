/*
 * Defines operator codes as strings made of a type prefix and a number: STRING_ codes start with
 * s_, INT_ with i_ and DATE_ with d_. Numbers 1 to 8 mean the same operator for all three types,
 * so INT_EQUEL is i_1 and DATE_EQUEL is d_1. The numbering diverges after that, so a code's number
 * cannot be read across types without checking this table.
 */
package com.ixrotor.ngr.data.util;

public class CondiOperator
{
	public static String STRING_EQUEL = "s_1";
	public static String INT_EQUEL = "i_1";
	public static String DATE_EQUEL = "d_1";
	public static String STRING_NOTEQUEL = "s_2";
	public static String INT_NOTEQUEL = "i_2";
	public static String DATE_NOTEQUEL = "d_2";
	public static String STRING_MORETHAN = "s_3";
	public static String INT_MORETHAN = "i_3";
	public static String DATE_MORETHAN = "d_3";
	public static String STRING_MORETHANEQUEL = "s_4";
	public static String INT_MORETHANEQUEL = "i_4";
	public static String DATE_MORETHANEQUEL = "d_4";
	public static String STRING_LESSTHAN = "s_5";
	public static String INT_LESSTHAN = "i_5";
	public static String DATE_LESSTHAN = "d_5";
	public static String STRING_LESSTHANEQUEL = "s_6";
	public static String INT_LESSTHANEQUEL = "i_6";
	public static String DATE_LESSTHANEQUEL = "d_6";
	public static String STRING_NULL = "s_7";
	public static String INT_NULL = "i_7";
	public static String DATE_NULL = "d_7";
	public static String STRING_NOTNULL = "s_8";
	public static String INT_NOTNULL = "i_8";
	public static String DATE_NOTNULL = "d_8";
	/**
	 * LIKE and NOT LIKE exist only for strings and take 9 and 10. The string MIDDLE codes
	 * therefore run two higher than the int and date ones: INT_MIDDLE is i_9 but STRING_MIDDLE is
	 * s_11.
	 */
	public static String STRING_LIKE = "s_9";
	public static String STRING_NOTLIKE = "s_10";
	public static String INT_MIDDLE = "i_9";
	public static String DATE_MIDDLE = "d_9";
	public static String STRING_MIDDLE = "s_11";
	public static String INT_MIDDLEEQUEL = "i_10";
	public static String DATE_MIDDLEEQUEL = "d_10";
	public static String STRING_MIDDLEEQUEL = "s_12";
	public static String INT_NOTMIDDLEEQUEL = "i_11";
	public static String DATE_NOTMIDDLEEQUEL = "d_11";
	
	public static String STRING_NOTMIDDLEEQUEL = "s_13";
	public static String INT_NOTMIDDLE = "i_12";
	public static String DATE_NOTMIDDLE = "d_12";
	public static String STRING_NOTMIDDLE = "s_14";
	
	
	
	
	/**
	 * IN and NOT IN use 15 and 16 for all three types, leaving gaps: i_13, i_14, d_13 and d_14 are
	 * never defined.
	 */
	public static String INT_IN = "i_15";
	public static String DATE_IN = "d_15";
	public static String STRING_IN = "s_15";
	public static String INT_NOTIN = "i_16";
	public static String DATE_NOTIN = "d_16";
	public static String STRING_NOTIN = "s_16";
}
