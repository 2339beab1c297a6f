/*
 * Maps the JSON reply of a code-to-user lookup, ignoring unknown fields.
 */
package com.garsavel.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * @Description:  根据code获取用户信息返回参数
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserIdResponseVO {
	private Integer errcode;
	private String errmsg;
	/**
	 * The annotation binds the capitalised JSON key, since Lombok's getUserId would otherwise map
	 * to userId.
	 */
	@JsonProperty("UserId")
	private String UserId;
	@JsonProperty("DeviceId")
	private String DeviceId;
}
