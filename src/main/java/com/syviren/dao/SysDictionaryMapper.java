/*
 * MyBatis mapper fetching one sys_dictionary row by the named parameters table and code.
 */
package com.syviren.dao;

import com.syviren.model.SysDictionary;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysDictionaryMapper {

	SysDictionary selectByTableAndCode(@Param("table") String table, @Param("code") String code);
}
