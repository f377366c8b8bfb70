// Stand-in for the outside reporting engine/platform: expressions are not evaluated; the text
// comes back as it is, a quoted string literal without its quotes.
package com.runqian.report4.model.expression;

import com.runqian.report4.usermodel.Context;

public class Expression {

	private String text;

	public Expression(Context ctx, String text) {
		this.text = text;
	}

	public Object calculate(Context ctx, boolean flag) {
		if (text != null && text.length() >= 2) {
			char first = text.charAt(0);
			if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
				return text.substring(1, text.length() - 1);
			}
		}
		return text;
	}
}
