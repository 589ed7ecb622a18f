/*
 * Stand-in for the EMI interpreter: it interprets the example model PingPong
 * (stubs/models/PingPong.emi) and serves the requests of emi.analysis.protocol.EMIProtocol
 * on a TCP port, to one client at a time. The configuration it sends is the bytes of its
 * struct Store (store.h); fireable transitions and the effect of firing are computed from
 * the configuration in hand.
 *
 * Usage: interpreter [PORT [MODEL_DIR [TARGET]]]   (default: 12345, no atoms, host)
 * MODEL_DIR is where atoms compiled for the host are found (atoms/build/host/atom_<ID>.so);
 * for another target the compiled atom is received with the request.
 *
 * The PingPong model: pinger, in Start, may send Ping(count) to ponger while count < 2
 * (send: Start -> Sent, count++), go back (back: Sent -> Start) or stop (stop: Start -> Done).
 * ponger, in Waiting, receives a Ping from its event pool (receive: Waiting -> Got,
 * total += value, received++) and resets (reset: Got -> Waiting).
 */
#include <arpa/inet.h>
#include <dlfcn.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "store.h"

#define REQ_RESET 1
#define REQ_RESET_DIFF 2
#define REQ_ASK_DIFF_AVAILABLE 3
#define REQ_GET_CONFIGURATION 4
#define REQ_GET_CONFIGURATION_DIFF 5
#define REQ_SET_CONFIGURATION 6
#define REQ_SET_CONFIGURATION_DIFF 7
#define REQ_GET_FIREABLE_TRANSITIONS 8
#define REQ_FIRE_TRANSITION 9
#define REQ_SET_C_GET_FT 10
#define REQ_SET_C_GET_FT_DIFF 11
#define REQ_SET_C_FIRE_T_GET_C 12
#define REQ_SET_C_FIRE_T_GET_C_DIFF 13
#define REQ_LOAD_ATOM 14
#define REQ_EVALUATE_ATOMS 15

#define RSP_ERROR 1
#define RSP_DIFF_AVAILABLE 2
#define RSP_CONFIGURATION 3
#define RSP_CONFIGURATION_DIFF 4
#define RSP_FIREABLE_TRANSITIONS 5
#define RSP_ATOMS_EVALUATION 6

#define ATOM_BANKS 4
#define ATOM_ID_SIZE 16
#define MAX_FIREABLES 8
/* a fireable transition's id is its kind, its content the ids of the transitions it takes */
#define EXPLICIT_TRANSITION_ID 0

typedef struct Fireable {
	int32_t ao;
	int32_t cs;
	int32_t tr;
} Fireable;

static Store current;
static Store reference;
static int diffMode;
static const char *modelDir;
static const char *target = "host";
static void *bankHandles[ATOM_BANKS];
static atom_function bankFunctions[ATOM_BANKS];

/* ---- the model ---- */

static void emptyPool(EventPool *ep)
{
	int i;
	ep->nbEvents = 0;
	for (i = 0; i < EVENT_POOL_SIZE; i++) {
		ep->eventOccurred[i].signalEventId = -1;
		ep->eventOccurred[i].portId = -1;
	}
}

static void reset(Store *s)
{
	memset(s, 0, sizeof(Store));
	s->pinger.cs = PINGER_START;
	emptyPool(&s->pinger.ep);
	s->ponger.cs = PONGER_WAITING;
	emptyPool(&s->ponger.ep);
}

static int fireables(const Store *s, Fireable *list)
{
	int n = 0;
	if (s->pinger.cs == PINGER_START && s->pinger.od.count < 2 && s->ponger.ep.nbEvents < EVENT_POOL_SIZE) {
		list[n++] = (Fireable) { AO_PINGER, s->pinger.cs, PINGER_SEND };
	}
	if (s->pinger.cs == PINGER_SENT) {
		list[n++] = (Fireable) { AO_PINGER, s->pinger.cs, PINGER_BACK };
	}
	if (s->pinger.cs == PINGER_START) {
		list[n++] = (Fireable) { AO_PINGER, s->pinger.cs, PINGER_STOP };
	}
	if (s->ponger.cs == PONGER_WAITING && s->ponger.ep.nbEvents > 0
			&& s->ponger.ep.eventOccurred[0].signalEventId == PING_EVENT) {
		list[n++] = (Fireable) { AO_PONGER, s->ponger.cs, PONGER_RECEIVE };
	}
	if (s->ponger.cs == PONGER_GOT) {
		list[n++] = (Fireable) { AO_PONGER, s->ponger.cs, PONGER_RESET };
	}
	return n;
}

static void fireOne(Store *s, int32_t ao, int32_t tr)
{
	Ponger_store *p = &s->ponger;
	int i;
	if (ao == AO_PINGER) {
		switch (tr) {
		case PINGER_SEND:
			i = p->ep.nbEvents++;
			p->ep.eventOccurred[i].signalEventId = PING_EVENT;
			p->ep.eventOccurred[i].portId = PORT_IN;
			p->ep_params.eventOccurred[i].Ping_params.value = s->pinger.od.count;
			s->pinger.od.count++;
			s->pinger.cs = PINGER_SENT;
			break;
		case PINGER_BACK:
			s->pinger.cs = PINGER_START;
			break;
		case PINGER_STOP:
			s->pinger.cs = PINGER_DONE;
			break;
		}
	} else {
		switch (tr) {
		case PONGER_RECEIVE:
			p->od.total += p->ep_params.eventOccurred[0].Ping_params.value;
			p->od.received++;
			for (i = 1; i < p->ep.nbEvents; i++) {
				p->ep.eventOccurred[i - 1] = p->ep.eventOccurred[i];
				p->ep_params.eventOccurred[i - 1] = p->ep_params.eventOccurred[i];
			}
			p->ep.nbEvents--;
			p->ep.eventOccurred[p->ep.nbEvents].signalEventId = -1;
			p->ep.eventOccurred[p->ep.nbEvents].portId = -1;
			memset(&p->ep_params.eventOccurred[p->ep.nbEvents], 0, sizeof(EventParams));
			p->cs = PONGER_GOT;
			break;
		case PONGER_RESET:
			p->cs = PONGER_WAITING;
			break;
		}
	}
}

/* ---- the protocol: integers are big endian ---- */

static int32_t getInt(const unsigned char *b)
{
	return (int32_t) ntohl(*(const uint32_t *) b);
}

static unsigned char *putInt(unsigned char *b, int32_t v)
{
	uint32_t n = htonl((uint32_t) v);
	memcpy(b, &n, 4);
	return b + 4;
}

static int readAll(int fd, void *buf, size_t size)
{
	size_t done = 0;
	while (done < size) {
		ssize_t n = read(fd, (char *) buf + done, size - done);
		if (n <= 0) {
			return -1;
		}
		done += n;
	}
	return 0;
}

static int writeAll(int fd, const void *buf, size_t size)
{
	size_t done = 0;
	while (done < size) {
		ssize_t n = write(fd, (const char *) buf + done, size - done);
		if (n <= 0) {
			return -1;
		}
		done += n;
	}
	return 0;
}

static int answer(int fd, unsigned char kind, const void *data, int32_t size)
{
	unsigned char header[5];
	header[0] = kind;
	putInt(header + 1, size);
	if (writeAll(fd, header, 5) < 0) {
		return -1;
	}
	return size > 0 ? writeAll(fd, data, size) : 0;
}

static int answerConfiguration(int fd)
{
	return answer(fd, RSP_CONFIGURATION, &current, sizeof(Store));
}

/* the bytes of current that differ from reference, as (index, byte) pairs; reference becomes current */
static int answerConfigurationDiff(int fd)
{
	unsigned char data[sizeof(Store) * 5];
	unsigned char *p = data;
	const unsigned char *c = (const unsigned char *) &current;
	const unsigned char *r = (const unsigned char *) &reference;
	size_t i;
	for (i = 0; i < sizeof(Store); i++) {
		if (c[i] != r[i]) {
			p = putInt(p, (int32_t) i);
			*p++ = c[i];
		}
	}
	reference = current;
	return answer(fd, RSP_CONFIGURATION_DIFF, data, (int32_t) (p - data));
}

/* current becomes reference with the (index, byte) pairs applied */
static int applyDiff(const unsigned char *data, int32_t size)
{
	int32_t i;
	Store s = reference;
	if (size % 5 != 0) {
		return -1;
	}
	for (i = 0; i < size; i += 5) {
		int32_t index = getInt(data + i);
		if (index < 0 || index >= (int32_t) sizeof(Store)) {
			return -1;
		}
		((unsigned char *) &s)[index] = data[i + 4];
	}
	current = s;
	reference = s;
	return 0;
}

static int setConfiguration(const unsigned char *data, int32_t size)
{
	if (size != (int32_t) sizeof(Store)) {
		return -1;
	}
	memcpy(&current, data, sizeof(Store));
	return 0;
}

static int answerFireables(int fd)
{
	Fireable list[MAX_FIREABLES];
	unsigned char data[4 + MAX_FIREABLES * 24];
	unsigned char *p = data;
	int i, n = fireables(&current, list);
	p = putInt(p, n);
	for (i = 0; i < n; i++) {
		p = putInt(p, 1);
		p = putInt(p, list[i].ao);
		p = putInt(p, list[i].cs);
		p = putInt(p, EXPLICIT_TRANSITION_ID);
		p = putInt(p, 1);
		p = putInt(p, list[i].tr);
	}
	return answer(fd, RSP_FIREABLE_TRANSITIONS, data, (int32_t) (p - data));
}

/* fires a composite transition (EMIProtocolFireableTransitionComposite) if each part is fireable */
static int fire(const unsigned char *data, int32_t size)
{
	Fireable list[MAX_FIREABLES];
	Store next = current;
	int32_t nb, i, j, offset = 4;
	if (size < 4) {
		return -1;
	}
	nb = getInt(data);
	for (i = 0; i < nb; i++) {
		int32_t ao, cs, kind, length, tr;
		int n, found = 0;
		if (offset + 20 > size) {
			return -1;
		}
		ao = getInt(data + offset);
		cs = getInt(data + offset + 4);
		kind = getInt(data + offset + 8);
		length = getInt(data + offset + 12);
		tr = getInt(data + offset + 16);
		offset += 16 + 4 * length;
		if (kind != EXPLICIT_TRANSITION_ID || length != 1 || offset > size) {
			return -1;
		}
		n = fireables(&next, list);
		for (j = 0; j < n; j++) {
			found |= list[j].ao == ao && list[j].cs == cs && list[j].tr == tr;
		}
		if (!found) {
			return -1;
		}
		fireOne(&next, ao, tr);
	}
	current = next;
	return 0;
}

/* ---- atoms ---- */

static int loadAtom(const unsigned char *data, int32_t size)
{
	char path[4096];
	int32_t bank;
	void *handle;
	if (size < 4) {
		return -1;
	}
	bank = getInt(data);
	if (bank < 0 || bank >= ATOM_BANKS) {
		return -1;
	}
	if (strcmp(target, "host") == 0) {
		char id[2 * ATOM_ID_SIZE + 1];
		int i;
		if (size != 4 + ATOM_ID_SIZE || modelDir == NULL) {
			return -1;
		}
		for (i = 0; i < ATOM_ID_SIZE; i++) {
			sprintf(id + 2 * i, "%02X", data[4 + i]);
		}
		snprintf(path, sizeof(path), "%s/atoms/build/host/atom_%s.so", modelDir, id);
	} else {
		int fd;
		strcpy(path, "/tmp/emi-atom-XXXXXX");
		fd = mkstemp(path);
		if (fd < 0 || writeAll(fd, data + 4, size - 4) < 0) {
			return -1;
		}
		close(fd);
	}
	handle = dlopen(path, RTLD_NOW | RTLD_LOCAL);
	if (strcmp(target, "host") != 0) {
		unlink(path);
	}
	if (handle == NULL) {
		fprintf(stderr, "interpreter: %s\n", dlerror());
		return -1;
	}
	if (bankHandles[bank] != NULL) {
		dlclose(bankHandles[bank]);
	}
	bankHandles[bank] = handle;
	bankFunctions[bank] = (atom_function) dlsym(handle, ATOM_FUNCTION);
	return bankFunctions[bank] != NULL ? 0 : -1;
}

static int answerAtoms(int fd, const unsigned char *data, int32_t size)
{
	unsigned char results[ATOM_BANKS * 64];
	int32_t i, n = size / 4;
	if (size % 4 != 0 || n > (int32_t) sizeof(results)) {
		return answer(fd, RSP_ERROR, NULL, 0);
	}
	for (i = 0; i < n; i++) {
		int32_t bank = getInt(data + 4 * i);
		if (bank < 0 || bank >= ATOM_BANKS || bankFunctions[bank] == NULL) {
			return answer(fd, RSP_ERROR, NULL, 0);
		}
		results[i] = bankFunctions[bank](&current) != 0;
	}
	return answer(fd, RSP_ATOMS_EVALUATION, results, n);
}

/* ---- serving one client ---- */

static int serve(int fd)
{
	unsigned char header[5];
	unsigned char *data;
	int32_t size;
	int rc = 0;
	if (readAll(fd, header, 5) < 0) {
		return -1;
	}
	size = getInt(header + 1);
	if (size < 0 || size > 1 << 24) {
		return -1;
	}
	data = malloc(size > 0 ? size : 1);
	if (data == NULL || readAll(fd, data, size) < 0) {
		free(data);
		return -1;
	}
	switch (header[0]) {
	case REQ_RESET:
		reset(&current);
		rc = answerConfiguration(fd);
		break;
	case REQ_RESET_DIFF:
		reset(&current);
		rc = diffMode ? answerConfigurationDiff(fd) : answer(fd, RSP_ERROR, NULL, 0);
		break;
	case REQ_ASK_DIFF_AVAILABLE:
		diffMode = 1;
		reference = current;
		rc = answer(fd, RSP_DIFF_AVAILABLE, &current, sizeof(Store));
		break;
	case REQ_GET_CONFIGURATION:
		rc = answerConfiguration(fd);
		break;
	case REQ_GET_CONFIGURATION_DIFF:
		rc = diffMode ? answerConfigurationDiff(fd) : answer(fd, RSP_ERROR, NULL, 0);
		break;
	case REQ_SET_CONFIGURATION:
		setConfiguration(data, size);
		break;
	case REQ_SET_CONFIGURATION_DIFF:
		applyDiff(data, size);
		break;
	case REQ_GET_FIREABLE_TRANSITIONS:
		rc = answerFireables(fd);
		break;
	case REQ_FIRE_TRANSITION:
		fire(data, size);
		break;
	case REQ_SET_C_GET_FT:
		rc = setConfiguration(data, size) == 0 ? answerFireables(fd) : answer(fd, RSP_ERROR, NULL, 0);
		break;
	case REQ_SET_C_GET_FT_DIFF:
		rc = applyDiff(data, size) == 0 ? answerFireables(fd) : answer(fd, RSP_ERROR, NULL, 0);
		break;
	case REQ_SET_C_FIRE_T_GET_C:
	case REQ_SET_C_FIRE_T_GET_C_DIFF: {
		int32_t length = size >= 4 ? getInt(data) : -1;
		int isDiff = header[0] == REQ_SET_C_FIRE_T_GET_C_DIFF;
		if (length < 0 || length > size - 4
				|| (isDiff ? applyDiff(data + 4, length) : setConfiguration(data + 4, length)) != 0
				|| fire(data + 4 + length, size - 4 - length) != 0) {
			rc = answer(fd, RSP_ERROR, NULL, 0);
		} else {
			rc = isDiff ? answerConfigurationDiff(fd) : answerConfiguration(fd);
		}
		break;
	}
	case REQ_LOAD_ATOM:
		if (loadAtom(data, size) != 0) {
			fprintf(stderr, "interpreter: cannot load the atom\n");
		}
		break;
	case REQ_EVALUATE_ATOMS:
		rc = answerAtoms(fd, data, size);
		break;
	default:
		rc = answer(fd, RSP_ERROR, NULL, 0);
		break;
	}
	free(data);
	return rc;
}

int main(int argc, char **argv)
{
	int port = argc > 1 ? atoi(argv[1]) : 12345;
	int one = 1, server;
	struct sockaddr_in address;
	modelDir = argc > 2 ? argv[2] : NULL;
	target = argc > 3 ? argv[3] : "host";
	server = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	memset(&address, 0, sizeof(address));
	address.sin_family = AF_INET;
	address.sin_addr.s_addr = htonl(INADDR_ANY);
	address.sin_port = htons(port);
	if (bind(server, (struct sockaddr *) &address, sizeof(address)) < 0 || listen(server, 1) < 0) {
		perror("interpreter");
		return 1;
	}
	printf("interpreter: PingPong on port %d (target %s)\n", port, target);
	fflush(stdout);
	reset(&current);
	for (;;) {
		int client = accept(server, NULL, NULL);
		if (client < 0) {
			continue;
		}
		setsockopt(client, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
		diffMode = 0;
		while (serve(client) == 0) {
		}
		close(client);
	}
	return 0;
}
