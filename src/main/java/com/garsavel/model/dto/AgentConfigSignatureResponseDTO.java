/*
 * Returned to a page for agentConfig: corp id, agent id, timestamp, nonce, SHA-1 signature and the
 * allowed JS APIs.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 前端 agentConfig 配置授权所需签名
 */
@Data
public class AgentConfigSignatureResponseDTO {
	private String corpid;
	private Integer agentid;
	private String timestamp;
	private String nonceStr;
	private String signature;
	private List<String> jsApiList;
}
