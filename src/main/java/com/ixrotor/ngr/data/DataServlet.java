/*
 * Answers lookup requests from the report design front end over HTTP. doGet reads an integer
 * action parameter and hands off to one query helper, and that helper builds an XML or JSON string
 * that is written to the response without caching. Before the switch, setRequestAttributes stores
 * the decoded report name, the optional raqDataSets JSON and the default alias language as request
 * attributes, and several helpers read those attributes back. Helpers get short-lived DB, data-set
 * and alias managers from factory utilities and release them after use. Data-set definitions are
 * read from files named source.set.xml under the data-set path, and getSql turns such a file back
 * into a select statement followed by '#' and a macro list.
 */
package com.ixrotor.ngr.data;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.PwdUtils;
import com.runqian.base4.util.SQLParser;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.RQConnection;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.factory.CreateDataSetTree;
import com.ixrotor.interfaces.IDataSetTree;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state apart from constants, so concurrent requests share nothing here.
 * doPost delegates to doGet, so GET and POST accept the same action codes and parameters.
 */
public class DataServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	// ---------------------------------------------------------
	// 查询方式（1：查询数据源，
	// 2：查询数据库模式列表，
	// 3：查询数据表列表，
	// 4：查询表字段，
	// 7：查询数据源，
	// 8：查询数据库模式列表，
	// 9：查询数据表列表，
	// 10:查询数据源,模式,表列表,
	// 11:查询表字段，
	// 5：查询数据集，
	// 6：查询数据集字段，
	// 12:查询数据源树(用于字段选择时),
	// 13:查询数据集树(用于复杂查询时),
	// 14:查询数据集行,
	// 15:查询报表单元位置,
	// 16:查询报表列表
	// 17:查询所有数据集
	// 18:获取某些个数据集的信息(用于复杂查询时)
	// 22:获取自动保存时间
	public static final int QUERY_DATASOURCE = 1;
	public static final int QUERY_DBSCHEMA = 2;
	public static final int QUERY_DBTABLE = 3;
	public static final int QUERY_DBFIELD = 4;
	public static final int QUERY_DATASET = 5;
	public static final int QUERY_DSFIELD = 6;
	public static final int QUERY_DATASOURCE_FOR_INPUT = 7;
	public static final int QUERY_DBSCHEMA_FOR_INPUT = 8;
	public static final int QUERY_DBTABLE_FOR_INPUT = 9;
	public static final int QUERY_DMT_FOR_INPUT = 10;
	public static final int QUERY_DBFIELD_FOR_INPUT = 11;
	public static final int QUERY_DATASS_TREE = 12;
	public static final int QUERY_DATASET_FOR_COMPLEX = 13;
	public static final int QUERY_DATABASE_FOR_TDB = 14;
	public static final int QUERY_REPORT_FOR_TDB = 15;
	public static final int QUERY_REPORTS = 16;
	public static final int QUERY_DATASETS = 17;
	public static final int QUERY_DATASET_INFO_FOR_COMPLEX = 18;
	/**
	 * Codes 19 to 21 produce JSON arrays, not XML, even though setNoCacheHeaders declares text/xml
	 * for every response.
	 */
	public static final int QUERY_TABLES = 19;
	public static final int QUERY_SCHEMAS = 20;
	public static final int QUERY_FIELDS = 21;
	public static final int QUERY_AUTO_SAVE_TIME = 22;
	// ---------------------------------------------------------

	private static final String RAQ_DATA_SETS = "raqDataSets";
	/**
	 * Request parameter names shared by the table, schema and field lookups. Their values arrive
	 * encoded and pass through Base64Util before use.
	 */
	private static final String DATA_SOURCE = "dataSource";
	private static final String SCHEMA = "schema";
	private static final String DB_TABLE = "dbTable";
	/**
	 * Private, unlike the public codes above. doGet still dispatches code 23 to getFieldShowValue.
	 */
	private static final int QUERY_FIELD_SHOW_VALUE=23;

	// This method sets the common response settings
	private void setNoCacheHeaders(HttpServletResponse resp)
	{
		resp.setHeader("Pragma", "No-cache");
		resp.setHeader("Cache-Control", "no-cache");
		resp.setDateHeader("Expires", -10);

		// The content type and charset must be set before doGet calls getWriter, or the UTF-8
		// charset does not apply to the writer that emits Chinese aliases and labels.
		resp.setContentType("text/xml;charset=UTF-8");
	}

	// 解码请求参数，并设置报表名、数据集json和语言属性
	private void setRequestAttributes(HttpServletRequest req)
	{
		// reportName stays null when the parameter is absent, because getDecodedParam decodes only
		// values that are present.
		String report = getDecodedParam(req, "report");
		req.setAttribute("reportName", report);

		String dataSetJSON = getDecodedParam(req, RAQ_DATA_SETS);
		// An empty decoded value is turned into null. getDataSourceList and getDataSetTree then
		// need only one null test to choose between the JSON-restricted list and the full list of
		// data sources.
		if ("".equals(dataSetJSON))
		{
			dataSetJSON = null;
		}
		req.setAttribute("dataSetJSON", dataSetJSON);

		// If reading the default alias throws, the exception is printed and language stays the
		// empty string. Alias lookups later in the request then run with an empty language instead
		// of failing.
		AliasManager aliasManager = AliasManager.getInstance();
		String defAlias = "";
		try
		{
			defAlias = aliasManager.getDefAlias();
		}
		catch (FendavikException e)
		{
			e.printStackTrace();
		}
		req.setAttribute("language", defAlias);
	}

	/**
	 * Returns null when the request or the parameter is missing. Otherwise returns the parameter
	 * value passed through Base64Util.Base64Decode.
	 */
	private String getDecodedParam(HttpServletRequest req, String param)
	{
		if (req == null)
		{
			return null;
		}
		String result = req.getParameter(param);
		if (result != null)
		{
			result = Base64Util.Base64Decode(result);
		}
		return result;
	}

	/**
	 * The order of steps matters: headers first, then request attributes, then the action switch,
	 * and the writer only at the end. Helpers rely on the language and dataSetJSON attributes
	 * being set. Any exception thrown inside the try is printed and swallowed, leaving result
	 * empty, so the client receives an empty body rather than an error status.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Here we writes out the response buffer depending
		// on what request we get
		setNoCacheHeaders(resp);

		setRequestAttributes(req);

		String language = (String) req.getAttribute("language");

		String actionStr = req.getParameter("action");
		// This parse sits outside the try block. A missing or non-numeric action therefore escapes
		// doGet as an exception instead of producing an empty body.
		int action = Integer.valueOf(actionStr);
		String result = "";
		// One shared buffer is passed to the helpers that take a StringBuffer, and they append
		// their fragments to it. The other helpers build their own strings.
		StringBuffer sb = new StringBuffer();
		try
		{
			// 查询数据源
			if (QUERY_DATASOURCE == action)
			{
				result = getDataSourceList(req);
			}
			// 查询数据库模式列表
			else if (QUERY_DBSCHEMA == action)
			{
			}
			// 查询数据表列表
			else if (QUERY_DBTABLE == action)
			{
				result = getDBTableList(req);
			}
			// 查询数据表字段
			else if (QUERY_DBFIELD == action)
			{
			}
			// 查询数据集
			else if (QUERY_DATASET == action)
			{
				result = getDataSetTree(req);
			}
			// 查询数据集字段
			else if (QUERY_DSFIELD == action)
			{
				// Uses the language attribute read above for data-set and column aliases.
				result = getDataSetsXml(req,language);
			}// 查询数据源,用于输入对话框
			else if (QUERY_DATASOURCE_FOR_INPUT == action)
			{
				result = getDataSourceForInput(req);
			} // 查询数据库模式列表,用于输入对话框
			else if (QUERY_DBSCHEMA_FOR_INPUT == action)
			{
				result = getSchemaForInput(req);
			}// 查询数据表,用于输入对话框
			else if (QUERY_DBTABLE_FOR_INPUT == action)
			{
				result = getTableForInput(req);
			}// 查询数据源,数据库模式，表,用于输入对话框
			else if (QUERY_DMT_FOR_INPUT == action)
			{
				// Combines three lists in one body; getDmtForInput describes the separator layout.
				result = getDmtForInput(req);
			}// 查询数据表字段,用于输入对话框
			else if (QUERY_DBFIELD_FOR_INPUT == action)
			{
				result = getFieldForInput(req, sb);
			}// 查询数据源树,用于选择数据源,数据集,列 树型结构
			else if (QUERY_DATASS_TREE == action)
			{
				result = getDataSourceTree(req,language);
			}// 查询数据集树,用于选择数据集，树型结构
			else if (QUERY_DATASET_FOR_COMPLEX == action)
			{
				result = getDataSetTreeForComplex(req,language);
			}// 查询数据集信息,用于选择数据集，树型结构
			else if (QUERY_DATASET_INFO_FOR_COMPLEX == action)
			{
				result = getDataSetInfoForComplex(req,language);
			}// 查询数据集行,用于设置报表样式，单元格单元格内容属性
			else if (QUERY_DATABASE_FOR_TDB == action)
			{
				result = searchDataSetRows(req, sb);
			}// 查询报表列表
			else if (QUERY_REPORTS == action)
			{
				result = getReportsXml(sb);
			}// 查询数据集列表
			else if (QUERY_DATASETS == action)
			{
				result = getDataSetNamesXml(sb, req);
			}// 查询报表单元位置
			else if (QUERY_REPORT_FOR_TDB == action)
			{
				result = searchReportCells(req, sb);
			}
			// 查询表
			else if (QUERY_TABLES == action)
			{
				result = getTablesJson(req);
			}
			// 查询数据库模式列表
			else if (QUERY_SCHEMAS == action)
			{
				result = getSchemasJson(req);
			}
			// 查询表字段
			else if (QUERY_FIELDS == action)
			{
				result = getFieldsJson(req);
			}

			// 获取自动保存时间
			else if (QUERY_AUTO_SAVE_TIME == action)
			{
				// The configured value is written as the raw body, not wrapped in XML. A missing
				// key yields whatever ReadConfInfo returns.
				result = ReadConfInfo.getPropery("conf_autoSaveDelay");
			}
			// 获取字段显示值
			else if (QUERY_FIELD_SHOW_VALUE == action)
			{
				result = getFieldShowValue(req);
			}
			else
			{
				// Unknown codes leave result empty. The assert fires only when the JVM runs with
				// assertions enabled; otherwise the request ends with an empty body.
				assert false : "无效的HTTP请求！";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Exactly one string is written per request, after all processing, and the writer is then
		// closed.
		PrintWriter out = resp.getWriter();
		out.write(result);
		out.close();
	}

	/**
	 * 查询报表单元位置,用于设置报表样式
	 * 
	 * @param req
	 * @param sb
	 * @return
	 * @throws Exception
	 */
	private String searchReportCells(HttpServletRequest req, StringBuffer sb) throws Exception
	{
		// Expects dataSourceName, reportName, qNum and qName parameters. qNum filters on the first
		// report column and qName on the second.
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
		String reportName = Base64Util.Base64Decode("reportName", req);
		// Rejecting path separators keeps reportName to a single file name inside the
		// complex-report folder before it is joined into the path below.
		checkFileName(reportName);
		String qNum = Base64Util.Base64Decode("qNum", req);
		String qName = Base64Util.Base64Decode("qName", req);
		Context ctx = new Context(); // 生成Context对象
		Connection con = null;
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		// The manager is released as soon as the DataSource is fetched; only the DataSource object
		// is used after this.
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		dbMgr.release();

		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		ReportDefine rd = null;
		IDataReader idr = null;
		try
		{
			idr = IOManagerUtils.getReader();
			// The report definition is read from the complex-report path plus reportName plus
			// ".raq". The reader is closed in finally whether reading or connecting succeeds or
			// fails, and the exception is rethrown.
			rd = (ReportDefine) ReportUtils.read(idr.getInputStream(NGRPathUtils.getComplexReportRaqFilePath()
					+ reportName + ".raq"));
			con = dataSource.getConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (idr != null)
			{
				idr.close();
			}
		}

		// Registers the connection under the data-source name, so the engine can find it by that
		// name while it computes the report.
		ctx.setConnection(dataSourceName, con);

		Engine engine = new Engine(rd, ctx);
		IReport iReport = null;
		try
		{
			// The connection is closed as soon as calc returns or throws. The filtering below only
			// reads the computed report.
			iReport = engine.calc();
		}
		finally
		{
			if (con != null)
			{
				con.close();
			}
		}

		// Rows are numbered from 1. A row whose first or second cell has a null value is skipped.
		// Each matching row becomes a <table> fragment with col1, col2 and the row number as col3;
		// no root element is added.
		for (int rowIndex = 1; rowIndex <= iReport.getRowCount(); rowIndex++)
		{
			INormalCell colOne = iReport.getCell(rowIndex, (short) 1);
			INormalCell colTwo = iReport.getCell(rowIndex, (short) 2);
			if (colOne.getValue() == null || colTwo.getValue() == null)
			{
				continue;
			}
			else
			{
				// With both filters empty every row matches. With both set, a row matches if
				// column one contains qNum or column two contains qName. With only one set, only
				// that column is tested. Example: qNum "01" and an empty qName match a row whose
				// first cell is "A01", whatever the second cell holds.
				if (qNum.equals("") && qName.equals(""))
				{
					sb.append("<table>");
					sb.append("<col1>" + colOne.getValue().toString() + "</col1>");
					sb.append("<col2>" + colTwo.getValue().toString() + "</col2>");
					sb.append("<col3>" + rowIndex + "</col3>");
					sb.append("</table>");
				}
				else if (!qNum.equals("") && !qName.equals(""))
				{
					if (colOne.getValue().toString().contains(qNum)
							|| colTwo.getValue().toString().contains(qName))
					{
						sb.append("<table>");
						sb.append("<col1>" + colOne.getValue().toString() + "</col1>");
						sb.append("<col2>" + colTwo.getValue().toString() + "</col2>");
						sb.append("<col3>" + rowIndex + "</col3>");
						sb.append("</table>");
					}
				}
				else if (!qNum.equals("") && colOne.getValue().toString().contains(qNum))
				{
					sb.append("<table>");
					sb.append("<col1>" + colOne.getValue().toString() + "</col1>");
					sb.append("<col2>" + colTwo.getValue().toString() + "</col2>");
					sb.append("<col3>" + rowIndex + "</col3>");
					sb.append("</table>");
				}
				else if (!qName.equals("") && colTwo.getValue().toString().contains(qName))
				{
					sb.append("<table>");
					sb.append("<col1>" + colOne.getValue().toString() + "</col1>");
					sb.append("<col2>" + colTwo.getValue().toString() + "</col2>");
					sb.append("<col3>" + rowIndex + "</col3>");
					sb.append("</table>");
				}
			}
		}
		String result = sb.toString();
		return result;
	}

	/**
	 * 查询数据源srbbfx下的所有数据集
	 * 
	 * @param sb
	 * @param request 
	 * @return
	 * @throws Exception
	 */
	private String getDataSetNamesXml(StringBuffer sb, HttpServletRequest request) throws Exception
	{
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		// The data-source name srbbfx is fixed here. Each data set the manager returns for this
		// request under it becomes a <table name=.../> fragment.
		List<String> list =  dsMgr.getDataSets(request, "srbbfx");
		dsMgr.release();
		for (int i = 0; i < list.size(); i++)
		{
			sb.append("<table name=\"" + list.get(i) + "\"></table>");
		}
		String result = sb.toString();
		return result;
	}

	/**
	 * 读取所有报表名称
	 * 
	 * @param sb
	 * @return
	 */
	private String getReportsXml(StringBuffer sb)
	{
		// Each array from getReports is read as a pair: index 1 becomes the name attribute and
		// index 0 the code attribute.
		List<String[]> list = DataSetManager.getReports();
		for (int i = 0; i < list.size(); i++)
		{
			sb.append("<table name=\"" + list.get(i)[1]+ "\" code=\"" + list.get(i)[0]+ "\"></table>");
		}
		String result = sb.toString();
		return result;
	}

	/**
	 * Runs a data set's SQL against its data source and returns the rows whose first two columns
	 * match qNum or qName, as <table><num/><name/></table> fragments. getSql rebuilds the SQL from
	 * the definition file, and each SQL parameter takes the default value from that file.
	 */
	private String searchDataSetRows(HttpServletRequest req, StringBuffer sb) throws Exception
	{
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
		String tName = Base64Util.Base64Decode("tName", req);
		// Both names become part of a file path below, so names containing path separators are
		// rejected first.
		checkFileName(dataSourceName);
		checkFileName(tName);

		String qNum = Base64Util.Base64Decode("qNum", req);
		String qName = Base64Util.Base64Decode("qName", req);

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		DataSource dataSource = dbMgr.getDataSource(dataSourceName);
		dbMgr.release();

		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		Context ctx = new Context();
		// The DataSource is registered as a connection factory under the same name that is set on
		// the data-set config below, so the data-set factory can open its own connection by that
		// name.
		ctx.setConnectionFactory(dataSourceName, dataSource);

		DataSet ds = null;
		Element rootElement = null;
		InputStream is = null;

		SQLDataSetFactory sdsf = new SQLDataSetFactory();
		SQLDataSetConfig sqlDataSetConfig = new SQLDataSetConfig();

		// 设置数据集的名称
		sqlDataSetConfig.setName("test");
		// 设置数据源
		sqlDataSetConfig.setDataSourceName(dataSourceName);

		IDataReader idr = null;

		try
		{
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + tName + ".xml");
			// Validation is off, and external general and parameter entities are disabled, so the
			// definition file is parsed without loading any outside content.
			SAXBuilder builder = new SAXBuilder(false);
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			rootElement = doc.getRootElement();
			// getSql returns the SQL, then '#', then the macros; only the text before the first
			// '#' is executed. Example: "select a,b from t where 1=1 #m1;m2" runs "select a,b from
			// t where 1=1 ".
			String sql = getSql(rootElement).split("#")[0];
			sqlDataSetConfig.setSQL(sql);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Both the reader and the stream are closed here. A parse failure is rethrown above,
			// so the parameter loop below runs only with a parsed rootElement.
			if (idr != null)
			{
				idr.close();
			}
			if (is != null)
			{
				is.close();
			}
		}
		sqlDataSetConfig.setSchema(null);
		// Each parameter element adds its text as the SQL parameter name, with its type attribute
		// parsed as a byte. Its defaultValue becomes the value set on the context. A leading '@'
		// stays in the SQL name but is removed for the context, so "@year" is added as "@year" and
		// its value is set under "year".
		if (rootElement.getChild("parameters") != null)
		{
			Element params = rootElement.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++)
			{
				Element param = (Element) paramsList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String typeValue = param.getAttributeValue("type");
				String paramName = param.getText();
				String newParamName = paramName;
				if (paramName.indexOf("@") == 0)
				{
					newParamName = paramName.substring(1, paramName.length());
				}

				String paramValue = defaultValue;
				// 设置SQL语句参数
				sqlDataSetConfig.addParam(paramName, Byte.valueOf(typeValue));
				ctx.setParamValue(newParamName, paramValue);
			}
		}
		// Creating the data set runs the query through the connection factory registered on ctx,
		// using the parameter values set above.
		ds = sdsf.createDataSet(ctx, sqlDataSetConfig, true);
		int rowCount = ds.getRowCount();
		for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++)
		{
			Object[] rowData = ds.getRowData(rowIndex);
			// Skips a row only when it matches nothing. Both filters empty: the left side is
			// false, so every row is kept. qNum "7" with qName empty: the right side is true, so a
			// row is kept only if column 0 contains "7". Both filters set: a row is kept if either
			// column contains its filter.
			if ((qNum.equals("") ? !qName.equals("") : rowData[0].toString().indexOf(qNum) == -1)
					&& (qName.equals("") ? !qNum.equals("") : rowData[1].toString().indexOf(qName) == -1))
			{
				continue;
			}
			else
			{
				sb.append("<table>");
				sb.append("<num>" + rowData[0] + "</num>");
				sb.append("<name>" + rowData[1] + "</name>");
				sb.append("</table>");
			}
		}
		String result = sb.toString();
		return result;
	}

	/**
	 * Returns the field XML that buildFieldXml builds from the dataSource, schema and dbTable
	 * parameters.
	 */
	private String getFieldForInput(HttpServletRequest req, StringBuffer sb) throws Exception
	{
		StringBuffer buf = new StringBuffer();

		String dbField = buildFieldXml(req);
		buf.append(dbField);
		String result = buf.toString();
		return result;
	}

	/**
	 * Layout: sourceXml _|_ schemaXml _|_ tableXml __|__ schema _|_ table, where the last two are
	 * the decoded request values. Example: schema "dbo" and table "orders" give a body ending in
	 * "</root>__|__dbo_|_orders".
	 */
	private String getDmtForInput(HttpServletRequest req) throws Exception
	{
		StringBuffer buf = new StringBuffer();

		String schemaName = getDecodedParam(req, SCHEMA);
		String tableName = getDecodedParam(req, DB_TABLE);
		buf.append(getDataSourceForInput(req)).append("_|_");
		buf.append(getSchemaForInput(req)).append("_|_");
		buf.append(getTableForInput(req));
		buf.append("__|__");
		buf.append(schemaName).append("_|_").append(tableName);
		return buf.toString();
	}

	// 构建数据源XML
	private String getDataSourceList(HttpServletRequest req) throws Exception
	{
		// The manager stays open through buildDataSourceXml, because that step looks up each
		// DataSource by name to read its dbType. It is released afterwards.
		IDBManager dbManager = DataManagerUtils.newDBManager();

		List<NameAliasPair> dsList = null;
		// 导入json的数据源
		String datasetJSON = (String) req.getAttribute("dataSetJSON");
		// dataSetJSON is the attribute prepared in setRequestAttributes. A non-null value limits
		// the list to the sources named in the JSON; null lists every source visible to the
		// request, with aliases in the request language.
		if (datasetJSON != null)
		{
			dsList = parseDataSourceJson(datasetJSON);
		}
		else
		{ // 没有json，则显示所有数据源
			dsList = getDataSourceAliasPairs(dbManager, req);
		}
		String xml = buildDataSourceXml(dsList, dbManager);
		dbManager.release();
		return xml;
	}

	/**
	 * 从json中解析出数据源信息，并获得别名
	 * 
	 * @param jsonStr
	 * @return
	 */
	private List<NameAliasPair> parseDataSourceJson(String jsonStr)
	{
		// Expects an array of objects with a required name and an optional alias; a missing alias
		// falls back to the name. On any parse error the exception is printed and the pairs
		// collected so far are returned. Example: if the second object lacks name, only the first
		// pair is returned.
		List<NameAliasPair> pairs = new ArrayList<NameAliasPair>();
		try
		{
			JSONArray jsonArr = new JSONArray(jsonStr);
			for (int i = 0; i < jsonArr.length(); i++)
			{
				JSONObject jObj = jsonArr.getJSONObject(i);
				String dsName = jObj.getString("name");
				String dsAlias = jObj.has("alias") ? jObj.getString("alias") : dsName;
				NameAliasPair pair = new NameAliasPair(dsName, dsAlias);
				pairs.add(pair);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pairs;
	}

	/**
	 * 获得所有的数据源名称和别名
	 * 
	 * @param dbManager
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private List<NameAliasPair> getDataSourceAliasPairs(IDBManager dbManager, HttpServletRequest req) throws Exception
	{
		// Pairs each name from getDataSources(req) with its alias in the request language. The
		// alias manager created here is released before returning, while the DB manager passed in
		// is left for the caller to release.
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		String lang = (String) req.getAttribute("language");

		List<NameAliasPair> pairs = new ArrayList<NameAliasPair>();
		List<String> dataSources = dbManager.getDataSources(req);
		for (String dsName : dataSources)
		{
			String dsAlias = aliasMgr.getDataSourceAlias(dsName, lang);
			NameAliasPair pair = new NameAliasPair(dsName, dsAlias);
			pairs.add(pair);
		}
		aliasMgr.release();
		return pairs;
	}

	/**
	 * 实现输出XML数据源结构
	 * 
	 * @param dataSources
	 * @param dbManager
	 * @return dataSourceXml
	 */
	private String buildDataSourceXml(List<NameAliasPair> dataSources, IDBManager dbManager)
	{
		// Produces <root> with one datasource element per pair, carrying the alias as name, the
		// real name as value, selected=false and the dbType. Names with no DataSource are skipped,
		// so a JSON list can name sources that are missing without breaking the output.
		StringBuffer buf = new StringBuffer();
		try
		{
			buf.append("<root>");
			for (NameAliasPair pair : dataSources)
			{
				String dsName = pair.getName();
				String dsAlias = pair.getAlias();
				DataSource ds = dbManager.getDataSource(dsName);
				if (ds == null)
				{
					continue;
				}
				// Alias and name are escaped because they go inside double-quoted attributes and
				// may come straight from client JSON.
				buf.append("<datasource ").append("name=\"").append(escapeXml(dsAlias)).append("\" ");
				buf.append("value=\"").append(escapeXml(dsName)).append("\" ");
				buf.append("selected=\"false\" ");
				buf.append("dbType=\"").append(ds.getDBType()).append("\" ");
				buf.append("/>");
			}
			buf.append("</root>");
		}
		catch (Exception e)
		{
			// On failure the partly built buffer is returned, possibly without its closing
			// </root>.
			e.printStackTrace();
		}

		return buf.toString();
	}

	/**
	 * 取得dataSetTree的xml字符串
	 * 
	 * @param req
	 * @return
	 */
	private String getDataSetTree(HttpServletRequest req)
	{
		// Chooses between the JSON-restricted tree and the full tree, using the null convention
		// prepared by setRequestAttributes.
		String result = null;
		String datasetJSON = (String) req.getAttribute("dataSetJSON");
		if (datasetJSON != null)
		{ // 从JSON读取数据集
			result = getDataSetTreeFromJSON(datasetJSON, req);
		}
		else
		{ // 读取全部的数据集
			result = buildDataSetTreeFromDB(req);
		}
		return result;
	}

	/**
	 * 从json构造DatasetTreeXml
	 * 
	 * @param jsonStr
	 * @param req
	 * @return
	 */
	public String getDataSetTreeFromJSON(String jsonStr, HttpServletRequest req)
	{
		// Emits <root> with one <nodes label=alias value=name> element per JSON source. A source
		// that has a dataSets array lists exactly those data sets; a source without one falls back
		// to every data set the managers report for it. On error the partial buffer is returned.
		StringBuffer buf = new StringBuffer();
		try
		{
			buf.append("<root>");
			JSONArray jsonArr = new JSONArray(jsonStr);

			for (int i = 0; i < jsonArr.length(); i++)
			{
				JSONObject srcObj = jsonArr.getJSONObject(i);
				String name = srcObj.getString("name");
				String alias = srcObj.has("alias") ? srcObj.getString("alias") : name;
				buf.append("<nodes label=\"").append(escapeXml(alias)).append("\" value=\"").append(escapeXml(name)).append("\">");

				// A present but empty dataSets array still takes this branch, and
				// appendDataSetNodes then writes its placeholder node.
				if (srcObj.has("dataSets"))
				{// JSON中有数据集列表
					appendDataSetNodes(buf, srcObj.getJSONArray("dataSets"));
				}
				else
				{// 读取全部的数据集
					appendDataSetTree(buf, req, name);
				}

				buf.append("</nodes>");
			}
			buf.append("</root>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * JSON中有数据集列表, 遍历输出子节点
	 * 
	 * @param buf
	 * @param jsonArr
	 */
	private void appendDataSetNodes(StringBuffer buf, JSONArray jsonArr)
	{
		// A null or empty array yields one placeholder node, so each source in the JSON tree has
		// at least one child. Parse errors are printed, and nodes already appended stay in the
		// buffer.
		try
		{
			if (jsonArr != null && jsonArr.length() > 0)
			{ // 有数据集
				for (int i = 0; i < jsonArr.length(); i++)
				{
					JSONObject setObj = jsonArr.getJSONObject(i);
					String name = setObj.getString("name");
					String alias = setObj.has("alias") ? setObj.getString("alias") : name;
					buf.append("<node label=\"").append(escapeXml(alias)).append("\" value=\"").append(escapeXml(name)).append("\"/>");
				}
			}
			else
			{// 无数据集
				buf.append("<node label=\"无可用数据集\" value=\"无可用数据集\"/>");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 读取全部的数据集
	 * 
	 * @param req
	 * @return
	 */
	private String buildDataSetTreeFromDB(HttpServletRequest req)
	{
		// All three managers are created inside the try and released in finally, in reverse order
		// of creation, each only if it was actually created. This holds even when the tree
		// generator throws halfway.
		StringBuffer buf = new StringBuffer("<root>");
		IDBManager dbMgr = null;
		IDataSetManager dsMgr = null;
		IAliasManager aliasMgr = null;
		try
		{
			dbMgr = DataManagerUtils.newDBManager();
			dsMgr = DataManagerUtils.newDSManager();
			aliasMgr = AliasManagerUtils.newAliasManager();
			String lang = (String) req.getAttribute("language");

			List<String> srcs = dbMgr.getDataSources(req);
			// With no visible data sources, a single placeholder source with a placeholder
			// data-set child is emitted instead of an empty root.
			if (srcs.size() <= 0)
			{
				buf.append("<nodes label=\"无可用数据源\" value=\"无可用数据源\">");
				buf.append("<node label=\"无可用数据集\" value=\"无可用数据集\"/>");
				buf.append("</nodes>");
			}
			else
			{
				for (String srcName : srcs)
				{
					if ("其他数据源".equals(srcName))
					{
					}
					String srcAlias = aliasMgr.getDataSourceAlias(srcName, lang);
					buf.append("<nodes label=\"").append(srcAlias).append("\" value=\"").append(srcName).append("\">");
					// Child nodes come from an implementation loaded by class name through
					// CreateDataSetTree. It appends straight into the same buffer, between the
					// opening and closing nodes tags written here.
					IDataSetTree ist = CreateDataSetTree.create("com.ixrotor.impl.V5DataSetTree");
					ist.genDataSetTree(buf, req, srcName, dsMgr, aliasMgr, lang);
					buf.append("</nodes>");
				}
			}
			buf.append("</root>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (aliasMgr != null)
			{
				aliasMgr.release();
			}
			if (dsMgr != null)
			{
				dsMgr.release();
			}
			if (dbMgr != null)
			{
				dbMgr.release();
			}
		}
		return buf.toString();
	}

	private void appendDataSetTree(StringBuffer buf, HttpServletRequest req, String dataSourceName) throws Exception
	{
		// Creates its own data-set and alias managers for each data source and releases them only
		// after the generator has appended that source's children. An exception from the generator
		// propagates to getDataSetTreeFromJSON, which catches it.
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		String lang = (String) req.getAttribute("language");
		IDataSetTree ist = CreateDataSetTree.create("com.ixrotor.impl.V5DataSetTree");
		ist.genDataSetTree(buf, req, dataSourceName, dsMgr, aliasMgr, lang);
		aliasMgr.release();
		dsMgr.release();
	}

	/*
	 * 提供所有的表名称列表
	 */
	private String getDBTableList(HttpServletRequest req) throws Exception
	{
		// Returns <root> with one <node name=table label=alias/> per table. The root user gets
		// tables listed directly from a database connection; other users get the list from
		// dbMgr.getDBTables, which receives the request.
		String dataSrc = Base64Util.Base64Decode(DATA_SOURCE, req);
		String schema = Base64Util.Base64Decode(SCHEMA, req);
		StringBuffer buf = new StringBuffer();
		IDBManager dbMgr = null;
		IAliasManager iam = null;
		RQConnection localRQConnection = null;

		try
		{
			dbMgr = DataManagerUtils.newDBManager();
			iam = AliasManagerUtils.newAliasManager();
			AliasManager am = AliasManager.getInstance();
			// Aliases here use the default alias read directly from AliasManager rather than the
			// request attribute; setRequestAttributes reads the same getDefAlias value.
			String lang = am.getDefAlias();
			String userId = dbMgr.getUserId(req);
			if (userId.equals("root"))
			{
				// An empty schema or the 全部 placeholder is turned into null before listTableNames.
				// That placeholder is the entry getSchemasJson and getSchemaForInput return when a
				// source has no schemas.
				if ("".equals(schema) || "全部".equals(schema))
				{
					schema = null;
				}
				DataSource dataSource = dbMgr.getDataSource(dataSrc);
				buf.append("<root>");
				if (dataSource != null)
				{
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					// 利用获得数据源的连接信息再获得该数据源下所有的可用表
					localRQConnection = dataSource.getARQConnect();
					Vector sourceTableVector = localRQConnection.listTableNames(false, schema, false);
					int size = sourceTableVector.size();

					for (int i = 0; i < size; i++)
					{
						String tableName = (String) sourceTableVector.get(i);
						buf.append("<node name=\"").append(sourceTableVector.get(i)).append("\" label=\"")
								.append(iam.getDBTableAlias(dataSrc, schema, tableName, lang)).append("\"/>");
					}
				}
				buf.append("</root>");
			}
			else
			{
				// In the non-root branch the schema is passed on unchanged, including an empty
				// value or the 全部 placeholder.
				List<String> sourceTables = dbMgr.getDBTables(req, dataSrc, schema);
				buf.append("<root>");
				for (String tblName : sourceTables)
				{
					buf.append("<node name=\"").append(tblName).append("\" label=\"")
							.append(iam.getDBTableAlias(dataSrc, schema, tblName, lang)).append("\"/>");
				}
				buf.append("</root>");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The database connection, when one was opened, is closed here together with the
			// manager releases, so an error while listing still frees it.
			if (localRQConnection != null)
			{
				localRQConnection.close();
			}
			dbMgr.release();
			iam.release();
		}
		return buf.toString();
	}

	/**
	 * Same root and non-root split as getDBTableList, but returns a JSON array of [name, name]
	 * pairs with no alias lookup. Example: tables A and B give [["A","A"],["B","B"]].
	 */
	private String getTablesJson(HttpServletRequest req) throws Exception
	{
		String dataSrc = Base64Util.Base64Decode(DATA_SOURCE, req);
		String schema = Base64Util.Base64Decode(SCHEMA, req);

		JSONArray rlt = new JSONArray();
		IDBManager dbMgr = null;
		dbMgr = DataManagerUtils.newDBManager();
		String userId = dbMgr.getUserId(req);
		List<String> tables = new ArrayList<String>();
		if (userId.equals("root"))
		{
			if ("".equals(schema) || "全部".equals(schema))
			{
				schema = null;
			}
			DataSource dataSource = dbMgr.getDataSource(dataSrc);
			RQConnection localRQConnection = null;
			try
			{
				if (dataSource != null)
				{
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					localRQConnection = dataSource.getARQConnect();
					Vector tableVector = localRQConnection.listTableNames(false, schema, false);
					for (int i = 0; i < tableVector.size(); i++)
					{
						tables.add(tableVector.get(i).toString());
					}
				}
			}
			catch (Exception e)
			{
				// A failure while listing is printed, and the tables collected so far are still
				// returned as JSON.
				e.printStackTrace();
			}
			finally
			{
				if (localRQConnection != null)
				{
					localRQConnection.close();
				}
			}
		}
		else
		{
			tables = dbMgr.getDBTables(req, dataSrc, schema);
		}
		for (String tblName : tables)
		{
			JSONArray temp = new JSONArray();
			temp.put(tblName);
			temp.put(tblName);
			rlt.put(temp);
		}
		dbMgr.release();
		return rlt.toString();
	}

	private String getSchemasJson(HttpServletRequest req) throws Exception
	{
		// Each schema becomes a pair whose value and label are identical. The 全部 entry added below
		// for an empty list is the value that getDBTableList and getTablesJson map back to null
		// for the root user.
		JSONArray rlt = new JSONArray();
		String dataSrc = Base64Util.Base64Decode(DATA_SOURCE, req);
		IDBManager dbMgr = null;
		dbMgr = DataManagerUtils.newDBManager();
		List<String> schemas = dbMgr.getDBSchemas(req, dataSrc);
		if (schemas.size() == 0)
		// 如果没有数据库模式,至少返回一个"全部",否则报表样式将无法使用
		{
			schemas.add("全部");
		}
		for (String schemaName : schemas)
		{
			JSONArray temp = new JSONArray();
			temp.put(schemaName);
			temp.put(schemaName);
			rlt.put(temp);
		}
		dbMgr.release();
		return rlt.toString();
	}

	private String getFieldsJson(HttpServletRequest req) throws Exception
	{
		// The tables parameter is a comma-separated list, and each table becomes a node whose
		// children are its fields. Example: tables "A,B" with dsName "ds" and schema "s" give
		// nodes with ids ds_s_A and ds_s_B. A JSON error on one table skips only that table; other
		// exceptions propagate to doGet.
		JSONArray arr = new JSONArray();

		String s = Base64Util.Base64Decode("tables", req);
		if (s != null)
		{
			String dsName = Base64Util.Base64Decode("dsName", req);
			String schema = Base64Util.Base64Decode("schema", req);
			String[] tables = s.split(",");
			for (int i = 0; i < tables.length; i++)
			{// 构造表节点
				try
				{
					JSONObject obj = buildTableNode(req, dsName, schema, tables[i]);
					arr.put(obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return arr.toString();
	}

	private JSONObject buildTableNode(HttpServletRequest req, String dsName, String schema, String table)
			throws Exception
	{
		// Because of string concatenation, a null schema appears as the text "null" inside the id,
		// for example ds_null_A.
		JSONObject tableNode = new JSONObject();
		tableNode.put("id", dsName + '_' + schema + '_' + table);
		tableNode.put("text", table);
		tableNode.put("htmltext", table);

		JSONArray fieldNodes = buildFieldNodes(req, dsName, schema, table);
		tableNode.put("children", fieldNodes);
		return tableNode;
	}

	// 获得字段节点
	private JSONArray buildFieldNodes(HttpServletRequest req,String dsName, String schema, String table) throws Exception
	{
		JSONArray arr = new JSONArray();

		// The manager is released in finally even if the lookup throws. Each field becomes a leaf
		// with an empty children array and id ds_schema_table_field; for example, field "id" of
		// table "A" gives ds_s_A_id.
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		List<String> fields;
		try
		{
			fields = dbMgr.getDBFields(req,dsName, schema, table);
		}
		finally
		{
			dbMgr.release();
		}
		for (int i = 0; i < fields.size(); i++)
		{
			JSONObject obj = new JSONObject();
			obj.put("id", dsName + '_' + schema + '_' + table + '_' + fields.get(i));
			obj.put("text", fields.get(i));
			obj.put("htmltext", fields.get(i));
			obj.put("children", new JSONArray());
			arr.put(obj);
		}
		return arr;
	}

	/**
	 * Escapes the four characters that would break a double-quoted attribute. Ampersand goes first
	 * so the entities added by later replacements are not escaped again: a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. Null is returned as null.
	 */
	private static String escapeXml(String s)
	{
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Null passes. Any '/' or '\' raises IllegalArgumentException, so a name cannot add directory
	 * parts to the paths joined from it.
	 */
	private static void checkFileName(String name)
	{
		if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0))
		{
			throw new IllegalArgumentException("Invalid name: " + name);
		}
	}

	/**
	 * Returns the root element of the source.set.xml definition, parsed with external entities
	 * disabled. The reader is closed in finally, and a failure closing the stream is only printed,
	 * so parse errors still reach the caller.
	 */
	private Element loadDataSetXml(String dataSourceName, String dataSetName) throws Exception
	{
		checkFileName(dataSourceName);
		checkFileName(dataSetName);
		Element rlt = null;
		IDataReader reader = IOManagerUtils.getReader();
		InputStream is = null;
		try
		{
			is = reader.getInputStream(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName
					+ ".xml");
			SAXBuilder builder = new SAXBuilder(false);
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			rlt = doc.getRootElement();
		}
		finally
		{
			reader.close();
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}

	// 获得字段信息列表
	private List<ColInfoBase> getColInfoList(HttpServletRequest request, IDataSetManager dsMgr,
			String dataSetName, String dataSourceName)
			throws Exception
	{
		// Without raqDataSets JSON, columns come from the data-set manager, limited to the titles
		// the request may see. With JSON, the JSON decides which columns appear.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		String rqDataSets = request.getParameter("raqDataSets");

		// 对json格式的数据集解码
		rqDataSets = Base64Util.Base64Decode(rqDataSets);

		if("".equals(rqDataSets)){
			List<String> colNameList = dsMgr.getDSFields(request, dataSourceName,
					dataSetName);

			// The message of this exception contains the 数据集【 marker, which
			// getDataSetInfoForComplex searches for to return the message to the client as the
			// whole response.
			if (colNameList == null || colNameList.size() == 0)
			{
				throw new Exception("数据集【" + dataSetName + "】无字段权限!");
			}
			// 按字段标题去重
			List<String> nameList = new ArrayList<String>();
			List<ColInfoBase> allColInfo = dsMgr.getDataSetFields(dataSourceName,
					dataSetName);
			// A column is kept when its title, or its name if the title is empty, is in the
			// permitted list and has not been seen yet. Example: columns (a,"Name"), (b,"Name")
			// and (c,"") with permitted ["Name","c"] keep a and c.
			for (ColInfoBase colInfo : allColInfo)
			{
				String colName = colInfo.getColName();
				String colTitle = colInfo.getColTitle();
				colTitle = (colTitle != null && !"".equals(colTitle)) ? colTitle : colName;
				if (colNameList.contains(colTitle) && !nameList.contains(colTitle))
				{
					nameList.add(colTitle);
					rlt.add(colInfo);
				}
			}
		}else{
			rlt = getFieldsFromJson(rqDataSets,dataSourceName,dataSetName);
		}
		return rlt;
	}

	// 构建数据集字段XML
	private String getDataSetsXml(HttpServletRequest request, String language) throws Exception
	{

		// The str parameter lists source.set items separated by commas. Each item that names an
		// existing data set becomes a datasource element with its alias, type, dbType, parameter
		// attributes, type-specific attributes and column children.
		org.dom4j.Document rlt = DocumentHelper.createDocument();
		org.dom4j.Element root = rlt.addElement("root");
		String str = request.getParameter("str");
		str = Base64Util.Base64Decode(str);
		String[] item = str.split(",");

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();

		try
		{
		for (int i = 0; i < item.length; i++)
		{
			// The dot is escaped because split takes a regular expression, in which a bare dot
			// matches any character.
			String[] sourceSetArray = item[i].split("\\."); // 每一项格式是:数据源名称.数据集名称，如：srbbfx.客户信息表
			String dataSourceName = sourceSetArray[0];
			String dataSetName = sourceSetArray[1];

			// Items the manager cannot resolve add no element.
			DataSetInfo dataSet = dsMgr.getDataSet(dataSourceName, dataSetName);
			if (dataSet != null)
			{
				String dataSetType = DataSetType.getBStringByByte(dataSet.getType());

				String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, dataSetName, language);

				org.dom4j.Element dataSourceElement = root.addElement("datasource");
				// An empty alias falls back to the data-set name.
				dataSourceElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);
				dataSourceElement.addAttribute("value", dataSetName);

				dataSourceElement.addAttribute("dataSourceName", dataSourceName);
				dataSourceElement.addAttribute("type", dataSetType);
				DataSource dateSource = dbMgr.getDataSource(dataSourceName);
				dataSourceElement.addAttribute("dbType", "" + dateSource.getDBType());
				dataSourceElement.addAttribute("selected", "false");

				// The definition file is loaded once per item, and its root feeds both the
				// parameter attributes and the type-specific attributes below.
				Element rootElement = loadDataSetXml(dataSourceName, dataSetName);
				List<String> paramsList = getParamsInfo(rootElement);

				DataSource dataSource = dbMgr.getDataSource(dataSourceName);
				dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
				addParamAttributes(dataSourceElement, paramsList);

				// Column info must be computed before the type attributes, because the sql branch
				// removes computed columns from this list, and appendColumnElements then emits
				// only the columns that remain.
				List<ColInfoBase> colInfoBaseList = getColInfoList(request, dsMgr, dataSetName, dataSourceName);
				appendDataSetTypeAttributes(dataSetType, dataSourceElement, rootElement, colInfoBaseList);
				// 将字段列表和别名添加到列节点中
				appendColumnElements(language, dataSourceName, dataSetName, dataSourceElement, colInfoBaseList);
			}
		}

		}
		finally
		{
			// Released in finally, so an exception from any item still frees all three managers
			// before it propagates to doGet.
			dbMgr.release();
			dsMgr.release();
			aliasMgr.release();
		}
		return rlt.asXML();
	}

	/**
	 * 将字段列表和别名添加到列节点中
	 * @param language 别名的当前语言
	 * @param dataSourceName 数据源名称
	 * @param dataSetName 数据集名称
	 * @param dataSourceElement 数据集的节点元素
	 * @param colInfoBaseList 字段列表
	 * @throws Exception
	 */
	private void appendColumnElements(String language, String dataSourceName, String dataSetName,
			org.dom4j.Element dataSourceElement, List<ColInfoBase> colInfoBaseList) throws Exception
	{
		// Opens its own managers. For each column, the key used for the alias, show-value and
		// edit-style lookups is the title, or the name when the title is empty.
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		IAliasManager aliasManager = AliasManagerUtils.newAliasManager();
		for (ColInfoBase colInfoBase : colInfoBaseList)
		{
			String colName = colInfoBase.getColName();
			String colTitle = colInfoBase.getColTitle();
			colTitle = (colTitle != null && !"".equals(colTitle))?colTitle:colName;
			String columnAlias = aliasManager.getDSFieldAlias(dataSourceName, dataSetName, colTitle, language);
			org.dom4j.Element columnElement = dataSourceElement.addElement("column");
			columnElement.addAttribute("value", colTitle);
			columnElement.addAttribute("type", "" + colInfoBase.getDataType());
			columnElement.addAttribute("name", "".equals(columnAlias) ? colTitle : columnAlias);
			String string = dsMgr.getDataSetFieldShowValue(dataSourceName, dataSetName, colTitle);
			// Show values are split on '@' with limit -1, which keeps empty trailing parts. For
			// example, "1@@" gives ["1","",""], so all three attributes are still filled.
			if ("".equals(string))
			{
				columnElement.addAttribute("disType", "");
				columnElement.addAttribute("disReferDataSet", "");
				columnElement.addAttribute("disDefine", "");
			}
			else
			{
				String[] arr = string.split("@", -1);
				columnElement.addAttribute("disType", arr[0]);
				columnElement.addAttribute("disReferDataSet", arr[1]);
				columnElement.addAttribute("disDefine", arr[2]);
			}
			String s2 = dsMgr.getEditStyle(dataSourceName, dataSetName, colTitle);
			// Edit styles carry four '@'-separated parts: editor, argument, config and config
			// argument. Double quotes in the last part are backslash-escaped before it is stored
			// as an attribute.
			if (!"".equals(s2) && s2.split("@").length != 0)
			{// 添加编辑风格
				String[] arr = s2.split("@", -1);
				columnElement.addAttribute("editor", arr[0]);
				columnElement.addAttribute("editorArg", arr[1]);
				columnElement.addAttribute("editorConfig", arr[2]);
				columnElement.addAttribute("editorConfigArg", arr[3].replace("\"", "\\\""));
			}
			else
			{
				columnElement.addAttribute("editor", "");
				columnElement.addAttribute("editorArg", "");
				columnElement.addAttribute("editorConfig", "");
				columnElement.addAttribute("editorConfigArg", "");
			}
		}
		aliasManager.release();
		dsMgr.release();
	}

	/**
	 * 在数据集元素节点里面添加数据集类型的属性
	 * @param dataSetType 数据集类型
	 * @param dataSourceElement 数据集的节点元素
	 * @param rootElement 从xml文件读取到的根节点，里面包含数据集信息
	 * @param colInfoBaseList 字段列表
	 * @throws Exception
	 */
	private void appendDataSetTypeAttributes(String dataSetType, org.dom4j.Element dataSourceElement,
			Element rootElement, List<ColInfoBase> colInfoBaseList) throws Exception
	{
		// The sql type rebuilds the statement with getSql: the text before '#' is the SQL, the
		// text after it is the macro list. Clause 1 from SQLParser is passed to
		// buildTableRelation, which splits it on commas into table names.
		if ("sql".equals(dataSetType))
		{
			String sqlStr = getSql(rootElement);
			String sql = sqlStr.split("#")[0];
			SQLParser sqlParser = new SQLParser(sql);
			String from = sqlParser.getClause(1);
			dataSourceElement.addAttribute("sql", sql);

			dataSourceElement.addAttribute("tableRelation", buildTableRelation(dataSourceElement, from));

			// getSql appends '#' in every case, and limit -1 keeps an empty last part, so index 1
			// exists even when there are no macros: "abc#" splits to ["abc",""].
			dataSourceElement.addAttribute("macros", sqlStr.split("#", -1)[1]);

			// 添加计算列
			List<String[]> computeList = getComputeList(rootElement);
			// Each computed column becomes a column element of type 0, named by its alias, with
			// "exp as alias" as its value.
			if (computeList.size() != 0)
			{
				for (int k = 0; k < computeList.size(); k++)
				{
					org.dom4j.Element columnElement = dataSourceElement.addElement("column");
					columnElement.addAttribute("name", computeList.get(k)[0]);
					columnElement.addAttribute("value", computeList.get(k)[1]);
					columnElement.addAttribute("type", "0");
				}
			}
			// Fields whose name equals a computed alias after trimming are removed, so
			// appendColumnElements does not add them a second time. After a removal the index
			// steps back, so the element that shifts into slot i is also checked.
			for (int i = 0;i<colInfoBaseList.size();i++)
			{
				for (String[] temps : computeList)
				{
					if (colInfoBaseList.get(i).getColName().equals(temps[0].trim()))
					{
						colInfoBaseList.remove(i--);
						break;
					}
				}
			}
		}
		else if ("complex_sql".equals(dataSetType))
		{
			// complex_sql takes its SQL directly from the sql child, without getSql.
			dataSourceElement.addAttribute("sql", rootElement.getChild("sql").getText());
		}
		else if ("proc".equals(dataSetType))
		{
			dataSourceElement.addAttribute("procedure", rootElement.getChild("procedure").getText());
		}
		else if ("xml".equals(dataSetType))
		{
			dataSourceElement.addAttribute("sql", "");
			// The xml and txt types both report a file path: the application's physical path
			// joined with the text of the file child.
			dataSourceElement.addAttribute("fileName", PathUtils.getAppPhyPath()
					+ rootElement.getChild("file").getText());
		}
		else if ("txt".equals(dataSetType))
		{
			dataSourceElement.addAttribute("sql", "");
			dataSourceElement.addAttribute("fileName", PathUtils.getAppPhyPath()
					+ rootElement.getChild("file").getText());
		}
		else if ("builtIn".equals(dataSetType))
		{
			dataSourceElement.addAttribute("sql", "");
			// Column names and types become comma lists, and rows become comma lists joined by
			// -_-. Example: columns a,b with rows (1,2) and (3,4) give colNames "a,b" and values
			// "1,2-_-3,4"; a data set with no rows leaves values empty.
			BuiltinDataSetConfig builtinDataSetConfig = parseBuiltinConfig(rootElement);
			String colNames = "";
			String colTypes = "";
			String values = "";
			for (int j = 0; j < builtinDataSetConfig.getColNames().length; j++)
			{
				colNames = colNames + builtinDataSetConfig.getColNames()[j] + ",";
				colTypes = colTypes + builtinDataSetConfig.getColType()[j] + ",";
			}
			for (int k = 0; k < builtinDataSetConfig.getValues().length; k++)
			{
				for (int j = 0; j < builtinDataSetConfig.getColNames().length; j++)
				{
					values = values + builtinDataSetConfig.getValues()[k][j] + ",";
				}
				values = values.substring(0, values.length() - 1) + "-_-";
			}
			colNames = colNames.substring(0, colNames.length() - 1);
			colTypes = colTypes.substring(0, colTypes.length() - 1);
			if (!"".equals(values)) values = values.substring(0, values.length() - 3);
			dataSourceElement.addAttribute("colNames", colNames);
			dataSourceElement.addAttribute("colTypes", colTypes);
			dataSourceElement.addAttribute("values", values);
		}
		else if ("custom".equals(dataSetType))
		{
			dataSourceElement.addAttribute("sql", "");
			// The custom type names its class through the custom_class child.
			dataSourceElement.addAttribute("className", rootElement.getChild("custom_class").getText());
		}
		else
		{
			// Any other type reports the root's customDataSetClass attribute as its class name.
			dataSourceElement.addAttribute("sql", "");
			dataSourceElement.addAttribute("className", rootElement.getAttributeValue("customDataSetClass"));
		}
	}

	/**
	 * For each table in the comma list, the stored relations are kept only when the table to the
	 * right of '=' is also in the list, and the kept ones are joined with " and ". Example: tables
	 * "A,B" and relation "A.id=B.aid" give "A.id=B.aid".
	 */
	private String buildTableRelation(org.dom4j.Element dataSourceElement, String from)
	{
		String[] table = from.split(",");

		StringBuffer tableRelation = new StringBuffer();
		for (int i = 0; i < table.length; i++)
		{
			String tableName = table[i];

			// Reads the dataSourceName attribute from the element, which both callers set before
			// calling appendDataSetTypeAttributes.
			String dataSourceName = dataSourceElement.attributeValue("dataSourceName");

			List<String> expList = DataSourceManager.getTableRelationList(dataSourceName, null, tableName);

			for (int j = 0; j < expList.size(); j++)
			{
				String exp = expList.get(j).toString();

				String[] tableAndField = exp.split("=");
				String relationTableAndField = tableAndField[1];
				String relationTableName = relationTableAndField.split("\\.")[0];
				if (containsTable(table, relationTableName))
				{
					tableRelation.append(exp).append(" and ");
				}
			}
		}
		tableRelation = trimTrailing(tableRelation, " and ");
		return tableRelation.toString();
	}

	/**
	 * Exact, case-sensitive match against the split table names.
	 */
	private boolean containsTable(String[] tableArr, String tableName)
	{
		boolean flag = false;
		for (int i = 0; i < tableArr.length; i++)
		{
			if (tableName.equals(tableArr[i]))
			{
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Removes a single trailing occurrence, returning a new buffer when it trims and the same
	 * buffer otherwise. Example: "x and " becomes "x".
	 */
	private StringBuffer trimTrailing(StringBuffer sb, String symbol)
	{
		if (sb != null && (sb.toString().endsWith(symbol)))
		{
			return new StringBuffer(sb.toString().substring(0, sb.toString().length() - symbol.length()));
		}
		return sb;
	}

	/**
	 * Expects either an empty list or the six strings built by getMacrosInfo or
	 * mergeMacrosWithJson, read by index in their order: name, default, description, type,
	 * showInCommonQuery, edit style.
	 */
	private void addMacroAttributes(org.dom4j.Element dataSourceElement, List<String> macrosList) throws NumberFormatException
	{
		if (macrosList.size() == 0)
		{
			dataSourceElement.addAttribute("macroName", "");
			dataSourceElement.addAttribute("macroValue", "");
			dataSourceElement.addAttribute("macroDesc", "");
			dataSourceElement.addAttribute("macroType", "");
			dataSourceElement.addAttribute("macroShowInCommonQuery", "");
			dataSourceElement.addAttribute("macroEditStyle", "");
		}
		else
		{
			dataSourceElement.addAttribute("macroName", macrosList.get(0));
			dataSourceElement.addAttribute("macroValue", macrosList.get(1));
			dataSourceElement.addAttribute("macroDesc", macrosList.get(2));
			dataSourceElement.addAttribute("macroType", macrosList.get(3));
			dataSourceElement.addAttribute("macroShowInCommonQuery", macrosList.get(4));
			dataSourceElement.addAttribute("macroEditStyle", macrosList.get(5));

		}
	}

	private String getDataSourceForInput(HttpServletRequest req) throws Exception
	{
		// The first option has an empty label and empty data, followed by one element per visible
		// data source, labelled by its alias in the request language.
		StringBuffer buf = new StringBuffer("<root>");
		buf.append("<dataSource label=\"\" data=\"\"/>");
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		String lang = (String) req.getAttribute("language"); 

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		List<String> srcs = dbMgr.getDataSources(req);
		for (String srcName : srcs)
		{
			String srcAlias = aliasMgr.getDataSourceAlias(srcName, lang);
			buf.append("<dataSource label=\"").append(srcAlias).append("\" data=\"").append(srcName).append("\"/>");
		}
		dbMgr.release();
		aliasMgr.release();
		buf.append("</root>");
		return buf.toString();
	}

	private String getSchemaForInput(HttpServletRequest req) throws Exception
	{
		// An empty first option is followed by the schemas of the decoded dataSource parameter. A
		// source with none yields the 全部 placeholder, as in getSchemasJson.
		StringBuffer buf = new StringBuffer("<root>");
		buf.append("<model label=\"\" data=\"\"/>");

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		String dataSrcName = getDecodedParam(req, DATA_SOURCE);
		List<String> schemas = dbMgr.getDBSchemas(req, dataSrcName);
		if (schemas.size() == 0) // 如果没有数据库模式,至少返回一个"全部",否则报表样式将无法使用
		{
			buf.append("<model label=\"").append("全部").append("\" data=\"").append("全部").append("\"/>");
		}
		else
		{
			for (String schema : schemas)
			{
				buf.append("<model label=\"").append(schema).append("\" data=\"").append(schema).append("\"/>");
			}
		}
		dbMgr.release();
		buf.append("</root>");
		return buf.toString();
	}

	private String getTableForInput(HttpServletRequest req) throws Exception
	{
		// Lists the tables of the decoded dataSource and schema parameters after an empty first
		// option. Labels are aliases in the request language.
		StringBuffer buf = new StringBuffer("<root>");
		buf.append("<table label=\"\" data=\"\"/>");
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		String lang = (String) req.getAttribute("language"); 

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		String dataSrcName = getDecodedParam(req, DATA_SOURCE);
		String schemaName = getDecodedParam(req, SCHEMA);
		List<String> tables = dbMgr.getDBTables(req, dataSrcName, schemaName);
		for (String tblName : tables)
		{
			String tblAlias = aliasMgr.getDBTableAlias(dataSrcName, schemaName, tblName, lang);
			buf.append("<table label=\"").append(tblAlias).append("\" data=\"").append(tblName).append("\"/>");
		}
		dbMgr.release();
		aliasMgr.release();
		buf.append("</root>");
		return buf.toString();
	}

	private String buildFieldXml(HttpServletRequest req) throws Exception
	{
		// Needs the dataSource, schema and dbTable parameters. Each field is listed with its alias
		// as name and its raw field name as value, after an empty first entry.
		StringBuffer buf = new StringBuffer("<root>");
		buf.append("<tableField name=\"\" value=\"\"/>");
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		String lang = (String) req.getAttribute("language"); 

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		String dataSrcName = getDecodedParam(req, DATA_SOURCE);
		String schemaName = getDecodedParam(req, SCHEMA);
		String tableName = getDecodedParam(req, DB_TABLE);
		List<String> fields = dbMgr.getDBFields(req,dataSrcName, schemaName, tableName);
		for (String fldName : fields)
		{
			String fldAlias = aliasMgr.getDBFieldAlias(dataSrcName, schemaName, tableName, fldName, lang);
			buf.append("<tableField name=\"").append(fldAlias).append("\" value=\"").append(fldName).append("\"/>");
		}

		dbMgr.release();
		aliasMgr.release();
		buf.append("</root>");
		return buf.toString();
	}

	/**
	 * 取得数据源树(用于字段选择时)
	 * 
	 * @param request
	 * @param language
	 * @return
	 * @throws Exception
	 */
	private String getDataSourceTree(HttpServletRequest request, String language) throws Exception
	{
		// Decodes raqDataSets from the request parameter itself rather than reading the
		// dataSetJSON attribute. A non-empty value switches to the JSON-driven tree.
		String result = "";
		
		String rqDataSets = request.getParameter("raqDataSets");
		rqDataSets = Base64Util.Base64Decode(rqDataSets);
		if(!"".equals(rqDataSets)){
			result = buildDataSourceTreeFromJSON(rqDataSets,request,language);
		}else{
			result =  buildDataSourceTreeFromDB(request,language);
		}
		
		return result;
	}
	/**
	 * 从json数据中获取数据源树
	 * @param rqDataSets 
	 * @param request 
	 * @param language 
	 * @return
	 * @throws Exception 
	 */
	private String buildDataSourceTreeFromJSON(String rqDataSets, HttpServletRequest request, String language) throws Exception {
		// This JSON uses dataSourceName and dataSetName keys, unlike the name and alias keys read
		// by parseDataSourceJson. Example:
		// [{"dataSourceName":"ds","dataSets":[{"dataSetName":"s1"}]}] lists only s1 under ds;
		// leaving out dataSets lists every data set of ds.
		org.dom4j.Document rlt = DocumentHelper.createDocument();
		org.dom4j.Element root = rlt.addElement("root");
		
		//取出json数据中每个数据源
		JSONArray jsonArrayObject = new JSONArray(rqDataSets);
		
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		
		for(int k=0;k<jsonArrayObject.length();k++){
			JSONObject jsonObject = jsonArrayObject.getJSONObject(k);
			String dataSourceName = jsonObject.getString("dataSourceName");
			String dataSourceAlias = aliasMgr.getDataSourceAlias(dataSourceName, language);
			List<String[]> dataSetInfoList = new ArrayList<String[]>();
			//判断json数据中有无dataSets属性
			if(!jsonObject.has("dataSets")){//没有则取出该数据源下所有数据集
				List<String> dataSetNameList = dsMgr.getDataSets(request, dataSourceName);
				for(String dataSetName : dataSetNameList){
					addDataSetInfo(language, dsMgr, aliasMgr, dataSourceName, dataSetInfoList, dataSetName);
				}
			}else{//有则取出json数据中的数据集
				JSONArray dataSetArray = jsonObject.getJSONArray("dataSets");
				for(int i=0;i<dataSetArray.length();i++){
					JSONObject jsonDataSet = dataSetArray.getJSONObject(i);
					String dataSetName = jsonDataSet.getString("dataSetName");
					addDataSetInfo(language, dsMgr, aliasMgr, dataSourceName, dataSetInfoList, dataSetName);
				}
			}
			// A source with no collected data sets adds no element; see appendDataSourceNodes.
			appendDataSourceNodes(root, dataSetInfoList, dataSourceName, dataSourceAlias, dbMgr);
		}
		
		aliasMgr.release();
		dsMgr.release();
		dbMgr.release();
		return rlt.asXML();
	}
	
	/**
	 * 向数据集树添加数据集信息
	 * @param language
	 * @param dsMgr
	 * @param aliasMgr
	 * @param dataSourceName
	 * @param dataSetInfoList
	 * @param dataSetName
	 * @throws FendavikException
	 */
	private void addDataSetInfo(String language, IDataSetManager dsMgr, IAliasManager aliasMgr,
			String dataSourceName, List<String[]> dataSetInfoList, String dataSetName) throws FendavikException
	{
		// Stores name, alias and the type byte as text; appendDataSourceNodes later parses the
		// third entry back with Byte.valueOf.
		DataSetInfo info = dsMgr.getDataSet(dataSourceName, dataSetName);
		String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, dataSetName, language);
		dataSetInfoList.add(new String[] { dataSetName, dataSetAlias, info.getType() + "" });
	}
	
	/**
	 * 从数据库中获取数据源树
	 * @param request
	 * @param language
	 * @return
	 * @throws Exception
	 */
	private String buildDataSourceTreeFromDB(HttpServletRequest request, String language) throws Exception
	{
		// Produces the same datasource and dataset element shape as the JSON path. Sources without
		// a DataSource or without any data set are left out, and so are data sets the manager
		// cannot resolve.
		String rlt="";
		
		IDBManager dbMgr = DataManagerUtils.newDBManager();
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
		
		List<String> dataSourceNameList = dbMgr.getDataSources(request);
		
		org.dom4j.Document document = DocumentHelper.createDocument();
		org.dom4j.Element root = document.addElement("root");
		
		for (String dataSourceName : dataSourceNameList)
		{
			String dataSourceAlias = aliasMgr.getDataSourceAlias(dataSourceName, language);
			DataSource dataSource =  dbMgr.getDataSource(dataSourceName);
			if(dataSource==null){
				continue;
			}
			List<String> dataSetNameList = dsMgr.getDataSets(request, dataSourceName);
			if(dataSetNameList.size()==0){
				continue;
			}
			org.dom4j.Element dataSourceElement = root.addElement("datasource");
			dataSourceElement.addAttribute("name", "".equals(dataSourceAlias) ? dataSourceName : dataSourceAlias);
			dataSourceElement.addAttribute("value", dataSourceName);
			dataSourceElement.addAttribute("selected", "false");
			dataSourceElement.addAttribute("dbType", ""+dataSource.getDBType());
			dataSourceElement.addAttribute("state", "unchecked");
			dataSourceElement.addAttribute("isBranch", "true");
			
			for(String dataSetName : dataSetNameList){
				DataSetInfo info = dsMgr.getDataSet(dataSourceName, dataSetName);
				if(info == null){
					continue;
				}
				String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, dataSetName, language);
				org.dom4j.Element dataSetElement = dataSourceElement.addElement("dataset");
				dataSetElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);
				dataSetElement.addAttribute("value", dataSetName);
				dataSetElement.addAttribute("type", DataSetType.getBStringByByte(info.getType()));
				dataSetElement.addAttribute("state", "unchecked");
				dataSetElement.addAttribute("isBranch", "false");
			}
		}
		
		aliasMgr.release();
		dsMgr.release();
		dbMgr.release();
		
		rlt = document.asXML();
		return rlt;
	}

	

	// 以下方法用于获取xml文件中的各参数
	// 参数
	private List<String> getParamsInfo(Element rootElement)
	{
		// Flattens every parameter element into eleven strings joined by _|_, in the order name,
		// type, default, description, paramType, paramMode, showInCommonQuery, isDsParam,
		// expression, edit style, output name. addParamAttributes reads them by index in that
		// order. Without a parameters element the list is empty.
		List<String> rlt = new ArrayList<String>();
		if (rootElement.getChild("parameters") != null)
		{
			Element params = rootElement.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			StringBuffer defaultValueBuffer = new StringBuffer();
			StringBuffer typeValueBuffer = new StringBuffer();
			StringBuffer nameValueBuffer = new StringBuffer();
			StringBuffer expValueBuffer = new StringBuffer();
			StringBuffer descValueBuffer = new StringBuffer();
			StringBuffer paramTypeBuffer = new StringBuffer();
			StringBuffer paramModeBuffer = new StringBuffer();
			StringBuffer showInCommonQueryBuffer = new StringBuffer();
			StringBuffer isDsParamBuffer = new StringBuffer();
			StringBuffer eidtStyleBuffer = new StringBuffer();
			
			// 输出参数名称
			StringBuffer outPutNameBuffer = new StringBuffer(); 
			
			for (int f = 0; f < paramsList.size(); f++)
			{
				Element param = (Element) paramsList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String typeValue = param.getAttributeValue("type");
				String paramName = param.getText();
				String paramExp = param.getAttributeValue("paramExp");
				String descValue = param.getAttributeValue("desc");
				String paramType = param.getAttributeValue("paramType");
				String paramMode = param.getAttributeValue("paramMode");
				
				//输出参数名称
				String outPutName = param.getAttributeValue("outPutName");
				
				// showInCommonQuery and isDsParam default to true; only an explicit "false"
				// attribute turns them off.
				String showInCommonQuery = "true";
				String eidtStyle = getEditStyle(param);
				String isDsParam = "true";
				if ("false".equals(param.getAttributeValue("showInCommonQuery")))
				{
					showInCommonQuery = "false";
				}
				if ("false".equals(param.getAttributeValue("isDsParam")))
				{
					isDsParam = "false";
				}

				// A leading '@' is removed from both the name and the expression, so "@year"
				// becomes "year".
				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) // 是否带@；
				{
					newParamName = paramName.substring(1, paramName.length());
				}
				// A missing or empty expression, or the literal text "null", becomes empty before
				// the '@' check.
				if (paramExp == null || "null".equals(paramExp) || "".equals(paramExp))
				{
					paramExp = "";
				}
				String newParamExp = paramExp;
				if (paramExp.indexOf("@") == 0) // 是否带@；
				{
					newParamExp = paramExp.substring(1, paramExp.length());
				}
				// A separator follows every entry except the last, so parameters a, b and c give
				// "a_|_b_|_c". A missing default becomes empty except in the last position. Other
				// missing attributes appear as the text "null".
				if (f != paramsList.size() - 1)
				{
					if (defaultValue == null || "".equals(defaultValue)) defaultValue = "";
					defaultValueBuffer.append(defaultValue + "_|_");
					typeValueBuffer.append(typeValue + "_|_");
					nameValueBuffer.append(newParamName + "_|_");
					descValueBuffer.append(descValue + "_|_");
					paramTypeBuffer.append(paramType + "_|_");
					paramModeBuffer.append(paramMode + "_|_");
					showInCommonQueryBuffer.append(showInCommonQuery + "_|_");
					isDsParamBuffer.append(isDsParam + "_|_");
					expValueBuffer.append(newParamExp + "_|_");
					eidtStyleBuffer.append(eidtStyle + "_|_");
					outPutNameBuffer.append(outPutName + "_|_"); // 输出参数名称
				}
				else
				{
					defaultValueBuffer.append(defaultValue);
					typeValueBuffer.append(typeValue);
					nameValueBuffer.append(newParamName);
					descValueBuffer.append(descValue);
					paramTypeBuffer.append(paramType);
					paramModeBuffer.append(paramMode);
					showInCommonQueryBuffer.append(showInCommonQuery);
					isDsParamBuffer.append(isDsParam);
					expValueBuffer.append(newParamExp);
					eidtStyleBuffer.append(eidtStyle);
					outPutNameBuffer.append(outPutName); // 输出参数名称
				}
			}
			rlt.add(nameValueBuffer.toString());
			rlt.add(typeValueBuffer.toString());
			rlt.add(defaultValueBuffer.toString());
			rlt.add(descValueBuffer.toString());
			rlt.add(paramTypeBuffer.toString());
			rlt.add(paramModeBuffer.toString());
			rlt.add(showInCommonQueryBuffer.toString());
			rlt.add(isDsParamBuffer.toString());
			rlt.add(expValueBuffer.toString());
			rlt.add(eidtStyleBuffer.toString());
			rlt.add(outPutNameBuffer.toString()); // 输出参数名称
		}

		return rlt;
	}

	private String getEditStyle(Element param)
	{
		// An editStyle attribute is used as it is. Otherwise the four edit attributes are combined
		// only when editStyleConfigArg exists: its single quotes become double quotes, the four
		// values are joined with -_- and the result is Base64-encoded. In any other case the
		// result is empty.
		String rlt = "";
		String editStyle = param.getAttributeValue("editStyle");
		if (editStyle != null)
		{
			rlt = editStyle;
		}
		else
		{
			String edit = param.getAttributeValue("edit");
			String editArg = param.getAttributeValue("editArg");
			String editStyleConfig = param.getAttributeValue("editStyleConfig");
			String editStyleConfigArg = param.getAttributeValue("editStyleConfigArg");
			if (editStyleConfigArg != null)
			{
				editStyleConfigArg = editStyleConfigArg.replaceAll("'", "\"");
				rlt = Base64Util.Base64Encode(edit + "-_-" + editArg + "-_-" + editStyleConfig + "-_-"
						+ editStyleConfigArg);
			}
		}

		return rlt;
	}

	private void addParamAttributes(org.dom4j.Element dataSourceElement, List<String> paramsList)
			throws NumberFormatException
	{
		// With an empty list, the two flags default to "true" and every other attribute to empty.
		// Otherwise entries 0 to 10 map by position, in getParamsInfo's order.
		if (paramsList.size() == 0)
		{
			dataSourceElement.addAttribute("paramName", "");
			dataSourceElement.addAttribute("dataType", "");
			dataSourceElement.addAttribute("paramValue", "");
			dataSourceElement.addAttribute("paramDesc", "");
			dataSourceElement.addAttribute("paramType", "");
			dataSourceElement.addAttribute("paramMode", "");
			dataSourceElement.addAttribute("showInCommonQuery", "true");
			dataSourceElement.addAttribute("isDsParam", "true");
			dataSourceElement.addAttribute("paramExp", "");
			dataSourceElement.addAttribute("editStyle", "");
			//输出参数名称
			dataSourceElement.addAttribute("outPutName", "");
		}
		else
		{
			dataSourceElement.addAttribute("paramName", paramsList.get(0));
			dataSourceElement.addAttribute("dataType", paramsList.get(1));
			dataSourceElement.addAttribute("paramValue", paramsList.get(2));
			dataSourceElement.addAttribute("paramDesc", paramsList.get(3));
			dataSourceElement.addAttribute("paramType", paramsList.get(4));
			dataSourceElement.addAttribute("paramMode", paramsList.get(5));
			dataSourceElement.addAttribute("showInCommonQuery", paramsList.get(6));
			dataSourceElement.addAttribute("isDsParam", paramsList.get(7));
			dataSourceElement.addAttribute("paramExp", paramsList.get(8));
			dataSourceElement.addAttribute("editStyle", paramsList.get(9));
			//输出参数名称
			dataSourceElement.addAttribute("outPutName", paramsList.get(10));
		}
	}

	private List<String> getMacrosInfo(Element rootElement)
	{
		// Flattens macro elements the same way as getParamsInfo does, into six strings: name,
		// default, description, type, showInCommonQuery, edit style. The list stays empty when the
		// joined names are empty, so callers can test size 0 to mean no macros.
		List<String> rlt = new ArrayList<String>();
		if (rootElement.getChild("macros") != null)
		{
			Element params = rootElement.getChild("macros");
			List macrosList = params.getChildren("macro");
			StringBuffer defaultValueBuffer = new StringBuffer();
			StringBuffer nameValueBuffer = new StringBuffer();
			StringBuffer descValueBuffer = new StringBuffer();
			StringBuffer macroTypeBuffer = new StringBuffer();
			StringBuffer showInCommonQueryBuffer = new StringBuffer();
			StringBuffer editStyleBuffer = new StringBuffer();
			for (int f = 0; f < macrosList.size(); f++)
			{
				Element param = (Element) macrosList.get(f);
				String defaultValue = param.getAttributeValue("defaultValue");
				String macroName = param.getText();

				String descValue = param.getAttributeValue("desc");

				String macroType = param.getAttributeValue("macroType");
				String showInCommonQuery = param.getAttributeValue("showInCommonQuery");
				String editStyle = param.getAttributeValue("editStyle");
				if (f != macrosList.size() - 1)
				{
					if (defaultValue == null || "".equals(defaultValue)) defaultValue = "";
					defaultValueBuffer.append(defaultValue + "_|_");
					nameValueBuffer.append(macroName + "_|_");
					descValueBuffer.append(descValue + "_|_");
					macroTypeBuffer.append(macroType + "_|_");
					showInCommonQueryBuffer.append(showInCommonQuery + "_|_");
					editStyleBuffer.append(editStyle + "_|_");
				}
				else
				{
					defaultValueBuffer.append(defaultValue);
					nameValueBuffer.append(macroName);
					descValueBuffer.append(descValue);
					macroTypeBuffer.append(macroType);
					showInCommonQueryBuffer.append(showInCommonQuery);
					editStyleBuffer.append(editStyle);
				}
			}
			if (!"".equals(nameValueBuffer.toString()))
			{
				rlt.add(nameValueBuffer.toString());
				rlt.add(defaultValueBuffer.toString());
				rlt.add(descValueBuffer.toString());
				rlt.add(macroTypeBuffer.toString());
				rlt.add(showInCommonQueryBuffer.toString());
				rlt.add(editStyleBuffer.toString());
			}
		}

		return rlt;
	}

	private List<String[]> getComputeList(Element rootElement)
	{
		// Collects every compute element of every table as an alias and the expression "exp as
		// alias". For example, exp "a+b" with alias "s" gives ["s", "a+b as s"].
		List<String[]> rlt = new ArrayList<String[]>();
		for (Object computeTable : rootElement.getChildren("table"))
		{
			List computeList = ((Element) computeTable).getChildren("compute");
			for (int f = 0; f < computeList.size(); f++)
			{
				Element param = (Element) computeList.get(f);
				String expValue = param.getAttributeValue("exp");
				String aliasValue = param.getAttributeValue("alias");
				rlt.add(new String[] { aliasValue, expValue + " as " + aliasValue });
			}
		}

		return rlt;
	}

	/**
	 * 构建静态数据集的配置信息
	 * 
	 * @return
	 */
	private BuiltinDataSetConfig parseBuiltinConfig(Element rootElement)
	{
		// The first employees element is the header: each employee gives a column name and a type
		// label that toDataTypeCode converts. Each later employees element adds data rows, one per
		// employee, read from the value0, value1, and following children. Example: a 2-column
		// header followed by elements with 3 rows and 1 row gives 4 rows of 2 values.
		BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();

		String colNames[] = null;
		byte colTypes[] = null;
		String values[][] = null;
		int colLength = 0;
		List<Element> employees = rootElement.getChildren("employees");
		for (int i = 0; i < employees.size(); i++)
		{
			if (i == 0)
			{
				List<Element> employee = employees.get(i).getChildren("employee");

				colLength = employee.size();
				colNames = new String[colLength];
				colTypes = new byte[colLength];
				for (int j = 0; j < colLength; j++)
				{
					colNames[j] = employee.get(j).getChild("column").getText();
					colTypes[j] = (byte) Integer.parseInt(toDataTypeCode(employee.get(j).getChild("type").getText()));
				}
			}
			else
			{
				List<Element> employee = employees.get(i).getChildren("employee");
				// The array grows by exactly the new element's row count. Existing rows are copied
				// into the front, and the new rows fill the slots from offset onward.
				int offset = values == null ? 0 : values.length;
				String[][] merged = new String[offset + employee.size()][colLength];
				if (offset > 0)
				{
					System.arraycopy(values, 0, merged, 0, offset);
				}
				values = merged;
				for (int j = 0; j < employee.size(); j++)
				{
					for (int k = 0; k < colLength; k++)
					{
						values[offset + j][k] = employee.get(j).getChild("value" + k).getText();
					}
				}
			}
		}
		builtinDataSetConfig.setColNames(colNames);
		builtinDataSetConfig.setColTypes(colTypes);
		builtinDataSetConfig.setValues(values);
		return builtinDataSetConfig;
	}

	/**
	 * 把数据中文类型转换成数字类型
	 * 
	 * @param value
	 * @return
	 */
	private String toDataTypeCode(String value)
	{
		// Maps type labels to numeric codes, returned as strings for Integer.parseInt in
		// parseBuiltinConfig. Scalar labels map to 0 to 12, array labels to 51 to 61, and any
		// other label yields 102.
		if (value.equals("默认")) return "0";
		if (value.equals("整数")) return "1";
		if (value.equals("长整数")) return "2";
		if (value.equals("短整数")) return "3";
		if (value.equals("大整数")) return "4";
		if (value.equals("浮点数")) return "5";
		if (value.equals("双精度数")) return "6";
		if (value.equals("数值")) return "7";
		if (value.equals("日期")) return "8";
		if (value.equals("时间")) return "9";
		if (value.equals("时间日期")) return "10";
		if (value.equals("字符串")) return "11";
		if (value.equals("布尔值")) return "12";
		if (value.equals("整数组")) return "51";
		if (value.equals("长整数组")) return "52";
		if (value.equals("短整数组")) return "53";
		if (value.equals("大整数组")) return "54";
		if (value.equals("浮点数组")) return "55";
		if (value.equals("双精度数组")) return "56";
		if (value.equals("数值数组")) return "57";
		if (value.equals("日期数组")) return "58";
		if (value.equals("时间数组")) return "59";
		if (value.equals("日期时间数组")) return "60";
		if (value.equals("字符串组")) return "61";
		return "102";
	}

	/**
	 * 从json和数据源名称数据集名称获取该数据集下的所有字段
	 * @param jsonObject
	 * @param dataSourceName
	 * @param dataSetName
	 * @return List<ColInfoBase>
	 * @throws Exception
	 */
	private List<ColInfoBase> getFieldsForDataSet(JSONObject jsonObject, String dataSourceName, String dataSetName)
			throws Exception {
		// When the JSON source has a dataSets list, only the entry whose dataSetName matches sets
		// the result: a fields list filters the manager's columns, and an entry without fields
		// returns all columns. No matching entry leaves the result empty. Without a dataSets list,
		// all columns are returned.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		
		if(jsonObject.has("dataSets")){ //有数据集过滤
			JSONArray dataSetArray = jsonObject.getJSONArray("dataSets");
			for(int i=0;i<dataSetArray.length();i++){
				JSONObject jsonDataSet = dataSetArray.getJSONObject(i);
				if(dataSetName.equals(jsonDataSet.getString("dataSetName"))){
					
					if(jsonDataSet.has("fields")){//json中有该数据集下的过滤字段信息
						JSONArray fieldArray = jsonDataSet.getJSONArray("fields");
						List<String> fieldFilterList = new ArrayList<String> ();
						for(int j=0;j<fieldArray.length();j++){
							fieldFilterList.add(fieldArray.getString(j));
						}
						
						rlt = filterColInfo(dsMgr.getDataSetFields(dataSourceName, dataSetName),fieldFilterList);
					}else{ //json无过滤信息，获取该数据集(无过滤)的所有字段
						rlt = dsMgr.getDataSetFields(dataSourceName, dataSetName);
					}
				}
			}
		}else{ //无数据集过滤：获取该数据集(无过滤)的所有字段
			rlt = dsMgr.getDataSetFields(dataSourceName, dataSetName);
		}
		dsMgr.release();
		return rlt;
	}

	/**
	 * 过滤字段信息
	 * @param infoList
	 * @param fieldFilterList
	 * @return List<ColInfoBase>
	 */
	private List<ColInfoBase> filterColInfo(List<ColInfoBase> infoList,
			List<String> fieldFilterList) {
		// Keeps columns whose name, not title, appears in the filter, in the manager's order. For
		// example, filter [b] over columns a, b, c returns just b.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		for(ColInfoBase colInfoBase : infoList){ //进行过滤
			if(fieldFilterList.contains(colInfoBase.getColName())){ //json中字段过滤信息存在该字段
				rlt.add(colInfoBase);
			}
		}
		return rlt;
	}

	/**
	 * 从json中获取所有的字段信息
	 * @param rqDataSets
	 * @param dataSourceName
	 * @param dataSetName
	 * @return List<ColInfoBase>
	 * @throws Exception 
	 */
	private List<ColInfoBase> getFieldsFromJson(String rqDataSets,
			String dataSourceName, String dataSetName) throws Exception {
		// Scans every JSON source. A later entry with the same dataSourceName overwrites the
		// result of an earlier one, and a source missing from the JSON gives an empty list.
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		
		JSONArray jsonArrayObject = new JSONArray(rqDataSets);
		for(int k=0;k<jsonArrayObject.length();k++){
			JSONObject jsonObject = jsonArrayObject.getJSONObject(k);
			if(dataSourceName.equals(jsonObject.getString("dataSourceName"))){//确定数据源名称相同后开始解析数据集信息
				rlt = getFieldsForDataSet(jsonObject,dataSourceName,dataSetName);
			}
		}
		return rlt;
	}

	/**
	 * 获取数据集树,用于复杂查询时选择数据集
	 * 
	 * @param request
	 * @param language
	 * @return
	 * @throws Exception
	 */
	private String getDataSetTreeForComplex(HttpServletRequest request, String language) throws Exception
	{
		// Builds a JDOM tree with one dataSource element per visible source, holding name, alias
		// and dbType. The tree generator fills its children, using the decoded raqDataSets string.
		// Exceptions are printed, and whatever tree was built is formatted and returned.
		String rlt = "";
		
		String rqDataSets = request.getParameter("raqDataSets");
		rqDataSets = Base64Util.Base64Decode(rqDataSets);

		IDBManager dbMgr=null;
		IDataSetManager dsMgr=null;
		IAliasManager aliasMgr=null;
		
		Document document = null;
		try
		{
			dbMgr = DataManagerUtils.newDBManager();
			dsMgr = DataManagerUtils.newDSManager();
			aliasMgr = AliasManagerUtils.newAliasManager();
			
			List<NameAliasPair> dsList = getDataSourceAliasPairs(dbMgr, request);
			
			document = new Document();
			Element root = new Element("root");
			document.addContent(root);
			
			for (NameAliasPair nap : dsList)
			{
				// 获取数据源名称
				String dataSourceName = nap.getName();
				DataSource ds = dbMgr.getDataSource(dataSourceName);
				// 添加数据源节点
				Element dataSourceElement = new Element("dataSource");
				dataSourceElement.setAttribute("name", dataSourceName);
				dataSourceElement.setAttribute("alias", nap.getAlias());
				dataSourceElement.setAttribute("dbType", ds.getDBType() + "");
				// 添加数据集节点到数据源节点
				IDataSetTree ist = CreateDataSetTree.create("com.ixrotor.impl.V5DataSetTree");
				ist.genDataSetTree(request, language, rqDataSets, dsMgr, aliasMgr, dataSourceName, dataSourceElement);
				// 将数据源节点添加到根节点
				root.addContent(dataSourceElement);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dbMgr != null)
			{
				dbMgr.release();
			}
			if(dsMgr !=null){
				dsMgr.release();
			}
			if (aliasMgr != null)
			{
				aliasMgr.release();
			}
		}

		rlt = formatJDomXml(document);//格式化输出
		return rlt;
	}

	/**
	 * 格式化输出的xml
	 * @param doc
	 * @return
	 */
	private String formatJDomXml(Document doc) {
		// Uses the compact format with a four-space indent and UTF-8 declared. Output errors are
		// printed and leave an empty string.
		StringWriter out = null;
		XMLOutputter outputter = null;
		String xmlInfo = "";
		try{
			out = new StringWriter();
			Format format = Format.getCompactFormat();
			format.setEncoding("UTF-8");
			format.setIndent("    ");
			
			outputter = new XMLOutputter(format);
			outputter.output(doc, out);
			xmlInfo = out.toString();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(out != null){
				try{
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return xmlInfo;
	}

	/**
	 * 获取SQL语句和表达式
	 * 
	 * @param element
	 * @return
	 * @throws Exception 
	 */
	public String getSql(Element element) throws Exception
	{
		// Rebuilds select fields, computed expressions, tables, where conditions and order by from
		// a definition, then appends '#' and the tables' macros joined by ';'. Example: table t
		// with selects a and b, simple condition x>1 and macro m gives "select a,b from t where
		// 1=1  and x>1#m". A table without a macro attribute contributes the text null.
		String useSchema = element.getAttributeValue("useSchema");
		String schema = element.getAttributeValue("schemaName");
		List tables = element.getChildren("table");
		String sqlSSelect = "";
		String sqlOrder = "";
		String sqlTable = "";
		String sqlWhere = "";
		String sqlOr = "";
		String sqlExp = "";
		String sqlParam = "";
		String macros = "";
		List<String> aliasList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		List<String> isComputeList = new ArrayList<String>();
		List<String> widthList = new ArrayList<String>();
		for (int i = 0; i < tables.size(); i++)
		{
			Element table = (Element) tables.get(i);
			String tableName = table.getAttributeValue("name");
			if ("true".equals(useSchema)) // 添加库名前缀，因为tableName有可能是同名的
			{
				tableName = schema + "." + tableName;
			}
			sqlTable += tableName + ",";
			// 得到宏
			String macro = table.getAttributeValue("macro");

			macros += macro + ";";

			List selects = table.getChildren("select");
			for (int k = 0; k < selects.size(); k++)
			{
				Element field = (Element) selects.get(k);
				String fieldName = field.getAttributeValue("field");
				sqlSSelect += fieldName + ",";
			}

			if (table.getChild("compute") != null)
			{
				List computes = table.getChildren("compute");
				for (int f = 0; f < computes.size(); f++)
				{
					Element compute = (Element) computes.get(f);
					nameList.add(compute.getAttributeValue("exp"));
					isComputeList.add("yes");
					// Each computed column becomes an "exp as alias" entry in sqlExp, with a
					// trailing comma.
					sqlExp += compute.getAttributeValue("exp") + " as " + compute.getAttributeValue("alias") + ",";
					aliasList.add(compute.getAttributeValue("alias"));
					widthList.add(compute.getAttributeValue("width") == "" ? "70" : compute.getAttributeValue("width"));
				}
			}

			if (table.getChild("order") != null)
			{
				List orders = table.getChildren("order");
				for (int f = 0; f < orders.size(); f++)
				{
					Element order = (Element) orders.get(f);
					// Each order entry is the field followed by its mode, where a missing mode
					// becomes empty; the entries are separated by commas.
					sqlOrder += order.getAttributeValue("field") + " " + order.getAttributeValue("mode", "") + ",";
				}

			}

		}
		if (element.getChild("condition") != null)
		{
			Element condition = element.getChild("condition");
			List ands = condition.getChildren("and");
			for (int i = 0; i < ands.size(); i++)
			{
				Element and = (Element) ands.get(i);
				// A simple condition is ANDed in unless its expression is blank. Every complex
				// condition adds its or-expressions to one shared group, which is added once as "
				// and ( ... ) ".
				if (and.getAttributeValue("type").equals("simple"))
				{
					if (!"".equals(and.getAttributeValue("exp").trim()))
					{
						sqlWhere += " and " + and.getAttributeValue("exp");
					}

				}
				else if (and.getAttributeValue("type").equals("complex"))
				{

					List ors = and.getChildren("or");
					for (int k = 0; k < ors.size(); k++)
					{
						Element or = (Element) ors.get(k);
						sqlOr += " " + or.getAttributeValue("exp") + " or";
					}
				}
			}
		}
		if (sqlOr != "")
		{
			// The trailing "or" is cut off: " x=1 or y=2 or" becomes " x=1 or y=2 ".
			if (sqlOr.lastIndexOf("or") > 0)
			{
				sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
			}
			sqlWhere += " and ( " + sqlOr + " ) ";
		}
		if (element.getChild("parameters") != null)
		{
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++)
			{
				Element param = (Element) paramsList.get(f);
				String desc = param.getAttributeValue("desc");
				String type = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				sqlParam += desc + "__" + type + "__" + defaultValue + "__" + param.getText().substring(1) + "__"
						+ paramType + ",";
			}
		}

		// When there are computed expressions the trailing comma is removed from them instead of
		// from the selects, so the select list's comma separates the two. Example: select a and
		// compute "a+b as s" give "select a,a+b as s".
		if (sqlExp == "")
		{
			if (sqlSSelect.endsWith(",")) sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
		}
		else
		{
			if (sqlExp.endsWith(",")) sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
		}
		if (sqlParam.endsWith(",")) sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
		if (sqlOrder.endsWith(",")) sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
		if (sqlTable.endsWith(",")) sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
		if (macros.endsWith(";")) macros = macros.substring(0, macros.length() - 1);
		StringBuffer sql = new StringBuffer();
		// The where clause starts with 1=1, so every collected condition can begin with " and "
		// without a special case for the first one.
		sql.append("select ").append(sqlSSelect).append(sqlExp).append(" from ").append(sqlTable)
				.append(" where 1=1 ").append(sqlWhere);
		if (!"".equals(sqlOrder.trim()))
		{
			sql.append(" order by ").append(sqlOrder);
		}
		sql.append("#").append(macros);
		return sql.toString();
	}

	/**
	 * 将xml节点输出为字符串
	 * 
	 * @param doc
	 * @return
	 */
	private String outputXml(Object doc)
	{
		// Pretty-prints the JDOM element as UTF-8 and decodes the bytes as UTF-8, so Chinese text
		// survives. I/O errors are printed and give an empty string.
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		String xmlStr = "";
		try
		{
			if(doc instanceof org.dom4j.Document){
				xo.output((Document)doc, bo);
			}else{
				xo.output((Element)doc, bo);
			}
			xmlStr = bo.toString("UTF-8"); // 显示中文字符

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				bo.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return xmlStr;
	}

	/**
	 * 获取xml信息和一些数据集的参数信息
	 * 
	 * @param request
	 * @param language
	 * @return
	 * @throws Exception 
	 */
	private String getDataSetInfoForComplex(HttpServletRequest request, String language) throws Exception
	{
		// dataSetNames lists source:set items separated by ';', for example
		// "ds1:Orders;ds2:Items". Each item that resolves yields a datasource element with the
		// definition's type, its parameters and macros, the companion .json content for sql and
		// complex_sql, the full definition XML, the type-specific attributes and the columns.
		String rlt = "";
		
		String rqDataSets = request.getParameter("raqDataSets");
		rqDataSets = Base64Util.Base64Decode(rqDataSets);
		
		String dataSetNames = request.getParameter("dataSetNames");
		dataSetNames = Base64Util.Base64Decode(dataSetNames);
		
		IDBManager dbMgr=null;
		IDataSetManager dsMgr=null;
		IAliasManager aliasMgr=null;
		org.dom4j.Document document=null;
		try
		{
			dbMgr = DataManagerUtils.newDBManager();
			dsMgr = DataManagerUtils.newDSManager();
			aliasMgr = AliasManagerUtils.newAliasManager();
			String[] dataSetNameArray = dataSetNames.split(";");
			document = DocumentHelper.createDocument();
			org.dom4j.Element root = document.addElement("root");
			for (String dataSetNameStr : dataSetNameArray)
			{
				// The source comes before the colon and the data set after it; an alias is fetched
				// even for items that do not resolve.
				String dataSetName = dataSetNameStr.split(":")[1];
				String dataSourceName = dataSetNameStr.split(":")[0];
				String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, dataSetName, language);
				DataSetInfo info = dsMgr.getDataSet(dataSourceName, dataSetName);
				if (info != null)
				{
					Element rootElement = loadDataSetXml(dataSourceName, dataSetName);
					org.dom4j.Element dataSourceElement = root.addElement("datasource");
					dataSourceElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);
					dataSourceElement.addAttribute("value", dataSetName);
					dataSourceElement.addAttribute("dataSourceName", dataSourceName);
					dataSourceElement.addAttribute("type", rootElement.getAttributeValue("type"));
					dataSourceElement.addAttribute("dbType", dbMgr.getDataSource(dataSourceName).getDBType() + "");
					dataSourceElement.addAttribute("selected", "false");
					// The row range and factory name are copied only when the definition has a
					// dataSetFactoryName attribute.
					if (rootElement.getAttribute("dataSetFactoryName") != null)
					{
						dataSourceElement.addAttribute("beginRow", rootElement.getAttributeValue("beginRow"));
						dataSourceElement.addAttribute("endRow", rootElement.getAttributeValue("endRow"));
						dataSourceElement.addAttribute("dataSetFactoryName", rootElement
								.getAttributeValue("dataSetFactoryName"));
					}
					List<String> paramsList = getParamsInfo(rootElement);
					List<String> macrosList = getMacrosInfo(rootElement);
					
					String jsonPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName+"."+dataSetName + ".json";
					// 复杂SQL合并json文件中的宏
					if ("complex_sql".equals(rootElement.getAttributeValue("type")))
					{
						// 合并宏
						macrosList = mergeMacrosWithJson(macrosList, jsonPath);
						// Macros from the .json file must be merged before addMacroAttributes
						// writes them below.
						dataSourceElement.addAttribute("complexSQL", readFileContent(jsonPath));
					}
					else if ("sql".equals(rootElement.getAttributeValue("type")))
					{ // 读取normal的json，以便解析ds
						dataSourceElement.addAttribute("normalSQL", readFileContent(jsonPath));
					}
					
					// 该属性保存整个 xml文件的信息
					dataSourceElement.addAttribute("xmlInfo", outputXml(rootElement));
					DataSource dataSource = dbMgr.getDataSource(dataSourceName);
					dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
					addParamAttributes(dataSourceElement, paramsList);
					addMacroAttributes(dataSourceElement, macrosList);
					// A failure while building columns is printed, and the element is left without
					// columns. The exception is the field-permission error from getColInfoList,
					// whose message becomes the whole response instead of XML.
					try
					{
						List<ColInfoBase> colInfoBaseList = getColInfoList(request,
								dsMgr, dataSetName, dataSourceName);
						appendDataSetTypeAttributes(rootElement.getAttributeValue("type"), dataSourceElement,
								rootElement, colInfoBaseList);
						// 将字段列表和别名添加到列节点中
						appendColumnElements(language, dataSourceName, dataSetName, dataSourceElement, colInfoBaseList);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (e.getMessage() != null && e.getMessage().indexOf("数据集【") != -1)
						{
							return e.getMessage();
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Other failures are printed, and the document built so far is returned.
			ex.printStackTrace();
		}
		finally
		{
			if (aliasMgr != null)
			{
				aliasMgr.release();
			}
			if (dsMgr != null)
			{
				dsMgr.release();
			}
			if (dbMgr != null)
			{
				dbMgr.release();
			}
		}

		rlt = document.asXML();
		return rlt;
	}

	/**
	 * 合并xml中的和json文件中的信息
	 * 
	 * @param macrosList
	 * @param jsonPath
	 * @return
	 */
	private List<String> mergeMacrosWithJson(List<String> macrosList, String jsonPath)
	{
		// Adds one entry per element of the JSON macros array to each of the six lists, with
		// default 1=1, type 0, showInCommonQuery false and an empty edit style. Example: XML macro
		// m1 plus JSON macros j1 and j2 give names "m1_|_j1_|_j2"; with no XML macros the result
		// is "j1_|_j2". A missing file, or a JSON error, returns the list unchanged.
		String content = readFileContent(jsonPath);
		if (content != null && !"".equals(content))
		{
			try
			{
				StringBuffer defaultValueBuffer = new StringBuffer(macrosList.size() > 0 ? macrosList.get(1).toString()
						: "");
				StringBuffer nameValueBuffer = new StringBuffer(macrosList.size() > 0 ? macrosList.get(0).toString()
						: "");
				StringBuffer descValueBuffer = new StringBuffer(macrosList.size() > 0 ? macrosList.get(2).toString()
						: "");
				StringBuffer macroTypeBuffer = new StringBuffer(macrosList.size() > 0 ? macrosList.get(3).toString()
						: "");
				StringBuffer showInCommonQueryBuffer = new StringBuffer(macrosList.size() > 0 ? macrosList.get(4)
						.toString() : "");
				StringBuffer editStyleBuffer = new StringBuffer(macrosList.size() > 0 ? macrosList.get(5).toString()
						: "");

				JSONObject obj = new JSONObject(content);
				JSONArray macroArray = obj.getJSONArray("macros");

				for (int i = 0; i < macroArray.length(); i++)
				{
					obj = macroArray.getJSONObject(i);
					// xml中没有宏时，第一个宏不加分隔符，其余的宏用分隔符追加在后面
					if (macrosList.size() > 0 || (macrosList.size() == 0 && i != 0))
					{
						defaultValueBuffer.append("_|_").append("1=1");
						nameValueBuffer.append("_|_").append(obj.getString("macro"));
						descValueBuffer.append("_|_").append("为通用查询的宏，不可改");
						macroTypeBuffer.append("_|_").append("0");
						showInCommonQueryBuffer.append("_|_").append("false");
						editStyleBuffer.append("_|_").append("");
					}
					else
					{
						defaultValueBuffer.append("1=1");
						nameValueBuffer.append(obj.getString("macro"));
						descValueBuffer.append("为通用查询的宏，不可改");
						macroTypeBuffer.append("0");
						showInCommonQueryBuffer.append("false");
						editStyleBuffer.append("");
					}
				}

				macrosList = new ArrayList<String>();
				if (!"".equals(nameValueBuffer.toString()))
				{
					macrosList.add(nameValueBuffer.toString());
					macrosList.add(defaultValueBuffer.toString());
					macrosList.add(descValueBuffer.toString());
					macrosList.add(macroTypeBuffer.toString());
					macrosList.add(showInCommonQueryBuffer.toString());
					macrosList.add(editStyleBuffer.toString());
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return macrosList;
	}

	private String readFileContent(String filepath)
	{
		// Returns "" when the file does not exist or reading fails. Existence is checked through
		// the writer and content is read through the reader. Lines are joined without line breaks,
		// which keeps JSON content intact.
		BufferedReader bufReader = null;
		String rlt = "";

		IDataReader reader = null;
		IDataWriter writer = null;
		boolean exist = true;
		
		try
		{
			writer = IOManagerUtils.getWriter();
			reader = IOManagerUtils.getReader();
			
			exist = writer.fileExists(filepath);
			// 文件存在时才读取
			if(exist){
				bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));;
	
				String temp = "";
				while ((temp = bufReader.readLine()) != null)
				{
	
					rlt += temp;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bufReader != null)
			{
				try
				{
					bufReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			reader.close();
			writer.close();
		}
		return rlt;
	}

	/**
	 * 添加数据集节点到根节点下
	 * 
	 * @param root 根节点
	 * @param dataSetInfoList 添加到根节点的所有数据集信息
	 * @param dataSourceName 数据源名称
	 * @param dataSourceAlias 数据源别名
	 * @param dbMgr 
	 */
	private void appendDataSourceNodes(org.dom4j.Element root,
			List<String[]> dataSetInfoList, String dataSourceName,
			String dataSourceAlias, IDBManager dbMgr) {
		// Adds nothing for a source whose list is empty. The third entry of each info array is
		// parsed back to a byte to get the type label.
		if(dataSetInfoList.size()!=0){
			org.dom4j.Element dataSourceElement = root.addElement("datasource");
			dataSourceElement.addAttribute("name", "".equals(dataSourceAlias) ? dataSourceName : dataSourceAlias);
			dataSourceElement.addAttribute("value", dataSourceName);
			dataSourceElement.addAttribute("selected", "false");
			dataSourceElement.addAttribute("dbType", ""+dbMgr.getDataSource(dataSourceName).getDBType());
			dataSourceElement.addAttribute("state", "unchecked");
			dataSourceElement.addAttribute("isBranch", "true");
			// 添加数据集列表
			
			for (String[] dataSetInfo : dataSetInfoList)
			{
				String dataSetName = dataSetInfo[0];
				String dataSetAlias = dataSetInfo[1];
				
				org.dom4j.Element dataSetElement = dataSourceElement.addElement("dataset");
				dataSetElement.addAttribute("name", "".equals(dataSetAlias) ? dataSetName : dataSetAlias);
				dataSetElement.addAttribute("value", dataSetName);
				dataSetElement.addAttribute("type", DataSetType.getBStringByByte(Byte.valueOf(dataSetInfo[2])));
				dataSetElement.addAttribute("state", "unchecked");
				dataSetElement.addAttribute("isBranch", "false");
			}
		}
	}
	
	private String getFieldShowValue(HttpServletRequest request)
	{
		// Reads the three decoded parameters and returns DataSetManager's show value for that
		// field unchanged.
		String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
		String dataSetName = Base64Util.Base64Decode("dataSetName", request);
		String fieldName = Base64Util.Base64Decode("fieldName", request);
		String result = DataSetManager.getDataSetFieldShowValue(dataSourceName, dataSetName, fieldName);
		return result;
	}

	/**
	 * POST requests take the same path as GET, so the parameters may come from the query string or
	 * from a form body.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}

	public static void main(String[] args)
	{
		String str = "@b@@";
		System.out.println(str.split("@")[0] + str.split("@")[1]);
	}
}
