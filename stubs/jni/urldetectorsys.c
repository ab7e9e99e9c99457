/* Stand-in for the AVL URL engine's JNI library liburldetectorsys.so, which cannot be had. It
 * implements the native methods of com.cyroza.engine.urldetector.UrlDetector that the SDK calls:
 * - loadURL(dir) reads the rule file dir/url.rules: lines "engine <version>" and
 *   "siglib <version>", then "<pattern> <verdict>" (verdict 1 or 2; '#' starts a comment). A
 *   pattern is a host, optionally with a path ("bad.test" or "bad.test/login"), and matches that
 *   host and its sub-domains. Returns 0 with rules, 1 with none, -1 when the file cannot be read;
 * - matchURL gives the verdict of the longest matching pattern, 0 for an unlisted URL, and adds a
 *   line to url.log in the log directory when one is set;
 * - updateURL(src, dest, type) reads the rule file src: its version lines replace the versions,
 *   its rules are merged into the loaded ones (type 3, a "total" package, replaces them), and the
 *   result is written back to the loaded rule file. The second argument is not used. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define FN(name) Java_com_cyroza_engine_urldetector_UrlDetector_##name

struct rule { char *pattern; int verdict; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct rule *rules;
static int count, capacity;
static char rules_path[4096], log_dir[4096], engine_ver[256], sig_ver[256];

static void clear_rules(void) {
    for (int i = 0; i < count; i++) free(rules[i].pattern);
    count = 0;
}

static void put_rule(const char *pattern, int verdict) {
    for (int i = 0; i < count; i++) {
        if (strcmp(rules[i].pattern, pattern) == 0) { rules[i].verdict = verdict; return; }
    }
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 16;
        rules = realloc(rules, capacity * sizeof *rules);
    }
    rules[count].pattern = strdup(pattern);
    rules[count++].verdict = verdict;
}

static int read_rules(const char *path, int replace) {
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    if (replace) clear_rules();
    char line[4096];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, "engine ", 7) == 0) {
            snprintf(engine_ver, sizeof engine_ver, "%s", line + 7);
        } else if (strncmp(line, "siglib ", 7) == 0) {
            snprintf(sig_ver, sizeof sig_ver, "%s", line + 7);
        } else if (line[0] && line[0] != '#') {
            char *sp = strrchr(line, ' ');
            if (!sp) continue;
            *sp = 0;
            for (char *c = line; *c; c++) *c = tolower((unsigned char) *c);
            put_rule(line, atoi(sp + 1));
        }
    }
    fclose(f);
    return 0;
}

static int write_rules(void) {
    FILE *f = fopen(rules_path, "w");
    if (!f) return -1;
    fprintf(f, "engine %s\nsiglib %s\n", engine_ver, sig_ver);
    for (int i = 0; i < count; i++) fprintf(f, "%s %d\n", rules[i].pattern, rules[i].verdict);
    return fclose(f);
}

static int match(const char *url) {
    const char *h = strstr(url, "://");
    h = h ? h + 3 : url;
    size_t host_end = strcspn(h, "/:?#");
    int verdict = 0;
    size_t best = 0;
    for (int i = 0; i < count; i++) {
        const char *p = rules[i].pattern;
        size_t len = strlen(p);
        for (size_t at = 0; at < host_end; at++) {
            if ((at > 0 && h[at - 1] != '.') || len <= best || strncmp(h + at, p, len) != 0) continue;
            char next = h[at + len];
            if (next == 0 || strchr("/:?#", next) || p[len - 1] == '/') {
                verdict = rules[i].verdict;
                best = len;
                break;
            }
        }
    }
    return verdict;
}

JNIEXPORT jint JNICALL FN(setLibPath)(JNIEnv *env, jobject self, jstring path) {
    return 0;
}

JNIEXPORT jint JNICALL FN(setLogPath)(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(log_dir, sizeof log_dir, "%s", p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNIEXPORT jint JNICALL FN(loadURL)(JNIEnv *env, jobject self, jstring dir) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    pthread_mutex_lock(&lock);
    snprintf(rules_path, sizeof rules_path, "%s/url.rules", d);
    engine_ver[0] = sig_ver[0] = 0;
    int ret = read_rules(rules_path, 1);
    if (ret < 0) rules_path[0] = 0;
    else ret = count > 0 ? 0 : 1;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return ret;
}

JNIEXPORT jint JNICALL FN(matchURL)(JNIEnv *env, jobject self, jstring url, jboolean network) {
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    char *lower = strdup(u);
    for (char *c = lower; *c; c++) *c = tolower((unsigned char) *c);
    pthread_mutex_lock(&lock);
    int verdict = match(lower);
    if (log_dir[0]) {
        char path[4200];
        snprintf(path, sizeof path, "%s/url.log", log_dir);
        FILE *f = fopen(path, "a");
        if (f) { fprintf(f, "%s %d\n", u, verdict); fclose(f); }
    }
    pthread_mutex_unlock(&lock);
    free(lower);
    (*env)->ReleaseStringUTFChars(env, url, u);
    return verdict;
}

JNIEXPORT jint JNICALL FN(updateURL)(JNIEnv *env, jobject self, jstring src, jstring dest, jint type) {
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    pthread_mutex_lock(&lock);
    int ret = rules_path[0] ? read_rules(s, type == 3) : -1;
    if (ret == 0) ret = write_rules();
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, src, s);
    return ret;
}

JNIEXPORT jstring JNICALL FN(getURLEngineVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, engine_ver);
}

JNIEXPORT jstring JNICALL FN(getURLSigLibVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, sig_ver);
}
