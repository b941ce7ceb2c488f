/*
 * Stand-in for the native admin library utjadmin (libutjadmin.so) that auth.admin.AdminImpl
 * loads: the real one talks to the admin server, which cannot be had here. This one keeps the
 * admin data in a text file, named by the line "datastore=<path>" of the config file that
 * openConnection is given. Each record is one line of tab-separated fields, appended as it
 * happens and read back at open:
 *   user      <userID> <loginID> <password> <userType> <fullName> <email> <createTime>
 *   logical   <logicalTokenID> <userID or empty> <type>
 *   raw       <rawTokenID> <type> <logicalTokenID>
 *   desktop   <id> <type> <name> <event> <otherInfo> <timestamp>
 *   userevent <rawTokenID> <desktopID> <name> <port> <event> <timestamp>
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NFIELDS 8
#define SUCCESS 0
#define ERROR (-1)
#define NO_CHANGE (-2)

typedef struct { char *f[NFIELDS]; } record;

static record *recs;
static int nrecs, cap;
static char *store;

/* Keeps a copy of the record in memory; tabs and newlines in a value become spaces. */
static record *keep(const char **fields)
{
    record *r;
    int i;
    char *p;
    if (nrecs == cap) {
        cap = cap ? 2 * cap : 64;
        recs = realloc(recs, cap * sizeof(record));
    }
    r = &recs[nrecs++];
    for (i = 0; i < NFIELDS; i++) {
        r->f[i] = strdup(fields[i] ? fields[i] : "");
        for (p = r->f[i]; *p; p++)
            if (*p == '\t' || *p == '\n') *p = ' ';
    }
    return r;
}

/* Appends the record to the store file, then keeps it; 0 when the file can't be written. */
static int append(const char **fields)
{
    FILE *fp;
    int i;
    record *r;
    if (!store || !(fp = fopen(store, "a"))) return 0;
    r = keep(fields);
    for (i = 0; i < NFIELDS; i++)
        fprintf(fp, i ? "\t%s" : "%s", r->f[i]);
    fputc('\n', fp);
    return fclose(fp) == 0;
}

static record *find(const char *kind, int col, const char *value)
{
    int i;
    for (i = 0; value && i < nrecs; i++)
        if (!strcmp(recs[i].f[0], kind) && !strcmp(recs[i].f[col], value))
            return &recs[i];
    return NULL;
}

static void closeStore(void)
{
    int i, j;
    for (i = 0; i < nrecs; i++)
        for (j = 0; j < NFIELDS; j++) free(recs[i].f[j]);
    free(recs);
    free(store);
    recs = NULL;
    store = NULL;
    nrecs = cap = 0;
}

static int openStore(const char *config)
{
    char line[4096], *p;
    const char *fields[NFIELDS];
    int n;
    FILE *fp = fopen(config, "r");
    if (!fp) return 0;
    closeStore();
    while (fgets(line, sizeof line, fp))
        if (!strncmp(line, "datastore=", 10)) {
            line[strcspn(line, "\r\n")] = 0;
            store = strdup(line + 10);
        }
    fclose(fp);
    if (!store || !*store) return 0;
    if (!(fp = fopen(store, "r"))) return 1; /* made by the first append */
    while (fgets(line, sizeof line, fp)) {
        line[strcspn(line, "\r\n")] = 0;
        memset(fields, 0, sizeof fields);
        for (n = 0, p = line; n < NFIELDS; n++) {
            fields[n] = p;
            if (!(p = strchr(p, '\t'))) break;
            *p++ = 0;
        }
        keep(fields);
    }
    fclose(fp);
    return 1;
}

/* The Java string's UTF-8 copy; free with release. */
static char *get(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jstring str(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* The values of column col of the records of kind whose column key equals value. */
static jobjectArray column(JNIEnv *env, const char *kind, int key, const char *value, int col)
{
    jobjectArray a;
    int i, n = 0;
    for (i = 0; i < nrecs; i++)
        if (!strcmp(recs[i].f[0], kind) && !strcmp(recs[i].f[key], value)) n++;
    a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0, n = 0; i < nrecs; i++)
        if (!strcmp(recs[i].f[0], kind) && !strcmp(recs[i].f[key], value))
            (*env)->SetObjectArrayElement(env, a, n++, str(env, recs[i].f[col]));
    return a;
}

static void setString(JNIEnv *env, jobject o, const char *name, const char *value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, o, id, str(env, value));
}

static void setInt(JNIEnv *env, jobject o, const char *name, int value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
    (*env)->SetIntField(env, o, id, value);
}

static void setArray(JNIEnv *env, jobject o, const char *name, jobjectArray value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[Ljava/lang/String;");
    (*env)->SetObjectField(env, o, id, value);
}

static jobject make(JNIEnv *env, const char *class)
{
    return (*env)->AllocObject(env, (*env)->FindClass(env, class));
}

/* raw -> logical -> user; the user ID, or NULL. */
static const char *userOfRaw(const char *raw)
{
    record *r = find("raw", 1, raw);
    return r && (r = find("logical", 1, r->f[3])) ? r->f[2] : NULL;
}

#define ADMIN(type, name) JNIEXPORT type JNICALL Java_auth_admin_AdminImpl_##name

ADMIN(jboolean, openConnection)(JNIEnv *env, jobject self, jstring configFileName)
{
    char *config = get(env, configFileName);
    int ok = config && openStore(config);
    free(config);
    return ok ? JNI_TRUE : JNI_FALSE;
}

ADMIN(void, closeConnection)(JNIEnv *env, jobject self)
{
    closeStore();
}

/* find, for a Java string. */
static record *lookup(JNIEnv *env, const char *kind, int col, jstring value)
{
    char *v = get(env, value);
    record *r = find(kind, col, v);
    free(v);
    return r;
}

ADMIN(jint, desktopExists)(JNIEnv *env, jobject self, jstring desktopID)
{
    return lookup(env, "desktop", 3, desktopID) != NULL;
}

ADMIN(jint, userExists)(JNIEnv *env, jobject self, jstring userID)
{
    return lookup(env, "user", 1, userID) != NULL;
}

ADMIN(jint, logicalTokenExists)(JNIEnv *env, jobject self, jstring logicalTokenID)
{
    return lookup(env, "logical", 1, logicalTokenID) != NULL;
}

ADMIN(jint, rawTokenExists)(JNIEnv *env, jobject self, jstring rawTokenID)
{
    return lookup(env, "raw", 1, rawTokenID) != NULL;
}

ADMIN(jobject, getUser)(JNIEnv *env, jobject self, jstring userID)
{
    record *r = lookup(env, "user", 1, userID), *last = NULL;
    jobject user = NULL;
    int i;
    if (r) {
        for (i = 0; i < nrecs; i++) {
            const char *owner = strcmp(recs[i].f[0], "userevent") ? NULL : userOfRaw(recs[i].f[1]);
            if (owner && !strcmp(owner, r->f[1]))
                last = &recs[i];
        }
        user = make(env, "auth/admin/User");
        setString(env, user, "id", r->f[1]);
        setString(env, user, "name", r->f[2]);
        setString(env, user, "otherInfo", r->f[5]);
        setInt(env, user, "createTime", atoi(r->f[7]));
        setInt(env, user, "status", atoi(r->f[4]));
        setString(env, user, "lastDesktop", last ? last->f[2] : NULL);
        setInt(env, user, "lastTime", last ? (int)(atoll(last->f[6]) / 1000) : 0);
        setString(env, user, "misc1", r->f[6]);
        setArray(env, user, "logicalTokenIDs", column(env, "logical", 2, r->f[1], 1));
    }
    return user;
}

ADMIN(jstring, addSimpleUser2)(JNIEnv *env, jobject self, jstring loginID, jstring password,
                               jint userType, jstring fullName, jstring emailAddress)
{
    char *login = get(env, loginID), *pw = get(env, password), *full = get(env, fullName);
    char *email = get(env, emailAddress), id[64], type[16], now[32], lt[80];
    int i, users = 0, ok = 0;
    if (login && !find("user", 2, login)) {
        for (i = 0; i < nrecs; i++) users += !strcmp(recs[i].f[0], "user");
        snprintf(now, sizeof now, "%ld", (long)time(NULL));
        snprintf(id, sizeof id, "%s-%d", now, users + 1);
        snprintf(type, sizeof type, "%d", (int)userType);
        snprintf(lt, sizeof lt, "user.%s", id);
        {
            const char *u[NFIELDS] = { "user", id, login, pw, type, full, email, now };
            const char *l[NFIELDS] = { "logical", lt, id, "user" };
            ok = append(u) && append(l);
        }
    }
    free(login); free(pw); free(full); free(email);
    return ok ? str(env, id) : NULL;
}

ADMIN(jobject, getLogicalToken)(JNIEnv *env, jobject self, jstring logicalTokenID)
{
    record *r = lookup(env, "logical", 1, logicalTokenID);
    jobject lt = NULL;
    if (r) {
        lt = make(env, "auth/sdk/LogicalToken");
        setString(env, lt, "id", r->f[1]);
        setString(env, lt, "userID", r->f[2]);
        setArray(env, lt, "rawTokenIDs", column(env, "raw", 3, r->f[1], 1));
    }
    return lt;
}

/* A new raw token of the given type, on a new logical token "<type>.<raw>" with no user. */
ADMIN(jint, addSimpleLogicalToken)(JNIEnv *env, jobject self, jstring rawTokenID, jstring tokenType)
{
    char *raw = get(env, rawTokenID), *type = get(env, tokenType), lt[512];
    int result = ERROR;
    if (raw && type && find("raw", 1, raw))
        result = NO_CHANGE;
    else if (raw && type) {
        snprintf(lt, sizeof lt, "%s.%s", type, raw);
        const char *l[NFIELDS] = { "logical", lt, "", type };
        const char *r[NFIELDS] = { "raw", raw, type, lt };
        if ((find("logical", 1, lt) || append(l)) && append(r))
            result = SUCCESS;
    }
    free(raw); free(type);
    return result;
}

ADMIN(jobject, getRawToken)(JNIEnv *env, jobject self, jstring rawTokenID)
{
    record *r = lookup(env, "raw", 1, rawTokenID);
    jobject rt = NULL;
    if (r) {
        rt = make(env, "auth/sdk/RawToken");
        setString(env, rt, "id", r->f[1]);
        setString(env, rt, "type", r->f[2]);
        setString(env, rt, "logicalTokenID", r->f[3]);
    }
    return rt;
}

ADMIN(jstring, logicalTokenIDtoUserID)(JNIEnv *env, jobject self, jstring logicalTokenID)
{
    record *r = lookup(env, "logical", 1, logicalTokenID);
    return r ? str(env, r->f[2]) : NULL;
}

ADMIN(jstring, rawTokenIDtoUserID)(JNIEnv *env, jobject self, jstring rawTokenID)
{
    record *r = lookup(env, "raw", 1, rawTokenID);
    return str(env, r ? userOfRaw(r->f[1]) : NULL);
}

ADMIN(jstring, rawTokenIDtoLogicalTokenID)(JNIEnv *env, jobject self, jstring rawTokenID)
{
    record *r = lookup(env, "raw", 1, rawTokenID);
    return r ? str(env, r->f[3]) : NULL;
}

ADMIN(void, desktopEvent)(JNIEnv *env, jobject self, jstring id, jstring type, jstring name,
                          jstring event, jstring otherInfo, jlong timestamp)
{
    char *v[5] = { get(env, id), get(env, type), get(env, name), get(env, event), get(env, otherInfo) };
    char ts[32];
    int i;
    snprintf(ts, sizeof ts, "%lld", (long long)timestamp);
    {
        const char *d[NFIELDS] = { "desktop", v[0], v[1], v[2], v[3], v[4], ts };
        append(d);
    }
    for (i = 0; i < 5; i++) free(v[i]);
}

ADMIN(void, userEvent)(JNIEnv *env, jobject self, jstring rawTokenID, jstring desktopID,
                       jstring name, jint rawTokenPort, jstring event, jlong timestamp)
{
    char *v[4] = { get(env, rawTokenID), get(env, desktopID), get(env, name), get(env, event) };
    char port[16], ts[32];
    int i;
    snprintf(port, sizeof port, "%d", (int)rawTokenPort);
    snprintf(ts, sizeof ts, "%lld", (long long)timestamp);
    {
        const char *u[NFIELDS] = { "userevent", v[0], v[1], v[2], port, v[3], ts };
        append(u);
    }
    for (i = 0; i < 4; i++) free(v[i]);
}
