/*
 * Plain holder for one data set's name, alias, type code, configuration, parameters and macros,
 * with no logic beyond accessors.
 */
package com.ixrotor.ngr.data;

import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.flexdesigner.vo.Macro;
import com.ixrotor.flexdesigner.vo.Param;

import java.util.ArrayList;
import java.util.List;

public class DataSetInfo {

    private String name = "";
    private String alias = "";
    /**
     * Stays DataSetType.TYPE_SQL (3) until setType is called.
     */
    private byte type = DataSetType.TYPE_SQL;
    private DataSetConfig config = null;
    private List<Param> params = new ArrayList<Param>();
    private List<Macro> macros = new ArrayList<Macro>();

    public DataSetInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public DataSetConfig getConfig() {
        return config;
    }

    public void setConfig(DataSetConfig config) {
        this.config = config;
    }

    public List<Param> getParams() {
        return params;
    }

    /**
     * The given list is stored as is, so a later addParam appends to the caller's list. setMacros
     * and addMacro behave the same way.
     */
    public void setParams(List<Param> params) {
        this.params = params;
    }

    public List<Macro> getMacros() {
        return macros;
    }

    public void setMacros(List<Macro> macros) {
        this.macros = macros;
    }


    public void addParam(Param param) {
        this.params.add(param);
    }
    
    public void addMacro(Macro macro) {
        this.macros.add(macro);
    }
}
