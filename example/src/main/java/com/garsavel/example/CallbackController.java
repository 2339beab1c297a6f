/*
 * Exposes /callback for application index 0 of the configured callback lists. A GET carrying
 * msg_signature, timestamp, nonce and echostr goes to WXWorkService.verifyUrl, and a POST with the
 * raw XML body goes to WXWorkService.callback. Both handlers return void because the service
 * writes the reply straight into the HttpServletResponse.
 */
package com.garsavel.example;

import com.garsavel.service.WXWorkService;
import com.google.common.collect.Multimap;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 应用 0 的回调 URL：GET 验证 URL，POST 接收消息，均经 HttpServletResponse 应答.
 */
@RestController
public class CallbackController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CallbackController.class);

    private final WXWorkService wxWorkService;

    public CallbackController(WXWorkService wxWorkService) {
        this.wxWorkService = wxWorkService;
    }

    @GetMapping("/callback")
    public void verifyUrl(@RequestParam("msg_signature") String msgSignature, @RequestParam String timestamp,
                          @RequestParam String nonce, @RequestParam String echostr, HttpServletResponse response) {
        wxWorkService.verifyUrl(0, msgSignature, timestamp, nonce, echostr, response);
    }

    @PostMapping("/callback")
    public void callback(@RequestParam("msg_signature") String msgSignature, @RequestParam String timestamp,
                         @RequestParam String nonce, @RequestBody String body, HttpServletResponse response) {
        // The returned multimap is null when the signature, XML or decryption check fails, and the
        // log then prints null.
        Multimap<String, String> message = wxWorkService.callback(0, msgSignature, timestamp, nonce, body, response);
        LOGGER.info("回调消息 = {}", message);
    }
}
