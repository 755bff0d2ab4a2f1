/*
 * Upgrade handler contract: start, execute and stop each take the shared JSON state and return a
 * boolean.
 */
package com.syviren.aup.service;

import com.alibaba.fastjson.JSONObject;

public interface IProcessUpgrade {

	public boolean start(JSONObject rootJson);
	public boolean execute(JSONObject rootJson);
	public boolean stop(JSONObject rootJson);
}
