package com.melletec.service;

/**
 * 结果回调函数，用于网络等操作
 */ 
public interface ICallback<T>{
	/**
	 * 成功回调
	 */
	void onSuccess(T result);
	/**
	 * 发生错误回调
	 */
	void onError(int code,Exception e);
}
