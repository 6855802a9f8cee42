/*
 * Reads SIM details: the default data card's operator from its IMSI prefix, and which of the first
 * two slots hold active subscriptions.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.cmcc.proxy.GbaProxy;

import java.util.List;

// SIM卡信息：运营商按IMSI前缀判断（1 移动，2 联通，3 电信）
public final class SimUtil {
	private final Context context;

	public SimUtil(Context context) {
		this.context = context;
	}

	// 默认数据卡的运营商，无卡或无法识别时为-1
	public int getSimType() {
		return getOperator(GbaProxy.getDefaultDataSubscriberId(context));
	}

	// 1或2：只有该卡槽有卡；3：双卡；-1：无卡
	public int getSimStatus() {
		int status = 0;
		try {
			List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
			if (infos != null) {
				for (SubscriptionInfo info : infos) {
					// Slot 0 sets bit 1 and slot 1 sets bit 2, other slots add nothing; example:
					// both slots give 1 | 2 = 3.
					status |= info.getSimSlotIndex() == 0 ? 1 : info.getSimSlotIndex() == 1 ? 2 : 0;
				}
			}
		} catch (SecurityException e) {
			Log.warn("read phone state not granted");
		}
		return status == 0 ? -1 : status;
	}

	public static int getOperator(String imsi) {
		// Example: an IMSI beginning 46001 fails the CMCC check and matches CUCC, giving 2; null
		// or unknown prefixes give -1.
		return isCmcc(imsi) ? 1 : isCucc(imsi) ? 2 : isCtcc(imsi) ? 3 : -1;
	}

	public static boolean isCmcc(String imsi) {
		return hasPrefix(imsi, "46000", "46002", "46004", "46007", "46008");
	}

	public static boolean isCucc(String imsi) {
		return hasPrefix(imsi, "46001", "46006", "46009");
	}

	public static boolean isCtcc(String imsi) {
		return hasPrefix(imsi, "46003", "46005", "46011");
	}

	private static boolean hasPrefix(String imsi, String... prefixes) {
		if (imsi != null) {
			for (String prefix : prefixes) {
				if (imsi.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}
}
