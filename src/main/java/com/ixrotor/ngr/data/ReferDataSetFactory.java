/*
 * Builds the real data set for a ReferDataSetConfig. It deep-clones the wrapped config and hands
 * the clone to the report engine factory that matches the clone's concrete config class. Before
 * that, each branch looks up the named data source through DataSourceManager, sets its password to
 * PwdUtils.encrypt of the current one, and registers it on the context under the same name. CSQL
 * and procedure configs also have their ${...} macros rewritten first, and any other config class
 * gives null.
 */
package com.ixrotor.ngr.data;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.dataset.XMLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.ixrotor.ngr.data.managers.DataSourceManager;

public class ReferDataSetFactory implements IDataSetFactory {

	/**
	 * Branches are tried in order and the first instanceof match wins, so if one of these config
	 * classes extends another, the more specific test has to stay earlier.
	 */
	public DataSet createDataSet(Context ctx, DataSetConfig dsc,boolean createData){
		// Throws ClassCastException if dsc is not a ReferDataSetConfig.
		ReferDataSetConfig rdsc = (ReferDataSetConfig)dsc;
		DataSetConfig realDataSetSrc = rdsc.getRealDataset();
		// Macro rewriting and delegation act on this clone, not on the config returned by
		// getRealDataset.
		DataSetConfig realDataSet = (DataSetConfig)realDataSetSrc.deepClone();
		
		if ( realDataSet instanceof CSQLDataSetConfig ) {
			CSQLDataSetConfig cdsc = (CSQLDataSetConfig)realDataSet;
			proMacroDataSetConfig(cdsc);
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			 dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			 // Keyed by the same name the config refers to, so the delegate factory below receives
			 // a context that already holds this data source.
			 ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			SQLDataSetFactory dsf = new SQLDataSetFactory();
			return dsf.createDataSet(ctx, cdsc,createData);
		}else if( realDataSet instanceof SQLDataSetConfig ){
			SQLDataSetConfig cdsc = (SQLDataSetConfig)realDataSet;
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			SQLDataSetFactory dsf = new SQLDataSetFactory();
			return dsf.createDataSet(ctx, cdsc,createData);
		}else if( realDataSet instanceof ProcDataSetConfig ){
			ProcDataSetConfig cdsc = (ProcDataSetConfig)realDataSet;
			proMacroDataSetConfig(cdsc);
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			ProcDataSetFactory dsf = new ProcDataSetFactory();
			return dsf.createDataSet(ctx, cdsc, createData);
		}else if( realDataSet instanceof XMLDataSetConfig ){
			XMLDataSetConfig cdsc = (XMLDataSetConfig)realDataSet;
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			XMLDataSetFactory dsf = new XMLDataSetFactory();
			return dsf.createDataSet(ctx, cdsc, createData);
		}else if( realDataSet instanceof TxtDataSetConfig ){
			TxtDataSetConfig cdsc = (TxtDataSetConfig)realDataSet;
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			TxtDataSetFactory dsf = new TxtDataSetFactory();
			return dsf.createDataSet(ctx, cdsc, createData);
		}else if( realDataSet instanceof CustomDataSetConfig ){
			CustomDataSetConfig cdsc = (CustomDataSetConfig)realDataSet;
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			CustomDataSetFactory dsf = new CustomDataSetFactory();
			return dsf.createDataSet(ctx, cdsc, createData);
		}else if( realDataSet instanceof BuiltinDataSetConfig ){
			BuiltinDataSetConfig cdsc = (BuiltinDataSetConfig)realDataSet;
			DataSource dataSource = DataSourceManager.getDataSource(cdsc.getDataSourceName());
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
			ctx.setConnectionFactory(cdsc.getDataSourceName(), dataSource);
			BuiltinDataSetFactory dsf = new BuiltinDataSetFactory();
			return dsf.createDataSet(ctx, cdsc, createData);
		}else return null;
	}
	
	// replaces every ${...} macro with an always-true condition
	private String stripMacros( String sql ){
		// [^\}]* stops at the first closing brace; for example, select * from t where ${cond}
		// becomes select * from t where 1=1, and a null sql throws NullPointerException.
		sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
		return sql;
	}
	
	/**
	 * Changes the given config in place, and leaves configs of any other class untouched.
	 */
	public void proMacroDataSetConfig( DataSetConfig dsConfig ){
		if( dsConfig instanceof CSQLDataSetConfig ){
			String sql = ((CSQLDataSetConfig)dsConfig).getSQL();
			((CSQLDataSetConfig)dsConfig).setSQL(stripMacros(sql));
		}else if( dsConfig instanceof ProcDataSetConfig ){
			String sql = ((ProcDataSetConfig)dsConfig).getSQL();
			((ProcDataSetConfig)dsConfig).setSQL(stripMacros(sql));
		}
	}
}
