/*
 * Pairs an integer exit code with output text, with accessors generated by Lombok @Data.
 */
package com.weltetor.basetech.util;

import lombok.Data;

@Data
public class ExecuteResult {
    private int exitCode;
    private String executeOut;

    public ExecuteResult(int exitCode, String executeOut) {
        this.exitCode = exitCode;
        this.executeOut = executeOut;
    }
}
