/*
 * Receives the media id and the type that identify an uploaded temporary file.
 */
package com.garsavel.model.dto;

import lombok.Data;

/**
 * @Description: 上传临时素材返回参数
 */
@Data
public class UploadTempResponseDTO {
	private Integer errcode;
	private String errmsg;
	private String type;
	private String media_id;
	private String created_at;
}
