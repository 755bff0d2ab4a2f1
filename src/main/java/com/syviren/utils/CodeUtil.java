package com.syviren.utils;

import java.util.UUID;

public class CodeUtil {

	/** A unique code for a device command. */
	public static String getCmdCode() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A unique key for a RocketMQ message. */
	public static String getMqCode() {
		return getCmdCode();
	}
}
