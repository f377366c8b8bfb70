/*
 * Maps data set kinds between byte codes 1 to 9 and their string names. The two methods are
 * inverses for the eight named kinds. Both send any other input to the extend kind, so every
 * result is one of the nine constants.
 */
package com.ixrotor.ngr.data;

/**
 * 数据集类型常量
 */
public abstract class DataSetType {

    /** 内置函数数据集 **/
    public static final byte TYPE_BUILTIN = 1;
    /** JAVA函数数据集 **/
    public static final byte TYPE_CUSTOM = 2;
    /** 普通SQL数据集 **/
    public static final byte TYPE_SQL = 3;
    /** 复杂SQL数据集 **/
    public static final byte TYPE_CSQL = 4;
    /** 存储过程数据集 **/
    public static final byte TYPE_PROC = 5;
    /** 数据源文本数据集 **/
    public static final byte TYPE_TXT = 6;
    /** 数据源XML数据集 **/
    public static final byte TYPE_XML = 7;
    /** Excel数据集 **/
    public static final byte TYPE_EXCEL = 8;
    /** 扩展数据集，其他未识别的类型均归为此类 */
    public static final byte TYPE_EXTEND = 9;
    /** 数据集类型字符串描述 **/
    public static final String TYPE_STRING_SQL = "sql";
    /**
     * Names are matched case-sensitively with equals, so "SQL" or "Sql" is not the sql type.
     */
    public static final String TYPE_STRING_CSQL = "complex_sql";
    public static final String TYPE_STRING_PROC = "proc";
    public static final String TYPE_STRING_XML = "xml";
    public static final String TYPE_STRING_TXT = "txt";
    public static final String TYPE_STRING_BUILTIN = "builtIn";
    public static final String TYPE_STRING_CUSTOM = "custom";
    public static final String TYPE_STRING_EXCEL = "excel";
    public static final String TYPE_STRING_EXTEND = "extend";

    /**
     * 根据数据集的类型描述得到其常量表示的byte类型
     * 
     * @param typeStr
     * @return byte
     */
    public static byte getByteByString(String typeStr) {
        // The initial 0 is always overwritten. A null or unknown string reaches the last else and
        // gives TYPE_EXTEND (9). For example, "csv" gives 9 and "complex_sql" gives 4.
        byte rlt = 0;
        if (DataSetType.TYPE_STRING_BUILTIN.equals(typeStr)) {
            rlt = TYPE_BUILTIN;
        } else if (DataSetType.TYPE_STRING_CUSTOM.equals(typeStr)) {
            rlt = TYPE_CUSTOM;
        } else if (DataSetType.TYPE_STRING_SQL.equals(typeStr)) {
            rlt = TYPE_SQL;
        } else if (DataSetType.TYPE_STRING_CSQL.equals(typeStr)) {
            rlt = TYPE_CSQL;
        } else if (DataSetType.TYPE_STRING_PROC.equals(typeStr)) {
            rlt = TYPE_PROC;
        } else if (DataSetType.TYPE_STRING_TXT.equals(typeStr)) {
            rlt = TYPE_TXT;
        } else if (DataSetType.TYPE_STRING_XML.equals(typeStr)) {
            rlt = TYPE_XML;
        }
        else if (DataSetType.TYPE_STRING_EXCEL.equals(typeStr)) {
            rlt = TYPE_EXCEL;
        }else {
        	rlt = TYPE_EXTEND;
        }
        return rlt;
    }

    /**
     * 根据数据集的常量表示的byte类型得到其类型描述
     * 
     * @param type
     * @return String
     */
    public static String getBStringByByte(byte type) {
        // Any byte outside 1 to 8, such as 0, gives "extend". So
        // getBStringByByte(getByteByString("builtIn")) returns "builtIn", while "foo" comes back
        // as "extend".
        String rlt = "";
        if (TYPE_BUILTIN == type) {
            rlt = DataSetType.TYPE_STRING_BUILTIN;
        } else if (TYPE_CUSTOM == type) {
            rlt = DataSetType.TYPE_STRING_CUSTOM;
        } else if (TYPE_SQL == type) {
            rlt = DataSetType.TYPE_STRING_SQL;
        } else if (TYPE_CSQL == type) {
            rlt = DataSetType.TYPE_STRING_CSQL;
        } else if (TYPE_PROC == type) {
            rlt = DataSetType.TYPE_STRING_PROC;
        } else if (TYPE_TXT == type) {
            rlt = DataSetType.TYPE_STRING_TXT;
        } else if (TYPE_XML == type) {
            rlt = DataSetType.TYPE_STRING_XML;
        }
        else if (TYPE_EXCEL == type) {
            rlt = DataSetType.TYPE_STRING_EXCEL;
        } else {
            rlt = DataSetType.TYPE_STRING_EXTEND;
        }
        return rlt;
    }

}
