/*
 * Carries a server reply's numeric result code and its message text in a mutable bean with a
 * no-argument constructor, filled and read through setters and getters.
 */
package com.elvator.push;

/**
 * 服务器应答：code 为结果码（200 成功，1000 内容为空，50000 登录失效），result 为提示文字
 */
public class ApiResponse {
    private int code;
    private String result;

    public ApiResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
