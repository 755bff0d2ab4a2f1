/*
 * Fills a shared JSON state object for one upgrade run and builds the payloads sent to devices.
 * setUgParams copies settings from the embedded task, falls back to dictionary parameters,
 * computes the file size and block count, and then calls parseParams to split params into
 * paramsMap. setSingleParams adds per-device addressing. The create*FileContent methods read that
 * state or reload the task by code to emit XML or text. createWSFileContent reads paramsMap, so
 * setUgParams must run first.
 */
package com.syviren.aup.service;

import com.alibaba.fastjson.JSONObject;
import com.syviren.aup.dao.AmrServiceTypeMapper;
import com.syviren.aup.dao.AmrUpgradeTaskMapper;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.dto.AuTaskDevice;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrServiceType;
import com.syviren.model.AmrUpgradeTask;
import com.syviren.model.SysDictionary;
import com.syviren.utils.CodeUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CommonProcessUpgrade {
	
	@Autowired SysDictionaryMapper sysDictionaryMapper;
	@Autowired AmDeviceMapper amDeviceMapper;
	@Autowired AmrServiceTypeMapper amrServiceTypeMapper;
	@Autowired AmrUpgradeTaskMapper amrUpgradeTaskMapper;
	/**
	 * Base directory joined to each task's fileDir by plain concatenation, so one of the two must
	 * supply the path separator.
	 */
	@Value("${inhe.upgrade.filePath}") private String filePath;
	/**
	 * Bytes per block that setUgParams passes to fileBlock.
	 */
	private Integer blocksize = 200;
	
	/**
	 * Expects the task as a JSON string under amrUpgradeTask. A null description or startTime
	 * makes decoding or date formatting throw.
	 */
	public void setUgParams(String code,JSONObject rootJson) {
		AmrUpgradeTask amrUpgradeTask = JSONObject.parseObject(rootJson.getString("amrUpgradeTask"),AmrUpgradeTask.class);
		
		try{
			// The description arrives URL-encoded; if decoding fails, only the trace is printed
			// and the encoded text stays.
			amrUpgradeTask.setDescription(URLDecoder.decode(amrUpgradeTask.getDescription(), "UTF-8")); 
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		String v1 = amrUpgradeTask.getV1();
		String v2 = amrUpgradeTask.getV2();
		String v3 = amrUpgradeTask.getV3();
		// The UGPARAMS dictionary row for this code replaces the values only when v1, v2 and v3
		// are all blank, and then it replaces all three. If any one of them is set, the blank ones
		// stay blank.
		if (StringUtils.isBlank(v1) && StringUtils.isBlank(v2) && StringUtils.isBlank(v3)) {
			SysDictionary dics = sysDictionaryMapper.selectByTableAndCode("UGPARAMS", code);
			v1 = dics.getV1();
			v2 = dics.getV2();
			v3 = dics.getV3();
		}
		// v1, v2 and v3 become params, wparams and rparams. parseParams below splits params, so a
		// null v1 makes it throw.
		rootJson.put("params", v1);
		rootJson.put("wparams", v2);
		rootJson.put("rparams", v3);
		
		String switchTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(amrUpgradeTask.getStartTime());
		rootJson.put("switchTime", switchTime);
		rootJson.put("task_code", amrUpgradeTask.getCode());
		rootJson.put("fileName", amrUpgradeTask.getFileName());
		rootJson.put("version", amrUpgradeTask.getVersion());
		// Each call takes a fresh command code and resets the recentTimes, fIndex and fail_times
		// counters to zero.
		rootJson.put("new_cmd_code", CodeUtil.getCmdCode());
		rootJson.put("stop", false);
		rootJson.put("try_times", amrUpgradeTask.getTryTimes());
		rootJson.put("try_cycle", amrUpgradeTask.getTryCycle());
		rootJson.put("file_name", amrUpgradeTask.getFileName());
		rootJson.put("recentTimes", 0);
		rootJson.put("fIndex", 0);
		rootJson.put("fail_times", 0);
		if (amrUpgradeTask.getInvalidTime() != null) {
			rootJson.put("invalidTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(amrUpgradeTask.getInvalidTime()));
		}
		// step counts calls to this method: an absent step becomes 0, and an existing 0 becomes 1
		// on the next call.
		Short step = rootJson.getShort("step");
		if (step == null) {
			step = 0;
		}else {
			step = (short) (step+1);
		}
		rootJson.put("step", step);
		// If the file is missing or lies outside filePath, fileBlock reports -1 while fileSize
		// reports 0.
		rootJson.put("fileBlock", fileBlock(amrUpgradeTask,blocksize));
		rootJson.put("fileSize", fileSize(amrUpgradeTask));
		
		parseParams(rootJson);
	}

	/**
	 * Loads the device and its service type. A missing service type throws InheExceptionBase with
	 * code -10000, and a missing device throws a NullPointerException on the next line.
	 */
	public void setSingleParams(AuTaskDevice auTaskDevice,JSONObject rootJson) {
		AmDevice amDevice = amDeviceMapper.selectByPrimaryKey(auTaskDevice.getDeviceId());
		AmrServiceType amrServiceType = amrServiceTypeMapper.selectByPrimaryKey(amDevice.getServiceTypeCode());
		if (amrServiceType == null) {
			throw new InheExceptionBase(-10000,auTaskDevice.getDeviceNum()+" ServiceType is empty or not found!");
		}
		rootJson.put("read_fail_times", 0);
		rootJson.put("device_address", auTaskDevice.getDeviceNum());
		rootJson.put("device_id", auTaskDevice.getDeviceId());
		rootJson.put("meserue_code", auTaskDevice.getMeserue_code());
		
		// With a controller code, controll_device_address lists the controller and then the
		// device, as "C01,M123"; without one, it is just the device number.
		String controllorCode = StringUtils.isBlank(amDevice.getControllorCode())?"":amDevice.getControllorCode();
		if(StringUtils.isBlank(controllorCode)) {
			rootJson.put("controll_device_address", auTaskDevice.getDeviceNum());
		} else {
			rootJson.put("controll_device_address", amDevice.getControllorCode() + "," + auTaskDevice.getDeviceNum());
		}

		String cardNo = StringUtils.isBlank(amDevice.getCardNo())?"":amDevice.getCardNo();
		String ip = StringUtils.isBlank(amDevice.getIp())?"":amDevice.getIp();
		Integer port = amDevice.getPort()==null?0:amDevice.getPort();
		// Six slash-separated fields, where blank card or IP become empty text and a null port
		// becomes 0, giving for example "S1/0001/D9///0".
		String cmdprofile = amrServiceType.getServiceNo()+"/"+amDevice.getDeviceAddress()+"/"+amrServiceType.getDeviceId()+"/"+cardNo+"/"+ip+"/"+port;
		rootJson.put("cmdprofile", cmdprofile);
	}
	
	/**
	 * Splits params on ';' into key:value pairs, so "DC:1;X:2" gives {DC=1, X=2}. Entries without
	 * a colon are skipped, text after a second colon is dropped, and a repeated key keeps its last
	 * value.
	 */
	public void parseParams(JSONObject rootJson){
		String params = rootJson.getString("params");
		String[] array = params.split(";");
		Map<String,String> map = new HashMap<String,String>();
		for(String entry : array){
			if(entry.indexOf(":")!= -1){
				map.put(entry.split(":", -1)[0], entry.split(":", -1)[1]);
			}
		}
		rootJson.put("paramsMap", map);
	}
	
	/**
	 * Joins filePath and fileDir into a canonical path and returns it only if it stays under the
	 * canonical base, which is the working directory when filePath is empty. A fileDir whose ".."
	 * segments escape the base, or an I/O error, gives null.
	 */
	private File upgradeFile(AmrUpgradeTask amrUpgradeTask) {
		try {
			File base = new File(filePath.isEmpty() ? "." : filePath).getCanonicalFile();
			File f = new File(filePath + amrUpgradeTask.getFileDir()).getCanonicalFile();
			return f.toPath().startsWith(base.toPath()) ? f : null;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Byte length of the task's file, or 0 when the path does not resolve or is not a regular
	 * file.
	 */
	private Long fileSize(AmrUpgradeTask amrUpgradeTask){
		long len =0;
		
		File f = upgradeFile(amrUpgradeTask);
		if (f != null && f.exists () && f.isFile ())
		{
			len = f.length ();
		}
		return len;
	}
	
	/**
	 * Ceiling division of the file length by blocksize: 401 bytes at 200 per block gives 3 and an
	 * empty file gives 0. A missing file returns -1, and a blocksize of 0 throws
	 * ArithmeticException.
	 */
	public Long fileBlock(AmrUpgradeTask amrUpgradeTask,Integer blocksize)
	{
		long result = 0;
		File f = upgradeFile(amrUpgradeTask);
		if (f != null && f.exists () && f.isFile ())
		{
			long len = f.length ();
			result = len%blocksize== 0 ? len/blocksize: len/blocksize+1;
		}
		else
		{
			result = -1;
		}
		return result;
	}
	
	/**
	 * Copies a fixed subset of the state into a new object. version comes from readVersion and
	 * data from last_cmd_data, and absent keys become null values.
	 */
	public JSONObject getCtrJson(JSONObject rootJson)
	{
		JSONObject ctrJson = new JSONObject();
		ctrJson.put("task_code", rootJson.getString("task_code"));
		ctrJson.put("version", rootJson.getString("readVersion"));
		ctrJson.put("device_id", rootJson.getString("device_id"));
		ctrJson.put("device_address", rootJson.getString("device_address"));
		ctrJson.put("data", rootJson.getString("last_cmd_data"));
		return ctrJson;
	}
	
	/**
	 * Values are inserted without XML escaping, and a missing task or meter active time throws.
	 * Qty="8" on the outer item matches its eight children: the nested supplier item plus seven
	 * values.
	 */
	public String createKFFileContent(String code) 
	{
		String suppllier = amrUpgradeTaskMapper.getDeviceSuppllier(code);
		AmrUpgradeTask task = amrUpgradeTaskMapper.selectByPrimaryKey(code);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		sb.append("<item Qty=\"8\">");
		sb.append("<item Qty=\"1\">");
		sb.append("<item value=\"" + suppllier + "\"/>");
		sb.append("</item>");
		sb.append("<item value=\"" + task.getIdentifier() + "\"/>");
		sb.append("<item value=\"43981\"/>");
		sb.append("<item value=\"" + task.getV2() + "\"/>");
		sb.append("<item value=\"" + sdf.format(task.getMeterActiveTime()) + "\"/>");
		sb.append("<item value=\"0\"/>");
		sb.append("<item value=\"5\"/>");
		sb.append("<item value=\"2\"/>");
		sb.append("</item>");
		sb.append("</data>");
		return sb.toString();
	}
	
	/**
	 * Builds the name as wcmd-address-yyyyMMddHHmmss.xml from the current local time, so two calls
	 * for the same pair within one second produce the same name.
	 */
	public String getFileName(String device_address, String wcmd)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return wcmd + "-" + device_address + "-" + sdf.format(new Date()) + ".xml";
	}
	
	/**
	 * Needs code, device_address and paramsMap in the state. It asks selectUpgFailed for failed
	 * devices, passing the address as pid. Qty="6" on the outer item counts the device-list item
	 * plus five values.
	 */
	public String createWSFileContent(JSONObject rootJson) 
	{
		String wparams = rootJson.getString("wparams");
		String dc = rootJson.getJSONObject("paramsMap").getString("DC");

		String code = rootJson.getString("code");
		String device_address = rootJson.getString("device_address");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		AmrUpgradeTask task = amrUpgradeTaskMapper.selectByPrimaryKey(code);
		Map<String,String> map = new HashMap<String,String>();
		map.put("code", code);
		map.put("pid", device_address);
		List<AmDevice> list = amrUpgradeTaskMapper.selectUpgFailed(map);
		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		sb.append("<item Qty=\"6\">");
		
		// If DC is "1" or no device failed, an empty Qty="0" list is written; otherwise the list's
		// Qty equals the number of failed devices, with one address value for each.
		if ("1".equals(dc) || list == null || list.isEmpty()) 
		{
			sb.append("<item Qty=\"0\"/>");
		}
		else if (list != null && list.size() > 0) 
		{
			sb.append("<item Qty=\"" + list.size() + "\">");
			for (AmDevice device : list) 
			{
				sb.append("<item value=\"" + device.getDeviceAddress() + "\"/>");
			}
			sb.append("</item>");
		}
		
		sb.append("<item value=\"" + task.getFileName() + "\"/>");
		sb.append("<item value=\"" + wparams + "\"/>");
		sb.append("<item value=\"" + task.getIdentifier() + "\"/>");
		sb.append("<item value=\"" + fileSize(task) + "\"/>");
		sb.append("<item value=\"" + sdf.format(task.getMeterActiveTime()) + "\"/>");
		sb.append("</item>");
		sb.append("</data>");
		return sb.toString();
	}
	
	/**
	 * Emits a line "1", then CRLF, then the task's v2. With flag "0", the first '1' in v2 becomes
	 * '0', so "11;5" turns into "01;5".
	 */
	public String createIHFileContent(String flag,String code)
	{
		AmrUpgradeTask task = amrUpgradeTaskMapper.selectByPrimaryKey(code);
		String params = task.getV2();
		if ("0".equals(flag)) 
		{
			params = params.replaceFirst("1", "0");
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("1" + "\r\n");
		sb.append(params );
		return sb.toString();
	}
	
	/**
	 * Writes the fixed parameter line four times, once for each index from 2 through 5, each
	 * ending in CRLF; rootJson is never read.
	 */
	private String getFileText(JSONObject rootJson)
	{
		String br = "\r\n";
		final String params = "|90045652|0|1|1|1|48|3|[EK:90045652#1][AK:90045652#1][EK:90045652#1][AK:90045652#1]|0|00112233445566778899AABBCCDDEEFF";
		StringBuffer tmp = new StringBuffer();

		for(int i=2;i<6;i++)
		{
			tmp.append(params + br);
		}
		return tmp.toString();
	}
}
