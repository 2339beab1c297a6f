/*
 * Receives a JS-SDK ticket together with its lifetime in seconds in expires_in.
 */
package com.garsavel.model.dto;

import lombok.Data;

/**
 * @Description: 获取 jsapi_ticket 返回参数
 */
@Data
public class TicketResponseDTO {
	private Integer errcode;
	private String errmsg;
	private String ticket;
	private Integer expires_in;
}
