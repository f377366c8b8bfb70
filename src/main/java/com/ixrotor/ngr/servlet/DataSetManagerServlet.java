/*
 * Serves one HTTP endpoint for a data set designer: doGet reads the type request parameter and
 * runs one branch of a long if/else chain, and doPost simply calls doGet. Most branches
 * Base64-decode their other parameters. They then read or write data set definitions stored as XML
 * or JSON files, query databases through data source objects, or hand the work to manager and util
 * classes. Each branch appends its text to one StringBuffer, which is written as the whole
 * response after the chain, so an unknown type or a swallowed exception yields an empty or partial
 * body. The helpers below turn parsed XML definitions into delimiter-joined strings, build JSON by
 * hand, and store field-link rows.
 */
package com.ixrotor.ngr.servlet;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.factory.CreateDataSetPreview;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.flexdesigner.vo.SQLDataSet;
import com.ixrotor.interfaces.ADataSetPreview;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.managers.DataSourceManager;
import com.ixrotor.ngr.data.managers.DataSourceManager2;
import com.ixrotor.ngr.data.model.MyDataSet;
import com.ixrotor.ngr.data.util.ExcelParseUtil;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.CustomerDataReader;
import com.ixrotor.utils.DataSetDebugUtil;
import com.ixrotor.utils.DataSetUpdateUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.ReadFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSetManagerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Values of the type request parameter that doGet compares against to pick a branch; a few
     * branches compare against string literals written inline instead, so a new action needs
     * either a constant here or a literal in the chain. XML_SUFFIX is the extension added to
     * dataSourceName.dataSetName when a stored definition is opened.
     */
    private static final String SAVE_DATA_SET = "saveDataSet";
    private static final String MODIFY_DATA_SET = "modifyDataSet";
    private static final String GET_DATA_SET_FOR_MODIFY = "getDataSetForModify";
    private static final String SCHEMA = "schema";
    private static final String TABLE = "table";
    private static final String FIELD = "field";
    private static final String GET_DATA_SETS = "getDataSets";
    private static final String SAVE_SHOW_VALUE = "saveShowValue";
    private static final String SAVE_EDIT_STYLE = "saveEditStyle";
    private static final String GET_EXP = "getExp";
    private static final String GET_MACROS = "getMacros";
    private static final String SAVE_MACROS = "saveMacros";
    private static final String SAVE_MACROS_FOR_REPORT = "saveMacrosForReport";
    private static final String GET_DATA_SET_XML = "getDataSetXML";
    private static final String GET_DATA_SET_XML_PRIVATE = "getDataSetXMLPrivate";
    private static final String GET_DATA_NEW = "getDataNew";
    private static final String GET_TABLE_MACROS = "getTableMacros";
    private static final String SAVE_PARAM_INFO = "saveParamInfo";
    private static final String GET_TABLE_FIELD_DATA_TYPE = "gettablefielddatatype";
    private static final String GET_DB_TYPE = "getdbtype";
    private static final String GET_SHEET_TABLES = "getsheettables";
    private static final String XML_SUFFIX = ".xml";
    private static final String GET_CUSTOM_DATA_SET_CONFIG = "getCustomDataSetConfig";
    private static final String SAVE_EDIT_STYLE_FOR_TABLE_COLUMN = "saveEditStyleForTableColumn";
    private static final String GET_TABLE_COLUMN_EDIT_STYLE_CONFIG = "getTableColumnEditStyleConfig";
    private static final String SAVE_DS_FIELD_EDIT_STYLE = "saveDSFieldEditStyle";
    private static final String CHOOSE_RES = "chooseRes";
    private static final String CHOOSE_COMMON_QUERY = "chooseCommonQuery";
    private static final String CHOOSE_REPORT = "chooseReport";
    private static final String SAVE_DEBUG_INFO = "saveDebugInfo";
    private static final String GET_DEBUG_NAME_LIST = "getDebugNameList";
    private static final String GET_DEBUG_INFO = "getDebugInfo";
    private static final String GET_DATA_SET_LIST = "getDataSetList";
    private static final String GET_DATA_SET_INFO = "getDataSetInfo";
    private static final String CALC_DATA_SET = "calcDataSet";
    private static final String COMPARE_DATA_SET_CHANGE = "compareDataSetChange";
    private static final String COMPARE_COMMON_QUERY_CHANGE = "compareCommonQueryChange";
    private static final String GET_DEBUG_DATA_FOR_COMPLEX_SQL = "getDebugDataForComplexSql";
    private static final String GET_TABLE_INFO_BY_RES_ID = "getTableInfoByResID";
    private static final String GET_DATA_SET_INFO_BY_RES_ID = "getDataSetInfoByResID";

    @Override
    public void init() throws ServletException {
        // Sets the JVM-wide java.awt.headless system property to false at servlet start; being a
        // system property, it applies to everything running in the same JVM, not only to this
        // servlet.
        System.setProperty("java.awt.headless", "false");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType("text/html;charset=UTF-8");
        // The request encoding is set before any getParameter call, because the container decodes
        // parameters with the encoding in force at the first read; moving this below a parameter
        // read would leave it without effect.
        req.setCharacterEncoding("UTF-8");
        String type = req.getParameter("type"); // 树 或 表格
        // Every branch appends its answer here and the single write at the end of doGet sends it;
        // branches that fail mostly print the stack trace and leave the buffer empty or holding a
        // fail marker.
        StringBuffer result = new StringBuffer();
        String realpath = PathUtils.getAppPhyPath();

        // 回显
        if (GET_DATA_SET_FOR_MODIFY.equals(type)) {
            // Loads a saved definition for editing: both names arrive Base64-encoded, the file
            // dataSourceName.datasetName.xml is parsed, and the root type attribute picks the
            // formatter. The body is the formatted text followed by |_____| and the type, e.g. a
            // stored procedure set gives the getProc string then |_____|proc; if anything fails,
            // dsType stays empty and the body ends with a bare |_____|.
            String datasetName = req.getParameter("datasetName");
            datasetName = Base64Util.Base64Decode(datasetName);
            String dataSourceName = req.getParameter("dataSourceName");
            dataSourceName = Base64Util.Base64Decode(dataSourceName);

            IDataReader reader = IOManagerUtils.getReader();
            Element rootElement = null;
            InputStream is = null;
            Document doc = null;
            String dsType = "";
            try {
                // A name containing a slash or backslash aborts with an IOException, which the
                // generic catch below swallows, so the client then receives only the |_____|
                // suffix.
                if (!isSafeName(dataSourceName) || !isSafeName(datasetName)) {
                    throw new IOException("数据集名称不合法");
                }
                is = reader.getInputStream(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + datasetName + XML_SUFFIX);
                // Validation is off and external general and parameter entities are disabled, so
                // entity references to outside content are not expanded; every SAXBuilder in this
                // class is set up the same way.
                SAXBuilder builder = new SAXBuilder(false);
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                doc = builder.build(new InputStreamReader(is, "utf-8"));
                rootElement = doc.getRootElement();

                // Types sql, proc, complex_sql, xml, txt, custom, excel and builtIn each have a
                // dedicated formatter; any other value, including a missing type attribute,
                // returns the whole root element re-serialised by xmlToString.
                dsType = rootElement.getAttributeValue("type");
                if ("sql".equals(dsType)) { // 普通SQL数据集
                    result.append(getSql(rootElement));
                } else if ("proc".equals(dsType)) { //存储过程数据集
                    result.append(getProc(rootElement));
                } else if ("complex_sql".equals(dsType)) { //组合SQL数据集
                    result.append(getComplex(rootElement));
                } else if ("xml".equals(dsType)) { // XML文件数据集
                    result.append(getXml(rootElement));
                } else if ("txt".equals(dsType)) {// TXT文件数据集
                    result.append(getTxt(rootElement));
                } else if ("custom".equals(dsType)) { // 自定义类数据集
                    result.append(getCustom(rootElement));
                } else if ("excel".equals(dsType)) { // Excel数据集
                    result.append(getExcel(rootElement));
                } else if ("builtIn".equals(dsType)) { // 模拟数据集
                    result.append(getBuiltIn(rootElement));
                } else { // 其他数据集
                    result.append(xmlToString(rootElement));
                }
            } catch (JDOMException jdome) {
                jdome.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                reader.close();
            }
            // 别动
            result.append("|_____|" + dsType);
        } else if (SCHEMA.equals(type)) { // 返回schema
            // Lists the schemas of the named data source as node elements, preceded by a fixed
            // first node whose value is all. Any exception, including a data source that was not
            // found, appends fault after whatever nodes were already written, and the source is
            // closed in finally.
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            DataSource dataSource = DataSourceManager2.getDataSource(dataSourceName);
            try {
                dataSource.setPassword(PwdUtils.encrypt(dataSource
                        .getPassword()));
                Vector localVector = dataSource.getARQConnect()
                        .listSchemas();
                result.append("<node name=\"全部\" value=\"all\"></node>");
                for (int i = 0; i < localVector.size(); i++) {
                    result.append("<node name=\"").append(localVector.get(i))
                            .append("\"></node>");
                }
            } catch (Exception e) {
                result.append("fault");
                e.printStackTrace();
            } finally {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        } else if (TABLE.equals(type)) { // 返回表
            // Returns one node per table of the chosen schema; dbMgr errors are only printed, so a
            // failure leaves the list empty and the body blank instead of reporting an error.
            String schemaName = Base64Util.Base64Decode("schemaName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            List<String> tables = new ArrayList<String>();
            IDBManager dbMgr = null;
            try {
                dbMgr = DataManagerUtils.newDBManager();
                tables = dbMgr.getDBTables(req, dataSourceName, schemaName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbMgr != null) {
                    dbMgr.release();
                }
            }

            for (int i = 0; i < tables.size(); i++) {
                String tableNameString = tables.get(i);
                // Each node carries the table name plus the data source and schema it came from,
                // e.g. name="ORDERS" source="ds1" schema="s" fields="".
                result.append("<node name=\"").append(tableNameString).append("\" ").append("source=\"").append(dataSourceName).append("\" ").append("schema=\"")
                        .append(schemaName).append("\" ").append("fields") // fields字段删掉会出问题
                        .append("=\"\"></node>");
            }
        } else if (GET_TABLE_FIELD_DATA_TYPE.equals(type)) { // 获得字段数据类型
            // Runs the posted SQL against the named data source through SQLDataSetFactory to read
            // the result's column names and types. The answer is name_|_type pairs joined by -_-,
            // e.g. ID_|_<type>-_-NAME_|_<type>, or fail when the factory returns null.
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String sql = Base64Util.Base64Decode("sql", req);
            SQLDataSetConfig dsc = new SQLDataSetConfig();
            DataSource ds = DataSourceManager.getDataSource(dataSourceName);

            if (ds != null) {
                ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
            }
            DataSourceConfig localDataSourceConfig = new DataSourceConfig();
            // For the special other-data-source name no settings are copied, so the config keeps
            // its defaults; for every other name ds must not be null, because its getters are
            // called here without a check.
            if (!"其他数据源".equals(dataSourceName)) {
                localDataSourceConfig.setClientCharset(ds.getClientCharset());
                localDataSourceConfig.setDBCharset(ds.getDBCharset());
                localDataSourceConfig.setDBType(ds.getDBType());
                localDataSourceConfig.setNeedTranContent(ds.getNeedTranContent());
                localDataSourceConfig.setNeedTranSentence(ds.getNeedTranSentence());
            }
            // The data set gets a fixed name, as only the column metadata of the result is used
            // below; the same dataSourceName keys both the config and the connection factory in
            // the context so the factory finds them together.
            dsc.setName("111");
            dsc.setDataSourceName(dataSourceName);
            dsc.setSQL(sql);
            Context ctx = new Context();
            ctx.setDataSourceConfig(dataSourceName, localDataSourceConfig);
            ctx.setConnectionFactory(dataSourceName, ds);
            IDataSetFactory dsFactory = new SQLDataSetFactory();
            DataSet newds = dsFactory.createDataSet(ctx, dsc, false);

            if (newds == null) {
                result.append("fail");
            } else {
                // Columns are indexed from 0 through getColInfo here, while dataSetToJson uses
                // 1-based getColName and getRowData; the -_- separator is written before every
                // column except the first.
                for (int i = 0; i < newds.getColCount(); i++) {
                    if (i != 0) {
                        result.append("-_-");
                    }
                    result.append(newds.getColInfo(i).getColName() + "_|_" + newds.getColInfo(i).getDataType());
                }
            }
        } else if (GET_DB_TYPE.equals(type)) { // 判断数据源类型
            // Answers the database type of the named data source, the special other-data-source
            // name itself when that name was asked for, or fail when the source is missing or the
            // lookup throws.
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            IDBManager idb = null;
            try {
                idb = DataManagerUtils.newDBManager();
                DataSource ds = idb.getDataSource(dataSourceName);
                if (ds != null) {
                    ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
                    //增加“其他数据源”
                    if (!"其他数据源".equals(dataSourceName)) {
                        result.append(ds.getDBType());
                    } else {
                        result.append("其他数据源");
                    }
                } else {
                    Logger.debug("数据源[" + dataSourceName + "]不存在!");
                    result.append("fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.append("fail");
            } finally {
                if (idb != null) {
                    idb.release();
                }
            }
        } else if (GET_SHEET_TABLES.equals(type)) { // 获得sheet分页表名
            // Opens the Excel file at the decoded path and returns its sheet names in order joined
            // by -_-, e.g. Sheet1-_-Sheet2; a missing file answers fail, while a parse error is
            // only printed and leaves the body empty or partial.
            String fileName = Base64Util.Base64Decode("excelPath", req);
            File file = new File(fileName);
            if (file.exists()) {
                FileInputStream fileIn = null;
                try {
                    fileIn = new FileInputStream(file);
                    Workbook wb = ExcelParseUtil.getWorkBook(fileIn, file.getName());
                    int sheetNum = wb.getNumberOfSheets();
                    for (int i = 0; i < sheetNum; i++) {
                        if (i != 0) {
                            result.append("-_-");
                        }
                        result.append(wb.getSheetName(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                System.out.println("excel文件不存在");
                result.append("fail");
            }
        } else if (FIELD.equals(type)) { // 返回字段
            // Lists the columns of one table as nodes, each labelled with its alias in the default
            // alias language, then appends @@ and the table name after the last node; an exception
            // leaves whatever nodes were already appended.
            String schemaName = Base64Util.Base64Decode("schemaName", req);
            String tableName = Base64Util.Base64Decode("tableName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            List<String> fields = new ArrayList<String>();
            IAliasManager iam = null;
            IDBManager idb = null;
            AliasManager am = AliasManager.getInstance();

            try {
                iam = AliasManagerUtils.newAliasManager();
                idb = DataManagerUtils.newDBManager();
                fields = idb.getDBFields(req, dataSourceName, schemaName,
                        tableName);
                idb.release();
                for (int i = 0; i < fields.size(); i++) {
                    String fieldName = fields.get(i);
                    String fieldAlias = iam.getDBFieldAlias(dataSourceName,
                            schemaName, tableName, fieldName, am.getDefAlias());
                    result.append("<node name=\"").append(fieldName)// name字段别动
                            .append("\" label=\"").append(fieldAlias) // label字段也别动
                            .append("\" isselect=\"true\"></node>");
                }
                result.append("@@").append(tableName);// 前判断添加的表是否重复
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (iam != null) {
                    iam.release();
                }
                if (idb != null) {
                    idb.release();
                }
            }
        } else if ("value".equals(type)) { // 预览数据
            try {
                // The preview object chosen by CreateDataSetPreview for this request replaces the
                // buffer rather than appending to it; an exception leaves the empty buffer created
                // at the top.
                ADataSetPreview adsp = CreateDataSetPreview.create(req);
                result = adsp.getPreviewResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("getTxtOrXmlContent".equals(type)) {
            // Returns a text file's content line by line, each line followed by a newline. The
            // canonical path must lie strictly inside the application's physical directory; the
            // trailing separator in the check stops a sibling such as /app2 from passing as a
            // child of /app.
            String filePath = Base64Util.Base64Decode("filePath", req);
            String fileType = Base64Util.Base64Decode("fileType", req);
            InputStreamReader read = null;
            try {
                File file = new File(filePath);
                // Failing the containment check throws FileNotFoundException, which the catch
                // below prints, so the response is empty.
                if (!file.getCanonicalPath().startsWith(new File(realpath).getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException(filePath);
                }
                if ("txt".equals(fileType) || "xml".equals(fileType)) {
                    read = new InputStreamReader(new FileInputStream(file), "utf-8");
                } else {
                    read = new InputStreamReader(new FileInputStream(file), "utf-8");
                }
                BufferedReader br = new BufferedReader(read);
                String rowStr = null;
                while ((rowStr = br.readLine()) != null) {
                    if (rowStr != null) {
                        result.append(rowStr).append("\n");
                    }
                }
            } catch (FileNotFoundException e) {
                System.out.println("未找到该文件");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("读取文件异常");
                e.printStackTrace();
            } finally {
                if (read != null) {
                    try {
                        read.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("edit" == type || "edit".equals(type)) { // 编辑数据集
            // Loads realpath plus the data set XML directory plus dsName.xml and returns the
            // getSql string; a name with a slash or backslash gives a null element, getSql then
            // throws, and the caught exception leaves sql empty.
            String dsName = req.getParameter("dsName");
            dsName = URLDecoder.decode(dsName, "UTF-8");
            String fileName = dsName + XML_SUFFIX;
            Element element = isSafeName(dsName) ? getRootElementByDatasetDefine(realpath
                    + NGRPathUtils.getDataSetXMLFilePath() + fileName) : null;
            String sql = "";
            try {
                sql = getSql(element);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.append(sql);
        } else if (SAVE_DATA_SET.equals(type)) {
            String str = "";
            try {
                // DataSetTools.saveDataSet does the whole save from the request; the false passed
                // here and the true in the modify branch is the only difference between creating
                // and modifying. Any exception turns the answer into Base64-encoded error.
                str = DataSetTools.saveDataSet(req, false);
            } catch (Exception e) {
                str = Base64Util.Base64Encode("error");
                e.printStackTrace();
            }
            result.append(str);
        } else if (GET_DEBUG_DATA_FOR_COMPLEX_SQL.equals(type)) {
            String str = "";
            try {
                str = DataSetDebugUtil.getDebugDataForComplexSql(req);
            } catch (Exception e) {
                str = Base64Util.Base64Encode("error");
                e.printStackTrace();
            }
            result.append(str);
        } else if (GET_TABLE_INFO_BY_RES_ID.equals(type)) {
            String str = "";
            String resID = req.getParameter("resID");
            try {
                // The resource JSON fetched by resID is enriched with tableAlias, looked up from
                // its dataSourceName, modelName and tableName in the default alias language; a
                // missing resource or key answers Base64-encoded error instead.
                ResInfo resInfo = DataSetManager.getResInfoByResID(resID);
                str = resInfo.getResJson();
                JSONObject jsonObject = new JSONObject(str);
                jsonObject.put("tableAlias", AliasManager.getInstance().getDBTableAlias(AliasManager.getInstance().getDefAlias(), jsonObject.getString("dataSourceName"), jsonObject.getString("modelName"), jsonObject.getString("tableName")));
                str = jsonObject.toString();
            } catch (Exception e) {
                str = Base64Util.Base64Encode("error");
                e.printStackTrace();
            }
            result.append(str);
        } else if (GET_DATA_SET_INFO_BY_RES_ID.equals(type)) {
            String str = "";
            String resID = req.getParameter("resID");
            try {
                // Same lookup as the previous branch, returning the resource JSON as stored,
                // without the alias enrichment.
                ResInfo resInfo = DataSetManager.getResInfoByResID(resID);
                str = resInfo.getResJson();
            } catch (Exception e) {
                str = Base64Util.Base64Encode("error");
                e.printStackTrace();
            }
            result.append(str);
        } else if (SAVE_PARAM_INFO.equals(type)) {
            String str = "";
            String fileName = req.getParameter("fileName");
            String paramInfo = req.getParameter("paramInfo");

            try {
                // An empty body means success; both a false return and an exception answer
                // Base64-encoded error.
                if (!DataSetManager.saveParamInfo(fileName, paramInfo)) {
                    str = Base64Util.Base64Encode("error");
                }
            } catch (Exception e) {
                str = Base64Util.Base64Encode("error");
                e.printStackTrace();
            }
            result.append(str);

        } else if (MODIFY_DATA_SET.equals(type)) {
            String str = "";
            try {
                str = DataSetTools.saveDataSet(req, true);
            } catch (Exception e) {
                str = Base64Util.Base64Encode("error");
                e.printStackTrace();
            }
            result.append(str);
        } else if ("getDataSetNames".equals(type)) {
            // Appends the result of isDataSetNameExist in its string form; both names are
            // Base64-decoded first.
            String dataSetName = req.getParameter("dataSetName");
            dataSetName = Base64Util.Base64Decode(dataSetName);
            String dataSourceName = req.getParameter("dataSourceName");
            dataSourceName = Base64Util.Base64Decode(dataSourceName);
            // 在指定的数据源下检查数据集名是否已存在
            result.append(DataSourceManager2.isDataSetNameExist(dataSetName, dataSourceName));

        } else if ("getDatasetBySourceName".equals(type)) {
            String sourceName = req.getParameter("sourceName");
            sourceName = Base64Util.Base64Decode(sourceName);
            // getDataSetsJson returns the data sets of the source together with the fields of its
            // first set only; field lists for other sets come from the next branch.
            result.append(getDataSetsJson(sourceName, PathUtils.getAppPhyPath()));
        } else if ("getDatasetFieldBySourceNameAndDataset".equals(type)) {
            String sourceName = req.getParameter("sourceName");
            sourceName = Base64Util.Base64Decode(sourceName);
            String setName = req.getParameter("setName");
            setName = Base64Util.Base64Decode(setName);
            result.append(getDataSetFieldsJson(sourceName, setName, PathUtils.getAppPhyPath()));
        } else if ("saveParamAndFieldExp".equals(type)) {

            // Replaces the field links of one parameter: the decoded jsonStr holds shortLink,
            // paramName and a fieldArr of sourceName, setName and fieldName objects. All existing
            // rows for the shortLink and paramName pair are deleted first, then one row is
            // inserted per field, so resending the same list does not duplicate rows. The first
            // failing delete or insert stops the loop and answers fail.
            String jsonStr = req.getParameter("jsonStr");
            jsonStr = Base64Util.Base64Decode(jsonStr);
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(jsonStr);

                String shortLink = jsonObj.getString("shortLink");
                String paramName = jsonObj.getString("paramName");
                deleteFieldLink(shortLink, paramName);
                JSONArray jsonArr = jsonObj.getJSONArray("fieldArr");
                for (int i = 0; i < jsonArr.length(); i++) {

                    JSONObject field = jsonArr.getJSONObject(i);
                    String sourceName = field.getString("sourceName");
                    String setName = field.getString("setName");
                    String fieldName = field.getString("fieldName");
                    insertFieldLink(sourceName, setName, fieldName, shortLink, paramName);
                }
                result.append("success");

            } catch (Exception e) {

                e.printStackTrace();
                result.append("fail");
            }

        } else if (SAVE_SHOW_VALUE.equals(type)) {
            // Stores the display-value definition of one data set column; addShowValue returns
            // nothing, so success is answered whenever the call does not throw.
            String dsName = Base64Util.Base64Decode("dsName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String columnName = Base64Util.Base64Decode("columnName", req);
            String dispType = Base64Util.Base64Decode("dispType", req);
            String dispDefine = Base64Util.Base64Decode("dispDefine", req);
            String dispRefDS = Base64Util.Base64Decode("dispRefDS", req);
            DataSetManager.addShowValue(dsName, dataSourceName, columnName, dispType, dispDefine, dispRefDS);

            result.append("success");
        } else if (SAVE_EDIT_STYLE.equals(type)) {
            String dsName = Base64Util.Base64Decode("dsName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String columnName = Base64Util.Base64Decode("columnName", req);
            String editor = Base64Util.Base64Decode("editor", req);
            String editorArg = Base64Util.Base64Decode("editorArg", req);
            String editorConfig = Base64Util.Base64Decode("editorConfig", req);
            String editorConfigArg = Base64Util.Base64Decode("editorConfigArg", req);

            saveDSEditStyle(dataSourceName, dsName, columnName, editor, editorArg, editorConfig, editorConfigArg);
            result.append("success");
        } else if (SAVE_EDIT_STYLE_FOR_TABLE_COLUMN.equals(type)) {
            String tableName = Base64Util.Base64Decode("tableName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String columnName = Base64Util.Base64Decode("columnName", req);
            String schemaName = Base64Util.Base64Decode("schemaName", req);
            String editor = Base64Util.Base64Decode("editor", req);
            String editorArg = Base64Util.Base64Decode("editorArg", req);
            String editorConfig = Base64Util.Base64Decode("editorConfig", req);
            String editorConfigArg = Base64Util.Base64Decode("editorConfigArg", req);


            // success is appended only when a DB manager was created and addTableColumnEditStyle
            // returned without throwing; otherwise the body stays empty.
            IDBManager ids = null;
            try {
                ids = DataManagerUtils.newDBManager();
                if (ids != null) {
                    ids.addTableColumnEditStyle(dataSourceName, schemaName, tableName, columnName, editor, editorArg, editorConfig, editorConfigArg);
                    result.append("success");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ids != null) {
                    ids.release();
                }
            }
        } else if (GET_DATA_SETS.equals(type)) {
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);

            // Returns the data set names of the source joined by commas, e.g. a,b,c.
            MyDataSet[] dataSets = DataSetManager
                    .getDataSetsByDataSourceName(dataSourceName);
            for (int i = 0; i < dataSets.length; i++) {
                result.append(dataSets[i].getDataSetName()).append(",");
            }
            // The buffer is still empty when this branch starts, so a non-zero length means at
            // least one name was added and the last character is the trailing comma; the
            // getDataSetFields branch relies on the same fact.
            if (result.length() != 0) {
                result.deleteCharAt(result.length() - 1);
            }
        } else if ("getDataSetFields".equals(type)) {
            String dsName = Base64Util.Base64Decode("dsName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            List<String> columns = DataSetManager.getDataSetColumns(
                    dataSourceName, dsName);
            for (int i = 0; i < columns.size(); i++) {
                result.append(columns.get(i)).append(",");
            }
            if (result.length() != 0) {
                result.deleteCharAt(result.length() - 1);
            }
        } else if ("getConfig".equals(type)) {
            String dsName = Base64Util.Base64Decode("dsName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String columnName = Base64Util.Base64Decode("columnName", req);
            String string = DataSetManager.getDataSetFieldShowValue(
                    dataSourceName, dsName, columnName);
            result.append(string);
        } else if ("getEditStyleConfig".equals(type)) {
            String dsName = Base64Util.Base64Decode("dsName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String columnName = Base64Util.Base64Decode("columnName", req);
            // If the data set manager cannot be created the error is printed and the body stays
            // empty; otherwise the edit style string is fetched and the manager released before it
            // is appended.
            IDataSetManager idm = null;
            try {
                idm = DataManagerUtils.newDSManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (idm != null) {
                String string = idm.getEditStyle(dataSourceName, dsName,
                        columnName);
                idm.release();
                result.append(string);
            }

        } else if (GET_TABLE_COLUMN_EDIT_STYLE_CONFIG.equals(type)) {
            String tableName = Base64Util.Base64Decode("tableName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String schemaName = Base64Util.Base64Decode("schemaName", req);
            String columnName = Base64Util.Base64Decode("columnName", req);
            result.append(getTableColumnEditStyle(dataSourceName, schemaName, tableName, columnName));
        } else if (GET_EXP.equals(type)) {
            String dsName = Base64Util.Base64Decode("dataSetName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);

            // Returns the formatted definition only for stored procedure and complex SQL sets; for
            // every other type the file is parsed but nothing is appended. The file path and type
            // come from the DataSetManager record rather than from names built here.
            MyDataSet mydataSet = DataSetManager.getDataSetByDataSourceNameAndDataSetName(dataSourceName, dsName);

            IDataReader reader = IOManagerUtils.getReader();
            String dsType = mydataSet.getType();
            Element rootElement = null;
            InputStream is = null;
            Document doc = null;
            try {
                is = reader.getInputStream(mydataSet.getPath());
                SAXBuilder builder = new SAXBuilder(false);
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                doc = builder.build(new InputStreamReader(is, "utf-8"));
                rootElement = doc.getRootElement();

                if ("proc".equals(dsType)) { // 存储过程数据集
                    result.append(this.getProc(rootElement));
                } else if ("complex_sql".equals(dsType)) { // 组合SQL数据集
                    result.append(this.getComplex(rootElement));
                }
            } catch (JDOMException jdome) {
                System.out.println("[Error:] 解析XML文件出错！");
                jdome.printStackTrace();
            } catch (Exception e) {
                System.out.println("[Error:] 解析XML文件出错！");
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                reader.close();
            }

        } else if (GET_MACROS.equals(type)) {
            // The report-specific file report.dataSource.dataSet.json in the report argument
            // directory wins over the shared dataSource.dataSet.json beside the data set XML;
            // neither existing, or a name rejected by isSafeName, gives an empty body.
            String reportName = Base64Util.Base64Decode("reportName", req);
            if ((reportName != null) && (!"".equals(reportName))
                    && (!"none".equals(reportName))) {
                // The report name loses one leading and four trailing characters, e.g. /report.abc
                // becomes report; empty and none are left as they are, and any other value must be
                // at least five characters long for substring to succeed.
                reportName = reportName.substring(1, reportName.length() - 4);
            }
            String dsName = Base64Util.Base64Decode("dataSetName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            String jsonPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dsName + ".json";
            String privateJsonPath = NGRPathUtils.getFreedomOrComplexRaqArgFilePath() + reportName + "."
                    + dataSourceName + "." + dsName + ".json";

            IDataWriter dw = IOManagerUtils.getWriter();
            if (!isSafeName(dataSourceName) || !isSafeName(dsName)) {
                result.append("");
            } else if (dw.fileExists(privateJsonPath)) {
                result.append(ReadFile.getCustomFileContent(privateJsonPath));
            } else if (dw.fileExists(jsonPath)) {
                result.append(ReadFile.getCustomFileContent(jsonPath));
            } else {
                result.append("");
            }

        } else if (SAVE_MACROS.equals(type)) {
            String dsName = Base64Util.Base64Decode("dataSetName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            String json = Base64Util.Base64Decode("json", req);

            // The shared macro JSON is written only when both names pass isSafeName; otherwise
            // nothing is written and the body is empty either way.
            if (isSafeName(dataSourceName) && isSafeName(dsName)) {
                writeFile(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dsName + ".json", json);
            }
        } else if (SAVE_MACROS_FOR_REPORT.equals(type)) {
            String reportName = Base64Util.Base64Decode("reportName", req);
            // The report name is cut as in getMacros, here for every non-null value, so the
            // decoded reportName must be at least five characters long, e.g. /report.abc becomes
            // report.
            if (reportName != null) {
                reportName = reportName.substring(1, reportName.length() - 4);
            }
            String dsName = Base64Util.Base64Decode("dataSetName", req);
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            String json = Base64Util.Base64Decode("json", req);

            if (isSafeName(dataSourceName) && isSafeName(dsName)) {
                writeFile(NGRPathUtils.getFreedomOrComplexRaqArgFilePath() + reportName + "." + dataSourceName + "."
                        + dsName + ".json", json);
            }
        } else if (GET_DATA_SET_XML.equals(type)) { // 得到数据集xml
            SQLDataSet sds = new SQLDataSet();
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            String dataSetName = Base64Util.Base64Decode("dataSetName", req);
            String xmlInfo = Base64Util.Base64Decode("xmlInfo", req);
            InputStream is = null;
            // An empty xmlInfo means the stored definition file is opened; otherwise the posted
            // XML text is parsed instead of the file. Either way SQLDataSet is rebuilt from the
            // stream and serialised back with toXMLString.
            if ("".equals(xmlInfo)) {
                IDataReader reader = null;
                try {
                    if (!isSafeName(dataSourceName) || !isSafeName(dataSetName)) {
                        throw new IOException("数据集名称不合法");
                    }
                    reader = IOManagerUtils.getReader();
                    is = reader.getInputStream(NGRPathUtils
                                    .getDataSetXMLFilePath() + dataSourceName + "." + dataSetName
                                    + XML_SUFFIX);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } else {
                is = stringToInputStream(xmlInfo);
            }
            sds = sds.fromXMLString(is);
            result.append(sds.toXMLString(sds, ""));
        } else if (GET_DATA_SET_XML_PRIVATE.equals(type)) { // 得到数据集xml
            SQLDataSet sds = new SQLDataSet();
            String datasetXML = Base64Util.Base64Decode("datasetXML", req);
            // Same round trip as getDataSetXML, but from the XML text posted in datasetXML and
            // parsed through fromXMLStringPrivate.
            sds = sds.fromXMLStringPrivate(datasetXML);
            result.append(sds.toXMLString(sds, ""));
        } else if (GET_DATA_NEW.equals(type)) {
            String dataSourceName = Base64Util.Base64Decode("dataSourceName",
                    req);
            String sql = Base64Util.Base64Decode("sql", req);
            // Previews rows of an ad hoc SQL query: the SQL gets a where 1=1 clause, the
            // parameters from the params JSON are declared on the SQLDataSetConfig and given
            // values in the context, and the rows are returned as JSON by dataSetToJson. The JDBC
            // connection opened here is closed in finally.
            DataSource datasource = DataSourceManager.getDataSource(dataSourceName);
            sql = appendWhereClause(sql);
            datasource.setPassword(PwdUtils.encrypt(datasource.getPassword()));
            // count must parse as a decimal integer; it becomes the end row of the window set
            // below, e.g. count=50 sets begin row 0 and end row 50.
            int count = Integer.parseInt(req.getParameter("count"));

            JSONObject paramsJson = null;
            List params = null;
            Connection conn = null;
            try {
                paramsJson = new JSONObject(
                        Base64Util.Base64Decode("params", req));
                params = parseParams(paramsJson);
                Context ctx = new Context();
                SQLDataSetConfig sdsc = new SQLDataSetConfig();

                // 设定分页
                sdsc.setBeginRow("0");
                sdsc.setEndRow(count + "");

                // 设置SQL
                sdsc.setSQL(sql);
                // 设定数据集的名字
                sdsc.setName("ds1");
                sdsc.setDataSourceName(dataSourceName);
                for (int i = 0; i < params.size(); i++) {
                    Param param = (Param) params.get(i);
                    sdsc.addParam(param.getParamExp(), Byte.valueOf(param.getDataType()));
                }
                // Parameter values are prepared into ctx from the same list after they are
                // declared on sdsc, and the special-parameter pass runs afterwards, so both the
                // config and the context are complete before the factory call.
                DataSetTools.preparedParamsByParamList(params, ctx, req);

                DataSetTools.proSQLDataSetSpecialParams(ctx, sdsc);

                //数据源
                DataSourceConfig dsc = new DataSourceConfig();
                dsc.setClientCharset(datasource.getClientCharset()); // 客户端字符集
                dsc.setDBCharset(datasource.getDBCharset()); // 数据库字符集
                dsc.setDBType(datasource.getDBType());
                dsc.setNeedTranContent(datasource.getNeedTranContent());
                dsc.setNeedTranSentence(datasource.getNeedTranSentence());
                ctx.setDataSourceConfig(dataSourceName, dsc);
                conn = datasource.getConnection();
                ctx.setConnection(dataSourceName, conn);

                SQLDataSetFactory sdf = new SQLDataSetFactory();
                // The rows produced here go through dataSetToJson, giving a body of the form
                // {"rows":[...]}; an exception only prints and leaves the body empty.
                DataSet ds = sdf.createDataSet(ctx, sdsc, true);
                result.append(this.dataSetToJson(ds));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (GET_TABLE_MACROS.equals(type)) {
            String dataSourceName = Base64Util.Base64Decode(req
                    .getParameter("dataSourceName"));
            String dsName = Base64Util.Base64Decode("dataSetName", req);

            Element rootElement = null;
            IDataReader reader = IOManagerUtils.getReader();
            InputStream is = null;
            Document doc = null;
            try {
                if (!isSafeName(dataSourceName) || !isSafeName(dsName)) {
                    throw new IOException("数据集名称不合法");
                }
                is = reader.getInputStream(NGRPathUtils
                        .getDataSetXMLFilePath() + dataSourceName + "." + dsName + XML_SUFFIX);
                SAXBuilder builder = new SAXBuilder(false);
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                doc = builder.build(new InputStreamReader(is, "utf-8"));
                rootElement = doc.getRootElement();
                // Each macro becomes text-_-defaultValue-_-desc-_-macroType and macros are joined
                // by _|_, the reverse of the separator roles in getCustom and getComplex; a
                // missing attribute appears as the word null, and a definition without macros
                // gives an empty body.
                if (rootElement.getChild("macros") != null) {
                    Element macros = rootElement.getChild("macros");
                    List macroslist = macros.getChildren("macro");
                    for (int z = 0; z < macroslist.size(); z++) {
                        Element macro = (Element) macroslist.get(z);
                        if (z != 0) {
                            result.append("_|_");
                        }
                        result.append(macro.getText()).append("-_-")
                                .append(macro.getAttributeValue("defaultValue"))
                                .append("-_-").append(macro.getAttributeValue("desc"));
                        result.append("-_-").append(macro.getAttributeValue("macroType")); // 宏类型
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                reader.close();
            }
        } else if (GET_CUSTOM_DATA_SET_CONFIG.equals(type)) {
            // Returns, unchanged, the custom data set type list read from
            // custom/customDatasetType.json under the configured conf_dictionary directory.
            String jsonStr = ReadFile
                    .getFileContent(ReadConfInfo
                            .getPropery("conf_dictionary")
                            + "custom/customDatasetType.json");
            result.append(jsonStr);
        } else if (SAVE_DS_FIELD_EDIT_STYLE.equals(type)) {
            String dataSourceName = Base64Util.Base64Decode("dataSourceName", req);
            String dataSetName = Base64Util.Base64Decode("dataSetName", req);
            String schemaName = Base64Util.Base64Decode("schemaName", req);
            String tableNames = Base64Util.Base64Decode("tableNames", req);
            String fieldNames = Base64Util.Base64Decode("fieldNames", req);
            // Copies table-level column edit styles onto the fields of a data set. tableNames is
            // split on -_- and fieldNames on -_- and then on commas, matched by position, e.g.
            // t1-_-t2 with a,b-_-c pairs t1 with a and b and t2 with c; fieldNames needs at least
            // as many groups as tableNames.
            String[] tableNameArray = tableNames.split("-_-");
            String[] fieldNamesArray = fieldNames.split("-_-");
            for (int i = 0; i < tableNameArray.length; i++) {
                String tableName = tableNameArray[i];
                String tableFieldNames = fieldNamesArray[i];
                String[] tempNamesArray = tableFieldNames.split(",");
                for (int j = 0; j < tempNamesArray.length; j++) {
                    String columnName = tempNamesArray[j];
                    // 查看表对应的column有没有编辑样式，有的话将其对应的编辑样式字段都传入
                    String columnEditStyle = getTableColumnEditStyle(dataSourceName, schemaName, tableName, columnName);
                    // Columns without a table edit style return an empty string and are skipped;
                    // the stored style is JSON whose four values are Base64-encoded, so each is
                    // decoded before saveDSEditStyle, matching the decoded values of the
                    // saveEditStyle branch. A malformed style only prints its error, and this
                    // branch writes nothing to the response.
                    if (!"".equals(columnEditStyle)) {
                        try {
                            JSONObject jsonObject = new JSONObject(columnEditStyle);
                            String editor = Base64Util.Base64Decode(jsonObject.getString("editor"));
                            String editorArg = Base64Util.Base64Decode(jsonObject.getString("editorArg"));
                            String editorConfig = Base64Util.Base64Decode(jsonObject.getString("editorConfig"));
                            String editorConfigArg = Base64Util.Base64Decode(jsonObject.getString("editorConfigArg"));
                            // 将编辑样式保存到数据集对应字段
                            saveDSEditStyle(dataSourceName, dataSetName, columnName, editor, editorArg, editorConfig, editorConfigArg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (CHOOSE_RES.equals(type)) { // 得到资源树
            // The remaining actions are handled entirely by DataSetDebugUtil and
            // DataSetUpdateUtils, which read their own parameters from the request; their return
            // value becomes the response body.
            result.append(DataSetDebugUtil.chooseRes(req));
        } else if (CHOOSE_COMMON_QUERY.equals(type)) { // 得到查询树
            result.append(DataSetDebugUtil.chooseCommonQuery(req));
        } else if (SAVE_DEBUG_INFO.equals(type)) { // 保存调试信息
            result.append(DataSetDebugUtil.saveDebugInfo(req));
        } else if (GET_DEBUG_NAME_LIST.equals(type)) { // 得到历史调试信息名map
            result.append(DataSetDebugUtil.getDebugNameList(req));
        } else if (GET_DEBUG_INFO.equals(type)) { // 得到历史调试信息列表
            result.append(DataSetDebugUtil.getDebugInfo(req));
        } else if (GET_DATA_SET_LIST.equals(type)) { // 得到数据集tree data
            result.append(DataSetDebugUtil.getDataSetList(req));
        } else if (GET_DATA_SET_INFO.equals(type)) { // 得到数据集信息
            result.append(DataSetDebugUtil.getDataSetInfo(req));
        } else if (CALC_DATA_SET.equals(type)) { // 计算数据集信息
            result.append(DataSetDebugUtil.calcDataSet(req));
        } else if (COMPARE_DATA_SET_CHANGE.equals(type)) { // 比较数据集每次修改信息
            result.append(DataSetUpdateUtils.compareDataSetsDiff(req));
        } else if (COMPARE_COMMON_QUERY_CHANGE.equals(type)) { // 比较公共查询每次修改信息
            result.append(DataSetUpdateUtils.compareCommonQueryChange(req));
        }

        // The response is written once, after the whole dispatch, and closing the writer completes
        // it.
        PrintWriter out = resp.getWriter();
        out.write(result.toString());
        out.close();

    }

    /**
     * Creates a data set manager per call, adds the column's editor settings and releases the
     * manager in finally; exceptions are printed and not rethrown.
     */
    private void saveDSEditStyle(String dataSourceName, String dsName,
                                 String columnName, String editor, String editorArg, String editorConfig, String editorConfigArg) {
        IDataSetManager ids = null;
        try {
            ids = DataManagerUtils.newDSManager();
            if (ids != null) {
                ids.addEditStyle(dsName, dataSourceName, columnName, editor, editorArg, editorConfig, editorConfigArg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ids != null) {
                ids.release();
            }
        }
    }

    /**
     * Returns the column's edit style string from a fresh DB manager, or an empty string when the
     * manager could not be created or the lookup threw; the SAVE_DS_FIELD_EDIT_STYLE branch treats
     * an empty string as no style.
     */
    private String getTableColumnEditStyle(String dataSourceName, String schemaName, String tableName, String columnName) {
        String rlt = "";
        IDBManager idm = null;
        try {
            idm = DataManagerUtils.newDBManager();
            if (idm != null) {
                rlt = idm.getTableColumnEditStyle(dataSourceName, schemaName, tableName, columnName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (idm != null) {
                idm.release();
            }
        }
        return rlt;
    }

    /**
     * Builds {"fieldArr":[{"field":...,"alias":...}]} for one data set, the first parameter being
     * the data source name; aliases use the default alias language. Any exception in the loop
     * discards the partial text and returns the error-message JSON of the exception, other
     * exceptions first being wrapped under the DataSetModule module.
     */
    private String getDataSetFieldsJson(String dsName, String setName,
                                        String realPath) {
        StringBuffer sb = new StringBuffer();
        AliasManager am = AliasManager.getInstance();
        new DataSetManager();

        sb.append("{\"fieldArr\":[");
        StringBuffer sbField = new StringBuffer();
        // getDataSetColumns runs before the try, so its exceptions are not turned into error JSON
        // and leave the method.
        List<String> fieldList = DataSetManager.getDataSetColumns(dsName, setName);
        String lang = "";
        try {
            lang = am.getDefAlias();
            for (int p = 0; p < fieldList.size(); p++) {
                String fieldNameOne = (String) fieldList.get(p);
                String fieldNameOneAlias = am.getDSFieldAlias(lang, dsName,
                        setName, fieldNameOne);
                sbField.append("{\"field\":\"" + fieldNameOne + "\",\"alias\":\""
                        + fieldNameOneAlias + "\"},");
            }
            String sbFieldString = sbField.toString();
            if (sbFieldString.endsWith(",")) {
                sbFieldString = sbFieldString.substring(0,
                        sbFieldString.length() - 1);
            }
            sb.append(sbFieldString);
            sb.append("]}");
        } catch (Exception e) {
            FendavikException ge;
            if (e instanceof FendavikException) {
                ge = (FendavikException) e;
            } else {
                ge = new FendavikException("DataSetModule",
                        GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
            }
            sb.setLength(0);
            sb.append(ge.getErrorMessageJson());
        }
        return sb.toString();
    }

    /**
     * Gives the SQL a where clause starting with 1=1. With where present, every whole-word where
     * in any case becomes where 1=1 and, e.g. select * from t where a=1 gives select * from t
     * where 1=1 and  a=1; with only order by, where 1=1 goes before each order by; otherwise where
     * 1=1 is appended. The detection itself is a plain substring test on the lowercased text.
     */
    private String appendWhereClause(String sql) {
        if (sql.toLowerCase().indexOf("where") != -1) {
            sql = sql.replaceAll("(?i)\\bwhere\\b", "where 1=1 and ");
        } else if (sql.toLowerCase().indexOf("order by") != -1) {
            sql = sql.replaceAll("(?i)\\border by\\b", "where 1=1 order by ");
        } else {
            sql += " where 1=1 ";
        }
        return sql;
    }

    /**
     * Turns params.rows into Param objects, reading paramName, paramExp, argDefaultValue as the
     * value, dataType and paramType as strings; a missing rows array or key throws JSONException,
     * which aborts the preview, and an empty rows array gives an empty list.
     */
    private List<Param> parseParams(JSONObject paramsJson) throws JSONException {
        List<Param> params = new ArrayList();
        for (int i = 0; i < paramsJson.getJSONArray("rows").length(); i++) {
            JSONObject paramJson = paramsJson.getJSONArray("rows").getJSONObject(i);
            Param param = new Param();
            param.setParamName(paramJson.getString("paramName"));
            param.setParamExp(paramJson.getString("paramExp"));
            param.setValue(paramJson.getString("argDefaultValue"));
            param.setDataType(paramJson.getString("dataType"));
            param.setParamType(paramJson.getString("paramType"));
            params.add(param);
        }
        return params;
    }

    /**
     * Serialises the data set as {"rows":[{column:value,...},...]}. Column names and rows are
     * fetched with 1-based indexes while each row array is 0-based, hence j - 1; null cells become
     * empty strings, and two columns with the same name collapse into one key with the later value
     * kept.
     */
    private Object dataSetToJson(DataSet ds) throws Exception {
        JSONObject preDataJson = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        int colCount = ds.getColCount();
        int rowCount = ds.getRowCount();
        List<String> columnStr = new ArrayList();
        for (int i = 1; i <= colCount; i++) {
            columnStr.add(ds.getColName(i));
        }
        for (int i = 1; i <= rowCount; i++) {
            JSONObject obj = new JSONObject();
            Object[] rowData = ds.getRowData(i);
            for (int j = 1; j <= colCount; j++) {
                obj.put(columnStr.get(j - 1).toString(),
                        rowData[j - 1] == null ? "" : rowData[j - 1]);
            }
            jsonArray.put(obj);
        }
        preDataJson.put("rows", jsonArray);
        return preDataJson.toString();
    }

    /**
     * Accepts a name only if it contains neither a forward slash nor a backslash, e.g. ds1 passes
     * while ../ds1 and a\b fail; null is accepted too. Callers check names with it before joining
     * them into file paths.
     */
    private boolean isSafeName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
    }

    /**
     * Writes the string as UTF-8 bytes through the configured writer, then closes the stream and
     * the writer; IOExceptions are printed and not rethrown.
     */
    private void writeFile(String fileName, String jsonStr) {
        IDataWriter dw = null;
        OutputStream os = null;
        try {
            dw = IOManagerUtils.getWriter();
            os = dw.getOutputStream(fileName);
            os.write(jsonStr.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
                dw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // POST requests take exactly the GET path, so every action works with either method.
        this.doGet(req, resp);
    }

    /**
     * Parses an XML file by full path with the same entity settings as doGet and returns its root,
     * or null when the file is missing or cannot be parsed.
     */
    public Element getRootElementByDatasetDefine(String fileName) {
        Element rootElement = null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            SAXBuilder builder = new SAXBuilder(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(is);
            rootElement = doc.getRootElement();
        } catch (Exception jdome) {
            jdome.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rootElement;
    }

    // 自定义类数据集定义转换成String
    public String getCustom(Element element) {
        // Formats a custom-class definition as the class text, then, when a parameters element
        // exists, -_- and one name_|_type_|_desc_|_defaultValue_|_paramType group per parameter
        // joined by #. Each parameter text must be non-empty since its first character is dropped,
        // e.g. :id gives id; a missing attribute is written as null.
        StringBuffer rlt = new StringBuffer();
        Element childElement = element.getChild("custom_class");
        rlt.append(childElement.getText()); // 获得值

        if (element.getChild("parameters") != null) {
            rlt.append("-_-");
            List<Element> parameters = element.getChild("parameters")
                    .getChildren();
            if (parameters != null) {
                for (Element e : parameters) {
                    rlt.append(e.getText().substring(1)).append("_|_")
                            .append(e.getAttributeValue("type")).append("_|_")
                            .append(e.getAttributeValue("desc")).append("_|_")
                            .append(e.getAttributeValue("defaultValue")).append("_|_")
                            .append(e.getAttributeValue("paramType")).append("#");
                }
                if (rlt.toString().endsWith("#")) {
                    rlt.deleteCharAt(rlt.length() - 1);
                }
            }
        }
        return rlt.toString();
    }

    /**
     * Same parameter format as getCustom but with no leading value, so the result is either empty
     * or starts with -_-.
     */
    public String getExcel(Element element) {
        StringBuffer rlt = new StringBuffer();
        if (element.getChild("parameters") != null) {
            rlt.append("-_-");
            List<Element> parameters = element.getChild("parameters")
                    .getChildren();
            if (parameters != null) {
                for (Element e : parameters) {
                    rlt.append(e.getText().substring(1)).append("_|_")
                            .append(e.getAttributeValue("type")).append("_|_")
                            .append(e.getAttributeValue("desc")).append("_|_")
                            .append(e.getAttributeValue("defaultValue")).append("_|_")
                            .append(e.getAttributeValue("paramType")).append("#");
                }
                if (rlt.toString().endsWith("#")) {
                    rlt.deleteCharAt(rlt.length() - 1);
                }
            }
        }
        return rlt.toString();
    }

    /**
     * Rebuilds simulated data as XML text. The first employees element describes columns with
     * number, column and type children, and its employee count n fixes that every employee of each
     * later employees element must have value0 to value(n-1). Blocks are joined by -_-, e.g. two
     * columns give
     * <employees>definitions</employees>-_-<employees><employee><value0>x</value0><value1>y</value1></employee></employees>.
     */
    public String getBuiltIn(Element element) {
        StringBuffer rlt = new StringBuffer();
        // 将模拟数据里的值放到<employee>中
        List<Element> employees = element.getChildren("employees");
        int colLength = 0;
        for (int i = 0; i < employees.size(); i++) {
            if (i == 0) {
                rlt.append("<employees>");
                List<Element> employee = employees.get(i).getChildren(
                        "employee");
                colLength = employee.size();
                for (int j = 0; j < colLength; j++) {
                    rlt.append("<employee>");
                    rlt.append("<number>").append(
                            employee.get(j).getChild("number").getText())
                            .append("</number>");
                    rlt.append("<column>").append(
                            employee.get(j).getChild("column").getText())
                            .append("</column>");
                    rlt.append("<type>").append(
                            employee.get(j).getChild("type").getText())
                            .append("</type>");
                    rlt.append("</employee>");
                }
                rlt.append("</employees>");
            } else {
                rlt.append("-_-");
                rlt.append("<employees>");
                List<Element> employee = employees.get(i).getChildren(
                        "employee");
                for (int j = 0; j < employee.size(); j++) {
                    rlt.append("<employee>");
                    for (int k = 0; k < colLength; k++) {
                        rlt.append("<value" + k + ">")
                                .append(employee.get(j)
                                        .getChild("value" + k).getText())
                                .append("</value" + k + ">");
                    }
                    rlt.append("</employee>");
                }
                rlt.append("</employees>");
            }
        }

        if (rlt.toString().endsWith("-_-")) {
            rlt.deleteCharAt(rlt.length() - 3);
        }

        return rlt.toString();
    }

    // 存储过程.xml文件转换成String
    public String getProc(Element element) {
        // Formats a stored procedure definition as the procedure text and, when parameters exist,
        // -_- plus groups of name, type, desc, defaultValue, paramMode, outPutName and paramType
        // separated by _|_ and joined by #; the trailing # is removed after the loop.
        StringBuffer rlt = new StringBuffer();
        Element childElement = element.getChild("procedure");
        rlt.append(childElement.getText()); // 获得值

        if (element.getChild("parameters") != null) {
            rlt.append("-_-");
            List<Element> parameters = element.getChild("parameters")
                    .getChildren();
            if (parameters != null) {
                for (Element e : parameters) {
                    rlt.append(e.getText().substring(1)).append("_|_")
                            .append(e.getAttributeValue("type")).append("_|_")
                            .append(e.getAttributeValue("desc")).append("_|_")
                            .append(e.getAttributeValue("defaultValue"))
                            .append("_|_")
                            .append(e.getAttributeValue("paramMode"))
                            .append("_|_").append(e.getAttributeValue("outPutName"))
                            .append("_|_").append(e.getAttributeValue("paramType"))
                            .append("#");
                }
                if (rlt.toString().endsWith("#")) {
                    rlt.deleteCharAt(rlt.length() - 1);
                }
            }
        }

        return rlt.toString();
    }

    /**
     * Reads the data file named by the file child through CustomerDataReader as UTF-8 and returns
     * its lines, each ending in a newline; a missing file prints a message and returns whatever
     * was read, and the reader is closed in finally.
     */
    public String getXml(Element element) {
        StringBuffer rlt = new StringBuffer();
        Element childElement = element.getChild("file");
        IDataReader idr = null;
        try {
            idr = new CustomerDataReader();
            InputStreamReader read = new InputStreamReader(idr
                    .getInputStream(childElement.getText()), "UTF-8");
            BufferedReader br = new BufferedReader(read);
            String rowStr = null;
            while ((rowStr = br.readLine()) != null) {
                if (rowStr != null) {
                    rlt.append(rowStr).append("\n");
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            System.out.println("未找到该xml文件");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("读取文件异常");
            e.printStackTrace();
        } finally {
            if (idr != null) {
                idr.close();
            }
        }
        return rlt.toString();
    }

    /**
     * Works the same way as getXml, differing only in its log message.
     */
    public String getTxt(Element element) {
        StringBuffer rlt = new StringBuffer();
        Element childElement = element.getChild("file");
        IDataReader idr = null;
        try {
            idr = new CustomerDataReader();
            InputStreamReader read = new InputStreamReader(idr
                    .getInputStream(childElement.getText()), "utf-8");

            BufferedReader br = new BufferedReader(read);
            String rowStr = null;
            while ((rowStr = br.readLine()) != null) {
                if (rowStr != null) {
                    rlt.append(rowStr).append("\n");
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            System.out.println("未找到该txt文件");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("读取文件异常");
            e.printStackTrace();
        } finally {
            if (idr != null) {
                idr.close();
            }
        }
        return rlt.toString();
    }

    /**
     * Formats a combined SQL definition in three -_- separated sections: the sql text, extended
     * with |_|factory|_|beginRow|_|endRow when a dataSetFactoryName attribute exists; the
     * parameters; and the macros. Both separators are always written, so a definition with no
     * parameters or macros still yields sql-_--_-.
     */
    public String getComplex(Element element) {
        StringBuffer rlt = new StringBuffer();
        Element childElement = element.getChild("sql");
        String sql = childElement.getText();
        // Only dataSetFactoryName is tested for presence; beginRow and endRow are appended
        // whenever it exists, as null when they are absent.
        if (element.getAttribute("dataSetFactoryName") != null) {
            sql += "|_|"
                    + element.getAttributeValue("dataSetFactoryName");
            sql += "|_|" + element.getAttributeValue("beginRow");
            sql += "|_|" + element.getAttributeValue("endRow");
        }
        rlt.append(sql);
        rlt.append("-_-");

        if (element.getChild("parameters") != null) {
            List<Element> parameters = element.getChild("parameters").getChildren();
            if (parameters != null) {
                for (Element e : parameters) {
                    // Each parameter contributes ten _|_ separated fields ending in #: name
                    // without its first character, type, paramExp, desc, defaultValue, paramType,
                    // showInCommonQuery, isDsParam (true when the attribute is missing), editStyle
                    // and fromMacroName.
                    rlt.append(e.getText().substring(1)).append("_|_")
                            .append(e.getAttributeValue("type")).append("_|_")
                            .append(e.getAttributeValue("paramExp")).append("_|_")
                            .append(e.getAttributeValue("desc")).append("_|_")
                            .append(e.getAttributeValue("defaultValue")).append("_|_")
                            .append(e.getAttributeValue("paramType")).append("_|_")
                            .append(e.getAttributeValue("showInCommonQuery")).append("_|_")
                            .append(e.getAttributeValue("isDsParam") == null ? "true" : e.getAttributeValue("isDsParam").toString()).append("_|_")
                            .append(e.getAttributeValue("editStyle")).append("_|_")
                            .append(e.getAttributeValue("fromMacroName")).append("#");
                }
                if (rlt.toString().endsWith("#")) {
                    rlt.deleteCharAt(rlt.length() - 1);
                }
            }
        }
        rlt.append("-_-");

        // Macros keep their full text and add macroType, desc, defaultValue, showInCommonQuery and
        // editStyle, six fields each; getChildren takes every child of macros whatever its element
        // name.
        if (element.getChild("macros") != null) {
            List<Element> macros = element.getChild("macros").getChildren();
            if (macros != null) {
                for (Element e : macros) {
                    rlt.append(e.getText()).append("_|_")
                            .append(e.getAttributeValue("macroType")).append("_|_")
                            .append(e.getAttributeValue("desc")).append("_|_")
                            .append(e.getAttributeValue("defaultValue")).append("_|_")
                            .append(e.getAttributeValue("showInCommonQuery")).append("_|_")
                            .append(e.getAttributeValue("editStyle")).append("#");
                }
                if (rlt.toString().endsWith("#")) {
                    rlt.deleteCharAt(rlt.length() - 1);
                }
            }
        }
        return rlt.toString();
    }

    public String getSql(Element element) throws Exception {
        List tables = element.getChildren("table");
        String sqlSSelect = "";
        String sqlOrder = "";
        String sqlTable = "";
        String sqlWhere = "";
        String sqlOr = "";

        String sqlExp = "";
        String sqlParam = "";
        List<String> aliasList = new ArrayList<String>();
        List<String> nameList = new ArrayList<String>();
        List<String> isComputeList = new ArrayList<String>();
        List<String> widthList = new ArrayList<String>();

        for (int i = 0; i < tables.size(); i++) {

            Element table = (Element) tables.get(i);

            String tableName = table.getAttributeValue("name");

            // Tables, fields, computes and orders are each collected with a trailing comma, which
            // the trimming steps after the loops remove.
            sqlTable += tableName + ",";

            List selects = table.getChildren("select");
            for (int k = 0; k < selects.size(); k++) {
                Element field = (Element) selects.get(k);
                String fieldName = field.getAttributeValue("field");
                String fieldTrueName = "";
                if (fieldName.indexOf(".") > -1) {
                    fieldTrueName = fieldName.substring(fieldName
                            .lastIndexOf(".") + 1, fieldName.length());
                } else {
                    fieldTrueName = fieldName;
                }

                sqlSSelect += fieldName + ",";

            }

            // Compute elements add exp as alias items to their own list, which is joined to the
            // plain fields in the assembled SQL.
            if (table.getChild("compute") != null) {
                List computes = table.getChildren("compute");

                for (int f = 0; f < computes.size(); f++) {
                    Element compute = (Element) computes.get(f);
                    nameList.add(compute.getAttributeValue("exp"));
                    isComputeList.add("yes");

                    sqlExp += compute.getAttributeValue("exp") + " as "
                            + compute.getAttributeValue("alias") + ",";

                    aliasList.add(compute.getAttributeValue("alias"));
                    widthList
                            .add(compute.getAttributeValue("width") == "" ? "70"
                                    : compute.getAttributeValue("width"));
                }
            }

            if (table.getChild("order") != null) {
                List orders = table.getChildren("order");

                for (int f = 0; f < orders.size(); f++) {
                    Element order = (Element) orders.get(f);
                    sqlOrder += order.getAttributeValue("field") + " "
                            + order.getAttributeValue("mode", "") + ",";
                }
            }

        }

        // Simple and-conditions are joined with and in document order; every or of every complex
        // and goes into one shared list, so two complex conditions end up merged into a single
        // parenthesised or group appended after all simple ones.
        if (element.getChild("condition") != null) {
            Element condition = element.getChild("condition");
            List ands = condition.getChildren("and");
            for (int i = 0; i < ands.size(); i++) {
                Element and = (Element) ands.get(i);
                if (and.getAttributeValue("type").equals("simple")) {
                    sqlWhere += ("".equals(sqlWhere) ? "" : " and ") + and.getAttributeValue("exp");
                } else if (and.getAttributeValue("type").equals("complex")) {
                    List ors = and.getChildren("or");
                    for (int k = 0; k < ors.size(); k++) {
                        Element or = (Element) ors.get(k);
                        sqlOr += " " + or.getAttributeValue("exp") + " or";
                    }
                }
            }
        }
        // The trailing or left by the loop is cut off by dropping the last two characters before
        // the group is wrapped in parentheses and joined with and.
        if (sqlOr != "") {
            if (sqlOr.lastIndexOf("or") > 0) {
                sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
            }
            sqlWhere += ("".equals(sqlWhere) ? "" : " and ") + "(" + sqlOr + ")";
        }

        if (element.getChild("parameters") != null) {
            Element params = element.getChild("parameters");

            List paramsList = params.getChildren("parameter");

            for (int f = 0; f < paramsList.size(); f++) {
                Element param = (Element) paramsList.get(f);
                String desc = param.getAttributeValue("desc");
                String type = param.getAttributeValue("type");
                String defaultValue = param.getAttributeValue("defaultValue");
                String paramType = param.getAttributeValue("paramType");
                String showInCommonQuery = param
                        .getAttributeValue("showInCommonQuery"); // #复选框是否默认选中
                // Parameters are encoded as
                // desc__type__defaultValue__name__paramType__showInCommonQuery, the name losing
                // its first character, and joined by commas; this order differs from the _|_
                // formats of the other formatters.
                sqlParam += desc + "__" + type + "__" + defaultValue + "__"
                        + param.getText().substring(1) + "__" + paramType + "__"
                        + showInCommonQuery + ",";
            }

        }

        if (sqlSSelect.endsWith(",")) {
            sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
        }
        if (sqlExp.endsWith(",")) {
            sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
        }
        if (sqlParam.endsWith(",")) {
            sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
        }
        if (sqlOrder.endsWith(",")) {
            sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
        }
        if (sqlTable.endsWith(",")) {
            sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
        }

        StringBuffer sql = new StringBuffer();
        StringBuffer result = new StringBuffer();
        // The comma between the field list and the computed expressions is written only when both
        // are non-empty, e.g. no plain fields gives select a+b as s from t1; where and order by
        // are added only when non-empty.
        sql.append("select ").append(sqlSSelect).append("".equals(sqlSSelect) || "".equals(sqlExp) ? "" : ",").append(sqlExp).append(" from ").append(sqlTable);
        if (!"".equals(sqlWhere)) {
            sql.append(" where ").append(sqlWhere);
        }
        if (!"".equals(sqlOrder)) {
            sql.append(" order by ").append(sqlOrder);
        }
        // Every part is written even when empty, so the string always holds at least six @
        // separators, plus any @ contained in the parts themselves.
        result.append(sqlSSelect).append("@").append(sqlExp).append("@").append(sqlTable).append("@")
                .append(sqlWhere).append("@").append(sqlOrder).append("@").append(sql.toString())
                .append("@").append(sqlParam);

        return result.toString();

    }

    /**
     * Builds {"setArr":[{set,alias}...],"fieldArr":[{field,alias}...]} for a data source, with
     * fields listed only for the first data set in DataSetManager's order; with no data sets the
     * field lookup runs with an empty set name. Errors replace the whole text with error JSON as
     * in getDataSetFieldsJson.
     */
    private String getDataSetsJson(String dsName, String realPath) {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"setArr\":[");

        AliasManager am = AliasManager.getInstance();
        try {
            String lang = am.getDefAlias();
            StringBuffer sbSet = new StringBuffer();
            new DataSetManager();
            List<String> setList = DataSetManager.getDataSetNames(dsName);
            String firstSetName = "";
            for (int i = 0; i < setList.size(); i++) {
                String setNameOne = (String) setList.get(i);
                String setNameOneAlias = am.getDataSetAlias(lang, dsName,
                        setNameOne);
                if (i == 0) {
                    firstSetName = setNameOne;
                }
                sbSet.append("{\"set\":\"" + setNameOne + "\",\"alias\":\""
                        + setNameOneAlias + "\"},");
            }
            String sbSetString = sbSet.toString();
            if (sbSetString.endsWith(",")) {
                sbSetString = sbSetString
                        .substring(0, sbSetString.length() - 1);
            }
            sb.append(sbSetString);
            sb.append("],");
            sb.append("\"fieldArr\":[");
            StringBuffer sbField = new StringBuffer();
            List<String> fieldList = DataSetManager.getDataSetColumns(dsName, firstSetName);
            for (int p = 0; p < fieldList.size(); p++) {
                String fieldNameOne = (String) fieldList.get(p);
                String fieldNameOneAlias = am.getDSFieldAlias(lang, dsName,
                        firstSetName, fieldNameOne);
                sbField.append("{\"field\":\"" + fieldNameOne + "\",\"alias\":\""
                        + fieldNameOneAlias + "\"},");
            }
            String sbFieldString = sbField.toString();
            if (sbFieldString.endsWith(",")) {
                sbFieldString = sbFieldString.substring(0,
                        sbFieldString.length() - 1);
            }
            sb.append(sbFieldString);
            sb.append("]}");
        } catch (Exception e) {
            FendavikException ge;
            if (e instanceof FendavikException) {
                ge = (FendavikException) e;
            } else {
                ge = new FendavikException("DataSetModule",
                        GEZLoggerManager.LOGLEVEL_ERROR, "其他错误", e, "{}");
            }
            sb.setLength(0);
            sb.append(ge.getErrorMessageJson());
        }
        return sb.toString();
    }

    /**
     * Deletes every link row for the shortLink and paramName pair through DBAccess with bound
     * parameters; failures are rethrown unchecked so the saveParamAndFieldExp branch answers fail.
     * The statement variable is never assigned, so closeResources only closes the DBAccess.
     */
    private void deleteFieldLink(String shortLink, String paramName) {
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        try {
            dba = new DBAccess();
            sql = "delete from rt_ngr_dsfieldlink where Short_Link=? and Param_Name=?";
            List sqlparams = new ArrayList();
            sqlparams.add(shortLink);
            sqlparams.add(paramName);
            dba.executeUpdate(sql, sqlparams);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeResources(dba, pstmt, null);
        }
    }

    /**
     * Closes in reverse order of use, result set, then statement, then DBAccess, each guarded on
     * its own so a failing close does not skip the later ones; any argument may be null.
     */
    private void closeResources(DBAccess dba, Statement ps, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dba != null) {
            dba.close();
        }
    }

    /**
     * Inserts one link row binding data source, data set, field, shortLink and paramName in the
     * column order of the insert; like deleteFieldLink it rethrows failures unchecked and closes
     * only the DBAccess.
     */
    private void insertFieldLink(String dataSourceName, String dataSetName,
                                 String fieldName, String shortLink, String paramName) {
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        try {
            dba = new DBAccess();

            sql = "insert into rt_ngr_dsfieldlink(DataSource_Name,DataSet_Name,DSField_Name,Short_Link,Param_Name) values(?,?,?,?,?)";
            List sqlparams = new ArrayList();
            sqlparams.add(dataSourceName);
            sqlparams.add(dataSetName);
            sqlparams.add(fieldName);
            sqlparams.add(shortLink);
            sqlparams.add(paramName);
            dba.executeUpdate(sql, sqlparams);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            closeResources(dba, pstmt, null);
        }
    }

    /**
     * Returns the UTF-8 bytes of the string as a stream, or null for null or whitespace-only
     * input; the getDataSetXML branch calls it only when xmlInfo is non-empty.
     */
    private InputStream stringToInputStream(String sInputString) {
        if ((sInputString == null) || (sInputString.trim().equals(""))) {
            return null;
        }
        try {
            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
                    sInputString.getBytes("UTF-8"));
            return tInputStringStream;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Serialises a JDOM Document or Element as pretty-printed UTF-8 text; any other object fails
     * the Element cast, and an IOException yields an empty string.
     */
    private String xmlToString(Object doc) {
        XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String xmlStr = "";
        try {
            if (doc instanceof Document) {
                xo.output((Document) doc, bo);
            } else {
                xo.output((Element) doc, bo);
            }
            xmlStr = bo.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return xmlStr;
    }
}
