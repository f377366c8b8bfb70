/*
 * Converts between an SQL data set and its XML. read parses the XML with JDOM into the fields and
 * the table, parameter and macro objects, and toXMLString builds a fresh element tree from those
 * objects and prints it. The condition element is copied whole, so its content survives a round
 * trip unparsed. Both from methods feed read and return this for chaining.
 */
package com.ixrotor.flexdesigner.vo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An SQL ("sql" type) data set, read from and written to its XML:
 * <pre>
 * &lt;dataset type="sql" name=".." datasource=".." useSchema=".." schemaName=".."&gt;
 *   &lt;table name=".."&gt;&lt;select field alias width dataType/&gt;&lt;compute exp alias width/&gt;&lt;order field mode/&gt;&lt;/table&gt;
 *   &lt;condition&gt;..&lt;/condition&gt;
 *   &lt;parameters&gt;&lt;parameter type desc defaultValue paramType ..&gt;@name&lt;/parameter&gt;&lt;/parameters&gt;
 *   &lt;macros&gt;&lt;macro macroType desc defaultValue&gt;name&lt;/macro&gt;&lt;/macros&gt;
 * &lt;/dataset&gt;
 * </pre>
 * Only what the table, field, compute, order, parameter and macro classes hold is kept; the
 * condition is kept as it is.
 */
public class SQLDataSet {
	private String name;
	private String dataSource;
	private String useSchema;
	private String schemaName;
	/**
	 * read appends to this list and to the parameter and macro lists without clearing them, so
	 * each object should be read only once.
	 */
	private List<SQLDataSetTable> tables = new ArrayList<SQLDataSetTable>();
	/**
	 * A detached copy of the parsed condition element, or null when the XML has none.
	 */
	private Element condition;
	private List<Param> params = new ArrayList<Param>();
	private List<Macro> macros = new ArrayList<Macro>();

	/**
	 * Reads the data set XML (UTF-8) into this object and closes the stream. A null stream or an
	 * unreadable XML leaves this object empty.
	 */
	public SQLDataSet fromXMLString(InputStream is) throws IOException {
		// A null stream returns this unchanged, and nothing is closed.
		if (is == null) {
			return this;
		}
		try {
			// Parse errors are caught inside read, so an IOException here can come only from
			// setting up the reader or from close.
			read(new InputStreamReader(is, "UTF-8"));
		} finally {
			// The stream is closed even when parsing fails.
			is.close();
		}
		return this;
	}

	/**
	 * Reads the data set XML text into this object. An empty or unreadable text leaves this object
	 * empty.
	 */
	public SQLDataSet fromXMLStringPrivate(String xml) {
		// Null and "" are skipped, so the object keeps its current state.
		if (xml != null && !"".equals(xml)) {
			read(new StringReader(xml));
		}
		return this;
	}

	/**
	 * The XML of sds, one element a line. indent is put before nested elements once per level.
	 */
	public String toXMLString(SQLDataSet sds, String indent) {
		// Writes the fields of sds, not of this object; e.g. ds.toXMLString(ds, "  ") prints ds
		// with a two-space indent.
		Element root = new Element("dataset");
		root.setAttribute("type", "sql");
		// Root attributes whose value is null are left out rather than written empty.
		setAttribute(root, "name", sds.name);
		setAttribute(root, "datasource", sds.dataSource);
		setAttribute(root, "useSchema", sds.useSchema);
		setAttribute(root, "schemaName", sds.schemaName);
		for (SQLDataSetTable table : sds.tables) {
			Element tableElement = new Element("table");
			tableElement.setAttribute("name", table.getName());
			for (SQLDataSetField field : table.getFields()) {
				Element select = new Element("select");
				select.setAttribute("field", field.getName());
				select.setAttribute("alias", field.getAlias());
				select.setAttribute("width", field.getWidth());
				select.setAttribute("dataType", field.getDataType());
				tableElement.addContent(select);
			}
			for (SQLDataSetCompute compute : table.getComputes()) {
				Element computeElement = new Element("compute");
				computeElement.setAttribute("exp", compute.getExp());
				computeElement.setAttribute("alias", compute.getAlias());
				computeElement.setAttribute("width", compute.getWidth());
				tableElement.addContent(computeElement);
			}
			for (SQLDataSetOrder order : table.getOrders()) {
				Element orderElement = new Element("order");
				orderElement.setAttribute("field", order.getField());
				orderElement.setAttribute("mode", order.getMode());
				tableElement.addContent(orderElement);
			}
			root.addContent(tableElement);
		}
		if (sds.condition != null) {
			// A JDOM element can have only one parent, so a clone is added and the stored
			// condition stays detached for later writes.
			root.addContent((Element) sds.condition.clone());
		}
		// The parameters and macros elements are always written, and they are empty when their
		// lists are empty.
		Element parameters = new Element("parameters");
		for (Param param : sds.params) {
			Element parameter = new Element("parameter");
			// The name is stored without "@", so it is added back; e.g. the name region is written
			// as @region.
			parameter.setText("@" + param.getParamName());
			setAttribute(parameter, "type", param.getDataType());
			setAttribute(parameter, "desc", param.getDescription());
			setAttribute(parameter, "defaultValue", param.getValue());
			setAttribute(parameter, "paramType", param.getParamType());
			setAttribute(parameter, "paramExp", param.getParamExp());
			setAttribute(parameter, "paramMode", param.getParamMode());
			setAttribute(parameter, "outPutName", param.getOutPutName());
			setAttribute(parameter, "editStyle", param.getEditStyleStr());
			// Both flags are always written as "true" or "false", so their read defaults never
			// apply to this output.
			parameter.setAttribute("showInCommonQuery", String.valueOf(param.isShowInCommonQuery()));
			parameter.setAttribute("isDsParam", String.valueOf(param.isDsParam()));
			parameters.addContent(parameter);
		}
		root.addContent(parameters);
		Element macroList = new Element("macros");
		for (Macro macro : sds.macros) {
			Element macroElement = new Element("macro");
			macroElement.setText(macro.getMacroName());
			setAttribute(macroElement, "macroType", macro.getType());
			setAttribute(macroElement, "desc", macro.getDescription());
			setAttribute(macroElement, "defaultValue", macro.getValue());
			macroList.addContent(macroElement);
		}
		root.addContent(macroList);
		// The pretty format puts one element on each line and repeats indent once for each nesting
		// level.
		return new XMLOutputter(Format.getPrettyFormat().setIndent(indent)).outputString(new Document(root));
	}

	/**
	 * Parses with JDOM and fills this object. On a parse or read error it prints the trace and
	 * returns before any field is set.
	 */
	private void read(Reader reader) {
		Element root;
		try {
			// The argument false turns DTD validation off.
			SAXBuilder builder = new SAXBuilder(false);
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			root = builder.build(reader).getRootElement();
		} catch (JDOMException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// These root attributes may be null, unlike the child attributes read through attribute().
		name = root.getAttributeValue("name");
		dataSource = root.getAttributeValue("datasource");
		useSchema = root.getAttributeValue("useSchema");
		schemaName = root.getAttributeValue("schemaName");
		for (Object o : root.getChildren("table")) {
			Element tableElement = (Element) o;
			SQLDataSetTable table = new SQLDataSetTable();
			table.setName(attribute(tableElement, "name"));
			for (Object s : tableElement.getChildren("select")) {
				Element select = (Element) s;
				SQLDataSetField field = new SQLDataSetField();
				field.setName(attribute(select, "field"));
				field.setAlias(attribute(select, "alias"));
				field.setWidth(attribute(select, "width"));
				field.setDataType(attribute(select, "dataType"));
				table.getFields().add(field);
			}
			for (Object c : tableElement.getChildren("compute")) {
				Element computeElement = (Element) c;
				SQLDataSetCompute compute = new SQLDataSetCompute();
				compute.setExp(attribute(computeElement, "exp"));
				compute.setAlias(attribute(computeElement, "alias"));
				compute.setWidth(attribute(computeElement, "width"));
				table.getComputes().add(compute);
			}
			for (Object r : tableElement.getChildren("order")) {
				Element orderElement = (Element) r;
				SQLDataSetOrder order = new SQLDataSetOrder();
				order.setField(attribute(orderElement, "field"));
				order.setMode(attribute(orderElement, "mode"));
				table.getOrders().add(order);
			}
			tables.add(table);
		}
		if (root.getChild("condition") != null) {
			// Cloned so the stored element has no parent and can be added to a new tree in
			// toXMLString.
			condition = (Element) root.getChild("condition").clone();
		}
		Element parameters = root.getChild("parameters");
		if (parameters != null) {
			for (Object o : parameters.getChildren("parameter")) {
				Element parameter = (Element) o;
				Param param = new Param();
				String paramName = parameter.getText();
				// A leading "@" is removed; e.g. the text @region gives region, and text without
				// "@" is kept as it is.
				if (paramName.startsWith("@")) {
					paramName = paramName.substring(1);
				}
				param.setParamName(paramName);
				param.setDataType(parameter.getAttributeValue("type"));
				param.setDescription(parameter.getAttributeValue("desc"));
				param.setValue(parameter.getAttributeValue("defaultValue"));
				param.setParamType(parameter.getAttributeValue("paramType"));
				param.setParamExp(parameter.getAttributeValue("paramExp"));
				param.setParamMode(parameter.getAttributeValue("paramMode"));
				param.setOutPutName(parameter.getAttributeValue("outPutName"));
				param.setEditStyleStr(parameter.getAttributeValue("editStyle"));
				// When the attribute is absent, showInCommonQuery becomes false and isDsParam
				// below becomes true.
				param.setShowInCommonQuery("true".equals(parameter.getAttributeValue("showInCommonQuery")));
				param.setDsParam(!"false".equals(parameter.getAttributeValue("isDsParam")));
				params.add(param);
			}
		}
		Element macroList = root.getChild("macros");
		if (macroList != null) {
			for (Object o : macroList.getChildren("macro")) {
				Element macroElement = (Element) o;
				Macro macro = new Macro();
				// The element text is the macro name, kept unchanged, while the other values come
				// from attributes that may be null.
				macro.setMacroName(macroElement.getText());
				macro.setType(macroElement.getAttributeValue("macroType"));
				macro.setDescription(macroElement.getAttributeValue("desc"));
				macro.setValue(macroElement.getAttributeValue("defaultValue"));
				macros.add(macro);
			}
		}
	}

	/**
	 * Missing attributes become "", so these values are never null.
	 */
	private static String attribute(Element element, String name) {
		String value = element.getAttributeValue(name);
		return value == null ? "" : value;
	}

	/**
	 * Null values are skipped, so an attribute absent on read stays absent on write.
	 */
	private static void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
}
