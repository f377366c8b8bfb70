/*
 * Hands out increasing numeric primary-key values, one counter per table and field, kept in T_Seq
 * rows keyed by table name, a dot and field name. getPKValue resolves both names from the
 * registry, creates the counter row at zero on first use, then advances it inside one DBAccess
 * transaction and returns the new value as text.
 */
package com.ixrotor.eds.utils;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.eds.interfaces.IPKGenerator;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * @description 串号主键生成器
 */
public class SerialGenerator implements IPKGenerator{

	/**
	 * 生成主键的值，是线程同步的
	 * 1、查出表名和字段名
	 * 2、在Seq表中找到该tablefield对应的数据集合，如果没有需要手动新增对应行
	 * 3、针对数据集增加相应的串号
	 */
	public synchronized String[] getPKValue(int tableId, int fieldId,HttpServletRequest request) {
		DBAccess dba = null;
		String tableName = null;
		String fieldName=null;
		String tableField=null;
		// count fixes how many keys are reserved per call; with 1 the array holds one value.
		int count =1;
		String values[] = new String[count];
		try {
			
			dba = new DBAccess();
			dba.startTransaction();
			
			ResultSet rs = null;
			List paramList=new ArrayList();
			String sql ="select Table_Name  from T_EDS_DBTable where Table_ID=?";
			paramList.add(tableId);
			rs = dba.executeQuery(sql,paramList);
			if (rs.next()) {
				tableName = rs.getString(1);
			}
			paramList=new ArrayList();
			paramList.add(fieldId);
			sql ="select Field_Name  from T_EDS_DBField where Field_ID=?";
			rs = dba.executeQuery(sql,paramList);
			if (rs.next()) {
				fieldName = rs.getString(1);
			}
			
			// Example key: table T_ORDER and field ORDER_ID give "T_ORDER.ORDER_ID".
			tableField=tableName +"."+ fieldName;
			paramList=new ArrayList();
			paramList.add(tableField);
			String sql1 ="select * from T_Seq where Seq_ID=?";
			// 判断Seq_Id对应的记录是否存在   
			if(!dba.executeQuery(sql1,paramList).next()) {
				// Seq_ID为 表名+主键名对
				paramList=new ArrayList();
				paramList.add(tableField);
				paramList.add("0");
				paramList.add("0");
				String sql2 = "insert into T_Seq(Seq_ID,Seq_LastSeq,Seq_StartSeq) Values(?,?,?)";
				dba.executeUpdate(sql2,paramList);
			}
			
			paramList=new ArrayList();
			paramList.add(tableField);
			String sql3="select Seq_LastSeq from T_Seq where Seq_ID=?";
			rs = dba.executeQuery(sql3,paramList);
			// If the counter row cannot be read back, the array is returned still holding null.
			if (rs.next()) {
				//当前串号，即最大串号
				int  currentValue = Integer.parseInt(rs.getString("Seq_LastSeq"));
				int  updatedValue = currentValue + count;
				// 更新数据
				paramList=new ArrayList();
				paramList.add(Integer.toString(updatedValue));
				paramList.add(Integer.toString(currentValue));
				paramList.add(tableField);
				String sqlupdate ="update t_seq set Seq_LastSeq =?,Seq_StartSeq=? where Seq_ID=?";
				dba.executeUpdate(sqlupdate,paramList);
				// Worked case: Seq_LastSeq 41 is stored as 42, Seq_StartSeq as 41, and the loop
				// below returns "42".
				dba.commit();
				dba.endTransaction();
				//增加串号
				for(int i=0;i<count;i++) {
					values[i] = Integer.toString(currentValue + 1 + i); 	
				}
			}

		} catch (Exception e) {
			if (dba != null) {
				// Any failure undoes the counter changes before being rethrown as an unchecked
				// exception.
				dba.rollback();
			}
			throw new RuntimeException(e);
		} finally {
			if (dba != null) {
				dba.close();
			}
		}
		return values;
	}

}
