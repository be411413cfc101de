/*
 * libsignal.so: the native side of com.dc.ipc.PSignal, one System V semaphore per set.
 *
 * The set is found by key (the Java name's hashCode) and used as a binary semaphore. Every
 * function returns 0 (segmget: the semid) or -errno, so a failure is always < 0. p and v use
 * SEM_UNDO, so the kernel gives back a hold when its process dies, and p returns < 0 once the
 * set has been deleted.
 */
#include <jni.h>
#include <errno.h>
#include <sys/ipc.h>
#include <sys/sem.h>
#include <sys/types.h>

union semun {
	int val;
	struct semid_ds *buf;
	unsigned short *array;
};

static jint set_value(jint semid, int value)
{
	union semun arg;
	if (semid < 0)
		return -EINVAL;
	arg.val = value;
	if (semctl(semid, 0, SETVAL, arg) < 0)
		return -errno;
	return 0;
}

/* adds op to the semaphore, waiting as long as it would go below 0 */
static jint sem_op(jint semid, short op)
{
	struct sembuf sb;
	if (semid < 0)
		return -EINVAL;
	sb.sem_num = 0;
	sb.sem_op = op;
	sb.sem_flg = SEM_UNDO;
	while (semop(semid, &sb, 1) < 0) {
		if (errno != EINTR)
			return -errno;
	}
	return 0;
}

/* semget(key, 1, IPC_CREAT|0666): the semid, or -errno */
JNIEXPORT jint JNICALL Java_com_dc_ipc_PSignal_segmget(JNIEnv *env, jobject obj, jint key)
{
	int id = semget((key_t) key, 1, IPC_CREAT | 0666);
	if (id < 0)
		return -errno;
	return id;
}

/* sets the semaphore to 1, free */
JNIEXPORT jint JNICALL Java_com_dc_ipc_PSignal_init_1sem(JNIEnv *env, jobject obj, jint semid)
{
	return set_value(semid, 1);
}

/* takes the semaphore; EIDRM or EINVAL once the set is deleted */
JNIEXPORT jint JNICALL Java_com_dc_ipc_PSignal_p(JNIEnv *env, jobject obj, jint semid)
{
	return sem_op(semid, -1);
}

/* gives the semaphore back */
JNIEXPORT jint JNICALL Java_com_dc_ipc_PSignal_v(JNIEnv *env, jobject obj, jint semid)
{
	return sem_op(semid, 1);
}

/* removes the set; processes waiting in p then return < 0 */
JNIEXPORT jint JNICALL Java_com_dc_ipc_PSignal_delete(JNIEnv *env, jobject obj, jint semid)
{
	if (semid < 0)
		return -EINVAL;
	if (semctl(semid, 0, IPC_RMID) < 0)
		return -errno;
	return 0;
}

/* sets the semaphore back to 1, free */
JNIEXPORT jint JNICALL Java_com_dc_ipc_PSignal_reset(JNIEnv *env, jobject obj, jint semid)
{
	return set_value(semid, 1);
}
