/*
 * Receives the department list, in which each entry names its parent department by id through
 * parentid.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取部门列表返回参数
 */
@Data
public class DepartmentDataResponseDTO {
	private Integer errcode;
	private String errmsg;
	private List<Department> department;

	/**
	 * @Description: 部门
	 */
	@Data
	public static class Department {
		private Integer id;
		private String name;
		private Integer parentid;
		private Long order;
	}
}
