-- System database schema of the data manager (H2).
-- Run at start when the system database is empty, and when a data source is
-- initialised as a system database. Re-running it creates only missing tables
-- and seed rows.

-- ---------------------------------------------------------------------------
-- Users, organisations, roles and resources of the hosting platform
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_user (
	user_id VARCHAR(100) PRIMARY KEY,
	user_name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_org (
	org_id INT PRIMARY KEY,
	org_fatherid INT,
	org_name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_role (
	role_id INT PRIMARY KEY,
	role_name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS rt_orguser (
	user_id VARCHAR(100),
	org_id INT
);

CREATE TABLE IF NOT EXISTS rt_roleuser (
	user_id VARCHAR(100),
	role_id INT
);

CREATE TABLE IF NOT EXISTS t_res (
	res_id INT PRIMARY KEY,
	res_order INT,
	res_fatherid INT,
	res_type INT,
	res_name VARCHAR(500),
	res_des VARCHAR(4000),
	res_isleaf INT,
	res_creator VARCHAR(100),
	res_gradepath VARCHAR(4000),
	sys_statu INT,
	res_isinherit VARCHAR(10),
	res_showleaf INT,
	res_createdate VARCHAR(30),
	res_modifydate VARCHAR(30),
	res_path VARCHAR(1000),
	res_server_path VARCHAR(1000),
	res_json VARCHAR(100000)
);

CREATE TABLE IF NOT EXISTS rt_userres (
	user_id VARCHAR(100),
	res_id INT,
	privtype INT,
	noprivtype INT,
	sys_statu INT
);

CREATE TABLE IF NOT EXISTS t_report (
	report_code VARCHAR(200),
	report_name VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_matrix (
	id INT PRIMARY KEY,
	name VARCHAR(500),
	status VARCHAR(50),
	datasourcename VARCHAR(200),
	schemaname VARCHAR(200),
	tablename VARCHAR(200)
);

-- ---------------------------------------------------------------------------
-- Settings
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_var (
	var_name VARCHAR(200) PRIMARY KEY,
	var_value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS t_fendavik_config (
	config_key VARCHAR(200) PRIMARY KEY,
	config_value VARCHAR(4000)
);

-- ---------------------------------------------------------------------------
-- Data sources, data sets, relations, links
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_datasource (
	name VARCHAR(200),
	config VARCHAR(100000),
	update_time VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_dataset (
	dataset_name VARCHAR(200),
	datasource_name VARCHAR(200),
	dataset_config_file VARCHAR(1000),
	type VARCHAR(50),
	update_time VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS tableRelations (
	rid INT PRIMARY KEY,
	dataSourceName VARCHAR(200),
	modelName VARCHAR(200),
	tableName VARCHAR(200),
	exp VARCHAR(4000),
	refType VARCHAR(50),
	relatedTable VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS rt_ngr_dsfielddisplay (
	DataSource_Name VARCHAR(200),
	DataSet_Name VARCHAR(200),
	Display_Type VARCHAR(50),
	Display_Define VARCHAR(100000),
	Display_ReferDataSet VARCHAR(200),
	Column_Name VARCHAR(200),
	editor VARCHAR(200),
	editorArg VARCHAR(100000),
	editorConfig VARCHAR(100000),
	editorConfigArg VARCHAR(100000)
);

CREATE TABLE IF NOT EXISTS t_hyperlink (
	Short_Link VARCHAR(100),
	Link_Name VARCHAR(500),
	Link_Href VARCHAR(4000),
	Link_Descript VARCHAR(4000),
	Link_IsRes INT
);

CREATE TABLE IF NOT EXISTS t_hyperlinkparameter (
	Short_Link VARCHAR(100),
	Param_Name VARCHAR(200),
	Param_Descript VARCHAR(4000),
	Param_Default VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS rt_ngr_dsfieldlink (
	DataSource_Name VARCHAR(200),
	DataSet_Name VARCHAR(200),
	DSField_Name VARCHAR(200),
	Short_Link VARCHAR(100),
	Param_Name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_user_relation (
	user_id VARCHAR(100),
	users VARCHAR(100000),
	roles VARCHAR(100000),
	orgs VARCHAR(100000)
);

-- ---------------------------------------------------------------------------
-- Alias sets and aliases
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_alias (
	id INT PRIMARY KEY,
	a_name VARCHAR(200),
	language VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_alias_datasource (
	source_name VARCHAR(200),
	a_name VARCHAR(200),
	alias VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_alias_schema (
	datasource_name VARCHAR(200),
	schema_name VARCHAR(200),
	a_name VARCHAR(200),
	alias VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_alias_table (
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	a_name VARCHAR(200),
	alias VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_alias_table_field (
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	field_name VARCHAR(200),
	a_name VARCHAR(200),
	alias VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_alias_dataset (
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	a_name VARCHAR(200),
	alias VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_alias_dataset_field (
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	field_name VARCHAR(200),
	a_name VARCHAR(200),
	alias VARCHAR(500)
);

-- ---------------------------------------------------------------------------
-- Privileges (privilege_symbol: 1 granted, -1 denied, other values as written)
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_user_datasource_privilege (
	user_id VARCHAR(100),
	datasource_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_org_datasource_privilege (
	org_id INT,
	datasource_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_role_datasource_privilege (
	role_id INT,
	datasource_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_user_table_privilege (
	user_id VARCHAR(100),
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_org_table_privilege (
	org_id INT,
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_role_table_privilege (
	role_id INT,
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_user_table_field_privilege (
	user_id VARCHAR(100),
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	field_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_org_table_field_privilege (
	org_id INT,
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	field_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_role_table_field_privilege (
	role_id INT,
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	field_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_user_dataset_privilege (
	user_id VARCHAR(100),
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_org_dataset_privilege (
	org_id INT,
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_role_dataset_privilege (
	role_id INT,
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_user_dataset_field_privilege (
	user_id VARCHAR(100),
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	field_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_org_dataset_field_privilege (
	org_id INT,
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	field_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_role_dataset_field_privilege (
	role_id INT,
	datasource_name VARCHAR(200),
	dataset_name VARCHAR(200),
	field_name VARCHAR(200),
	privilege_symbol INT
);

CREATE TABLE IF NOT EXISTS t_user_data_privilege (
	user_id VARCHAR(100),
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	filtrate VARCHAR(100000)
);

CREATE TABLE IF NOT EXISTS t_org_data_privilege (
	org_id INT,
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	filtrate VARCHAR(100000)
);

CREATE TABLE IF NOT EXISTS t_role_data_privilege (
	role_id INT,
	datasource_name VARCHAR(200),
	mode_name VARCHAR(200),
	table_name VARCHAR(200),
	filtrate VARCHAR(100000)
);

-- ---------------------------------------------------------------------------
-- Data filters
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_dbtable (
	Table_ID INT PRIMARY KEY,
	Table_DataSource VARCHAR(200),
	Table_Name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_dauc_filter (
	Filter_ID INT PRIMARY KEY,
	Table_ID INT,
	Filter_Exp VARCHAR(100000),
	Filter_RelTables VARCHAR(4000),
	filter_json VARCHAR(100000)
);

CREATE TABLE IF NOT EXISTS rt_user_filter (
	User_ID VARCHAR(100),
	Filter_ID INT
);

CREATE TABLE IF NOT EXISTS rt_role_filter (
	Role_ID INT,
	Filter_ID INT
);

CREATE TABLE IF NOT EXISTS rt_org_filter (
	Org_ID INT,
	Filter_ID INT
);

-- ---------------------------------------------------------------------------
-- Registered tables, fields and forms
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS T_EDS_DBTable (
	Table_ID INT PRIMARY KEY,
	Table_Name VARCHAR(200),
	Table_Alias VARCHAR(500),
	Table_DataSource VARCHAR(200),
	Table_Schema VARCHAR(200),
	Table_Comment VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS T_EDS_DBField (
	Field_ID INT PRIMARY KEY,
	Table_ID INT,
	Field_Name VARCHAR(200),
	Field_Alias VARCHAR(500),
	Field_Comment VARCHAR(4000),
	Field_DataType INT,
	Field_Length INT,
	Field_IsKey INT,
	Field_PKGenerator INT,
	Field_IsNull INT,
	Field_Encrypt INT,
	Field_EditStyle INT,
	eds_dbfield_json VARCHAR(100000)
);

CREATE TABLE IF NOT EXISTS T_EDS_ForceField (
	Force_ID INT PRIMARY KEY,
	Field_Name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS T_EDS_ForceField_Reference (
	RefField_ID INT PRIMARY KEY,
	Table_ID INT,
	Force_ID INT
);

CREATE TABLE IF NOT EXISTS T_EDS_Relation (
	Relation_ID INT PRIMARY KEY,
	Field1_ID INT,
	Field2_ID INT,
	Relation_Type INT
);

CREATE TABLE IF NOT EXISTS T_EDS_Form (
	Form_ID INT PRIMARY KEY,
	Form_Name VARCHAR(500),
	Form_Type INT,
	Form_Comment VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS T_EDS_FormColumn (
	Column_ID INT PRIMARY KEY,
	Form_ID INT,
	Column_Title VARCHAR(500),
	Column_Comment VARCHAR(4000),
	Column_Order INT,
	Column_Type INT,
	Column_Width INT
);

CREATE TABLE IF NOT EXISTS T_EDS_ViewColumn (
	Column_ID INT,
	Column_ContentExp VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS T_EDS_InputColumn (
	Column_ID INT,
	Field_ID INT,
	Field_Type INT,
	Column_Formatter VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS T_EDS_ColumnValidator (
	Column_ID INT,
	Validate_Type INT,
	Validate_Exp VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS T_EDS_LinkColumn (
	Column_ID INT,
	Link_Title VARCHAR(500),
	Link_ReferRes INT,
	Link_URL VARCHAR(4000),
	Link_Target VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS T_EDS_AutoCalcColumn (
	Column_ID INT,
	AutoCalc_Exp VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS T_UseMode (
	Mode_ID INT PRIMARY KEY,
	Mode_Name VARCHAR(200),
	Mode_Comment VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS RT_EDS_Form_UseMode (
	Form_ID INT,
	Mode_ID INT,
	Privilege INT
);

CREATE TABLE IF NOT EXISTS RT_EDS_Column_UseMode (
	Column_ID INT,
	Mode_ID INT,
	Privilege INT
);

CREATE TABLE IF NOT EXISTS T_Seq (
	Seq_ID VARCHAR(400) PRIMARY KEY,
	Seq_LastSeq INT,
	Seq_StartSeq INT
);

-- ---------------------------------------------------------------------------
-- Spreadsheet import tasks
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS t_task_excel (
	task_id INT,
	task_name VARCHAR(200),
	task_desc VARCHAR(4000),
	task_init_time VARCHAR(30),
	task_last_edit VARCHAR(30)
);

CREATE TABLE IF NOT EXISTS t_fileinfo (
	file_name VARCHAR(500),
	file_type VARCHAR(50),
	file_path VARCHAR(1000),
	task_id INT
);

CREATE TABLE IF NOT EXISTS t_rulefile (
	rule_filename VARCHAR(500),
	rule_filepath VARCHAR(1000),
	task_id INT
);

-- ---------------------------------------------------------------------------
-- Seed rows
-- ---------------------------------------------------------------------------

INSERT INTO t_user (user_id, user_name)
	SELECT 'root', 'root'
	WHERE NOT EXISTS (SELECT 1 FROM t_user WHERE user_id = 'root');

-- Root directory of the resource centre.
INSERT INTO t_res (res_id, res_order, res_fatherid, res_type, res_name, res_des, res_isleaf, res_creator,
		res_gradepath, sys_statu, res_isinherit, res_showleaf, res_createdate, res_modifydate)
	SELECT 10000, 1, 0, 256, '资源中心', '资源中心根目录', 0, 'root',
		'10000', 1, '1', 1, FORMATDATETIME(LOCALTIMESTAMP, 'yyyy-MM-dd HH:mm:ss'),
		FORMATDATETIME(LOCALTIMESTAMP, 'yyyy-MM-dd HH:mm:ss')
	WHERE NOT EXISTS (SELECT 1 FROM t_res WHERE res_id = 10000);

-- Default alias set.
INSERT INTO t_alias (id, a_name, language)
	SELECT (SELECT COALESCE(MAX(id), 0) + 1 FROM t_alias), '简体中文', 'zh_CN'
	WHERE NOT EXISTS (SELECT 1 FROM t_alias WHERE a_name = '简体中文');

INSERT INTO t_var (var_name, var_value)
	SELECT 'defAlias', '简体中文'
	WHERE NOT EXISTS (SELECT 1 FROM t_var WHERE var_name = 'defAlias');

-- Forced fields added to registered tables: 1 default, 2 time of last change, 3 user of last change.
INSERT INTO T_EDS_ForceField (Force_ID, Field_Name)
	SELECT 1, 'EDS_DEFAULT'
	WHERE NOT EXISTS (SELECT 1 FROM T_EDS_ForceField WHERE Force_ID = 1);

INSERT INTO T_EDS_ForceField (Force_ID, Field_Name)
	SELECT 2, 'EDS_UPDATE_TIME'
	WHERE NOT EXISTS (SELECT 1 FROM T_EDS_ForceField WHERE Force_ID = 2);

INSERT INTO T_EDS_ForceField (Force_ID, Field_Name)
	SELECT 3, 'EDS_UPDATE_USER'
	WHERE NOT EXISTS (SELECT 1 FROM T_EDS_ForceField WHERE Force_ID = 3);

-- The system database itself as data source sys_datasourceName (sysdb): the system database jobs
-- look it up among the data sources. Its config is the DataSource config text.
INSERT INTO t_datasource (name, config, update_time)
	SELECT 'sysdb', 'name="sysdb";type="0";driver="org.h2.Driver";url="jdbc:h2:' || DATABASE_PATH()
		|| '";user="sa";password="";useSchema="true";',
		FORMATDATETIME(LOCALTIMESTAMP, 'yyyy-MM-dd HH:mm:ss')
	WHERE NOT EXISTS (SELECT 1 FROM t_datasource WHERE name = 'sysdb');
