/*
 * Maps report resources held in the t_res table to files under an "ngr" folder in the
 * application's main directory, and checks user privileges before opening streams by resource ID.
 * Permission checks share getPrivilege, which returns a bit mask: 1 read, 2 create, 4 write, 8
 * delete. Stream methods resolve a file path through getFilePath from the stored res_path;
 * name-based methods append the given name directly to the base path without any privilege lookup.
 * Failures are printed and turned into null or false results, and every returned stream belongs to
 * the caller to close.
 */
package com.ixrotor.ngr.common;

import com.runqian.mis2.access.Privilege;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Arrays;

public class RBPResourceSystem extends ResourceSystem {

    /**
     * Built once per instance from the application's physical path and the report context's main
     * directory; every resolved file path starts with it.
     */
    private String basePath = PathUtils.getAppPhyPath() + Context.getMainDir() + "/ngr";

    public RBPResourceSystem() {
    }

    // 根据父节点编号和希望要检索的资源的类型，得到资源列表（子节点资源）
    public Object[] listResources(Object parentID, int[] types) {
        DBAccess dba = null;
        ResultSet rs = null;
        Object[] listRes = null;
        int rowCount = 0;
        String resType = "";
        // 拼接资源类型
        for (int i = 0; i < types.length; i++) {
            // Joins the type codes with commas, e.g. {1, 3} becomes "1,3" for the IN clause.
            if (i != types.length - 1) {
                resType += types[i] + ",";
            } else {
                resType += types[i];
            }
        }
        String sql = "select res_id from t_res where res_gradepath like ? and res_type in(" + resType + ")";
        // Matches any grade path that contains the parent ID as a substring, wrapped in %
        // wildcards.
        String[] params = {"%" + String.valueOf(parentID) + "%"};
        try {
            dba = new DBAccess();
            rs = dba.executeQuery(sql, Arrays.asList(params));
            // Jumping to the last row gives the row count used to size the array, then beforeFirst
            // rewinds; this needs a scrollable result set.
            rs.last();
            rowCount = rs.getRow();
            rs.beforeFirst();
            listRes = new Object[rowCount];
            while (rs.next()) {
                // Each ID is stored at its 1-based row number minus one, so the array order
                // follows the query's row order.
                listRes[rs.getRow() - 1] = rs.getInt("res_id");
            }
        } catch (Exception e) {
            // On any failure the method returns null, or a partly filled array if the failure came
            // after it was allocated.
            e.printStackTrace();
        } finally {
            if (dba != null)
                dba.close();
        }
        return listRes;
    }

    // 判断当前用户是否对资源有创建权限
    public boolean resourceCanCreate(Object resID, Object userInfo) {
        boolean flag = false;
        int priv = 0;
        priv = this.getPrivilege(resID, userInfo);
        // Create is bit 2 of the mask, e.g. a mask of 3 grants create and read but not write.
        if ((priv & 2) == 2)
            flag = true;
        else
            flag = false;

        return flag;
    }

    // 判断当前用户是否对资源有删除权限
    public boolean resourceCanDelete(Object resID, Object userInfo) {
        boolean flag = false;
        int priv = 0;
        priv = this.getPrivilege(resID, userInfo);
        // Delete is bit 8, e.g. a mask of 12 grants write and delete only.
        if ((priv & 8) == 8)
            flag = true;
        else
            flag = false;

        return flag;
    }

    // 判断当前用户是否对资源有读取权限
    public boolean resourceCanRead(Object resID, Object userInfo) {
        boolean flag = false;
        int priv = 0;
        // A failed privilege lookup yields 0, so every permission check then reports false.
        priv = this.getPrivilege(resID, userInfo);
        //出于权限考虑，采用按位与
        if ((priv & 1) == 1)
            flag = true;
        else
            flag = false;

        return flag;
    }

    // 判断当前用户是否对资源有写入权限
    public boolean resourceCanWrite(Object resID, Object userInfo) {
        boolean flag = false;
        int priv = 0;
        priv = this.getPrivilege(resID, userInfo);
        // Write is bit 4; openOutputStream and openQueryOutputStream both depend on this check.
        if ((priv & 4) == 4)
            flag = true;
        else
            flag = false;

        return flag;
    }

    // 获得资源读取流
    public InputStream openInputStream(Object resID, Object userInfo) {
        InputStream is = null;
        int priv = 0;
        String filePath = null;
        // 权限判断
        priv = this.getPrivilege(resID, userInfo);
        // Without the read bit no path lookup or file access happens at all.
        if ((priv & 1) != 1)
            return null;
        try {
            filePath = this.getFilePath(resID, "");
            File dir = new File(filePath);
            // A missing file gives null rather than an exception; if getFilePath returned null,
            // the File constructor throws and the catch still leaves null.
            if (dir.exists())
                is = new FileInputStream(filePath);
            else
                is = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    // 获得资源写入流
    public OutputStream openOutputStream(Object resID, Object userInfo) {
        OutputStream os = null;
        String filePath = null;
        // 权限判断
        if (!this.resourceCanWrite(resID, userInfo))
            return null;
        try {
            filePath = this.getFilePath(resID, "");
            // FileOutputStream creates the file or truncates an existing one, so the previous
            // content is lost once this opens.
            os = new FileOutputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return os;
    }

    // 根据资源ID获取资源名称
    public String getResourceName(Object resID) {
        DBAccess dba = null;
        ResultSet rs = null;
        String resName = null;
        String sql = "select res_name from t_res where res_id=?";
        String[] params = {String.valueOf(resID)};
        try {
            dba = new DBAccess();
            rs = dba.executeQuery(sql, Arrays.asList(params));
            // An unknown ID leaves resName null.
            if (rs.next()) {
                resName = rs.getString("res_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dba != null)
                dba.close();
        }
        return resName;
    }

    // 通过资源名称读取
    public InputStream openInputStreamByName(String name, Object userInfo) {
        // 非NGR模块内部处理
        InputStream is = null;
        String filePath = null;
        Context rqCtx = new Context();
        try {
            rqCtx.getApplication();
            // 该处需要得到资源root路径
            filePath = basePath + "/" + name;
            // The name is joined straight onto basePath, so it may contain subfolders, e.g.
            // "sales/a.raq".
            File dir = new File(filePath);
            if (dir.exists())
                is = new FileInputStream(filePath);
            else
                is = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    // 通过资源名称写
    public OutputStream openOutputStreamByName(String name, Object userInfo) {
        // 非NGR模块内部处理
        OutputStream os = null;
        String filePath = null;
        try {
            filePath = basePath + "/" + name;
            // No privilege check or existence test is made here, unlike openOutputStream.
            os = new FileOutputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return os;
    }

    @Override
    public InputStream openQueryInputStream(Object resID, Object userInfo) {
        InputStream is = null;
        int priv = 0;
        String filePath = null;
        // 权限判断
        priv = this.getPrivilege(resID, userInfo);
        if ((priv & 1) != 1)
            return null;
        try {
            //  获取raq原文件路径，再获取原文件名（去掉扩展名），即为配置文件名
            filePath = this.getFilePath(resID, "query");
            // Same lookup as openInputStream but with type "query", which maps to the "_arg.xml"
            // file beside the report.
            File dir = new File(filePath);
            if (dir.exists())
                is = new FileInputStream(filePath);
            else
                is = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public OutputStream openQueryOutputStream(Object resID, Object userInfo) {
        OutputStream os = null;
        String filePath = null;
        // 权限判断
        if (!this.resourceCanWrite(resID, userInfo))
            return null;
        try {
            filePath = this.getFilePath(resID, "query");
            // Opens the "_arg.xml" companion file for writing, truncating any existing content.
            os = new FileOutputStream(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return os;
    }

    // 获得权限取字节大小，判断具体读取权限的方法为  按位与
    private int getPrivilege(Object resID, Object userInfo) {
        // Opens and closes its own DBAccess for each check, so every permission test costs one
        // database round trip.
        DBAccess dba = null;
        String res_id = String.valueOf(resID);
        // The cast sits outside the try, so a userInfo that is not a UserInfo throws
        // ClassCastException to the caller; a non-numeric resID is only printed and yields 0.
        UserInfo ui = (UserInfo) userInfo;
        int priv = 0;
        try {
            dba = new DBAccess();
            priv = Privilege.getAllPrivileges(ui, Integer.parseInt(res_id), dba);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dba != null)
                dba.close();
        }
        return priv;
    }

    // 根据资源ID获取资源文件在FS上的路径
    private String getFilePath(Object resID, String type) {
        DBAccess dba = null;
        ResultSet rs = null;
        String sql = null;
        String resPath = null;
        String raqName = null;
        String filePath = null;
        new Context();
        try {
            dba = new DBAccess();
            sql = "select res_path from t_res where res_id=?";
            String[] params = {String.valueOf(resID)};
            rs = dba.executeQuery(sql, Arrays.asList(params));
            if (rs.next()) {
                resPath = rs.getString("res_path");
                // A path is built only when "raq" occurs at least twice, ignoring case; otherwise
                // filePath stays null.
                if ((resPath.toLowerCase().indexOf("raq") != resPath.toLowerCase().lastIndexOf("raq"))) {
                    // Takes the text from four characters after the first "raq" through the end of
                    // the next "raq", e.g. "/raq/sales/report.raq" gives "sales/report.raq".
                    raqName = resPath.substring(resPath.indexOf("raq") + 4, resPath.indexOf("raq", resPath.indexOf("raq") + 3) + 3);
                    if ("query".equals(type)) {
                        // Replaces the four-character extension with "_arg.xml", e.g.
                        // "sales/report.raq" becomes "sales/report_arg.xml".
                        raqName = raqName.substring(0, raqName.length() - 4) + "_arg.xml";
                    }
                    filePath = basePath + "/" + raqName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dba != null)
                dba.close();
        }
        return filePath;
    }

}
