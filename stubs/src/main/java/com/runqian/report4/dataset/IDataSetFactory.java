// Stand-in for the outside reporting engine/platform: makes the DataSet of a data set definition.
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public interface IDataSetFactory {

	/** retrieve=false: the columns only, no rows. */
	DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve);
}
