// Stand-in for the outside reporting engine/platform: the macros of a report definition.
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class MacroMetaData {

	private List<Macro> macros = new ArrayList<Macro>();

	public int getMacroCount() {
		return macros.size();
	}

	public Macro getMacro(int i) {
		return macros.get(i);
	}
}
