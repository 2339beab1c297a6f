/*
 * Wraps the enterprise messaging server's HTTP API behind WXWorkService. Each public call checks
 * an app index, builds a URL from the configured base address plus an access token, sends it
 * through the shared RestTemplate, and maps the JSON body with Gson. Failures come back as null or
 * false. Tokens and JS-SDK tickets come from getTokenCache and the two ticket caches, which keep
 * them in EhcacheService under one alias and fetch fresh ones only on a miss. Index -2 selects
 * check-in credentials, -1 address-book credentials, and 0 and up an entry in the per-app lists.
 * Callback methods decrypt signed requests with WXBizMsgCrypt, and xmlToMultimap flattens the
 * resulting XML into dotted-path keys.
 */
package com.garsavel.service.impl;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsavel.model.dto.AgentConfigSignatureResponseDTO;
import com.garsavel.model.vo.TextMsgResponseVO;
import com.garsavel.model.dto.CallbackIpResponseDTO;
import com.garsavel.model.dto.CheckinDataRequestDTO;
import com.garsavel.model.dto.CheckinDataResponseDTO;
import com.garsavel.model.dto.ConfigSignatureResponseDTO;
import com.garsavel.model.dto.DepartmentDataResponseDTO;
import com.garsavel.model.dto.DepartmentUserResponseDTO;
import com.garsavel.model.dto.TagDataResponseDTO;
import com.garsavel.model.dto.TagUserResponseDTO;
import com.garsavel.model.dto.TextMsgRequestDTO;
import com.garsavel.model.dto.TicketResponseDTO;
import com.garsavel.model.dto.TokenResponseDTO;
import com.garsavel.model.dto.UploadImageResponseDTO;
import com.garsavel.model.dto.UploadTempResponseDTO;
import com.garsavel.model.vo.UserIdResponseVO;
import com.garsavel.model.dto.UserInfoResponseDTO;
import com.garsavel.properties.WXWorkProperties;
import com.garsavel.service.EhcacheService;
import com.garsavel.service.WXWorkService;
import com.garsavel.util.MathUtils;
import com.garsavel.util.StringUtils;
import com.garsavel.wxwork.AesException;
import com.garsavel.wxwork.WXBizMsgCrypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.xml.sax.SAXException;

/**
 * 企业微信实现类
 */
@SuppressWarnings({"JavadocLinkAsPlainText", "unused"})
public class WXWorkServiceImpl implements WXWorkService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WXWorkServiceImpl.class);

    // Holds tokens and tickets under WXWORK_ALIAS. Keys are the index followed by a suffix, such
    // as 0_token, -1_token, -2_token, 0_ticket and 0_ticket_agent, so each index and kind gets its
    // own entry.
    private final EhcacheService ehcacheService;

    // Carries every outbound call, including the token and ticket fetches that other calls trigger
    // through getTokenCache.
    private final RestTemplate restTemplate;

    // Supplies the base URL and corp id, plus the per-app lists (agent ids, secrets, callback
    // tokens, AES keys). Every list is read with get(appIndex), so position n in each list must
    // describe the same app.
    private final WXWorkProperties wxWorkProperties;

    // Gson instances are thread-safe, so this single static instance serves every request and
    // response mapping.
    public static final Gson GSON = new Gson();

    // Cache name shared by token and ticket entries. Every write through this class passes 7200 as
    // the expiry argument, matching the suffix in the name.
    public static final String WXWORK_ALIAS = "cache:wxwork:7200s";

    // Calls init after the fields are assigned, so a missing corp id stops construction of the
    // service instead of failing on the first API call.
    public WXWorkServiceImpl(EhcacheService ehcacheService, RestTemplate restTemplate, WXWorkProperties wxWorkProperties) {
        this.ehcacheService = ehcacheService;
        this.restTemplate = restTemplate;
        this.wxWorkProperties = wxWorkProperties;
        init();
    }

    // Only the corp id is checked here. A null, empty or whitespace-only value throws
    // RuntimeException, which aborts bean creation; the other properties are read lazily when a
    // call needs them.
    private void init() {
        if (StringUtils.isBlank(wxWorkProperties.getCorpId())) {
            throw new RuntimeException("wxwork 初始化异常：缺少重要参数（参数配置请参考 README.md，项目地址：https://git.example/project/wxwork-spring-boot-starter）");
        }
    }

    // Passes false to checkAppIndex, so only indices 0 and up pass; the address-book index -1 is
    // refused. The code is placed in the query as given and exchanged for a user id with the app's
    // cached token.
    @Override
    public UserIdResponseVO getUserId(Integer appIndex, String code) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            // An invalid index ends the call here with null, before any token is fetched or
            // cached.
            return null;
        }
        //1. 获取 url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/user/getuserinfo" +
                "?access_token=%s" +
                "&code=%s", getTokenCache(appIndex), code);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [{}] userId 返回的信息 = {}", appIndex, responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            // A JSON error reply from the server still parses into the target type without
            // throwing, so a non-null return does not by itself mean success. Only malformed JSON
            // reaches the catch and turns into null.
            return GSON.fromJson(responseEntity.getBody(), UserIdResponseVO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 UserIdResponseVO 对象异常", e);
            return null;
        }
    }

    // Passes true, so -1 is also accepted and then reads the user with the address-book token. -2,
    // and any index past the end of the agent id list, return null.
    @Override
    public UserInfoResponseDTO getUserInfo(Integer appIndex, String userId) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, true)) {
            return null;
        }
        //1. 获取 url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/user/get" +
                "?access_token=%s" +
                "&userid=%s", getTokenCache(appIndex), userId);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [{}] userInfo 返回的信息 = {}", appIndex, responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), UserInfoResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 UserInfoResponseDTO 对象异常", e);
            return null;
        }
    }

    // Same validation as getUserInfo, so -1 uses the address-book token. departmentId is formatted
    // with %s, so a null id appears in the query as the text null.
    @Override
    public DepartmentDataResponseDTO getDepartmentData(Integer appIndex, Integer departmentId) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, true)) {
            return null;
        }
        //1. 获取 url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/department/list" +
                "?access_token=%s" +
                "&id=%s", getTokenCache(appIndex), departmentId);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [{}] departmentData 返回的信息 = {}", appIndex, responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), DepartmentDataResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 DepartmentDataResponseDTO 对象异常", e);
            return null;
        }
    }

    // Accepts -1 like the other directory calls. departmentId and fetchChild go into the query
    // unchanged; a null in either is written as the text null.
    @Override
    public DepartmentUserResponseDTO getDepartmentUser(Integer appIndex, Integer departmentId, Integer fetchChild) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, true)) {
            return null;
        }
        //1. 获取 url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/user/simplelist" +
                "?access_token=%s" +
                "&department_id=%s" +
                "&fetch_child=%s", getTokenCache(appIndex), departmentId, fetchChild);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [{}] departmentUser 返回的信息 = {}", appIndex, responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), DepartmentUserResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 DepartmentUserResponseDTO 对象异常", e);
            return null;
        }
    }

    // Skips checkAppIndex and always asks getTokenCache for index -1, so the address-book secret
    // must be configured for tag calls.
    @Override
    public TagDataResponseDTO getTagData() {
        //1. 获取 url（使用通讯录 token）
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/tag/list" +
                "?access_token=%s", getTokenCache(-1));
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [-1] tagData 返回的信息 = {}", responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), TagDataResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 TagDataResponseDTO 对象异常", e);
            return null;
        }
    }

    // Like getTagData, always uses the address-book token for index -1, with no index argument to
    // validate.
    @Override
    public TagUserResponseDTO getTagUser(Integer tagId) {
        //1. 获取 url（使用通讯录 token）
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/tag/get" +
                "?access_token=%s" +
                "&tagid=%s", getTokenCache(-1), tagId);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [-1] tagUser 返回的信息 = " + responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), TagUserResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 TagUserResponseDTO 对象异常", e);
            return null;
        }
    }

    // Builds the text message body, posts it with the chosen app's token, and returns true only
    // when the parsed reply has errcode 0. userId is passed through as touser, so an already
    // joined list is accepted too.
    @Override
    public boolean sendTextMsg(Integer appIndex, String userId, String content) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return false;
        }
        //1. 创建请求对象
        TextMsgRequestDTO requestDTO = new TextMsgRequestDTO();
        //2. 设置各字段值
        requestDTO.setTouser(userId);
        // The agent id is read with the same index as the token. If the agent id and secret lists
        // are out of step, the message is sent under a token from a different app.
        requestDTO.setAgentid(wxWorkProperties.getApp().getAgentId().get(appIndex));
        TextMsgRequestDTO.Text text = new TextMsgRequestDTO.Text();
        text.setContent(content);
        requestDTO.setText(text);
        //3. 转 JSON
        String json;
        try {
            // A serialization failure is logged and reported as false before any token is fetched
            // or any request is sent.
            json = GSON.toJson(requestDTO);
        } catch (Exception e) {
            LOGGER.error("TextMsgRequestDTO 对象转 JSON 异常", e);
            return false;
        }
        //4. 获取 url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/message/send" +
                "?access_token=%s", getTokenCache(appIndex));
        //5. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(json, requestHeaders);
        //6. 发起请求 并 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        LOGGER.trace("发送 [{}] 消息返回的信息 = {}", appIndex, responseEntity.getBody());
        //7. 响应 JSON 转实体对象
        TextMsgResponseVO responseDTO;
        try {
            responseDTO = GSON.fromJson(responseEntity.getBody(), TextMsgResponseVO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 TextMsgResponseVO 对象异常", e);
            return false;
        }
        // Any nonzero errcode gives false. This includes replies that parsed cleanly but report a
        // server-side error.
        boolean flag = responseDTO.getErrcode() == 0;
        LOGGER.debug("发送 [{}] 消息通知 {} 返回的信息 = {}", appIndex, userId, responseEntity.getBody());
        return flag;
    }

    // Joins the ids with '|' and delegates to the single-user overload, so one request reaches all
    // recipients. For example, [a, b, c] becomes the touser value a|b|c.
    @Override
    public boolean sendTextMsg(Integer appIndex, List<String> userIdList, String content) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return false;
        }
        // An empty list skips the request and returns false. The index is still validated first,
        // so a bad index also yields false.
        int count = userIdList.size();
        StringBuffer stringBuffer = new StringBuffer();
        if (count > 0) {
            // Appends a separator after every id except the last, which is added bare below. This
            // avoids a trailing '|': two ids give a|b.
            for (int i = 0; i < count - 1; i++) {
                stringBuffer.append(userIdList.get(i)).append("|");
            }
            stringBuffer.append(userIdList.get(count - 1));
            return sendTextMsg(appIndex, stringBuffer.toString(), content);
        }
        return false;
    }

    // Uploads a local file as multipart form data to the temporary-media endpoint. typeEnum's code
    // is sent as the type query parameter, and the parsed reply, or null on any failure, is
    // returned.
    @Override
    public UploadTempResponseDTO uploadTemp(Integer appIndex, UploadTypeEnum typeEnum, String filePath) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        //1. 创建文件地址 Form
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        FileSystemResource fileSystemResource = new FileSystemResource(filePath);
        // The file resource goes into the form part named file; RestTemplate streams its contents
        // when writing the multipart body.
        form.add("file", fileSystemResource);
        //2. 获取 URL
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/media/upload" +
                "?access_token=%s" +
                "&type=%s", getTokenCache(appIndex), typeEnum.code);
        //3. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        try {
            // The length is read from the file on disk. If the path does not name a readable file,
            // contentLength throws IOException, which is logged, and null is returned before any
            // request.
            requestHeaders.setContentLength(fileSystemResource.contentLength());
        } catch (IOException e) {
            LOGGER.error("上传 [{}] uploadTemp 异常", appIndex, e);
            return null;
        }
        // Adds a form-data content-disposition header with the name media and the file's own name.
        requestHeaders.setContentDispositionFormData("media", fileSystemResource.getFilename());
        //4. 发送请求 获取响应
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(form, requestHeaders);
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        LOGGER.trace("上传 [{}] uploadTemp 返回的信息 = {}", appIndex, responseEntity.getBody());
        //5. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), UploadTempResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 UploadTempResponseDTO 对象异常", e);
            return null;
        }
    }


    // Supplies the type parameter for uploadTemp. code is the value placed in the query, and
    // explain is a readable label exposed through getExplain.
    public enum UploadTypeEnum {

        /**
         * 图片
         */
        MEDIA_IMAGE("image", "图片"),

        /**
         * 语音
         */
        MEDIA_VOICE("voice", "语音"),

        /**
         * 视频
         */
        MEDIA_VIDEO("video", "视频"),

        /**
         * 普通文件
         */
        FILE("file", "普通文件");


        private final String code;

        private final String explain;

        UploadTypeEnum(String code, String explain) {
            this.code = code;
            this.explain = explain;
        }

        public String getCode() {
            return code;
        }

        public String getExplain() {
            return explain;
        }
    }

    // Same flow as uploadTemp, but aimed at the image endpoint, with no type parameter and image
    // as the disposition name.
    @Override
    public UploadImageResponseDTO uploadImage(Integer appIndex, String filePath) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        //1. 创建文件地址 Form
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        FileSystemResource fileSystemResource = new FileSystemResource(filePath);
        form.add("file", fileSystemResource);
        //2. 获取 URL
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/media/uploadimg" +
                "?access_token=%s", getTokenCache(appIndex));
        //3. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        try {
            requestHeaders.setContentLength(fileSystemResource.contentLength());
        } catch (IOException e) {
            LOGGER.error("上传 [{}] uploadImage 异常", appIndex, e);
            return null;
        }
        // The disposition name here is image, where uploadTemp uses media; the form part itself is
        // still called file.
        requestHeaders.setContentDispositionFormData("image", fileSystemResource.getFilename());
        //4. 发送请求 获取响应
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(form, requestHeaders);
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        LOGGER.trace("上传 [{}] uploadImage 返回的信息 = {}", appIndex, responseEntity.getBody());
        //5. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), UploadImageResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 UploadImageResponseDTO 对象异常", e);
            return null;
        }
    }

    // Downloads a temporary media item as raw bytes. The server signals errors with a JSON body,
    // so the Content-Type subtype decides: json means failure, and the body is logged as UTF-8
    // text and null returned; any other type is returned as file bytes. A reply with no
    // Content-Type header makes requireNonNull throw NullPointerException.
    @Override
    public byte[] downloadTemp(Integer appIndex, String mediaId) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        //1. 获取 Url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/media/get" +
                "?access_token=%s" +
                "&media_id=%s", getTokenCache(appIndex), mediaId);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        // 3. 发送请求 获取响应
        HttpEntity<byte[]> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, byte[].class);
        // 4. 判断响应
        if (Objects.requireNonNull(responseEntity.getHeaders().getContentType()).getSubtype().equals("json")) {
            LOGGER.error("下载 [{}] downloadTemp 返回的信息 = {}", appIndex, new String(Objects.requireNonNull(responseEntity.getBody()), StandardCharsets.UTF_8));
            return null;
        }
        // Returns the body bytes as received; nothing is written to disk here.
        return responseEntity.getBody();
    }

    // Same content-type test as downloadTemp, but against the media/get/jssdk endpoint, with the
    // app's token and the given media id.
    @Override
    public byte[] downloadVoice(Integer appIndex, String mediaId) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        //1. 获取 Url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/media/get/jssdk" +
                "?access_token=%s" +
                "&media_id=%s", getTokenCache(appIndex), mediaId);
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        // 3. 发送请求 获取响应
        HttpEntity<byte[]> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, byte[].class);
        // 4. 判断响应
        if (Objects.requireNonNull(responseEntity.getHeaders().getContentType()).getSubtype().equals("json")) {
            LOGGER.error("下载 [{}] downloadVoice 返回的信息 = {}", appIndex, new String(Objects.requireNonNull(responseEntity.getBody()), StandardCharsets.UTF_8));
            return null;
        }
        return responseEntity.getBody();
    }

    // Uses the check-in credentials at index -2 and does no index validation. The time bounds and
    // user list are copied into the request body unchanged, so the caller chooses their units.
    @Override
    public CheckinDataResponseDTO getCheckinData(Integer openCheckinDataType, Long startTime, Long endTime, List<String> userIdList) {
        //1. 创建请求对象
        CheckinDataRequestDTO requestDTO = new CheckinDataRequestDTO();
        //2. 设置各字段值
        requestDTO.setOpencheckindatatype(openCheckinDataType);
        requestDTO.setStarttime(startTime);
        requestDTO.setEndtime(endTime);
        requestDTO.setUseridlist(userIdList);
        //3. 转 JSON
        String json;
        try {
            // A serialization failure is logged and yields null before the check-in token is
            // requested.
            json = GSON.toJson(requestDTO);
        } catch (Exception e) {
            LOGGER.error("CheckinDataRequestDTO 对象转 JSON 异常", e);
            return null;
        }
        //4. 获取 url（使用打卡 token）
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/checkin/getcheckindata" +
                "?access_token=%s", getTokenCache(-2));
        //5. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(json, requestHeaders);
        //6. 发起请求 并 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        LOGGER.trace("获取 [-2] checkinData 返回的信息 = {}", responseEntity.getBody());
        //7. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), CheckinDataResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 CheckinDataResponseDTO 对象异常", e);
            return null;
        }
    }

    // Returns the token for appIndex, fetching and storing one only when the cache has none. For
    // example, index 0 reads key 0_token. No index check is made here, so a public caller must
    // pass -2, -1 or a valid app index.
    public String getTokenCache(Integer appIndex) {
        String cache = ehcacheService.getStringCache(WXWORK_ALIAS, appIndex + "_token");
        LOGGER.debug("获取 [{}] appToken 缓存", appIndex);
        if (cache == null) {
            // On a miss, the value from getToken is written back with 7200 as the expiry. Later
            // calls reuse it until the cache drops the entry.
            cache = getToken(appIndex);
            ehcacheService.setStringCache(WXWORK_ALIAS, appIndex + "_token", cache, 7200L);
            LOGGER.debug("设置 [{}] appToken 缓存", appIndex);
        }
        return cache;
    }

    // Picks the secret by index: -2 for check-in, -1 for address book, otherwise the entry at
    // appIndex in the app secret list. It then exchanges the secret and corp id for an access
    // token. The switch unboxes appIndex, so a null index throws NullPointerException.
    private String getToken(Integer appIndex) {
        //1. 取得最新 secrect
        String secret;
        switch (appIndex) {
            case -2:
                secret = wxWorkProperties.getCheckin().getSecrect();
                break;
            case -1:
                secret = wxWorkProperties.getAddrBook().getSecrect();
                break;
            default:
                secret = wxWorkProperties.getApp().getSecrect().get(appIndex);
        }
        //2. 获取 URL
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/gettoken?corpid=%s&corpsecret=%s", wxWorkProperties.getCorpId(), secret);
        //3. 设置请求 Header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //4. 发送请求获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        // Only logs that a reply arrived; the body is not logged, so the token value stays out of
        // the log.
        LOGGER.trace("获取 [{}] appToken 已返回", appIndex);
        //5. 响应 JSON 转实体对象
        TokenResponseDTO responseDTO;
        try {
            responseDTO = GSON.fromJson(responseEntity.getBody(), TokenResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 TokenResponseDTO 对象异常", e);
            return null;
        }
        return responseDTO.getAccess_token();
    }

    // Caches the page-level JS-SDK ticket under index plus _ticket, for example 0_ticket. A miss
    // calls getJsapiTicket, which may first fetch and cache a token through getTokenCache.
    @Override
    public String getJsapiTicketCache(Integer appIndex) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        String cache = ehcacheService.getStringCache(WXWORK_ALIAS, appIndex + "_ticket");
        LOGGER.debug("获取 [{}] jsapiTicket 缓存", appIndex);
        if (cache == null) {
            cache = getJsapiTicket(appIndex);
            ehcacheService.setStringCache(WXWORK_ALIAS, appIndex + "_ticket", cache, 7200L);
            LOGGER.debug("设置 [{}] jsapiTicket 缓存", appIndex);
        }
        return cache;
    }

    // Requests the ticket with the app's cached token, so a token miss causes two outbound calls:
    // token first, then ticket.
    private String getJsapiTicket(Integer appIndex) {
        //1. 获取 URL
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/get_jsapi_ticket?access_token=%s", getTokenCache(appIndex));
        //2. 设置请求 Header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
        //3. 发送请求获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [{}] jsapiTicket 已返回", appIndex);
        //4. 响应 JSON 转实体对象
        TicketResponseDTO responseDTO;
        try {
            responseDTO = GSON.fromJson(responseEntity.getBody(), TicketResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 TicketResponseDTO 对象异常", e);
            return null;
        }
        return responseDTO.getTicket();
    }

    // Like getJsapiTicketCache, but the key ends in _ticket_agent. This keeps the agent-config
    // ticket apart from the page ticket of the same app.
    @Override
    public String getJsapiTicketAgentCache(Integer appIndex) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        String cache = ehcacheService.getStringCache(WXWORK_ALIAS, appIndex + "_ticket_agent");
        LOGGER.debug("获取 [{}] jsapiTicketAgent 缓存", appIndex);
        if (cache == null) {
            cache = getJsapiTicketAgent(appIndex);
            ehcacheService.setStringCache(WXWORK_ALIAS, appIndex + "_ticket_agent", cache, 7200L);
            LOGGER.debug("设置 [{}] jsapiTicketAgent 缓存", appIndex);
        }
        return cache;
    }

    // Requests the agent-config ticket from the ticket/get endpoint with type=agent_config, using
    // the app's cached token.
    private String getJsapiTicketAgent(Integer appIndex) {
        //1. 获取 URL
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/ticket/get" +
                "?access_token=%s" +
                "&type=agent_config", getTokenCache(appIndex));
        //2. 设置请求 Header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
        //3. 发送请求获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.debug("获取 [{}] jsapiTicketAgent 已返回", appIndex);
        //4. 响应 JSON 转实体对象
        TicketResponseDTO responseDTO;
        try {
            responseDTO = GSON.fromJson(responseEntity.getBody(), TicketResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 TicketResponseDTO 对象异常", e);
            return null;
        }
        return responseDTO.getTicket();
    }

    // Answers the server's URL verification. WXBizMsgCrypt is built from the app's callback token,
    // its AES key and the corp id. VerifyURL checks the signature and decrypts echostr, and the
    // resulting text is written to the response body. An AesException or a writer failure is
    // logged and returns false.
    @Override
    public boolean verifyUrl(Integer appIndex, String msg_signature, String timestamp, String nonce, String echostr, HttpServletResponse response) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return false;
        }
        try {
            WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(
                    wxWorkProperties.getCallback().getToken().get(appIndex),
                    wxWorkProperties.getCallback().getEncodingAesKey().get(appIndex),
                    wxWorkProperties.getCorpId());
            String data = wxcpt.VerifyURL(msg_signature, timestamp, nonce, echostr);
            LOGGER.info("验证 [{}] url 有效性正常", appIndex);
            response.getWriter().print(data);
            LOGGER.info("响应 [{}] url 成功", appIndex);
            return true;
        } catch (AesException | IOException e) {
            LOGGER.error("验证 [{}] url 有效性异常", appIndex, e);
            return false;
        }
    }

    // Decrypts a pushed message with the app's callback token, AES key and the corp id,
    // acknowledges it with success on the response, and flattens the plain XML. The
    // acknowledgement is written before parsing, so an XML failure in xmlToMultimap still
    // acknowledges the message but returns null.
    @Override
    public Multimap<String, String> callback(Integer appIndex, String msg_signature, String timestamp, String nonce, String xml, HttpServletResponse response) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        String data;
        try {
            WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(
                    wxWorkProperties.getCallback().getToken().get(appIndex),
                    wxWorkProperties.getCallback().getEncodingAesKey().get(appIndex),
                    wxWorkProperties.getCorpId());
            data = wxcpt.DecryptMsg(msg_signature, timestamp, nonce, xml);
            // The decrypted XML is logged in full at info level.
            LOGGER.info("解析 [{}] xml 明文 = {}", appIndex, data);
            response.getWriter().print("success");
            LOGGER.info("响应 [{}] callback 成功", appIndex);
        } catch (AesException | IOException e) {
            LOGGER.error("处理 [{}] callback 异常", appIndex, e);
            return null;
        }
        return xmlToMultimap(data);
    }

    /**
     * xml 转 Multimap
     * < codeKey, codeVal >
     *
     * @param xmlStr xml 字符串
     * @return Multimap 对象
     */
    public Multimap<String, String> xmlToMultimap(String xmlStr) {

        // LinkedHashMultimap keeps keys in document order and lets one path hold several values,
        // such as repeated sibling elements. An identical key and value pair is stored only once.
        Multimap<String, String> map = LinkedHashMultimap.create();

        // Any parse error, or a parser that rejects the feature below, is logged and gives null
        // rather than a partial map.
        try {
            SAXReader reader = new SAXReader();
            //禁止 DOCTYPE 声明，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new ByteArrayInputStream(xmlStr.getBytes(StandardCharsets.UTF_8)));
            Element root = document.getRootElement();
            // The walk starts at the root, so the root's own direct text is considered as well as
            // every descendant.
            listNodes(root, map);
        } catch (DocumentException | SAXException e) {
            LOGGER.error("xml 转 map 异常", e);
            return null;
        }

        return map;
    }

    /**
     * 遍历当前节点下所有节点
     *
     * @param node 节点
     * @param map  map 对象
     */
    private void listNodes(Element node, Multimap<String, String> map) {
        //a. 如果当前节点内容不为空，则输出
        if (StringUtils.isNotBlank(node.getTextTrim())) {
            //设置 nodeName 各级子父结构关系
            NodeName nodeName = new NodeName(node.getName());
            // Prefixes the names of all ancestors. For example, a ToUserName element inside root
            // xml is stored as xml.ToUserName. The blank test above uses trimmed text, but the
            // stored value is the untrimmed text.
            getFullNodeName(node, nodeName);

            LOGGER.trace("{} -> {}", nodeName.getNodeName(), node.getText());
            //放入 map 中
            map.put(nodeName.getNodeName(), node.getText());
        }
        //b. 同时迭代当前节点下面的所有子节点,使用递归
        List<Element> elements = node.elements();
        // Recursion continues even when this element added nothing. Container elements with only
        // whitespace still have their nested leaves collected, depth-first in document order.
        for (Element element : elements) {
            listNodes(element, map);
        }
    }

    /**
     * 递归获取全路径 nodeName，相当于查看 xml 中各节点（标签）之间的父辈关系
     *
     * @param node     当前节点
     * @param nodeName 当前全路径 nodeName 对象
     */
    private void getFullNodeName(Element node, NodeName nodeName) {
        // The root element's parent is the document, not an element, so dom4j returns null and the
        // walk stops. The root contributes its own name but nothing above it.
        if (node.getParent() == null) {
            return;
        }
        // Each step prepends one level. For xml/Event/Key, Key becomes Event.Key, then
        // xml.Event.Key, and the next step stops at the root.
        nodeName.setNodeName(node.getParent().getName() + "." + nodeName.getNodeName());
        getFullNodeName(node.getParent(), nodeName);
    }

    /**
     * 自定义 NodeName 类
     */
    @Data
    @AllArgsConstructor
    public static class NodeName {

        /**
         * 节点名字
         */
        private String nodeName;
    }

    // Builds the page-level JS-SDK config signature. It normalizes the URL, takes the cached page
    // ticket, creates a random UUID nonce and a timestamp in seconds, joins them in key order
    // jsapi_ticket, noncestr, timestamp, url, and passes the string to MathUtils.sha1Hex. The
    // nonce and timestamp are returned alongside the signature, so the page can present exactly
    // the signed values.
    @Override
    public ConfigSignatureResponseDTO getConfigSignature(Integer appIndex, String currentPageUrl) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        //1. currentPageUrl 处理
        currentPageUrl = dealCurrentPageUrl(currentPageUrl);
        //2. 获取 ticket
        String ticket = getJsapiTicketCache(appIndex);
        //3. 获取 nonceStr
        String nonceStr = UUID.randomUUID().toString();
        //4. 获取 timestamp 单位(秒）
        long timestamp = System.currentTimeMillis() / 1000;
        //5. 拼接 signString
        String signString = "jsapi_ticket=" + ticket
                + "&noncestr=" + nonceStr
                + "&timestamp=" + timestamp
                + "&url=" + currentPageUrl;
        //6. 求 signature
        String signature = MathUtils.sha1Hex(signString);
        //7. 生成返回对象
        ConfigSignatureResponseDTO responseDTO = new ConfigSignatureResponseDTO();
        // appId carries the corp id from the properties.
        responseDTO.setAppId(wxWorkProperties.getCorpId());
        responseDTO.setTimestamp(String.valueOf(timestamp));
        responseDTO.setNonceStr(nonceStr);
        responseDTO.setSignature(signature);
        // jsApiList holds one fixed string rather than a list of API names, so callers supply
        // their own list.
        responseDTO.setJsApiList(Lists.newArrayList("所有JS接口列表：https://work.weixin.qq.com/api/doc/90000/90136/90507"));
        LOGGER.trace("获取 [{}] getConfigSignature = {}", appIndex, responseDTO);
        return responseDTO;
    }


    // Same steps as getConfigSignature, but uses the agent-config ticket cached under
    // _ticket_agent. The result also carries the app's agent id, read by appIndex.
    @Override
    public AgentConfigSignatureResponseDTO getAgentConfigSignature(Integer appIndex, String currentPageUrl) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, false)) {
            return null;
        }
        //1. currentPageUrl 处理
        currentPageUrl = dealCurrentPageUrl(currentPageUrl);
        //2. 获取 ticket
        String ticket = getJsapiTicketAgentCache(appIndex);
        //3. 获取 nonceStr
        String nonceStr = UUID.randomUUID().toString();
        //4. 获取 timestamp 单位(秒）
        long timestamp = System.currentTimeMillis() / 1000;
        //5. 拼接 signString
        String signString = "jsapi_ticket=" + ticket
                + "&noncestr=" + nonceStr
                + "&timestamp=" + timestamp
                + "&url=" + currentPageUrl;
        //6. 求 signature
        String signature = MathUtils.sha1Hex(signString);
        //7. 生成返回对象
        AgentConfigSignatureResponseDTO responseDTO = new AgentConfigSignatureResponseDTO();
        responseDTO.setCorpid(wxWorkProperties.getCorpId());
        // The agent id comes from the same index as the ticket, so the two refer to the same app
        // when the lists are aligned.
        responseDTO.setAgentid(wxWorkProperties.getApp().getAgentId().get(appIndex));
        responseDTO.setTimestamp(String.valueOf(timestamp));
        responseDTO.setNonceStr(nonceStr);
        responseDTO.setSignature(signature);
        responseDTO.setJsApiList(Lists.newArrayList("所有JS接口列表：https://work.weixin.qq.com/api/doc/90000/90136/90507"));
        LOGGER.trace("获取 [{}] getAgentConfigSignature = {}", appIndex, responseDTO);
        return responseDTO;
    }

    /**
     * currentPageUrl 处理（去除 '#' 后面和末尾的 '/'）
     *
     * @param currentPageUrl 原始地址
     * @return 处理后的地址
     */
    private String dealCurrentPageUrl(String currentPageUrl) {
        // Drops the fragment. split keeps the text before the first '#', so a/b/#c becomes a/b/,
        // and a URL without '#' is unchanged.
        currentPageUrl = currentPageUrl.split("#")[0];
        // index is the position of the last character, used to test for a trailing slash.
        int index = currentPageUrl.length() - 1;
        // At most one trailing slash is removed: a/b/ becomes a/b, while a/b// becomes a/b/.
        if (currentPageUrl.lastIndexOf("/") == index) {
            currentPageUrl = currentPageUrl.substring(0, index);
        }
        return currentPageUrl;
    }

    // Accepts -1 like the address-book calls, so the callback IP list can be fetched with either
    // an app token or the address-book token.
    @Override
    public CallbackIpResponseDTO getCallbackIp(Integer appIndex) {
        //验证 appIndex 有效性
        if (checkAppIndex(appIndex, true)) {
            return null;
        }
        //1. 获取 url
        String url = String.format(wxWorkProperties.getApiUrl() + "/cgi-bin/getcallbackip" +
                "?access_token=%s", getTokenCache(appIndex));
        //2. 设置请求 header
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
        //3. 发送请求 获取响应
        HttpEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
        LOGGER.trace("获取 [{}] callbackIp 返回的信息 = {}", appIndex, responseEntity.getBody());
        //4. 响应 JSON 转实体对象
        try {
            return GSON.fromJson(responseEntity.getBody(), CallbackIpResponseDTO.class);
        } catch (JsonSyntaxException e) {
            LOGGER.error("JSON 转 CallbackIpResponseDTO 对象异常", e);
            return null;
        }
    }

    /**
     * 验证 appIndex 有效性
     * 有效：返回 false
     * 反之：返回 true
     *
     * @param appIndex       应用下标
     * @param isCheckAddrBook 是否允许 addrBook 下标
     * @return boolean
     */
    private boolean checkAppIndex(Integer appIndex, boolean isCheckAddrBook) {
        // A null index is rejected first, before it is unboxed in the numeric comparisons below.
        if (appIndex == null) {
            LOGGER.error("参数 appIndex 必须非空");
            return true;
        }
        // The upper bound comes from the agent id list. With three agent ids, indices above 2
        // fail. This bound applies in both modes, including the -1 case.
        if (appIndex > wxWorkProperties.getApp().getAgentId().size() - 1) {
            LOGGER.error("参数 appIndex 必须小于 {}", wxWorkProperties.getApp().getAgentId().size());
            return true;
        }
        // With isCheckAddrBook true, the lower bound is -1, which admits the address-book index;
        // otherwise it is 0. Index -2 fails both ways, so among this class's methods only
        // getCheckinData and direct getTokenCache calls reach the check-in token.
        if (isCheckAddrBook) {
            if (appIndex < -1) {
                LOGGER.error("参数 appIndex 必须大于 -2");
                return true;
            }
        } else {
            if (appIndex < 0) {
                LOGGER.error("参数 appIndex 必须大于 -1");
                return true;
            }
        }
        // false means valid. This inverted sense is why each caller returns early when the result
        // is true.
        return false;
    }
}
