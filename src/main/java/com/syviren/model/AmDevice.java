/*
 * Mutable bean for one am_device row: id, address, service type code, controllorCode, cardNo, ip
 * and port, and the onlines flag, each read and written through plain accessors.
 */
package com.syviren.model;

/**
 * A row of am_device.
 */
public class AmDevice {

	private String id;
	private String deviceAddress;
	/**
	 * Links the device to amr_service_type, whose rows are keyed by this code; the test base
	 * writes ST1 to both sides.
	 */
	private String serviceTypeCode;
	private String controllorCode;
	private String cardNo;
	private String ip;
	/**
	 * Boxed, so a row with no port stays null instead of 0.
	 */
	private Integer port;
	/**
	 * The test base writes Y here when it creates a device.
	 */
	private String onlines;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getServiceTypeCode() {
		return serviceTypeCode;
	}

	public void setServiceTypeCode(String serviceTypeCode) {
		this.serviceTypeCode = serviceTypeCode;
	}

	public String getControllorCode() {
		return controllorCode;
	}

	public void setControllorCode(String controllorCode) {
		this.controllorCode = controllorCode;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getOnlines() {
		return onlines;
	}

	public void setOnlines(String onlines) {
		this.onlines = onlines;
	}
}
