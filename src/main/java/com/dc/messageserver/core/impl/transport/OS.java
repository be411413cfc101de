/*
 * Maps the os.name system property to a coarse category by testing its lowercased value in order;
 * the first test that matches wins.
 */
package com.dc.messageserver.core.impl.transport;

/**
 * 运行的操作系统类别，由系统属性os.name判断。LINUX和AIX可以使用IPC共享内存通道。
 */
public enum OS {
	LINUX, AIX, WINDOWS, UNIX, OTHERS;

	public static OS getOS() {
		// A missing os.name becomes the empty string, which fails every test and gives OTHERS;
		// "Mac OS X" becomes "mac os x" and gives UNIX.
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("linux")) {
			return LINUX;
		} else if (name.startsWith("aix")) {
			return AIX;
		} else if (name.startsWith("windows")) {
			return WINDOWS;
		} else if (name.startsWith("sunos") || name.startsWith("solaris")
				|| name.startsWith("hp-ux") || name.endsWith("bsd")
				|| name.startsWith("mac") || name.contains("unix")) {
			return UNIX;
		}
		return OTHERS;
	}
}
