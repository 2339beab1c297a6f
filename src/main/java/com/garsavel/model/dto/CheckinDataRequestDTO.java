/*
 * Serialized as the getcheckindata POST body, with the start and end times in Unix seconds.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取打卡数据请求参数
 */
@Data
public class CheckinDataRequestDTO {
	private Integer opencheckindatatype;
	private Long starttime;
	private Long endtime;
	private List<String> useridlist;
}
