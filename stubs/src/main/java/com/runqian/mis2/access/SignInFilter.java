// Stand-in for the outside reporting engine/platform: its sign-in. The user is the request
// parameter sys_userId when given, else the one already signed in, else "root".
package com.runqian.mis2.access;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.runqian.mis2.util.DBAccess;

public class SignInFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpSession session = ((HttpServletRequest) request).getSession();
		UserInfo current = (UserInfo) session.getAttribute("sys_UserInfo");
		String userId = request.getParameter("sys_userId");
		if (userId == null || "".equals(userId)) {
			userId = current != null ? current.getUserId() : "root";
		}
		if (current == null || !userId.equals(current.getUserId())) {
			DBAccess dba = new DBAccess();
			try {
				signIn(session, new UserInfo(userId, dba));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dba.close();
			}
		}
		chain.doFilter(request, response);
	}

	private void signIn(HttpSession session, UserInfo user) {
		session.setAttribute("sys_UserInfo", user);
		session.setAttribute("sys_UserID", user.getUserId());
		session.setAttribute("sys_Roles", user.getRoles());
		List<Integer> roles = new ArrayList<Integer>();
		for (int i = 0; i < user.getRoles().length; i++) {
			roles.add(Integer.valueOf(user.getRoles()[i]));
		}
		session.setAttribute("sys_Roles_ForDAUC", roles);
		int[] orgs = user.getOrganizations();
		session.setAttribute("sys_Orgs_ForDAUC", orgs.length > 0 ? Integer.valueOf(orgs[0]) : null);
	}

	public void destroy() {
	}
}
