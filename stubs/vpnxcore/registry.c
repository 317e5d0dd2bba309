/*
 * Stand-in for the Windows registry natives of the native core (vpnxcore), used by
 * com.elviro.common.nativetool.windows.RegistryOperator. Instead of the registry the keys live in a
 * plain key=value text file: ./registry.txt in the working directory, or the file named by the
 * environment variable VPNX_REGISTRY. One value a line, the full key path, a backslash and the
 * value name on the left:
 *
 *   HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Run\vpnx=/opt/vpnx/start.sh
 *   HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Services\Tcpip\Parameters\IPEnableRouter=dword:00000001
 *   HKEY_CURRENT_USER\Software\Example\Blob=hex:0a,0b,ff
 *
 * Data is a string (REG_SZ), "dword:" and 8 hex digits (REG_DWORD) or "hex:" and comma-separated
 * bytes (REG_BINARY), as in .reg files. Lines starting with '#' or ';' are kept as comments. Key
 * paths and value names compare without case, as the registry does. A key exists when a value lies
 * under it; opening with createIfNoKey succeeds for any key below a known root. Subkeys (sections)
 * of a key are the next path parts of the values below it. Errors go to the object's msg field.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define REG_SZ 1
#define REG_BINARY 3
#define REG_DWORD 4
#define MAX_HANDLES 256

static pthread_mutex_t reg_lock = PTHREAD_MUTEX_INITIALIZER;
static char *handles[MAX_HANDLES];

static const char *ROOTS[] = {"HKEY_LOCAL_MACHINE", "HKEY_CURRENT_USER", "HKEY_CLASSES_ROOT",
                              "HKEY_USERS", "HKEY_CURRENT_CONFIG", "HKEY_DYN_DATA", NULL};

typedef struct { char **line; int n; } lines_t;

static const char *reg_file(void) {
    const char *f = getenv("VPNX_REGISTRY");
    return f && *f ? f : "registry.txt";
}

static void set_msg(JNIEnv *env, jobject self, const char *text) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "msg", "Ljava/lang/String;");
    if (f) (*env)->SetObjectField(env, self, f, (*env)->NewStringUTF(env, text));
}

static void load_lines(lines_t *l) {
    l->line = NULL; l->n = 0;
    FILE *fp = fopen(reg_file(), "r");
    if (!fp) return;
    char *buf = NULL; size_t cap = 0; ssize_t len;
    while ((len = getline(&buf, &cap, fp)) >= 0) {
        while (len > 0 && (buf[len - 1] == '\n' || buf[len - 1] == '\r')) buf[--len] = 0;
        l->line = realloc(l->line, sizeof(char *) * (l->n + 1));
        l->line[l->n++] = strdup(buf);
    }
    free(buf);
    fclose(fp);
}

static void free_lines(lines_t *l) {
    for (int i = 0; i < l->n; i++) free(l->line[i]);
    free(l->line);
}

static int save_lines(lines_t *l) {
    char tmp[4096];
    snprintf(tmp, sizeof tmp, "%s.tmp", reg_file());
    FILE *fp = fopen(tmp, "w");
    if (!fp) return 0;
    for (int i = 0; i < l->n; i++)
        if (l->line[i]) fprintf(fp, "%s\n", l->line[i]);
    if (fclose(fp) != 0) return 0;
    return rename(tmp, reg_file()) == 0;
}

static int is_comment(const char *s) { return s[0] == '#' || s[0] == ';' || !strchr(s, '='); }

/* Length of the name part of a line (before the first '='). */
static size_t name_len(const char *s) { return strchr(s, '=') - s; }

/* If the line's name lies below path, returns the rest after "path\", else NULL. */
static const char *below(const char *s, const char *path, size_t *rest_len) {
    size_t pl = strlen(path), nl = name_len(s);
    if (nl <= pl + 1 || strncasecmp(s, path, pl) != 0 || s[pl] != '\\') return NULL;
    *rest_len = nl - pl - 1;
    return s + pl + 1;
}

/* Index of the line holding value key of path, or -1. */
static int find_value(lines_t *l, const char *path, const char *key) {
    for (int i = 0; i < l->n; i++) {
        size_t rl;
        const char *r;
        if (!l->line[i] || is_comment(l->line[i]) || !(r = below(l->line[i], path, &rl))) continue;
        if (rl == strlen(key) && strncasecmp(r, key, rl) == 0) return i;
    }
    return -1;
}

static int value_type(const char *data) {
    if (strncasecmp(data, "dword:", 6) == 0) return REG_DWORD;
    if (strncasecmp(data, "hex:", 4) == 0) return REG_BINARY;
    return REG_SZ;
}

static char *handle_path(JNIEnv *env, jobject self, jbyteArray b) {
    int h = 0;
    if (b) (*env)->GetByteArrayRegion(env, b, 0, sizeof h, (jbyte *) &h);
    if (h < 1 || h > MAX_HANDLES || !handles[h - 1]) {
        set_msg(env, self, "Registry key is not open");
        return NULL;
    }
    return handles[h - 1];
}

/* Sets value key of the open key to data (NULL erases). Returns 0 when erasing a missing value. */
static int put_value(JNIEnv *env, jobject self, jbyteArray b, jstring jkey, const char *data) {
    int ok = 1;
    pthread_mutex_lock(&reg_lock);
    char *path = handle_path(env, self, b);
    if (path) {
        const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
        lines_t l;
        load_lines(&l);
        int i = find_value(&l, path, key);
        if (!data) {
            if (i < 0) ok = 0;
            else { free(l.line[i]); l.line[i] = NULL; }
        } else {
            size_t n = strlen(path) + strlen(key) + strlen(data) + 3;
            char *line = malloc(n);
            snprintf(line, n, "%s\\%s=%s", path, key, data);
            if (i >= 0) { free(l.line[i]); l.line[i] = line; }
            else {
                l.line = realloc(l.line, sizeof(char *) * (l.n + 1));
                l.line[l.n++] = line;
            }
        }
        if (!ok) set_msg(env, self, "The value does not exist");
        else if (!save_lines(&l)) { set_msg(env, self, "Cannot write the registry file"); ok = 0; }
        free_lines(&l);
        (*env)->ReleaseStringUTFChars(env, jkey, key);
    }
    pthread_mutex_unlock(&reg_lock);
    return ok;
}

/* Copies the data of value key into *out (malloc'd); returns 0 if missing. */
static int get_value(JNIEnv *env, jobject self, jbyteArray b, jstring jkey, char **out) {
    int found = 0;
    pthread_mutex_lock(&reg_lock);
    char *path = handle_path(env, self, b);
    if (path) {
        const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
        lines_t l;
        load_lines(&l);
        int i = find_value(&l, path, key);
        if (i >= 0) { *out = strdup(strchr(l.line[i], '=') + 1); found = 1; }
        free_lines(&l);
        (*env)->ReleaseStringUTFChars(env, jkey, key);
    }
    pthread_mutex_unlock(&reg_lock);
    return found;
}

#define FN(name) Java_com_elviro_common_nativetool_windows_RegistryOperator_##name

JNIEXPORT jboolean JNICALL FN(open)(JNIEnv *env, jobject self, jbyteArray b, jstring jpath, jboolean create) {
    if (!jpath) { set_msg(env, self, "No key path"); return JNI_FALSE; }
    const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
    char *path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, jpath, p);
    size_t len = strlen(path);
    while (len > 0 && path[len - 1] == '\\') path[--len] = 0;
    size_t rootlen = strcspn(path, "\\");
    int known = 0;
    for (int r = 0; ROOTS[r]; r++)
        if (strlen(ROOTS[r]) == rootlen && strncasecmp(path, ROOTS[r], rootlen) == 0) known = 1;
    if (!known) {
        set_msg(env, self, "Unknown root key");
        free(path);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&reg_lock);
    int exists = create || rootlen == len;
    if (!exists) {
        lines_t l;
        size_t rl;
        load_lines(&l);
        for (int i = 0; i < l.n && !exists; i++)
            exists = !is_comment(l.line[i]) && below(l.line[i], path, &rl) != NULL;
        free_lines(&l);
    }
    int h = 0;
    if (exists)
        for (int i = 0; i < MAX_HANDLES && !h; i++)
            if (!handles[i]) { handles[i] = path; h = i + 1; }
    pthread_mutex_unlock(&reg_lock);
    if (!h) {
        set_msg(env, self, exists ? "Too many open keys" : "The key does not exist");
        free(path);
        return JNI_FALSE;
    }
    (*env)->SetByteArrayRegion(env, b, 0, sizeof h, (jbyte *) &h);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(closeReg)(JNIEnv *env, jobject self, jbyteArray b) {
    pthread_mutex_lock(&reg_lock);
    char *path = handle_path(env, self, b);
    if (path) {
        int h = 0;
        (*env)->GetByteArrayRegion(env, b, 0, sizeof h, (jbyte *) &h);
        handles[h - 1] = NULL;
        free(path);
    }
    pthread_mutex_unlock(&reg_lock);
}

JNIEXPORT jstring JNICALL FN(loadS)(JNIEnv *env, jobject self, jbyteArray b, jstring key, jstring def) {
    char *data;
    if (!get_value(env, self, b, key, &data)) return def;
    char num[16];
    const char *text = data;
    if (value_type(data) == REG_DWORD) {
        snprintf(num, sizeof num, "%lu", strtoul(data + 6, NULL, 16));
        text = num;
    }
    jstring s = (*env)->NewStringUTF(env, text);
    free(data);
    return s;
}

JNIEXPORT jint JNICALL FN(loadI)(JNIEnv *env, jobject self, jbyteArray b, jstring key, jint def) {
    char *data;
    if (!get_value(env, self, b, key, &data)) return def;
    jint v = value_type(data) == REG_DWORD ? (jint) strtoul(data + 6, NULL, 16) : def;
    free(data);
    return v;
}

JNIEXPORT jint JNICALL FN(loadB)(JNIEnv *env, jobject self, jbyteArray b, jstring key, jbyteArray buff) {
    char *data;
    if (!get_value(env, self, b, key, &data)) return 0;
    jint n = 0, cap = buff ? (*env)->GetArrayLength(env, buff) : 0;
    if (value_type(data) == REG_BINARY) {
        char *p = data + 4;
        while (*p && n < cap) {
            char *end;
            jbyte v = (jbyte) strtoul(p, &end, 16);
            if (end == p) break;
            (*env)->SetByteArrayRegion(env, buff, n++, 1, &v);
            p = *end == ',' ? end + 1 : end;
        }
    } else {
        set_msg(env, self, "The value is not binary");
    }
    free(data);
    return n;
}

JNIEXPORT void JNICALL FN(save)(JNIEnv *env, jobject self, jbyteArray b, jstring key, jstring val) {
    if (!val) { set_msg(env, self, "No value"); return; }
    const char *v = (*env)->GetStringUTFChars(env, val, NULL);
    put_value(env, self, b, key, v);
    (*env)->ReleaseStringUTFChars(env, val, v);
}

JNIEXPORT void JNICALL FN(saveI)(JNIEnv *env, jobject self, jbyteArray b, jstring key, jint val) {
    char data[16];
    snprintf(data, sizeof data, "dword:%08x", (unsigned) val);
    put_value(env, self, b, key, data);
}

JNIEXPORT void JNICALL FN(saveB)(JNIEnv *env, jobject self, jbyteArray b, jstring key, jbyteArray buff, jint len) {
    jint cap = buff ? (*env)->GetArrayLength(env, buff) : 0;
    if (len < 0 || len > cap) { set_msg(env, self, "Bad length"); return; }
    char *data = malloc(4 + 3 * (size_t) len + 1);
    strcpy(data, "hex:");
    for (jint i = 0; i < len; i++) {
        jbyte v;
        (*env)->GetByteArrayRegion(env, buff, i, 1, &v);
        sprintf(data + strlen(data), i ? ",%02x" : "%02x", (unsigned char) v);
    }
    put_value(env, self, b, key, data);
    free(data);
}

JNIEXPORT void JNICALL FN(erase)(JNIEnv *env, jobject self, jbyteArray b, jstring key) {
    put_value(env, self, b, key, NULL);
}

/* Values directly under the key (index-th, file order): name into ss[0], returns the type, 0 at end. */
JNIEXPORT jint JNICALL FN(enumKey)(JNIEnv *env, jobject self, jbyteArray b, jint index, jobjectArray ss) {
    jint type = 0;
    pthread_mutex_lock(&reg_lock);
    char *path = handle_path(env, self, b);
    if (path) {
        lines_t l;
        load_lines(&l);
        for (int i = 0, k = 0; i < l.n && !type; i++) {
            size_t rl;
            const char *r;
            if (is_comment(l.line[i]) || !(r = below(l.line[i], path, &rl)) || memchr(r, '\\', rl)) continue;
            if (k++ == index) {
                char *name = strndup(r, rl);
                (*env)->SetObjectArrayElement(env, ss, 0, (*env)->NewStringUTF(env, name));
                free(name);
                type = value_type(r + rl + 1);
            }
        }
        free_lines(&l);
    }
    pthread_mutex_unlock(&reg_lock);
    return type;
}

/* Subkeys of the key (index-th distinct next path part, file order), or null at end. */
JNIEXPORT jstring JNICALL FN(enumSection)(JNIEnv *env, jobject self, jbyteArray b, jint index) {
    jstring result = NULL;
    pthread_mutex_lock(&reg_lock);
    char *path = handle_path(env, self, b);
    if (path) {
        lines_t l;
        load_lines(&l);
        char **seen = malloc(sizeof(char *) * (l.n + 1));
        int k = 0;
        for (int i = 0; i < l.n && !result; i++) {
            size_t rl;
            const char *r;
            const char *slash;
            if (is_comment(l.line[i]) || !(r = below(l.line[i], path, &rl)) || !(slash = memchr(r, '\\', rl))) continue;
            char *name = strndup(r, slash - r);
            int dup = 0;
            for (int j = 0; j < k && !dup; j++) dup = strcasecmp(seen[j], name) == 0;
            if (dup) { free(name); continue; }
            if (k == index) result = (*env)->NewStringUTF(env, name);
            seen[k++] = name;
        }
        for (int j = 0; j < k; j++) free(seen[j]);
        free(seen);
        free_lines(&l);
    }
    pthread_mutex_unlock(&reg_lock);
    return result;
}
