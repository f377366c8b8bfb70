// Stand-in for the outside reporting engine/platform: values of expression results.
package com.runqian.report4.model.expression;

public class Variant2 {

	public static Object getValue(Object value, boolean b1, boolean b2) {
		return value;
	}

	public static String toString(Object value) {
		return String.valueOf(value);
	}
}
