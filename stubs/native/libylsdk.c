/*
 * Stand-in for the native SIP library libylsdk (the PBX client of the SDK) and for the pjsua
 * functions that CallAudioLevels reads from it through JNA. It implements the natives of YlsBase,
 * YlsCall, YlsLogin and YlsConference and of standin.Pbx, as agreed with the Java SDK layer: plain
 * in-memory state guarded by one mutex, answers computed from the arguments and that state. The
 * events the library raises after a request of the app (login -> 1002, registerSip ->
 * onRegisterStateChange, dial/answer/hang-up -> onCallStateChange) go out in order, a few ms
 * later, from a thread of its own; far-end events are raised by whoever plays the PBX.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#pragma GCC diagnostic ignored "-Wunused-parameter" /* the JNI signatures are fixed */

#define PKG "com/jaltalin/linkus/"
#define B(ret, name, ...) JNIEXPORT ret JNICALL Java_com_jaltalin_linkus_nativecode_YlsBase_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define C(ret, name, ...) JNIEXPORT ret JNICALL Java_com_jaltalin_linkus_nativecode_YlsCall_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define L(ret, name, ...) JNIEXPORT ret JNICALL Java_com_jaltalin_linkus_nativecode_YlsLogin_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define F(ret, name, ...) JNIEXPORT ret JNICALL Java_com_jaltalin_linkus_nativecode_YlsConference_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define P(ret, name, ...) JNIEXPORT ret JNICALL Java_standin_Pbx_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static JavaVM *vm;
static jclass clsBase, clsCall, clsStatus; /* global refs, taken inside calls made by Java */
static jobject ctxBase, ctxCall;           /* the objects of startEventListener / initSip */
static int sipState;                       /* pjsua state: 4 running once initSip ran */

/* ---- small helpers ---- */

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* A Java string into dst (size n, truncated); null gives "". */
static char *cp(JNIEnv *env, jstring s, char *dst, size_t n) {
    dst[0] = 0;
    if (s) {
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(dst, n, "%s", u);
        (*env)->ReleaseStringUTFChars(env, s, u);
    }
    return dst;
}

static char *sdup(JNIEnv *env, jstring s) {
    const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *d = strdup(u ? u : "");
    if (u) (*env)->ReleaseStringUTFChars(env, s, u);
    return d;
}

typedef struct { char *p; size_t n, cap; } Buf;

static void buf_printf(Buf *b, const char *fmt, ...) {
    va_list a;
    va_start(a, fmt);
    int k = vsnprintf(NULL, 0, fmt, a);
    va_end(a);
    if (b->n + k + 1 > b->cap) {
        b->cap = (b->n + k + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    va_start(a, fmt);
    vsnprintf(b->p + b->n, k + 1, fmt, a);
    va_end(a);
    b->n += k;
}

/* Appends s as a JSON string literal. */
static void buf_json(Buf *b, const char *s) {
    buf_printf(b, "\"");
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') buf_printf(b, "\\%c", c);
        else if (c < 0x20) buf_printf(b, "\\u%04x", c);
        else buf_printf(b, "%c", c);
    }
    buf_printf(b, "\"");
}

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

/* Caches a class as a global ref: the given jclass of a static native, or FindClass from inside a
 * call made by Java (a thread of our own can't see the app's class loader). */
static void keep(JNIEnv *env, jclass *slot, jclass given, const char *name) {
    LOCK;
    jclass cur = *slot;
    UNLOCK;
    if (cur) return;
    jclass c = given ? given : (*env)->FindClass(env, name);
    if (!c) { (*env)->ExceptionClear(env); return; }
    jclass g = (*env)->NewGlobalRef(env, c);
    LOCK;
    if (!*slot) { *slot = g; g = NULL; }
    UNLOCK;
    if (g) (*env)->DeleteGlobalRef(env, g);
}

static jobject resultVo(JNIEnv *env, int code, const char *s) {
    jclass c = (*env)->FindClass(env, PKG "service/base/vo/ResultVo");
    if (!c) return NULL;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/Object;)V");
    return m ? (*env)->NewObject(env, c, m, code, jstr(env, s)) : NULL;
}

/* ---- state ---- */

typedef struct { char host[64], sn[64], ext[32], pwd[64]; } Account;
static Account accounts[32];
static int naccounts;

static struct {
    int on, port, registered, count;
    char host[64], sn[64], ext[32], sippwd[20];
    char *json;
} login;

static char pushToken[256], pushApp[256];
static int pushType, callWaiting = 1;
static char codec[64];

typedef struct {
    int id, status, incoming, hold, mute, rec, joined;
    long long since; /* when connected */
    char num[64], sip[128];
} Call;
static Call calls[16];
static int nextCall = 1;

typedef struct { char num[32]; int status, muted; } Member;
typedef struct { int id, n; char name[64]; Member m[16]; } Room;
static Room rooms[16];
static int nrooms, nextRoom = 1;

enum { ID, CALLID, NUMBER, TYPE, NAME, PEERID, PEERNAME, PEERTYPE, TS, DURATION, STATUS, ENDTS, NF };
static const char *cdrKey[NF] = {"id", "callId", "phoneNumber", "type", "callName", "peerId",
                                 "peerName", "peerType", "ts", "duration", "status", "endTs"};
typedef struct { char *f[NF]; } Cdr;
static Cdr *cdrs;
static int ncdrs, capCdrs, nextCdr = 1;

static Call *findCall(int id) {
    for (int i = 0; i < 16; i++)
        if (calls[i].id && calls[i].id == id) return &calls[i];
    return NULL;
}

static Room *findRoom(const char *id) {
    char s[16];
    for (int i = 0; i < nrooms; i++) {
        snprintf(s, sizeof s, "%d", rooms[i].id);
        if (!strcmp(s, id)) return &rooms[i];
    }
    return NULL;
}

static Member *findMember(Room *r, const char *num) {
    for (int i = 0; i < r->n; i++)
        if (!strcmp(r->m[i].num, num)) return &r->m[i];
    return NULL;
}

static void freeCdr(Cdr *c) {
    for (int k = 0; k < NF; k++) free(c->f[k]);
}

/* ---- events: a FIFO served by one thread of our own ---- */

enum { EV_SDK, EV_REG, EV_CALL };
typedef struct Ev { struct Ev *next; long long due; int kind, a, b, c; char *s[3]; } Ev;
static Ev *head, *tail;

/* Queues an event (mu held); each is due delay ms from now and never before the one ahead. */
static void post(int delay, int kind, int a, int b, int c, const char *s0, const char *s1, const char *s2) {
    Ev *e = calloc(1, sizeof *e);
    e->due = now_ms() + delay;
    if (tail && tail->due > e->due) e->due = tail->due;
    e->kind = kind; e->a = a; e->b = b; e->c = c;
    e->s[0] = strdup(s0 ? s0 : ""); e->s[1] = strdup(s1 ? s1 : ""); e->s[2] = strdup(s2 ? s2 : "");
    if (tail) tail->next = e; else head = e;
    tail = e;
    pthread_cond_signal(&cv);
}

static void freeEv(Ev *e) {
    for (int k = 0; k < 3; k++) free(e->s[k]);
    free(e);
}

static void deliver(Ev *e, jclass base, jclass call, jclass status, jobject cb, jobject cc) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **)&env, NULL) != JNI_OK) return;
    if (e->kind == EV_SDK && base) {
        jmethodID m = (*env)->GetStaticMethodID(env, base, "onSdkEventCode", "(Ljava/lang/Object;IILjava/lang/Object;)V");
        if (m) (*env)->CallStaticVoidMethod(env, base, m, cb, e->a, e->b, jstr(env, e->s[0]));
    } else if (e->kind == EV_REG && call) {
        jmethodID m = (*env)->GetStaticMethodID(env, call, "onRegisterStateChange", "(Ljava/lang/Object;III)V");
        if (m) (*env)->CallStaticVoidMethod(env, call, m, cc, e->a, e->b, e->c);
    } else if (e->kind == EV_CALL && call && status) {
        jmethodID ctor = (*env)->GetMethodID(env, status, "<init>",
            "(Ljava/lang/Object;ILjava/lang/String;IILjava/lang/String;Ljava/lang/String;ILjava/lang/String;"
            "Ljava/lang/String;L" PKG "service/call/vo/CallReportVo;)V");
        jmethodID m = (*env)->GetStaticMethodID(env, call, "onCallStateChange", "(L" PKG "service/call/vo/SipStatusVo;)V");
        jobject vo = ctor && m ? (*env)->NewObject(env, status, ctor, cc, e->a, jstr(env, e->s[0]), e->b, e->c,
                                                   jstr(env, e->s[1]), jstr(env, e->s[2]), 0, jstr(env, ""),
                                                   jstr(env, ""), NULL) : NULL;
        if (vo) (*env)->CallStaticVoidMethod(env, call, m, vo);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*vm)->DetachCurrentThread(vm);
}

static void *worker(void *unused) {
    LOCK;
    for (;;) {
        if (!head) { pthread_cond_wait(&cv, &mu); continue; }
        long long wait = head->due - now_ms();
        if (wait > 0) { UNLOCK; usleep(wait * 1000); LOCK; continue; }
        Ev *e = head;
        head = e->next;
        if (!head) tail = NULL;
        jclass base = clsBase, call = clsCall, status = clsStatus;
        jobject cb = ctxBase, cc = ctxCall;
        UNLOCK;
        deliver(e, base, call, status, cb, cc);
        freeEv(e);
        LOCK;
    }
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    pthread_t t;
    vm = jvm;
    pthread_create(&t, NULL, worker, NULL);
    pthread_detach(t);
    return JNI_VERSION_1_6;
}

/* A call state change of a call (mu held). */
static void postCall(Call *c, int status, int code, const char *text) {
    c->status = status;
    if (status == 5) c->since = now_ms();
    post(5, EV_CALL, c->id, status, code, c->num, text, c->sip);
}

/* ---- standin.Pbx ---- */

P(void, addAccount, jstring host, jstring sn, jstring ext, jstring pwd) {
    Account a;
    cp(env, host, a.host, sizeof a.host); cp(env, sn, a.sn, sizeof a.sn);
    cp(env, ext, a.ext, sizeof a.ext); cp(env, pwd, a.pwd, sizeof a.pwd);
    LOCK;
    int i = 0;
    while (i < naccounts && (strcmp(accounts[i].host, a.host) || strcmp(accounts[i].ext, a.ext))) i++;
    if (i < 32) {
        accounts[i] = a;
        if (i == naccounts) naccounts++;
    }
    UNLOCK;
}

P(void, reset) {
    LOCK;
    naccounts = 0;
    free(login.json);
    memset(&login, 0, sizeof login);
    memset(calls, 0, sizeof calls);
    nextCall = 1;
    nrooms = 0; nextRoom = 1;
    for (int i = 0; i < ncdrs; i++) freeCdr(&cdrs[i]);
    ncdrs = 0; nextCdr = 1;
    pushToken[0] = pushApp[0] = 0; pushType = 0;
    while (head) { Ev *e = head; head = e->next; freeEv(e); }
    tail = NULL;
    UNLOCK;
}

/* ---- YlsBase ---- */

B(jint, agcSetting, jint mode) { return 0; }
B(jint, noiseSetting, jint level) { return 0; }
B(jint, echoSetting, jint mode, jint value) { return 0; }
B(void, setFileFolder, jstring dir) {}
B(void, setSdkAndSipLog, jstring sdk, jstring sip) {}
B(void, setProjectPath, jstring dir) {}
B(jint, initAppInfo, jstring appId, jstring appKey, jbyteArray key, jstring web, jint fcm, jbyteArray product) { return 0; }

B(jint, startEventListener, jobject ctx) {
    keep(env, &clsBase, cls, NULL);
    jobject g = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
    LOCK;
    ctxBase = g; /* a replaced one is kept: the event thread may be using it */
    UNLOCK;
    return 0;
}

B(jint, setPushInfo, jstring token, jstring appId, jint type) {
    char t[256], a[256];
    cp(env, token, t, sizeof t); cp(env, appId, a, sizeof a);
    LOCK;
    int ok = login.on && login.registered;
    if (ok) { strcpy(pushToken, t); strcpy(pushApp, a); pushType = type; }
    UNLOCK;
    return ok ? 0 : -1;
}

/* Reversible encoding: each byte xor'd with a position key, written as hex. */
static unsigned char keyAt(size_t i) { return (unsigned char)(i * 31 + 0x5a); }

static int hex(int c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

B(jstring, encrypt, jstring s) {
    if (!s) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(u);
    char *out = malloc(n * 2 + 1);
    for (size_t i = 0; i < n; i++) sprintf(out + i * 2, "%02x", (unsigned char)u[i] ^ keyAt(i));
    out[n * 2] = 0;
    (*env)->ReleaseStringUTFChars(env, s, u);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

B(jstring, decrypt, jbyteArray data) {
    if (!data) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    char *out = malloc(n / 2 + 1);
    size_t k = 0;
    for (jsize i = 0; i + 1 < n; i += 2, k++) {
        int hi = hex(b[i]), lo = hex(b[i + 1]);
        if (hi < 0 || lo < 0) break;
        out[k] = (char)((hi << 4 | lo) ^ keyAt(k));
    }
    out[n % 2 || (jsize)k * 2 != n ? 0 : k] = 0; /* "" for what isn't our encoding */
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

B(jobject, getCallRecordStatus) {
    Buf b = {0};
    buf_printf(&b, "{\"call_list\":[");
    LOCK;
    int first = 1;
    for (int i = 0; i < 16; i++) {
        Call *c = &calls[i];
        if (!c->id) continue;
        buf_printf(&b, "%s{\"record_status\":\"%s\",\"caller_sip_callid\":", first ? "" : ",", c->rec ? "recording" : "pause");
        buf_json(&b, c->incoming ? "" : c->sip);
        buf_printf(&b, ",\"callee_sip_callid\":");
        buf_json(&b, c->incoming ? c->sip : "");
        buf_printf(&b, ",\"call_feature\":\"%s\",\"call_feature_number\":", c->joined ? "conference" : "");
        buf_json(&b, c->num);
        buf_printf(&b, "}");
        first = 0;
    }
    UNLOCK;
    buf_printf(&b, "]}");
    jobject r = resultVo(env, 0, b.p);
    free(b.p);
    return r;
}

/* ---- YlsLogin ---- */

static unsigned long long fnv(const char *s, unsigned long long h) {
    for (; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
    return h;
}

L(jstring, loginBySdkBlock, jstring ip, jstring userName, jstring pwd, jint port, jstring udpports,
  jint tcpport, jstring token, jint netWorkType, jstring loginType) {
    char host[64], ext[32], pw[64];
    cp(env, ip, host, sizeof host); cp(env, userName, ext, sizeof ext); cp(env, pwd, pw, sizeof pw);
    LOCK;
    int known = 0;
    Account *a = NULL;
    for (int i = 0; i < naccounts; i++) {
        if (strcmp(accounts[i].host, host)) continue;
        known = 1;
        if (!strcmp(accounts[i].ext, ext) && !strcmp(accounts[i].pwd, pw)) a = &accounts[i];
    }
    if (!known) { UNLOCK; return NULL; } /* nothing answers at that address */
    if (!a) { UNLOCK; return jstr(env, "{\"ret\":20002,\"errmsg\":\"wrong extension or password\"}"); }

    login.on = 1; login.registered = 0; login.port = port; login.count++;
    strcpy(login.host, a->host); strcpy(login.sn, a->sn); strcpy(login.ext, a->ext);
    unsigned long long h = fnv(a->pwd, fnv(a->ext, fnv(a->host, 14695981039346656037ULL)));
    h ^= (unsigned long long)login.count * 0x9E3779B97F4A7C15ULL ^ (unsigned long long)time(NULL);
    snprintf(login.sippwd, sizeof login.sippwd, "%016llx", h);
    char sp[16], key[20], when[24], pe[128];
    snprintf(sp, sizeof sp, "%d", port);
    snprintf(key, sizeof key, "%016llx", fnv(login.sippwd, fnv(a->sn, 14695981039346656037ULL)));
    snprintf(when, sizeof when, "%lld", (long long)time(NULL));
    pe[0] = 0;
    for (size_t i = 0; pw[i]; i++) sprintf(pe + i * 2, "%02x", (unsigned char)pw[i] ^ keyAt(i));
    const char *kv[][2] = {
        {"errmsg", ""}, {"os", "linux"}, {"sn", a->sn}, {"version", "1.0.0"}, {"srveaskey", key},
        {"recordcode", "*1"}, {"sipport", sp}, {"sippasswd", login.sippwd}, {"sipAddress", host},
        {"sipmappingport", sp}, {"timezone", "UTC"}, {"registername", a->ext}, {"userName", a->ext},
        {"transport", "0"}, {"strp", "0"}, {"firebase", "yes"}, {"supportpresence", "yes"},
        {"lcsLogin", "no"}, {"registerIp", host}, {"registerPort", sp}, {"pcLogin", "no"},
        {"strongPwd", "yes"}, {"realIpAddr", host}, {"apiversion", "1"}, {"serverType", "pbx"},
        {"viewRecord", "yes"}, {"ctlRecord", "yes"}, {"firstStartTime", when}, {"codec", codec},
        {"phoneBookStatus", "0"}, {"enableOrganization", "no"}, {"supportLargeExt", "no"},
        {"oldSn", a->sn}, {"resetAppData", "no"}, {"lastCdrId", ncdrs ? cdrs[ncdrs - 1].f[ID] : "0"},
        {"webLogin", "no"}, {"encryptPwd", pe}};
    Buf b = {0};
    buf_printf(&b, "{\"ret\":0,\"supportVersion\":1,\"supportMultiCall\":1,\"pApiVersion\":1,\"pwderrtimes\":0");
    for (size_t i = 0; i < sizeof kv / sizeof kv[0]; i++) {
        buf_printf(&b, ",\"%s\":", kv[i][0]);
        buf_json(&b, kv[i][1]);
    }
    buf_printf(&b, "}");
    free(login.json);
    login.json = b.p;
    if (ctxBase) post(20, EV_SDK, 1002, 0, 0, login.json, NULL, NULL);
    char *json = strdup(login.json);
    UNLOCK;
    jstring r = jstr(env, json);
    free(json);
    return r;
}

L(jint, asyncLoginWithCacheInfo, jint netType) {
    LOCK;
    int ok = login.on;
    if (ok && ctxBase) post(20, EV_SDK, 1002, 0, 0, login.json, NULL, NULL);
    UNLOCK;
    return ok ? 0 : -1;
}

L(jint, networkChanged, jint netType) { return 0; }

L(jint, logoutByResult, jint reason, jint flag) {
    LOCK;
    free(login.json);
    login.json = NULL;
    login.on = login.registered = 0;
    UNLOCK;
    return 0;
}

/* ---- YlsCall: registration and calls ---- */

static void callClasses(JNIEnv *env, jclass cls) {
    keep(env, &clsCall, cls, NULL);
    keep(env, &clsStatus, NULL, PKG "service/call/vo/SipStatusVo");
}

/* The second argument is the codec (callers pass YlsInitConfig.getCodeC()). */
C(void, initSip, jobject ctx, jstring wDir) {
    char c[64];
    cp(env, wDir, c, sizeof c);
    callClasses(env, cls);
    jobject g = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
    LOCK;
    ctxCall = g;
    sipState = 4;
    strcpy(codec, c);
    UNLOCK;
}

C(jint, destroySip) {
    LOCK;
    sipState = 0;
    login.registered = 0;
    memset(calls, 0, sizeof calls);
    UNLOCK;
    return 0;
}

C(jint, registerSip, jstring server, jint port, jstring username, jstring password, jstring authName,
  jint expire, jint retry, jint format, jstring protype, jstring protocol) {
    char s[64], u[32], p[64];
    cp(env, server, s, sizeof s); cp(env, username, u, sizeof u); cp(env, password, p, sizeof p);
    callClasses(env, cls);
    LOCK;
    int ok = login.on && !strcmp(s, login.host) && port == login.port && !strcmp(u, login.ext) &&
             !strcmp(p, login.sippwd);
    login.registered = ok;
    post(5, EV_REG, 1, ok ? 0 : -1, ok ? 200 : 403, NULL, NULL, NULL);
    UNLOCK;
    return 0;
}

C(jint, unRegisterSip) {
    LOCK;
    login.registered = 0;
    UNLOCK;
    return 0;
}

/* A free slot for call id (mu held), with the number and sip call id filled in. */
static Call *newCall(int id, const char *num, int incoming) {
    for (int i = 0; i < 16; i++) {
        Call *c = &calls[i];
        if (c->id) continue;
        memset(c, 0, sizeof *c);
        c->id = id;
        c->incoming = incoming;
        snprintf(c->num, sizeof c->num, "%s", num);
        snprintf(c->sip, sizeof c->sip, "sip-%d@%s", id, login.host);
        return c;
    }
    return NULL;
}

C(jint, makeNewCall, jstring ext, jstring number, jint callType, jstring parkId, jint xmlPort, jstring wfCall) {
    char num[64];
    cp(env, ext, num, sizeof num); /* the dialled number comes first (callers pass number, route id) */
    callClasses(env, cls);
    LOCK;
    Call *c = NULL;
    if (login.on && login.registered) {
        while (findCall(nextCall)) nextCall++;
        c = newCall(nextCall, num, 0);
    }
    int id = c ? nextCall++ : -1;
    if (c) {
        postCall(c, 1, 100, "calling");
        postCall(c, 3, 180, "ringing");
    }
    UNLOCK;
    return id;
}

/* The call with id; an incoming call the PBX announced becomes known here (mu held). */
static Call *adopt(int id) {
    Call *c = findCall(id);
    if (!c && id > 0) {
        c = newCall(id, "", 1);
        if (id >= nextCall) nextCall = id + 1;
    }
    return c;
}

C(jint, answerCall, jint callId, jint mode) {
    callClasses(env, cls);
    LOCK;
    Call *c = adopt(callId);
    if (c) postCall(c, 5, 200, "answer");
    UNLOCK;
    return c ? 0 : -1;
}

static jint endCall(JNIEnv *env, jclass cls, int id, int code, const char *text) {
    callClasses(env, cls);
    LOCK;
    Call *c = adopt(id);
    if (c) {
        postCall(c, 6, code, text);
        c->id = 0;
    }
    UNLOCK;
    return c ? 0 : -1;
}

C(jint, hangUpCall, jint callId) { return endCall(env, cls, callId, 200, "hangup"); }
C(jint, answerBusy, jint callId) { return endCall(env, cls, callId, 486, "busy"); }

/* Sets a flag of a known call; 1 for an unknown one. */
static jint setFlag(int id, size_t off, int v) {
    LOCK;
    Call *c = findCall(id);
    if (c) *(int *)((char *)c + off) = v;
    UNLOCK;
    return c ? 0 : 1;
}
#define FLAG(id, field, v) setFlag(id, offsetof(Call, field), v)

C(jint, holdCall, jint callId) { FLAG(callId, hold, 1); return 0; }
C(jint, unHoldCall, jint callId, jint mode) { FLAG(callId, hold, 0); return 0; }
C(jint, conferenceHold, jint callId) { FLAG(callId, hold, 1); return 0; }
C(jint, conferenceUnHold, jint callId, jint type) { FLAG(callId, hold, 0); return 0; }
C(jint, mute, jint callId) { return FLAG(callId, mute, 1); }
C(jint, unMute, jint callId) { return FLAG(callId, mute, 0); }
C(jint, doubleMute, jint callId) { return FLAG(callId, mute, 1); }
C(jint, doubleUnmute, jint callId) { return FLAG(callId, mute, 0); }

static void holdAll(JNIEnv *env, jintArray ids, int count, int v) {
    jint *p = ids ? (*env)->GetIntArrayElements(env, ids, NULL) : NULL;
    for (int i = 0; p && i < count && i < (*env)->GetArrayLength(env, ids); i++) FLAG(p[i], hold, v);
    if (p) (*env)->ReleaseIntArrayElements(env, ids, p, JNI_ABORT);
}

C(jint, conferenceHoldAll, jintArray ids, jint count) { holdAll(env, ids, count, 1); return 0; }
C(jint, conferenceUnHoldAll, jintArray ids, jint count, jint mode) { holdAll(env, ids, count, 0); return 0; }

/* Joins the legs into one local conference: each leg takes its hold and mute value. */
C(jint, conferenceJoin, jint current, jintArray ids, jintArray holds, jintArray mutes, jint count) {
    jint *p = ids ? (*env)->GetIntArrayElements(env, ids, NULL) : NULL;
    jint *h = holds ? (*env)->GetIntArrayElements(env, holds, NULL) : NULL;
    jint *m = mutes ? (*env)->GetIntArrayElements(env, mutes, NULL) : NULL;
    int n = p ? (*env)->GetArrayLength(env, ids) : 0;
    if (h && (*env)->GetArrayLength(env, holds) < n) n = (*env)->GetArrayLength(env, holds);
    if (m && (*env)->GetArrayLength(env, mutes) < n) n = (*env)->GetArrayLength(env, mutes);
    LOCK;
    for (int i = 0; i < n && i < count; i++) {
        Call *c = findCall(p[i]);
        if (!c) continue;
        c->joined = 1;
        if (h) c->hold = h[i] != 0;
        if (m) c->mute = m[i] != 0;
    }
    UNLOCK;
    if (p) (*env)->ReleaseIntArrayElements(env, ids, p, JNI_ABORT);
    if (h) (*env)->ReleaseIntArrayElements(env, holds, h, JNI_ABORT);
    if (m) (*env)->ReleaseIntArrayElements(env, mutes, m, JNI_ABORT);
    return 0;
}

/* Mutes or unmutes one member leg of the local conference. */
C(jint, conferenceMute, jint current, jintArray ids, jintArray holds, jintArray mutes, jint count) {
    return FLAG(current, mute, 1);
}
C(jint, conferenceUnMute, jint current, jintArray ids, jintArray holds, jintArray mutes, jint count) {
    return FLAG(current, mute, 0);
}

/* The record feature code toggles recording; any other string is sent as DTMF digits. */
C(jint, record, jint callId, jstring state) {
    char s[64];
    cp(env, state, s, sizeof s);
    LOCK;
    Call *c = findCall(callId);
    if (c && !strcmp(s, "*1")) c->rec = !c->rec;
    UNLOCK;
    return 0;
}

/* Attended transfer: the PBX bridges the two legs, which leave this phone. */
C(jint, transfer, jint callId1, jint callId2, jint mode) {
    LOCK;
    Call *a = findCall(callId1), *b = findCall(callId2);
    if (a) a->id = 0;
    if (b) b->id = 0;
    UNLOCK;
    return 0;
}

C(jint, blindTransfer, jint callId, jstring number, jint mode) { return 0; }

C(jint, setCallWaiting, jstring isEnable) {
    char s[16];
    cp(env, isEnable, s, sizeof s);
    LOCK;
    callWaiting = !strcmp(s, "enable");
    UNLOCK;
    return 0;
}

C(void, setCodec, jstring c) {
    char s[64];
    cp(env, c, s, sizeof s);
    LOCK;
    strcpy(codec, s);
    UNLOCK;
}

C(void, closeSound) {}
C(void, sndSetAudioDevBlock) {}
C(void, handleIpChange) {}

/* Levels 0..255: a connected leg that is not held carries the far end's voice (rx) and, unless
 * muted, the microphone (tx). */
#define VOICE 96
static void levels(Call *c, int *rx, int *tx) {
    int live = c->status == 5 && !c->hold;
    *rx += live ? VOICE : 0;
    if (live && !c->mute) *tx = VOICE;
}

C(jobject, reportCallQuality, jint callId) {
    LOCK;
    Call *c = findCall(callId);
    Call copy = c ? *c : (Call){0};
    char remote[96];
    snprintf(remote, sizeof remote, "%s:%d", login.host, login.port);
    UNLOCK;
    if (!c) return NULL;
    jclass q = (*env)->FindClass(env, PKG "service/call/vo/CallQualityVo");
    jmethodID ctor = q ? (*env)->GetMethodID(env, q, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    jmethodID setId = q ? (*env)->GetMethodID(env, q, "setCallId", "(I)V") : NULL;
    if (!ctor || !setId) return NULL;
    int rx = 0, tx = 0;
    levels(&copy, &rx, &tx);
    char pk[24], rl[8], tl[8];
    /* 20 ms packets each way while connected */
    snprintf(pk, sizeof pk, "%lld", copy.status == 5 ? (now_ms() - copy.since) / 20 : 0);
    snprintf(rl, sizeof rl, "%d", rx);
    snprintf(tl, sizeof tl, "%d", tx);
    jstring z = jstr(env, "0"), p = jstr(env, pk);
    jobject vo = (*env)->NewObject(env, q, ctor, jstr(env, remote), z, p, z, z, z, z, jstr(env, rl),
                                   z, p, z, z, z, z, jstr(env, tl));
    if (vo) (*env)->CallVoidMethod(env, vo, setId, callId);
    return vo;
}

/* ---- YlsCall: call log (CDR) ---- */

C(jstring, insertCdr, jstring callId, jstring phoneNumber, jstring type, jstring callName, jstring peerId,
  jstring peerName, jstring peerType, jstring ts, jstring duration) {
    Cdr r;
    jstring in[] = {callId, phoneNumber, type, callName, peerId, peerName, peerType, ts, duration};
    for (int k = CALLID; k <= DURATION; k++) r.f[k] = sdup(env, in[k - CALLID]);
    r.f[STATUS] = strdup("");
    r.f[ENDTS] = strdup("");
    char id[16];
    LOCK;
    snprintf(id, sizeof id, "%d", nextCdr++);
    r.f[ID] = strdup(id);
    if (ncdrs == capCdrs) cdrs = realloc(cdrs, (capCdrs = capCdrs * 2 + 16) * sizeof *cdrs);
    cdrs[ncdrs++] = r;
    UNLOCK;
    return jstr(env, id);
}

static void setField(Cdr *r, int k, const char *v) {
    if (!*v) return;
    free(r->f[k]);
    r->f[k] = strdup(v);
}

C(jint, updateCdrStatus, jstring callId, jstring phoneNumber, jstring type, jstring status, jstring ts) {
    char *id = sdup(env, callId), *num = sdup(env, phoneNumber), *t = sdup(env, type), *s = sdup(env, status), *e = sdup(env, ts);
    int n = 0;
    LOCK;
    for (int i = ncdrs - 1; i >= 0; i--) {
        Cdr *r = &cdrs[i];
        if (strcmp(r->f[CALLID], id) || (*num && strcmp(r->f[NUMBER], num))) continue;
        setField(r, TYPE, t); setField(r, STATUS, s); setField(r, ENDTS, e);
        n = 1;
        break;
    }
    UNLOCK;
    free(id); free(num); free(t); free(s); free(e);
    return n;
}

C(jint, updateCdrStatusByLinkedId, jstring linkedId, jstring type, jstring status) {
    char *id = sdup(env, linkedId), *t = sdup(env, type), *s = sdup(env, status);
    int n = 0;
    LOCK;
    for (int i = 0; i < ncdrs; i++) {
        if (strcmp(cdrs[i].f[PEERID], id)) continue;
        setField(&cdrs[i], TYPE, t); setField(&cdrs[i], STATUS, s);
        n++;
    }
    UNLOCK;
    free(id); free(t); free(s);
    return n;
}

C(jint, readAllCdr) {
    LOCK;
    int n = ncdrs;
    UNLOCK;
    return n;
}

C(jstring, getCdr, jint i) {
    Buf b = {0};
    LOCK;
    if (i >= 0 && i < ncdrs) {
        for (int k = 0; k < NF; k++) {
            buf_printf(&b, "%s\"%s\":", k ? "," : "{", cdrKey[k]);
            buf_json(&b, cdrs[i].f[k]);
        }
        buf_printf(&b, "}");
    }
    UNLOCK;
    jstring r = jstr(env, b.p);
    free(b.p);
    return r;
}

C(jint, getMissCallCdrCount, jstring format) {
    int n = 0;
    LOCK;
    for (int i = 0; i < ncdrs; i++) n += !strcmp(cdrs[i].f[STATUS], "noanswer");
    UNLOCK;
    return n;
}

/* Deletes the records with that phone number, or all with NULL; returns the count deleted. */
static int deleteCdrs(const char *num) {
    int k = 0, n;
    LOCK;
    for (int i = 0; i < ncdrs; i++) {
        if (!num || !strcmp(cdrs[i].f[NUMBER], num)) freeCdr(&cdrs[i]);
        else cdrs[k++] = cdrs[i];
    }
    n = ncdrs - k;
    ncdrs = k;
    UNLOCK;
    return n;
}

C(jint, deleteAllCdr) { return deleteCdrs(NULL); }

C(jint, deleteCdr, jstring number) {
    char *num = sdup(env, number);
    int n = deleteCdrs(num);
    free(num);
    return n;
}

C(jint, syncPSeriesCdrBlock, jint auth) { return 0; }

/* ---- YlsConference: rooms on the PBX ---- */

static void addMember(Room *r, const char *num, int status) {
    Member *m = findMember(r, num);
    if (!m && r->n < 16) m = &r->m[r->n++];
    if (!m) return;
    snprintf(m->num, sizeof m->num, "%s", num);
    m->status = status;
    m->muted = 0;
}

F(jobject, startConferenceBlock, jstring name, jobjectArray members) {
    char nm[64], num[15][32], id[16];
    cp(env, name, nm, sizeof nm);
    int n = members ? (*env)->GetArrayLength(env, members) : 0;
    for (int i = 0; i < n && i < 15; i++) cp(env, (*env)->GetObjectArrayElement(env, members, i), num[i], 32);
    LOCK;
    Room *r = login.on && nrooms < 16 ? &rooms[nrooms++] : NULL;
    if (r) {
        memset(r, 0, sizeof *r);
        r->id = nextRoom++;
        strcpy(r->name, nm);
        addMember(r, login.ext, 1);
        for (int i = 0; i < n && i < 15; i++)
            if (*num[i]) addMember(r, num[i], 0);
        snprintf(id, sizeof id, "%d", r->id);
    }
    UNLOCK;
    return r ? resultVo(env, 0, id) : resultVo(env, -1, NULL);
}

F(jobject, getConferenceInfoBlock, jstring conferenceId, jstring requestFlag) {
    char id[16];
    cp(env, conferenceId, id, sizeof id);
    Buf b = {0};
    LOCK;
    Room *r = findRoom(id);
    for (int i = 0; r && i < r->n; i++)
        buf_printf(&b, "%s%s:%d:%d", i ? "-" : "", r->m[i].num, r->m[i].status, r->m[i].muted ? 3 : 4);
    UNLOCK;
    jobject res = resultVo(env, r ? 0 : -1, r ? (b.p ? b.p : "") : NULL);
    free(b.p);
    return res;
}

F(jobject, getConferenceStatusBlock) {
    Buf b = {0};
    buf_printf(&b, "");
    LOCK;
    for (int i = 0; i < nrooms; i++) buf_printf(&b, "%s%d", i ? "-" : "", rooms[i].id);
    UNLOCK;
    jobject r = resultVo(env, 0, b.p);
    free(b.p);
    return r;
}

F(jint, endConferenceBlock, jstring conferenceId, jstring myExtension) {
    char id[16];
    cp(env, conferenceId, id, sizeof id);
    LOCK;
    Room *r = findRoom(id);
    if (r) {
        memmove(r, r + 1, (rooms + nrooms - r - 1) * sizeof *r);
        nrooms--;
    }
    UNLOCK;
    return r ? 0 : -1;
}

enum { INVITE, KICK, MUTE, MUTE_ALL, REINVITE };

/* Applies a member action to a room's table: 0, or -1 for an unknown room. */
static jint memberAction(JNIEnv *env, jstring conferenceId, jstring number, int action, int muted) {
    char id[16], num[32];
    cp(env, conferenceId, id, sizeof id);
    cp(env, number, num, sizeof num);
    LOCK;
    Room *r = findRoom(id);
    Member *m = r ? findMember(r, num) : NULL;
    if (r && action == INVITE) addMember(r, num, 0);
    if (m && action == KICK) m->status = 2;
    if (m && action == REINVITE) m->status = 0;
    if (m && action == MUTE) m->muted = muted;
    for (int i = 0; r && action == MUTE_ALL && i < r->n; i++) /* everyone but the one asking */
        if (strcmp(r->m[i].num, num)) r->m[i].muted = muted;
    UNLOCK;
    return r ? 0 : -1;
}

F(jint, inviteConferenceMemberBlock, jstring id, jstring number) { return memberAction(env, id, number, INVITE, 0); }
F(jint, kickConferenceMemberBlock, jstring id, jstring number) { return memberAction(env, id, number, KICK, 0); }
F(jint, muteConferenceMemberBlock, jstring id, jstring number, jboolean muted) { return memberAction(env, id, number, MUTE, muted); }
F(jint, muteAllConferenceMemberBlock, jstring id, jstring number, jboolean muted) { return memberAction(env, id, number, MUTE_ALL, muted); }
F(jint, reinviteConferenceMemberBlock, jstring id, jstring number) { return memberAction(env, id, number, REINVITE, 0); }

F(jint, returnConferenceBlock, jstring conferenceId, jstring myNumber) {
    char id[16], num[32];
    cp(env, conferenceId, id, sizeof id);
    cp(env, myNumber, num, sizeof num);
    LOCK;
    Room *r = findRoom(id);
    int ok = r && findMember(r, num);
    UNLOCK;
    return ok ? 0 : -1;
}

/* ---- pjsua functions read through JNA ---- */

static __thread int threadRegistered;

JNIEXPORT int pjsua_get_state(void) {
    LOCK;
    int s = sipState;
    UNLOCK;
    return s;
}

JNIEXPORT int pjsua_call_get_count(void) {
    int n = 0;
    LOCK;
    for (int i = 0; i < 16; i++) n += calls[i].id != 0;
    UNLOCK;
    return n;
}

JNIEXPORT int pj_thread_is_registered(void) { return threadRegistered; }

JNIEXPORT int pj_thread_register(const char *name, void *desc, void **thread) {
    threadRegistered = 1;
    if (thread) *thread = desc;
    return 0;
}

JNIEXPORT int pjsua_conf_get_signal_level(int port, unsigned *rx, unsigned *tx) {
    int r = 0, t = 0;
    LOCK;
    for (int i = 0; i < 16; i++)
        if (calls[i].id) levels(&calls[i], &r, &t);
    UNLOCK;
    *rx = r > 255 ? 255 : r;
    *tx = t;
    return 0;
}
