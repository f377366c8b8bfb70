// Stand-in for the outside reporting engine/platform: hands a data set definition to the
// IDataSetFactory class it names (getFactoryClass()).
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public class CustomDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		IDataSetFactory factory;
		try {
			factory = (IDataSetFactory) Class.forName(config.getFactoryClass()).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create data set factory " + config.getFactoryClass() + ": " + e, e);
		}
		return factory.createDataSet(ctx, config, retrieve);
	}
}
