/*
 * Filters request paths against a black list of URL fragments and a white list of service-code
 * prefixes, both read once from agent Config when the class loads. It also extracts a region code
 * from a request body. shouldSkip returns true for a path that contains any black fragment, or
 * that starts with no white prefix when the white list is non-empty; each rejection is counted by
 * reason in FilterStatsCollector. getRegionCode tries multipart form-data, then URL-encoded pairs,
 * then a JSON-like scan.
 */
package io.evrebex.inst.common.util;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.util.FilterStatsCollector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 这个类仅仅是 pa 专用的
 */
public class PaBlackWhiteChecker {

    private static final Set<String> BLACK_PATHS;
    private static final List<String> WHITE_SERVICE_CODES;

    static {
        Set<String> blackPaths = Config.get().getBlockUrls();

        // 直接通过赋值进行初始化
        BLACK_PATHS = (blackPaths == null ? new HashSet<>(): blackPaths);

        List<String> whiteServiceCodes = Config.get().getWhiteServiceCodes();

        WHITE_SERVICE_CODES = whiteServiceCodes == null ? new ArrayList<>() : whiteServiceCodes;

        LogManager.info("[debug] PaBlackWhiteChecker init", "BLACK_PATHS.size=" + BLACK_PATHS.size() + ", WHITE_SERVICE_CODES.size=" + WHITE_SERVICE_CODES.size() + ", BLACK_PATHS=" + BLACK_PATHS);
    }

    /**
     * pa 专用path 类型
     */
    public static boolean shouldSkip(String path) {


        // With both lists empty nothing is filtered and verify is not called, so no stats are
        // recorded.
        if (BLACK_PATHS.isEmpty() && WHITE_SERVICE_CODES.isEmpty()) {
            return false;
        }

        return !verify(path);
    }

    private static boolean verify(String path) {
        // Black fragments are checked first, so a path containing one is rejected even if it also
        // starts with a white prefix.
        for (String black : BLACK_PATHS) {
            if (path.contains(black)) {
                FilterStatsCollector.record(path, "blacklist");
                return false;
            }
        }

        // Without service codes there is no white list, and every path off the black list passes.
        if (WHITE_SERVICE_CODES.isEmpty()) {
            return true;
        }

        // This is a plain prefix test: white code 10 accepts both 10/a and 1001/b.
        for (String white : WHITE_SERVICE_CODES) {
            if (path.startsWith(white)) {
                return true;
            }
        }

        FilterStatsCollector.record(path, "not_in_whitelist");
        return false;
    }

     /**
     * 三种方式去解析，一种是 form-data、一种是 x-www-form-urlencoded、一种是 json
     * @param content
     * @return
     */
    public static String getRegionCode(String content) {
        // Empty content gives null. Each parser's result is used only if non-empty, except the
        // JSON step, whose result is returned as is and may be an empty string.
        if (StringUtil.isEmpty(content)) {
            return null;
        }

        String regionCode = getRegionCodeFromFormData(content);
        if (!StringUtil.isEmpty(regionCode)) {
            return regionCode;
        }

        // 如果没找到，就按照正常的情况，尝试解析请求内容中携带的内容

        // 尝试从URL编码格式中获取regionCode（驼峰和大写形式）
        regionCode = getRegionCodeFromUrlEncoded(content);
        if (!StringUtil.isEmpty(regionCode)) {
            return regionCode;
        }

        // 尝试从JSON中获取regionCode（驼峰和大写形式）
        return getRegionCodeFromJson(content);
    }

    /**
     * 从form-data格式中获取regionCode
     *
     * @param content 请求内容
     * @return regionCode值，未找到则返回null
     */
    private static String getRegionCodeFromFormData(String content) {
        // 查找 regionCode 字段，支持驼峰和大写形式
        int nameIndex = content.indexOf("name=\"regionCode\"");
        if (nameIndex < 0) {
            nameIndex = content.indexOf("name=\"REGION_CODE\"");
        }
        if (nameIndex < 0) {
            return null;
        }

        // 找到空行
        int valueStart = content.indexOf("\r\n\r\n", nameIndex);
        // The value starts after the first blank line that follows the field name, with the CRLF
        // form preferred; with neither form present the field counts as absent.
        if (valueStart >= 0) {
            valueStart += 4;
        } else {
            valueStart = content.indexOf("\n\n", nameIndex);
            if (valueStart < 0) {
                return null;
            }
            valueStart += 2;
        }

        // 找到下一个分隔符（\r\n- 或 \n-）
        int valueEnd = content.length();
        int crlfBoundary = content.indexOf("\r\n-", valueStart);
        int lfBoundary = content.indexOf("\n-", valueStart);

        // The value ends at the nearer of the next line starting with a dash, in either
        // line-ending form, or at the end of the content. For example, A1\r\n--b ends before \r\n,
        // giving A1.
        if (crlfBoundary >= 0 && crlfBoundary < valueEnd) {
            valueEnd = crlfBoundary;
        }
        if (lfBoundary >= 0 && lfBoundary < valueEnd) {
            valueEnd = lfBoundary;
        }

        String value = content.substring(valueStart, valueEnd).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * 从URL编码格式中获取regionCode（支持驼峰和大写形式）
     *
     * @param content 请求内容
     * @return regionCode值，未找到则返回null
     */
    private static String getRegionCodeFromUrlEncoded(String content) {
        // 检查是否是URL编码格式（同时包含&和=）
        if (!content.contains("&") || !content.contains("=")) {
            return null;
        }

        // 分割参数对
        String[] pairs = content.split("&");
        for (String pair : pairs) {
            int eqIndex = pair.indexOf('=');
            if (eqIndex < 0) {
                continue;
            }

            // Keys match ignoring case, so regioncode=7 matches too. The first matching pair wins,
            // and an empty value returns null without checking later pairs.
            String key = pair.substring(0, eqIndex).trim();
            // 检查key是否匹配 regionCode 或 REGION_CODE
            if ("regionCode".equalsIgnoreCase(key)) {
                String value = pair.substring(eqIndex + 1).trim();
                if (value.isEmpty()) {
                    return null;
                }
                // URL解码
                try {
                    // Percent escapes are decoded as UTF-8, so a%20b gives "a b".
                    return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    return value;
                }
            } else if ("REGION_CODE".equalsIgnoreCase(key)) {
                String value = pair.substring(eqIndex + 1).trim();
                if (value.isEmpty()) {
                    return null;
                }
                // URL解码
                try {
                    return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    return value;
                }
            }
        }

        return null;
    }

    private static String getRegionCodeFromJson(String content) {
        // dist is the length of the matched key, so the colon search starts just past it; the key
        // is matched as a plain substring anywhere in the content.
        int index = content.indexOf("regionCode");
        int dist = 10;
        if (index < 0) {
            index = content.indexOf("REGION_CODE");
            dist = 11;
            if (index < 0) {
                return null;
            }
        }
        index = content.indexOf(':', index + dist);
        if (index < 0) {
            // A key with no later colon yields an empty string rather than null.
            return "";
        }
        index++;
        while (index < content.length() && Character.isWhitespace(content.charAt(index))) {
            index++;
        }
        // A quoted value runs to the next double quote, with no escape handling, so "regionCode":
        // "A1" gives A1.
        if (index < content.length() && content.charAt(index) == '"') {
            index++;
            int nextIndex = content.indexOf('"', index);
            if (nextIndex < 0) {
                return "";
            }
            return content.substring(index, nextIndex);
        }
        int end = index;
        // An unquoted value stops at a comma, closing brace or bracket, or whitespace, so
        // regionCode: 42} gives 42.
        while (end < content.length() && ",}] \t\r\n".indexOf(content.charAt(end)) < 0) {
            end++;
        }
        return content.substring(index, end);
    }

}
