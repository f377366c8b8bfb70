/*
 * Builds the user identity map that RBPFilterMatcher reads, and converts that map to and from a
 * single string. getUserIdentity copies the user ID, the role IDs and the two DAUC-specific
 * entries from session attributes, and asks the session's UserInfo for organization IDs. serialize
 * writes five entries in a fixed order as key;value fields joined by _|_, with arrays and lists
 * written comma-separated. unserialize reads the fields back by position, so the two methods must
 * keep the same field order and value types.
 */
package com.ixrotor.dauc;

import com.runqian.mis2.access.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * rbp框架用户身份识别
 */
public class RBPUserIdentify implements IUserIdentify {

	@Override
	public Map<String, Object> getUserIdentity(HttpSession session) {

		// Requires a sys_UserInfo attribute in the session: without it the organization lookup
		// below throws NullPointerException, while other missing attributes are simply stored as
		// null.
		Map<String, Object> rlt = new HashMap<String, Object>();

		/* 从 session 中获取用户 id 和角色 id */
		rlt.put("sys_UserID", session.getAttribute("sys_UserID"));
		rlt.put("sys_Roles", session.getAttribute("sys_Roles"));

		/*
		 * 以下获取机构 id 的方法需要 jar 包支持，
		 * 需导入到重定义 dauc 包用户所依赖的目录下。
		 */
		rlt.put("sys_Orgs_Up", ((UserInfo) session.getAttribute("sys_UserInfo")).getOrganizations(Byte.valueOf("2")));
		
		rlt.put("sys_Roles_ForDAUC", session.getAttribute("sys_Roles_ForDAUC"));
		rlt.put("sys_Orgs_ForDAUC", session.getAttribute("sys_Orgs_ForDAUC"));
		return rlt;
	}

	@Override
	public String serialize(Map<String, Object> userId) {
		// Example: user u1, roles {1,2}, no orgs, DAUC roles [4] and DAUC org null give
		// sys_UserID;u1_|_sys_Roles;1,2_|_sys_Orgs_Up;_|_sys_Roles_ForDAUC;4_|_sys_Orgs_ForDAUC;null.
		StringBuffer sb = new StringBuffer();
		sb.append("sys_UserID");
		sb.append(";");
		sb.append((String) userId.get("sys_UserID"));
		sb.append("_|_");
		
		sb.append("sys_Roles");
		sb.append(";");
		int[] roles = (int[]) userId.get("sys_Roles");
		// Writes all but the last ID with a trailing comma, then the last one alone, so {1,2,3}
		// becomes 1,2,3; a null or empty array writes nothing after the semicolon.
		if (roles != null && roles.length > 0) {
			for (int i = 0; i < roles.length - 1; i++) {
				sb.append(roles[i] + ",");
			}
			sb.append(roles[roles.length - 1]);
		}
		sb.append("_|_");
		
		sb.append("sys_Orgs_Up");
		sb.append(";");
		int[] orgs = (int[]) userId.get("sys_Orgs_Up");
		if (orgs != null && orgs.length > 0) {
			for (int i = 0; i < orgs.length - 1; i++) {
				sb.append(orgs[i] + ",");
			}
			sb.append(orgs[orgs.length - 1]);
		}
		sb.append("_|_");
		
		sb.append("sys_Roles_ForDAUC");
		sb.append(";");
		List rolesForDauc = (List) userId.get("sys_Roles_ForDAUC");
		if (rolesForDauc != null && rolesForDauc.size() > 0) {
			for (int i = 0; i < rolesForDauc.size() - 1; i++) {
				sb.append(rolesForDauc.get(i) + ",");
			}
			sb.append(rolesForDauc.get(rolesForDauc.size() - 1));
		}
		sb.append("_|_");
		
		sb.append("sys_Orgs_ForDAUC");
		sb.append(";");
		// A null Integer is appended as the text null, which unserialize maps back to null.
		Integer orgsForDauc = (Integer) userId.get("sys_Orgs_ForDAUC");
		sb.append(orgsForDauc);
		return sb.toString();
	}


	@Override
	public Map<String, Object> unserialize(String data) {
		// Keys are taken from the text before each semicolon, while each value's type is chosen by
		// its position; a non-numeric ID throws NumberFormatException.
		Map<String, Object> rlt = new HashMap<String, Object>();
		// 依次为sys_UserID、sys_Roles、sys_Orgs_Up、sys_Roles_ForDAUC、sys_Orgs_ForDAUC
		String[] objectStr = data.split("_\\|_");
		// user
		String userStr = objectStr[0];
		// The limit of -1 keeps a trailing empty value, so a field such as sys_Roles; still splits
		// into two parts and index 1 exists. The outer split on the escaped _|_ loses no field,
		// because the last field always has text after its semicolon.
		String[] tempUserStr = userStr.split(";", -1);
		rlt.put(tempUserStr[0], tempUserStr[1]);
		// roles_id
		String roleStr = objectStr[1];
		String[] tempRoleStr = roleStr.split(";", -1);
		// An empty value gives an empty array instead of splitting "" into one empty piece that
		// Integer.valueOf would reject.
		String[] valueRoleStr = "".equals(tempRoleStr[1]) ? new String[0] : tempRoleStr[1].split(",");
		int[] roleArr = new int[valueRoleStr.length];
		for (int i = 0; i < valueRoleStr.length; i++) {
			String temp = valueRoleStr[i];
			roleArr[i] = Integer.valueOf(temp);
		}
		rlt.put(tempRoleStr[0], roleArr);
		// org_id
		String orgStr = objectStr[2];
		String[] tempOrgStr = orgStr.split(";", -1);
		String[] valueOrgStr = "".equals(tempOrgStr[1]) ? new String[0] : tempOrgStr[1].split(",");
		int[] orgArr = new int[valueOrgStr.length];
		for (int i = 0; i < valueOrgStr.length; i++) {
			String temp = valueOrgStr[i];
			orgArr[i] = Integer.valueOf(temp);
		}
		rlt.put(tempOrgStr[0], orgArr);
		
		// daucRoleStr
		String daucRoleStr = objectStr[3];
		String[] daucTempRoleStr = daucRoleStr.split(";", -1);
		String[] daucValueRoleStr = "".equals(daucTempRoleStr[1]) ? new String[0] : daucTempRoleStr[1].split(",");
		// DAUC roles come back as a List<Integer>, matching the List cast in serialize, while the
		// role and organization IDs above are int[].
		List<Integer> daucRoleArr = new ArrayList<Integer>();
		for (int i = 0; i < daucValueRoleStr.length; i++) {
			String temp = daucValueRoleStr[i];
			daucRoleArr.add(Integer.valueOf(temp));
		}
		rlt.put(daucTempRoleStr[0], daucRoleArr);
		
		// daucOrgStr
		String daucOrgStr = objectStr[4];
		// No -1 limit is needed here, because serialize always writes null or a number for this
		// field.
		String[] daucTempOrgStr = daucOrgStr.split(";");
		String daucValueOrgStr = daucTempOrgStr[1];
		rlt.put(daucTempOrgStr[0], "null".equals(daucValueOrgStr) ? null : Integer.valueOf(daucValueOrgStr));
		
		return rlt;
	}
}
