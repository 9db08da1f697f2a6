/* Stand-in for Umeng's share SDK: the platforms the app shares to. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN_CIRCLE, WEIXIN, QZONE, QQ
}
