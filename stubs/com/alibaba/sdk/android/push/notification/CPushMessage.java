// Stand-in for the push vendor's pushed message.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
	private String title;
	private String content;

	public CPushMessage(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
