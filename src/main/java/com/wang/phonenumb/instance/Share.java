/*
 * Immutable donation row: the constructor sets all three values and there are only getters, so
 * they never change afterwards.
 */
package com.wang.phonenumb.instance;

/**
 * A donation row: who gave (nickname, avatar URL) and their words.
 */
public class Share {
	private String nickname;
	private String avatar;
	private String content;

	public Share(String nickname, String avatar, String content) {
		this.nickname = nickname;
		this.avatar = avatar;
		this.content = content;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}
}
