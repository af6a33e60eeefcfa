package com.heytap.nearx.tangramconfig.api

/**
 * 配置服务地址（设置项），空表示没有可用地址
 */
class AreaHost(val configUpdateUrl: String)
