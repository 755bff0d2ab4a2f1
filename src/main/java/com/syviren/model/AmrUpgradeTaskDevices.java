/*
 * Mutable bean for one amr_upgrade_task_devices row, which ties a device to a task and records its
 * result. The tests give a concentrator row TYPE 1 and each meter behind it TYPE 0 with PARENT_ID
 * set to the concentrator.
 */
package com.syviren.model;

import java.util.Date;

/**
 * A row of amr_upgrade_task_devices: one device of a task.
 */
public class AmrUpgradeTaskDevices {

	private String code;
	private String deviceId;
	private String type;
	private String parentId;
	/**
	 * Per the tests, 3 when the device has started, 4 on success and 5 on failure.
	 */
	private String opStatus;
	/**
	 * The tests expect C here once the device reports status 3.
	 */
	private String dataLevel;
	/**
	 * Takes the task's version when the device finishes with success, as the tests check.
	 */
	private String swversion;
	/**
	 * Holds the error text from the device's data, so err=timeout leaves timeout.
	 */
	private String remarks;
	/**
	 * On a concentrator row these count the meters behind it: total, failed and successful.
	 */
	private Short tCount;
	private Short fCount;
	private Short sCount;
	private Date time;
	private Date realTime;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(String opStatus) {
		this.opStatus = opStatus;
	}

	public String getDataLevel() {
		return dataLevel;
	}

	public void setDataLevel(String dataLevel) {
		this.dataLevel = dataLevel;
	}

	public String getSwversion() {
		return swversion;
	}

	public void setSwversion(String swversion) {
		this.swversion = swversion;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public Short gettCount() {
		return tCount;
	}

	public void settCount(Short tCount) {
		this.tCount = tCount;
	}

	public Short getfCount() {
		return fCount;
	}

	public void setfCount(Short fCount) {
		this.fCount = fCount;
	}

	public Short getsCount() {
		return sCount;
	}

	public void setsCount(Short sCount) {
		this.sCount = sCount;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Date getRealTime() {
		return realTime;
	}

	public void setRealTime(Date realTime) {
		this.realTime = realTime;
	}
}
