package com.ralronia.aegis.core.model;

/**
 * One usage_log row: how many times a method of a class was called.
 */
public final class UsageRecord {

    private final String className;
    private final String methodName;
    public final int count;

    /**
     * Takes the row's values as given, with no null or range check, so a negative count is kept.
     */
    public UsageRecord(String className, String methodName, int count) {
        this.className = className;
        this.methodName = methodName;
        this.count = count;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
