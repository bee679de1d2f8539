/*
 * Reads the flag once at class loading; later property changes go unseen.
 */
package com.weltetor.basetech.util;

/**
 * 日志选项：启动 jar 时添加 -Dsuper.jacoco.log.verbose=true 可打印完整子进程输出。
 */
public final class LogOptions {

    public static final boolean VERBOSE = Boolean.getBoolean("super.jacoco.log.verbose");

    private LogOptions() {
    }
}
