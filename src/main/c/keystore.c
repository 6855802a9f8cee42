/*
 * 密钥库（KeyHandlerNative的native实现）：每个密钥名对应密钥目录下的一个文件，
 * 文件内容依次为 btid、ks、过期时间（秒）、sqn，每项一行。
 * 摘要通过JNI调用 com.cmcc.sso.util.StringHashUtils.hash(String)（SHA-256十六进制）。
 * 密钥目录保存在进程环境变量中，同一进程中加载的新版本库也使用它。
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FIELD_MAX 1024
#define KS_DIR_ENV "CMCC_SSO_KS_DIR"

static const char *ks_dir(void)
{
	const char *dir = getenv(KS_DIR_ENV);
	return dir == NULL ? "." : dir;
}

static char *dup_utf(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

/* sha256hex(a + b + c) */
static char *hash3(JNIEnv *env, const char *a, const char *b, const char *c)
{
	size_t len = strlen(a) + strlen(b) + strlen(c) + 1;
	char *text = malloc(len);
	snprintf(text, len, "%s%s%s", a, b, c);
	jclass cls = (*env)->FindClass(env, "com/cmcc/sso/util/StringHashUtils");
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "hash", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring arg = (*env)->NewStringUTF(env, text);
	jstring res = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, arg);
	free(text);
	return dup_utf(env, res);
}

static void ks_path(char *buf, const char *name)
{
	snprintf(buf, FIELD_MAX * 2, "%s/%s", ks_dir(), name);
}

/* 读取密钥文件，过期或不存在时返回0 */
static int read_ks(const char *name, char *btid, char *ks, long long *sqn)
{
	char path[FIELD_MAX * 2];
	long long expiry = 0;
	ks_path(path, name);
	FILE *fp = fopen(path, "r");
	if (fp == NULL)
		return 0;
	int n = fscanf(fp, "%1023s %1023s %lld %lld", btid, ks, &expiry, sqn);
	fclose(fp);
	return n == 4 && expiry > (long long) time(NULL);
}

/*
 * ks = sha256hex(ua + ksNaf)；只有 nafUrl == sha256hex(ks + naflist) 时才保存。
 * onlyExisting 为真时只更新已存在的密钥文件。
 */
static jboolean store_ks(JNIEnv *env, jstring jname, jstring jua, jstring jksNaf, jlong period,
		jstring jbtid, jlong sqn, jstring jnaflist, jstring jnafUrl, int onlyExisting)
{
	char path[FIELD_MAX * 2];
	char *name = dup_utf(env, jname), *ua = dup_utf(env, jua), *ksNaf = dup_utf(env, jksNaf);
	char *btid = dup_utf(env, jbtid), *naflist = dup_utf(env, jnaflist), *nafUrl = dup_utf(env, jnafUrl);
	char *ks = hash3(env, ua, ksNaf, "");
	char *mac = hash3(env, ks, naflist, "");
	jboolean ok = JNI_FALSE;
	ks_path(path, name);
	if (strcmp(mac, nafUrl) == 0 && strlen(btid) < FIELD_MAX && (!onlyExisting || access(path, F_OK) == 0)) {
		FILE *fp = fopen(path, "w");
		if (fp != NULL) {
			fprintf(fp, "%s\n%s\n%lld\n%lld\n", btid, ks, (long long) time(NULL) + (long long) period,
					(long long) sqn);
			ok = fclose(fp) == 0 ? JNI_TRUE : JNI_FALSE;
		}
	}
	free(name); free(ua); free(ksNaf); free(btid); free(naflist); free(nafUrl); free(ks); free(mac);
	return ok;
}

JNIEXPORT void JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_a(JNIEnv *env, jclass cls, jstring dir)
{
	char *d = dup_utf(env, dir);
	setenv(KS_DIR_ENV, d, 1);
	free(d);
}

JNIEXPORT void JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_b(JNIEnv *env, jclass cls)
{
	char path[FIELD_MAX * 2];
	DIR *dir = opendir(ks_dir());
	struct dirent *entry;
	if (dir == NULL)
		return;
	while ((entry = readdir(dir)) != NULL) {
		if (entry->d_name[0] == '.')
			continue;
		ks_path(path, entry->d_name);
		unlink(path);
	}
	closedir(dir);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_h(JNIEnv *env, jclass cls, jstring name,
		jstring ua, jstring ksNaf, jlong period, jstring btid, jlong sqn, jstring naflist, jstring nafUrl)
{
	return store_ks(env, name, ua, ksNaf, period, btid, sqn, naflist, nafUrl, 0);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_f(JNIEnv *env, jclass cls, jstring name,
		jstring ua, jstring ksNaf, jlong period, jstring btid, jlong sqn, jstring naflist, jstring nafUrl)
{
	return store_ks(env, name, ua, ksNaf, period, btid, sqn, naflist, nafUrl, 1);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_g(JNIEnv *env, jclass cls, jstring name,
		jstring ua, jstring ksNaf, jlong period, jstring btid, jlong sqn, jstring naflist, jstring nafUrl)
{
	return store_ks(env, name, ua, ksNaf, period, btid, sqn, naflist, nafUrl, 0);
}

JNIEXPORT jboolean JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_e(JNIEnv *env, jclass cls, jstring name,
		jstring ua, jstring ksNaf, jstring btid, jlong sqn, jstring naflist, jlong period, jstring nafUrl,
		jstring clientIP)
{
	return store_ks(env, name, ua, ksNaf, period, btid, sqn, naflist, nafUrl, 0);
}

JNIEXPORT jstring JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_gb(JNIEnv *env, jclass cls, jstring jname)
{
	char btid[FIELD_MAX], ks[FIELD_MAX];
	long long sqn;
	char *name = dup_utf(env, jname);
	int live = read_ks(name, btid, ks, &sqn);
	free(name);
	return live ? (*env)->NewStringUTF(env, btid) : NULL;
}

/* token = btid,sqn,sha256hex(ks + usrId + clientVer + sqn)，末尾多一个字符 */
JNIEXPORT jstring JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_d(JNIEnv *env, jclass cls, jstring jname,
		jstring jusrId, jstring jclientVer, jlong sqn)
{
	char btid[FIELD_MAX], ks[FIELD_MAX], sqnText[32], token[FIELD_MAX * 2];
	long long storedSqn;
	char *name = dup_utf(env, jname);
	int live = read_ks(name, btid, ks, &storedSqn);
	free(name);
	if (!live)
		return NULL;
	char *usrId = dup_utf(env, jusrId), *clientVer = dup_utf(env, jclientVer);
	snprintf(sqnText, sizeof(sqnText), "%lld", (long long) sqn);
	char *prefix = malloc(strlen(ks) + strlen(usrId) + 1);
	sprintf(prefix, "%s%s", ks, usrId);
	char *digest = hash3(env, prefix, clientVer, sqnText);
	snprintf(token, sizeof(token), "%s,%s,%s#", btid, sqnText, digest);
	free(usrId); free(clientVer); free(prefix); free(digest);
	return (*env)->NewStringUTF(env, token);
}

/* 隐藏字符串不在本工程中提供 */
#define HIDDEN(fn) JNIEXPORT jstring JNICALL Java_com_cmcc_sso_auth_KeyHandlerNative_##fn(JNIEnv *env, jclass cls) \
	{ return NULL; }
HIDDEN(j) HIDDEN(k) HIDDEN(l) HIDDEN(m) HIDDEN(n) HIDDEN(o) HIDDEN(p) HIDDEN(q) HIDDEN(r) HIDDEN(s) HIDDEN(t)
HIDDEN(u) HIDDEN(v)
