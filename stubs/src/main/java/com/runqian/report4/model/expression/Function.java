// Stand-in for the outside reporting engine/platform: base of expression functions.
package com.runqian.report4.model.expression;

import java.util.ArrayList;
import java.util.List;

import com.runqian.report4.usermodel.Context;

public abstract class Function {

	/** The function's parameters. */
	protected List paramList = new ArrayList();

	public abstract Object calculate(Context ctx, boolean flag);
}
