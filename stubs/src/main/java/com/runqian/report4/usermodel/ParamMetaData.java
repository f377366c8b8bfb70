// Stand-in for the outside reporting engine/platform: the parameters of a report definition.
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public class ParamMetaData {

	private List<Param> params = new ArrayList<Param>();

	public void addParam(Param param) {
		params.add(param);
	}

	public int getParamCount() {
		return params.size();
	}

	public Param getParam(int i) {
		return params.get(i);
	}

	public Param getParam(String name) {
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i).getParamName() != null && params.get(i).getParamName().equals(name)) {
				return params.get(i);
			}
		}
		return null;
	}
}
