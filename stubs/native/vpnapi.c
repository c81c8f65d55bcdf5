/*
 * Stand-in for the native library "vpnapi" (the IPsec/IKE engine behind
 * zensato.com.vpn4.OcsVpnApi), which no registry serves; written from the Java side's natives
 * and their callers. It negotiates nothing and moves no packets: connectServer records the
 * server and opens the IKE and ESP sockets, passInterfaceFD records the tun descriptor, and
 * startPacketExchange waits until stopPacketExchange ends it. Failures are kept for
 * getLastErrorCode/getLastError, with the error codes that OcsVpnApi names.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>

/* Error codes, as OcsVpnApi's ERROR_* constants. */
#define ERROR_UNKNOWN_HOST      1
#define ERROR_CREATE_SOCKET     17
#define ERROR_CREATE_TUNNEL_FD  21

/* The address the tunnel interface gets. */
#define TUNNEL_ADDRESS "10.10.0.2"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_stopped = PTHREAD_COND_INITIALIZER;

static char g_server[256];
static int g_socket_ike = -1;
static int g_socket_esp = -1;
static int g_tun_fd = -1;
/* Set by stopPacketExchange; connectServer clears it for a new session. */
static int g_stop;

static int g_error_code;
static char g_error[256];

/* Callers hold g_lock. */
static int set_error(int code, const char *message)
{
    g_error_code = code;
    snprintf(g_error, sizeof g_error, "%s", message);
    return code;
}

static void close_sockets(void)
{
    if (g_socket_ike >= 0)
        close(g_socket_ike);
    if (g_socket_esp >= 0)
        close(g_socket_esp);
    g_socket_ike = g_socket_esp = -1;
}

JNIEXPORT jint JNICALL
Java_zensato_com_vpn4_OcsVpnApi_connectServer(JNIEnv *env, jobject self, jstring server,
                                              jstring cn, jstring user, jstring pass)
{
    const char *s;
    int result = 0;

    pthread_mutex_lock(&g_lock);
    close_sockets();
    g_stop = 0;
    g_error_code = 0;
    g_error[0] = '\0';

    s = server != NULL ? (*env)->GetStringUTFChars(env, server, NULL) : NULL;
    if (s == NULL || s[0] == '\0') {
        g_server[0] = '\0';
        result = set_error(ERROR_UNKNOWN_HOST, "Unknown host: no server given");
    } else {
        snprintf(g_server, sizeof g_server, "%s", s);
        g_socket_ike = socket(AF_INET, SOCK_DGRAM, 0);
        g_socket_esp = socket(AF_INET, SOCK_DGRAM, 0);
        if (g_socket_ike < 0 || g_socket_esp < 0) {
            close_sockets();
            result = set_error(ERROR_CREATE_SOCKET, "Can't create socket");
        }
    }
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, server, s);
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_zensato_com_vpn4_OcsVpnApi_passInterfaceFD(JNIEnv *env, jclass cls, jint fd)
{
    int result = 0;

    pthread_mutex_lock(&g_lock);
    if (fd < 0)
        result = set_error(ERROR_CREATE_TUNNEL_FD, "Can't create tunnel interface");
    else
        g_tun_fd = fd;
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_zensato_com_vpn4_OcsVpnApi_getSocketIke(JNIEnv *env, jclass cls)
{
    int fd;

    pthread_mutex_lock(&g_lock);
    fd = g_socket_ike;
    pthread_mutex_unlock(&g_lock);
    return fd;
}

JNIEXPORT jint JNICALL
Java_zensato_com_vpn4_OcsVpnApi_getSocketEsp(JNIEnv *env, jclass cls)
{
    int fd;

    pthread_mutex_lock(&g_lock);
    fd = g_socket_esp;
    pthread_mutex_unlock(&g_lock);
    return fd;
}

JNIEXPORT void JNICALL
Java_zensato_com_vpn4_OcsVpnApi_startPacketExchange(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    while (!g_stop)
        pthread_cond_wait(&g_stopped, &g_lock);
    g_tun_fd = -1;
    close_sockets();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_zensato_com_vpn4_OcsVpnApi_stopPacketExchange(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_stop = 1;
    pthread_cond_broadcast(&g_stopped);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL
Java_zensato_com_vpn4_OcsVpnApi_testOcsCrypt(JNIEnv *env, jobject self)
{
    /* No cipher here to test: the check passes. */
    return 0;
}

JNIEXPORT jint JNICALL
Java_zensato_com_vpn4_OcsVpnApi_getLastErrorCode(JNIEnv *env, jclass cls)
{
    int code;

    pthread_mutex_lock(&g_lock);
    code = g_error_code;
    pthread_mutex_unlock(&g_lock);
    return code;
}

JNIEXPORT jstring JNICALL
Java_zensato_com_vpn4_OcsVpnApi_getLastError(JNIEnv *env, jclass cls)
{
    char message[sizeof g_error];

    pthread_mutex_lock(&g_lock);
    memcpy(message, g_error, sizeof message);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, message);
}

JNIEXPORT jstring JNICALL
Java_zensato_com_vpn4_OcsVpnApi_getTunnelAddress(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, TUNNEL_ADDRESS);
}

JNIEXPORT void JNICALL
Java_zensato_com_vpn4_OcsVpnApi_cleanupAllState(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    close_sockets();
    g_server[0] = '\0';
    g_tun_fd = -1;
    g_stop = 0;
    g_error_code = 0;
    g_error[0] = '\0';
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL
Java_zensato_com_vpn4_OcsVpnApi_getTunnelServer(JNIEnv *env, jclass cls)
{
    char server[sizeof g_server];

    pthread_mutex_lock(&g_lock);
    memcpy(server, g_server, sizeof server);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, server);
}
