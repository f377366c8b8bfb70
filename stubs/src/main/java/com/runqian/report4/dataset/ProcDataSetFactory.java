// Stand-in for the outside reporting engine/platform: calls the stored procedure of a
// ProcDataSetConfig (its SQL text, e.g. {call p(?,?)}) over JDBC and gives the rows of the
// result set it returns, if any. Parameters of mode 1 are output parameters; the others take
// their value as SQLDataSetFactory does. Connection and ${macro} as in SQLDataSetFactory.
package com.runqian.report4.dataset;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;

public class ProcDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		ProcDataSetConfig c = (ProcDataSetConfig) config;
		Connection con = null;
		boolean own = false;
		CallableStatement cs = null;
		try {
			String dsName = SQLDataSetFactory.dataSourceName(ctx, c);
			con = ctx.getConnection(dsName);
			if (con == null) {
				con = SQLDataSetFactory.connect(ctx, dsName);
				own = true;
			}
			cs = con.prepareCall(SQLDataSetFactory.replaceMacros(ctx, c.getSQL()));
			for (int i = 0; i < c.getParamCount(); i++) {
				if (c.getParamMode(i) == 1) {
					cs.registerOutParameter(i + 1, sqlType(c.getParamType(i)));
				} else {
					cs.setObject(i + 1, SQLDataSetFactory.paramValue(ctx, c.getParamExp(i), c.getParamType(i)));
				}
			}
			ResultSet rs = cs.execute() ? cs.getResultSet() : null;
			if (rs == null) {
				return new DataSet(c.getName());
			}
			DataSet ds = SQLDataSetFactory.columns(c.getName(), rs.getMetaData());
			if (retrieve) {
				SQLDataSetFactory.fill(ds, rs, 0, -1);
			}
			return ds;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			SQLDataSetFactory.close(cs, own ? con : null);
		}
	}

	/** The java.sql.Types value of a data type code. */
	private static int sqlType(byte type) {
		switch (type) {
		case 1:
			return java.sql.Types.INTEGER;
		case 2:
		case 4:
			return java.sql.Types.BIGINT;
		case 3:
			return java.sql.Types.SMALLINT;
		case 5:
			return java.sql.Types.REAL;
		case 6:
			return java.sql.Types.DOUBLE;
		case 7:
			return java.sql.Types.DECIMAL;
		case 8:
			return java.sql.Types.DATE;
		case 9:
			return java.sql.Types.TIME;
		case 10:
			return java.sql.Types.TIMESTAMP;
		case 12:
			return java.sql.Types.BOOLEAN;
		default:
			return java.sql.Types.VARCHAR;
		}
	}
}
