package com.syviren.model;

/**
 * A row of amr_service_type, keyed by a device's SERVICE_TYPE_CODE.
 */
public class AmrServiceType {

	private String serviceNo;
	private String deviceId;

	public String getServiceNo() {
		return serviceNo;
	}

	public void setServiceNo(String serviceNo) {
		this.serviceNo = serviceNo;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
