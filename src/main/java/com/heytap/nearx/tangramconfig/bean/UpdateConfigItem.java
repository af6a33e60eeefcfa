/*
 * One item of a check update reply. Fields are boxed and may be null. CheckUpdateRequestV5 always
 * fills config_code and version, uses version when config_version is missing, and stores empty
 * content or url as null. KitHelper leaves url and download_under_wifi null.
 */
package com.heytap.nearx.tangramconfig.bean;

/**
 * 检查更新返回的一个配置项；version 为 -1 删除、-2 无效、0 停用，内容随 content 下发或从 url 下载
 */
public final class UpdateConfigItem {
    public final String config_code;
    public final Integer type;
    public final Integer version;
    public final Integer config_version;
    public final String content;
    public final String url;
    public final Integer download_under_wifi;

    public UpdateConfigItem(String config_code, Integer type, Integer version, Integer config_version,
                            String content, String url, Integer download_under_wifi) {
        this.config_code = config_code;
        this.type = type;
        this.version = version;
        this.config_version = config_version;
        this.content = content;
        this.url = url;
        this.download_under_wifi = download_under_wifi;
    }
}
