/*
 * Mutable holder for one condition: strings for left, field, operator, two values and right, plus
 * an int logic flag and the row and column numbers. String fields start null and int fields start
 * 0 until set. The operator is a plain string, so it can carry any code, including those in
 * CondiOperator.
 */
package com.ixrotor.ngr.data.util;

public class Condition
{
	private String left;
	private String field;
	private String operator;
	private String value1;
	/**
	 * Second value; stays null for a condition that needs only one value.
	 */
	private String value2;
	private String right;
	private int logic;
	private int rowNum;
	private int colNum;
	
	public String getLeft() {
		return left;
	}
	public void setLeft(String left) {
		this.left = left;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public int getRowNum() {
		return rowNum;
	}
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	public int getColNum() {
		return colNum;
	}
	public void setColNum(int colNum) {
		this.colNum = colNum;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getValue1() {
		return value1;
	}
	public void setValue1(String value1) {
		this.value1 = value1;
	}
	public String getValue2() {
		return value2;
	}
	public void setValue2(String value2) {
		this.value2 = value2;
	}
	public String getRight() {
		return right;
	}
	public void setRight(String right) {
		this.right = right;
	}
	public int getLogic() {
		return logic;
	}
	public void setLogic(int logic) {
		this.logic = logic;
	} 
}
