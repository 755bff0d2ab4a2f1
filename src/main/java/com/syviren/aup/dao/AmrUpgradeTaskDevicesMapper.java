/*
 * MyBatis mapper for upgrade-task device rows. Its primary-key operations take a whole record
 * instead of a single id. It adds status lookups by task code and a count query driven by a
 * parameter map.
 */
package com.syviren.aup.dao;

import com.syviren.model.AmrUpgradeTaskDevices;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AmrUpgradeTaskDevicesMapper {
    int deleteByPrimaryKey(AmrUpgradeTaskDevices record);

    int insert(AmrUpgradeTaskDevices record);

    int insertSelective(AmrUpgradeTaskDevices record);

    AmrUpgradeTaskDevices selectByPrimaryKey(AmrUpgradeTaskDevices record);
    
    int selectStatusByCode(String code);
    
    int selectStatusByCode0(String code);

 	int selectMeterStatusByCode(String code);
 	
 	int selectConcentratorStatusByCode(String code);

    int updateByPrimaryKeySelective(AmrUpgradeTaskDevices record);

    int updateByPrimaryKey(AmrUpgradeTaskDevices record);
    
    short countStatic(Map map);
    
    /**
     * Joins task-device rows to devices by device id and returns the CODE of the row whose device
     * address matches. A single String result means MyBatis raises an error if several rows match.
     */
    @Select("SELECT CODE FROM amr_upgrade_task_devices a,am_device b WHERE b.DEVICE_ADDRESS=#{device_address} AND a.DEVICE_ID=b.ID")
    public String getCode(String device_address);
}
