/*
 * One item of a check update request, made through a Builder whose public fields are copied once
 * into final fields. Unset fields stay null, and CheckUpdateRequestV5 then leaves them out of the
 * JSON because org.json's put removes a key given a null value.
 */
package com.heytap.nearx.tangramconfig.bean;

/**
 * 检查更新请求中的一个配置项：code、本地最大版本、本地版本
 */
public final class CheckUpdateConfigItem {
    public final String config_code;
    public final Integer config_version;
    public final Integer version;

    private CheckUpdateConfigItem(Builder builder) {
        config_code = builder.config_code;
        config_version = builder.config_version;
        version = builder.version;
    }

    public static final class Builder {
        public String config_code;
        public Integer config_version;
        public Integer version;

        public CheckUpdateConfigItem build() {
            return new CheckUpdateConfigItem(this);
        }
    }
}
