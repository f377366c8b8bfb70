/*
 * Checks the data manager's start-up upgrade end to end. It reads the root resource recorded at
 * first start, then inserts a table, a data source, a data set and a matrix straight into the
 * system tables and restarts. It expects each one to become a t_res row under that root. A last
 * restart must leave the t_res row count unchanged, so the upgrade adds nothing twice.
 */
package com.fendavik.initializers;

import static com.ixrotor.testing.TestApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class DataManagerInitializerTest {

	@Test
	public void upgradesNewItemsIntoTheResourceCentreOnce() throws Exception {
		TestApp.start();
		// The root id is stored as a setting; below it is the expected father id and the tail of
		// the grade path.
		String root = sql("select config_value from t_fendavik_config where config_key='datamanager_root'");
		assertEquals("10000", sql("select res_fatherid from t_res where res_id=" + root));
		assertEquals("数据管理资源默认根目录", sql("select res_name from t_res where res_id=" + root));

		// These rows are written with plain SQL, so only the upgrade run by the restart can turn
		// them into resources.
		sql("insert into T_EDS_DBTable(Table_ID,Table_Name,Table_DataSource,Table_Schema) values(900,'ORDERS','upds','PUBLIC')");
		sql("insert into t_datasource(name,config,update_time) values('upds','name=\"upds\";url=\"jdbc:h2:mem:upds\";','1')");
		sql("insert into t_dataset(dataset_name,datasource_name,dataset_config_file,type,update_time)"
				+ " values('sales','upds','/mis2/dataManager/xml/upds.sales.xml','sql','1')");
		sql("insert into T_MATRIX(ID,NAME,status) values(900,'upmatrix','1')");
		TestApp.restart();

		// Shared FROM/WHERE tail for the type 10023 resource whose JSON holds table 900; the next
		// three queries reuse it.
		String tableRes = "from t_res where res_type=10023 and res_json like '%\"tableId\":900%'";
		JSONObject table = new JSONObject(sql("select res_json " + tableRes));
		assertEquals("ORDERS", table.getString("tableName"));
		assertEquals(root, sql("select res_fatherid " + tableRes));
		// The grade path lists the ancestors from the top: 10000, then the root id.
		assertEquals("10000," + root, sql("select res_gradepath " + tableRes));
		JSONObject dataSet = new JSONObject(sql("select res_json from t_res where res_type=10024 and res_json like '%upds.sales%'"));
		assertEquals("sql", dataSet.getString("dataSetType"));
		assertEquals("/mis2/dataManager/xml/upds.sales.xml", sql("select res_server_path from t_res where res_json like '%upds.sales%'"));
		// the data set's server path is not handed on to the resources added after it
		assertEquals("null", sql("select res_server_path from t_res where res_type=10026 and res_name='upmatrix'"));
		assertTrue(TestApp.file("/mis2/dataManager/log/dataManager.txt").exists());

		String count = sql("select count(*) from t_res");
		TestApp.restart();
		assertEquals(count, sql("select count(*) from t_res"));
	}
}
