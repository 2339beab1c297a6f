/*
 * Drives WXWorkServiceImpl through contexts built by the shared RUNNER. A MockRestServiceServer
 * bound to the context's RestTemplate answers in place of the API. Each test registers the
 * requests it expects, in order, with canned JSON or byte replies, then calls the service and
 * checks the parsed results. run clears the cached tokens first and afterwards verifies that every
 * expected request was made. Because expectations are ordered and a cached token triggers no
 * request, the number of expectToken calls shows how often a token is fetched. The callback tests
 * use fixed encrypted values and no mock requests.
 */
package com.garsavel.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsavel.config.WXWorkAutoConfiguration;
import com.garsavel.model.dto.AgentConfigSignatureResponseDTO;
import com.garsavel.model.dto.ConfigSignatureResponseDTO;
import com.garsavel.model.dto.DepartmentDataResponseDTO;
import com.garsavel.model.dto.TagUserResponseDTO;
import com.garsavel.model.vo.UserIdResponseVO;
import com.garsavel.service.EhcacheService;
import com.garsavel.service.WXWorkService;
import com.garsavel.util.MathUtils;
import com.google.common.collect.Multimap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * @description 企业微信服务测试，经自动配置创建的 bean，服务端由 MockRestServiceServer 代替.
 */
public class WXWorkServiceImplTest {

    /**
     * The base of every expected URL: the configured wxwork.api-url followed by /cgi-bin/.
     */
    private static final String API = "http://localhost:8089/cgi-bin/";

    // 回调测试数据：在 Java 之外用下列 token、EncodingAESKey、企业 id、时间戳和随机串加密签名一次生成
    private static final String KEY = "E4RgSWsE16n+IaxWuX0rxJgT2/9UyYWCM/NrocE4hSI";
    private static final String TS = "1700000000";
    private static final String NONCE = "nonce123";
    private static final String ECHO = "HqezQz2f//CXOG1DfgdPXUBcB69Lpi1xVjCJm5LD0npxL608LAAVRPzCQuaG91vToWhSBRwCJNZtzNhlrDCkUw==";
    /**
     * The signature of ECHO under TS and NONCE; the refusal test pairs it with MSG to force a
     * mismatch.
     */
    private static final String ECHO_SIG = "f366e90ae110892a306fcb732916361d805493d6";
    private static final String MSG = "ItdO/OcJgEbh56u1a+jWJsIFs5ZBbqzuvUi/aKlgoc8cTv6+eIfu0n/lfFD/9KX4ZhxuQyPZohAIVodJU7nMNAZIA5S9QDesSjFgNeXKS6S6tigV/3fZtJdntjog0lOW+UV/MgDrY+n094redw5pxkVvAHmgSuEQ5LHY/21w3/aTFS6u0NNgl0CwOFmwK5OtcsiZwBkLkXz6CoviTwil2gmn8ITlbkr5N+ae01y5kSIlf1IVQ4YI4KP6pwD6Axmv";
    /**
     * The signature of MSG; pairing it with ECHO in verifyUrl must fail.
     */
    private static final String MSG_SIG = "c0c41e1ab8d3b5145ee82b2535ee30d5e5fc71b7";
    // 同一消息，receiveId 为另一企业 id
    private static final String OTHER = "+WoOucIJm0di889CrA88yKFpMBTx6Dxyx1VWFVRxHvvMB1ApJyc2rhUCUXR51dXx7uxPWjAcUnrBUTXqxZR7D7kOIhm6jnds28U/5ciZ01FEEA/KAmwOyi1kEWiamtghtUw8miwV+bIJnvVGXGPYoJbumVyQCR08EyA4KvHOQ+35esvVdXA5Jzx9KTBGQfPgPSkfS/qdiVeGJRMNmpqq+g==";
    /**
     * OTHER carries a valid signature, so only the receiver id check can reject it.
     */
    private static final String OTHER_SIG = "1bee2a0206eb7b3098f7bb79086ba9e58e657087";

    /**
     * Shared with the other test classes. The comma-separated values bind as lists, giving two
     * apps (agent ids 1000002 and 1000003) but a single callback token and key, so the callback
     * tests use index 0.
     */
    public static final ApplicationContextRunner RUNNER = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(WXWorkAutoConfiguration.class))
            .withPropertyValues("wxwork.corp-id=wwcorp0001", "wxwork.api-url=http://localhost:8089",
                    "wxwork.app.agent-id=1000002,1000003", "wxwork.app.secrect=s0,s1",
                    "wxwork.addr-book.secrect=sa", "wxwork.checkin.secrect=sc",
                    "wxwork.callback.token=testtoken", "wxwork.callback.encoding-aes-key=" + KEY);

    /**
     * A test body that receives the service under test and the mock server. It may throw, so test
     * bodies can make checked calls.
     */
    interface Job {
        void run(WXWorkServiceImpl service, MockRestServiceServer server) throws Exception;
    }

    /**
     * @description 缓存管理器为静态共享，先删除 token 与 ticket 缓存，结束时核对所有预期请求均已发出.
     */
    private static void run(Job job) {
        RUNNER.run(context -> {
            // Without this step, a token cached by an earlier context would be reused and the
            // expected gettoken request would never be made, which would fail verify.
            context.getBean(EhcacheService.class).deleteCache(WXWorkServiceImpl.WXWORK_ALIAS);
            // Binding replaces the RestTemplate's request factory, so every call the service makes
            // is checked against the expectations.
            MockRestServiceServer server = MockRestServiceServer.bindTo(context.getBean(RestTemplate.class)).build();
            job.run((WXWorkServiceImpl) context.getBean(WXWorkService.class), server);
            // Fails the test if any registered expectation was never requested.
            server.verify();
        });
    }

    /**
     * Registers one GET for the path, answered with the given JSON as application/json.
     */
    private static void expectGet(MockRestServiceServer server, String path, String json) {
        server.expect(requestTo(API + path)).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    /**
     * Expects the token request for one secret; the corp id and the secret in the query come from
     * the RUNNER settings.
     */
    private static void expectToken(MockRestServiceServer server, String secret, String token) {
        expectGet(server, "gettoken?corpid=wwcorp0001&corpsecret=" + secret,
                "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + token + "\",\"expires_in\":7200}");
    }

    @Test
    void tokenIsFetchedOncePerAppIndexAndCached() {
        run((service, server) -> {
            // Three expectations cover four calls, so the repeated index 1 call must be served
            // from the cache, since an extra gettoken would match nothing.
            expectToken(server, "s1", "T1");
            expectToken(server, "sa", "TA");
            expectToken(server, "sc", "TC");
            // Index 1 uses the second app secret s1, index -1 the address book secret sa, and
            // index -2 the punch-in secret sc.
            assertEquals("T1", service.getTokenCache(1));
            assertEquals("T1", service.getTokenCache(1));
            assertEquals("TA", service.getTokenCache(-1));
            assertEquals("TC", service.getTokenCache(-2));
        });
    }

    @Test
    void invalidAppIndexIsRefusedWithoutRequest() {
        run((service, server) -> {
            // Each call passes an index the method refuses: null, 2 (beyond the two configured
            // apps), -1 for calls tied to an app, and -2 for the address-book department call. No
            // request is expected.
            assertNull(service.getUserId(null, "C1"));
            assertNull(service.getUserInfo(2, "zhangsan"));
            assertNull(service.getUserId(-1, "C1"));
            assertFalse(service.sendTextMsg(-1, "zhangsan", "hi"));
            assertNull(service.getDepartmentData(-2, 1));
        });
    }

    @Test
    void visitorCodeGivesMemberIdAndDetails() {
        run((service, server) -> {
            expectToken(server, "s1", "T1");
            String userIdJson = "{\"errcode\":0,\"UserId\":\"zhangsan\",\"DeviceId\":\"D1\"}";
            // The visitor code is looked up with the token T1 for app index 1, fetched once and
            // reused for the details call.
            expectGet(server, "user/getuserinfo?access_token=T1&code=C1", userIdJson);
            expectGet(server, "user/get?access_token=T1&userid=zhangsan", "{\"errcode\":0,\"userid\":\"zhangsan\",\"name\":\"Zhang San\",\"department\":[1,2]}");
            assertEquals("zhangsan", service.getUserId(1, "C1").getUserId());
            // 应用以 Jackson 读取同一应答时，也得到成员 id 与设备 id
            UserIdResponseVO read = new ObjectMapper().readValue(userIdJson, UserIdResponseVO.class);
            assertEquals("zhangsan", read.getUserId());
            assertEquals("D1", read.getDeviceId());
            assertEquals(Arrays.asList(1, 2), service.getUserInfo(1, "zhangsan").getDepartment());
        });
    }

    @Test
    void addressBookListsDepartmentsMembersAndTags() {
        run((service, server) -> {
            expectToken(server, "sa", "TA");
            // Passing null as the department id yields id=null in the query, which this
            // expectation matches.
            expectGet(server, "department/list?access_token=TA&id=null", "{\"errcode\":0,\"department\":[{\"id\":1,\"name\":\"HQ\",\"parentid\":0,\"order\":1},{\"id\":2,\"name\":\"R&D\",\"parentid\":1,\"order\":2}]}");
            // fetch_child=1 matches the third argument of getDepartmentUser(-1, 1, 1).
            expectGet(server, "user/simplelist?access_token=TA&department_id=1&fetch_child=1", "{\"errcode\":0,\"userlist\":[{\"userid\":\"zhangsan\",\"name\":\"Zhang San\",\"department\":[1]},{\"userid\":\"lisi\",\"name\":\"Li Si\",\"department\":[2]}]}");
            // getTagData and getTagUser take no app index, yet they are expected with the address
            // book token TA, cached from the first call.
            expectGet(server, "tag/list?access_token=TA", "{\"errcode\":0,\"taglist\":[{\"tagid\":1,\"tagname\":\"manager\"}]}");
            expectGet(server, "tag/get?access_token=TA&tagid=1", "{\"errcode\":0,\"tagname\":\"manager\",\"userlist\":[{\"userid\":\"lisi\",\"name\":\"Li Si\"}],\"partylist\":[2]}");
            DepartmentDataResponseDTO departments = service.getDepartmentData(-1, null);
            // Department R&D at position 1 has parentid 1, which is the HQ entry.
            assertEquals(1, departments.getDepartment().get(1).getParentid());
            assertEquals("lisi", service.getDepartmentUser(-1, 1, 1).getUserlist().get(1).getUserid());
            assertEquals("manager", service.getTagData().getTaglist().get(0).getTagname());
            TagUserResponseDTO tagUser = service.getTagUser(1);
            assertEquals("lisi", tagUser.getUserlist().get(0).getUserid());
            assertEquals(Collections.singletonList(2), tagUser.getPartylist());
        });
    }

    @Test
    void textMessageGoesToOneMemberOrAJoinedList() {
        run((service, server) -> {
            expectToken(server, "s1", "T1");
            // Strict JSON match: the three user ids are joined with |, msgtype defaults to text,
            // and agentid 1000003 is the second app's because index 1 is passed.
            server.expect(requestTo(API + "message/send?access_token=T1")).andExpect(method(HttpMethod.POST))
                    .andExpect(content().json("{\"touser\":\"a|b|c\",\"msgtype\":\"text\",\"agentid\":1000003,\"text\":{\"content\":\"hi\"}}", true))
                    .andRespond(withSuccess("{\"errcode\":0,\"errmsg\":\"ok\"}", MediaType.APPLICATION_JSON));
            // A lenient match on touser only; the nonzero errcode 81013 must make sendTextMsg
            // return false.
            server.expect(requestTo(API + "message/send?access_token=T1"))
                    .andExpect(content().json("{\"touser\":\"nobody\"}"))
                    .andRespond(withSuccess("{\"errcode\":81013,\"errmsg\":\"user invalid\",\"invaliduser\":\"nobody\"}", MediaType.APPLICATION_JSON));
            assertTrue(service.sendTextMsg(1, Arrays.asList("a", "b", "c"), "hi"));
            assertFalse(service.sendTextMsg(1, "nobody", "hi"));
            // An empty list sends nothing, since no third expectation exists, and gives false.
            assertFalse(service.sendTextMsg(1, Collections.emptyList(), "hi"));
        });
    }

    @Test
    void mediaIsUploadedUnlessTheFileIsMissing() throws Exception {
        // A real three-byte temporary file, because a missing path is refused before any upload.
        Path file = Files.createTempFile("media", ".jpg");
        Files.write(file, new byte[]{1, 2, 3});
        run((service, server) -> {
            expectToken(server, "s0", "T0");
            // uploadTemp posts multipart form data and puts the type from UploadTypeEnum, image
            // here, in the query.
            server.expect(requestTo(API + "media/upload?access_token=T0&type=image")).andExpect(method(HttpMethod.POST))
                    .andExpect(content().contentTypeCompatibleWith(MediaType.MULTIPART_FORM_DATA))
                    .andRespond(withSuccess("{\"errcode\":0,\"type\":\"image\",\"media_id\":\"M1\",\"created_at\":\"1700000000\"}", MediaType.APPLICATION_JSON));
            server.expect(requestTo(API + "media/uploadimg?access_token=T0")).andExpect(method(HttpMethod.POST))
                    .andRespond(withSuccess("{\"errcode\":0,\"url\":\"http://localhost:8089/media/M2\"}", MediaType.APPLICATION_JSON));
            assertEquals("M1", service.uploadTemp(0, WXWorkServiceImpl.UploadTypeEnum.MEDIA_IMAGE, file.toString()).getMedia_id());
            assertEquals("http://localhost:8089/media/M2", service.uploadImage(0, file.toString()).getUrl());
            // Missing files give null without any request, since no further expectation is
            // registered.
            assertNull(service.uploadTemp(0, WXWorkServiceImpl.UploadTypeEnum.FILE, file + ".missing"));
            assertNull(service.uploadImage(0, file + ".missing"));
        });
    }

    @Test
    void mediaIsDownloadedAndAJsonAnswerGivesNull() {
        run((service, server) -> {
            expectToken(server, "s0", "T0");
            // The binary replies carry non-JSON content types; voice goes through media/get/jssdk.
            server.expect(requestTo(API + "media/get?access_token=T0&media_id=M1")).andRespond(withSuccess(new byte[]{1, 2, 3}, MediaType.IMAGE_JPEG));
            server.expect(requestTo(API + "media/get/jssdk?access_token=T0&media_id=V1")).andRespond(withSuccess(new byte[]{4, 5}, MediaType.parseMediaType("audio/speex")));
            // A JSON reply to a download is an error report, and downloadTemp returns null for it
            // instead of bytes.
            expectGet(server, "media/get?access_token=T0&media_id=bad", "{\"errcode\":40007,\"errmsg\":\"invalid media_id\"}");
            assertArrayEquals(new byte[]{1, 2, 3}, service.downloadTemp(0, "M1"));
            assertArrayEquals(new byte[]{4, 5}, service.downloadVoice(0, "V1"));
            assertNull(service.downloadTemp(0, "bad"));
        });
    }

    @Test
    void checkinRecordsUseTheCheckinToken() {
        run((service, server) -> {
            // getCheckinData takes no app index and uses the punch-in secret sc.
            expectToken(server, "sc", "TC");
            // The body is matched strictly, so only the four request fields may be sent; type 3
            // and the times pass through unchanged.
            server.expect(requestTo(API + "checkin/getcheckindata?access_token=TC")).andExpect(method(HttpMethod.POST))
                    .andExpect(content().json("{\"opencheckindatatype\":3,\"starttime\":1700000000,\"endtime\":1700086400,\"useridlist\":[\"a\",\"b\"]}", true))
                    .andRespond(withSuccess("{\"errcode\":0,\"checkindata\":[{\"userid\":\"b\",\"checkin_type\":\"on\",\"checkin_time\":1700000100}]}", MediaType.APPLICATION_JSON));
            assertEquals(1700000100L, service.getCheckinData(3, 1700000000L, 1700086400L, Arrays.asList("a", "b")).getCheckindata().get(0).getCheckin_time());
        });
    }

    @Test
    void jsapiTicketsAreCachedAndSignTheCutUrl() {
        run((service, server) -> {
            // One token fetch serves both ticket requests, because the token is cached after the
            // first one.
            expectToken(server, "s0", "T0");
            expectGet(server, "get_jsapi_ticket?access_token=T0", "{\"errcode\":0,\"ticket\":\"J0\",\"expires_in\":7200}");
            expectGet(server, "ticket/get?access_token=T0&type=agent_config", "{\"errcode\":0,\"ticket\":\"A0\",\"expires_in\":7200}");
            // The ticket is fetched here, and the cached J0 then signs getConfigSignature without
            // a second request.
            assertEquals("J0", service.getJsapiTicketCache(0));
            ConfigSignatureResponseDTO config = service.getConfigSignature(0, "http://localhost/page/#/home");
            assertEquals("wwcorp0001", config.getAppId());
            assertEquals(MathUtils.sha1Hex("jsapi_ticket=J0&noncestr=" + config.getNonceStr() + "&timestamp=" + config.getTimestamp()
                    + "&url=http://localhost/page"), config.getSignature());
            AgentConfigSignatureResponseDTO agentConfig = service.getAgentConfigSignature(0, "http://localhost/page/");
            // agentid 1000002 is the first app's, matching index 0, and the agent signature uses
            // the agent_config ticket A0.
            assertEquals(1000002, agentConfig.getAgentid());
            assertEquals(MathUtils.sha1Hex("jsapi_ticket=A0&noncestr=" + agentConfig.getNonceStr() + "&timestamp=" + agentConfig.getTimestamp()
                    + "&url=http://localhost/page"), agentConfig.getSignature());
            // getAgentConfigSignature cached the agent ticket, so this read needs no request.
            assertEquals("A0", service.getJsapiTicketAgentCache(0));
        });
    }

    @Test
    void callbackVerifiesTheUrlAndDecryptsAMessage() {
        run((service, server) -> {
            MockHttpServletResponse response = new MockHttpServletResponse();
            // verifyUrl returns true and writes the decrypted echostr to the response body.
            assertTrue(service.verifyUrl(0, ECHO_SIG, TS, NONCE, ECHO, response));
            assertEquals("echo-123", response.getContentAsString());
            response = new MockHttpServletResponse();
            // A decrypted message is answered with success in the body.
            Multimap<String, String> message = service.callback(0, MSG_SIG, TS, NONCE, body(MSG), response);
            assertEquals("success", response.getContentAsString());
            // The multimap keys are element paths joined with dots, starting from the root xml
            // element, and each key maps to the element's text.
            assertEquals(Collections.singleton("wwcorp0001"), message.get("xml.ToUserName"));
            assertEquals(Collections.singleton("你好"), message.get("xml.Content"));
        });
    }

    @Test
    void callbackRefusesWrongSignatureOtherCorpAndDoctype() {
        run((service, server) -> {
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Each refusal leaves the response untouched, which is checked at the end. The message
            // signature does not fit ECHO, the echo signature does not fit MSG, OTHER fails the
            // receiver id check, and the parser refuses the DOCTYPE.
            assertFalse(service.verifyUrl(0, MSG_SIG, TS, NONCE, ECHO, response));
            assertNull(service.callback(0, ECHO_SIG, TS, NONCE, body(MSG), response));
            assertNull(service.callback(0, OTHER_SIG, TS, NONCE, body(OTHER), response));
            assertNull(service.callback(0, MSG_SIG, TS, NONCE, "<!DOCTYPE xml>" + body(MSG), response));
            assertEquals("", response.getContentAsString());
        });
    }

    private static String body(String encrypt) {
        // Wraps a ciphertext in the callback XML envelope. The signatures cover only the Encrypt
        // text, so the ToUserName element does not affect them.
        return "<xml><ToUserName><![CDATA[wwcorp0001]]></ToUserName><Encrypt><![CDATA[" + encrypt + "]]></Encrypt></xml>";
    }

    @Test
    void callbackIpRangesAreListed() {
        run((service, server) -> {
            expectToken(server, "s0", "T0");
            // The IP ranges come back as CIDR strings in the server's order.
            expectGet(server, "getcallbackip?access_token=T0", "{\"errcode\":0,\"errmsg\":\"ok\",\"ip_list\":[\"127.0.0.1/32\",\"127.0.1.0/24\"]}");
            assertEquals(Arrays.asList("127.0.0.1/32", "127.0.1.0/24"), service.getCallbackIp(0).getIp_list());
        });
    }
}
