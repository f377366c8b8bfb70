// Stand-in for the outside reporting engine/platform: data type codes of the project's table
// (0 default, 1 integer, 2 long, 3 short, 4 big integer, 5 float, 6 double, 7 decimal, 8 date,
// 9 time, 10 timestamp, 11 string, 12 boolean, 51..61 arrays of 1..11).
package com.runqian.report4.usermodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Types {

	/** The code of a java.sql.Types value. */
	public static byte getTypeBySQLType(int sqlType) {
		switch (sqlType) {
		case java.sql.Types.INTEGER:
			return 1;
		case java.sql.Types.BIGINT:
			return 2;
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
			return 3;
		case java.sql.Types.REAL:
			return 5;
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return 6;
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			return 7;
		case java.sql.Types.DATE:
			return 8;
		case java.sql.Types.TIME:
		case java.sql.Types.TIME_WITH_TIMEZONE:
			return 9;
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return 10;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
		case java.sql.Types.CLOB:
		case java.sql.Types.NCLOB:
			return 11;
		case java.sql.Types.BIT:
		case java.sql.Types.BOOLEAN:
			return 12;
		default:
			return 0;
		}
	}

	/**
	 * The text as a value of the type code; null stays null, and so does blank text for the
	 * non-string types. Array codes take comma separated text and give an Object[].
	 */
	public static Object getProperData(byte type, String text) {
		if (text == null) {
			return null;
		}
		if (type > 50 && type < 62) {
			String[] parts = text.split(",");
			Object[] values = new Object[parts.length];
			for (int i = 0; i < parts.length; i++) {
				values[i] = getProperData((byte) (type - 50), parts[i]);
			}
			return values;
		}
		String t = text.trim();
		if (type != 0 && type != 11 && "".equals(t)) {
			return null;
		}
		switch (type) {
		case 1:
			return Integer.valueOf(t);
		case 2:
			return Long.valueOf(t);
		case 3:
			return Short.valueOf(t);
		case 4:
			return new BigInteger(t);
		case 5:
			return Float.valueOf(t);
		case 6:
			return Double.valueOf(t);
		case 7:
			return new BigDecimal(t);
		case 8:
			return Date.valueOf(t.length() > 10 ? t.substring(0, 10) : t);
		case 9:
			return Time.valueOf(t);
		case 10:
			return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
		case 12:
			return Boolean.valueOf(t);
		default:
			return text;
		}
	}
}
