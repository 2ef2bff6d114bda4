package com.elvator.support.net;

/**
 * 网络请求对话框的标记接口。
 */
public interface IRC {
}
