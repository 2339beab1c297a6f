/*
 * Holds the JSON reply to a text-message send, skipping unknown fields, with Lombok-generated
 * accessors.
 */
package com.garsavel.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * @Description: 发送文本消息辅助类
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextMsgResponseVO {

	/**
	 * Integer, so a reply without errcode leaves it null, not zero.
	 */
	private Integer errcode;
	private String  errmsg;
	private String  invaliduser;
	private String  invalidparty;
	private String  invalidtag;

}
