/*
 * Receives an access token together with its lifetime in seconds in expires_in.
 */
package com.garsavel.model.dto;

import lombok.Data;

/**
 * @Description: 获取 access_token 返回参数
 */
@Data
public class TokenResponseDTO {
	private Integer errcode;
	private String errmsg;
	private String access_token;
	private Integer expires_in;
}
