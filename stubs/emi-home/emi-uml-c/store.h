/*
 * Stand-in for the EMI interpreter's configuration: the C struct Store of the example
 * model PingPong (stubs/models/PingPong.emi). Every number in it follows the one rule of
 * the README: an element's id is its position, from 0, among the elements of its kind in
 * the model file (uml/PingPong.uml).
 */
#ifndef STORE_H
#define STORE_H

#include <stdint.h>

#define EVENT_POOL_SIZE 2

typedef struct EventOccurrence {
	int32_t signalEventId;
	int32_t portId;
} EventOccurrence;

typedef struct EventPool {
	int32_t nbEvents;
	EventOccurrence eventOccurred[EVENT_POOL_SIZE];
} EventPool;

typedef struct Ping_params {
	int32_t value;
} Ping_params;

typedef struct EventParams {
	union {
		Ping_params Ping_params;
	};
} EventParams;

typedef struct Ponger_ep_params {
	EventParams eventOccurred[EVENT_POOL_SIZE];
} Ponger_ep_params;

typedef struct Pinger_od {
	int32_t count;
} Pinger_od;

typedef struct Ponger_od {
	int32_t total;
	uint8_t received;
} Ponger_od;

typedef struct Pinger_store {
	int32_t cs;
	EventPool ep;
	Pinger_od od;
} Pinger_store;

typedef struct Ponger_store {
	int32_t cs;
	EventPool ep;
	Ponger_ep_params ep_params;
	Ponger_od od;
} Ponger_store;

typedef struct Store {
	Pinger_store pinger;
	Ponger_store ponger;
} Store;

/* active objects: the parts of the class PingPong */
#define AO_PINGER 0
#define AO_PONGER 1

/* vertices of each state machine's region, the initial pseudostate first */
#define PINGER_START 1
#define PINGER_SENT 2
#define PINGER_DONE 3
#define PONGER_WAITING 1
#define PONGER_GOT 2

/* transitions of each region */
#define PINGER_SEND 1
#define PINGER_BACK 2
#define PINGER_STOP 3
#define PONGER_RECEIVE 1
#define PONGER_RESET 2

/* signal events and ports of the model */
#define PING_EVENT 0
#define PORT_IN 1

/* an atom, compiled from atoms/gen/atom_<ID>.c, exports this function */
typedef int32_t (*atom_function)(const Store *store);
#define ATOM_FUNCTION "atom_evaluate"

#endif
