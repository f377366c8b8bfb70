// Stand-in for the outside reporting engine/platform: a cell of a calculated report.
package com.runqian.report4.usermodel;

public interface INormalCell {

	Object getValue();
}
