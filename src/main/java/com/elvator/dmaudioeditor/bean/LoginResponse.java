/*
 * Extends the shared API response with the logged-in account, stored in a plain field.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.push.ApiResponse;

/**
 * 登录响应模型
 */
public class LoginResponse extends ApiResponse {
    private DMAccount user;

    public DMAccount getUser() {
        return user;
    }

    public void setUser(DMAccount user) {
        this.user = user;
    }
}
