/*
 * Builds a report Context for a data set described by a JDOM document, with the root's type
 * attribute choosing the path. The sql, proc and custom types get only request-derived parameters.
 * complex_sql also binds the named data source from the initial context and then sets macros. Any
 * other or missing type gets an empty Context. DataSetTools evaluates the parameters and macros.
 */
package com.ixrotor.ngr.data.managers;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

public class DataSetConfigContextManager{

	public static Context getContext(Document doc, HttpServletRequest request) throws Exception{
		Element root = doc.getRootElement();
		String type = root.getAttributeValue("type");
		Context ctx = null;
		if("sql".equals(type)){
			ctx = createContext(root, request);
		}
		else if("complex_sql".equals(type))
		{
			ctx = createComplexSqlContext(root, request);
		}
		else if("proc".equals(type))
		{
			ctx = createContext(root, request);
		}
		else if("custom".equals(type))
		{
			ctx = createContext(root, request);
		}
		else
		{
			ctx = new Context();
		}
		
		return ctx;
	}
	
	private static Context createContext(Element root, HttpServletRequest request) throws Exception{
		Context ctx = new Context();
		setParameters(root, request, ctx);
		return ctx;
	}
	
	/**
	 * Order matters: data source, then parameters, then macros, so expression macros are evaluated
	 * against a context that already holds the data source and request parameters.
	 */
	private static Context createComplexSqlContext(Element root, HttpServletRequest request) throws Exception{
		Context ctx = new Context();
		String dsName = root.getAttributeValue("datasource");
		setDataSource(dsName, ctx);
		setParameters(root, request, ctx);
		setMacros(root, ctx);
		return ctx;
	}
	
	/**
	 * Copies the named source's config and connection factory from Context.getInitCtx() into ctx
	 * under the same name and marks it as the context's default data source name.
	 */
	private static void setDataSource(String dsName, Context ctx){
		ctx.setDataSourceConfig(dsName, Context.getInitCtx().getDataSourceConfig(dsName));
		ctx.setConnectionFactory(dsName, Context.getInitCtx().getConnectionFactory(dsName));
		ctx.setDefDataSourceName(dsName);
	}
	
	private static DataSourceConfig toDataSourceConfig(DataSource dataSource){
		DataSourceConfig dscc = new DataSourceConfig();
		dscc.setDBType(dataSource.getDBType());
		dscc.setClientCharset(dataSource.getClientCharset());
		dscc.setDBCharset(dataSource.getDBCharset());
		dscc.setNeedTranContent(dataSource.getNeedTranContent());
		dscc.setNeedTranSentence(dataSource.getNeedTranSentence());
		return dscc;
	}
	
	private static void setMacros(Element root, Context ctx){
		Element macros = root.getChild("macros");
		if(macros != null){
			List<Element> macroList = macros.getChildren("macro");
            for (int k = 0; macroList != null && k<macroList.size(); k++) {
            	Element macro = macroList.get(k);
                String macroName = macro.getText();
                String macroType = macro.getAttributeValue("macroType");
                String macroValue = macro.getAttributeValue("defaultValue");
                // macroType 1 marks defaultValue as an expression evaluated against ctx, so
                // parameters and earlier macros are visible to it. Other types store defaultValue
                // as is. The macro name is the element's text.
                if (macroType.equals("1")) {
                    macroValue = DataSetTools.getCalcExpValueForParamAndMacro(ctx, macroValue);
                }
                ctx.setMacroValue(macroName, macroValue);
            }
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void setParameters(Element root, HttpServletRequest request, Context ctx) throws Exception{
        // Only parameter elements under a parameters child are processed. Without that child, ctx
        // gets no parameters.
        if (root.getChild("parameters") != null){
            Element params = root.getChild("parameters");
            List<Element> paramsList = params.getChildren("parameter");
            DataSetTools.preparedParamsByParamElementList(paramsList, ctx, request);
        }
	}
}
