/*
 * Parses a diff descriptor of the form class:key#key%class:... into an ordered map from
 * slash-separated class paths to method keys, and uses that map to filter coverage data.
 * Class-level checks use only the map's keys. Method-level checks compare the stored keys with a
 * coverage method display reduced to "name,SimpleType,...", so both sides must be normalized the
 * same way to match. No state is kept, so every call re-parses its input.
 */
package com.weltetor.basetech.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * diffMethod工具（支持 类级/方法级）
 * <p>
 * 格式：className:methodKey#methodKey%className:...
 * methodKey 为 true 时表示该类的全部方法
 *
 */
public class DiffMethodUtil {

    /**
     * Stored in place of the literal key "true" and treated by matchesDiffMethod as matching any
     * method of the class.
     */
    public static final String ALL_METHODS = "*";

    /**
     * 从 diffMethod 中解析出涉及的类列表（支持类级/方法级）
     */
    public Set<String> parseDiffClasses(String diffMethod) {
        return parseDiffClassMethods(diffMethod).keySet();
    }

    /**
     * 从 diffMethod 中解析出每个类对应的方法键集合（支持类级/方法级）
     */
    public Map<String, Set<String>> parseDiffClassMethods(String diffMethod) {
        // A LinkedHashMap keeps classes in input order, and an empty or null descriptor yields an
        // empty map.
        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (StringUtils.isEmpty(diffMethod)) {
            return result;
        }

        // For example, "com.a.Foo.java:true%com.a.Bar:run,String" gives {com/a/Foo=[*],
        // com/a/Bar=[run,String]}.
        String[] entries = diffMethod.split("%");
        for (String entry : entries) {
            if (StringUtils.isEmpty(entry)) {
                continue;
            }
            int idx = entry.indexOf(':');
            // Entries with no colon, or with the colon first, have no class name and are dropped.
            if (idx <= 0) {
                continue;
            }

            String className = normalizeClassName(entry.substring(0, idx));
            if (StringUtils.isEmpty(className)) {
                continue;
            }

            // A class named in several entries merges all its keys into one set. A class whose
            // keys are all blank still gets an empty set, so it counts at class level but matches
            // no method.
            Set<String> methods = result.get(className);
            if (methods == null) {
                methods = new LinkedHashSet<>();
                result.put(className, methods);
            }

            String methodPart = entry.substring(idx + 1);
            String[] methodEntries = methodPart.split("#");
            for (String methodEntry : methodEntries) {
                String methodKey = normalizeMethodKey(methodEntry);
                if ("true".equals(methodKey)) {
                    methods.add(ALL_METHODS);
                } else if (!StringUtils.isEmpty(methodKey)) {
                    methods.add(methodKey);
                }
            }
        }

        return result;
    }

    /**
     * 根据 diffMethod 构造 Jacoco 的 includes 匹配模式（每个类一个模式）
     */
    public Set<String> buildJacocoIncludePatterns(String diffMethod) {
        Set<String> result = new LinkedHashSet<>();
        Set<String> diffClasses = parseDiffClasses(diffMethod);
        for (String diffClass : diffClasses) {
            // The trailing wildcard also covers inner classes such as com/a/Foo$1.
            result.add(diffClass + "*");
        }
        return result;
    }

    /**
     * 判断 classPath 是否命中 diffMethod 涉及的类（含内部类）
     */
    public boolean matchesDiffClass(String diffMethod, String classPath) {
        // No descriptor means no filtering, so every class matches.
        if (StringUtils.isEmpty(diffMethod)) {
            return true;
        }
        if (StringUtils.isEmpty(classPath)) {
            return false;
        }

        Set<String> diffClasses = parseDiffClasses(diffMethod);
        for (String diffClass : diffClasses) {
            // The "$" check accepts inner and anonymous classes of a listed class, but not
            // unrelated classes that merely share its name as a prefix.
            if (classPath.equals(diffClass) || classPath.startsWith(diffClass + "$")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断 Jacoco 方法信息是否命中 diffMethodKeys
     *
     * @param diffMethodKeys diffMethod 解析后的方法键集合
     * @param jacocoMethodDisplay jacoco 给到的形如 "methodName(java.lang.String,int)" 的展示字符串
     */
    public boolean matchesDiffMethod(Set<String> diffMethodKeys, String jacocoMethodDisplay) {
        if (diffMethodKeys == null || diffMethodKeys.isEmpty() || StringUtils.isEmpty(jacocoMethodDisplay)) {
            return false;
        }

        if (diffMethodKeys.contains(ALL_METHODS)) {
            return true;
        }

        String jacocoKey = normalizeJacocoMethodDisplay(jacocoMethodDisplay);
        return diffMethodKeys.contains(jacocoKey);
    }

    private String normalizeMethodKey(String methodKey) {
        if (methodKey == null) {
            return "";
        }
        return methodKey.trim();
    }

    /**
     * 转为 "methodName,ParamSimpleName,..." 形式，基本类型参数不计入
     */
    private String normalizeJacocoMethodDisplay(String methodDisplay) {
        // For example, "run(java.lang.String,int)" becomes "run,String". Text without a
        // well-formed parameter list is returned trimmed and otherwise unchanged.
        String display = methodDisplay.trim();
        int left = display.indexOf('(');
        int right = display.lastIndexOf(')');
        if (left < 0 || right < left) {
            return display;
        }

        String name = display.substring(0, left).trim();
        String params = display.substring(left + 1, right).trim();

        StringBuilder builder = new StringBuilder(name);
        if (params.length() == 0) {
            return builder.toString();
        }

        String[] parts = params.split(",");
        for (String part : parts) {
            String param = normalizeParam(part);
            if (StringUtils.isEmpty(param)) {
                continue;
            }
            // Primitive parameters are dropped, so "run(int)" and "run()" both become "run".
            // Primitive arrays such as int[] are dropped too, because normalizeParam strips the
            // brackets first.
            if (isPrimitiveParam(param)) {
                continue;
            }
            builder.append(",").append(param);
        }
        return builder.toString();
    }

    private String normalizeParam(String param) {
        if (param == null) {
            return "";
        }
        String normalized = param.trim();
        // Brackets, then varargs dots, then type arguments are cut before the package is removed.
        // So "java.util.List<java.lang.String>[]" ends as "List" instead of being cut at a dot
        // inside the angle brackets.
        while (normalized.endsWith("[]")) {
            normalized = normalized.substring(0, normalized.length() - 2);
        }
        if (normalized.endsWith("...")) {
            normalized = normalized.substring(0, normalized.length() - 3);
        }
        int genericStart = normalized.indexOf('<');
        if (genericStart >= 0) {
            normalized = normalized.substring(0, genericStart);
        }
        int dot = normalized.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < normalized.length()) {
            normalized = normalized.substring(dot + 1);
        }
        return normalized;
    }

    private boolean isPrimitiveParam(String param) {
        return "boolean".equals(param)
                || "byte".equals(param)
                || "char".equals(param)
                || "short".equals(param)
                || "int".equals(param)
                || "long".equals(param)
                || "float".equals(param)
                || "double".equals(param);
    }

    private String normalizeClassName(String className) {
        if (className == null) {
            return "";
        }
        String normalized = className.trim();
        // For example, " com.a.Foo.java " becomes "com/a/Foo". Suffixes are stripped before dots
        // become slashes, so the extension's dot never turns into a path separator.
        while (normalized.endsWith(".class")) {
            normalized = normalized.substring(0, normalized.length() - ".class".length());
        }
        while (normalized.endsWith(".java")) {
            normalized = normalized.substring(0, normalized.length() - ".java".length());
        }
        normalized = normalized.replace('.', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }
}
