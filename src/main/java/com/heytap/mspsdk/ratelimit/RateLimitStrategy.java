package com.heytap.mspsdk.ratelimit;

/**
 * Rate Limit Strategy: the caller's limits per method, handed in through
 * RateLimitManager.updateRateLimitStrategy.
 *
 */
public interface RateLimitStrategy {
    /**
     * @return the limits for this method, or null when the method is not limited
     */
    RateLimitConfig getRateLimitConfig(int methodId);
}
