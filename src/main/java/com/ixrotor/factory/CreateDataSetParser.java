/*
 * Returns a new parser for each call, chosen by an exact, case-sensitive match against eight data
 * set type strings. Any other value, null included, falls back to ExtendDataSetParser, so the
 * result is never null.
 */
package com.ixrotor.factory;

import com.ixrotor.impl.parser.BuiltInDataSetParser;
import com.ixrotor.impl.parser.ComplexDataSetParser;
import com.ixrotor.impl.parser.CustomDataSetParser;
import com.ixrotor.impl.parser.ExcelDataSetParser;
import com.ixrotor.impl.parser.ExtendDataSetParser;
import com.ixrotor.impl.parser.NormalSQLDataSetParser;
import com.ixrotor.impl.parser.ProcDataSetParser;
import com.ixrotor.impl.parser.TXTDataSetParser;
import com.ixrotor.impl.parser.XMLDataSetParser;
import com.ixrotor.interfaces.IDataSetParser;

public class CreateDataSetParser {

	public static IDataSetParser create(String dataSetType){

		// "sql" and "complex_sql" are distinct types served by different parsers.
		if("complex_sql".equals(dataSetType))
			return new ComplexDataSetParser();
		 else if("sql".equals(dataSetType))
			return new NormalSQLDataSetParser();
		 else if("proc".equals(dataSetType))
		 	return new ProcDataSetParser();
		 else if("txt".equals(dataSetType))
		 	return new TXTDataSetParser();
		 else if("xml".equals(dataSetType))
		 	return new XMLDataSetParser();
		 else if("builtIn".equals(dataSetType))
		 	return new BuiltInDataSetParser();
		 else if("custom".equals(dataSetType))
			 return new CustomDataSetParser();
		 else if("excel".equals(dataSetType))
			 return new ExcelDataSetParser();
		 else
			return new ExtendDataSetParser();
	}
}
