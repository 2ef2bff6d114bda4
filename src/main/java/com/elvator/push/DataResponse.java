/*
 * Adds one payload object of caller-chosen type T to the code and message that ApiResponse
 * carries.
 */
package com.elvator.push;

/**
 * 带一个数据对象的服务器应答
 */
public class DataResponse<T> extends ApiResponse {
    private T object;

    public DataResponse() {
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
