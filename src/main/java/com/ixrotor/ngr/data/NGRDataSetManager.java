/*
 * Lists data sets and their fields for a data source, and filters them by user, organization and
 * role grants when conf_enableDSPrivCtr is "1" and the user is not root. Grants with privilege
 * symbol 1 are joined into one set first, then names carrying -1 from any of the three sources are
 * removed, so a revocation beats a grant. Field names come from a stored structure XML when there
 * is one, else from the loaded data set's columns. It also finds subject data set names in XML
 * file names, imports a data set definition, and reads or writes per-column display and editor
 * rows in rt_ngr_dsfielddisplay.
 */
package com.ixrotor.ngr.data;

import com.runqian.mis2.access.User;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.model.DataSetFacotry;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class NGRDataSetManager implements IDataSetManager {
	/**
	 * Used both to build and to strip file names; a data set file is named like "ds1.orders.xml"
	 * and a subject file like "subject_ds1.orders.xml".
	 */
	private static final String XML_SUFFIX = ".xml";

	/**
	 * Closes in reverse order of acquisition: result set, then statement, then the DBAccess. Any
	 * argument may be null, and an SQLException on the first two is printed without stopping the
	 * later closes.
	 */
	private void closeQuietly(DBAccess dba, Statement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (dba != null) {
			dba.close();
		}
	}

	public List<String> getDataSets(HttpServletRequest request,
			String dataSourceName) {
		// Stays null if conf_enableDSPrivCtr holds anything other than "0", "1" or "2" for a
		// non-root user; the copy loop below then returns an empty list.
		List<String> rlt = null;
		String isSubject = "";
		/************ 数据集权限控制 *********/
		String enableDSPrivCtr = ReadConfInfo.getPropery("conf_enableDSPrivCtr");
		UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
		// With no sys_UserInfo in the session the id stays empty, so with setting "1" the
		// privileged lookup runs for an empty user id.
		String userid = "";
		if (ui != null) {
			userid = ui.getUserId();
		}
		// The root test ignores case, so "ROOT" also skips filtering; a root user with setting "1"
		// fails this branch and lands in the next one.
		if ("1".equals(enableDSPrivCtr) && !"root".equalsIgnoreCase(userid)) {
			// 使用权限控制
			rlt = getPrivilegedDataSets(dataSourceName, ui);
		} else if ("0".equals(enableDSPrivCtr) || "2".equals(enableDSPrivCtr)
				|| "root".equalsIgnoreCase(userid)) {
			// 不使用权限控制或 不启用。 1） 为0 的话正常报表流程，都可以读取dataset。2）为2的话 相当于不启用权限控制
			rlt = DataSetManager.getDataSetNames(dataSourceName);

		} else {
			System.out.println("系统参数错误：conf_enableDSPrivCtr");
		}

		// Read only after the privilege lookup; when it is "yes" the list computed above is
		// dropped and getSubjectDataSet's names are returned instead.
		isSubject = request.getParameter("isSubject");
		if ("yes".equals(isSubject)) {
			// 获取子报表ds列表
			List<String> subjectList = getSubjectDataSet(dataSourceName);
			return subjectList;
		} else {
			// Copies into a new ArrayList, so the caller never holds the list object returned by
			// DataSetManager or getPrivilegedDataSets.
			List<String> newRlt = new ArrayList<String>();
			for (int i = 0; rlt != null && i < rlt.size(); i++) {
				String dsName = rlt.get(i);
				newRlt.add(dsName);
			}
			return newRlt;
		}
	}

	/**
	 * Result order follows the HashSet and is not stable, and duplicate names collapse. Example:
	 * user grants {A,B}, role grants {B,C}, org revokes {B} gives {A,C}.
	 */
	private List<String> getPrivilegedDataSets(String dataSourceName,
			UserInfo ui) {
		// This connection serves only the org and role lookups; each query helper below opens and
		// closes its own DBAccess.
		DBAccess dba = new DBAccess();
		try {
			String userID = ui != null ? ui.getUserId() : "";
			int orgID = User.getOrgFromUser(userID, dba); // 根据用户查询所属机构ID
			int[] roleIDs = User.getRoleFromUser(userID, dba); // 根据用户查询角色ID

			// 根据用户/角色/机构查询授权的数据集
			HashSet<String> dataSets = new HashSet<String>();
			// All grants must be added before any removal; interleaving them would let a later
			// grant bring back a name another source revoked.
			dataSets.addAll(queryUserDataSets(userID, dataSourceName, 1));
			dataSets.addAll(queryOrgDataSets(orgID, dataSourceName, 1));
			dataSets.addAll(queryRoleDataSets(roleIDs, dataSourceName, 1));

			// 根据用户/角色/机构查询明确取消的数据集
			dataSets.removeAll(queryUserDataSets(userID, dataSourceName, -1));
			dataSets.removeAll(queryOrgDataSets(orgID, dataSourceName, -1));
			dataSets.removeAll(queryRoleDataSets(roleIDs, dataSourceName, -1));

			List<String> rlt = new ArrayList<String>(dataSets);
			return rlt;
		} finally {
			dba.close();
		}
	}

	/**
	 * Scans the configured reader, then SampleDataReader, for files named
	 * subject_<dataSourceName>.<name>.xml and returns each <name>; names already found in the
	 * first pass are not added again from the samples.
	 */
	public List<String> getSubjectDataSet(String dataSourceName) {
		List<String> subjectList = new ArrayList<String>();
		IDataReader reader = null;
		try {
			reader = IOManagerUtils.getReader();
			List<String> fileList = reader.getFileList(NGRPathUtils
					.getDataSetXMLFilePath());
			for (String filePath : fileList) {
				// Keeps the last path segment. A path made only of slashes splits to an empty
				// array, leaving fileName empty so it matches nothing.
				String[] temps = filePath.split("/");
				String fileName = "";
				if (temps.length >= 1) {
					fileName = temps[temps.length - 1];
				}
				// The prefix ends with a dot, so for data source "ds1" a file "subject_ds10.x.xml"
				// does not match.
				if (fileName.startsWith("subject_" + dataSourceName + ".")) {
					if (fileName.endsWith(XML_SUFFIX)) {
						// Takes the text between the first dot and ".xml":
						// "subject_ds1.orders.xml" gives "orders".
						subjectList.add(fileName.substring(fileName
								.indexOf(".") + 1, fileName.indexOf(XML_SUFFIX)));
					}
				}
			}

			/*********** 再从Sample读取子报表数据集，已有的不重复添加 ****************/
			reader.close();
			// Second pass over the sample files through the same reader variable, which the
			// finally block closes.
			reader = new SampleDataReader();
			List<String> sampleFileList = reader.getFileList(NGRPathUtils
					.getDataSetXMLFilePath());
			for (String filePath : sampleFileList) {
				boolean includeName = false;
				String[] temps = filePath.split("/");
				String fileName = "";
				if (temps.length >= 1) {
					fileName = temps[temps.length - 1];
				}
				if (fileName.startsWith("subject_" + dataSourceName + ".")) {
					if (fileName.endsWith(XML_SUFFIX)) {
						// Linear check against every name collected so far, including earlier
						// sample names, so configured files win and repeated sample names are
						// added once.
						for (int j = 0; j < subjectList.size(); j++) {
							String name = subjectList.get(j);
							// Skips the prefix length plus one for the dot: "subject_ds1" is 11
							// characters, so "subject_ds1.orders.xml" yields the substring from
							// index 12 up to ".xml", "orders".
							if (fileName.substring(("subject_" + dataSourceName).length() + 1,
									fileName.indexOf(XML_SUFFIX)).equals(name)) {
								includeName = true;
								break;
							}
						}
						if (!includeName) {
							subjectList.add(fileName.substring(("subject_"
									+ dataSourceName).length() + 1, fileName
									.indexOf(XML_SUFFIX)));
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure returns the names collected up to that point.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return subjectList;
	}

	/**
	 * Same privilege dispatch as getDataSets, applied to the fields of one data set; an
	 * unrecognized setting returns the empty list created here.
	 */
	public List<String> getDSFields(HttpServletRequest request,
			String dataSourceName, String dataSetName) {
		List<String> rlt = new ArrayList<String>();

		/************ 数据集字段权限控制 *********/
		String enableDSPrivCtr = ReadConfInfo
				.getPropery("conf_enableDSPrivCtr");
		UserInfo ui = (UserInfo) request.getSession().getAttribute(
				"sys_UserInfo");
		String userID = ui != null ? ui.getUserId() : "";
		if ("1".equals(enableDSPrivCtr) && !"root".equalsIgnoreCase(userID)) {
			// 使用权限控制
			rlt = getPrivilegedFields(dataSourceName, dataSetName, userID);
		} else if ("0".equals(enableDSPrivCtr)
				|| "2".equals(enableDSPrivCtr)
				|| "root".equalsIgnoreCase(userID)) {
			// 不使用权限控制或 不启用。 1） 为0 的话正常报表流程，都可以读取dataset。2）为2的话 相当于不启用权限控制
			rlt = loadDataSetFieldNames(request, dataSourceName, dataSetName);

		} else {
			System.out.println("系统参数错误：conf_enableDSPrivCtr");
		}

		return rlt;
	}

	/**
	 * 读取数据集的字段名，有别名时取别名
	 */
	private List<String> loadDataSetFieldNames(HttpServletRequest request,
			String dataSourceName, String dataSetName) {
		List<String> rlt = new ArrayList<String>();
		try {
			// A non-empty structure string is parsed as XML and each fieldStructure child
			// contributes its field attribute; an empty one makes the code load the data set and
			// read its column names.
			String dataSetStructure = DataSetTools.getDataSetStructure(
					dataSourceName, dataSetName);
			Logger.debug("数据集结构信息：" + dataSetStructure);
			if (!"".equals(dataSetStructure)) {
				Document doc = parseDocument(dataSetStructure);
				Element root = doc.getRootElement();

				List fieldStructureList = root
						.getChildren("fieldStructure");
				if (fieldStructureList != null) {
					for (int i = 0; i < fieldStructureList.size(); i++) {
						Element fieldStructureElement = (Element) fieldStructureList
								.get(i);
						rlt.add(fieldStructureElement
								.getAttributeValue("field"));
					}
				}
			} else {
				DataSet ds = DataSetTools.getDataSet(dataSourceName,
						dataSetName, request, false, "-1", "-1");
				String[] colTitle = ds != null ? ds.getColTitles() : null;
				for (int i = 0; ds != null && i < ds.getColNames().length; i++) {
					// The $$rowno column is skipped. A non-empty title replaces the name: column
					// "cust_id" with title "Customer" yields "Customer".
					if (!"$$rowno".equals(ds.getColName(i))) {
						String colName = ds.getColName(i);
						colName = (colTitle[i] != null && !"".equals(colTitle[i])) ? colTitle[i]
								: colName; // 如果有别名，则显示别名
						rlt.add(colName);
					}
				}
			}
		} catch (Exception e) {
			// On any exception the names gathered so far are returned.
			e.printStackTrace();
		}

		return rlt;
	}

	private List<String> getPrivilegedFields(String dataSourceName,
			String dataSetName, String userID) {
		// Reassigned only after all six queries succeed, so an exception anywhere returns an empty
		// list rather than a partial one.
		List<String> rlt = new ArrayList<String>();
		DBAccess dba = new DBAccess();
		try {
			int orgID = User.getOrgFromUser(userID, dba); // 根据用户查询所属机构ID
			int[] roleIDs = User.getRoleFromUser(userID, dba); // 根据用户查询角色ID

			HashSet<String> fields = new HashSet<String>();
			// Same order as for data sets: the three grant sets (symbol 1) are added first, then
			// the three revoke sets (symbol -1) are removed.
			fields.addAll(queryUserFields(userID, dataSourceName, dataSetName, 1));
			fields.addAll(queryOrgFields(orgID, dataSourceName, dataSetName, 1));
			fields.addAll(queryRoleFields(roleIDs, dataSourceName, dataSetName, 1));
			fields.removeAll(queryUserFields(userID, dataSourceName,
					dataSetName, -1));
			fields.removeAll(queryOrgFields(orgID, dataSourceName, dataSetName, -1));
			fields.removeAll(queryRoleFields(roleIDs, dataSourceName,
					dataSetName, -1));
			rlt = new ArrayList<String>(fields);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dba.close();
		}
		return rlt;
	}

	@Override
	public DataSetInfo getDataSet(String dataSourceName, String dataSetName) {
		IDataReader reader = null;
		DataSetInfo info = null;
		try {
			reader = IOManagerUtils.getReader();
			InputStream is = reader.getInputStream(NGRPathUtils
					.getDataSetXMLFilePath()
					+ dataSourceName
					+ "."
					+ dataSetName + XML_SUFFIX);
			if (is == null) {
				// Returning here still runs the outer finally, which closes the reader.
				return null;
			}
			try {
				info = DataSetFacotry.importXML(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return info;
	}

	/**
	 * 根据用户权限查询数据集
	 * 
	 * @param userID
	 * @param dataSourceName
	 * @param priv
	 * @return
	 */
	private Collection<String> queryUserDataSets(String userID,
			String dataSourceName, int priv) {
		// privilege_symbol is 1 for grants and -1 for revocations, matching the values the callers
		// pass.
		String sql = "SELECT dataset_name FROM t_user_dataset_privilege WHERE user_id=? AND datasource_name=? AND privilege_symbol=?";
		Object[] params = { userID, dataSourceName, priv };
		return queryStringsByArray(sql, params);
	}

	/**
	 * 根据机构权限查询数据集
	 * 
	 * @param orgID
	 * @param dataSourceName
	 * @param priv
	 * @return
	 */
	private Collection<String> queryOrgDataSets(int orgID,
			String dataSourceName, int priv) {
		List rlt = new ArrayList();
		try {
			// A new Organization is built for every call, so the strategy choice follows the
			// current conf_orgInherit value each time.
			Organization org = new Organization(orgID);
			String inherit = ReadConfInfo
					.getPropery("conf_orgInherit");
			// conf_orgInherit picks whether organization privileges are inherited. When no
			// strategy gets loaded, queryDatasets throws, and this method logs it and returns
			// an empty list.
			if ("1".equals(inherit)) { // 机构权限是否继承
				org.loadStrategy(new InheritStrategy());
			} else if ("0".equals(inherit)) {
				org.loadStrategy(new UnInheritStrategy());
			}
			rlt = org.queryDatasets(dataSourceName, priv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	private Collection<String> queryRoleDataSets(int[] roleIDs,
			String dataSourceName, int priv) {
		// Builds one placeholder per role id. Roles {3,7} give "role_id IN (?,?)" with parameters
		// [3, 7, dataSourceName, priv]; the parameters must be added in placeholder order.
		int len = roleIDs.length;
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append("SELECT dataset_name FROM t_role_dataset_privilege WHERE role_id IN (");
		for (int i = 0; i < len; i++) {
			sqlbuf.append("?");
			// Breaking after the last placeholder keeps a trailing comma out of the IN list.
			if (i == len - 1) {// 如果是最后一个元素
				break;
			} else {
				sqlbuf.append(",");
			}
		}
		sqlbuf.append(") AND datasource_name=? AND privilege_symbol=?");
		List<Object> params = new ArrayList<Object>(len + 2);
		for (int i = 0; i < len; i++) {
			params.add(roleIDs[i]);
		}
		params.add(dataSourceName);
		params.add(priv);
		return queryStringsByList(sqlbuf.toString(), params);
	}

	/**
	 * 根据用户权限查询数据集字段
	 * 
	 * @param userID
	 * @param dataSourceName
	 * @param priv
	 * @return
	 */
	private Collection<String> queryUserFields(String userID,
			String dataSourceName, String dataSetName, int priv) {
		String sql = "SELECT field_name FROM t_user_dataset_field_privilege WHERE user_id=? AND datasource_name=? AND dataset_name=? AND privilege_symbol=?";
		Object[] params = { userID, dataSourceName, dataSetName, priv };
		return queryStringsByArray(sql, params);
	}

	/**
	 * 根据机构权限查询数据集字段
	 * 
	 * @param orgID
	 * @param dataSourceName
	 * @param priv
	 * @return
	 */
	private Collection<String> queryOrgFields(int orgID,
			String dataSourceName, String dataSetName, int priv) {
		List rlt = new ArrayList();
		try {
			Organization org = new Organization(orgID);
			String inherit = ReadConfInfo
					.getPropery("conf_orgInherit");
			// Same strategy choice as queryOrgDataSets. Returns an empty list when the strategy
			// query throws.
			if ("1".equals(inherit)) {
				org.loadStrategy(new InheritStrategy());
			} else if ("0".equals(inherit)) {
				org.loadStrategy(new UnInheritStrategy());
			}
			// The strategy query receives this organization's id with the data source, data set
			// and priv arguments unchanged.
			rlt = org.queryFields(dataSourceName, dataSetName, priv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	private Collection<String> queryRoleFields(int[] roleIDs,
			String dataSourceName, String dataSetName, int priv) {
		// Same placeholder scheme as queryRoleDataSets, plus a dataset_name parameter, hence a
		// list capacity of len + 3.
		int len = roleIDs.length;
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append("SELECT field_name FROM t_role_dataset_field_privilege WHERE role_id IN (");
		for (int i = 0; i < len; i++) {
			sqlbuf.append("?");
			if (i == len - 1) { // 如果是最后一个元素
				break;
			} else {
				sqlbuf.append(",");
			}
		}
		sqlbuf.append(") AND datasource_name=? AND dataset_name=? AND privilege_symbol=?");
		List<Object> params = new ArrayList<Object>(len + 3);
		for (int i = 0; i < len; i++) {
			params.add(roleIDs[i]);
		}
		params.add(dataSourceName);
		params.add(dataSetName);
		params.add(priv);
		return queryStringsByList(sqlbuf.toString(), params);
	}

	private Collection<String> queryStringsByArray(String sql, Object[] params) {
		// Arrays.asList gives a fixed-size list view over the array without copying it.
		return queryStringsByList(sql, Arrays.asList(params));
	}

	/**
	 * 执行SQL，查询String结果
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	private Collection<String> queryStringsByList(String sql, List params) {
		// Collects column 1 of every row in result order. On an exception the rows read so far are
		// returned, and the DBAccess is closed after the catch, so a caught failure still releases
		// it.
		DBAccess dba = new DBAccess();
		Collection<String> list = new ArrayList<String>();
		try {
			ResultSet rs = dba.executeQuery(sql, params);
			while (rs.next()) {
				String str = rs.getString(1);
				list.add(str);
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dba.close();
		return list;
	}

	/**
	 * 执行SQL，查询第一个字符串
	 * 
	 * @param sql
	 * @param params
	 * @return 如果未找到，则返回null
	 */
	private String queryFirstString(String sql, Object[] params) {
		// Returns the first value in query order, or null when the query yields no rows.
		Collection<String> strs = queryStringsByArray(sql, params);
		String result = null;
		if (strs == null || strs.isEmpty()) {
			result = null;
		} else {
			result = strs.iterator().next();
		}
		return result;
	}

	/**
	 * Joins Display_Type@Display_ReferDataSet@Display_Define for each row matching the data set
	 * and column; the data source is not part of the match. Rows are concatenated with no
	 * separator, so row (1, deptDs, id) gives "1@deptDs@id", and no rows give "".
	 */
	public String getFieldRelatedDataSet(String datasetName, String fieldName) {
		DBAccess dba = new DBAccess();
		StringBuffer json = new StringBuffer();

		String sql = null;
		ResultSet rs = null;
		sql = "select * from rt_ngr_dsfielddisplay where DataSet_Name = ? and Column_Name = ?";

		List params = new ArrayList();
		params.add(datasetName);
		params.add(fieldName);
		try {
			rs = dba.executeQuery(sql, params);
			while (rs.next()) {
				json.append(rs.getString("Display_Type")).append("@")
						.append(rs.getString("Display_ReferDataSet"))
						.append("@").append(rs.getString("Display_Define"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		dba.close();
		return json.toString();
	}

	public void addEditStyle(String dataSetName, String dataSourceName,
			String columnName, String editor, String editorArg,
			String editorConfig, String editorConfigArg) {
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;

		try {
			dba = new DBAccess();
			List params = new ArrayList();

			// Takes the insert branch whenever getEditStyle returns "", which happens both with no
			// matching row and with a row whose editorConfig is empty.
			if ("".equals(getEditStyle(dataSourceName, dataSetName, columnName))) {
				sql = "insert into rt_ngr_dsfielddisplay(DataSource_Name,DataSet_Name,Display_Type,Display_Define,Display_ReferDataSet,Column_Name,editor,editorArg,editorConfig,editorConfigArg) values(?,?,?,?,?,?,?,?,?,?)";
				params.add(dataSourceName);
				params.add(dataSetName);
				// New rows get Display_Type 0 with empty refer-data-set and define;
				// getDataSetFieldShowValue skips rows with exactly these values.
				params.add(0);
				params.add("");
				params.add("");
				params.add(columnName);
				params.add(editor);
				params.add(editorArg);
				params.add(editorConfig);
				params.add(editorConfigArg);
			} else {
				sql = "update rt_ngr_dsfielddisplay set editor=?,editorArg=?,editorConfig=?,editorConfigArg=? where DataSource_Name=? and DataSet_Name=? and Column_Name=?";
				params.add(editor);
				params.add(editorArg);
				params.add(editorConfig);
				params.add(editorConfigArg);
				params.add(dataSourceName);
				params.add(dataSetName);
				params.add(columnName);
			}
			dba.executeUpdate(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// No statement is created here, so this call only closes the DBAccess.
			closeQuietly(dba, pstmt, null);
		}
	}

	/**
	 * When several rows match, the last one read supplies the values. The result is
	 * editor@editorArg@editorConfig@editorConfigArg, or "" when editorConfig is empty.
	 */
	public String getEditStyle(String dataSourceName, String dsName,
			String fieldName) {
		StringBuffer json = new StringBuffer();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;

		try {
			dba = new DBAccess();
			sql = "select * from rt_ngr_dsfielddisplay where DataSource_Name = ? and DataSet_Name = ? and Column_Name = ?";

			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(dsName);
			params.add(fieldName);
			rs = dba.executeQuery(sql, params);

			String editor = "";
			String editorArg = "";
			String editorConfig = "";
			String editorConfigArg = "";
			while (rs.next()) {
				editor = rs.getString("editor");
				editorArg = rs.getString("editorArg");
				editorConfig = rs.getString("editorConfig");
				editorConfigArg = rs.getString("editorConfigArg");
			}

			if (!"".equals(editorConfig)) {
				json.append(editor).append("@").append(editorArg).append("@")
						.append(editorConfig).append("@")
						.append(editorConfigArg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			dba.close();
		}
		return json.toString();
	}

	/**
	 * Nothing is held between calls, since every method opens and closes its own connection or
	 * reader.
	 */
	@Override
	public void release() {

	}

	/**
	 * Joins type@referDataSet@define for matching rows with no separator between rows, skipping
	 * the blank rows that addEditStyle inserts (type "0" with both other values empty).
	 */
	public String getDataSetFieldShowValue(String dataSourceName,
			String dsName, String fieldName) {
		StringBuffer json = new StringBuffer();
		PreparedStatement pstmt = null;
		String sql = null;
		DBAccess dba = null;
		ResultSet rs = null;

		try {
			dba = new DBAccess();
			sql = "select * from rt_ngr_dsfielddisplay where DataSource_Name = ? and DataSet_Name = ? and Column_Name = ?";

			List params = new ArrayList();
			params.add(dataSourceName);
			params.add(dsName);
			params.add(fieldName);
			rs = dba.executeQuery(sql, params);

			while (rs.next()) {
				String type = rs.getString("Display_Type");
				String rds = rs.getString("Display_ReferDataSet");
				String define = rs.getString("Display_Define");

				if ("0".equals(type) && "".equals(rds) && "".equals(define)) {
					continue;
				}

				json.append(type).append("@").append(rds).append("@")
						.append(define);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(dba, pstmt, rs);
		}
		return json.toString();
	}

	/**
	 * External general and parameter entities are switched off before build. A parse or IO error
	 * is printed and null is returned.
	 */
	private static Document parseDocument(String docStr) {
		Document rlt = null;

		StringReader sr = new StringReader(docStr);
		InputSource is = new InputSource(sr);
		try {
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			rlt = builder.build(is);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rlt;
	}

	/**
	 * Returns column metadata rather than names. From the structure XML, name and title are both
	 * set from the field attribute; otherwise each column's ColInfoBase is copied from a data set
	 * loaded with a null request, and no column is skipped here.
	 */
	public List<ColInfoBase> getDataSetFields(String dataSourceName,
			String dataSetName) {
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		try {
			String dataSetStructure = DataSetTools.getDataSetStructure(
					dataSourceName, dataSetName);
			Logger.debug("数据集结构信息：" + dataSetStructure);
			if (!"".equals(dataSetStructure)) {
				Document doc = parseDocument(dataSetStructure);
				Element root = doc.getRootElement();

				List fieldStructureList = root
						.getChildren("fieldStructure");
				if (fieldStructureList != null) {
					for (int i = 0; i < fieldStructureList.size(); i++) {
						Element fieldStructureElement = (Element) fieldStructureList
								.get(i);
						ColInfoBase base = new ColInfoBase();

						base.setColName(fieldStructureElement
								.getAttributeValue("field"));
						base.setColTitle(fieldStructureElement
								.getAttributeValue("field"));
						// Byte.valueOf accepts decimal text from -128 to 127; "1" gives 1.
						// Anything else throws NumberFormatException, and the outer catch then
						// returns the columns built so far.
						base.setDataType(Byte.valueOf(fieldStructureElement
								.getAttributeValue("dataType")));

						rlt.add(base);
					}
				}
			} else {
				DataSet ds = DataSetTools.getDataSet(dataSourceName,
						dataSetName, null, false, "-1", "-1");
				for (int i = 0; ds != null && i < ds.getColCount(); i++) {
					rlt.add(ds.getColInfo(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rlt;
	}
}
