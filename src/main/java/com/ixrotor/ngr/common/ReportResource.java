/*
 * Defines report type codes and a report resource whose constructor ignores its arguments and
 * whose methods return fixed values: every permission check and delete returns true, it always
 * reports itself as a directory of type TYPE_FREE, its name is empty, and its streams and factory
 * return null.
 */
package com.ixrotor.ngr.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Nothing is stored per instance, so the constructor arguments have no effect on any result.
 */
public class ReportResource {
    public static final int TYPE_DIRECTORY = 0;
    public static final int TYPE_FASTREPORT = 1;
    public static final int TYPE_PIVOT = 2;
    public static final int TYPE_FREE = 3;
    public static final int TYPE_COMPLEX = 4;
    public static final int TYPE_COMBINE = 5;

    public ReportResource(Object reportID, Object userID) {
    }

    public boolean canCreate() {
        return true;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    //是否是文件夹
    public boolean isDirectory() {
        return true;
    }

    //得到类型
    public int getType() {
        // Always TYPE_FREE (3), even though isDirectory reports true.
        return TYPE_FREE;
    }

    // 删除该资源对应的文件
    public boolean delete() {
        return true;
    }

    // 共资源管理器使用
    public InputStream openInputStream() {
        return null;
    }

    // 共资源管理器使用
    public OutputStream openOutputStream() {
        return null;
    }

    // 该方法共资源管理器使用
    public String getName() {
        return "";
    }

    // 该方法共资源管理器使用
    public static ReportResource createReportResource(String reportName, Object userID) {
        // Always null, so callers must handle a missing resource.
        return null;
    }
    
    public InputStream openQueryInputStream() {
        return null;
    }

    // 共资源管理器使用
    public OutputStream openQueryOutputStream() {
        return null;
    }
}
