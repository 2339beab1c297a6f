/*
 * Binds the wxwork.* settings used to call the server API and to check callbacks. Lists under app
 * and callback are read by the same application index, so the entries at one position must
 * describe the same app. A comma-separated property value binds as a list.
 */
package com.garsavel.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @description 企业微信配置属性（前缀 wxwork）.
 */
@Data
@ConfigurationProperties(prefix = "wxwork")
public class WXWorkProperties {

    /**
     * @description 企业 id.
     */
    private String corpId;

    /**
     * @description 企业微信服务端 API 地址.
     */
    private String apiUrl = "https://qyapi.weixin.qq.com";

    /**
     * The nested groups start non-null, so a settings file without a group still yields an object
     * to read.
     */
    private App app = new App();

    private AddrBook addrBook = new AddrBook();

    private Checkin checkin = new Checkin();

    private Callback callback = new Callback();

    /**
     * @description 自建应用，按应用下标取值.
     */
    @Data
    public static class App {
        private List<Integer> agentId = new ArrayList<>();
        private List<String> secrect = new ArrayList<>();
    }

    /**
     * @description 通讯录（应用下标 -1）.
     */
    @Data
    public static class AddrBook {
        private String secrect;
    }

    /**
     * @description 打卡（应用下标 -2）.
     */
    @Data
    public static class Checkin {
        private String secrect;
    }

    /**
     * @description 回调，按应用下标取值.
     */
    @Data
    public static class Callback {
        private List<String> token = new ArrayList<>();
        private List<String> encodingAesKey = new ArrayList<>();
    }
}
