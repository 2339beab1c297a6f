/*
 * Serves the WeCom server calls under /cgi-bin from data.json and two in-memory maps. Each
 * endpoint first checks that the access_token came from gettoken, and app calls also check that it
 * was taken with an app secret. Unlike the real service, nothing here expires and no rate or size
 * limits apply. Errors come back as errcode and errmsg through the ApiError handler.
 */
package com.garsavel.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * @description 企业微信服务端 API 的替身（stand-in），不是真实服务：在 localhost:8089 上只提供 starter 的
 * WXWorkServiceImpl 调用的接口，所有应答由 data.json 与请求内容算出，access_token、ticket 与素材只存于内存.
 */
@SpringBootApplication
@RestController
@RequestMapping("/cgi-bin")
public class WXWorkStubApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(WXWorkStubApplication.class);

    private static final Set<String> MEDIA_TYPES = new LinkedHashSet<>(Arrays.asList("image", "voice", "video", "file"));

    private final JsonNode data;

    /**
     * @description access_token -> 换取它的 secret.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /**
     * @description media_id -> 已上传的素材.
     */
    private final Map<String, Media> media = new ConcurrentHashMap<>();

    public WXWorkStubApplication(ObjectMapper objectMapper) throws IOException {
        this.data = objectMapper.readTree(new ClassPathResource("data.json").getInputStream());
    }

    public static void main(String[] args) {
        SpringApplication.run(WXWorkStubApplication.class, args);
    }

    @GetMapping("/gettoken")
    public Map<String, Object> getToken(@RequestParam(required = false) String corpid, @RequestParam(required = false) String corpsecret) {
        if (!data.get("corpid").asText().equals(corpid)) {
            throw new ApiError(40013, "invalid corpid");
        }
        boolean known = corpsecret != null && (corpsecret.equals(data.get("addrBookSecret").asText())
                || corpsecret.equals(data.get("checkinSecret").asText()) || find("apps", "secret", corpsecret) != null);
        if (!known) {
            throw new ApiError(40001, "invalid secret");
        }
        String token = random();
        // Tokens are kept until the process stops and are never checked against expires_in, so the
        // expired-token error 42001 never occurs here. The real service lets a token lapse after
        // 7200 seconds.
        tokens.put(token, corpsecret);
        return ok("access_token", token, "expires_in", 7200);
    }

    @GetMapping("/user/getuserinfo")
    public Map<String, Object> getUserInfo(@RequestParam(name = "access_token", required = false) String accessToken, @RequestParam(required = false) String code) {
        secretOf(accessToken);
        // Codes are looked up in data.json and can be used any number of times, whereas the real
        // service accepts an OAuth code only once and lets it lapse after five minutes.
        JsonNode oauth = find("codes", "code", code);
        if (oauth == null) {
            throw new ApiError(40029, "invalid code");
        }
        return ok("UserId", oauth.get("userid"), "DeviceId", oauth.get("deviceid"));
    }

    @GetMapping("/user/get")
    public Map<String, Object> getUser(@RequestParam(name = "access_token", required = false) String accessToken, @RequestParam(required = false) String userid) {
        secretOf(accessToken);
        JsonNode user = find("users", "userid", userid);
        if (user == null) {
            throw new ApiError(60111, "userid not found");
        }
        Map<String, Object> answer = ok();
        user.fields().forEachRemaining(field -> answer.put(field.getKey(), field.getValue()));
        return answer;
    }

    /**
     * @description id 缺省或不是数字时答全部部门，否则答该部门及其所有下级部门.
     */
    @GetMapping("/department/list")
    public Map<String, Object> getDepartments(@RequestParam(name = "access_token", required = false) String accessToken, @RequestParam(required = false) String id) {
        secretOf(accessToken);
        Set<Integer> ids = id != null && id.matches("\\d+") ? departmentAndBelow(Integer.parseInt(id)) : null;
        List<JsonNode> departments = new ArrayList<>();
        for (JsonNode department : data.get("departments")) {
            if (ids == null || ids.contains(department.get("id").asInt())) {
                departments.add(department);
            }
        }
        return ok("department", departments);
    }

    @GetMapping("/user/simplelist")
    public Map<String, Object> getDepartmentUsers(@RequestParam(name = "access_token", required = false) String accessToken,
                                                  @RequestParam(name = "department_id", required = false) String departmentId,
                                                  @RequestParam(name = "fetch_child", required = false) String fetchChild) {
        secretOf(accessToken);
        if (departmentId == null || !departmentId.matches("\\d+")) {
            throw new ApiError(60123, "invalid party id");
        }
        int id = Integer.parseInt(departmentId);
        Set<Integer> ids = departmentAndBelow(id);
        if (!"1".equals(fetchChild)) {
            ids = Collections.singleton(id);
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (JsonNode user : data.get("users")) {
            for (JsonNode department : user.get("department")) {
                if (ids.contains(department.asInt())) {
                    users.add(entries("userid", user.get("userid"), "name", user.get("name"), "department", user.get("department")));
                    break;
                }
            }
        }
        return ok("userlist", users);
    }

    @GetMapping("/tag/list")
    public Map<String, Object> getTags(@RequestParam(name = "access_token", required = false) String accessToken) {
        secretOf(accessToken);
        List<Map<String, Object>> tags = new ArrayList<>();
        for (JsonNode tag : data.get("tags")) {
            tags.add(entries("tagid", tag.get("tagid"), "tagname", tag.get("tagname")));
        }
        return ok("taglist", tags);
    }

    @GetMapping("/tag/get")
    public Map<String, Object> getTagUsers(@RequestParam(name = "access_token", required = false) String accessToken, @RequestParam(required = false) String tagid) {
        secretOf(accessToken);
        JsonNode tag = find("tags", "tagid", tagid);
        if (tag == null) {
            throw new ApiError(40068, "invalid tagid");
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (JsonNode userid : tag.get("users")) {
            users.add(entries("userid", userid, "name", find("users", "userid", userid.asText()).get("name")));
        }
        return ok("tagname", tag.get("tagname"), "userlist", users, "partylist", tag.get("departments"));
    }

    /**
     * @description touser 以 '|' 分隔，未知成员以 '|' 拼接答于 invaliduser，成员全部未知时答错误.
     */
    @PostMapping("/message/send")
    public Map<String, Object> sendMessage(@RequestParam(name = "access_token", required = false) String accessToken, @RequestBody JsonNode message) {
        JsonNode app = appOf(accessToken);
        if (app.get("agentid").asInt() != message.path("agentid").asInt()) {
            throw new ApiError(40056, "invalid agentid");
        }
        List<String> delivered = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        // Only touser is read: toparty and totag are ignored, and "@all" is treated as an unknown
        // user and answered in invaliduser, unlike the real call, which sends to everyone visible
        // to the app. Delivery is only a log line of text.content.
        for (String userid : message.path("touser").asText().split("\\|")) {
            (find("users", "userid", userid) != null ? delivered : invalid).add(userid);
        }
        if (delivered.isEmpty()) {
            Map<String, Object> answer = entries("errcode", 81013, "errmsg", "user & party & tag all invalid");
            answer.put("invaliduser", String.join("|", invalid));
            return answer;
        }
        for (String userid : delivered) {
            LOGGER.info("消息 [{}] -> {}：{}", app.get("agentid"), userid, message.path("text").path("content").asText());
        }
        return ok("invaliduser", String.join("|", invalid));
    }

    @PostMapping("/media/upload")
    public Map<String, Object> uploadTemp(@RequestParam(name = "access_token", required = false) String accessToken,
                                          @RequestParam(required = false) String type, MultipartHttpServletRequest request) throws IOException {
        appOf(accessToken);
        if (!MEDIA_TYPES.contains(type)) {
            throw new ApiError(40004, "invalid media type");
        }
        // Temporary media stay in memory until the process stops, while the real service drops
        // them after three days. No size limit per media type is checked here.
        String mediaId = keep(fileOf(request), type);
        return ok("type", type, "media_id", mediaId, "created_at", String.valueOf(System.currentTimeMillis() / 1000));
    }

    @PostMapping("/media/uploadimg")
    public Map<String, Object> uploadImage(@RequestParam(name = "access_token", required = false) String accessToken,
                                           MultipartHttpServletRequest request) throws IOException {
        appOf(accessToken);
        MultipartFile file = fileOf(request);
        if (file.getContentType() == null || !file.getContentType().startsWith("image/")) {
            throw new ApiError(40005, "invalid file type");
        }
        // The url points back at this stub's own /media/get with the new media_id, not at a public
        // image address. Fetching it still goes through appOf, so it needs an app access_token
        // like any download.
        return ok("url", request.getRequestURL().toString().replace("/uploadimg", "/get") + "?media_id=" + keep(file, "image"));
    }

    @GetMapping({"/media/get", "/media/get/jssdk"})
    public ResponseEntity<byte[]> download(@RequestParam(name = "access_token", required = false) String accessToken,
                                           @RequestParam(name = "media_id", required = false) String mediaId) {
        appOf(accessToken);
        Media kept = mediaId == null ? null : media.get(mediaId);
        if (kept == null) {
            throw new ApiError(40007, "invalid media_id");
        }
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(kept.contentType)).body(kept.bytes);
    }

    @PostMapping("/checkin/getcheckindata")
    public Map<String, Object> getCheckinData(@RequestParam(name = "access_token", required = false) String accessToken, @RequestBody JsonNode request) {
        if (!data.get("checkinSecret").asText().equals(secretOf(accessToken))) {
            throw new ApiError(48002, "api forbidden");
        }
        Set<String> userids = new LinkedHashSet<>();
        request.path("useridlist").forEach(userid -> userids.add(userid.asText()));
        // Neither the 30-day span limit nor the 100-user cap of the real call is checked, and
        // records come only from the checkins list in data.json.
        long start = request.path("starttime").asLong();
        long end = request.path("endtime").asLong();
        List<JsonNode> records = new ArrayList<>();
        for (JsonNode record : data.get("checkins")) {
            long time = record.get("checkin_time").asLong();
            if (userids.contains(record.get("userid").asText()) && time >= start && time <= end) {
                records.add(record);
            }
        }
        return ok("checkindata", records);
    }

    @GetMapping("/get_jsapi_ticket")
    public Map<String, Object> getJsapiTicket(@RequestParam(name = "access_token", required = false) String accessToken) {
        appOf(accessToken);
        // Each call makes a fresh random ticket that is not stored or checked anywhere, so no
        // signature built from it is ever verified by this stub.
        return ok("ticket", random(), "expires_in", 7200);
    }

    @GetMapping("/ticket/get")
    public Map<String, Object> getAgentTicket(@RequestParam(name = "access_token", required = false) String accessToken, @RequestParam(required = false) String type) {
        appOf(accessToken);
        if (!"agent_config".equals(type)) {
            throw new ApiError(40058, "invalid type");
        }
        return ok("ticket", random(), "expires_in", 7200);
    }

    @GetMapping("/getcallbackip")
    public Map<String, Object> getCallbackIp(@RequestParam(name = "access_token", required = false) String accessToken) {
        secretOf(accessToken);
        return ok("ip_list", data.get("callbackIps"));
    }

    @ExceptionHandler(ApiError.class)
    public Map<String, Object> onError(ApiError error) {
        LOGGER.info("错误应答 {}：{}", error.code, error.getMessage());
        return entries("errcode", error.code, "errmsg", error.getMessage());
    }

    /**
     * @description 换取 access_token 的 secret，未知 access_token 为错误.
     */
    private String secretOf(String accessToken) {
        String secret = accessToken == null ? null : tokens.get(accessToken);
        if (secret == null) {
            throw new ApiError(40014, "invalid access_token");
        }
        return secret;
    }

    /**
     * @description access_token 所属的应用，非应用 secret 换取的 access_token 为错误.
     */
    private JsonNode appOf(String accessToken) {
        JsonNode app = find("apps", "secret", secretOf(accessToken));
        if (app == null) {
            throw new ApiError(48002, "api forbidden");
        }
        return app;
    }

    private Set<Integer> departmentAndBelow(int id) {
        if (find("departments", "id", String.valueOf(id)) == null) {
            throw new ApiError(60123, "invalid party id");
        }
        Set<Integer> ids = new LinkedHashSet<>(Arrays.asList(id));
        for (JsonNode department : data.get("departments")) {
            int child = department.get("id").asInt();
            if (department.get("parentid").asInt() == id && child != id) {
                ids.addAll(departmentAndBelow(child));
            }
        }
        return ids;
    }

    /**
     * @description 数据文件中 field 的值为 value 的第一项.
     */
    private JsonNode find(String list, String field, String value) {
        for (JsonNode item : data.get(list)) {
            if (item.get(field).asText().equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @description 请求中的第一个文件.
     */
    private MultipartFile fileOf(MultipartHttpServletRequest request) {
        return request.getFileMap().values().stream().findFirst().orElseThrow(() -> new ApiError(41005, "media data missing"));
    }

    /**
     * @description 保存素材，返回新的 media_id.
     */
    private String keep(MultipartFile file, String type) throws IOException {
        String contentType = file.getContentType() == null ? MediaType.APPLICATION_OCTET_STREAM_VALUE : file.getContentType();
        String mediaId = random();
        media.put(mediaId, new Media(file.getBytes(), contentType, type));
        LOGGER.info("素材 {}：{}（{}，{}，{} 字节）", mediaId, file.getOriginalFilename(), type, contentType, file.getSize());
        return mediaId;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> answer = entries("errcode", 0, "errmsg", "ok");
        answer.putAll(entries(keyValues));
        return answer;
    }

    private static Map<String, Object> entries(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * @description 已上传的素材.
     */
    private static class Media {
        private final byte[] bytes;
        private final String contentType;
        private final String type;

        Media(byte[] bytes, String contentType, String type) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.type = type;
        }
    }

    /**
     * @description 以 errcode 与 errmsg 应答的错误.
     */
    private static class ApiError extends RuntimeException {
        private final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
