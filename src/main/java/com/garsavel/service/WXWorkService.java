package com.garsavel.service;

import com.google.common.collect.Multimap;
import com.garsavel.model.dto.AgentConfigSignatureResponseDTO;
import com.garsavel.model.dto.CallbackIpResponseDTO;
import com.garsavel.model.dto.CheckinDataResponseDTO;
import com.garsavel.model.dto.ConfigSignatureResponseDTO;
import com.garsavel.model.dto.DepartmentDataResponseDTO;
import com.garsavel.model.dto.DepartmentUserResponseDTO;
import com.garsavel.model.dto.TagDataResponseDTO;
import com.garsavel.model.dto.TagUserResponseDTO;
import com.garsavel.model.dto.UploadImageResponseDTO;
import com.garsavel.model.dto.UploadTempResponseDTO;
import com.garsavel.model.vo.UserIdResponseVO;
import com.garsavel.model.dto.UserInfoResponseDTO;
import com.garsavel.service.impl.WXWorkServiceImpl;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * @description 企业微信服务接口
 */
public interface WXWorkService {

    /**
     * @description 获取访问用户身份.
     * @param appIndex 应用下标
     * @param code 成员授权code
     * @return com.garsavel.model.vo.UserIdResponseVO
     */
    UserIdResponseVO getUserId(Integer appIndex, String code);

    /**
     * @description 获取访问用户详细信息.
     * @param appIndex 应用下标
     * @param userId 成员id
     * @return com.garsavel.model.dto.UserInfoResponseDTO
     */
    UserInfoResponseDTO getUserInfo(Integer appIndex, String userId);

    /**
     * @description 获取部门列表.
     * @param appIndex 应用下标
     * @param departmentId 部门id，不填为获取全部
     * @return com.garsavel.model.dto.DepartmentDataResponseDTO
     */
    DepartmentDataResponseDTO getDepartmentData(Integer appIndex, Integer departmentId);

    /**
     * @description 获取部门成员.
     * @param appIndex 应用下标
     * @param departmentId 部门id
     * @param fetchChild 是否递归获取子部门下面的成员：1-递归获取，0-只获取本部门
     * @return com.garsavel.model.dto.DepartmentUserResponseDTO
     */
    DepartmentUserResponseDTO getDepartmentUser(Integer appIndex, Integer departmentId, Integer fetchChild);

    /**
     * @description 获取标签列表.
     * @return com.garsavel.model.dto.TagDataResponseDTO
     */
    TagDataResponseDTO getTagData();

    /**
     * @description 获取标签成员.
     * @param tagId 标签id
     * @return com.garsavel.model.dto.TagUserResponseDTO
     */
    TagUserResponseDTO getTagUser(Integer tagId);

    /**
     * @description 单聊发送消息.
     * @param appIndex 应用下标
     * @param userId 消息接收者的用户id
     * @param content 消息内容
     * @return boolean
     */
    boolean sendTextMsg(Integer appIndex, String userId, String content);

    /**
     * @description 同时发送消息.
     * @param appIndex 应用下标
     * @param userIds 消息接收者的用户id列表
     * @param content 消息内容
     * @return boolean
     */
    boolean sendTextMsg(Integer appIndex, List<String> userIds, String content);

    /**
     * @description 上传临时素材.
     * @param appIndex 应用下标
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @return com.garsavel.model.dto.UploadTempResponseDTO
     */
    UploadTempResponseDTO uploadTemp(Integer appIndex, WXWorkServiceImpl.UploadTypeEnum fileType, String filePath);

    /**
     * @description 上传图片.
     * @param appIndex 应用下标
     * @param filePath 文件路径
     * @return com.garsavel.model.dto.UploadImageResponseDTO
     */
    UploadImageResponseDTO uploadImage(Integer appIndex, String filePath);

    /**
     * @description 下载临时素材.
     * @param appIndex 应用下标
     * @param mediaId 媒体文件id
     * @return byte[]
     */
    byte[] downloadTemp(Integer appIndex, String mediaId);

    /**
     * @description 下载临时语音素材.
     * @param appIndex 应用下标
     * @param mediaId 媒体文件id
     * @return byte[]
     */
    byte[] downloadVoice(Integer appIndex, String mediaId);

    /**
     * @description 获取打卡信息.
     * @param openCheckinDataType 打卡类型
     * @param startTime 开始打卡时间
     * @param endTime   结束打卡时间
     * @param userIds   成员列表
     * @return com.garsavel.model.dto.CheckinDataResponseDTO
     */
    CheckinDataResponseDTO getCheckinData(Integer openCheckinDataType, Long startTime, Long endTime, List<String> userIds);

    /**
     * @description 获取jsapi_ticket缓存.
     * @return java.lang.String
     */
    String getJsapiTicketCache(Integer appIndex);

    /**
     * @description 获取jsapi_ticket缓存.
     * @return java.lang.String
     */
    String getJsapiTicketAgentCache(Integer appIndex);

    /**
     * @description URL验证.
     * @param appIndex 应用下标
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机字符串
     * @param echoStr 加密的字符串
     * @param response 响应信息
     * @return boolean
     */
    boolean verifyUrl(Integer appIndex, String msgSignature, String timestamp, String nonce, String echoStr, HttpServletResponse response);

    /**
     * @description 回调处理.
     * @param appIndex 应用下标
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机字符串
     * @param body 加密的xml文本body
     * @param response 响应信息
     * @return com.google.common.collect.Multimap<java.lang.String, java.lang.String>
     */
    Multimap<String, String> callback(Integer appIndex, String msgSignature, String timestamp, String nonce, String body, HttpServletResponse response);

    /**
     * @description 前端应用企业微信config配置授权所需签名.
     * @param appIndex 应用下标
     * @param url 网页授权页面URL
     * @return com.garsavel.model.dto.ConfigSignatureResponseDTO
     */
    ConfigSignatureResponseDTO getConfigSignature(Integer appIndex, String url);

    /**
     * @description 前端应用企业微信agentConfig配置授权所需签名.
     * @param appIndex 应用下标
     * @param url 网页授权页面URL
     * @return com.garsavel.model.dto.AgentConfigSignatureResponseDTO
     */
    AgentConfigSignatureResponseDTO getAgentConfigSignature(Integer appIndex, String url);

    /**
     * @description 获取企业微信服务器的ip段.
     * @param appIndex 应用下标
     * @return com.garsavel.model.dto.CallbackIpResponseDTO
     */
    CallbackIpResponseDTO getCallbackIp(Integer appIndex);

}
