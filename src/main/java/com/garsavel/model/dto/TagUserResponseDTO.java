/*
 * Receives the members of one tag: users listed by id and name, plus partylist, the ids of the
 * departments attached to the tag.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取标签成员返回参数
 */
@Data
public class TagUserResponseDTO {
	private Integer errcode;
	private String errmsg;
	private String tagname;
	private List<User> userlist;
	private List<Integer> partylist;

	/**
	 * @Description: 标签成员
	 */
	@Data
	public static class User {
		private String userid;
		private String name;
	}
}
