/*
 * Stand-in for com.wiyun.common.WiCommon, the entry point of the WiYun SDK (an outside
 * social/ad service that is not rebuilt). It does nothing: the app only calls init and reads
 * nothing back.
 */
package com.wiyun.common;

import android.content.Context;

public class WiCommon {

	public static void init(Context context, String appId, String appSecret) {
	}
}
