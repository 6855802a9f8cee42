/*
 * Runs one worker thread that serves queued SSO requests one at a time: app signature checks,
 * token retrieval over several login channels, password and code logins, cached-user maintenance
 * and SIM queries. Callers queue a request through addPacket or addSimplePacket. run takes each
 * Packet, makes its bundle and callback the current request state in shared fields, and passes the
 * commandid to dispatchCommand. A handler either answers at once, or starts a request object that
 * is given this thread and returns with the processing flag still set. Answers are written into
 * the current bundle and delivered by notifyCallback on new threads, which also clears processing;
 * while processing is set, run does not take another packet.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxy;
import com.cmcc.sso.auth.AppSignRequest;
import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.BusinessTypeRequest;
import com.cmcc.sso.auth.ChangePasswordRequest;
import com.cmcc.sso.auth.CleanSsoRequest;
import com.cmcc.sso.auth.DefaultDataSmsRequest;
import com.cmcc.sso.auth.DualSmsAuth;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.KsLoginRequest;
import com.cmcc.sso.auth.KsUpdateRequest;
import com.cmcc.sso.auth.PasswordLoginRequest;
import com.cmcc.sso.auth.PasswordValidCodeRequest;
import com.cmcc.sso.auth.SmsCodeLoginRequest;
import com.cmcc.sso.auth.ValidCodeLoginRequest;
import com.cmcc.sso.auth.ValidCodeVerifyRequest;
import com.cmcc.sso.auth.VersionCheckRequest;
import com.cmcc.sso.auth.WapLoginRequest;
import com.cmcc.sso.model.Packet;
import com.cmcc.sso.model.SimInfo;
import com.cmcc.sso.util.Log;
import com.cmcc.sso.util.Prefs;
import com.cmcc.sso.util.SimUtil;
import com.cmcc.sso.util.StringHashUtils;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.values.ResString;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessThread extends Thread implements SsoServiceDao {
    /**
     * Set by start(Context). It stays null if the thread is started with plain start(), and the
     * AuthCache, GbaProxy and request calls below read it.
     */
    Context context;
    /**
     * The request being served. run sets it from each Packet, and the same object carries both the
     * inputs (appid, username, logintype, issipapp and others) and the results that sendResult and
     * putLoginResult write before it goes back to the client. Command 16 swaps in a saved Bundle
     * instead.
     */
    Bundle bundle;
    /**
     * Reply targets of the current Packet. notifyCallback uses callback when it is non-null and
     * only otherwise falls back to simpleCallback.
     */
    IPCCallback callback;
    SimpleQuickHttpRequest.Callback simpleCallback;
    /**
     * Pending requests, bounded at 30 entries. addPacket blocks in put while the queue is full,
     * and run blocks in take while it is empty.
     */
    private BlockingQueue packetQueue = new LinkedBlockingQueue(30);
    /**
     * Loop condition of run. cancelThread clears it and interrupts the thread so that a blocked
     * take or sleep ends and the loop can exit.
     */
    private volatile boolean running = true;
    boolean ready = true;
    /**
     * Set by run when a command with commandid >= 0 starts, and cleared by notifyCallback or by
     * the re-queue step of command 2. While it is true, run only sleeps, so a command that started
     * an asynchronous request keeps the worker idle until an answer goes through notifyCallback.
     */
    volatile boolean processing = false;
    /**
     * Static, so it is shared by all instances. Command 16 removes and reuses the Bundle stored
     * under the randomsso key.
     */
    private static HashMap bundleMap = new HashMap();

    /**
     * Returns one of three kinds of value. It returns a token computed synchronously by
     * KeyHandlerNative when the cached ks update time is from today. It returns null when no btid
     * can be found, after logging the user out. It returns the sentinel "updateKsResult" once a
     * KsUpdateRequest has been started. Callers test for the sentinel first and return, leaving
     * the request open for the ResultCallback built here.
     */
    private String refreshKsToken(Context context, String username, String sourceId, long sqn, String isSipApp, String loginType) {
        String token = null;
        // The cached update time is looked up through the user's passid, not directly by username.
        long lastUpdateTime = AuthCache.getLastUpdateKsTime(context, AuthCache.getPassid(context, username));
        Log.debug("last update ks time: " + lastUpdateTime);
        Log.debug("getToken for username: " + username);
        if (GbaProxy.isSameDay("" + lastUpdateTime)) {
            Log.debug("last new version check time is today, skip this...");
            token = KeyHandlerNative.getToken(context, username, sourceId, sqn);
        } else {
            String appId = this.bundle.getString("appid");
            // For login types that isNotManualType accepts, passid stays null, so readBtid and
            // logoutUser below receive null instead of a cached passid.
            String passid = AuthCache.isNotManualType(loginType) ? null : AuthCache.getPassid(this.context, username);
            int simId = AuthCache.getSimIdForUser(this.context, username);
            // The btid is read from native storage first. The AuthCache copy is consulted only
            // when the native one is empty.
            String btid = KeyHandlerNative.readKsContent(context, username);
            Log.debug("native btid for updating ks: " + btid);
            if (TextUtils.isEmpty(btid)) {
                btid = AuthCache.readBtid(this.context, null, passid, simId);
                Log.debug("old btid for updating ks: " + btid);
                if (TextUtils.isEmpty(btid)) {
                    // Without any btid the ks cannot be updated. The null return makes each caller
                    // act as if nothing were cached: startGetToken and autoLogin fall through to a
                    // handshake, command 4 answers 102206, and tryLoginWithSim returns false.
                    AuthCache.logoutUser(context, passid);
                    return null;
                }
            }
            // The user's SIM is recorded in the bundle before the update request starts, so the
            // final reply carries it.
            this.bundle.putInt("simno", simId);
            new KsUpdateRequest(this.context, isSipApp, appId, btid, username, sqn).start(new ResultCallback(this, sourceId, isSipApp, username, loginType));
            // the token is delivered asynchronously through the callback
            token = "updateKsResult";
        }
        return token;
    }

    /**
     * Maps the channel reported for the network onto one the client allows in its logintype
     * string, using plain substring tests. A listed channel is returned unchanged. Otherwise wap
     * degrades to datasms and then mannal, datasms degrades to mannal, and gba or any other value
     * yields "disabled". Example: channel "wap" with logintype "datasms,mannal" returns "datasms",
     * while channel "gba" with logintype "wap" returns "disabled".
     */
    private String resolveLoginChannel(String channel) {
        String loginTypes = this.bundle.getString("logintype");
        Log.info("loginChannel is " + loginTypes);
        // A request without logintype allows no automatic channel at all.
        if (loginTypes == null) {
            return "disabled";
        }
        // indexOf matches substrings, so the test passes for any logintype text that merely
        // contains the channel name.
        if (loginTypes.indexOf(channel) == -1) {
            if ("gba".equals(channel)) {
                return loginTypes.indexOf("gba") != -1 ? "gba" : "disabled";
            } else if ("wap".equals(channel)) {
                if (loginTypes.indexOf("datasms") != -1) {
                    return "datasms";
                }
                if (loginTypes.indexOf("mannal") != -1) {
                    return "mannal";
                }
                return "disabled";
            } else {
                if ("datasms".equals(channel)) {
                    if (loginTypes.indexOf("mannal") != -1) {
                        return "mannal";
                    }
                }
                return "disabled";
            }
        }
        return channel;
    }

    /**
     * Handles plain token requests, both command 3 and the fallbacks of command 39. Non-sip
     * registrations, and sip ones whose request says issipapp "1", go through autoLogin. The
     * remaining sip path reuses a cached ks for the named or SIM-matched user through loginWithKs,
     * and otherwise starts a handshake on the channel that chooseLoginChannel picks.
     */
    final void startGetToken() {
        Log.info("startGetToken start");
        // The SIM check runs first because a changed card clears every cached user, which changes
        // every lookup that follows.
        checkSimChanged();
        String appId = this.bundle.getString("appid");
        // appInfo is the registration stored for this appid. Index 0 is passed on as sourceId and
        // index 1 wherever an isSipApp value is expected; command 2 also reads indexes 2 and 3.
        String[] appInfo = GbaProxy.queryAppInfo(this.context, appId);
        if (appInfo == null) {
            Log.info("appinfo is null.");
            sendResult(102299, null, 0);
            return;
        }
        String username = this.bundle.getString("username");
        // The prefix is cut as three characters: substring(3) drops the first three characters
        // wherever "+86" occurs, so "+86" followed by digits becomes just the digits.
        if (username != null && username.contains("+86")) {
            username = username.substring(3);
        }
        String isSipApp = this.bundle.getString("issipapp");
        // Only registrations whose second field is "2" take the path below. All others, and sip
        // apps asking with issipapp "1", are handled by autoLogin.
        if (!"2".equals(appInfo[1])) {
            autoLogin(appInfo, username);
            return;
        }
        if ("1".equals(isSipApp)) {
            autoLogin(appInfo, username);
        } else {
            // The bundle is marked "2" for later readers such as tryLoginWithSim. The local
            // isSipApp keeps the empty value, though, so the cached lookup in the no-username
            // branch below is skipped for this request.
            if (TextUtils.isEmpty(isSipApp)) {
                this.bundle.putString("issipapp", "2");
            }
            long sqn;
            String token;
            int simId;
            String passid;
            if (!TextUtils.isEmpty(username)) {
                JSONObject user = AuthCache.getUserByUsername(this.context, username);
                // A positive sqn marks a reusable cached ks. Each use sends the stored value plus
                // one; for example, a stored 41 is sent as 42.
                sqn = AuthCache.getEffectiveUpdateTime(this.context, username);
                if (user != null && sqn > 0) {
                    sqn += 1;
                    token = refreshKsToken(this.context, username, appInfo[0], sqn, "2", user.optString("logintype"));
                    passid = user.optString("passid");
                    // For a named user, simId is fixed at 0 here, unlike the no-username branch,
                    // which keeps a cached 1 or 2.
                    simId = 0;
                } else {
                    JSONObject masterPhoneUser = AuthCache.getMasterPhoneUser(this.context);
                    // The request is refused when a master phone user is cached and the requested
                    // name is not that user. If mannal is allowed, the client gets 102201 without
                    // a user list; otherwise it gets 102210.
                    if (masterPhoneUser != null && !username.equals(masterPhoneUser.optString("username"))) {
                        if (this.bundle.getString("logintype", "").indexOf("mannal") != -1) {
                            sendAutoLoginFailed(null);
                            return;
                        } else {
                            sendResult(102210, null, 0);
                            return;
                        }
                    }
                    passid = "";
                    token = "";
                    simId = 0;
                }
            } else {
                JSONObject loginInfo;
                if ("2".equals(isSipApp) && (loginInfo = findLoginInfo()) != null
                        && !TextUtils.isEmpty(username = loginInfo.optString("username")) && !username.contains("@")) {
                    passid = loginInfo.optString("passid");
                    sqn = AuthCache.getEffectiveUpdateTime(this.context, username);
                    if (sqn > 0) {
                        sqn += 1;
                        int cachedSimId = loginInfo.optInt("simId");
                        // Any cached simId other than 1 or 2 is sent as 0.
                        simId = cachedSimId != 1 && cachedSimId != 2 ? 0 : cachedSimId;
                        token = refreshKsToken(this.context, username, appInfo[0], sqn, "2", loginInfo.optString("logintype"));
                    } else {
                        token = "";
                        simId = 0;
                    }
                } else {
                    sqn = 0;
                    passid = "";
                    token = "";
                    simId = 0;
                }
            }
            // The sentinel means a KsUpdateRequest is running and its ResultCallback holds the
            // reply.
            if ("updateKsResult".equals(token)) {
                return;
            }
            // With a token, the sip request goes through KsLoginRequest with the already
            // incremented sqn. Unlike autoLogin, this path neither calls updateBtidSqn nor answers
            // here; KsLoginCallback receives the sqn, token, passid, simId and operator.
            if (!TextUtils.isEmpty(token)) {
                loginWithKs(username, passid, token, sqn, simId, AuthCache.getOperator(this.context, username));
            } else {
                // Having no token, including null from a missing btid, leads to the handshake.
                // When chooseLoginChannel returns "disabled" it has already sent the error, and
                // handleShake matches no branch for that value.
                handleShake(appInfo[0], appInfo[1], username, chooseLoginChannel());
            }
        }
    }

    /**
     * Routes the bundle's commandid to its handler. Apart from commands 2 and 16, every path
     * either answers now through sendResult, putLoginResult or sendSimInfo, or starts a request
     * object whose callback is given this thread and returns with processing still set. Ids
     * without a case, such as 15 and 20 to 35, answer 102299.
     */
    private void dispatchCommand(int command) {
        switch (command) {
            // Command 2 verifies the calling app. When no registration is stored, or when the
            // local check fails, the app is checked online through AppSignRequest; the two
            // branches below repeat the same steps.
            case 2: {
                Log.info("procAppSignCheck start");
                String appId = this.bundle.getString("appid");
                String[] appInfo = GbaProxy.queryAppInfo(this.context, appId);
                if (appInfo == null) {
                    Log.info("procAppSignCheck, first login.");
                    if (!GbaProxy.isNetworkAvailable(this.context)) {
                        Log.info("procAppSignCheck, network unavailable.");
                        sendResult(102101, null, 0);
                        return;
                    }
                    String sign = null;
                    // An eight-character appid sends no signature. Any other length sends the
                    // string form of the host package's signature, and a missing signature answers
                    // 102202 without contacting the server.
                    if (appId.length() != 8) {
                        byte[] signBytes = GbaProxy.getSignatureBytes(this.context, this.context.getPackageName());
                        if (signBytes == null) {
                            Log.info("checkAppSign, signByte is null.");
                            sendResult(102202, null, 0);
                            return;
                        }
                        sign = GbaProxy.signatureToString(signBytes);
                    }
                    new AppSignRequest(this.context, appId, sign).start(new AppSignCallback(this, appId));
                    return;
                } else {
                    Log.info("procAppSignCheck, not first login.");
                    // appInfo[2] is passed as the encrypted package name and appInfo[3] as the
                    // expected sign, which is how checkAppSign compares them.
                    if (checkAppSign(appInfo[2], appInfo[3])) {
                        String sdkVersion = this.bundle.getString("sdkVersion");
                        Log.info("SSO Local sign check success, sdkVersion: " + sdkVersion);
                        // A caller that sends an sdkVersion gets no answer for the check itself.
                        // The bundle is re-queued with commandid replaced by nextcommandid and the
                        // same callback, and clearing processing lets run take it after any
                        // packets already waiting. A caller without sdkVersion receives 102000
                        // instead.
                        if (sdkVersion != null && sdkVersion.length() > 0) {
                            Log.info("++++++++App Sign Check NEW VERSION starting next process");
                            this.bundle.remove("commandid");
                            this.bundle.putInt("commandid", this.bundle.getInt("nextcommandid"));
                            if (this.callback != null) {
                                addPacket(this.bundle, this.callback);
                            } else {
                                addSimplePacket(this.bundle, this.simpleCallback);
                            }
                            this.processing = false;
                            return;
                        }
                        Log.info("++++++++App Sign Check OLD VERSION starting callback");
                        sendResult(102000, null, 0);
                        return;
                    } else {
                        Log.info("procAppSignCheck, loacl app check sign failed, go network check.");
                        Log.info("procAppSignCheck, first login.");
                        if (!GbaProxy.isNetworkAvailable(this.context)) {
                            Log.info("procAppSignCheck, network unavailable.");
                            sendResult(102101, null, 0);
                            return;
                        }
                        String sign = null;
                        if (appId.length() != 8) {
                            byte[] signBytes = GbaProxy.getSignatureBytes(this.context, this.context.getPackageName());
                            if (signBytes == null) {
                                Log.info("checkAppSign, signByte is null.");
                                sendResult(102202, null, 0);
                                return;
                            }
                            sign = GbaProxy.signatureToString(signBytes);
                        }
                        new AppSignRequest(this.context, appId, sign).start(new AppSignCallback(this, appId));
                        return;
                    }
                }
            }
            case 3:
                startGetToken();
                return;
            case 4: {
                // Command 4 logs in as a username the client picked from the cached list. It needs
                // a registration, a cached user and a nonzero sqn, or it answers 102299; sip
                // registrations are refused with 102207.
                Log.info("procGetTokenBySelected start");
                String appId = this.bundle.getString("appid");
                String username = this.bundle.getString("username");
                String[] appInfo = GbaProxy.queryAppInfo(this.context, appId);
                JSONObject user = AuthCache.getUserByUsername(this.context, username);
                long sqn = AuthCache.getEffectiveUpdateTime(this.context, username);
                if (appInfo == null || user == null || sqn == 0) {
                    Log.info("appinfo is null or sqn is 0 or username is no exist.");
                    sendResult(102299, null, 0);
                    return;
                } else if ("2".equals(appInfo[1])) {
                    Log.info("sip app not support selected login type.");
                    sendResult(102207, null, 0);
                    return;
                } else {
                    // The sqn is incremented once for the token, and the same sqn + 1 is then
                    // stored by updateBtidSqn. For example, a stored 7 produces a token for 8 and
                    // leaves 8 cached.
                    String token = refreshKsToken(this.context, username, appInfo[0], 1 + sqn, "1", user.optString("logintype"));
                    if ("updateKsResult".equals(token)) {
                        return;
                    }
                    // Only null counts as failure here, answered with 102206, whereas autoLogin
                    // also treats an empty token as failure.
                    if (token != null) {
                        AuthCache.updateBtidSqn(this.context, username, sqn + 1);
                        AuthCache.setLastUsername(this.context, username);
                        int simId = user.optInt("simId");
                        // A cached simId outside 0 to 2 is reported as -1.
                        if (simId != 1 && simId != 2 && simId != 0) {
                            simId = -1;
                        }
                        putLoginResult(username, null, user.optString("passid"), token, simId, null);
                        return;
                    }
                    sendResult(102206, null, 0);
                    return;
                }
            }
            case 5: {
                // Commands 5 and 6 differ only in the request class that receives the bundle's
                // username and password. ResultCallback gets the registration's sourceId and
                // mannal as the login type.
                Log.info("procGetTokenByPassword start");
                String appId = this.bundle.getString("appid");
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String isSipApp = this.bundle.getString("issipapp");
                String[] appInfo = GbaProxy.queryAppInfo(this.context, appId);
                if (appInfo == null) {
                    Log.info("appinfo is null.");
                    sendResult(102299, null, 0);
                    return;
                }
                new PasswordLoginRequest(this.context, username, password, appInfo[1], this.bundle.getString("appid")).start(new ResultCallback(this, appInfo[0], isSipApp, username, "mannal"));
                return;
            }
            case 6: {
                Log.info("procGetTokenBySmsCode start");
                String appId = this.bundle.getString("appid");
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String isSipApp = this.bundle.getString("issipapp");
                String[] appInfo = GbaProxy.queryAppInfo(this.context, appId);
                if (appInfo == null) {
                    Log.info("appinfo is null.");
                    sendResult(102299, null, 0);
                    return;
                }
                new SmsCodeLoginRequest(this.context, username, password, appInfo[1], this.bundle.getString("appid")).start(new ResultCallback(this, appInfo[0], isSipApp, username, "mannal"));
                return;
            }
            case 7:
                // Answers with the cached username list as userlist. sendResult leaves out the key
                // when the list is empty.
                sendResult(102000, AuthCache.getUsernames(this.context), 0);
                return;
            case 8:
                removeUserFromCache();
                return;
            case 9: {
                String appId = this.bundle.getString("appid");
                String passid = this.bundle.getString("passid");
                // With no passid there is nothing to clear, and the call succeeds at once.
                // Otherwise the passid is also passed to getSimIdForUser in the place where other
                // calls pass a username.
                if (TextUtils.isEmpty(passid)) {
                    sendResult(102000, null, 0);
                    return;
                }
                Log.info("startCleanSSO, passid = " + passid);
                new CleanSsoRequest(this.context, passid, appId, AuthCache.getSimIdForUser(this.context, passid)).start(new CleanSsoCallback(this, passid));
                return;
            }
            // Commands 10 to 13, 18 and 19 answer 103106 before building any request when
            // StringHashUtils.isValidUsername refuses the username. Commands 10 and 18 build the
            // same request class, with validcode in the fourth or fifth argument and different
            // callbacks; commands 11 and 19 do the same with ValidCodeLoginRequest.
            case 10: {
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String validCode = this.bundle.getString("validcode");
                if (!StringHashUtils.isValidUsername(username)) {
                    sendResult(103106, null, 0);
                    return;
                }
                new PasswordValidCodeRequest(this.context, username, password, validCode, null, this.bundle.getString("appid")).start(new WapLoginCallback(this));
                return;
            }
            case 11: {
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String validCode = this.bundle.getString("validcode");
                if (!StringHashUtils.isValidUsername(username)) {
                    sendResult(103106, null, 0);
                    return;
                }
                new ValidCodeLoginRequest(this.context, username, password, validCode, null, this.bundle.getString("appid")).start(new BusinessTypeCallback(this));
                return;
            }
            case 12: {
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String newPassword = this.bundle.getString("newpassword");
                if (!StringHashUtils.isValidUsername(username)) {
                    sendResult(103106, null, 0);
                    return;
                }
                new ChangePasswordRequest(this.context, username, password, newPassword, this.bundle.getString("appid")).start(new ChangePasswordCallback(this));
                return;
            }
            case 13: {
                String username = this.bundle.getString("username");
                String businessType = this.bundle.getString("busitype");
                if (!StringHashUtils.isValidUsername(username)) {
                    sendResult(103106, null, 0);
                    return;
                }
                new BusinessTypeRequest(this.context, username, businessType, this.bundle.getString("appid")).start(new ValidCodeCallback(this));
                return;
            }
            case 14:
                // Command 14 answers 102301 and does nothing else.
                sendResult(102301, null, 0);
                return;
            case 16: {
                // Command 16 resumes a bundle parked in bundleMap under randomsso. The saved
                // Bundle becomes the current one, with the new reqestNumber and simno copied in.
                // Nothing is sent here and processing stays set; a missing entry answers 102299.
                long randomSso = this.bundle.getLong("randomsso");
                int simNo = this.bundle.getInt("simno");
                long requestNumber = this.bundle.getLong("reqestNumber");
                Bundle savedBundle = (Bundle) bundleMap.remove(Long.valueOf(randomSso));
                if (savedBundle == null) {
                    Log.info("procDataSmsForSelect, mBundleMap is null for key = " + randomSso);
                    sendResult(102299, null, 0);
                    return;
                }
                savedBundle.putLong("reqestNumber", requestNumber);
                this.bundle = savedBundle;
                this.bundle.putInt("simno", simNo);
                return;
            }
            case 17: {
                String username = this.bundle.getString("username");
                String validCode = this.bundle.getString("validcode");
                String businessType = this.bundle.getString("busitype");
                // Unlike the commands around it, command 17 builds its request without checking
                // that the username is valid.
                new ValidCodeVerifyRequest(this.context, username, validCode, businessType, this.bundle.getString("appid")).start(new ValidCodeVerifyCallback(this));
                return;
            }
            case 18: {
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String validCode = this.bundle.getString("validcode");
                if (!StringHashUtils.isValidUsername(username)) {
                    sendResult(103106, null, 0);
                    return;
                }
                new PasswordValidCodeRequest(this.context, username, password, null, validCode, this.bundle.getString("appid")).start(new PasswordCallback(this));
                return;
            }
            case 19: {
                String username = this.bundle.getString("username");
                String password = this.bundle.getString("password");
                String validCode = this.bundle.getString("validcode");
                if (!StringHashUtils.isValidUsername(username)) {
                    sendResult(103106, null, 0);
                    return;
                }
                new ValidCodeLoginRequest(this.context, username, password, null, validCode, this.bundle.getString("appid")).start(new SmsCodeCallback(this));
                return;
            }
            case 36:
                sendSimInfo();
                return;
            case 37:
                sendResult(102299, null, 0);
                return;
            case 38:
                sendResult(102299, null, 0);
                return;
            case 39: {
                Log.info("getAccessTokenBySimId start");
                // Command 39 asks for a token on a chosen SIM. A simno of 0 means no preference,
                // and 1 or 2 is a 1-based position in the joined IMSI list. Below API level 22,
                // and on single-SIM devices asking for 0 or 1, it drops dualSimDefault and runs
                // the ordinary startGetToken flow.
                if (Build.VERSION.SDK_INT < 22) {
                    Log.debug("sdk version below 5.1, using default process...");
                    this.bundle.remove("dualSimDefault");
                    startGetToken();
                    return;
                }
                int simNo = this.bundle.getInt("simno");
                Log.debug("specified sim id: " + simNo);
                if (simNo == 0 || simNo == 1 || simNo == 2) {
                    int simCount = GbaProxy.getSimCount(this.context);
                    Log.debug("sim card count: " + simCount);
                    // Having no SIM, or asking for position 2 on a single-SIM device, answers
                    // 102203.
                    if (simCount <= 0) {
                        sendResult(102203, null, 0);
                        return;
                    } else if (simCount < 2) {
                        if (simNo > 1) {
                            sendResult(102203, null, 0);
                            return;
                        } else {
                            this.bundle.remove("dualSimDefault");
                            startGetToken();
                            return;
                        }
                    } else {
                        // startGetToken is not reached on this dual-SIM path, so the SIM-change
                        // check is run here instead.
                        checkSimChanged();
                        if (simNo > simCount) {
                            sendResult(102203, null, 0);
                            return;
                        }
                        // The joined IMSI string is split on commas, and entry simNo - 1 must pass
                        // SimUtil.isCmcc; for example, simNo 2 checks the second entry. Any
                        // exception while reading, including too few entries, answers 102201, just
                        // as an empty list does.
                        try {
                            String allImsi = GbaProxy.getSubscriberIdsJoined(this.context);
                            if (TextUtils.isEmpty(allImsi)) {
                                sendResult(102201, null, 0);
                                return;
                            }
                            if (simNo > 0 && !SimUtil.isCmcc(allImsi.split(",")[simNo - 1])) {
                                sendResult(102201, null, 0);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendResult(102201, null, 0);
                            return;
                        }
                        String appId = this.bundle.getString("appid");
                        String[] appInfo = GbaProxy.queryAppInfo(this.context, appId);
                        if (appInfo == null) {
                            Log.info("appinfo is null.");
                            sendResult(102299, null, 0);
                            return;
                        }
                        String sourceId = appInfo[0];
                        String isSipApp = appInfo[1];
                        // The registration's own value replaces whatever issipapp the client sent,
                        // because tryLoginWithSim reads it from the bundle.
                        this.bundle.remove("issipapp");
                        this.bundle.putString("issipapp", isSipApp);
                        int activeSimId = GbaProxy.getDefaultDataSimId(this.context);
                        // otherSim is true only when a definite position was requested and it is
                        // not the default data SIM. Example: simNo 2 with default data SIM 1 skips
                        // the default-SIM attempt and goes straight to SIM 2, while simNo 0 or 1
                        // with default 1 first tries the user cached for SIM 1.
                        boolean otherSim = simNo != 0 && simNo != activeSimId;
                        if (!otherSim && tryLoginWithSim(appInfo[0], activeSimId)) {
                            return;
                        }
                        // The wap login is used only for the default data SIM, and only when
                        // AuthCache reports the wap type. Every other case tries the cached user
                        // of the target SIM and then SMS authentication on that SIM.
                        if (otherSim || !AuthCache.isWapType(this.context)) {
                            // With no preference, the SIM that GbaProxy reports for SMS is chosen
                            // and written back to simno.
                            if (simNo == 0) {
                                simNo = GbaProxy.getSmsSimId(this.context);
                                this.bundle.remove("simno");
                                this.bundle.putInt("simno", simNo);
                            }
                            if (!tryLoginWithSim(appInfo[0], simNo)) {
                                // DualSmsAuth starts only for ids 0 to 2; a negative id from
                                // getSmsSimId answers 102201.
                                if (simNo >= 0 && simNo <= 2) {
                                    new DualSmsAuth(this.context, isSipApp, this.bundle.getString("appid")).startSmsAuth(new ResultCallback(this, sourceId, isSipApp, null, "datasms"), simNo);
                                    return;
                                }
                                sendResult(102201, null, 0);
                            }
                            return;
                        }
                        this.bundle.remove("simno");
                        this.bundle.putInt("simno", activeSimId);
                        new WapLoginRequest(this.context, isSipApp, this.bundle.getString("appid"), activeSimId).start(new ResultCallback(this, sourceId, isSipApp, null, "wap"));
                        return;
                    }
                } else {
                    sendResult(102203, null, 0);
                    return;
                }
            }
            default:
                sendResult(102299, null, 0);
                return;
        }
    }

    /**
     * Turns a result code into the ResString text that sendResult adds as resultString. 102000
     * yields null, so successful results carry no resultString, and codes without a case get
     * str_unknow_error. Several codes share a text; for example, 102102 and 102220 to 102223 all
     * map to str_network_error.
     */
    private String getReadableResult(int errorCode) {
        if (102000 == errorCode) return null;

        String errorMsg;
        switch (errorCode) {
            case 102101:
                errorMsg = ResString.str_network_disable;
                break;
            case 102102:
                errorMsg = ResString.str_network_error;
                break;
            case 102201:
                errorMsg = ResString.str_autologin_failed;
                break;
            case 102202:
                errorMsg = ResString.str_check_appsign_failed;
                break;
            case 102203:
                errorMsg = ResString.str_input_param_error;
                break;
            case 102204:
                errorMsg = ResString.str_gettoken_running;
                break;
            case 102205:
                errorMsg = ResString.str_network_no_support;
                break;
            case 102206:
                errorMsg = ResString.str_selected_user_no_exist;
                break;
            case 102207:
                errorMsg = ResString.str_sipapp_no_support;
                break;
            case 102208:
                errorMsg = ResString.str_data_sms_failed;
                break;
            case 102209:
                errorMsg = ResString.str_app_password_isnull;
                break;
            case 102210:
                errorMsg = ResString.str_not_master_phone;
                break;
            case 102220:
                errorMsg = ResString.str_network_error;
                break;
            case 102221:
                errorMsg = ResString.str_network_error;
                break;
            case 102222:
                errorMsg = ResString.str_network_error;
                break;
            case 102223:
                errorMsg = ResString.str_network_error;
                break;
            case 102224:
                errorMsg = ResString.str_response_not_compat;
                break;
            case 102300:
                errorMsg = ResString.str_result_double_sim;
                break;
            case 102301:
                errorMsg = ResString.str_user_cancellogin;
                break;
            case 103101:
                errorMsg = ResString.str_result_string_sign_validate_fail;
                break;
            case 103102:
                errorMsg = ResString.str_result_string_sign_auth_fail;
                break;
            case 103103:
                errorMsg = ResString.str_result_string_user_no_exist;
                break;
            case 103104:
                errorMsg = ResString.str_result_string_no_support_auth;
                break;
            case 103105:
                errorMsg = ResString.str_result_string_error_password;
                break;
            case 103106:
                errorMsg = ResString.str_result_string_error_username;
                break;
            case 103107:
                errorMsg = ResString.str_result_string_random_exist;
                break;
            case 103108:
                errorMsg = ResString.str_result_string_sms_password_error;
                break;
            case 103109:
                errorMsg = ResString.str_result_string_sms_password_expire_error;
                break;
            case 103110:
                errorMsg = ResString.str_result_string_rand_error;
                break;
            case 103111:
                errorMsg = ResString.str_result_string_wapip_error;
                break;
            case 103112:
                errorMsg = ResString.str_result_string_req_error;
                break;
            case 103113:
                errorMsg = ResString.str_result_string_token_validate_error;
                break;
            case 103114:
                errorMsg = ResString.str_result_string_ks_expire_error;
                break;
            case 103115:
                errorMsg = ResString.str_result_string_ks_no_exist;
                break;
            case 103116:
                errorMsg = ResString.str_result_string_tv_sqn_error;
                break;
            case 103117:
                errorMsg = ResString.str_result_string_mac_error;
                break;
            case 103118:
                errorMsg = ResString.str_result_string_user_no_exist;
                break;
            case 103119:
                errorMsg = ResString.str_result_string_appid_no_exist;
                break;
            case 103120:
                errorMsg = ResString.str_result_string_clientauth_not_exist;
                break;
            case 103121:
                errorMsg = ResString.str_result_string_passid_not_exist;
                break;
            case 103122:
                errorMsg = ResString.str_result_string_btid_not_exist;
                break;
            case 103123:
                errorMsg = ResString.str_result_string_redisinfo_noexist_code;
                break;
            case 103124:
                errorMsg = ResString.str_result_string_ksnaf_calidate_fail;
                break;
            case 103125:
                errorMsg = ResString.str_result_string_msisdn_format;
                break;
            case 103126:
                errorMsg = ResString.str_result_string_mobilenumber_noexist_code;
                break;
            case 103127:
                errorMsg = ResString.str_result_string_crt_check_timeout;
                break;
            case 103128:
                errorMsg = ResString.str_result_string_btid_no_exist;
                break;
            case 103129:
                errorMsg = ResString.str_result_string_msgtype;
                break;
            case 103130:
                errorMsg = ResString.str_result_string_oldpwd_cannotbe_newpwd;
                break;
            case 103131:
                errorMsg = ResString.str_result_string_password_too_simple;
                break;
            case 103132:
                errorMsg = ResString.str_result_string_register_user;
                break;
            case 103133:
                errorMsg = ResString.str_result_string_sourceid_ilegal_code;
                break;
            case 103135:
                errorMsg = ResString.str_result_string_nickname_ilegal;
                break;
            case 103136:
                errorMsg = ResString.str_result_string_email_ilegal;
                break;
            case 103201:
                errorMsg = ResString.str_result_string_dm_error;
                break;
            case 103202:
                errorMsg = ResString.str_result_string_sbdec_error;
                break;
            case 103203:
                errorMsg = ResString.str_result_string_cache_userno_exist;
                break;
            case 103204:
                errorMsg = ResString.str_result_string_cache_rand_no_exist;
                break;
            case 103205:
                errorMsg = ResString.str_result_string_service_error;
                break;
            case 103206:
                errorMsg = ResString.str_result_string_sec_error;
                break;
            case 103207:
                errorMsg = ResString.str_result_string_sendmsg_error;
                break;
            case 103208:
                errorMsg = ResString.str_result_string_interface_error;
                break;
            case 103209:
                errorMsg = ResString.str_result_string_synpasswd_error;
                break;
            case 103210:
                errorMsg = ResString.str_result_string_changepwd_error;
                break;
            case 103211:
                errorMsg = ResString.str_result_string_other_error;
                break;
            case 103212:
                errorMsg = ResString.str_result_string_validatauser_error;
                break;
            case 103213:
                errorMsg = ResString.str_result_string_old_password;
                break;
            case 103265:
                errorMsg = ResString.str_result_string_user_exist_error;
                break;
            case 103266:
                errorMsg = ResString.str_result_string_userpwd_error;
                break;
            case 103270:
                errorMsg = ResString.str_result_check_random_timeout;
                break;
            case 103271:
                errorMsg = ResString.str_result_check_random_error;
                break;
            case 103272:
                errorMsg = ResString.str_result_check_random_noexist;
                break;
            case 103300:
                errorMsg = ResString.str_result_string_sip_success_code;
                break;
            case 103301:
                errorMsg = ResString.str_result_string_sip_token_check_failed;
                break;
            case 103302:
                errorMsg = ResString.str_result_string_sip_user_exist;
                break;
            case 103303:
                errorMsg = ResString.str_result_string_sip_getpass_user_not_exist;
                break;
            case 103304:
                errorMsg = ResString.str_result_string_sip_off_user_not_exist;
                break;
            case 103305:
                errorMsg = ResString.str_result_string_sip_openaccount_username;
                break;
            case 103306:
                errorMsg = ResString.str_result_string_sip_getpass_username_notnull;
                break;
            case 103307:
                errorMsg = ResString.str_result_string_sip_off_username_notnull;
                break;
            case 103308:
                errorMsg = ResString.str_result_string_sip_username;
                break;
            case 103309:
                errorMsg = ResString.str_result_string_sip_opertype_null;
                break;
            case 103310:
                errorMsg = ResString.str_result_string_sip_sourceid_not_exist;
                break;
            case 103311:
                errorMsg = ResString.str_result_string_sourceid_ilegal_code;
                break;
            case 103312:
                errorMsg = ResString.str_result_string_sip_btid_not_exist;
                break;
            case 103313:
                errorMsg = ResString.str_result_string_sip_ks_not_exist;
                break;
            case 103399:
                errorMsg = ResString.str_result_string_sip_sys_error;
                break;
            case 103400:
                errorMsg = ResString.str_result_string_authorization_null;
                break;
            case 103401:
                errorMsg = ResString.str_result_string_signature_null;
                break;
            case 103402:
                errorMsg = ResString.str_result_string_authway_invalid;
                break;
            case 103403:
                errorMsg = ResString.str_result_string_default_register_user;
                break;
            case 103404:
                errorMsg = ResString.str_result_string_encryption;
                break;
            case 103405:
                errorMsg = ResString.str_result_string_msisdn_isnull;
                break;
            case 103406:
                errorMsg = ResString.str_result_string_datamsg_isnull;
                break;
            case 103407:
                errorMsg = ResString.str_result_string_exist;
                break;
            case 103408:
                errorMsg = ResString.str_result_string_sourceid_upper_limit;
                break;
            case 103409:
                errorMsg = ResString.str_result_string_query_null;
                break;
            case 103410:
                errorMsg = ResString.str_result_string_mac_invalid;
                break;
            case 103411:
                errorMsg = ResString.str_result_string_qurey_invalid;
                break;
            case 103412:
                errorMsg = ResString.str_result_string_sys_reqest_null;
                break;
            case 103413:
                errorMsg = ResString.str_result_string_sys_runtime_exception;
                break;
            case 103414:
                errorMsg = ResString.str_result_string_sys_parameter_validate_failed;
                break;
            case 103500:
                errorMsg = ResString.str_result_string_sec_register_user_in_blacklist_code;
                break;
            case 103501:
                errorMsg = ResString.str_result_string_sec_changepass_user_in_blacklist_code;
                break;
            case 103502:
                errorMsg = ResString.str_result_string_sec_resetpass_user_in_blacklist_code;
                break;
            case 103503:
                errorMsg = ResString.str_result_string_sec_login_user_in_blacklist_code;
                break;
            case 103801:
                errorMsg = ResString.str_result_string_at_mobile_number_error;
                break;
            case 103802:
                errorMsg = ResString.str_result_string_at_mobile_number_not_register;
                break;
            case 103803:
                errorMsg = ResString.str_result_string_at_request_timeout;
                break;
            case 103804:
                errorMsg = ResString.str_result_string_at_user_affirm;
                break;
            case 103805:
                errorMsg = ResString.str_result_string_at_user_cancel;
                break;
            case 103806:
                errorMsg = ResString.str_result_string_at_sourceid_error;
                break;
            case 103807:
                errorMsg = ResString.str_result_string_at_user_no_online;
                break;
            case 103808:
                errorMsg = ResString.str_result_string_at_user_no_affirm;
                break;
            case 103809:
                errorMsg = ResString.str_result_string_at_msg_send_fail;
                break;
            case 103899:
                errorMsg = ResString.str_result_string_at_other_error;
                break;
            case 103901:
                errorMsg = ResString.str_result_sms_extend_limit_error;
                break;
            case 104101:
                errorMsg = ResString.str_result_passid_error;
                break;
            case 104102:
                errorMsg = ResString.str_result_msisdn_error;
                break;
            case 104103:
                errorMsg = ResString.str_result_email_error;
                break;
            case 104104:
                errorMsg = ResString.str_result_nicname_error;
                break;
            case 104105:
                errorMsg = ResString.str_result_authtype_error;
                break;
            case 104106:
                errorMsg = ResString.str_result_enc_algorithm_idendtify_error;
                break;
            case 104107:
                errorMsg = ResString.str_result_sim_authtype_error;
                break;
            case 104108:
                errorMsg = ResString.str_result_code_format_error;
                break;
            case 104109:
                errorMsg = ResString.str_result_operattion_error;
                break;
            case 104110:
                errorMsg = ResString.str_result_transaction_id_error;
                break;
            case 104111:
                errorMsg = ResString.str_result_quick_auth_result_error;
                break;
            case 104112:
                errorMsg = ResString.str_result_url_error;
                break;
            case 104113:
                errorMsg = ResString.str_result_verification_type_error;
                break;
            case 104114:
                errorMsg = ResString.str_result_reset_type_error;
                break;
            case 104115:
                errorMsg = ResString.str_result_token_format_error;
                break;
            case 104120:
                errorMsg = ResString.str_result_header_msg_error;
                break;
            case 104121:
                errorMsg = ResString.str_result_sim_sms_length_error;
                break;
            case 104122:
                errorMsg = ResString.str_result_sim_auth_unnormal_phonestatus;
                break;
            case 104199:
                errorMsg = ResString.str_result_other_format_error;
                break;
            case 104201:
                errorMsg = ResString.str_result_token_invalidate_no_exist;
                break;
            case 104202:
                errorMsg = ResString.str_result_online_userinfo_no_exist;
                break;
            case 104203:
                errorMsg = ResString.str_result_sim_no_ability;
                break;
            case 104204:
                errorMsg = ResString.str_result_user_already_exist;
                break;
            case 104205:
                errorMsg = ResString.str_result_no_setting_security_question;
                break;
            case 104206:
                errorMsg = ResString.str_result_security_question_validate_fail;
                break;
            case 104207:
                errorMsg = ResString.str_result_over_three_security_question;
                break;
            case 104208:
                errorMsg = ResString.str_result_security_question_no_exist;
                break;
            case 104209:
                errorMsg = ResString.str_result_passowrd_validate_fail;
                break;
            case 104210:
                errorMsg = ResString.str_result_send_sms_fail;
                break;
            case 104211:
                errorMsg = ResString.str_result_send_email_fail;
                break;
            case 104212:
                errorMsg = ResString.str_result_auth_code_verification_fail;
                break;
            case 104213:
                errorMsg = ResString.str_result_password_illegal;
                break;
            case 104214:
                errorMsg = ResString.str_result_customer_password_validate_fail;
                break;
            case 104215:
                errorMsg = ResString.str_result_is_implicit_ua;
                break;
            case 104216:
                errorMsg = ResString.str_result_not_is_ua;
                break;
            default:
                errorMsg = ResString.str_unknow_error;
                break;
        }

        return errorMsg;
    }

    /**
     * Answers the current request with a code. It writes resultCode, the readable text when there
     * is one, and a non-empty userlist into the current bundle, then delivers it through
     * notifyCallback. AuthCache.enableGba runs before anything else, including after
     * chooseLoginChannel has called disableGba for the same request.
     */
    final void sendResult(int errorCode, String userList, long userSize) {
        AuthCache.enableGba(this.context);
        bundle.putInt("resultCode", errorCode);
        String readableResult = getReadableResult(errorCode);
        if (readableResult != null) {
            bundle.putString("resultString", readableResult);
        }
        if (userList != null && userList.length() > 0) {
            bundle.putString("userlist", userList);
        }
        if (0L > 0L) {
            bundle.putLong("randomsso", 0L);
        }
        notifyCallback(bundle);
    }

    /**
     * Delivers a finished bundle and frees the worker. A NotifyRunnable thread is started for
     * every reply, and the client callback runs on a thread of its own, so a slow client does not
     * hold up run. synchronized serialises calls made on this instance.
     */
    private synchronized void notifyCallback(Bundle data) {
        Log.info("starting callback with bundle");
        new Thread(new NotifyRunnable(this)).start();
        // The callback fields are copied to locals, so the threads started here keep this
        // request's targets even after run replaces the fields for the next packet.
        IPCCallback cb = this.callback;
        SimpleQuickHttpRequest.Callback simpleCB = this.simpleCallback;
        if (cb != null) {
            Log.info("callback with normal callback");
            new Thread(new CallbackRunnable(this, cb, data)).start();
        } else if (simpleCB != null) {
            Log.info("callback with simple callback");
            new Thread(new SimpleCallbackRunnable(this, simpleCB, data)).start();
        }
        Log.info("starting processing next request");
        // Clearing processing last releases run's wait loop. The next packet may then replace
        // bundle and the callbacks while the threads above are still delivering the old bundle
        // object.
        this.processing = false;
    }

    /**
     * Starts the server-side ks login for a sip request. KsLoginCallback receives the token, sqn
     * and the other values, because none of them have been written to the bundle at this point.
     */
    private void loginWithKs(String username, String passid, String token, long sqn,
                             int simId, String operator) {
        String appId = this.bundle.getString("appid");
        new KsLoginRequest(this.context, username, appId).start(
                new KsLoginCallback(this, username, sqn, passid, token, simId, operator));
    }

    /**
     * Starts the login on the channel chosen by chooseLoginChannel. gba goes through GbaProxy with
     * the request data in a separate Bundle. wap and datasms start requests that answer through
     * ResultCallback, and mannal ends automatic login with 102201. Any other value, such as
     * "disabled", does nothing because the error was already sent.
     */
    final void handleShake(String sourceId, String isSipApp, String username, String loginChannel) {
        Log.info("key handleShake start, loginChannel is [" + loginChannel + "].");
        if ("gba".equals(loginChannel)) {
            Bundle proxyBundle = new Bundle();
            proxyBundle.putString("sourceId", sourceId);
            proxyBundle.putString("isSipApp", isSipApp);
            proxyBundle.putString("username", username);
            proxyBundle.putString("loginChannel", loginChannel);
            new GbaProxy().initialize(this.context, new ProxyLoginCallback(this, proxyBundle), false);
        } else if ("wap".equals(loginChannel)) {
            this.bundle.remove("simno");
            int activeSimId = GbaProxy.getDefaultDataSimId(this.context);
            this.bundle.putInt("simno", activeSimId);
            new WapLoginRequest(this.context, isSipApp, this.bundle.getString("appid"), activeSimId)
                    .start(new ResultCallback(this, sourceId, isSipApp, username, loginChannel));
        } else if ("datasms".equals(loginChannel)) {
            int simno;
            // When dualSimDefault is set, the client's simno is used as given. Otherwise
            // getSmsSimId decides: 0 uses DefaultDataSmsRequest, a positive id uses DualSmsAuth on
            // that SIM, and a negative id fails with 102201.
            if (this.bundle.getBoolean("dualSimDefault")) {
                simno = this.bundle.getInt("simno");
                new DualSmsAuth(this.context, isSipApp, this.bundle.getString("appid"))
                        .startSmsAuth(new ResultCallback(this, sourceId, isSipApp, username, "datasms"), simno);
                return;
            }
            simno = GbaProxy.getSmsSimId(this.context);
            this.bundle.remove("simno");
            this.bundle.putInt("simno", simno);
            if (simno == 0) {
                new DefaultDataSmsRequest(this.context, isSipApp, this.bundle.getString("appid"))
                        .start(new ResultCallback(this, sourceId, isSipApp, username, loginChannel));
            } else if (simno > 0) {
                new DualSmsAuth(this.context, isSipApp, this.bundle.getString("appid"))
                        .startSmsAuth(new ResultCallback(this, sourceId, isSipApp, username, "datasms"), simno);
            } else {
                sendAutoLoginFailed(null);
            }
        } else if ("mannal".equals(loginChannel)) {
            // Sip registrations get the failure without a user list; others receive the cached
            // usernames as userlist.
            if ("2".equals(isSipApp)) {
                sendAutoLoginFailed(null);
                return;
            }
            sendAutoLoginFailed(AuthCache.getUsernames(this.context));
        }
    }

    /**
     * Answers the current request as successful (102000) with the login data. password and
     * operator are written even when null, so any incoming password in the bundle is replaced;
     * each call in this class passes null for both. Unlike sendResult, it skips enableGba and
     * resultString.
     */
    void putLoginResult(String username, String password, String passid, String token, int simId, String operator) {
        this.bundle.putInt("resultCode", 102000);
        this.bundle.putString("username", username);
        this.bundle.putString("passid", passid);
        this.bundle.putString("token", token);
        this.bundle.putString("password", password);
        this.bundle.putInt("simId", simId);
        this.bundle.putString("operator", operator);
        notifyCallback(this.bundle);
    }

    /**
     * Tries to answer from a cached ks before any network handshake, in up to three steps: the
     * named user, else the user found by findLoginInfo, else, when logintype contains mannal, the
     * last user. Each step needs a positive sqn and a non-empty token from refreshKsToken, and on
     * success stores sqn + 1 and answers through putLoginResult. If no step answers, handleShake
     * runs with the username reached last.
     */
    private void autoLogin(String[] appInfo, String username) {
        String loginUsername;
        if (!TextUtils.isEmpty(username)) {
            JSONObject user = AuthCache.getUserByUsername(this.context, username);
            long sqn = AuthCache.getEffectiveUpdateTime(this.context, username);
            if (user != null && sqn > 0) {
                long nextSqn = sqn + 1;
                String token = refreshKsToken(this.context, username, appInfo[0], nextSqn, "1", user.optString("logintype"));
                if ("updateKsResult".equals(token)) {
                    return;
                }
                if (!TextUtils.isEmpty(token)) {
                    AuthCache.updateBtidSqn(this.context, username, nextSqn);
                    AuthCache.setLastUsername(this.context, username);
                    int cachedSimId = user.optInt("simId");
                    // A cached simId other than 0, 1 or 2 is reported as -1.
                    int simId = cachedSimId != 1 && cachedSimId != 2 && cachedSimId != 0 ? -1 : cachedSimId;
                    putLoginResult(username, null, user.optString("passid"), token, simId, null);
                    return;
                }
                loginUsername = username;
            } else {
                JSONObject masterPhoneUser = AuthCache.getMasterPhoneUser(this.context);
                // A named user who is not cached is refused when a different master phone user
                // exists, exactly as in startGetToken.
                if (masterPhoneUser != null && !username.equals(masterPhoneUser.optString("username"))) {
                    if (this.bundle.getString("logintype", "").indexOf("mannal") != -1) {
                        sendAutoLoginFailed(null);
                        return;
                    } else {
                        sendResult(102210, null, 0);
                        return;
                    }
                }
                loginUsername = username;
            }
        } else {
            JSONObject loginInfo = findLoginInfo();
            String loginTypes = this.bundle.getString("logintype", "");
            if (loginInfo != null) {
                loginUsername = loginInfo.optString("username");
                String passid = loginInfo.optString("passid");
                String userLoginType = loginInfo.optString("logintype");
                long sqn = AuthCache.getEffectiveUpdateTime(this.context, loginUsername);
                // The found user is skipped when the request's logintype equals exactly "gba" and
                // that user logged in another way; a logintype such as "gba,wap" does not trigger
                // the skip. Example: logintype "gba" with a cached "wap" user goes on to the
                // mannal test and then to the handshake.
                if ((!"gba".equals(loginTypes) || "gba".equals(userLoginType)) && sqn > 0) {
                    long nextSqn = sqn + 1;
                    String token = refreshKsToken(this.context, loginUsername, appInfo[0], nextSqn, "1", userLoginType);
                    if ("updateKsResult".equals(token)) {
                        return;
                    }
                    if (!TextUtils.isEmpty(token)) {
                        AuthCache.updateBtidSqn(this.context, loginUsername, nextSqn);
                        AuthCache.setLastUsername(this.context, loginUsername);
                        int simId = loginInfo.optInt("simId");
                        // This step maps a simId other than 1 or 2 to 0, while the named-user and
                        // last-user steps map unknown values to -1.
                        putLoginResult(loginUsername, null, passid, token, simId != 1 && simId != 2 ? 0 : simId, null);
                        return;
                    }
                }
            } else {
                loginUsername = username;
            }
            // This step is reached whether or not the found user produced a token. loginUsername
            // is replaced by the last user's name when one is cached, and that name reaches
            // handleShake if this step fails too.
            if (loginTypes.indexOf("mannal") != -1) {
                JSONObject lastUser = AuthCache.getLastUser(this.context);
                if (lastUser != null) {
                    loginUsername = lastUser.optString("username");
                    String passid = lastUser.optString("passid");
                    long sqn = AuthCache.getEffectiveUpdateTime(this.context, loginUsername);
                    if (sqn > 0) {
                        long nextSqn = sqn + 1;
                        String userLoginType = lastUser.optString("logintype");
                        String token = refreshKsToken(this.context, loginUsername, appInfo[0], nextSqn, "1", userLoginType);
                        if ("updateKsResult".equals(token)) {
                            return;
                        }
                        if (!TextUtils.isEmpty(token)) {
                            // Unlike the other steps, this one does not call setLastUsername.
                            AuthCache.updateBtidSqn(this.context, loginUsername, nextSqn);
                            int simId = lastUser.optInt("simId");
                            putLoginResult(loginUsername, null, passid, token, simId != 1 && simId != 2 && simId != 0 ? -1 : simId, null);
                            return;
                        }
                    }
                }
            }
        }
        handleShake(appInfo[0], appInfo[1], loginUsername, chooseLoginChannel());
    }

    /**
     * Tries the user cached for one SIM. It returns true once the request has been handed off or
     * answered: a KsUpdateRequest started by refreshKsToken, a KsLoginRequest for sip
     * registrations, or a direct success through putLoginResult. false means nothing was sent, so
     * the caller can pick another route.
     */
    private boolean tryLoginWithSim(String sourceId, int simId) {
        JSONObject user = AuthCache.findUserBySimId(this.context, simId);
        if (user != null) {
            String username = user.optString("username");
            long sqn = AuthCache.getEffectiveUpdateTime(this.context, username);
            if (!TextUtils.isEmpty(username) && sqn > 0) {
                long nextSqn = sqn + 1;
                String userLoginType = user.optString("logintype");
                String token = refreshKsToken(this.context, username, sourceId, nextSqn, "1", userLoginType);
                if ("updateKsResult".equals(token)) {
                    return true;
                }
                String passid = AuthCache.getPassid(this.context, username);
                if (!TextUtils.isEmpty(token)) {
                    // Command 39 set issipapp from the registration. Sip apps go through the
                    // server ks login with the incremented sqn, while others store it and answer
                    // at once.
                    if ("2".equals(this.bundle.getString("issipapp"))) {
                        loginWithKs(username, passid, token, nextSqn, simId, AuthCache.getOperator(this.context, username));
                    } else {
                        AuthCache.updateBtidSqn(this.context, username, nextSqn);
                        AuthCache.setLastUsername(this.context, username);
                        putLoginResult(username, null, passid, token, simId, null);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the calling package against the registration without the network. The stored package
     * name is decrypted with the appkey and must equal the request's packagename. The installed
     * signature of that package is then encrypted with the same key and compared, ignoring case,
     * with the stored sign. Eight-character appids use the full appkey and StringHashUtils.hash of
     * the signature; other appids use the first 16 characters and signatureToString.
     */
    private boolean checkAppSign(String encryptedPackage, String sign) {
        String appId = this.bundle.getString("appid");
        String appKey = this.bundle.getString("appkey");
        String packageName = this.bundle.getString("packagename");
        if (appId.length() != 8) {
            // A missing appkey, or one shorter than 16 characters, throws here; run catches the
            // exception and answers 102299 because processing is set.
            appKey = appKey.substring(0, 16);
        }
        String decryptedPackage = GbaProxy.decrypt(appKey, encryptedPackage);
        if (TextUtils.isEmpty(packageName) || !packageName.equals(decryptedPackage)) {
            Log.info("checkAppSign, package is error.");
            return false;
        }
        byte[] signBytes = GbaProxy.getSignatureBytes(this.context, decryptedPackage);
        if (signBytes == null) {
            Log.info("checkAppSign, signByte is null.");
            return false;
        }
        String signHash = StringHashUtils.hash(signBytes);
        String encryptedSign = GbaProxy.encrypt(appKey, appId.length() != 8 ? GbaProxy.signatureToString(signBytes) : signHash);
        if (encryptedSign.equalsIgnoreCase(sign)) {
            Log.info(" app ckeck ok.");
            return true;
        }
        Log.info("checkAppSign, sign is error.");
        return false;
    }

    /**
     * Queues one request, waiting while 30 are pending. If the wait is interrupted, sendResult
     * reports the failure by writing into the bundle of the request currently being served, not
     * the one that failed to queue.
     */
    private void addPacket(Packet packet) {
        try {
            this.packetQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
            sendResult(102299, null, 0);
        }
    }

    /**
     * Picks the cached user that matches the SIM state from SimUtil. Status 3 uses the default
     * data SIM's id when it is positive, status 1 or 2 uses that value itself as the SIM id, and
     * any other status finds no SIM user. The master phone user is the fallback.
     */
    private JSONObject findLoginInfo() {
        JSONObject loginInfo = null;
        int activeSimId = GbaProxy.getDefaultDataSimId(this.context);
        SimUtil simUtil = new SimUtil(this.context);
        int simStatus = simUtil.getSimStatus();
        if (simStatus == 3) {
            if (activeSimId > 0) {
                loginInfo = AuthCache.findUserBySimId(this.context, activeSimId);
            }
        } else if (simStatus < 0) {
            loginInfo = null;
        }
        if (simStatus == 1 || simStatus == 2) {
            loginInfo = AuthCache.findUserBySimId(this.context, simStatus);
        }
        if (loginInfo == null) {
            loginInfo = AuthCache.getMasterPhoneUser(this.context);
        }
        // A result without a positive simId (a missing one reads as -1) is dropped on devices with
        // exactly two SIMs, so callers go on without a cached user. Example: a master phone user
        // with no simId is returned on a single-SIM device but yields null with two SIMs.
        if (loginInfo == null || loginInfo.optInt("simId", -1) > 0 || GbaProxy.getSimCount(this.context) != 2) {
            return loginInfo;
        }
        return null;
    }

    /**
     * Every automatic-login failure shares 102201; only the optional user list differs.
     */
    final void sendAutoLoginFailed(String userList) {
        sendResult(102201, userList, 0);
    }

    /**
     * Returns the channel for handleShake, or "disabled" after sending the error itself: 102101
     * when AuthCache reports no network, and 102205 when logintype allows no usable channel. A gba
     * network that the client does not accept gets one retry: gba is disabled in AuthCache, and
     * the network type is read and resolved again. Example: a gba network with logintype "wap"
     * first resolves to disabled, then resolves to "wap" if the reread type is wap.
     */
    private String chooseLoginChannel() {
        String networkType = AuthCache.getNetworkType(this.context);
        if ("disabled".equals(networkType)) {
            sendResult(102101, null, 0);
            return "disabled";
        }
        String resolvedChannel = resolveLoginChannel(networkType);
        if (!"disabled".equals(resolvedChannel)) {
            return resolvedChannel;
        }
        if (!"gba".equals(networkType)) {
            sendResult(102205, null, 0);
            return "disabled";
        }
        AuthCache.disableGba();
        String fallbackNetworkType = AuthCache.getNetworkType(this.context);
        if ("disabled".equals(fallbackNetworkType)) {
            sendResult(102101, null, 0);
            return "disabled";
        }
        String fallbackChannel = resolveLoginChannel(fallbackNetworkType);
        if ("disabled".equals(fallbackChannel)) {
            sendResult(102205, null, 0);
            return "disabled";
        }
        return fallbackChannel;
    }

    /**
     * Clears every cached user when the primary IMSI, or the joined list of all IMSIs, differs
     * from the value saved by the previous run, and then saves the current values. Empty readings
     * are stored as "nosimcard", so removing the only SIM still counts as a change. On a first
     * run, with nothing stored, nothing is cleared.
     */
    private void checkSimChanged() {
        String imsi;
        String allImsi;
        Log.info("checkSimSame start.");
        try {
            imsi = GbaProxy.getImsi(this.context);
            allImsi = GbaProxy.getSubscriberIdsJoined(this.context);
        } catch (Exception e) {
            // Any exception while reading clears all users and returns before the stored values
            // are updated, so the next successful read is compared against the old ones.
            Log.info("WARN: read phone state privilidge not granted, clearing cache...");
            AuthCache.clearAllUsers(this.context);
            return;
        }
        Log.info("new imsi: " + imsi);
        Log.info("new imsi all: " + allImsi);
        if (TextUtils.isEmpty(imsi)) {
            imsi = "nosimcard";
        }
        if (TextUtils.isEmpty(allImsi)) {
            allImsi = "nosimcard";
        }
        String oldImsi = Prefs.getString(this.context, "IMSI", null);
        Log.info("old imsi: " + oldImsi);
        boolean notCleared = true;
        if (!imsi.equals(oldImsi) && !TextUtils.isEmpty(oldImsi)) {
            Log.info("local simcard is changed, imsi [" + oldImsi + "] to [ " + imsi + " ].");
            AuthCache.clearAllUsers(this.context);
            notCleared = false;
        }
        String oldAllImsi = Prefs.getString(this.context, "ALL_IMSI", null);
        Log.info("old imsi all: " + oldAllImsi);
        if (!allImsi.equals(oldAllImsi) && !TextUtils.isEmpty(oldAllImsi)) {
            Log.info("local simcard all is changed, imsi [" + oldAllImsi + "] to [ " + allImsi + " ].");
            // notCleared prevents a second clearAllUsers when both values changed. Example:
            // swapping only the second SIM leaves IMSI equal but changes ALL_IMSI, which clears
            // once here.
            if (notCleared) {
                AuthCache.clearAllUsers(this.context);
            }
        }
        Prefs.putString(this.context, "IMSI", imsi);
        Prefs.putString(this.context, "ALL_IMSI", allImsi);
    }

    /**
     * Deletes one username from the JSON array of users stored under the Prefs key "username" and
     * answers 102000 with the list as it now stands. The indexOf test only prefilters; entries are
     * removed by exact match on their username field. A name that merely occurs inside another
     * entry therefore leaves the list unchanged, though it is still rewritten.
     */
    private void removeUserFromCache() {
        String usernames = AuthCache.getUsernames(this.context);
        String username = this.bundle.getString("username");
        if (!TextUtils.isEmpty(usernames) && !TextUtils.isEmpty(username) && usernames.indexOf(username) != -1) {
            try {
                JSONArray remaining = new JSONArray();
                JSONArray users = new JSONArray(usernames);
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (!user.optString("username", "").equals(username)) {
                        remaining.put(user);
                    }
                }
                usernames = "";
                // An emptied list is stored as "" rather than "[]", and sendResult then leaves out
                // userlist.
                if (remaining.length() > 0) {
                    usernames = remaining.toString();
                }
                Prefs.putString(this.context, "username", usernames);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendResult(102000, usernames, 0);
    }

    /**
     * Answers 102000 with a description of the installed SIMs: simCount, defaultDataSimId, the
     * platform API level under sdkVersion, and a JSON array in simInfo with simId, imsi, subId and
     * operator for each SIM. The int sdkVersion replaces the string the client sent under that
     * key.
     */
    private void sendSimInfo() {
        String operator;
        Bundle bundle = this.bundle;
        List<SimInfo> simInfos = GbaProxy.getSimInfoList(this.context);
        if (simInfos.size() <= 0) {
            bundle.putInt("simCount", 0);
            bundle.putInt("resultCode", 102000);
            bundle.putInt("sdkVersion", Build.VERSION.SDK_INT);
            notifyCallback(bundle);
            return;
        }
        JSONArray simArray = new JSONArray();
        for (int i = 0; i < simInfos.size(); i++) {
            JSONObject simObject = new JSONObject();
            try {
                // simIds start at 1 when two or more SIMs are present, and a lone SIM gets 0.
                simObject.put("simId", simInfos.size() > 1 ? i + 1 : i);
                simObject.put("imsi", simInfos.get(i).getImsi());
                simObject.put("subId", simInfos.get(i).getSubId());
                String imsi = simInfos.get(i).getImsi();
                if (!TextUtils.isEmpty(imsi)) {
                    // The operator label comes from SimUtil's IMSI tests, checked in the order
                    // written, with "NULL" when none matches or the IMSI is empty.
                    operator = SimUtil.isCmcc(imsi) ? "CMCC" : SimUtil.isCucc(imsi) ? "CUCC" : SimUtil.isCtcc(imsi) ? "CTCC" : "NULL";
                } else {
                    operator = "NULL";
                }
                simObject.put("operator", operator);
                simArray.put(simObject);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure aborts the whole reply with 102299 instead of sending a partial
                // list.
                sendResult(102299, null, 0);
                return;
            }
        }
        bundle.putInt("resultCode", 102000);
        bundle.putInt("simCount", simInfos.size());
        bundle.putInt("defaultDataSimId", GbaProxy.getDefaultDataSimId(this.context));
        bundle.putInt("sdkVersion", Build.VERSION.SDK_INT);
        bundle.putString("simInfo", simArray.toString());
        notifyCallback(bundle);
    }

    /**
     * Skips the VersionCheckRequest when the lastCheckTime preference is from today; otherwise
     * starts one for the current appid, answered through VersionCheckCallback.
     */
    void checkNewVersion() {
        String lastCheckTime = Prefs.getString(this.context, "lastCheckTime", "");
        Log.debug("last check time: " + lastCheckTime);
        if (GbaProxy.isSameDay(lastCheckTime)) {
            Log.debug("last new version check time is today, skip this...");
        } else {
            String appId = this.bundle.getString("appid");
            new VersionCheckRequest(this.context, appId).start(new VersionCheckCallback(this));
        }
    }

    /**
     * Each entry point wraps the bundle and one kind of callback in a Packet and queues it. The
     * caller may block while 30 requests are pending.
     */
    public void addPacket(Bundle bundle, IPCCallback callback) {
        addPacket(new Packet(bundle, callback));
    }

    public void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback callback) {
        addPacket(new Packet(bundle, callback));
    }

    /**
     * running is cleared first, and the interrupt then ends a blocked take or sleep. run catches
     * the resulting InterruptedException before it tests running again. A request still in
     * progress at that moment is answered with 102299.
     */
    public void cancelThread() {
        this.running = false;
        interrupt();
    }

    /**
     * Serves one packet at a time until cancelThread. Each pass first waits, in 100 ms sleeps,
     * until processing is false, then takes the next packet and makes its bundle and callbacks
     * current.
     */
    @Override
    public void run() {
        Log.info("BusinessThread start.");
        while (this.running) {
            try {
                int waitCount = 0;
                while (this.processing) {
                    // A waiting message is logged on the first pass and then every 10 passes, that
                    // is, once per second of waiting.
                    if (waitCount % 10 == 0) {
                        Log.info("waiting other process finishing...");
                    }
                    waitCount++;
                    Thread.sleep(100);
                }
                Log.info("START processing next command in sso core..., totally wait: " + (waitCount * 100) + "ms");
                Packet packet = (Packet) this.packetQueue.take();
                this.bundle = packet.getBundle();
                this.callback = packet.getCallback();
                this.simpleCallback = packet.getSimpleCallback();
                int commandId = this.bundle.getInt("commandid");
                // Packets with a negative commandid are dropped without an answer and without
                // setting processing. A bundle with no commandid reads 0 and is answered 102299 by
                // the default case.
                if (commandId >= 0) {
                    this.processing = true;
                    Log.info("commandid = " + commandId);
                    // logEnabled defaults to the current logging state. A request that sends false
                    // turns logging off, and nothing here turns it back on.
                    if (!this.bundle.getBoolean("logEnabled", Log.isEnabled())) {
                        Log.disable();
                    }
                    String sdkVersion = this.bundle.getString("sdkVersion");
                    Log.info("excuteVersionCheck() sdkVersion: " + sdkVersion);
                    // Requests without sdkVersion take this older-client path: isdefault is set to
                    // false and username is copied to showuname. For command 8 the username is
                    // blanked, so removeUserFromCache removes nothing and just returns the stored
                    // list.
                    if (sdkVersion == null || sdkVersion.length() <= 0) {
                        Log.info("++++++++++OLD VERSION : starting process... ");
                        this.bundle.putBoolean("isdefault", false);
                        String username = this.bundle.getString("username");
                        if (!TextUtils.isEmpty(username)) {
                            this.bundle.putString("showuname", username);
                        }
                        Log.info("excuteVersionCheck(), commandid = " + commandId);
                        switch (commandId) {
                            case 8:
                                this.bundle.putString("username", "");
                                break;
                        }
                    }
                    dispatchCommand(commandId);
                }
            } catch (Exception e) {
                // An exception thrown while a command is being handled, or during the wait sleep,
                // is answered with 102299, which also clears processing. One thrown from take,
                // where processing is already false, sends nothing.
                e.printStackTrace();
                if (this.processing) {
                    sendResult(102299, null, 0);
                }
            }
        }
    }

    /**
     * Use this instead of start(), so that the context is set and the native ks library is loaded
     * before the thread runs. The uncaught-exception handler is installed only after start()
     * returns.
     */
    public void start(Context context) {
        this.context = context;
        KeyHandlerNative.loadKsLibrary(this.context);
        start();
        setUncaughtExceptionHandler(new UncaughtHandler(this));
    }
}
