/*
 * Supplies the current server time, formatted as year-month-day hours:minutes:seconds, as a forced
 * field value, ignoring the request.
 */
package com.ixrotor.eds.utils;

import com.ixrotor.eds.interfaces.IForceFieldGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * @description 强制更新字段时间生成器
 */
public class TimeForceFieldGenerator implements IForceFieldGenerator{
	
	public TimeForceFieldGenerator() {
		
	}

	public String getForceFieldValue(HttpServletRequest request) {

		String time = null;
		// HH is hour 0–23, so midnight is formatted as 00.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		// A new SimpleDateFormat per call means no formatter instance is shared between threads.
		time = sdf.format(new Date());

		return time;
	
	}

}
