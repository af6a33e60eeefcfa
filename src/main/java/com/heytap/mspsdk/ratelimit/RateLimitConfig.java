/*
 * Holds the three limits applied to one method: at most maxCalls accepted calls per sliding window
 * of timeWindowSeconds, and a minimum gap of callIntervalSeconds between calls.
 */
package com.heytap.mspsdk.ratelimit;

/**
 * Rate Limit Config.
 *
 */
public class RateLimitConfig {
    private int maxCalls; // 时间窗口内最大可调次数
    private int timeWindowSeconds; // 最大时间窗口
    private int callIntervalSeconds; // 每次调用的最小间隔时间

    /**
     * Nothing is checked here. The manager refuses the call with -3 when maxCalls or
     * timeWindowSeconds is zero or less, or when callIntervalSeconds is negative. An interval of 0
     * turns the gap check off.
     */
    public RateLimitConfig(int maxCalls, int timeWindowSeconds, int callIntervalSeconds) {
        this.maxCalls = maxCalls;
        this.timeWindowSeconds = timeWindowSeconds;
        this.callIntervalSeconds = callIntervalSeconds;
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int maxCalls) {
        this.maxCalls = maxCalls;
    }

    public int getTimeWindowSeconds() {
        return timeWindowSeconds;
    }

    public void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    public int getCallIntervalSeconds() {
        return callIntervalSeconds;
    }

    public void setCallIntervalSeconds(int callIntervalSeconds) {
        this.callIntervalSeconds = callIntervalSeconds;
    }

    @Override
    public String toString() {
        return "RateLimitConfig{"
                + "maxCalls=" + maxCalls
                + ", timeWindowSeconds=" + timeWindowSeconds
                + ", callIntervalSeconds=" + callIntervalSeconds
                + '}';
    }
}
