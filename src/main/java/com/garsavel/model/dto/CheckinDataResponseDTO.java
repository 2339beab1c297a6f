/*
 * Receives punch-in records. The snake_case field names match the JSON keys, and errcode and
 * errmsg carry the server's result status.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取打卡数据返回参数
 */
@Data
public class CheckinDataResponseDTO {
	private Integer errcode;
	private String errmsg;
	private List<CheckinData> checkindata;

	/**
	 * @Description: 打卡记录
	 */
	@Data
	public static class CheckinData {
		private String userid;
		private String groupname;
		private String checkin_type;
		private String exception_type;
		/**
		 * Unix seconds, like the request range.
		 */
		private Long checkin_time;
		private String location_title;
		private String notes;
	}
}
