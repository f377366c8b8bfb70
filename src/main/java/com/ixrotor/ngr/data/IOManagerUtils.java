package com.ixrotor.ngr.data;

import com.ixrotor.utils.CustomerDataReader;
import com.ixrotor.utils.CustomerDataWriter;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

/**
 * Hands out the reader and writer of the data manager's files. Each call gives a new instance
 * that the caller closes.
 */
public class IOManagerUtils {

	public static IDataReader getReader() {
		return new CustomerDataReader();
	}

	public static IDataWriter getWriter() {
		return new CustomerDataWriter();
	}
}
