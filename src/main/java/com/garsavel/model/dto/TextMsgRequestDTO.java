/*
 * Serialized as the message/send body. touser may hold several user ids joined by a vertical bar.
 */
package com.garsavel.model.dto;

import lombok.Data;

/**
 * @Description: 发送文本消息请求参数
 */
@Data
public class TextMsgRequestDTO {
	private String touser;
	private String msgtype = "text";
	private Integer agentid;
	private Text text;

	/**
	 * @Description: 消息内容
	 */
	@Data
	public static class Text {
		private String content;
	}
}
