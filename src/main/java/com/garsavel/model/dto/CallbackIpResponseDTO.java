/*
 * Plain response holder; Lombok @Data generates getters, setters, equals, hashCode and toString.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 获取企业微信服务器 ip 段返回参数
 */
@Data
public class CallbackIpResponseDTO {
	private Integer errcode;
	private String errmsg;
	private List<String> ip_list;
}
