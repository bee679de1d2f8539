/*
 * A plain request holder: Lombok @Data generates accessors, equals, hashCode and toString for five
 * string fields, which stay null until set.
 */
package com.weltetor.basetech.entity;

import lombok.Data;

/**
 * The request that DiffLineCoverageCalculator reads: the JaCoCo HTML report file (index.html, with
 * jacoco.xml beside it), the base and current checkouts, an optional sub-module filter and extra
 * JaCoCo excludes.
 */
@Data
public class CoverageReportEntity {
    private String reportFile;
    private String baseLocalPath;
    private String nowLocalPath;
    private String subModule;
    private String excludes;
}
