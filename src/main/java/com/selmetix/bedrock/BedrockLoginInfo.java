package com.selmetix.bedrock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从 Login 包的 JWT 中读取 XUID 与显示名（只解码，不校验签名）。解析失败不抛异常。
 */
public final class BedrockLoginInfo {

    /** header.payload.signature；header 以 {" 开头，Base64url 后为 eyJ。 */
    private static final Pattern JWT = Pattern.compile("eyJ[A-Za-z0-9_-]*\\.([A-Za-z0-9_-]+)\\.[A-Za-z0-9_-]*");

    /** 0 = 无 XUID（离线账号或缺失）。 */
    public final long xuid;
    /** 从不为 null。 */
    public final String displayName;

    private BedrockLoginInfo(long xuid, String displayName) {
        this.xuid = xuid;
        this.displayName = displayName;
    }

    /**
     * authPayloadText 可以是链 JSON 或 AuthPayload 的 toString，里面的 JWT 逐个扫描：
     * 链里 extraData 的 XUID/displayName，新版 token 的 xid/xname；名字最后退回客户端 JWT 的 ThirdPartyName。
     */
    public static BedrockLoginInfo parse(String clientJwt, String authPayloadText) {
        String xuid = null;
        String name = null;
        try {
            for (String payload : payloads(authPayloadText)) {
                if (blank(xuid)) xuid = claim(payload, "XUID", "xid");
                if (blank(name)) name = claim(payload, "displayName", "xname");
            }
            if (blank(name)) {
                for (String payload : payloads(clientJwt)) {
                    name = claim(payload, "ThirdPartyName");
                    if (!blank(name)) break;
                }
            }
        } catch (Throwable ignored) {
        }
        long x = 0L;
        try {
            if (!blank(xuid)) x = Long.parseLong(xuid.trim());
        } catch (NumberFormatException ignored) {
        }
        return new BedrockLoginInfo(x, blank(name) ? "BedrockPlayer" : name);
    }

    private static List<String> payloads(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = JWT.matcher(text);
        while (m.find()) {
            try {
                out.add(new String(Base64.getUrlDecoder().decode(m.group(1)), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /** "key":"value" 或 "key":123，取第一个出现的键。 */
    private static String claim(String json, String... keys) {
        for (String key : keys) {
            Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))").matcher(json);
            if (m.find()) {
                String v = m.group(1) != null ? m.group(1) : m.group(2);
                if (!blank(v)) return v;
            }
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
