/*
 * Callback that receives the single Bundle describing how a GBA run ended.
 */
package com.cmcc.proxy;

import android.os.Bundle;

// GBA流程的结果：GbaProxy.successResult(btid, ks)或GbaProxy.failureResult()
public interface GbaCallback {
	void onResult(Bundle result);
}
