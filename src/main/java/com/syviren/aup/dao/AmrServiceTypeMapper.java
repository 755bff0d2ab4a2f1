/*
 * MyBatis mapper for service-type records keyed by a string id. It offers insert, select, delete
 * and several update variants, and the int-returning calls report affected-row counts.
 */
package com.syviren.aup.dao;

import com.syviren.model.AmrServiceType;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrServiceTypeMapper {
    int deleteByPrimaryKey(String id);

    int insert(AmrServiceType record);

    int insertSelective(AmrServiceType record);

    AmrServiceType selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(AmrServiceType record);

    int updateByPrimaryKeyWithBLOBs(AmrServiceType record);

    int updateByPrimaryKey(AmrServiceType record);
}
