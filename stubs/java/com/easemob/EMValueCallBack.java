// Stand-in for the chat service SDK (com.easemob): callback of an asynchronous chat call that gives a value.
package com.easemob;

public interface EMValueCallBack<T> {
	void onSuccess(T value);

	void onError(int code, String message);
}
