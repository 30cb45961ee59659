package com.caldarex.impl;

/**
 * 消息处理回调类。
 *
 */
public interface MyCallback {
	/**
	 * 发送消息
	 * @param msg 消息内容
	 */
    void sendMsg(String msg);
}
