/*
 * Groups three enums of click report values, each carrying a fixed int code.
 */
package com.ixtavio.overseas.ad.api

/** Values a click report carries. */
object EventEnums {
    enum class EventType(val value: Int) {
        /**
         * Unknown is 0 here, while JumpResult puts its unknown last at 5 and ClickResultType uses
         * OTHER at 0.
         */
        EVENT_TYPE_UN_KNOW(0),
        EVENT_TYPE_DEEPLINK(1),
        EVENT_TYPE_TARGET_LINK(2),
        EVENT_TYPE_APP_DOWNLOAD(3),
        EVENT_TYPE_GP_DOWNLOAD(4),
        EVENT_TYPE_ONE_LINK(5),
        EVENT_TYPE_OPEN_APP(6)
    }

    enum class JumpResult(val value: Int) {
        JUMP_SUCCESS(0),
        JUMP_ERR_APP(1),
        JUMP_ERR_TARGET_URL(2),
        JUMP_ERR_ONE_LINK(3),
        JUMP_ERR_SCREEN_UNLOCK(4),
        JUMP_ERR_UN_KNOW(5)
    }

    enum class ClickResultType(val value: Int) {
        OTHER(0),
        DEEP_LINK(1),
        WEB_URL(2),
        DOWNLOADER(3),
        ONE_LINK(4),
        APP_HOME(5)
    }
}
