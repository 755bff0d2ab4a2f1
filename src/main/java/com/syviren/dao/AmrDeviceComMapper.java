/*
 * Registers a MyBatis mapper that declares no methods of its own.
 */
package com.syviren.dao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrDeviceComMapper {
}
