/*
 * Groups the SDK's result codes as enums that share IErr, so a code and its text travel together.
 * Codes are banded by thousands: 1xxx verify, 2xxx strategy, 3xxx channel show errors, 4xxx pool,
 * 5xxx inner and 6xxx UserCannel. Each band's leading digit equals the L1 value of its category,
 * and 6 has no L1 value.
 */
package com.ixtavio.overseas.ad.api.pro.response

/**
 * Result codes of the ad SDK. L1 is the top-level category of a load's result, L2 the reason inside
 * it; channel (show) errors have their own L2 codes.
 */
object ResponseErr {

    interface IErr {
        val value: Int
        val msg: String
    }

    /** An L2 reason with the detail of one failure. */
    class ErrInfo(override val value: Int, override val msg: String) : IErr {
        /**
         * Joins code and msg with a colon: an ErrInfo built from a BaseException gives, for
         * example, "5002:WAIT_TIME_OUT:detail".
         */
        override fun toString(): String = "$value:$msg"
    }

    object Res {
        /**
         * SUCCESS is 0; every other value is the leading digit of its L2 codes.
         */
        enum class L1(override val value: Int) : IErr {
            SUCCESS(0),
            VERIFY_ERROR(1),
            STRATEGY_ERROR(2),
            CHANNEL_ERROR(3),
            POOL_ERROR(4),
            INNER_ERROR(5);

            /**
             * msg is the constant's name, so renaming a constant changes the text callers see.
             */
            override val msg: String get() = name
        }

        object L2 {
            enum class Verify(override val value: Int) : IErr {
                SDK_NOT_INIT(1001),
                SELL_MODE(1002),
                ILLEGAL_POS_ID(1003),
                ERROR_ZERO_OF_MIN_AD_CNT(1004),
                ERROR_MIN_AD_CNT_MORE_THAN_MAX_AD_CNT(1005),
                ILLEGAL_REQUEST_TYPE(1006),
                ERROR_WHEN_TRANSFORM_AD_BY_CNT(1007),
                ILLEGAL_TRANSFORM_TO_AD(1008),
                NOT_SUPPORT_RANK_LIST(1009);

                override val msg: String get() = name
            }

            enum class Strategy(override val value: Int) : IErr {
                NO_STRATEGY(2001),
                NO_CHANNEL(2002),
                UN_SUPPORT_POS_TYPE(2003),
                STRATEGY_REJECT_USER_PROTECTION(2004),
                STRATEGY_REJECT_BY_FREQUENCY(2005),
                STRATEGY_MEDIA_PRE_REQUEST_DISABLE(2006);

                override val msg: String get() = name
            }

            enum class Pool(override val value: Int) : IErr {
                GET_CACHE_POOL_EMPTY(4001),
                GET_CACHE_POOL_EXCEPTION(4002),
                GET_CACHE_POOL_TIMEOUT(4003),
                NO_ENOUGH_TIME_TO_GET_DISK_CACHE_AD(4004),
                DISK_CACHE_INIT_TIMEOUT(4005),
                DISK_CACHE_DATA_ENABLE(4006);

                override val msg: String get() = name
            }

            enum class Inner(override val value: Int) : IErr {
                OTHER(5001),
                WAIT_TIME_OUT(5002),
                REPEAT_PRELOAD_AD(5003);

                override val msg: String get() = name
            }

            /**
             * UserCannel's 6xxx codes have no matching L1 value.
             */
            enum class UserCannel(override val value: Int) : IErr {
                AD_LOADER_DESTROYED(6001),
                AD_LOADER_CALLBACK_LISTENER_NULL(6002);

                override val msg: String get() = name
            }
        }
    }

    object Show {
        object Common {
            /**
             * These 3xxx codes share their leading digit with L1 CHANNEL_ERROR.
             */
            enum class L2(override val value: Int) : IErr {
                ERROR_OTHER(3001),
                CHANNEL_FORBIDDEN(3002),
                UN_SUPPORT_CHANNEL(3003),
                REQUEST_ERROR(3004),
                NO_AD(3005);

                override val msg: String get() = name
            }
        }
    }

    /** Where an unexpected exception was caught, for the exception report. */
    enum class ExpFrom(val value: Int) {
        FROM_RES(1),
        FROM_RES_SUB_CHANNEL(2),
        FROM_SHOW(3),
        FROM_MIX_CLICK_EXCEPTION(4)
    }
}
