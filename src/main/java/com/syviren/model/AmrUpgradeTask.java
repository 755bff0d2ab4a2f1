/*
 * Mutable bean for one amr_upgrade_task row: what to send (upgrade type, version, file and the v1
 * to v3 parameter texts), when and how often to try, and how far the task has come in status,
 * counts and success rate. The values carried here are checked only by the code that reads them,
 * not by this class.
 */
package com.syviren.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row of amr_upgrade_task.
 */
public class AmrUpgradeTask {

	private String code;
	/**
	 * Picks the upgrade flow; the tests use codes such as 01, 02, 19, 21, 24 and 26 to 29.
	 */
	private String upgType;
	private String description;
	private Date startTime;
	private String version;
	/**
	 * Number of tries and the cycle between them; the tests write tryCycle 0.
	 */
	private Integer tryTimes;
	private Integer tryCycle;
	private String fileName;
	/**
	 * Relative path of the firmware file under inhe.upgrade.filePath, as the tests lay it out;
	 * fileName is its last part.
	 */
	private String fileDir;
	/**
	 * Flow parameters as text; the tests pass KEY:VALUE pairs joined by semicolons, such as
	 * RCMD:R1;WCMD:W1;UPGRADETIME:0, or a comma-separated list.
	 */
	private String v1;
	/**
	 * The tests fill v2 and v3 with pipe-separated texts such as w0|w1|w2|w3 and |r.
	 */
	private String v2;
	private String v3;
	private Date invalidTime;
	private String identifier;
	private Date meterActiveTime;
	private String coperator;
	private String ip;
	private String mac;
	/**
	 * Task state as text; the tests expect 1 while open, 3 once a device reports status 3, and 4
	 * once closed.
	 */
	private String status;
	/**
	 * Y while the task runs and N once it is closed, as the tests check.
	 */
	private String isExecing;
	/**
	 * Total, failed and successful device counts; Short holds at most 32767.
	 */
	private Short tCount;
	private Short fCount;
	private Short sCount;
	/**
	 * Success percentage with two decimals: 2 successes of 3 devices give 66.67, and a reopened
	 * task gets 0.00.
	 */
	private BigDecimal sRate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUpgType() {
		return upgType;
	}

	public void setUpgType(String upgType) {
		this.upgType = upgType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getTryTimes() {
		return tryTimes;
	}

	public void setTryTimes(Integer tryTimes) {
		this.tryTimes = tryTimes;
	}

	public Integer getTryCycle() {
		return tryCycle;
	}

	public void setTryCycle(Integer tryCycle) {
		this.tryCycle = tryCycle;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	public String getV1() {
		return v1;
	}

	public void setV1(String v1) {
		this.v1 = v1;
	}

	public String getV2() {
		return v2;
	}

	public void setV2(String v2) {
		this.v2 = v2;
	}

	public String getV3() {
		return v3;
	}

	public void setV3(String v3) {
		this.v3 = v3;
	}

	public Date getInvalidTime() {
		return invalidTime;
	}

	public void setInvalidTime(Date invalidTime) {
		this.invalidTime = invalidTime;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Date getMeterActiveTime() {
		return meterActiveTime;
	}

	public void setMeterActiveTime(Date meterActiveTime) {
		this.meterActiveTime = meterActiveTime;
	}

	public String getCoperator() {
		return coperator;
	}

	public void setCoperator(String coperator) {
		this.coperator = coperator;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIsExecing() {
		return isExecing;
	}

	public void setIsExecing(String isExecing) {
		this.isExecing = isExecing;
	}

	/**
	 * Names like gettCount keep the field's lowercase first letter, so the mapped property is
	 * tCount; renaming them changes the property name.
	 */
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

	public BigDecimal getsRate() {
		return sRate;
	}

	public void setsRate(BigDecimal sRate) {
		this.sRate = sRate;
	}
}
