/*
 * MyBatis mapper reading one am_device row by primary key or by device address.
 */
package com.syviren.dao;

import com.syviren.model.AmDevice;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmDeviceMapper {

	AmDevice selectByPrimaryKey(String id);

	AmDevice selectByDeviceAddress(String deviceAddress);
}
