// Stand-in for the outside reporting engine/platform: evaluates a small expression language.
// Terms: 'text' or "text", numbers, @name (a Context parameter; the @ may be left out) and
// parentheses; operators * / then + - ; + joins text when either side is text. Anything else
// throws IllegalArgumentException.
package com.runqian.report4.model.expression;

import java.math.BigDecimal;
import java.math.MathContext;

import com.runqian.report4.usermodel.Context;

public class Expression {

	private String text;
	private int pos;

	public Expression(Context ctx, String text) {
		this.text = text;
	}

	public Object calculate(Context ctx, boolean flag) {
		if (text == null) {
			return null;
		}
		pos = 0;
		Object value = sum(ctx);
		skipBlanks();
		if (pos < text.length()) {
			throw new IllegalArgumentException("Cannot evaluate expression: " + text);
		}
		return value;
	}

	private Object sum(Context ctx) {
		Object left = product(ctx);
		for (char op = peek(); op == '+' || op == '-'; op = peek()) {
			pos++;
			Object right = product(ctx);
			if (op == '+' && (!(left instanceof Number) || !(right instanceof Number))) {
				left = String.valueOf(left) + String.valueOf(right);
			} else {
				left = op == '+' ? number(left).add(number(right)) : number(left).subtract(number(right));
			}
		}
		return left;
	}

	private Object product(Context ctx) {
		Object left = term(ctx);
		for (char op = peek(); op == '*' || op == '/'; op = peek()) {
			pos++;
			Object right = term(ctx);
			left = op == '*' ? number(left).multiply(number(right))
					: number(left).divide(number(right), MathContext.DECIMAL64);
		}
		return left;
	}

	private Object term(Context ctx) {
		char c = peek();
		if (c == '(') {
			pos++;
			Object value = sum(ctx);
			if (peek() != ')') {
				throw new IllegalArgumentException("Missing ) in expression: " + text);
			}
			pos++;
			return value;
		}
		if (c == '\'' || c == '"') {
			int end = text.indexOf(c, pos + 1);
			if (end < 0) {
				throw new IllegalArgumentException("Unclosed text in expression: " + text);
			}
			String value = text.substring(pos + 1, end);
			pos = end + 1;
			return value;
		}
		int start = pos;
		if (c == '-' || c == '.' || Character.isDigit(c)) {
			pos++;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			return new BigDecimal(text.substring(start, pos));
		}
		if (c == '@') {
			start = ++pos;
		}
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
			pos++;
		}
		if (start == pos) {
			throw new IllegalArgumentException("Cannot evaluate expression: " + text);
		}
		String name = text.substring(start, pos);
		Object value = ctx.getParamValue(name);
		if (value == null) {
			throw new IllegalArgumentException("Unknown parameter " + name + " in expression: " + text);
		}
		return value;
	}

	private static BigDecimal number(Object value) {
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
	}

	private char peek() {
		skipBlanks();
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}
}
