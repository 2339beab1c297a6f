/*
 * Returned to a page for config: the corp id as appId, timestamp, nonce, SHA-1 signature and the
 * allowed APIs.
 */
package com.garsavel.model.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description: 前端 config 配置授权所需签名
 */
@Data
public class ConfigSignatureResponseDTO {
	private String appId;
	private String timestamp;
	private String nonceStr;
	private String signature;
	private List<String> jsApiList;
}
