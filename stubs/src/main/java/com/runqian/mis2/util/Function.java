// Stand-in for the outside reporting engine/platform: holds the web application's ServletContext.
package com.runqian.mis2.util;

import javax.servlet.ServletContext;

public class Function {

	/** Set by PlatformListener when the web application starts. */
	public static ServletContext sc;
}
