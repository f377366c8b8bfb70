/*
 * Keeps a referencing data set's settings (name, data source name, the wrapped real data set
 * config, a type byte and an add-on filter) in one props map rather than in fields, so serialize
 * can write them all as one Java-serialized object. serialize writes a 4-byte little-endian
 * length, then the serialized map, then the parent's own serialized bytes. fillRecord reads that
 * layout back in the same order and limits which classes the map may contain, then hands the
 * remaining bytes to the parent. getFactoryClass names the factory that turns this config into a
 * data set.
 */
package com.ixrotor.ngr.data;

import com.runqian.report4.usermodel.DataSetConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

public class ReferDataSetConfig extends DataSetConfig{
	
	private static final long serialVersionUID = 7680456170124280360L;

	 /**
	  * Type codes passed to setType; getType reports 0, which is not among them, when no type has
	  * been set.
	  */
	 public static final byte TYPE_SIMPLESQL = 1;
	 public static final byte TYPE_COMPLEXSQL = 2;
	 public static final byte TYPE_PROCEDURE = 3;
	 public static final byte TYPE_TEXT = 4;
	 public static final byte TYPE_XML = 5;
	 public static final byte TYPE_BUILDIN = 6;
	 public static final byte TYPE_DFX = 7;
	 public static final byte TYPE_ESS = 8;
	 public static final byte TYPE_VIEW = 9;
	 public static final byte TYPE_CUSTOM = 10;
	 
	/**
	 * Backing store for every property here, keyed by fixed strings; fillRecord replaces the whole
	 * map, so anything set before it is lost.
	 */
	private Map props = new HashMap();
	public void setDataSourceName(String dataSourceName) {
		props.put("datasourcename", dataSourceName);
	}

	public String getDataSourceName() {
		return (String) props.get("datasourcename");
	}

	public void setName(String name) {
		props.put("name", name);
	}

	public String getName() {
		return (String) props.get("name");
	}
	
	public void setRealDataset(DataSetConfig ds){
		props.put("dataset", ds);
	}
	
	public DataSetConfig getRealDataset(){
		DataSetConfig datasetconfig = (DataSetConfig) props.get("dataset");
		return datasetconfig;
	}
	 
	 public void setType(byte type) {
			props.put("type", new Byte(type));
		}

		/**
		 * Returns 0 when setType was never called, because the map then has no "type" entry.
		 */
		public byte getType() {
			Byte type = (Byte) props.get("type");
			if (type != null)
				return type.byteValue();
			return 0;
		} 
	 
	public void setAddonFilter( String filter )
	{
		props.put("addonFilter",filter);
	}
	
	public String getAddonFilter()
	{
		return (String)props.get("addonFilter");
	}
  
	public String getFactoryClass() {
		return "com.ixrotor.ngr.data.ReferDataSetFactory";
	}
	
	/**
	 * Resulting layout: bytes 0-3 hold the map's length, then the map, then the parent's bytes;
	 * for example, a 300-byte map and a 50-byte parent give a 354-byte array with the parent
	 * starting at offset 304.
	 */
	public byte[] serialize() throws IOException {
		byte[] objBuf = super.serialize();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(props);
		// Flushing moves the stream's buffered data into baos; without it, toByteArray could miss
		// the end of the map.
		oos.flush();
		byte[] propBuf = baos.toByteArray();
		oos.close();
		
		int len = propBuf.length;
		byte[] lenBuf = intToBytes(propBuf.length);
		byte[] buf = new byte[objBuf.length + len + 4];
		System.arraycopy(lenBuf, 0, buf, 0, 4);
		System.arraycopy(propBuf, 0, buf, 4, len);
		System.arraycopy(objBuf, 0, buf, len + 4, objBuf.length);
		
		lenBuf = null;
		propBuf = null;
		objBuf = null;
		return buf;
	}

	/**
	 * Expects exactly the layout serialize writes; a buffer shorter than 4 bytes or a length
	 * prefix larger than the bytes that follow makes arraycopy throw.
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		byte[] lenBuf = new byte[4];
		System.arraycopy(buf, 0, lenBuf, 0, 4);
		int len = bytesToInt(lenBuf);
		lenBuf = null;
		
		byte[] propBuf = new byte[len];
		System.arraycopy(buf, 4, propBuf, 0, len);
		ByteArrayInputStream bais = new ByteArrayInputStream(propBuf);
		ObjectInputStream ois = new ObjectInputStream(bais) {
			// Each class descriptor in the stream, the map's own and those of its keys and values,
			// is checked before loading; a name outside the allowed prefixes stops the read with
			// InvalidClassException.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in data set properties");
				}
				return super.resolveClass(desc);
			}
		};
		// Throws ClassCastException if the stream holds anything other than a HashMap.
		props = (HashMap)ois.readObject();
		ois.close();
		propBuf = null;
		
		// Everything after the prefix and the map belongs to the parent.
		byte[] objBuf = new byte[buf.length - len - 4];
		System.arraycopy(buf, len + 4, objBuf, 0, buf.length - len - 4);
		super.fillRecord(objBuf);
		objBuf = null;
	}

	/**
	 * Array names are reduced to their element class first, and a primitive array such as [I (one
	 * character after the brackets) passes at once; for example, [Ljava.util.Date; gives i = 1 and
	 * becomes java.util.Date, which matches the java.util. prefix.
	 */
	private static boolean isAllowedClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[') {
			i++;
		}
		if (i > 0) {
			if (name.length() == i + 1) {
				return true;
			}
			if (name.charAt(i) == 'L' && name.endsWith(";")) {
				name = name.substring(i + 1, name.length() - 1);
			}
		}
		return name.startsWith("java.lang.") || name.startsWith("java.util.")
				|| name.startsWith("java.math.") || name.startsWith("com.runqian.")
				|| name.startsWith("com.ixrotor.");
	}

	/**
	 * Little-endian: byte j holds bits 8j to 8j+7, so 300 becomes {44, 1, 0, 0}.
	 */
	private byte[] intToBytes(int i) {
		byte[] buf = new byte[4];
		for(int j = 0; j < 4; j++) {
			buf[j] = (byte)((i >> j * 8) & 0x000000FF);
		}
		return buf;
	}

	/**
	 * Inverse of intToBytes; the 0xFF mask stops sign extension, so a byte of -1 contributes 255
	 * and not a run of one bits.
	 */
	private int bytesToInt(byte[] buf) {
		int i = 0;
		for(int j = 0; j < buf.length; j++) {
			i |= (buf[j] & 0x000000FF) << j * 8;
		}
		return i;
	}
	
	/**
	 * Only the wrapped data set is deep-cloned, and getRealDataset must be non-null here; every
	 * other value goes straight from this object's getters to the copy's setters.
	 */
	public Object deepClone() {
		ReferDataSetConfig referDataSetConfig = new ReferDataSetConfig();
		referDataSetConfig.setName(this.getName());
		referDataSetConfig.setRealDataset((DataSetConfig) this.getRealDataset().deepClone());
		referDataSetConfig.setDataSourceName(this.getDataSourceName());
		referDataSetConfig.setAddonFilter(this.getAddonFilter());
		referDataSetConfig.setCacheData(this.getCacheData());
		referDataSetConfig.setColTitles(this.getColTitles());
		referDataSetConfig.setListenerClass(this.getListenerClass());
		referDataSetConfig.setReleaseMode(this.getReleaseMode());
		referDataSetConfig.setType(this.getType());
		return referDataSetConfig;
	}
}
