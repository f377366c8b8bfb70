/*
 * Holds a name, its alias and a description as plain mutable properties; fields start as empty
 * strings, so the no-arg and two-argument constructors leave description empty rather than null.
 */
package com.ixrotor.ngr.alias;

/**
 * 实体名称+别名 对
 */
public class NameAliasPair {
    //实体名称
    private String name = "";
    //别名
    private String alias = "";
    //描述
    private String description = "";

    public NameAliasPair() {
    }

    public NameAliasPair(String name, String alias, String description) {
        this.name = name;
        this.alias = alias;
        this.description = description;
    }

    public NameAliasPair(String name, String alias) {
        this.name = name;
        this.alias = alias;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
