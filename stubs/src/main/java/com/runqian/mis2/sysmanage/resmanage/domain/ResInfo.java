// Stand-in for the outside reporting engine/platform: a resource (t_res) as read by ResDao.
package com.runqian.mis2.sysmanage.resmanage.domain;

public class ResInfo {

	private String resJson;

	public String getResJson() {
		return resJson;
	}

	public void setResJson(String resJson) {
		this.resJson = resJson;
	}
}
