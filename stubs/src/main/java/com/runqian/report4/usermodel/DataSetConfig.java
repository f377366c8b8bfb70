// Stand-in for the outside reporting engine/platform: common settings of a data set definition.
package com.runqian.report4.usermodel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class DataSetConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String dataSourceName;
	private String listenerClass;
	protected String factoryClass;
	private boolean cacheData;
	private String[] colTitles;
	private byte releaseMode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}

	public String getFactoryClass() {
		return factoryClass;
	}

	public boolean getCacheData() {
		return cacheData;
	}

	public void setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
	}

	public String[] getColTitles() {
		return colTitles;
	}

	public void setColTitles(String[] colTitles) {
		this.colTitles = colTitles;
	}

	public byte getReleaseMode() {
		return releaseMode;
	}

	public void setReleaseMode(byte releaseMode) {
		this.releaseMode = releaseMode;
	}

	/** The common settings above as a serialised map. */
	public byte[] serialize() throws IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("dataSourceName", dataSourceName);
		map.put("listenerClass", listenerClass);
		map.put("factoryClass", factoryClass);
		map.put("cacheData", Boolean.valueOf(cacheData));
		map.put("colTitles", colTitles);
		map.put("releaseMode", Byte.valueOf(releaseMode));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(map);
		out.close();
		return bytes.toByteArray();
	}

	/** Reads back what serialize() wrote. */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
		Map map = (Map) in.readObject();
		in.close();
		name = (String) map.get("name");
		dataSourceName = (String) map.get("dataSourceName");
		listenerClass = (String) map.get("listenerClass");
		factoryClass = (String) map.get("factoryClass");
		cacheData = ((Boolean) map.get("cacheData")).booleanValue();
		colTitles = (String[]) map.get("colTitles");
		releaseMode = ((Byte) map.get("releaseMode")).byteValue();
	}

	/** A copy of the whole object, made by Java serialisation. */
	public Object deepClone() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
