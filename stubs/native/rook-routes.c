/* Stand-in for librook-routes.so, the routes worker executable (hysteria2, outline, shadowsocks,
 * trusttunnel, naive) that RoutesVpnService runs from nativeLibraryDir. It speaks none of those
 * protocols: it reads the worker JSON (engine.NativeProfiles.worker) from stdin up to EOF, serves
 * SOCKS5 with username/password auth on socks.listen:socks.port and connects each CONNECT request
 * straight to its destination, on a socket first protected through the abstract unix socket named
 * in "protect" (1 byte plus the descriptor by SCM_RIGHTS; the answer is 1 byte, value 1). It runs
 * until SIGTERM. */
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static char user[256], password[256], protection[256];

/* JSON reading: just enough to find the scalar at a dotted path such as "socks.port". */
static const char *space(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }

static const char *skip(const char *p) {
    p = space(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : p;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        for (; *p; p++) {
            if (*p == '"') { p = skip(p) - 1; continue; }
            if (*p == '{' || *p == '[') depth++;
            if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
        }
        return p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']') p++;
    return p;
}

static const char *find(const char *p, const char *path) {
    size_t length = strcspn(path, ".");
    p = space(p);
    if (*p++ != '{') return NULL;
    while (*(p = space(p)) == '"') {
        const char *key = p + 1, *end = skip(p);
        int match = (size_t) (end - 1 - key) == length && strncmp(key, path, length) == 0;
        p = space(end);
        if (*p++ != ':') return NULL;
        if (match) return path[length] ? find(p, path + length + 1) : space(p);
        p = space(skip(p));
        if (*p == ',') p++;
    }
    return NULL;
}

/* Copies a string without escapes, or a number, into out; returns 0 when absent or escaped. */
static int value(const char *json, const char *path, char *out, size_t size) {
    const char *p = find(json, path);
    if (p == NULL) return 0;
    size_t length = *p == '"' ? strcspn(p + 1, "\"\\") : strspn(p, "0123456789");
    if ((*p == '"' && p[1 + length] != '"') || length == 0 || length >= size) return 0;
    memcpy(out, *p == '"' ? p + 1 : p, length);
    out[length] = 0;
    return 1;
}

static int full(int fd, unsigned char *buffer, size_t length) {
    for (size_t done = 0; done < length;) {
        ssize_t got = read(fd, buffer + done, length - done);
        if (got <= 0) return 0;
        done += got;
    }
    return 1;
}

/* Hands the socket to the app to protect: 1 byte with the descriptor, 1 byte back, value 1. */
static int protect(int fd) {
    if (!protection[0]) return 1;
    struct sockaddr_un address = {.sun_family = AF_UNIX};
    size_t name = strlen(protection + 1);
    memcpy(address.sun_path + 1, protection + 1, name);
    int channel = socket(AF_UNIX, SOCK_STREAM, 0);
    char control[CMSG_SPACE(sizeof(int))] = {0};
    unsigned char byte = 1;
    struct iovec data = {&byte, 1};
    struct msghdr message = {.msg_iov = &data, .msg_iovlen = 1, .msg_control = control, .msg_controllen = sizeof control};
    struct cmsghdr *header = CMSG_FIRSTHDR(&message);
    header->cmsg_level = SOL_SOCKET;
    header->cmsg_type = SCM_RIGHTS;
    header->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(header), &fd, sizeof(int));
    int ok = channel >= 0
            && connect(channel, (struct sockaddr *) &address, offsetof(struct sockaddr_un, sun_path) + 1 + name) == 0
            && sendmsg(channel, &message, 0) == 1 && full(channel, &byte, 1) && byte == 1;
    if (channel >= 0) close(channel);
    return ok;
}

static int reply(int client, unsigned char code) {
    unsigned char answer[10] = {5, code, 0, 1};
    return write(client, answer, sizeof answer) == sizeof answer;
}

/* One SOCKS5 client: auth, CONNECT, then relay both ways until either side closes. */
static void *serve(void *argument) {
    int client = (int) (long) argument, target = -1;
    unsigned char buffer[16384], host[256], port[2];
    size_t n;
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *found = NULL;
    if (!full(client, buffer, 2) || buffer[0] != 5 || !full(client, buffer + 2, n = buffer[1])) goto done;
    if (!memchr(buffer + 2, 2, n)) { write(client, "\5\377", 2); goto done; }
    if (write(client, "\5\2", 2) != 2 || !full(client, buffer, 2) || buffer[0] != 1 || !full(client, buffer, n = buffer[1] + 1))
        goto done;
    int matches = n - 1 == strlen(user) && memcmp(buffer, user, n - 1) == 0;
    if (!full(client, buffer, n = buffer[n - 1])) goto done;
    matches = matches && n == strlen(password) && memcmp(buffer, password, n) == 0;
    if (write(client, matches ? "\1\0" : "\1\1", 2) != 2 || !matches) goto done;
    if (!full(client, buffer, 4) || buffer[0] != 5) goto done;
    if (buffer[1] != 1) { reply(client, 7); goto done; }
    if (buffer[3] == 1 && full(client, buffer, 4)) inet_ntop(AF_INET, buffer, (char *) host, sizeof host);
    else if (buffer[3] == 4 && full(client, buffer, 16)) inet_ntop(AF_INET6, buffer, (char *) host, sizeof host);
    else if (buffer[3] == 3 && full(client, buffer, 1) && full(client, host, n = buffer[0])) host[n] = 0;
    else { reply(client, 8); goto done; }
    if (!full(client, port, 2)) goto done;
    char service[8];
    snprintf(service, sizeof service, "%d", port[0] << 8 | port[1]);
    if (getaddrinfo((char *) host, service, &hints, &found) != 0) { reply(client, 4); goto done; }
    target = socket(found->ai_family, SOCK_STREAM, 0);
    if (target < 0 || !protect(target)) { reply(client, 1); goto done; }
    if (connect(target, found->ai_addr, found->ai_addrlen) != 0) { reply(client, 5); goto done; }
    if (!reply(client, 0)) goto done;
    struct pollfd ends[2] = {{.fd = client, .events = POLLIN}, {.fd = target, .events = POLLIN}};
    while (poll(ends, 2, -1) > 0) {
        int from = ends[0].revents ? 0 : 1;
        ssize_t got = read(ends[from].fd, buffer, sizeof buffer);
        if (got <= 0 || write(ends[1 - from].fd, buffer, got) != got) break;
    }
done:
    if (found) freeaddrinfo(found);
    if (target >= 0) close(target);
    close(client);
    return NULL;
}

int main(void) {
    size_t size = 0, capacity = 65536;
    char *json = malloc(capacity), listen_on[64], port[8];
    for (ssize_t got; json && (got = read(0, json + size, capacity - size - 1)) > 0;)
        if ((size += got) == capacity - 1) json = realloc(json, capacity *= 2);
    if (!json) return 2;
    json[size] = 0;
    if (!value(json, "socks.listen", listen_on, sizeof listen_on) || !value(json, "socks.port", port, sizeof port)
            || !value(json, "socks.user", user, sizeof user) || !value(json, "socks.password", password, sizeof password)) {
        fprintf(stderr, "worker: the configuration has no socks listener\n");
        return 2;
    }
    if (find(json, "protect") && (!value(json, "protect", protection, sizeof protection) || protection[0] != '@')) {
        fprintf(stderr, "worker: bad protect socket name\n");
        return 2;
    }
    struct sockaddr_in address = {.sin_family = AF_INET, .sin_port = htons(atoi(port))};
    int server = socket(AF_INET, SOCK_STREAM, 0), yes = 1;
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &yes, sizeof yes);
    if (inet_pton(AF_INET, listen_on, &address.sin_addr) != 1
            || bind(server, (struct sockaddr *) &address, sizeof address) != 0 || listen(server, 64) != 0) {
        perror("worker: listen");
        return 1;
    }
    signal(SIGPIPE, SIG_IGN);
    for (;;) {
        int client = accept(server, NULL, NULL);
        pthread_t thread;
        if (client < 0) continue;
        if (pthread_create(&thread, NULL, serve, (void *) (long) client) == 0) pthread_detach(thread);
        else close(client);
    }
}
