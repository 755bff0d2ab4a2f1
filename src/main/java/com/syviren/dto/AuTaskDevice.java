/*
 * Mutable holder for a task device's id, number and meserue_code, with a plain getter and setter
 * per field.
 */
package com.syviren.dto;

/**
 * A device of a task as the flows walk them.
 */
public class AuTaskDevice {

	private String deviceId;
	private String deviceNum;
	/**
	 * The accessors follow this field name as it stands, so the bean property is meserue_code.
	 */
	private String meserue_code;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceNum() {
		return deviceNum;
	}

	public void setDeviceNum(String deviceNum) {
		this.deviceNum = deviceNum;
	}

	public String getMeserue_code() {
		return meserue_code;
	}

	public void setMeserue_code(String meserue_code) {
		this.meserue_code = meserue_code;
	}
}
