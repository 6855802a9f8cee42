/*
 * Stand-in for the SSO authentication server (a sign-in service, not rebuilt here): HTTP on
 * 127.0.0.1:8080 and HTTPS on 127.0.0.1:8443 (the TLS key is made at build time by keytool). It reads
 * its accounts and apps from stubs/accounts.txt and stubs/apps.txt, checks what the real server would
 * (request signature, app, password, SMS code, btid, key proof), issues keys as the SDK's key store
 * expects them, prints the SMS codes it sends on its log, and serves update packages from a folder.
 */
package com.cmcc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SsoServer {
	public static final String URL = "http://127.0.0.1:8080";
	private static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SsoServer instance;

	static final class Account {
		String passid, msisdn, email, password, sipPassword, operator;
	}

	static final class Session {
		String passid, ks, type;
	}

	private static final class SmsCode {
		String code, busiType;
		long expiry;
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, String[]> apps = new HashMap<String, String[]>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<String, SmsCode>();
	private final Set<String> smsRands = ConcurrentHashMap.newKeySet();
	/** Folder of update packages cmcc-sso-VERSION.zip; null serves none. */
	public volatile File updates;
	/** When set, downloads arrive damaged (one byte changed), as over a bad line. */
	public volatile boolean damagedDownloads;
	/** When set, key answers carry their mac but no WWW-Authenticate, as from a faulty server. */
	public volatile boolean keysWithoutHeader;
	private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();

	/** Starts the server once per JVM, with the data files under the sso.stubs folder. */
	public static synchronized SsoServer start() throws Exception {
		if (instance == null) {
			instance = new SsoServer(new File(System.getProperty("sso.stubs", "stubs")));
		}
		return instance;
	}

	private SsoServer(File dir) throws Exception {
		for (String line : Files.readAllLines(new File(dir, "accounts.txt").toPath())) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("#") || f.length < 6) {
				continue;
			}
			Account a = new Account();
			a.passid = f[0]; a.msisdn = f[1]; a.email = f[2]; a.password = f[3]; a.sipPassword = f[4]; a.operator = f[5];
			accounts.add(a);
		}
		for (String line : Files.readAllLines(new File(dir, "apps.txt").toPath())) {
			String[] f = line.split("\\|", -1);
			if (!line.startsWith("#") && f.length >= 6) {
				apps.put(f[0], f);
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/", this::handle);
		http.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] pass = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("sso.keystore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		log("listening on " + URL + " and https://127.0.0.1:8443");
	}

	/** The radio hands on a data SMS that the phone's SIM sent to this port number. */
	public void receiveDataSms(String port, byte[] message) {
		smsRands.add(new String(message, 1, message.length - 1, StandardCharsets.US_ASCII));
		log("data SMS to " + port);
	}

	/** The newest SMS code sent to this user, as the user would read it. */
	public String lastSmsCode(String username) {
		SmsCode c = smsCodes.get(username);
		return c == null ? null : c.code;
	}

	private static void log(String text) {
		System.out.println("[sso-server] " + text);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> answer;
		requests.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
		try {
			if (ex.getRequestURI().getPath().equals("/client/download")) {
				download(ex);
				return;
			}
			answer = answer(ex);
		} catch (Exception e) {
			log("error: " + e);
			answer = code("103413");
		}
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> e : answer.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		send(ex, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String s) {
		return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> code(String resultCode) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("resultCode", resultCode);
		return m;
	}

	private Map<String, String> answer(HttpExchange ex) throws Exception {
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		String signature = ex.getRequestHeaders().getFirst("signature");
		ex.getRequestBody().readAllBytes();
		if (authorization == null) {
			return code("103400");
		}
		if (signature == null) {
			return code("103401");
		}
		String type = authorization.indexOf(' ') < 0 || authorization.indexOf(' ') > authorization.indexOf('=') ? "NV"
						: authorization.substring(0, authorization.indexOf(' '));
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = PARAM.matcher(authorization);
		while (m.find()) {
			p.put(m.group(1), m.group(2));
		}
		String key = sha256(String.valueOf(p.get("Phone_ID"))).substring(0, 16);
		if (!sha256(key + authorization).equals(signature)) {
			return code("103101");
		}
		String[] app = apps.get(p.get("appid"));
		if (app == null) {
			return code("103119");
		}
		String path = ex.getRequestURI().getPath();
		log(path + " " + type);
		switch (path) {
		case "/client/ckRequest":
			return appSign(app, p);
		case "/client/authRequest":
		case "/client/updateKs":
			return issueKey(type, key, p);
		case "/client/queryAppPsd":
			return sipPassword(key, p);
		case "/client/queryUpgrade":
			return upgrade(p);
		case "/client/userManage":
			return userManage(type, key, p);
		default:
			return code("103412");
		}
	}

	private Map<String, String> appSign(String[] app, Map<String, String> p) {
		if (app[0].length() != 8 && (!app[3].equalsIgnoreCase(p.get("sign")) || !app[2].equals(p.get("packagename")))) {
			return code("103102");
		}
		Map<String, String> a = code("103000");
		a.put("sourceid", app[4]);
		a.put("issipapp", app[5]);
		return a;
	}

	private Map<String, String> issueKey(String type, String key, Map<String, String> p) throws Exception {
		Account account;
		String username = p.get("username");
		String ksNaf = p.get("rand");
		boolean wap = "WP".equals(type);
		if ("UP".equals(type) || "DUP".equals(type)) {
			account = find(username);
			if (account == null) {
				return code("103103");
			}
			String secret = decrypt(key, p.get("password"));
			if ("UP".equals(type) && !account.password.equals(secret)) {
				return code("103105");
			}
			String codeError = "DUP".equals(type) ? checkCode(username, secret, null) : null;
			if (codeError != null) {
				return code(codeError.equals("103271") ? "103108" : codeError.equals("103270") ? "103109" : codeError);
			}
		} else if ("UPD_KS".equals(type)) {
			Session old = sessions.get(String.valueOf(p.get("btid")));
			if (old == null) {
				return code("103122");
			}
			String[] token = String.valueOf(p.get("token")).split(",");
			if (token.length != 3 || !token[2].equals(sha256(old.ks + old.passid + p.get("appid") + token[1]))) {
				return code("103113");
			}
			sessions.remove(p.get("btid"));
			account = find(old.passid);
			type = old.type;
		} else if ("GBA".equals(type)) {
			ksNaf = GbaService.ksOf(p.get("gbaBtid"));
			if (ksNaf == null) {
				return code("103122");
			}
			account = accounts.get(0);
			username = account.msisdn;
		} else if ("WP".equals(type) || "HS".equals(type)) {
			if ("HS".equals(type) && !smsRands.remove(String.valueOf(ksNaf))) {
				return code("103110");
			}
			account = accounts.get(0);
			username = account.msisdn;
		} else {
			return code("103104");
		}
		String nonce = sha256(Long.toString(RANDOM.nextLong()));
		String btid = "btid" + sha256(nonce).substring(0, 24) + "@sso-auth.example";
		String ks = sha256(nonce + ksNaf);
		StringBuilder www = new StringBuilder(type).append(" Nonce=\"").append(nonce).append("\",BTID=\"").append(btid)
				.append("\",lifetime=\"2592000\",sqn=\"1\",username=\"").append(wap ? encrypt(key, username) : username)
				.append("\",passid=\"").append(account.passid)
				.append("\",msisdn=\"").append(wap ? encrypt(key, account.msisdn) : account.msisdn)
				.append("\",email=\"").append(wap && !account.email.isEmpty() ? encrypt(key, account.email) : account.email)
				.append("\",operator=\"").append(account.operator).append('"');
		if ("2".equals(p.get("isSipApp")) && !account.sipPassword.isEmpty()) {
			www.append(",spassword=\"").append(encrypt(key, account.sipPassword)).append('"');
		}
		Session session = new Session();
		session.passid = account.passid;
		session.ks = ks;
		session.type = type;
		sessions.put(btid, session);
		Map<String, String> a = code("103000");
		if (!keysWithoutHeader) {
			a.put("WWW-Authenticate", www.toString());
		}
		a.put("mac", sha256(ks + www));
		return a;
	}

	private Map<String, String> sipPassword(String key, Map<String, String> p) throws Exception {
		Session session = sessions.get(String.valueOf(p.get("btid")));
		if (session == null) {
			return code("103312");
		}
		Account account = find(session.passid);
		Map<String, String> a = code("103000");
		a.put("spassword", account.sipPassword.isEmpty() ? "" : encrypt(key, account.sipPassword));
		return a;
	}

	private Map<String, String> upgrade(Map<String, String> p) throws Exception {
		File newest = newestPackage();
		Map<String, String> a = code("103000");
		a.put("version", p.get("version"));
		if (newest != null && compareVersion(versionOf(newest), p.get("version")) > 0) {
			a.put("version", versionOf(newest));
			a.put("url", URL + "/client/download");
			a.put("hash", sha256(Files.readAllBytes(newest.toPath())));
			a.put("filedir", newest.getParentFile().getName());
			a.put("timestamp", Long.toString(System.currentTimeMillis()));
		}
		return a;
	}

	private File newestPackage() {
		File[] files = updates == null ? null : updates.listFiles((d, name) -> name.matches("cmcc-sso-[0-9.]+\\.zip"));
		File newest = null;
		for (int i = 0; files != null && i < files.length; i++) {
			if (newest == null || compareVersion(versionOf(files[i]), versionOf(newest)) > 0) {
				newest = files[i];
			}
		}
		return newest;
	}

	private static String versionOf(File zip) {
		return zip.getName().substring("cmcc-sso-".length(), zip.getName().length() - ".zip".length());
	}

	private static int compareVersion(String a, String b) {
		String[] l = a.split("\\."), r = b.split("\\.");
		for (int i = 0; i < Math.max(l.length, r.length); i++) {
			int x = i < l.length ? Integer.parseInt(l[i]) : 0, y = i < r.length ? Integer.parseInt(r[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private void download(HttpExchange ex) throws Exception {
		String query = ex.getRequestURI().getRawQuery();
		int at = query == null ? -1 : query.indexOf("&signature=");
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		String key = sha256(String.valueOf(q.get("Phone_ID"))).substring(0, 16);
		File newest = newestPackage();
		if (at < 0 || !sha256(key + query.substring(0, at)).equals(q.get("signature")) || newest == null) {
			send(ex, 403, new byte[0]);
			return;
		}
		byte[] zip = Files.readAllBytes(newest.toPath());
		zip[zip.length / 2] ^= damagedDownloads ? 1 : 0;
		send(ex, 200, zip);
	}

	private Map<String, String> userManage(String operation, String key, Map<String, String> p) throws Exception {
		String username = p.get("username");
		Account account = find(username);
		String password = decrypt(key, p.get("password"));
		switch (operation) {
		case "getValidCode": {
			SmsCode c = new SmsCode();
			c.code = String.format("%06d", RANDOM.nextInt(1000000));
			c.busiType = p.get("busitype");
			c.expiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
			smsCodes.put(username, c);
			log("SMS to " + username + ": your code is " + c.code);
			return code("103000");
		}
		case "verifyValidCode":
			return code(orSuccess(checkCode(username, p.get("validcode"), p.get("busitype"))));
		case "register": {
			if (account != null) {
				return code("103265");
			}
			String error = checkCode(username, p.get("validcode"), null);
			if (error != null) {
				return code(error);
			}
			Account a = new Account();
			a.passid = "passid" + sha256(username).substring(0, 12);
			a.msisdn = username.contains("@") ? "" : username;
			a.email = username.contains("@") ? username : "";
			a.password = password;
			a.sipPassword = "";
			a.operator = "CMCC";
			accounts.add(a);
			return code("103000");
		}
		case "cleanSso": {
			Account a = find(p.get("passid"));
			if (a == null) {
				return code("103121");
			}
			sessions.values().removeIf(s -> s.passid.equals(a.passid));
			return code("103000");
		}
		default:
			break;
		}
		if (account == null) {
			return code("103103");
		}
		switch (operation) {
		case "changePassword": {
			String newPassword = decrypt(key, p.get("newpassword"));
			if (!account.password.equals(password)) {
				return code("103213");
			}
			if (account.password.equals(newPassword)) {
				return code("103130");
			}
			account.password = newPassword;
			return code("103000");
		}
		case "resetPassword": {
			String error = checkCode(username, p.get("validcode"), null);
			if (error == null) {
				account.password = password;
			}
			return code(orSuccess(error));
		}
		case "validateUser":
		case "cancelAccount": {
			if (!account.password.equals(password)) {
				return code("103266");
			}
			String error = checkCode(username, p.get("validcode"), null);
			if (error == null && operation.equals("cancelAccount")) {
				accounts.remove(account);
				sessions.values().removeIf(s -> s.passid.equals(account.passid));
			}
			return code(orSuccess(error));
		}
		default:
			return code("103402");
		}
	}

	private static String orSuccess(String error) {
		return error == null ? "103000" : error;
	}

	/** Checks and uses up the SMS code sent to username: null when right, else the refusal code. */
	private String checkCode(String username, String code, String busiType) {
		SmsCode c = username == null ? null : smsCodes.get(username);
		if (c == null) {
			return "103272";
		}
		if (System.currentTimeMillis() > c.expiry) {
			smsCodes.remove(username);
			return "103270";
		}
		if (!c.code.equals(code) || (busiType != null && !busiType.equals(c.busiType))) {
			return "103271";
		}
		smsCodes.remove(username);
		return null;
	}

	/** How many requests came to this path, such as /client/queryUpgrade. */
	public int requests(String path) {
		return requests.getOrDefault(path, 0);
	}

	/** Forgets every key it issued, as a server that was restarted without its session store. */
	public void restart() {
		sessions.clear();
	}

	/** Expires the SMS code sent to username, as if its lifetime had passed. */
	public void expireSmsCode(String username) {
		smsCodes.get(username).expiry = 0;
	}

	private Account find(String name) {
		for (Account a : accounts) {
			if (a.passid.equals(name) || a.msisdn.equals(name) || a.email.equals(name)) {
				return a;
			}
		}
		return null;
	}

	static String sha256(String text) throws Exception {
		return sha256(text.getBytes(StandardCharsets.UTF_8));
	}

	static String sha256(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static String encrypt(String key, String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static String decrypt(String key, String hex) {
		try {
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(c.doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
