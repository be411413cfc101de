/*
 * libshm.so: the native side of com.dc.ipc.IPCMemory, over System V shared memory.
 *
 * A segment is found by key (the Java name's hashCode), attached with _mat and reached through
 * the address Java keeps. Every address this process attached is kept in a table with its shmid
 * and size; read, write and _unmat act only on an address in the table and within its size, so
 * an address of -1 or one already detached is refused with -1 instead of touching memory.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ipc.h>
#include <sys/shm.h>

struct seg {
	int shmid;
	char *addr;
	size_t size;
	struct seg *next;
};

static struct seg *segs = NULL;
static pthread_mutex_t segs_lock = PTHREAD_MUTEX_INITIALIZER;

/* the entry attached at addr, or NULL; segs_lock must be held */
static struct seg *find_seg(jlong addr)
{
	struct seg *s;
	for (s = segs; s != NULL; s = s->next) {
		if ((jlong) (intptr_t) s->addr == addr)
			return s;
	}
	return NULL;
}

/* the entry attached at addr if [pos, pos+len) lies inside it; segs_lock must be held */
static struct seg *find_range(jlong addr, jint pos, jint len)
{
	struct seg *s = find_seg(addr);
	if (s == NULL || pos < 0 || len < 0 || (size_t) pos + (size_t) len > s->size)
		return NULL;
	return s;
}

/*
 * shmget(key, size, IPC_CREAT|0666). A leftover segment with the same key that is smaller than
 * size (EINVAL) is removed and created again when nobody is attached to it; otherwise -errno.
 */
JNIEXPORT jint JNICALL Java_com_dc_ipc_IPCMemory_shmget(JNIEnv *env, jobject obj, jint key, jint size)
{
	int id = shmget((key_t) key, (size_t) size, IPC_CREAT | 0666);
	if (id < 0 && errno == EINVAL) {
		struct shmid_ds ds;
		int old = shmget((key_t) key, 0, 0666);
		if (old >= 0 && shmctl(old, IPC_STAT, &ds) == 0 && ds.shm_nattch == 0
				&& (size_t) size > ds.shm_segsz) {
			shmctl(old, IPC_RMID, NULL);
			id = shmget((key_t) key, (size_t) size, IPC_CREAT | 0666);
		} else {
			errno = EINVAL;
		}
	}
	if (id < 0) {
		int err = errno;
		fprintf(stderr, "shmget key 0x%08x size %d failed: %s\n", (unsigned int) key, (int) size,
				strerror(err));
		return -err;
	}
	return id;
}

/* shmat(shmid); the address, or -1 */
JNIEXPORT jlong JNICALL Java_com_dc_ipc_IPCMemory__1mat(JNIEnv *env, jobject obj, jint shmid)
{
	struct shmid_ds ds;
	struct seg *s;
	void *addr;
	if (shmid < 0 || shmctl(shmid, IPC_STAT, &ds) < 0)
		return -1;
	s = malloc(sizeof(struct seg));
	if (s == NULL)
		return -1;
	addr = shmat(shmid, NULL, 0);
	if (addr == (void *) -1) {
		free(s);
		return -1;
	}
	s->shmid = shmid;
	s->addr = addr;
	s->size = ds.shm_segsz;
	pthread_mutex_lock(&segs_lock);
	s->next = segs;
	segs = s;
	pthread_mutex_unlock(&segs_lock);
	return (jlong) (intptr_t) addr;
}

/* shmdt of a (shmid, addr) this process attached; 0, or -1 when it is not (or no longer) attached */
JNIEXPORT jint JNICALL Java_com_dc_ipc_IPCMemory__1unmat(JNIEnv *env, jobject obj, jint shmid, jlong addr)
{
	struct seg **p;
	struct seg *s = NULL;
	pthread_mutex_lock(&segs_lock);
	for (p = &segs; *p != NULL; p = &(*p)->next) {
		if ((*p)->shmid == shmid && (jlong) (intptr_t) (*p)->addr == addr) {
			s = *p;
			*p = s->next;
			shmdt(s->addr);
			break;
		}
	}
	pthread_mutex_unlock(&segs_lock);
	if (s == NULL)
		return -1;
	free(s);
	return 0;
}

/* shmctl IPC_RMID: 0 or -errno */
JNIEXPORT jint JNICALL Java_com_dc_ipc_IPCMemory_shmdel(JNIEnv *env, jobject obj, jint shmid)
{
	if (shmid < 0)
		return -EINVAL;
	if (shmctl(shmid, IPC_RMID, NULL) < 0)
		return -errno;
	return 0;
}

/* copies the segment's [pos, pos+len) into buf[0..len); len or -1 */
JNIEXPORT jint JNICALL Java_com_dc_ipc_IPCMemory_read(JNIEnv *env, jobject obj, jlong addr, jbyteArray buf,
		jint pos, jint len)
{
	struct seg *s;
	jint result = -1;
	if (buf == NULL || len > (*env)->GetArrayLength(env, buf))
		return -1;
	pthread_mutex_lock(&segs_lock);
	s = find_range(addr, pos, len);
	if (s != NULL) {
		(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) (s->addr + pos));
		result = len;
	}
	pthread_mutex_unlock(&segs_lock);
	return result;
}

/* copies buf[0..len) into the segment at pos; len or -1 */
JNIEXPORT jint JNICALL Java_com_dc_ipc_IPCMemory_write(JNIEnv *env, jobject obj, jlong addr, jbyteArray buf,
		jint pos, jint len)
{
	struct seg *s;
	jint result = -1;
	if (buf == NULL || len > (*env)->GetArrayLength(env, buf))
		return -1;
	pthread_mutex_lock(&segs_lock);
	s = find_range(addr, pos, len);
	if (s != NULL) {
		(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) (s->addr + pos));
		result = len;
	}
	pthread_mutex_unlock(&segs_lock);
	return result;
}
