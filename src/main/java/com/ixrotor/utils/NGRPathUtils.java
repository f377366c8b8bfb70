package com.ixrotor.utils;

/**
 * Web paths (from the application root, ending in "/") of the data manager's directories.
 */
public class NGRPathUtils {

	/**
	 * Data set files: "ds.set.xml", "ds.set.json", "subject_*.xml", ...
	 */
	public static String getDataSetXMLFilePath() {
		return "/mis2/dataManager/xml/";
	}

	/**
	 * Macro files of a data set used in one report: "report.ds.set.json".
	 */
	public static String getFreedomOrComplexRaqArgFilePath() {
		return "/mis2/dataManager/xml/report/";
	}

	/**
	 * Complex report files: "report.raq".
	 */
	public static String getComplexReportRaqFilePath() {
		return "/mis2/reportcenter/res/raq/";
	}
}
