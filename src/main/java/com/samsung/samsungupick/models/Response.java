package com.samsung.samsungupick.models;

/**
 * Result of one HTTP request: the status code (0 when no answer came) and the body text (null
 * when none could be read).
 */
public class Response {

    private int statusCode;

    private String content;

    public Response(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
