/*
 * Holds two fixed sets of names, filled once in the static block, and a helper that reads a
 * Process object's private pid field through ReflectUtils.
 */
package com.cylara.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 获取进程pid。
 */
public final class ProcessUtils
{
	private static final Set<String> systemUsers = new HashSet<String>();
	
	private static final Set<String> protectedProcessNames = new HashSet<String>();
	
	static
	{
		systemUsers.add("root");
		systemUsers.add("system");
		systemUsers.add("shell");
		systemUsers.add("logd");
		systemUsers.add("drm");
		systemUsers.add("media");
		systemUsers.add("radio");
		systemUsers.add("keystore");

		protectedProcessNames.add("su");
		protectedProcessNames.add("ps");
		protectedProcessNames.add("grep");
		protectedProcessNames.add("system");
		protectedProcessNames.add("sdcard");
		protectedProcessNames.add("com.android.systemui");
		protectedProcessNames.add("com.android.launcher");
		protectedProcessNames.add("com.android.defcontainer");
		protectedProcessNames.add("android.process.acore");
	}
	
	/**
	 * 从Process对象获取进程id的pid，失败时返回-1。
	 */
	public static int getPid(Process process)
	{
		try
		{
			// The lookup walks up from the runtime class of process; any failure, including a
			// missing field or a value that is not an Integer, yields -1.
			return (Integer)ReflectUtils.getField(process, "pid");
		}
		catch (Throwable t)
		{
			return -1;
		}
	}
}
