package com.quaradex.sit.atf.common.sleepy;

/**
 * The status code of a Response. Any code is accepted, and two statuses are equal when their codes
 * are.
 */
public class Status {

    private final int code;

    private Status(int code) {
        this.code = code;
    }

    public static Status valueOf(int code) {
        return new Status(code);
    }

    public int code() {
        return code;
    }

    /**
     * 2xx
     */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    /**
     * 4xx and 5xx
     */
    public boolean isError() {
        return code >= 400 && code < 600;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }

}
