/*
 * Declares the operations a report resource store must provide: listing resources, checking
 * permissions, looking up names, and opening streams by ID, by name and for query files.
 * getResourceSystem is the entry point, creating the implementation by class name through
 * reflection with its no-arg constructor. Each call builds a new instance, so nothing is shared
 * between callers. If loading or creating the class fails, the error is printed and null is
 * returned, so callers must check the result before using it.
 */
package com.ixrotor.ngr.common;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ResourceSystem {

    public ResourceSystem() {
    }

    public static ResourceSystem getResourceSystem() {
        ResourceSystem rs = null;
        String className = null;
        // Fixed to RBPResourceSystem; changing the implementation means changing this name, and
        // the class must keep a public no-arg constructor.
        className = "com.ixrotor.ngr.common.RBPResourceSystem";
        try {
            // 读取该资源系统的实现
            rs = (ResourceSystem) Class.forName(className).newInstance();
        } catch (Exception e) {
            // Errors are only printed, so a failed lookup reaches the caller as a null result.
            e.printStackTrace();
        }
        return rs;
    }

    // 根据父节点编号和希望要检索的资源的类型，得到资源列表（子节点资源）
    public abstract Object[] listResources(Object parentID, int[] types);

    // 判断当前用户是否对资源有读取权限
    public abstract boolean resourceCanRead(Object resID, Object userInfo);

    // 判断当前用户是否对资源有写入权限
    public abstract boolean resourceCanWrite(Object resID, Object userInfo);

    // 判断当前用户是否对资源有创建权限
    public abstract boolean resourceCanCreate(Object resID, Object userInfo);

    // 判断当前用户是否对资源有删除权限
    public abstract boolean resourceCanDelete(Object resID, Object userInfo);

    // 获得资源读取流(针对文件)
    public abstract InputStream openInputStream(Object resID, Object userInfo);

    // 获得资源写入流(针对文件)
    public abstract OutputStream openOutputStream(Object resID, Object userInfo);

    // 根据资源ID获取资源名称
    public abstract String getResourceName(Object resID);

    // 通过资源名称读取
    public abstract InputStream openInputStreamByName(String name, Object userInfo);

    // 通过资源名称写
    public abstract OutputStream openOutputStreamByName(String name, Object userInfo);
    
  //打开query流
    public abstract InputStream openQueryInputStream(Object resID, Object userInfo);
    
    //打开query写入流
    public abstract OutputStream openQueryOutputStream(Object resID, Object userInfo);
}
