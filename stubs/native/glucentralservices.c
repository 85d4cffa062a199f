/*
 * Stand-in for the native central-services core (libglucentralservices): the event bus behind
 * csdk.glucentralservices.eventbus.ServerEventBus. One shared bus; subscriptions are kept in a list
 * under a lock; tokens are longs (0 is null) and each subscription's token is its own; publish calls
 * the static handleEvent of every subscriber whose channels match (no channels = every channel);
 * unsubscribing a token drops the subscriptions made under it too. publishError delivers an event on
 * the channel "#error", action "error", whose data names the failed listener, the error and the event.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GLOBAL_TOKEN 1

typedef struct Sub {
	jlong token, parent;
	char *listenerId;
	char **channels; /* NULL: every channel */
	int channelCount;
	jobject data;    /* global ref to EventHandlerData */
	struct Sub *next;
} Sub;

typedef struct Bus {
	pthread_mutex_t lock;
	jlong nextToken;
	Sub *subs;
	jclass cls;
	jmethodID mid;
} Bus;

static Bus sBus = { PTHREAD_MUTEX_INITIALIZER, GLOBAL_TOKEN + 1, NULL, NULL, NULL };

static char *copyString(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void freeSub(JNIEnv *env, Sub *sub) {
	for (int i = 0; i < sub->channelCount; i++) free(sub->channels[i]);
	free(sub->channels);
	free(sub->listenerId);
	(*env)->DeleteGlobalRef(env, sub->data);
	free(sub);
}

static int matches(Sub *sub, const char *channel) {
	if (sub->channels == NULL) return 1;
	for (int i = 0; i < sub->channelCount; i++) {
		if (channel != NULL && strcmp(sub->channels[i], channel) == 0) return 1;
	}
	return 0;
}

static int isSubscribed(Bus *bus, jlong token) {
	for (Sub *s = bus->subs; s != NULL; s = s->next) {
		if (s->token == token) return 1;
	}
	return 0;
}

static void deliver(JNIEnv *env, Bus *bus, jstring channel, jstring action, jstring sender, jstring data) {
	char *channelChars = copyString(env, channel);
	/* Snapshot the matching subscribers, since handlers may subscribe, unsubscribe or publish. */
	pthread_mutex_lock(&bus->lock);
	int count = 0;
	for (Sub *s = bus->subs; s != NULL; s = s->next) count += matches(s, channelChars);
	jlong *tokens = malloc(sizeof(jlong) * (count + 1));
	jobject *datas = malloc(sizeof(jobject) * (count + 1));
	char **ids = malloc(sizeof(char *) * (count + 1));
	int n = 0;
	for (Sub *s = bus->subs; s != NULL; s = s->next) {
		if (!matches(s, channelChars)) continue;
		tokens[n] = s->token;
		datas[n] = (*env)->NewGlobalRef(env, s->data);
		ids[n] = strdup(s->listenerId != NULL ? s->listenerId : "");
		n++;
	}
	pthread_mutex_unlock(&bus->lock);
	/* The list is newest first: call in the order of subscription. */
	for (int i = n - 1; i >= 0; i--) {
		pthread_mutex_lock(&bus->lock);
		int live = isSubscribed(bus, tokens[i]);
		pthread_mutex_unlock(&bus->lock);
		if (live && bus->mid != NULL) {
			jstring id = (*env)->NewStringUTF(env, ids[i]);
			(*env)->CallStaticIntMethod(env, bus->cls, bus->mid, (jlong)(intptr_t)bus, tokens[i], id,
					channel, action, sender, data, datas[i]);
			if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
			(*env)->DeleteLocalRef(env, id);
		}
		(*env)->DeleteGlobalRef(env, datas[i]);
		free(ids[i]);
	}
	free(tokens);
	free(datas);
	free(ids);
	free(channelChars);
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_shared(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)&sBus;
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_globalToken(JNIEnv *env, jclass cls, jlong bus) {
	return GLOBAL_TOKEN;
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_getMIDHandleEvent(JNIEnv *env, jclass cls) {
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "handleEvent",
			"(JJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcsdk/glucentralservices/eventbus/EventHandlerData;)I");
	Bus *bus = &sBus;
	pthread_mutex_lock(&bus->lock);
	if (bus->cls != NULL) (*env)->DeleteGlobalRef(env, bus->cls);
	bus->cls = (*env)->NewGlobalRef(env, cls);
	bus->mid = mid;
	pthread_mutex_unlock(&bus->lock);
	return (jlong)(intptr_t)mid;
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_subscribe(JNIEnv *env, jclass cls, jlong busPtr,
		jlong parent, jlong mid, jstring eventName, jobjectArray channels, jobject eventHandlerData) {
	Bus *bus = (Bus *)(intptr_t)busPtr;
	Sub *sub = calloc(1, sizeof(Sub));
	sub->parent = parent;
	sub->listenerId = copyString(env, eventName);
	if (channels != NULL) {
		sub->channelCount = (*env)->GetArrayLength(env, channels);
		sub->channels = calloc(sub->channelCount + 1, sizeof(char *));
		for (int i = 0; i < sub->channelCount; i++) {
			jstring channel = (jstring)(*env)->GetObjectArrayElement(env, channels, i);
			sub->channels[i] = channel != NULL ? copyString(env, channel) : strdup("");
			(*env)->DeleteLocalRef(env, channel);
		}
	}
	sub->data = (*env)->NewGlobalRef(env, eventHandlerData);
	pthread_mutex_lock(&bus->lock);
	sub->token = bus->nextToken++;
	sub->next = bus->subs;
	bus->subs = sub;
	pthread_mutex_unlock(&bus->lock);
	return sub->token;
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_unsubscribe(JNIEnv *env, jclass cls, jlong busPtr, jlong token) {
	Bus *bus = (Bus *)(intptr_t)busPtr;
	if (token == 0) return;
	pthread_mutex_lock(&bus->lock);
	/* Drop the token and, transitively, every subscription made under it. */
	jlong *dropped = malloc(sizeof(jlong));
	int count = 1;
	dropped[0] = token;
	for (int i = 0; i < count; i++) {
		Sub **link = &bus->subs;
		while (*link != NULL) {
			Sub *s = *link;
			if (s->token == dropped[i] || s->parent == dropped[i]) {
				*link = s->next;
				if (s->token != dropped[i]) {
					dropped = realloc(dropped, sizeof(jlong) * (count + 1));
					dropped[count++] = s->token;
				}
				freeSub(env, s);
			} else {
				link = &s->next;
			}
		}
	}
	free(dropped);
	pthread_mutex_unlock(&bus->lock);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_publish(JNIEnv *env, jclass cls, jlong busPtr,
		jlong token, jstring channel, jstring action, jstring sender, jstring data) {
	deliver(env, (Bus *)(intptr_t)busPtr, channel, action, sender, data);
}

/* Appends "key":"escaped value" (or null) to a growing JSON buffer. */
static void appendField(JNIEnv *env, char **buf, size_t *len, const char *key, jstring value, int first) {
	char *chars = copyString(env, value);
	size_t need = *len + strlen(key) + (chars != NULL ? strlen(chars) * 6 : 0) + 16;
	*buf = realloc(*buf, need);
	char *p = *buf + *len;
	p += sprintf(p, "%s\"%s\":", first ? "" : ",", key);
	if (chars == NULL) {
		p += sprintf(p, "null");
	} else {
		*p++ = '"';
		for (const unsigned char *c = (const unsigned char *)chars; *c; c++) {
			if (*c == '"' || *c == '\\') { *p++ = '\\'; *p++ = *c; }
			else if (*c < 0x20) p += sprintf(p, "\\u%04x", *c);
			else *p++ = *c;
		}
		*p++ = '"';
		*p = 0;
	}
	*len = p - *buf;
	free(chars);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_publishError(JNIEnv *env, jclass cls, jlong busPtr,
		jlong token, jstring eventName, jstring type, jstring message, jstring channel, jstring action, jstring sender, jstring dataJSON) {
	char *json = malloc(2);
	size_t len = 1;
	strcpy(json, "{");
	appendField(env, &json, &len, "listener", eventName, 1);
	appendField(env, &json, &len, "type", type, 0);
	appendField(env, &json, &len, "message", message, 0);
	appendField(env, &json, &len, "channel", channel, 0);
	appendField(env, &json, &len, "action", action, 0);
	appendField(env, &json, &len, "sender", sender, 0);
	appendField(env, &json, &len, "data", dataJSON, 0);
	json = realloc(json, len + 2);
	strcpy(json + len, "}");
	fprintf(stderr, "glucentralservices: error %s\n", json);
	jstring errorChannel = (*env)->NewStringUTF(env, "#error");
	jstring errorAction = (*env)->NewStringUTF(env, "error");
	jstring errorData = (*env)->NewStringUTF(env, json);
	deliver(env, (Bus *)(intptr_t)busPtr, errorChannel, errorAction, eventName, errorData);
	free(json);
}
