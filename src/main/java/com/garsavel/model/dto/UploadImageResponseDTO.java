/*
 * Receives the URL at which an uploaded image can be fetched.
 */
package com.garsavel.model.dto;

import lombok.Data;

/**
 * @Description: 上传图片返回参数
 */
@Data
public class UploadImageResponseDTO {
	private Integer errcode;
	private String errmsg;
	private String url;
}
