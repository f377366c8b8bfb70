/*
 * Reads, evaluates and writes report data-set definitions stored as one XML file per data source
 * and data set name, with optional JSON side files, and converts a report model's data-set configs
 * into that same XML form. An instance works as an editable view of one data set: loadDS fills its
 * fields from a stored file or a report model, the getters and setters expose them, and saveDS
 * writes everything back. calcDataSet and the list helpers re-parse the XML the instance holds.
 * The static methods serve request-driven work: building a Context with data source, parameters
 * and macros, choosing a factory by config class to compute a DataSet, comparing old and new
 * column sets, and saving XML, JSON and content files along with manager records and field
 * privileges. Parameters come in as XML parameter elements or Param objects and are resolved into
 * the Context in dependency order, whether static, session-bound or expression-based.
 */
package com.ixrotor.utils;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.dataset.XMLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.factory.CreateDataSetParser;
import com.ixrotor.flexdesigner.vo.Macro;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.interfaces.IDataSetParser;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.DataSetType;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetConfigContextManager;
import com.ixrotor.ngr.data.managers.DataSetConfigManager;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.model.MyDataSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * 提供对报表数据集配置文件的读取、解析
 */
public class DataSetTools {

    /** 日志模块 */
    private static final String LOG_MODULE = "数据管理模块";

    /** XML后缀 */
    private static final String XML_SUFFIX = ".xml";

    /** 字段比较结果：原数据集字段多于新数据集 */
    private static final int FEWER_NEW_FIELDS = 1;

    /** 字段比较结果：原数据集字段少于新数据集 */
    private static final int MORE_NEW_FIELDS = 2;

    /** 字段比较结果：字段不一致或原数据集不存在 */
    private static final int FIELDS_DIFFER = 3;

    /**
     * Data set name set by loadDS; the save methods join it with currentDataSourceName to build
     * every XML, JSON and content file path, so both must be set before saveDS.
     */
    private String currentDataSetName = "";

    /**
     * Alias from the alias manager for the loaded data set, stored as an empty string when the
     * lookup returns null.
     */
    private String dataSetAlias = "";

    /**
     * Starts as "public"; the file-based loadDS keeps that default and the report-model loadDS
     * falls back to "private", and in both cases a non-empty roleType attribute on the root
     * element replaces it.
     */
    private String dataSetRoleType = "public";

    /**
     * Type code from DataSetType; loadConfigFields and the three type-specific save methods branch
     * on it, so it has to agree with the class of currentDataSetConfig or the casts in
     * loadConfigFields fail.
     */
    private byte dataSetType = DataSetType.TYPE_SQL;

    /**
     * Query or procedure text copied from the config, only for SQL, complex SQL and procedure
     * types; it stays empty for the others.
     */
    private String dataSetSql = "";

    private String currentDataSourceName = "";

    /**
     * Factory class name, filled only for custom data sets.
     */
    private String customFactoryClassName = "";

    /**
     * Source file name, filled only for text and XML data sets.
     */
    private String dataSetFileName = "";

    private String dataSetListenerClassName = "";

    /**
     * Row bounds copied from SQL, complex SQL and procedure configs; other types leave both empty.
     */
    private String dataSetBeginRow = "";

    private String dataSetEndRow = "";

    /**
     * Parameters parsed from the root element's parameter children; the loaders only append to
     * this list, so one instance should load a single data set.
     */
    private List<Param> dataSetParams = new ArrayList<Param>();

    /**
     * Macro elements from the XML followed by condition macros from the dot-named JSON file,
     * appended in that order.
     */
    private List<Macro> dataSetMacros = new ArrayList<Macro>();

    /**
     * The names, titles and types lists run in parallel: entry i of each describes the same
     * column, whether it came from structures elements or from a computed data set.
     */
    private List<String> dataSetColNames = new ArrayList<String>();

    private List<String> dataSetColTitles = new ArrayList<String>();

    private List<String> dataSetColTypes = new ArrayList<String>();

    /**
     * Filled only through setValues; no loader in this class writes it.
     */
    private List<String> dataSetValues = new ArrayList<String>();

    /**
     * XML text behind most instance methods; getStructure, getContext, getDataSetParamsList and
     * getDataSetMacrosList parse it again on each call, and saveDataSetXmlFile writes it out
     * unchanged.
     */
    private String dataSetXml = "";

    /**
     * Holds different content by type: the content attribute for text and XML data sets, the
     * dot-named macro JSON for complex SQL, or the at-sign-named query JSON for plain SQL when
     * that file exists; saveDS writes it back to the matching file.
     */
    private String dataSetOtherInfo = "";

    /**
     * Config parsed from the stored XML file; calcDataSet picks its factory from this object's
     * class, not from dataSetType.
     */
    private DataSetConfig currentDataSetConfig;

    /**
     * Loads a stored data set: its XML is read once for the root element and its text and again
     * for the config, then fields are filled and column and macro lists are built by
     * initFromRootElement. Failures are printed and rethrown, and finally still releases the alias
     * manager and closes the writer.
     */
    @SuppressWarnings("unchecked")
    public void loadDS(String dataSourceName, String dataSetName) throws Exception {
        IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
        IDataWriter writer = IOManagerUtils.getWriter();
        try {
            // Returns null when the file cannot be opened or parsed, since getDataSetRootElement
            // prints and swallows the error.
            Element rootElement = getDataSetRootElement(dataSourceName, dataSetName);
            dataSetXml = DataSetTools.xmlToString(rootElement);
            currentDataSetConfig = DataSetTools.getDataSetConfig(dataSourceName, dataSetName);
            dataSetListenerClassName = currentDataSetConfig.getListenerClass();
            // 其他基本属性初始化
            currentDataSourceName = dataSourceName;
            currentDataSetName = dataSetName;
            // Alias lookup uses the manager's default alias set; nullToEmpty keeps the field
            // non-null.
            dataSetAlias = nullToEmpty(aliasMgr.getDataSetAlias(dataSourceName, dataSetName,
                    AliasManager.getInstance().getDefAlias()));
            dataSetRoleType = "public";
            String roleTypeStr = rootElement.getAttributeValue("roleType");
            if (roleTypeStr != null && !"".equals(roleTypeStr)) {
                dataSetRoleType = roleTypeStr;
            }
            String typeStr = rootElement.getAttributeValue("type");
            // dataSetType must be set before initFromRootElement, because loadConfigFields there
            // branches on it to choose which config fields to copy.
            dataSetType = DataSetType.getByteByString(typeStr);
            initFromRootElement(rootElement);
        } catch (Exception e) {
            // Printing and rethrowing lets the caller see the failure while the finally block
            // still releases both resources.
            e.printStackTrace();
            throw e;
        } finally {
            aliasMgr.release();
            writer.close();
        }
    }

    /**
     * Loads a data set described inside a report model: the XML is generated from the model rather
     * than read from disk, then parsed back for attributes, while the config and listener class
     * still come from the stored XML file of the same source and name.
     */
    @SuppressWarnings("unchecked")
    public void loadDS(ReportDefine rd, String dataSourceName, String dataSetName) throws Exception {
        IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
        IDataWriter writer = IOManagerUtils.getWriter();
        try {
            // 根据报表模型获取数据集读取该数据集的配置
            dataSetXml = getDataSetXMLInfoByReportDefine(rd, dataSourceName, dataSetName);
            Element rootElement = parseRootElement(dataSetXml);
            currentDataSetConfig = DataSetTools.getDataSetConfig(dataSourceName, dataSetName);
            dataSetListenerClassName = currentDataSetConfig.getListenerClass();
            // 其他基本属性
            currentDataSourceName = dataSourceName;
            currentDataSetName = dataSetName;
            dataSetAlias = nullToEmpty(aliasMgr.getDataSetAlias(dataSourceName, dataSetName,
                    AliasManager.getInstance().getDefAlias()));
            // Report-model data sets default to "private"; custom, XML and text types also carry
            // an explicit roleType="private" written by fillDataSetElement.
            dataSetRoleType = "private";
            String roleTypeStr = rootElement.getAttributeValue("roleType");
            if (roleTypeStr != null && !"".equals(roleTypeStr)) {
                dataSetRoleType = roleTypeStr;
            }
            String typeStr = rootElement.getAttributeValue("type");
            dataSetType = DataSetType.getByteByString(typeStr);
            initFromRootElement(rootElement);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            aliasMgr.release();
            writer.close();
        }
    }

    /**
     * 获取数据集的VO对象的结构XML
     * 
     * @return
     * @throws Exception
     */
    public String getStructure() throws Exception {
        // Returns an empty string when the held XML has no structures child; otherwise the
        // pretty-printed structures element alone.
        String rlt = "";
        Element rootElement = parseRootElement(dataSetXml);
        if (rootElement.getChild("structures") != null) {
            rlt = DataSetTools.xmlToString(rootElement.getChild("structures"));
        }
        return rlt;
    }

    /**
     * 获取解析后的Context环境
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public Context getContext(HttpServletRequest request) throws Exception {
        // The Context is built from the document that owns the parsed root element, so parameter
        // values come from dataSetXml and the request together.
        Element rootElement = parseRootElement(dataSetXml);
        return getContext(rootElement.getDocument(), request);
    }

    /**
     * 获取计算后的参数列表，参数值已经计算
     * 
     * @param context
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<Map<Param, Object>> getDataSetParamsList(Context context) throws Exception {
        // Produces one single-entry map per parameter element, in document order, pairing the
        // Param with the value the given Context holds under the name stripped of its leading "@".
        // Any exception is printed and swallowed, so the list may be partial.
        List<Map<Param, Object>> rlt = new ArrayList<Map<Param, Object>>();
        try {
            Element rootElement = parseRootElement(dataSetXml);
            if (rootElement.getChild("parameters") != null) {
                Element paramsElement = rootElement.getChild("parameters");
                List parameterList = paramsElement.getChildren("parameter");
                for (int f = 0; f < parameterList.size(); f++) {
                    Element paramElement = (Element) parameterList.get(f);
                    Param paramVO = toParam(paramElement);
                    // 解析参数表达式的值，返回给前台
                    Object paramValue = context.getParamValue(paramVO.getParamName());
                    Map<Param, Object> paramMap = new HashMap<Param, Object>();
                    GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "运算后的参数："
                            + paramVO.getParamName() + "," + paramValue);
                    paramMap.put(paramVO, paramValue);
                    rlt.add(paramMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * 获取数据集的动态参数列表
     * 
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<Macro> getDataSetMacrosList() throws Exception {
        // Returns macro elements with values taken from a Context built from the stored file with
        // no request, then, for SQL and complex SQL types, one entry per object in the "macros"
        // array of dataSetOtherInfo. Errors are printed and the entries gathered so far are
        // returned.
        List<Macro> rlt = new ArrayList<Macro>();
        try {
            Element rootElement = parseRootElement(dataSetXml);
            Element macros = rootElement.getChild("macros");
            if (macros != null) {
                List<Element> macroList = macros.getChildren("macro");
                // 创建环境变量
                Context context = getContext(currentDataSourceName, currentDataSetName, null);
                for (int k = 0; macroList != null && k < macroList.size(); k++) {
                    Element macroElement = macroList.get(k);
                    Macro macro = new Macro();
                    macro.setMacroName(macroElement.getText());
                    macro.setType(macroElement.getAttributeValue("macroType"));
                    macro.setValue(macroElement.getAttributeValue("defaultValue"));
                    // 解析宏的值，返回给前台
                    macro.setValue(context.getMacroValue(macro.getMacroName()));
                    GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "宏："
                            + macro.getMacroName() + "," + macro.getValue());
                    rlt.add(macro);
                }
            }
            // Condition macros apply only to SQL and complex SQL types; dataSetOtherInfo then
            // holds JSON whose "macros" array has one object per macro.
            if (DataSetType.TYPE_CSQL == dataSetType || DataSetType.TYPE_SQL == dataSetType) {
                if (!"".equals(dataSetOtherInfo)) {
                    JSONObject jsonObject = new JSONObject(dataSetOtherInfo);
                    JSONArray jsonArray = jsonObject.getJSONArray("macros");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject marcoObject = jsonArray.getJSONObject(i);
                        Macro macro = new Macro();
                        // Each JSON object's "macro" key gives the name; the whole object,
                        // serialized, becomes the value and the type is fixed at "2".
                        macro.setMacroName(marcoObject.getString("macro"));
                        macro.setType("2");
                        macro.setValue(marcoObject.toString());
                        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG,
                                "条件宏：" + macro.getMacroName() + "," + macro.getValue());
                        rlt.add(macro);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * 根据环境参数计算数据集
     * 
     * @param ctx
     * @return
     * @throws Exception
     */
    public DataSet calcDataSet(Context ctx) throws Exception {
        // Chooses a factory by the class of currentDataSetConfig and returns null when the config
        // is null or of another class.
        DataSet rlt = null;
        // Complex SQL is tested first, so a config matching both SQL branches takes the complex
        // path and skips the LIKE wrapping.
        if (currentDataSetConfig instanceof CSQLDataSetConfig) {
            // 复杂SQL数据集
            rlt = calcDataSet(ctx, currentDataSetConfig, new SQLDataSetFactory(), true);
        } else if (currentDataSetConfig instanceof SQLDataSetConfig) {
            // Wraps LIKE-bound parameter values in "%" inside ctx itself, so passing the same
            // Context twice wraps them twice.
            DataSetTools.proSQLDataSetSpecialParams(ctx, currentDataSetConfig);
            rlt = DataSetTools.calcDataSet(ctx, currentDataSetConfig, new SQLDataSetFactory(), true);
        } else if (currentDataSetConfig instanceof ProcDataSetConfig) {
            // 存储过程数据集
            rlt = DataSetTools.calcDataSet(ctx, currentDataSetConfig, new ProcDataSetFactory(), true);
        } else if (currentDataSetConfig instanceof CustomDataSetConfig) {
            // 自定义数据集
            rlt = DataSetTools.calcDataSet(ctx, currentDataSetConfig, new CustomDataSetFactory(), true);
        } else if (currentDataSetConfig instanceof XMLDataSetConfig) {
            // XML数据集
            rlt = DataSetTools.calcDataSet(ctx, currentDataSetConfig, new XMLDataSetFactory(), true);
        } else if (currentDataSetConfig instanceof TxtDataSetConfig) {
            // 文本数据集
            rlt = DataSetTools.calcDataSet(ctx, currentDataSetConfig, new TxtDataSetFactory(), true);
        } else if (currentDataSetConfig instanceof BuiltinDataSetConfig) {
            // 内建数据集
            rlt = DataSetTools.calcDataSet(ctx, currentDataSetConfig, new BuiltinDataSetFactory(), true);
        }
        return rlt;
    }

    /**
     * 保存数据集配置
     * 
     * @return
     */
    public boolean saveDS() throws Exception {
        // The &= operator evaluates its right side every time, so all four writers run even after
        // one fails; the result is true only if all four return true, and each skips its own write
        // when the type does not apply.
        boolean rlt = true;
        rlt = saveContentFile();
        rlt &= saveDataSetXmlFile();
        rlt &= saveMacroConfigFile();
        rlt &= saveCommonQueryFile();
        return rlt;
    }

    /**
     * 初始化
     * 
     * @param rootElement
     * @throws JSONException
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void initFromRootElement(Element rootElement) throws JSONException, Exception {
        // Source and set names come from the root element's attributes rather than from the
        // fields, so the XML must carry them.
        String dataSourceName = rootElement.getAttributeValue("datasource");
        String dataSetName = rootElement.getAttributeValue("name");
        // 向数据集参数赋值
        if (rootElement.getChild("parameters") != null) {
            Element paramsElement = rootElement.getChild("parameters");
            List parameterList = paramsElement.getChildren("parameter");
            for (int f = 0; f < parameterList.size(); f++) {
                Element paramElement = (Element) parameterList.get(f);
                dataSetParams.add(toParam(paramElement));
            }
        }
        // 向数据集宏赋值
        Element macros = rootElement.getChild("macros");
        // Runs before loadConfigFields: for a plain SQL data set, loadMacros may set
        // dataSetOtherInfo from the dot-named JSON, and loadConfigFields then replaces it with the
        // at-sign-named JSON when that file exists.
        loadMacros(dataSourceName, dataSetName, macros);
        // 向数据集字段及字段数据类型属性赋值
        loadColumns(rootElement);
        // Depends on currentDataSetConfig and dataSetType, which both loadDS variants set before
        // calling here.
        loadConfigFields(rootElement);
    }

    /**
     * Fills the three column lists from structures elements when present; otherwise it computes
     * the data set from dataSetXml with no request and takes names, alias-based titles and type
     * codes from its column info.
     */
    @SuppressWarnings("unchecked")
    private void loadColumns(Element rootElement) throws Exception {
        IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
        try {
            String dataSourceName = rootElement.getAttributeValue("datasource");
            String dataSetName = rootElement.getAttributeValue("name");
            Element structuresElement = rootElement.getChild("structures");
            if (structuresElement != null) {
                List fieldStructureList = structuresElement.getChildren("fieldStructure");
                for (int i = 0; i < fieldStructureList.size(); i++) {
                    Element fieldElement = (Element) fieldStructureList.get(i);
                    String fieldName = fieldElement.getAttributeValue("field");
                    String dataType = fieldElement.getAttributeValue("dataType");
                    String alias = fieldElement.getAttributeValue("alias");
                    dataSetColNames.add(fieldName);
                    // Titles may hold null when a fieldStructure lacks an alias attribute, since
                    // getAttributeValue returns null for absent attributes.
                    dataSetColTitles.add(alias);
                    dataSetColTypes.add(dataType);
                }
            } else {
                // Falls back to computing the data set, so an XML without structures needs a
                // reachable source for its columns.
                DataSet ds = getDataSet(dataSetXml, null, true);
                for (int i = 0; i < ds.getColCount(); i++) {
                    ColInfoBase colInfo = ds.getColInfo(i);
                    dataSetColNames.add(colInfo.getColName());
                    // Field aliases use the manager's default alias set, and null aliases become
                    // empty strings.
                    dataSetColTitles.add(nullToEmpty(aliasMgr.getDSFieldAlias(dataSourceName, dataSetName, colInfo
                            .getColName(), AliasManager.getInstance().getDefAlias())));
                    // The byte type code is stored as its decimal text, the same form the
                    // structures branch reads from dataType.
                    dataSetColTypes.add("" + colInfo.getDataType());
                }
            }
        } finally {
            aliasMgr.release();
        }
    }

    /**
     * Adds XML macro elements with their default values, then reads the dot-named JSON file for
     * this source and set if it exists, storing its text in dataSetOtherInfo and adding one
     * type-"2" macro per "macros" entry. A JSON error propagates, and finally closes the writer.
     */
    private void loadMacros(String dataSourceName, String dataSetName, Element macros) throws JSONException {
        IDataWriter writer = IOManagerUtils.getWriter();
        try {
            if (macros != null) {
                List<Element> macroList = macros.getChildren("macro");
                for (int k = 0; macroList != null && k < macroList.size(); k++) {
                    Element macroElement = macroList.get(k);
                    Macro macro = new Macro();
                    macro.setMacroName(macroElement.getText());
                    macro.setType(macroElement.getAttributeValue("macroType"));
                    macro.setValue(macroElement.getAttributeValue("defaultValue"));
                    GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "宏：" + macro.getMacroName()
                            + "," + macro.getValue());
                    dataSetMacros.add(macro);
                }
            }
            // The dot-named JSON is checked for every data set type, not only SQL types.
            if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName
                    + ".json")) {
                // 如果该数据集有宏配置信息，则同时读出来
                String jsonStr = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName
                        + "." + dataSetName + ".json");
                dataSetOtherInfo = jsonStr;
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONArray jsonArray = jsonObject.getJSONArray("macros");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject marcoObject = jsonArray.getJSONObject(i);
                    Macro macro = new Macro();
                    macro.setMacroName(marcoObject.getString("macro"));
                    macro.setType("2");
                    macro.setValue(marcoObject.toString());
                    GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "条件宏："
                            + macro.getMacroName() + "," + macro.getValue());
                    dataSetMacros.add(macro);
                }
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Copies type-specific fields out of currentDataSetConfig; each cast relies on dataSetType
     * matching the config's class. Plain SQL reads the at-sign-named JSON and complex SQL the
     * dot-named JSON into dataSetOtherInfo, while text and XML take the root's content attribute.
     */
    private void loadConfigFields(Element rootElement) {
        IDataWriter writer = IOManagerUtils.getWriter();
        if (DataSetType.TYPE_SQL == dataSetType) {
            // 普通SQL数据集
            SQLDataSetConfig dataSetConfigTemp = (SQLDataSetConfig) currentDataSetConfig;
            dataSetSql = dataSetConfigTemp.getSQL();
            dataSetBeginRow = dataSetConfigTemp.getBeginRow();
            dataSetEndRow = dataSetConfigTemp.getEndRow();
            // The at-sign name is the query side file written by saveCommonQueryFile and
            // saveCommonQueryInfo.
            if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + currentDataSourceName + "@"
                    + currentDataSetName + ".json")) {
                dataSetOtherInfo = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath()
                        + currentDataSourceName + "@" + currentDataSetName + ".json");
            }
        } else if (DataSetType.TYPE_CSQL == dataSetType) {
            // 复杂SQL数据集
            CSQLDataSetConfig dataSetConfigTemp = (CSQLDataSetConfig) currentDataSetConfig;
            dataSetSql = dataSetConfigTemp.getSQL();
            dataSetBeginRow = dataSetConfigTemp.getBeginRow();
            dataSetEndRow = dataSetConfigTemp.getEndRow();
            // The dot name is the macro side file written by saveMacroConfigFile and
            // saveMacroInfo.
            if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + currentDataSourceName + "."
                    + currentDataSetName + ".json")) {
                dataSetOtherInfo = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath()
                        + currentDataSourceName + "." + currentDataSetName + ".json");
            }
        } else if (DataSetType.TYPE_PROC == dataSetType) {
            // 存储过程数据集
            ProcDataSetConfig dataSetConfigTemp = (ProcDataSetConfig) currentDataSetConfig;
            dataSetSql = dataSetConfigTemp.getSQL();
            dataSetBeginRow = dataSetConfigTemp.getBeginRow();
            dataSetEndRow = dataSetConfigTemp.getEndRow();
        } else if (DataSetType.TYPE_BUILTIN == dataSetType) {
            // 无需处理
        } else if (DataSetType.TYPE_CUSTOM == dataSetType) {
            // 自定义数据集
            CustomDataSetConfig dataSetConfigTemp = (CustomDataSetConfig) currentDataSetConfig;
            customFactoryClassName = dataSetConfigTemp.getFactoryClass();
        } else if (DataSetType.TYPE_EXCEL == dataSetType) {
            // 无需处理
        } else if (DataSetType.TYPE_TXT == dataSetType) {
            // 文本数据集
            TxtDataSetConfig dataSetConfigTemp = (TxtDataSetConfig) currentDataSetConfig;
            dataSetFileName = dataSetConfigTemp.getFileName();
            // Text and XML data sets keep their file content inline as the root's content
            // attribute, which saveContentFile later writes out.
            dataSetOtherInfo = rootElement.getAttributeValue("content");
        } else if (DataSetType.TYPE_XML == dataSetType) {
            // XML数据集
            XMLDataSetConfig dataSetConfigTemp = (XMLDataSetConfig) currentDataSetConfig;
            dataSetFileName = dataSetConfigTemp.getFileName();
            dataSetOtherInfo = rootElement.getAttributeValue("content");
        }
        writer.close();
    }

    /**
     * Wraps the text in a single element; the procedure, custom_class and file builders below do
     * the same with other tag names.
     */
    private static Element buildSqlElement(String sql) {
        Element rlt = new Element("sql");
        rlt.setText(sql);
        return rlt;
    }

    private static Element buildSqlParams(ReportDefine rd, SQLDataSetConfig sqlDataSetConfig) {
        Element rlt = new Element("parameters");
        for (int i = 0; i < sqlDataSetConfig.getParamCount(); i++) {
            Element parameterElement = new Element("parameter");
            // Names are 1-based positions: the third "?" gets "@autonamearg3".
            parameterElement.setText("@autonamearg" + (i + 1));
            parameterElement.setAttribute("paramExp", sqlDataSetConfig.getParamExp(i));
            parameterElement.setAttribute("type", sqlDataSetConfig.getParamType(i) + "");
            parameterElement.setAttribute("desc", "");
            parameterElement.setAttribute("defaultValue", "");
            parameterElement.setAttribute("paramType", "0");
            parameterElement.setAttribute("showInCommonQuery", "false");
            parameterElement.setAttribute("editStyle", "");
            parameterElement.setAttribute("isDsParam", "true");
            parameterElement.setAttribute("fromMacroName", "");
            rlt.addContent(parameterElement);
        }
        MacroMetaData mmd = rd.getMacroMetaData();
        String sql = sqlDataSetConfig.getSQL();
        if (mmd != null) {
            for (int i = 0; i < mmd.getMacroCount(); i++) {
                String macroName = mmd.getMacro(i).getMacroName();
                String macroValue = mmd.getMacro(i).getMacroValue();
                byte macroType = mmd.getMacro(i).getType();
                // Only type-1 macros that appear as "${name}" in the SQL and whose value contains
                // "@" expand; for example, macro m with value "a>@p1" used as "${m}" adds a
                // parameter for p1.
                if (sql.indexOf("${" + macroName + "}") != -1 && macroType == (byte) 1
                        && macroValue.indexOf("@") != -1) {
                    // 扩充参数
                    DataSetTools.addMacroParams(rd, rlt, macroName, macroValue);
                }
            }
        }
        return rlt;
    }

    /**
     * Builds one parameter element per procedure argument with the same positional names, adding
     * output name and parameter mode, which toParam reads back as outPutName and paramMode.
     */
    private static Element buildProcParams(ProcDataSetConfig procDataSetConfig) {
        Element rlt = new Element("parameters");
        for (int i = 0; i < procDataSetConfig.getParamCount(); i++) {
            Element parameterElement = new Element("parameter");
            parameterElement.setText("@autonamearg" + (i + 1));
            parameterElement.setAttribute("type", procDataSetConfig.getParamType(i) + "");
            parameterElement.setAttribute("desc", "");
            parameterElement.setAttribute("defaultValue", "");
            parameterElement.setAttribute("paramType", "0");
            parameterElement.setAttribute("showInCommonQuery", "false");
            parameterElement.setAttribute("isDsParam", "true");
            parameterElement.setAttribute("outPutName", procDataSetConfig.getParamOutName(i));
            parameterElement.setAttribute("paramMode", procDataSetConfig.getParamMode(i) + "");
            rlt.addContent(parameterElement);
        }
        return rlt;
    }

    /**
     * Custom arguments keep their own names; argNames and argValue are read at the same index, so
     * argValue needs at least as many entries as argNames.
     */
    private static Element buildCustomParams(CustomDataSetConfig customDataSetConfig) {
        Element rlt = new Element("parameters");
        for (int i = 0; i < customDataSetConfig.getArgNames().length; i++) {
            Element parameterElement = new Element("parameter");
            parameterElement.setText(customDataSetConfig.getArgNames()[i]);
            parameterElement.setAttribute("type", "0");
            parameterElement.setAttribute("desc", "");
            parameterElement.setAttribute("defaultValue", customDataSetConfig.getArgValue()[i]);
            parameterElement.setAttribute("paramType", "0");
            rlt.addContent(parameterElement);
        }
        return rlt;
    }

    private static void addMacroParams(ReportDefine rd, Element rlt, String macroName, String macroValue) {
        String[] macroArray = macroValue.split("@");
        String macroParamNameCache = "";
        for (int j = 1; j < macroArray.length; j++) {
            String tempValue = macroArray[j];
            // The class allows word characters, the literal "|" and CJK ideographs, so "p1)"
            // yields "p1".
            String regEx = "^[\\w|\\u4e00-\\u9fa5]+"; // 正则表达式
            Pattern pattern = Pattern.compile(regEx); // 编译正则表达式
            Matcher matcher = pattern.matcher(tempValue); // 指定要匹配的字符串
            boolean rs = matcher.find(); // 查找字符串中是否有匹配正则表达式的字符/字符串
            if (rs) {
                String macroParamName = matcher.group(); // 匹配的字符值
                // The comma-joined cache string stops a parameter named twice in one macro from
                // producing a second element.
                if (macroParamNameCache.indexOf(macroParamName + ",") == -1) {
                    macroParamNameCache += macroParamName + ",";
                    Element macroParamElement = buildMacroParamElement(rd, macroName, macroParamName);
                    rlt.addContent(macroParamElement);
                }
            }
        }
    }

    private static Element buildProcedureElement(String procedure) {
        Element rlt = new Element("procedure");
        rlt.setText(procedure);
        return rlt;
    }

    private static Element buildCustomClassElement(String customClass) {
        Element rlt = new Element("custom_class");
        rlt.setText(customClass);
        return rlt;
    }

    private static Element buildFileElement(String filePath) {
        Element rlt = new Element("file");
        rlt.setText(filePath);
        return rlt;
    }

    /**
     * Lists builtin columns as employee children of an employees element, each with a 1-based
     * number, the column name and its type code as text.
     */
    private static Element buildBuiltinColumns(BuiltinDataSetConfig builtinDataSetConfig) {
        Element rlt = new Element("employees");
        for (int i = 0; i < builtinDataSetConfig.getColCount(); i++) {
            Element employeeElement = new Element("employee");
            Element numberElement = new Element("number");
            numberElement.setText((i + 1) + "");
            Element columnElement = new Element("column");
            columnElement.setText(builtinDataSetConfig.getColNames()[i]);
            Element typeElement = new Element("type");
            typeElement.setText(builtinDataSetConfig.getColType()[i] + "");
            employeeElement.addContent(numberElement);
            employeeElement.addContent(columnElement);
            employeeElement.addContent(typeElement);
            rlt.addContent(employeeElement);
        }
        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "内建数据集字段内容：" + rlt.getText());
        return rlt;
    }

    /**
     * One employee element per row, holding children value0, value1 and so on by column index; the
     * values array must be at least rowCount by colCount.
     */
    private static Element buildBuiltinValues(BuiltinDataSetConfig builtinDataSetConfig) {
        Element rlt = new Element("employees");
        String[][] values = builtinDataSetConfig.getValues();
        for (int i = 0; i < builtinDataSetConfig.getRowCount(); i++) {
            Element employeeElement = new Element("employee");
            for (int j = 0; j < builtinDataSetConfig.getColCount(); j++) {
                Element valueElement = new Element("value" + j);
                valueElement.setText(values[i][j]);
                employeeElement.addContent(valueElement);
            }
            rlt.addContent(employeeElement);
        }
        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "内建数据集值内容：" + rlt.getText());
        return rlt;
    }

    /**
     * Reads a local file into a content element: ".xml" files are parsed and pretty-printed again,
     * ".txt" files are read as UTF-8 with "\n" after every line, and other extensions leave the
     * element empty. Read errors are printed and also leave it empty, and the stream is closed in
     * finally.
     */
    private static Element buildContentElement(String filePath) {
        Element rlt = new Element("content");
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            if (filePath.endsWith(".xml")) {
                rlt.setText(xmlToString(parseDocument(is)));
                GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "XML文件内容："
                        + rlt.getText());
            } else if (filePath.endsWith(".txt")) {
                String encoding = "UTF-8";
                InputStreamReader read = new InputStreamReader(is, encoding);
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                StringBuffer sb = new StringBuffer();
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    // Every line, the last included, gets "\n", so "a\r\nb" becomes "a\nb\n".
                    sb.append(lineTxt).append("\n");
                }
                rlt.setText(sb.toString());
                GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "TXT文件内容："
                        + rlt.getText());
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
        }
        return rlt;
    }

    /**
     * Builds one fieldStructure per column starting at index 1, so column 0 is left out, the same
     * column compareDataSetFields and deleteFieldPrivileges skip. Type codes come from the data
     * set's type array when present, else from column info, else the fixed code 11.
     */
    private static Element buildStructuresElement(DataSet ds, String dataSourceName) throws Exception {
        Element rlt = new Element("structures");
        for (int i = 1; i < ds.getColNames().length; i++) {
            if (ds.getColType() != null) {
                rlt.addContent(buildFieldStructureElement(ds.getColName(i),
                        (byte) ds.getColType()[i], dataSourceName));
            } else {
                ColInfoBase cib = ds.getColInfo(i);
                byte dataType = 11;
                if (cib != null) {
                    dataType = cib.getDataType();
                }
                rlt.addContent(buildFieldStructureElement(ds.getColName(i), dataType, dataSourceName));
            }
        }
        return rlt;
    }

    /**
     * Same as buildSqlParams for complex SQL, except that type is always "0" and paramType takes
     * the config's parameter type.
     */
    private static Element buildCSqlParams(ReportDefine rd, CSQLDataSetConfig cSQLDataSetConfig) {
        Element rlt = new Element("parameters");
        for (int i = 0; i < cSQLDataSetConfig.getParamCount(); i++) {
            Element parameterElement = new Element("parameter");
            parameterElement.setText("@autonamearg" + (i + 1));
            parameterElement.setAttribute("paramExp", cSQLDataSetConfig.getParamExp(i));
            parameterElement.setAttribute("type", "0");
            parameterElement.setAttribute("desc", "");
            parameterElement.setAttribute("defaultValue", "");
            parameterElement.setAttribute("paramType", cSQLDataSetConfig.getParamType(i) + "");
            parameterElement.setAttribute("showInCommonQuery", "false");
            parameterElement.setAttribute("editStyle", "");
            parameterElement.setAttribute("isDsParam", "true");
            parameterElement.setAttribute("fromMacroName", "");
            rlt.addContent(parameterElement);
        }
        MacroMetaData mmd = rd.getMacroMetaData();
        String sql = cSQLDataSetConfig.getSQL();
        if (mmd != null) {
            for (int i = 0; i < mmd.getMacroCount(); i++) {
                String macroName = mmd.getMacro(i).getMacroName();
                String macroValue = mmd.getMacro(i).getMacroValue();
                byte macroType = mmd.getMacro(i).getType();
                if (sql.indexOf("${" + macroName + "}") != -1 && macroType == (byte) 1
                        && macroValue.indexOf("@") != -1) {
                    // 扩充参数
                    DataSetTools.addMacroParams(rd, rlt, macroName, macroValue);
                }
            }
        }
        return rlt;
    }

    /**
     * Builds the parameter element for a report parameter referenced from a macro; the report
     * parameter must exist under macroParamName, and the element is marked isDsParam false with
     * fromMacroName set so it can be told apart from positional ones.
     */
    private static Element buildMacroParamElement(ReportDefine rd, String macroName, String macroParamName) {
        Element rlt = new Element("parameter");
        com.runqian.report4.usermodel.Param v4Param = rd.getParamMetaData().getParam(macroParamName);
        rlt.setText("@" + macroParamName);
        rlt.setAttribute("paramExp", "");
        rlt.setAttribute("type", v4Param.getDataType() + "");
        rlt.setAttribute("desc", nullToEmpty(v4Param.getDescription()));
        rlt.setAttribute("defaultValue", nullToEmpty(v4Param.getValue()));
        rlt.setAttribute("paramType", v4Param.getParamType() + "");
        rlt.setAttribute("showInCommonQuery", "false");
        rlt.setAttribute("editStyle", "");
        rlt.setAttribute("isDsParam", "false");
        rlt.setAttribute("fromMacroName", macroName);
        return rlt;
    }

    /**
     * Maps null to "" and leaves every other value, including "", unchanged.
     */
    private static String nullToEmpty(String srcValue) {
        String rlt = "";
        if (srcValue != null) {
            rlt = srcValue;
        }
        return rlt;
    }

    /**
     * 判断名称中是否不含路径分隔符，可直接作为配置文件名的一部分
     */
    private static boolean isSimpleFileName(String name) {
        // Null counts as simple; "a.b" passes while "a/b" or "a\b" fail, which is what the
        // request-based save methods check before building paths.
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
    }

    /**
     * Copies the report's macros that the SQL mentions as "{name}"; "${name}" contains that text,
     * so it matches too. Descriptions and defaults become empty strings when null.
     */
    private static Element buildMacrosElement(ReportDefine rd, String sql) {
        Element rlt = new Element("macros");
        MacroMetaData mmd = rd.getMacroMetaData();
        if (mmd != null) {
            for (int i = 0; i < mmd.getMacroCount(); i++) {
                String macroName = mmd.getMacro(i).getMacroName();
                String macroValue = mmd.getMacro(i).getMacroValue();
                String desc = mmd.getMacro(i).getDescription();
                byte macroType = mmd.getMacro(i).getType();
                if (sql.indexOf("{" + macroName + "}") != -1) {
                    Element macroElement = new Element("macro");
                    macroElement.setText(macroName);
                    macroElement.setAttribute("macroType", macroType + "");
                    macroElement.setAttribute("desc", nullToEmpty(desc));
                    macroElement.setAttribute("defaultValue", nullToEmpty(macroValue));
                    macroElement.setAttribute("showInCommonQuery", "false");
                    macroElement.setAttribute("editStyle", "");
                    rlt.addContent(macroElement);
                }
            }
        }
        return rlt;
    }

    /**
     * Computes the data set first, because the structures element needs its columns, then fills a
     * dataset root element from the first config matching both source and set name. With no match
     * the root stays empty; any exception gives an empty string.
     */
    public static String getDataSetXMLInfoByReportDefine(ReportDefine rd, String dataSourceName,
            String dataSetName) {
        String rlt = "";
        try {
            // 计算数据集
            DataSet ds = getDataSetByReportDefine(rd, dataSourceName, dataSetName);

            Element rootElement = new Element("dataset");
            DataSetMetaData dsmd = rd.getDataSetMetaData();
            for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
                DataSetConfig dataSetConfig = dsmd.getDataSetConfig(i);
                if (!dataSourceName.equals(dataSetConfig.getDataSourceName())
                        || !dataSetName.equals(dataSetConfig.getName())) {
                    continue;
                }
                fillDataSetElement(rd, dataSourceName, dataSetName, ds, rootElement, dataSetConfig);
                break;
            }

            rlt = DataSetTools.xmlToString(rootElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * 将数据集相关信息填充进根Element
     * 
     * @param rd
     * @param dataSourceName
     * @param dataSetName
     * @param ds
     * @param rootElement
     * @param dataSetConfig
     * @throws Exception
     */
    private static void fillDataSetElement(ReportDefine rd, String dataSourceName, String dataSetName,
            DataSet ds, Element rootElement, DataSetConfig dataSetConfig) throws Exception {
        // Writes type, names, version and the type-specific children into rootElement. Custom, XML
        // and text types get a fixed other-source data source label and roleType "private", and
        // setDataSourceInContext leaves charset details unset for that label.
        if (dataSetConfig instanceof CSQLDataSetConfig) {
            // 复杂SQL数据集
            CSQLDataSetConfig cSQLDataSetConfig = (CSQLDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", dataSourceName);
            rootElement.setAttribute("type", "complex_sql");
            rootElement.setAttribute("version", "1.0");
            rootElement.setAttribute("dataSetFactoryName", cSQLDataSetConfig.getFactoryClass());
            // Null row bounds become "", since an attribute value cannot be null.
            rootElement.setAttribute("beginRow", cSQLDataSetConfig.getBeginRow() == null ? "" : cSQLDataSetConfig.getBeginRow());
            rootElement.setAttribute("endRow", cSQLDataSetConfig.getEndRow() == null ? "" : cSQLDataSetConfig.getEndRow());
            rootElement.addContent(buildSqlElement(cSQLDataSetConfig.getSQL()));
            rootElement.addContent(buildCSqlParams(rd, cSQLDataSetConfig));
            rootElement.addContent(buildMacrosElement(rd, cSQLDataSetConfig.getSQL()));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        } else if (dataSetConfig instanceof SQLDataSetConfig) {
            // 普通SQL数据集
            SQLDataSetConfig sqlDataSetConfig = (SQLDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", dataSourceName);
            rootElement.setAttribute("type", "sql");
            rootElement.setAttribute("version", "1.0");
            rootElement.setAttribute("dataSetFactoryName", "");
            rootElement.setAttribute("beginRow", "");
            rootElement.setAttribute("endRow", "");
            rootElement.addContent(buildSqlElement(sqlDataSetConfig.getSQL()));
            rootElement.addContent(buildSqlParams(rd, sqlDataSetConfig));
            rootElement.addContent(buildMacrosElement(rd, sqlDataSetConfig.getSQL()));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        } else if (dataSetConfig instanceof ProcDataSetConfig) {
            // 存储过程数据集
            ProcDataSetConfig procDataSetConfig = (ProcDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", dataSourceName);
            rootElement.setAttribute("type", "proc");
            rootElement.setAttribute("version", "1.0");
            rootElement.setAttribute("dataSetFactoryName", procDataSetConfig.getFactoryClass());
            rootElement.setAttribute("beginRow", procDataSetConfig.getBeginRow());
            rootElement.setAttribute("endRow", procDataSetConfig.getEndRow());
            rootElement.addContent(buildProcedureElement(procDataSetConfig.getSQL()));
            rootElement.addContent(buildProcParams(procDataSetConfig));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        } else if (dataSetConfig instanceof CustomDataSetConfig) {
            // 自定义数据集
            CustomDataSetConfig customDataSetConfig = (CustomDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", "其他数据源");
            rootElement.setAttribute("type", "custom");
            rootElement.setAttribute("roleType", "private");
            rootElement.setAttribute("version", "1.0");
            rootElement.addContent(buildCustomClassElement(customDataSetConfig.getFactoryClass()));
            rootElement.addContent(buildCustomParams(customDataSetConfig));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        } else if (dataSetConfig instanceof XMLDataSetConfig) {
            // XML数据集
            XMLDataSetConfig xmlDataSetConfig = (XMLDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", "其他数据源");
            rootElement.setAttribute("type", "xml");
            rootElement.setAttribute("roleType", "private");
            rootElement.setAttribute("version", "1.0");
            rootElement.addContent(buildFileElement(xmlDataSetConfig.getFileName()));
            rootElement.addContent(buildContentElement(xmlDataSetConfig.getFileName()));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        } else if (dataSetConfig instanceof TxtDataSetConfig) {
            // 文本数据集
            TxtDataSetConfig txtDataSetConfig = (TxtDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", "其他数据源");
            rootElement.setAttribute("type", "txt");
            rootElement.setAttribute("roleType", "private");
            rootElement.setAttribute("version", "1.0");
            rootElement.addContent(buildFileElement(txtDataSetConfig.getFileName()));
            rootElement.addContent(buildContentElement(txtDataSetConfig.getFileName()));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        } else if (dataSetConfig instanceof BuiltinDataSetConfig) {
            // 内建数据集
            BuiltinDataSetConfig builtinDataSetConfig = (BuiltinDataSetConfig) dataSetConfig;
            rootElement.setAttribute("name", dataSetName);
            rootElement.setAttribute("datasource", dataSourceName);
            rootElement.setAttribute("type", "builtIn");
            rootElement.setAttribute("version", "1.0");
            rootElement.addContent(buildBuiltinColumns(builtinDataSetConfig));
            rootElement.addContent(buildBuiltinValues(builtinDataSetConfig));
            rootElement.addContent(buildStructuresElement(ds, dataSourceName));
        }
    }

    /**
     * Builds a Context from the report model's parameters and macros, then computes only the first
     * config matching source and set name; it returns null when none matches.
     */
    public static DataSet getDataSetByReportDefine(ReportDefine rd, String dataSourceName, String dataSetName) {
        DataSet rlt = null;
        DataSetMetaData dsmd = rd.getDataSetMetaData();
        Context ctx = buildContext(rd, dataSourceName, dataSetName);
        for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
            DataSetConfig dataSetConfig = dsmd.getDataSetConfig(i);
            if (!dataSourceName.equals(dataSetConfig.getDataSourceName())
                    || !dataSetName.equals(dataSetConfig.getName())) {
                continue;
            }
            if (dataSetConfig instanceof CSQLDataSetConfig) {
                rlt = calcDataSet(ctx, dataSetConfig, new SQLDataSetFactory(), true);
            } else if (dataSetConfig instanceof SQLDataSetConfig) {
                DataSetTools.proSQLDataSetSpecialParams(ctx, dataSetConfig);
                rlt = DataSetTools.calcDataSet(ctx, dataSetConfig, new SQLDataSetFactory(), true);
            } else if (dataSetConfig instanceof ProcDataSetConfig) {
                rlt = DataSetTools.calcDataSet(ctx, dataSetConfig, new ProcDataSetFactory(), true);
            } else if (dataSetConfig instanceof CustomDataSetConfig) {
                rlt = DataSetTools.calcDataSet(ctx, dataSetConfig, new CustomDataSetFactory(), true);
            } else if (dataSetConfig instanceof XMLDataSetConfig) {
                rlt = DataSetTools.calcDataSet(ctx, dataSetConfig, new XMLDataSetFactory(), true);
            } else if (dataSetConfig instanceof TxtDataSetConfig) {
                rlt = DataSetTools.calcDataSet(ctx, dataSetConfig, new TxtDataSetFactory(), true);
            } else if (dataSetConfig instanceof BuiltinDataSetConfig) {
                rlt = DataSetTools.calcDataSet(ctx, dataSetConfig, new BuiltinDataSetFactory(), true);
            }
            break;
        }
        return rlt;
    }

    /**
     * For plain SQL configs, finds each "?" preceded by "like" and whitespace and wraps that
     * parameter's value in "%": value "ab" becomes "%ab%" and null becomes "%%". The value is read
     * from and written back to ctx under the parameter's expression text.
     */
    public static void proSQLDataSetSpecialParams(Context ctx, DataSetConfig dataSetConfig) {
        if (dataSetConfig instanceof SQLDataSetConfig) {
            SQLDataSetConfig sdsc = (SQLDataSetConfig) dataSetConfig;
            // The SQL is lowercased first so "LIKE ?" also matches the lowercase pattern.
            List<Integer> specialIndexList = findLikeParamIndexes(sdsc.getSQL().toLowerCase());
            for (Integer integer : specialIndexList) {
                int index = integer.intValue();
                String paramName = sdsc.getParamExp(index);
                String paramValue = (String) ctx.getParamValue(paramName);
                ctx.setParamValue(paramName, "%" + nullToEmpty(paramValue) + "%");
            }
        }
    }

    /**
     * Returns 0-based indexes of "?" marks that follow "like" and whitespace, checking only the
     * text since the previous "?". For "select * from t where a = ? and b like ?", the first slice
     * has no like and the second, " and b like ?", matches, giving [1].
     */
    private static List<Integer> findLikeParamIndexes(String sql) {
        List<Integer> rlt = new ArrayList<Integer>();
        int count = 0;
        int startIndex = -1;
        int index = sql.indexOf("?");
        while (index != -1) {
            String tempStr = sql.substring(startIndex + 1, index + 1);
            String regEx = "like[\\s]+\\?"; // 正则表达式
            Pattern pattern = Pattern.compile(regEx); // 编译正则表达式
            Matcher matcher = pattern.matcher(tempStr); // 指定要匹配的字符串
            boolean rs = matcher.find(); // 查找字符串中是否有匹配正则表达式的字符/字符串
            if (rs) {
                rlt.add(count);
            }
            startIndex = index;
            index = sql.indexOf("?", index + 1);
            count++;
        }
        return rlt;
    }

    /**
     * Builds a Context for a report-model data set: the data source comes from the initial context
     * when it knows the name, otherwise from the data-source manager. Parameters are set before
     * macros, because expression macros are evaluated against this Context and can refer to
     * parameters.
     */
    private static Context buildContext(ReportDefine rd, String dataSourceName, String dataSetName) {
        Context rlt = new Context();
        try {
            // The initial context is consulted first; only names it lacks are loaded through
            // setDataSourceInContext.
            if (Context.getInitCtx().getDataSourceConfig(dataSourceName) == null) {
                // 初始环境中没有该数据源，从数据源管理中取连接
                setDataSourceInContext(dataSourceName, rlt);
            } else {
                // 使用初始环境中的数据源
                rlt.setDataSourceConfig(dataSourceName, Context.getInitCtx().getDataSourceConfig(
                        dataSourceName));
                rlt.setConnectionFactory(dataSourceName, Context.getInitCtx().getConnectionFactory(
                        dataSourceName));
                rlt.setDefDataSourceName(dataSourceName);
            }
            setParamValues(rd, rlt);
            setMacroValues(rd, rlt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Sets each report macro in the Context; type-1 macros are evaluated as expressions first, and
     * their text is kept when evaluation yields null, while other types are stored as written.
     */
    private static void setMacroValues(ReportDefine rd, Context rlt) throws Exception {
        MacroMetaData mmd = rd.getMacroMetaData();
        if (mmd != null) {
            for (int i = 0; i < mmd.getMacroCount(); i++) {
                String macroName = mmd.getMacro(i).getMacroName();
                String macroValue = mmd.getMacro(i).getMacroValue();
                byte macroType = mmd.getMacro(i).getType();
                if (macroType == (byte) 1) {
                    // 表达式宏
                    macroValue = getCalcExpValueForParamAndMacro(rlt, macroValue);
                }
                // 否则是文本宏
                GEZLoggerManager
                        .log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "设置宏:" + macroName + ","
                                + macroValue);
                rlt.setMacroValue(macroName, macroValue);
            }
        }
    }

    /**
     * Stores report parameters under names without a leading "@" in two passes. The first puts
     * every converted raw value in place so that expressions in the second pass can read any
     * parameter regardless of order; the second resets each value and then applies it by parameter
     * type.
     */
    private static void setParamValues(ReportDefine rd, Context rlt) throws Exception {
        // 设置参数值
        ParamMetaData pmd = rd.getParamMetaData();
        if (pmd != null) {
            // 第一遍循环：先把所有参数的原始值放到环境变量中。
            for (int i = 0; i < pmd.getParamCount(); i++) {
                com.runqian.report4.usermodel.Param v4Param = pmd.getParam(i);
                String paramName = v4Param.getParamName();

                if (paramName.indexOf("@") == 0) {
                    paramName = paramName.substring(1, paramName.length()); // 去掉@号
                }
                rlt.setParamValue(paramName, Types.getProperData(v4Param.getDataType(), v4Param.getValue()));
            }

            // 第二遍循环：再按参数类型计算参数值放到环境变量中。
            for (int i = 0; i < pmd.getParamCount(); i++) {
                com.runqian.report4.usermodel.Param v4Param = pmd.getParam(i);
                String paramName = v4Param.getParamName();
                if (paramName.indexOf("@") == 0) {
                    paramName = paramName.substring(1, paramName.length()); // 去掉@号
                }
                rlt.setParamValue(paramName, Types.getProperData(v4Param.getDataType(), v4Param.getValue()));
                // applyParamValue overwrites the value just set: static types convert it, type 2
                // reads it from the session (none here), and others evaluate it as an expression.
                applyParamValue(null, rlt, v4Param.getDataType() + "", v4Param.getParamType() + "",
                        paramName, v4Param.getValue());
            }
        }
    }

    /**
     * 获得参数context，计算数据集，并返回DataSet
     * 
     * @param content
     * @param request
     * @return
     * @throws Exception
     */
    public static DataSet getDataSet(String content, HttpServletRequest request, boolean retrieve) throws Exception {
        // Parses a data-set XML string, builds its Context from the document and request, and
        // computes the data set with the factory that matches the config class. Errors are printed
        // and null is returned, so callers check for null.
        DataSet rlt = null;
        InputStream is = null;
        try {
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集文件信息：" + content);
            is = DataSetTools.toInputStream(content);
            Document doc = DataSetTools.parseDocument(is);
            Context ctx = null;
            ctx = getContext(doc, request);
            DataSetConfig dsc = DataSetConfigManager.getDataSetConfig(doc);
            if (dsc instanceof CSQLDataSetConfig) {
                // 复杂SQL数据集：替换SQL中的宏
                dsc = DataSetTools.replaceMacrosInSql(ctx, dsc);
                // 未替换的宏占位符（"${...}"）置为 "1=1"
                DataSetTools.neutralizeMacros(dsc);
                // Macros must be replaced before neutralizing; the reverse order would turn every
                // macro into "1=1".
                rlt = DataSetTools.calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
            } else if (dsc instanceof SQLDataSetConfig) {
                DataSetTools.proSQLDataSetSpecialParams(ctx, dsc);
                rlt = DataSetTools.calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
            } else if (dsc instanceof ProcDataSetConfig) {
                // 存储过程数据集
                rlt = DataSetTools.calcDataSet(ctx, dsc, new ProcDataSetFactory(), retrieve);
            } else if (dsc instanceof CustomDataSetConfig) {
                // 自定义数据集
                rlt = DataSetTools.calcDataSet(ctx, dsc, new CustomDataSetFactory(), retrieve);
            } else if (dsc instanceof XMLDataSetConfig) {
                // XML数据集
                rlt = DataSetTools.calcDataSet(ctx, dsc, new XMLDataSetFactory(), retrieve);
            } else if (dsc instanceof TxtDataSetConfig) {
                // 文本数据集
                rlt = DataSetTools.calcDataSet(ctx, dsc, new TxtDataSetFactory(), retrieve);
            } else if (dsc instanceof BuiltinDataSetConfig) {
                // 内建数据集
                rlt = DataSetTools.calcDataSet(ctx, dsc, new BuiltinDataSetFactory(), retrieve);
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
        }
        return rlt;
    }

    /**
     * Returns null for null or blank text; otherwise a stream over the UTF-8 bytes.
     */
    private static InputStream toInputStream(String sInputString) {
        if (sInputString == null || sInputString.trim().equals("")) {
            return null;
        }
        try {
            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(sInputString
                    .getBytes("UTF-8"));
            return tInputStringStream;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Puts a DataSourceConfig and the manager's DataSource, as connection factory, into ctx under
     * the given name. Charset and type details are copied only for a found source whose name is
     * neither empty nor the fixed other-source label, and the manager is released in finally.
     */
    private static void setDataSourceInContext(String dataSourceName, Context ctx) {
        IDBManager idb = null;
        try {
            DataSourceConfig rlt = new DataSourceConfig();
            // 建立连接配置并放入上下文
            idb = DataManagerUtils.newDBManager();
            DataSource dataSource = idb.getDataSource(dataSourceName);

            if (dataSource != null) {
                // 密码加密
                dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
            }
            if (!("其他数据源".equals(dataSourceName) || "".equals(dataSourceName)) && dataSource != null) {
                rlt.setClientCharset(dataSource.getClientCharset());
                rlt.setDBCharset(dataSource.getDBCharset());
                rlt.setDBType(dataSource.getDBType());
                rlt.setNeedTranContent(dataSource.getNeedTranContent());
                rlt.setNeedTranSentence(dataSource.getNeedTranSentence());
            }
            ctx.setDataSourceConfig(dataSourceName, rlt);
            ctx.setConnectionFactory(dataSourceName, dataSource);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (idb != null) {
                idb.release();
            }
        }
    }

    /**
     * Replaces each "${key}" in the complex SQL with the Context's macro value and stores the
     * result back into the same config. For key "cond" with value "a=1", "where ${cond}" becomes
     * "where a=1".
     */
    private static CSQLDataSetConfig replaceMacrosInSql(Context ctx, DataSetConfig dsc) {
        CSQLDataSetConfig temp = (CSQLDataSetConfig) dsc;
        String sql = temp.getSQL();
        Map<String, String> macroMap = ctx.getMacroMap(false);
        if (macroMap != null) {
            Iterator iter = macroMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
                String key = entry.getKey();
                String value = macroMap.get(key);
                // quoteReplacement makes "$" and "\" in the value literal; the key itself goes
                // into the pattern as written.
                sql = sql.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value));
            }
        }
        temp.setSQL(sql);
        return temp;
    }

    /**
     * 将复杂SQL数据集配置中剩余的宏占位符 "${...}" 替换为 "1=1"。
     */
    private static void neutralizeMacros(DataSetConfig dsConfig) {
        if (dsConfig instanceof CSQLDataSetConfig) {
            CSQLDataSetConfig csqlConfig = (CSQLDataSetConfig) dsConfig;
            String sql = csqlConfig.getSQL();
            csqlConfig.setSQL(removeMacroPlaceholders(sql));
        }
    }

    /**
     * 将 SQL 中所有宏占位符 "${...}" 替换为 "1=1"（恒真条件）。
     */
    private static String removeMacroPlaceholders(String sql) {
        // The pattern stops at the first "}", so "${a} and ${b}" becomes "1=1 and 1=1".
        sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
        return sql;
    }

    /**
     * 获取数据集具体的值
     * 
     * @param dataSourceName
     * @param dataSetName
     * @param request
     * @return
     * @throws Exception
     */
    public static DataSet getDataSet(String dataSourceName, String dataSetName, HttpServletRequest request,
            boolean retrieve, String startRow, String endRow) throws Exception {
        // Computes a stored data set, overriding the configured row bounds with startRow and
        // endRow unless a bound is "-1". Only SQL, complex SQL and procedure configs take the
        // bounds; errors are printed and null is returned.
        DataSet ds = null;
        try {
            Context ctx = getContext(dataSourceName, dataSetName, request);
            DataSetConfig dsc = DataSetTools.getDataSetConfig(dataSourceName, dataSetName);
            if (dsc instanceof CSQLDataSetConfig) {
                // 复杂SQL数据集：替换SQL中的宏
                dsc = DataSetTools.replaceMacrosInSql(ctx, dsc);
                // 重新设置每页数据加载的记录开始与结束值
                if (!"-1".equals(startRow)) {
                    ((CSQLDataSetConfig) dsc).setBeginRow(startRow);
                }
                if (!"-1".equals(endRow)) {
                    ((CSQLDataSetConfig) dsc).setEndRow(endRow);
                }
                // 未替换的宏占位符（"${...}"）置为 "1=1"
                DataSetTools.neutralizeMacros(dsc);
                ds = DataSetTools.calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
            } else if (dsc instanceof SQLDataSetConfig) {
                // 重新设置每页数据加载的记录开始与结束值
                if (!"-1".equals(startRow)) {
                    ((SQLDataSetConfig) dsc).setBeginRow(startRow);
                }
                if (!"-1".equals(endRow)) {
                    ((SQLDataSetConfig) dsc).setEndRow(endRow);
                }
                // The LIKE wrapping comes after the row bounds and before computing, so it applies
                // to this Context only.
                DataSetTools.proSQLDataSetSpecialParams(ctx, dsc);
                ds = DataSetTools.calcDataSet(ctx, dsc, new SQLDataSetFactory(), retrieve);
            } else if (dsc instanceof ProcDataSetConfig) {
                // 存储过程数据集
                // 重新设置每页数据加载的记录开始与结束值
                if (!"-1".equals(startRow)) {
                    ((ProcDataSetConfig) dsc).setBeginRow(startRow);
                }
                if (!"-1".equals(endRow)) {
                    ((ProcDataSetConfig) dsc).setEndRow(endRow);
                }
                ds = DataSetTools.calcDataSet(ctx, dsc, new ProcDataSetFactory(), retrieve);
            } else if (dsc instanceof CustomDataSetConfig) {
                // 自定义数据集
                ds = DataSetTools.calcDataSet(ctx, dsc, new CustomDataSetFactory(), retrieve);
            } else if (dsc instanceof XMLDataSetConfig) {
                // XML数据集
                ds = DataSetTools.calcDataSet(ctx, dsc, new XMLDataSetFactory(), retrieve);
            } else if (dsc instanceof TxtDataSetConfig) {
                // 文本数据集
                ds = DataSetTools.calcDataSet(ctx, dsc, new TxtDataSetFactory(), retrieve);
            } else if (dsc instanceof BuiltinDataSetConfig) {
                // 内建数据集
                ds = DataSetTools.calcDataSet(ctx, dsc, new BuiltinDataSetFactory(), retrieve);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ds;
    }

    /**
     * 保存数据集相关的全部配置：
     * 文本和XML数据集文件、数据集配置文件、条件宏配置信息、通用查询配置信息。
     * 
     * 返回字段比较结果：0-字段一致；1-原数据集字段较多；2-新数据集字段较多；3-字段不一致或原数据集不存在。
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public static String saveDataSet(HttpServletRequest request, boolean modifyFlag) throws Exception {
        // When saveConfig is "true", the content file is written before the tree info is built,
        // and the XML, macro and query files after it; returnInfo "true" prefixes the result with
        // tree info and "--__--". An empty comparison result becomes "0", giving for example
        // "info--__--0", and any failed step throws.
        StringBuffer rlt = new StringBuffer();
        boolean flag = true;
        String saveConfig = request.getParameter("saveConfig");
        if ("true".equals(saveConfig)) {
            flag &= saveContentFromRequest(request);
        }
        // 需要时返回数据集信息
        String returnInfo = request.getParameter("returnInfo");
        String treeInfo = "";
        if ("true".equals(returnInfo)) {
            treeInfo = buildDataSetInfo(request);
        }
        if ("true".equals(saveConfig)) {
            flag &= saveDataSetFromRequest(request, modifyFlag, rlt);
            flag &= saveMacroInfo(request);
            flag &= saveCommonQueryInfo(request);
        }
        // Nothing is appended when the XML file did not exist before or saving was skipped, so "0"
        // also covers a new data set.
        if ("".equals(rlt.toString())) {
            rlt.append("0");
        }
        if (flag && "true".equals(returnInfo)) {
            return treeInfo + "--__--" + rlt.toString();
        } else if (flag) {
            return rlt.toString();
        }
        throw new Exception("数据集配置文件保存失败!");
    }

    /**
     * Replaces the structures element in the XML with one fieldStructure per given column, in list
     * order and including index 0, then serializes the whole document as UTF-8 text.
     */
    private static String rebuildStructures(String content, List<ColInfoBase> colBaseList) throws Exception {
        String rlt = "";
        Element dataset = DataSetTools.parseRootElement(content);
        if (dataset.getChild("structures") != null) {
            dataset.removeChild("structures");
        }
        Element structuresElement = new Element("structures");
        for (int i = 0; i < colBaseList.size(); i++) {
            ColInfoBase colInfo = colBaseList.get(i);
            structuresElement.addContent(buildFieldStructureElement(colInfo.getColName(), colInfo
                    .getDataType(), dataset.getAttributeValue("datasource")));
        }
        dataset.addContent(structuresElement);
        ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
        Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        XMLOutputter docWriter = new XMLOutputter();
        docWriter.output(dataset.getDocument(), byteRep);
        rlt = byteRep.toString("UTF-8");
        return rlt;
    }

    /**
     * Builds a fieldStructure with alias, dataType and field attributes; if the alias lookup
     * throws, the element is returned with none of them, and the alias manager is released in
     * every case.
     */
    private static Element buildFieldStructureElement(String colName, byte dataType, String dataSourceName)
            throws Exception {
        Element rlt = new Element("fieldStructure");
        IAliasManager aliasMgr = AliasManagerUtils.newAliasManager();
        try {
            String dataSetAlias = aliasMgr.getDataSetAlias(dataSourceName, colName, AliasManager
                    .getInstance().getDefAlias());
            rlt.setAttribute("alias", "" + nullToEmpty(dataSetAlias));
            rlt.setAttribute("dataType", "" + dataType);
            rlt.setAttribute("field", "" + colName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            aliasMgr.release();
        }
        return rlt;
    }

    /**
     * Pretty-prints a Document, or anything else cast to Element, as UTF-8 text; an IO error
     * yields an empty string.
     */
    private static String xmlToString(Object doc) {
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

    /**
     * Returns the pretty-printed structures element of the given XML text, or an empty string when
     * it is missing or parsing fails.
     */
    public static String getDataSetStructure(String xmlInfo) {
        String rlt = "";
        InputStream is = null;
        try {
            is = DataSetTools.toInputStream(xmlInfo);
            Element rootElement = DataSetTools.parseDocument(is).getRootElement();
            if (rootElement.getChild("structures") != null) {
                rlt = xmlToString(rootElement.getChild("structures"));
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
        }
        return rlt;
    }

    /**
     * Same as the text variant, but reads the stored XML file for the source and set name.
     */
    public static String getDataSetStructure(String dataSourceName, String dataSetName) {
        String rlt = "";
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            Element rootElement = DataSetTools.parseDocument(is).getRootElement();
            if (rootElement.getChild("structures") != null) {
                rlt = xmlToString(rootElement.getChild("structures"));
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
        }
        return rlt;
    }

    /**
     * Sets dataType on every select element under the table children whose field name, after its
     * last ".", equals the column name: "emp.name" matches column "name", and a field with no dot
     * is compared whole.
     */
    @SuppressWarnings("unchecked")
    private static void updateSelectFieldTypes(Element dataSetElement, ColInfoBase colInfoBase) {
        List<Element> tableList = dataSetElement.getChildren("table");
        if (tableList != null) {
            for (int k = 0; k < tableList.size(); k++) {
                Element tableElement = tableList.get(k);
                List<Element> fieldList = tableElement.getChildren("select");
                if (fieldList != null) {
                    for (int i = 0; i < fieldList.size(); i++) {
                        Element fieldElement = fieldList.get(i);
                        String fname = fieldElement.getAttributeValue("field");
                        int index = fname.lastIndexOf(".");
                        if (fname.substring(index + 1).equals(colInfoBase.getColName())) {
                            fieldElement.setAttribute("dataType", "" + colInfoBase.getDataType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the computed column types to matching select fields and returns the new XML, or the
     * input unchanged if parsing or output fails; null entries in the list are skipped.
     */
    private static String updateFieldTypes(String content, List<ColInfoBase> colBaseList) {
        try {
            Element dataset = DataSetTools.parseRootElement(content);
            for (int i = 0; i < colBaseList.size(); i++) {
                ColInfoBase cib = colBaseList.get(i);
                if (cib != null) {
                    updateSelectFieldTypes(dataset, cib);
                }
            }
            ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
            Format format = Format.getPrettyFormat();
            format.setEncoding("UTF-8");
            XMLOutputter docWriter = new XMLOutputter();
            docWriter.output(dataset.getDocument(), byteRep);
            content = byteRep.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Decodes the content and type from the request, computes the columns of that content, and
     * lets the parser chosen for the type build the info string.
     */
    private static String buildDataSetInfo(HttpServletRequest request) throws Exception {
        String content = Base64Util.Base64Decode("content", request);
        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集信息：" + content);
        String dataSetType = Base64Util.Base64Decode("dataSetType", request);
        List<ColInfoBase> rlt = getColInfoList(request, content);
        IDataSetParser idsp = CreateDataSetParser.create(dataSetType);
        return idsp.getDataSetInfoFromV5Designer(request, rlt);
    }

    /**
     * Computes the data set from XML text with retrieve false and returns its column info in
     * column order; it throws when the data set cannot be computed, so saving stops early for
     * broken content.
     */
    private static List<ColInfoBase> getColInfoList(HttpServletRequest request, String content)
            throws Exception {
        List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
        DataSet ds = getDataSet(content, request, false);
        if (ds != null) {
            for (int i = 0; i < ds.getColCount(); i++) {
                rlt.add(ds.getColInfo(i));
            }
        } else {
            throw new Exception("获取数据集失败!");
        }
        return rlt;
    }

    /**
     * Builds the Context from the document and request, then adds the data source named by the
     * root's datasource attribute; errors are printed and an empty or partly filled Context is
     * returned.
     */
    public static Context getContext(Document doc, HttpServletRequest request) {
        Context rlt = new Context();
        try {
            rlt = DataSetConfigContextManager.getContext(doc, request);
            String dataSourceName = doc.getRootElement().getAttributeValue("datasource");
            DataSetTools.setDataSourceInContext(dataSourceName, rlt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * 从数据集配置文件中，取得相关的配置信息并计算成Context实例
     * 
     * @param dataSourceName
     * @param dataSetName
     * @return
     */
    public static Context getContext(String dataSourceName, String dataSetName, HttpServletRequest request) {
        // Same as the document variant, but reads the stored XML file and uses the given source
        // name for the data source.
        Context rlt = new Context();
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            Document doc = DataSetTools.parseDocument(is);
            rlt = DataSetConfigContextManager.getContext(doc, request);
            DataSetTools.setDataSourceInContext(dataSourceName, rlt);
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
        }
        return rlt;
    }

    /**
     * 从数据集配置文件中计算DataSetConfig
     * 
     * @param dataSourceName 数据源名称
     * @param dataSetName 数据集名称
     * @return 数据集配置
     */
    public static DataSetConfig getDataSetConfig(String dataSourceName, String dataSetName) {
        // Parses the stored file, logs its text, and lets DataSetConfigManager turn it into a
        // config; any failure gives null.
        DataSetConfig rlt = null;
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            Document doc = DataSetTools.parseDocument(is);
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集文件信息："
                    + DataSetTools.xmlToString(doc));
            rlt = DataSetConfigManager.getDataSetConfig(doc);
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
        }
        return rlt;
    }

    /**
     * 获取数据集的具体内容，通过这个内容编辑数据集,即其XML配置内容
     * 
     * @param dataSourceName
     * @param dataSetName
     * @return
     * @throws Exception
     */
    public static String getDataSetConfigContent(String dataSourceName, String dataSetName) throws Exception {
        // Returns the stored XML reformatted by the pretty printer, or an empty string on failure.
        String rlt = "";
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            Document doc = DataSetTools.parseDocument(is);
            rlt = xmlToString(doc);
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
        }
        return rlt;
    }

    /**
     * Parses parameter elements from XML text into Param objects; blank text or a parse error
     * yields an empty or partial list.
     */
    @SuppressWarnings("unchecked")
    public static List getDataSetParams(String content) {
        List rlt = new ArrayList();
        InputStream is = null;
        try {
            is = DataSetTools.toInputStream(content);
            if (is != null) {
                Document doc = DataSetTools.parseDocument(is);
                if (doc.getRootElement().getChild("parameters") != null) {
                    Element paramsElement = doc.getRootElement().getChild("parameters");
                    List parameterList = paramsElement.getChildren("parameter");
                    for (int f = 0; f < parameterList.size(); f++) {
                        Element paramElement = (Element) parameterList.get(f);
                        rlt.add(toParam(paramElement));
                    }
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
        }
        return rlt;
    }

    /**
     * 获取数据集的参数列表
     * 
     * @param dataSourceName
     * @param dataSetName
     * @param isCalc 是否计算参数值 true->根据环境变量计算参数值，false->取配置文件中的defaultValue值
     * @param request 用于构建环境变量
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List getDataSetParams(String dataSourceName, String dataSetName, boolean isCalc, HttpServletRequest request) {
        // Reads parameters from the stored file; with isCalc each entry is a single-entry map from
        // Param to the value in a Context built from the file and request, otherwise a plain
        // Param. A missing file returns an empty list.
        List rlt = new ArrayList();
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            if (is == null) {
                return rlt;
            }
            Document doc = DataSetTools.parseDocument(is);
            if (doc.getRootElement().getChild("parameters") != null) {
                Element paramsElement = doc.getRootElement().getChild("parameters");
                List parameterList = paramsElement.getChildren("parameter");
                Context context = getContext(dataSourceName, dataSetName, request);
                for (int f = 0; f < parameterList.size(); f++) {
                    Element paramElement = (Element) parameterList.get(f);
                    if (isCalc) {
                        Param paramVO = toParam(paramElement);
                        // 解析参数表达式的值，返回给前台
                        Object paramValue = context.getParamValue(paramVO.getParamName());
                        Map<Param, Object> paramMap = new HashMap<Param, Object>();
                        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "运算后的参数："
                                + paramVO.getParamName() + "," + paramValue);
                        paramMap.put(paramVO, paramValue);
                        rlt.add(paramMap);
                    } else {
                        rlt.add(toParam(paramElement));
                    }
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
        }
        return rlt;
    }

    /**
     * Copies a parameter element into a Param, dropping one leading "@" from the name; booleans
     * are set only when their attribute exists, and true only for the exact text "true".
     */
    private static Param toParam(Element paramElement) {
        Param rlt = new Param();
        String newParamName = paramElement.getText();
        if (newParamName.indexOf("@") == 0) {
            newParamName = newParamName.substring(1, newParamName.length()); // 去掉@号
        }
        rlt.setParamName(newParamName);
        rlt.setParamExp(paramElement.getAttributeValue("paramExp"));
        rlt.setDescription(paramElement.getAttributeValue("desc"));
        rlt.setValue(paramElement.getAttributeValue("defaultValue"));
        rlt.setParamType(paramElement.getAttributeValue("paramType"));
        if (paramElement.getAttributeValue("isDsParam") != null) {
            rlt.setDsParam("true".equals(paramElement.getAttributeValue("isDsParam")) ? true : false);
        }
        if (paramElement.getAttributeValue("showInCommonQuery") != null) {
            rlt.setShowInCommonQuery("true".equals(paramElement.getAttributeValue("showInCommonQuery")) ? true
                    : false);
        }
        if (paramElement.getAttributeValue("editStyle") != null) {
            rlt.setEditStyleStr(paramElement.getAttributeValue("editStyle"));
        }
        rlt.setDataType(paramElement.getAttributeValue("type"));
        if (paramElement.getAttributeValue("outPutName") != null) {
            rlt.setOutPutName(paramElement.getAttributeValue("outPutName"));
        }
        if (paramElement.getAttributeValue("paramMode") != null) {
            rlt.setParamMode(paramElement.getAttributeValue("paramMode"));
        }
        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "参数："
                + rlt.getParamName() + "," + rlt.getValue());
        return rlt;
    }

    /**
     * 获取数据集的宏列表
     * 
     * @param xmlInfo
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List getDataSetMacros(String xmlInfo) {
        // Collects macros from XML text: macro elements only for type "complex_sql", then
        // condition macros from the dot-named JSON file of the root's source and set name for
        // "sql" and "complex_sql". Errors are printed and the list gathered so far is returned.
        List rlt = new ArrayList();
        InputStream is = null;
        try {
            is = DataSetTools.toInputStream(xmlInfo);
            Document doc = DataSetTools.parseDocument(is);
            String type = doc.getRootElement().getAttributeValue("type");
            // With both tests, only "complex_sql" reaches the macro elements; plain "sql" gets
            // only the JSON macros below.
            if (!"sql".equals(type) && "complex_sql".equals(type)) {
                Element macros = doc.getRootElement().getChild("macros");
                if (macros != null) {
                    List<Element> macroList = macros.getChildren("macro");
                    for (int k = 0; macroList != null && k < macroList.size(); k++) {
                        Element macroElement = macroList.get(k);
                        Macro macro = new Macro();
                        macro.setMacroName(macroElement.getText());
                        macro.setType(macroElement.getAttributeValue("macroType"));
                        macro.setValue(macroElement.getAttributeValue("defaultValue"));
                        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "宏："
                                + macro.getMacroName() + "," + macro.getValue());
                        rlt.add(macro);
                    }
                }
            }

            String dataSourceName = doc.getRootElement().getAttributeValue("datasource");
            String dataSetName = doc.getRootElement().getAttributeValue("name");
            if ("sql".equals(type) || "complex_sql".equals(type)) {
                // 如果该数据集有宏配置信息，则同时读出来
                IDataWriter writer = IOManagerUtils.getWriter();
                try {
                    if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "."
                            + dataSetName + ".json")) {
                        String jsonStr = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath()
                                + dataSourceName + "." + dataSetName + ".json");
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        JSONArray jsonArray = jsonObject.getJSONArray("macros");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject marcoObject = jsonArray.getJSONObject(i);
                            Macro macro = new Macro();
                            macro.setMacroName(marcoObject.getString("macro"));
                            macro.setType("2");
                            macro.setValue(marcoObject.toString());
                            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "条件宏："
                                    + macro.getMacroName() + "," + macro.getValue());
                            rlt.add(macro);
                        }
                    }
                } finally {
                    writer.close();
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
        }
        return rlt;
    }

    /**
     * 通过数据源和数据集名字取宏列表
     * 
     * @param dataSourceName
     * @param dataSetName
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List getDataSetMacros(String dataSourceName, String dataSetName, boolean isCalc) {
        // Same as the text variant but reads the stored file; with isCalc the macro element values
        // are replaced by those in a Context built from that file with no request.
        List rlt = new ArrayList();
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            Document doc = DataSetTools.parseDocument(is);
            String type = doc.getRootElement().getAttributeValue("type");
            if (!"sql".equals(type) && "complex_sql".equals(type)) {
                Element macros = doc.getRootElement().getChild("macros");
                if (macros != null) {
                    List<Element> macroList = macros.getChildren("macro");
                    Context context = getContext(dataSourceName, dataSetName, null);
                    for (int k = 0; macroList != null && k < macroList.size(); k++) {
                        Element macroElement = macroList.get(k);
                        Macro macro = new Macro();
                        macro.setMacroName(macroElement.getText());
                        macro.setType(macroElement.getAttributeValue("macroType"));
                        macro.setValue(macroElement.getAttributeValue("defaultValue"));
                        // 解析宏的值，返回给前台
                        if (isCalc) {
                            macro.setValue(context.getMacroValue(macro.getMacroName()));
                        }
                        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "宏："
                                + macro.getMacroName() + "," + macro.getValue());
                        rlt.add(macro);
                    }
                }
            }
            if ("sql".equals(type) || "complex_sql".equals(type)) {
                // 如果该数据集有宏配置信息，则同时读出来
                IDataWriter writer = IOManagerUtils.getWriter();
                if (writer.fileExists(NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "."
                        + dataSetName + ".json")) {
                    String jsonStr = ReadFile.getCustomFileContent(NGRPathUtils.getDataSetXMLFilePath()
                            + dataSourceName + "." + dataSetName + ".json");
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    JSONArray jsonArray = jsonObject.getJSONArray("macros");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject marcoObject = jsonArray.getJSONObject(i);
                        Macro macro = new Macro();
                        macro.setMacroName(marcoObject.getString("macro"));
                        macro.setType("2");
                        macro.setValue(marcoObject.toString());
                        GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "条件宏："
                                + macro.getMacroName() + "," + macro.getValue());
                        rlt.add(macro);
                    }
                }
                writer.close();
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
        }
        return rlt;
    }

    /**
     * Delegates directly to the factory, so the retrieve flag and any null config go to it
     * unchanged.
     */
    public static DataSet calcDataSet(Context ctx, DataSetConfig dsc, IDataSetFactory dsFactory, boolean retrieve) {
        DataSet rlt;
        rlt = dsFactory.createDataSet(ctx, dsc, retrieve);
        return rlt;
    }

    /**
     * Returns the stored file's root element, or null when opening or parsing fails.
     */
    private static Element getDataSetRootElement(String dataSourceName, String dataSetName) {
        Element rlt = null;
        InputStream is = null;
        try {
            is = DataSetTools.openDataSetXmlStream(dataSourceName, dataSetName);
            Document doc = DataSetTools.parseDocument(is);
            rlt = doc.getRootElement();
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
        }
        return rlt;
    }

    /**
     * 取数据集配置文件构成输入流
     * 
     * @param dataSourceName
     * @param datasetName
     * @return
     */
    private static InputStream openDataSetXmlStream(String dataSourceName, String datasetName) {
        // Opens the stored XML at the data-set directory plus "source.set.xml"; null is returned
        // when the reader throws.
        String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + datasetName
                + XML_SUFFIX;
        InputStream is = null;
        IDataReader dr = null;
        try {
            dr = IOManagerUtils.getReader();
            is = dr.getInputStream(dataSetConfigPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dr != null) {
                dr.close();
            }
        }
        return is;
    }

    /**
     * 解析输入流，构成Document
     * 
     * @param is
     * @return
     * @throws UnsupportedEncodingException
     * @throws JDOMException
     * @throws IOException
     */
    private static Document parseDocument(InputStream is) throws UnsupportedEncodingException, JDOMException,
            IOException {
        // A null stream is logged here and still passed to the builder.
        if (is == null) {
            Logger.error("数据集文件输入流为空!");
        }
        // The two SAX features turn off loading of external general and parameter entities while
        // the UTF-8 stream is parsed.
        SAXBuilder builder = new SAXBuilder(false);
        // 不解析外部实体
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
        return doc;
    }

    /**
     * 保存数据集的通用查询配置文件
     * 
     * @return
     */
    private boolean saveCommonQueryFile() {
        // Writes dataSetOtherInfo to the at-sign-named JSON only for plain SQL with non-empty
        // content; in every other case it returns true without writing.
        boolean rlt = true;
        String filePath = NGRPathUtils.getDataSetXMLFilePath() + currentDataSourceName + "@"
                + currentDataSetName + ".json";
        if (dataSetOtherInfo == null || "".equals(dataSetOtherInfo) || DataSetType.TYPE_SQL != dataSetType) {
            return rlt;
        }
        IDataWriter dw = null;
        OutputStream os = null;
        try {
            dw = IOManagerUtils.getWriter();
            os = dw.getOutputStream(filePath);
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "普通SQL数据集的通用查询信息："
                    + dataSetOtherInfo);
            os.write(dataSetOtherInfo.getBytes("UTF-8"));
        } catch (IOException e) {
            rlt = false;
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                dw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rlt;
    }

    /**
     * 保存数据集的通用查询配置信息
     * 
     * @param request
     * @return
     */
    private static boolean saveCommonQueryInfo(HttpServletRequest request) {
        // Writes the decoded commonQueryInfo to the at-sign-named JSON; empty info returns true,
        // names containing path separators return false, and an IO error returns false.
        boolean flag = true;
        String dataSetName = Base64Util.Base64Decode("dataSetName", request);
        String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
        String commonQueryInfo = Base64Util.Base64Decode("commonQueryInfo", request);
        String filePath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "@" + dataSetName
                + ".json";
        if (commonQueryInfo == null || "".equals(commonQueryInfo)) {
            return flag;
        }
        if (!isSimpleFileName(dataSourceName) || !isSimpleFileName(dataSetName)) {
            return false;
        }
        IDataWriter dw = null;
        OutputStream os = null;
        try {
            dw = IOManagerUtils.getWriter();
            os = dw.getOutputStream(filePath);
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "普通SQL数据集的通用查询信息："
                    + commonQueryInfo);
            os.write(commonQueryInfo.getBytes("UTF-8"));
        } catch (IOException e) {
            flag = false;
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                dw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 保存数据集的宏配置文件
     * 
     * @return
     */
    private boolean saveMacroConfigFile() {
        // Writes dataSetOtherInfo to the dot-named JSON only for complex SQL with non-empty
        // content, the file loadMacros and loadConfigFields read back.
        boolean rlt = true;
        String filePath = NGRPathUtils.getDataSetXMLFilePath() + currentDataSourceName + "."
                + currentDataSetName + ".json";
        if (dataSetOtherInfo == null || "".equals(dataSetOtherInfo) || DataSetType.TYPE_CSQL != dataSetType) {
            return rlt;
        }
        IDataWriter dw = null;
        OutputStream os = null;
        try {
            dw = IOManagerUtils.getWriter();
            os = dw.getOutputStream(filePath);
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集条件宏配置文件保存信息："
                    + dataSetOtherInfo);
            os.write(dataSetOtherInfo.getBytes("UTF-8"));
        } catch (IOException e) {
            rlt = false;
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                dw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rlt;
    }

    /**
     * 保存数据集的条件宏配置信息
     * 
     * @param request
     * @return
     */
    private static boolean saveMacroInfo(HttpServletRequest request) {
        // Writes the decoded macroInfo to the dot-named JSON with the same empty, name and IO
        // rules as saveCommonQueryInfo.
        boolean flag = true;
        String dataSetName = Base64Util.Base64Decode("dataSetName", request);
        String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
        String macroInfo = Base64Util.Base64Decode("macroInfo", request);
        String filePath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName
                + ".json";
        if (macroInfo == null || "".equals(macroInfo)) {
            return flag;
        }
        if (!isSimpleFileName(dataSourceName) || !isSimpleFileName(dataSetName)) {
            return false;
        }
        IDataWriter dw = null;
        OutputStream os = null;
        try {
            dw = IOManagerUtils.getWriter();
            os = dw.getOutputStream(filePath);
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集条件宏配置文件保存信息："
                    + macroInfo);
            os.write(macroInfo.getBytes("UTF-8"));
        } catch (IOException e) {
            flag = false;
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                dw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Writes dataSetOtherInfo as the XML or text content file for those two types; other types
     * write nothing and return true.
     */
    private boolean saveContentFile() {
        String fileName = "";
        boolean flag = true;
        IDataWriter writer = null;
        OutputStream os = null;
        // xml
        if (DataSetType.TYPE_XML == dataSetType) {
            // Content files are named from source and set names with a "_xml.xml" or "_txt.txt"
            // suffix, the same names saveContentFromRequest uses.
            fileName = "/mis2/dataManager/xml/" + currentDataSourceName + "." + currentDataSetName
                    + "_xml.xml";
        } else if (DataSetType.TYPE_TXT == dataSetType) {
            fileName = "/mis2/dataManager/xml/" + currentDataSourceName + "." + currentDataSetName
                    + "_txt.txt";
        }
        try {
            writer = IOManagerUtils.getWriter();
            if (!"".equals(fileName)) {
                os = writer.getOutputStream(fileName);
                os.write(dataSetOtherInfo.getBytes("UTF-8"));
                os.flush();
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            writer.close();
        }
        return flag;
    }

    /**
     * 保存数据集实体文件
     * 
     * @param request
     * @return
     */
    private static boolean saveContentFromRequest(HttpServletRequest request) {
        // Writes the decoded fileContent parameter as the content file for "xml" or "txt" types;
        // the name check runs only when a file will be written, so other types return true.
        String fileName = "";
        String fileContent = "";
        String dataSetName = Base64Util.Base64Decode("dataSetName", request);
        String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
        String dataSetType = Base64Util.Base64Decode("dataSetType", request);
        boolean flag = true;
        IDataWriter writer = null;
        OutputStream os = null;
        // xml
        if ("xml".equals(dataSetType)) {
            // fileContent is decoded from the raw parameter value, unlike the named fields above
            // that go through the request form of Base64Decode.
            fileContent = Base64Util.Base64Decode(request.getParameter("fileContent"));
            fileName = "/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + "_xml.xml";
        } else if ("txt".equals(dataSetType)) {
            fileContent = Base64Util.Base64Decode(request.getParameter("fileContent"));
            fileName = "/mis2/dataManager/xml/" + dataSourceName + "." + dataSetName + "_txt.txt";
        }
        if (!"".equals(fileName) && (!isSimpleFileName(dataSourceName) || !isSimpleFileName(dataSetName))) {
            return false;
        }
        try {
            writer = IOManagerUtils.getWriter();
            if (!"".equals(fileName)) {
                os = writer.getOutputStream(fileName);
                os.write(fileContent.getBytes("UTF-8"));
                os.flush();
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            writer.close();
        }
        return flag;
    }

    /**
     * Compares columns of the stored data set with those of the new XML, skipping index 0: equal
     * counts with every old name present give 0, equal counts with any old name missing give 3,
     * more old columns give 1, more new give 2, and a missing old data set gives 3. For example,
     * old [x,a,b] and new [y,a,c] leave b unmatched, giving 3.
     */
    private static int compareDataSetFields(HttpServletRequest request, String dataSourceName,
            String dataSetName, String newContent) throws Exception {
        DataSet oldDs = getDataSet(dataSourceName, dataSetName, request, false, "-1", "-1");
        DataSet newDs = getDataSet(newContent, request, false);
        if (newDs == null) {
            throw new Exception("数据集比较失败,新数据集运算字段失败!");
        }
        if (oldDs != null) {
            int oldCount = oldDs.getColNames().length;
            int newCount = newDs.getColNames().length;
            if (oldCount == newCount) {
                List<String> columnsList = new ArrayList<String>();
                for (int i = 0; i < oldDs.getColNames().length; i++) {
                    if (i != 0) {
                        columnsList.add(oldDs.getColNames()[i]);
                    }
                }
                for (int i = 0; i < newDs.getColNames().length; i++) {
                    if (i != 0) {
                        String fieldName = newDs.getColNames()[i];
                        if (columnsList.contains(fieldName)) {
                            columnsList.remove(fieldName);
                        }
                    }
                }
                if (columnsList.size() != 0) {
                    return FIELDS_DIFFER;
                } else {
                    return 0;
                }
            } else if (oldCount > newCount) {
                return FEWER_NEW_FIELDS;
            } else {
                return MORE_NEW_FIELDS;
            }
        } else {
            return FIELDS_DIFFER;
        }
    }

    /**
     * 将dataSetXml保存到文件
     * 
     * @return
     */
    private boolean saveDataSetXmlFile() {
        // Writes dataSetXml to the stored file path built from the current source and set names.
        IDataWriter writer = null;
        OutputStream os = null;
        boolean flag = true;
        try {
            writer = IOManagerUtils.getWriter();
            String xmlFile = NGRPathUtils.getDataSetXMLFilePath() + currentDataSourceName + "."
                    + currentDataSetName + DataSetTools.XML_SUFFIX;
            os = writer.getOutputStream(xmlFile);
            os.write(dataSetXml.getBytes("UTF-8"));
            os.flush();
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                writer.close();
            }
        }
        return flag;
    }

    /**
     * Saves XML from the request: computes its columns, updates select types for "sql", compares
     * it with the existing file, rebuilds structures, writes the file, then updates privileges and
     * the manager record. The comparison must run before the write because it reads the old file,
     * and deleteFieldPrivileges runs after it so it sees the new columns.
     */
    private static boolean saveDataSetFromRequest(HttpServletRequest request, boolean remove, StringBuffer sb) {
        String dataSetName = Base64Util.Base64Decode("dataSetName", request);
        String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
        if (!isSimpleFileName(dataSourceName) || !isSimpleFileName(dataSetName)) {
            return false;
        }
        boolean hasFile = false;
        IDataWriter writer = null;
        OutputStream os = null;
        boolean flag = true;
        try {
            writer = IOManagerUtils.getWriter();
            String xmlFile = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + dataSetName
                    + DataSetTools.XML_SUFFIX;
            String newContent = Base64Util.Base64Decode("content", request);
            String dataSetType = Base64Util.Base64Decode("dataSetType", request);
            // Throws through getColInfoList when the new content cannot be computed, which the
            // catch turns into a false result.
            List<ColInfoBase> colBaseList = getColInfoList(request, newContent);
            if ("sql".equals(dataSetType)) {
                newContent = DataSetTools.updateFieldTypes(newContent, colBaseList);
            }
            hasFile = writer.fileExists(xmlFile);
            if (hasFile) {
                int result = DataSetTools.compareDataSetFields(request, dataSourceName, dataSetName,
                        newContent);
                sb.append(result);
            }
            newContent = DataSetTools.rebuildStructures(newContent, colBaseList);
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "数据集保存信息："
                    + newContent);
            os = writer.getOutputStream(xmlFile);
            os.write(newContent.getBytes("UTF-8"));
            os.flush();
            // The remove flag marks an edit: privileges for dropped fields are deleted and the
            // manager record modified; otherwise a new record is added.
            if (remove) {
                DataSetTools.deleteFieldPrivileges(request, dataSourceName, dataSetName);
                flag &= modifyDataSetInManager(request);
            } else {
                flag &= addDataSetToManager(request);
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                writer.close();
            }
        }
        return flag;
    }

    private static boolean addDataSetToManager(HttpServletRequest request) {
        String dataSetName = Base64Util.Base64Decode("dataSetName", request);
        String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
        String dataSetType = Base64Util.Base64Decode("dataSetType", request);
        // Registers the data set with its config path under the fixed data-set directory and the
        // decoded type.
        return DataSetManager.addDataSet(dataSetName, dataSourceName, "/mis2/dataManager/xml/"
                + dataSourceName + "." + dataSetName + DataSetTools.XML_SUFFIX, dataSetType);
    }

    private static boolean modifyDataSetInManager(HttpServletRequest request) {
        String dataSetName = Base64Util.Base64Decode("dataSetName", request);
        String dataSourceName = Base64Util.Base64Decode("dataSourceName", request);
        boolean flag = false;
        // Reads the current record first; if none exists, null is passed to modifyDataSet.
        MyDataSet mydataSet = queryDataSetRecord(dataSourceName, dataSetName);
        flag = DataSetManager.modifyDataSet(dataSourceName, mydataSet, dataSetName);
        return flag;
    }

    /**
     * Reads the first t_dataset row matching set and source name into a MyDataSet with type,
     * update time and config path; no row or an error gives null.
     */
    private static MyDataSet queryDataSetRecord(String dataSourceName, String dataSetName) {
        MyDataSet rlt = null;
        PreparedStatement pstmt = null;
        String sql = null;
        DBAccess dba = null;
        ResultSet rs = null;
        try {
            dba = new DBAccess();
            sql = "select * from t_dataset where dataset_name = ? and datasource_name=?";
            List<String> params = new ArrayList<String>();
            params.add(dataSetName);
            params.add(dataSourceName);
            rs = dba.executeQuery(sql, params);
            if (rs.next()) {
                String name = rs.getString("dataset_name");
                rlt = new MyDataSet(name);
                rlt.setType(rs.getString("type"));
                rlt.setUpdateTime(rs.getString("update_time"));
                rlt.setPath(rs.getString("dataset_config_file"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dba != null) {
                dba.close();
            }
        }
        return rlt;
    }

    /**
     * 数据集修改时，如果已有字段被删去，则要同时将其拥有的权限设置也删除。
     * 
     * @param dataSourceName
     * @param datasetName
     */
    private static void deleteFieldPrivileges(HttpServletRequest request, String dataSourceName,
            String datasetName) {
        // Deletes field privileges in the user, role and organization tables for fields no longer
        // in the data set's columns, skipping column 0. Columns [a,b] give "and field_name not
        // in(?,?)" with parameters source, set, a, b.
        List<String> columnsList = new ArrayList<String>();
        DBAccess dba = null;
        String[] tables = new String[] { "t_user_dataset_field_privilege",
                "t_role_dataset_field_privilege", "t_org_dataset_field_privilege" };
        String sqlExp = "";
        StringBuffer conditions = new StringBuffer();
        try {
            dba = new DBAccess();
            DataSet ds = getDataSet(dataSourceName, datasetName, request, false, "-1", "-1");
            for (int i = 0; i < ds.getColNames().length; i++) {
                if (i != 0) {
                    columnsList.add(ds.getColNames()[i]);
                }
            }
            conditions.append("and field_name not in(");
            for (int i = 0; i < columnsList.size(); i++) {
                if (i != columnsList.size() - 1) {
                    conditions.append("?,");
                } else {
                    conditions.append("?");
                }
            }
            // With no columns the condition becomes "not in('')", so every row for the data set
            // except field_name '' is deleted.
            if (columnsList.size() == 0) {
                conditions.append("'')");
            } else {
                conditions.append(")");
            }
            for (int i = 0; i < tables.length; i++) {
                sqlExp = "delete from " + tables[i] + " where datasource_name=? and dataset_name=? "
                        + conditions.toString();
                List<String> sqlparams = new ArrayList<String>();
                sqlparams.add(dataSourceName);
                sqlparams.add(datasetName);
                for (int k = 0; k < columnsList.size(); k++) {
                    sqlparams.add(columnsList.get(k));
                }
                dba.executeUpdate(sqlExp, sqlparams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dba != null) {
                dba.close();
            }
        }
    }

    /**
     * 将表示数据集配置文件的XML string解析为Element
     * 
     * @param xmlContent 数据集配置XML内容
     * @return
     */
    private static Element parseRootElement(String xmlContent) {
        // Parses XML text with external entities off and returns its root, or null on a parse
        // error.
        Element rlt = null;
        StringReader read = new StringReader(xmlContent);
        InputSource source = new InputSource(read);
        SAXBuilder sb = new SAXBuilder();
        // 不解析外部实体
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = null;
        try {
            doc = sb.build(source);
            rlt = doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Puts parameter elements into ctx: type 1 is deferred for dependency resolution, type 2 reads
     * the session attribute of the same name (or "" without a request), and any other type
     * converts the default value. paramType and type must be numeric text or parseByte throws.
     */
    public static void preparedParamsByParamElementList(List<Element> paramsList, Context ctx, HttpServletRequest request) throws Exception {
        List<String> paramNameList = new ArrayList<String>();
        List<Element> dynamticParamList = new ArrayList<Element>();
        for (int i = 0; i < paramsList.size(); i++) {
            Element param = paramsList.get(i);
            byte paramType = Byte.parseByte(param.getAttributeValue("paramType"));
            byte dataType = Byte.parseByte(param.getAttributeValue("type"));
            String paramName = param.getText();
            if (paramName.startsWith("@")) {
                paramName = paramName.substring(1, paramName.length()); // 去掉@号
            }
            String paramValue = param.getAttributeValue("defaultValue");
            if (paramType == (byte) 1) {
                // 动态参数
                dynamticParamList.add(param);
            } else if (paramType == (byte) 2) {
                // 条件参数
                if (request != null) {
                    ctx.setParamValue(paramName, request.getSession().getAttribute(paramName));
                } else {
                    ctx.setParamValue(paramName, "");
                }
                paramNameList.add(paramName);
            } else {
                // 静态参数
                try {
                    // An empty default is converted as null rather than as empty text.
                    if (!"".equals(paramValue)) {
                        ctx.setParamValue(paramName, Types.getProperData(dataType, paramValue));
                    } else {
                        ctx.setParamValue(paramName, Types.getProperData(dataType, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                paramNameList.add(paramName);
            }
        }
        // 如果有动态参数需要处理
        if (dynamticParamList.size() > 0) {
            preparedDynamicElementParams(ctx, paramNameList, dynamticParamList);
        }
    }

    /**
     * Same as the element variant for Param objects, except that a failure while resolving dynamic
     * parameters is printed instead of thrown.
     */
    public static void preparedParamsByParamList(List sqlParamList, Context ctx, HttpServletRequest request) {
        List<String> paramNameList = new ArrayList<String>();
        List<Param> dynamticParamList = new ArrayList<Param>();
        for (int i = 0; i < sqlParamList.size(); i++) {
            Param tempParam = (Param) sqlParamList.get(i);
            byte paramType = Byte.parseByte(tempParam.getParamType());
            byte dataType = Byte.parseByte(tempParam.getDataType());
            String paramName = tempParam.getParamName();
            String paramValue = tempParam.getValue();
            if (paramType == (byte) 1) {
                // 动态参数
                dynamticParamList.add(tempParam);
            } else if (paramType == (byte) 2) {
                // 条件参数
                if (request != null) {
                    ctx.setParamValue(paramName, request.getSession().getAttribute(paramName));
                } else {
                    ctx.setParamValue(paramName, "");
                }
                paramNameList.add(paramName);
            } else {
                // 静态参数
                try {
                    if (!"".equals(((Param) sqlParamList.get(i)).getValue())) {
                        ctx.setParamValue(paramName, Types.getProperData(dataType, paramValue));
                    } else {
                        ctx.setParamValue(paramName, Types.getProperData(dataType, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                paramNameList.add(paramName);
            }
        }
        try {
            // 如果有动态参数需要处理
            if (dynamticParamList.size() > 0) {
                preparedDynamicParams(ctx, paramNameList, dynamticParamList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void preparedDynamicElementParams(Context ctx, List<String> paramNameList,
            List<Element> dynamticParamList) throws Exception {
        List<Element> dynamticParamListNew = new ArrayList<Element>();
        for (int i = 0; i < dynamticParamList.size(); i++) {
            Element param = dynamticParamList.get(i);
            String paramName = param.getText();
            if (paramName.startsWith("@")) {
                paramName = paramName.substring(1, paramName.length()); // 去掉@号
            }
            String defaultValue = param.getAttributeValue("defaultValue");
            List<String> useParamList = extractParamNames(defaultValue);
            if (!hasUnresolvedParam(useParamList, paramNameList)) {
                Expression exp = new Expression(ctx, defaultValue);
                Object result1 = null;
                result1 = Variant2.getValue(exp.calculate(ctx, false), false, false);
                ctx.setParamValue(paramName, result1);
                // Adding the name immediately lets later entries in the same pass depend on it.
                paramNameList.add(paramName);
            } else {
                dynamticParamListNew.add(param);
            }
        }
        if (dynamticParamListNew.size() == dynamticParamList.size()) {
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "动态参数值存在错误，请检查!");
            throw new Exception("动态参数值存在错误，请检查!");
        } else if (dynamticParamListNew.size() > 0) {
            preparedDynamicElementParams(ctx, paramNameList, dynamticParamListNew);
        }
    }

    /**
     * Same resolution as the element variant; an expression that fails to calculate is logged and
     * its parameter is still set from a null result and counted as resolved.
     */
    private static void preparedDynamicParams(Context ctx, List<String> paramNameList,
            List<Param> dynamticParamList) throws Exception {
        List<Param> dynamticParamListNew = new ArrayList<Param>();
        for (int i = 0; i < dynamticParamList.size(); i++) {
            Param tempParam = dynamticParamList.get(i);
            String paramName = tempParam.getParamName();
            String paramValue = tempParam.getValue();
            List<String> useParamList = extractParamNames(paramValue);
            if (!hasUnresolvedParam(useParamList, paramNameList)) {
                Expression param = new Expression(ctx, paramValue);
                Object result1 = null;
                Object tempObj = null;
                try {
                    tempObj = param.calculate(ctx, false);
                } catch (Exception e) {
                    GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "动态参数值运算错误，请检查!");
                }
                result1 = Variant2.getValue(tempObj, false, false);
                ctx.setParamValue(paramName, result1);
                paramNameList.add(paramName);
            } else {
                dynamticParamListNew.add(tempParam);
            }
        }
        if (dynamticParamListNew.size() == dynamticParamList.size()) {
            GEZLoggerManager.log(LOG_MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, "动态参数值存在错误，请检查!");
            throw new Exception("动态参数值存在错误，请检查!");
        } else if (dynamticParamListNew.size() > 0) {
            preparedDynamicParams(ctx, paramNameList, dynamticParamListNew);
        }
    }

    /**
     * True when any referenced name is missing from the known names; an empty reference list gives
     * false.
     */
    private static boolean hasUnresolvedParam(List<String> useParamList, List<String> paramNameList) {
        boolean rlt = false;
        for (String useParamName : useParamList) {
            if (!paramNameList.contains(useParamName)) {
                rlt = true;
                break;
            }
        }
        return rlt;
    }

    private static List<String> extractParamNames(String paramValue) {
        List<String> rlt = new ArrayList<String>();
        String[] macroArray = paramValue.split("@");
        for (int j = 1; j < macroArray.length; j++) {
            String tempValue = macroArray[j];
            String regEx = "^[\\w|\\u4e00-\\u9fa5]+"; // 正则表达式
            Pattern pattern = Pattern.compile(regEx); // 编译正则表达式
            Matcher matcher = pattern.matcher(tempValue); // 指定要匹配的字符串
            boolean rs = matcher.find(); // 查找字符串中是否有匹配正则表达式的字符/字符串
            if (rs) {
                String paramName = matcher.group(); // 匹配的字符值
                rlt.add(paramName);
            }
        }
        return rlt;
    }

    /**
     * 按参数类型设置参数值
     * 
     * @param ctx
     * @param dataType
     * @param paramType
     * @param newParamName
     * @param paramValue
     * @throws Exception
     */
    private static void applyParamValue(HttpServletRequest request, Context ctx, String dataType,
            String paramType, String newParamName, String paramValue) throws Exception {
        // Type 0 converts the value to its data type, type 2 reads the session attribute or
        // converts null without a request, and every other type stores the evaluated expression
        // text.
        if (Byte.parseByte(paramType) == (byte) 0) {
            // 静态参数
            ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
        } else if (Byte.parseByte(paramType) == (byte) 2) {
            // 条件参数
            if (request != null) {
                ctx.setParamValue(newParamName, request.getSession().getAttribute(newParamName));
            } else {
                ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), null));
            }
        } else {
            // 动态参数
            paramValue = DataSetTools.getCalcExpValueForParamAndMacro(ctx, paramValue);
            ctx.setParamValue(newParamName, paramValue);
        }
    }

    /**
     * 计算表达式的值，进行值的转换
     * 
     * @param ctx
     * @param srcValue
     * @return
     */
    public static String getCalcExpValueForParamAndMacro(Context ctx, String srcValue) {
        // Evaluates the expression in ctx and returns the result's text; if calculation throws or
        // yields null, the source text is returned, so a plain value like "abc" passes through.
        String rlt = "";
        Expression expression = new Expression(ctx, srcValue);
        Object result = null;
        try {
            result = Variant2.getValue(expression.calculate(ctx, false), false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            rlt = result.toString();
        } else {
            // 表达式没有计算成功（也许没有值），返回它的内容字符串
            rlt = srcValue;
        }
        return rlt;
    }

    public String getName() {
        return currentDataSetName;
    }

    public void setName(String name) {
        this.currentDataSetName = name;
    }

    public String getAlias() {
        return dataSetAlias;
    }

    public void setAlias(String alias) {
        this.dataSetAlias = alias;
    }

    public String getRoleType() {
        return dataSetRoleType;
    }

    public void setRoleType(String roleType) {
        this.dataSetRoleType = roleType;
    }

    /**
     * Only the field changes; calcDataSet still chooses by the class of currentDataSetConfig.
     */
    public byte getType() {
        return dataSetType;
    }

    public void setType(byte type) {
        this.dataSetType = type;
    }

    public String getSql() {
        return dataSetSql;
    }

    /**
     * Setters change fields only; saveDataSetXmlFile writes dataSetXml as held, so a new SQL or
     * row bound reaches disk only through that XML.
     */
    public void setSql(String sql) {
        this.dataSetSql = sql;
    }

    public String getDataSourceName() {
        return currentDataSourceName;
    }

    /**
     * The source and set names do decide every file path saveDS writes to.
     */
    public void setDataSourceName(String dataSourceName) {
        this.currentDataSourceName = dataSourceName;
    }

    public String getCustomClassName() {
        return customFactoryClassName;
    }

    public void setCustomClassName(String customClassName) {
        this.customFactoryClassName = customClassName;
    }

    public String getFileName() {
        return dataSetFileName;
    }

    public void setFileName(String fileName) {
        this.dataSetFileName = fileName;
    }

    public String getDataSetListenerFactoryName() {
        return dataSetListenerClassName;
    }

    public void setDataSetListenerFactoryName(String dataSetListenerFactoryName) {
        this.dataSetListenerClassName = dataSetListenerFactoryName;
    }

    /**
     * Replaces the config that calcDataSet uses, independent of dataSetXml and dataSetType.
     */
    public void setDataSetConfig(DataSetConfig dataSetConfig) {
        this.currentDataSetConfig = dataSetConfig;
    }
    
    /** 数据集记录的开始行 */
    public String getBeginRow() {
        return dataSetBeginRow;
    }
    
    public void setBeginRow(String beginRow) {
    	this.dataSetBeginRow = beginRow;
    }
    
    /** 数据集记录的结束行 */
    public String getEndRow() {
        return dataSetEndRow;
    }
    
    public void setEndRow(String endRow) {
    	this.dataSetEndRow = endRow;
    }


    /**
     * Returns the live list, so changes made by the caller show in this instance.
     */
    public List<Param> getParamsList() {
        return dataSetParams;
    }

    public void setParamsList(List<Param> paramsList) {
        this.dataSetParams = paramsList;
    }

    public List<Macro> getMacrosList() {
        return dataSetMacros;
    }

    public void setMacrosList(List<Macro> macrosList) {
        this.dataSetMacros = macrosList;
    }

    public List<String> getColNames() {
        return dataSetColNames;
    }

    public void setColNames(List<String> colNames) {
        this.dataSetColNames = colNames;
    }

    public List<String> getColTitles() {
        return dataSetColTitles;
    }

    public void setColTitles(List<String> colTitles) {
        this.dataSetColTitles = colTitles;
    }

    public List<String> getColTypes() {
        return dataSetColTypes;
    }

    public void setColTypes(List<String> colTypes) {
        this.dataSetColTypes = colTypes;
    }

    public List<String> getValues() {
        return dataSetValues;
    }

    public void setValues(List<String> values) {
        this.dataSetValues = values;
    }

    /**
     * 返回该数据集XML内容的信息
     */
    public String getDataSetXMLInfo() {
        return dataSetXml;
    }

    public void setDataSetXMLInfo(String dataSetXMLInfo) {
        this.dataSetXml = dataSetXMLInfo;
    }

    /**
     * 返回数据集的附加信息（文本/XML数据集内容或宏、通用查询配置）
     * @return
     */
    public String getOtherInfo() {
        return dataSetOtherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.dataSetOtherInfo = otherInfo;
    }
}
