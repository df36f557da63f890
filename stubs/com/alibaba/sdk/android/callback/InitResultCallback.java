// Stand-in for the push vendor's SDK init callback.
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {
	void onSuccess();

	void onFailure(int code, String message);
}
