/*
 * Receives a member's details. department holds the ids of all departments the member belongs to,
 * and errcode reports failure.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 读取成员详细信息返回参数
 */
@Data
public class UserInfoResponseDTO {
	private Integer errcode;
	private String errmsg;
	private String userid;
	private String name;
	private List<Integer> department;
	private String position;
	private String mobile;
	private String gender;
	private String email;
	private Integer status;
}
