/*
 * Receives the members of a department, each with a user id, a name and the ids of every
 * department it belongs to.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取部门成员返回参数
 */
@Data
public class DepartmentUserResponseDTO {
	private Integer errcode;
	private String errmsg;
	private List<User> userlist;

	/**
	 * @Description: 成员
	 */
	@Data
	public static class User {
		private String userid;
		private String name;
		private List<Integer> department;
	}
}
