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
		// kk is hour 1–24, so midnight is formatted as 24, not 00.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss");
		time = sdf.format(new Date());

		return time;
	
	}

}
