/*
 * The dialogs build requests through post and then call connectTimeout, readTimeout, form, ok,
 * body and receive, all of which come from the library unchanged.
 */
package com.elvator.support.net;

/**
 * HTTP 请求：沿用 http-request 库（com.github.kevinsawicki:http-request）的实现，
 * get/post 返回本类，其余方法、HttpRequestException 与 UploadProgress 均继承自该库。
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

	public HttpRequest(CharSequence url, String method) throws HttpRequestException {
		super(url, method);
	}

	public static HttpRequest get(CharSequence url) throws HttpRequestException {
		return new HttpRequest(url, METHOD_GET);
	}

	public static HttpRequest post(CharSequence url) throws HttpRequestException {
		return new HttpRequest(url, METHOD_POST);
	}
}
