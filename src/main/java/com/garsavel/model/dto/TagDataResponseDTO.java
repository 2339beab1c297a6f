/*
 * Receives all tags as id and name pairs; a tag id is what the tag member lookup takes.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取标签列表返回参数
 */
@Data
public class TagDataResponseDTO {
	private Integer errcode;
	private String errmsg;
	private List<Tag> taglist;

	/**
	 * @Description: 标签
	 */
	@Data
	public static class Tag {
		private Integer tagid;
		private String tagname;
	}
}
