/*
 * MyBatis mapper for upgrade tasks keyed by a string code. Besides ordinary record maintenance, it
 * lists task devices by broadcast criteria or by task code, looks up a supplier, finds devices
 * whose upgrade failed, and finds a task by identifier.
 */
package com.syviren.aup.dao;

import com.syviren.dto.AuTaskDevice;
import com.syviren.model.AmDevice;
import com.syviren.model.AmrUpgradeTask;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrUpgradeTaskMapper {
   
	List<AuTaskDevice> getMeterAddressByBroad(Map map);
	
	List<AuTaskDevice> getDeviceAddressBySingle(String code);
	
	List<AuTaskDevice> getDeviceAddressBySingle0(String code);
	
	List<AuTaskDevice> getDeviceAddressBySingle1(String code);
 	
 	List<AuTaskDevice> getConcentratorAddressByBroad(Map map);
	
	String getDeviceSuppllier(String code);
	
	AmrUpgradeTask selectByPrimaryKey(String code);
	
	List<AmDevice> selectUpgFailed(Map map);

    int deleteByPrimaryKey(String code);

    int insert(AmrUpgradeTask record);

    int insertSelective(AmrUpgradeTask record);
    
    /**
     * Returns the task with the matching identifier, or null when no row matches.
     */
    AmrUpgradeTask checkIsNewTask(String identifier);

    int updateByPrimaryKeySelective(AmrUpgradeTask record);

    int updateByPrimaryKeyWithBLOBs(AmrUpgradeTask record);

    int updateByPrimaryKey(AmrUpgradeTask record);
}
