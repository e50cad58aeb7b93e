/*
 * libpatchupdate: the native methods of org.brinomex.cocoslib.patchupdate.PatchUpdateUtil, and
 * the file helpers that bsdiff.c and bspatch.c share.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#include "bsdiff40.h"

void bs_put_offset(int64_t value, unsigned char *out) {
    uint64_t magnitude = value < 0 ? (uint64_t)0 - (uint64_t)value : (uint64_t)value;
    for (int i = 0; i < 8; i++) {
        out[i] = (unsigned char)(magnitude >> (8 * i));
    }
    if (value < 0) {
        out[7] |= 0x80;
    }
}

int64_t bs_get_offset(const unsigned char *in) {
    uint64_t magnitude = in[7] & 0x7f;
    for (int i = 6; i >= 0; i--) {
        magnitude = (magnitude << 8) | in[i];
    }
    return (in[7] & 0x80) ? -(int64_t)magnitude : (int64_t)magnitude;
}

int bs_read_file(const char *path, unsigned char **data, int64_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return BS_ERR_IO;
    }
    int rc = BS_ERR_IO;
    unsigned char *buf = NULL;
    long length;
    if (fseek(f, 0, SEEK_END) == 0 && (length = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        rc = BS_ERR_MEMORY;
        buf = malloc((size_t)length + 1);
        if (buf != NULL) {
            rc = fread(buf, 1, (size_t)length, f) == (size_t)length ? BS_OK : BS_ERR_IO;
        }
    }
    fclose(f);
    if (rc != BS_OK) {
        free(buf);
        return rc;
    }
    *data = buf;
    *size = length;
    return BS_OK;
}

int bs_write_file(const char *path, const unsigned char *const *parts, const int64_t *sizes,
                  int count) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return BS_ERR_IO;
    }
    int ok = 1;
    for (int i = 0; i < count && ok; i++) {
        ok = sizes[i] == 0 || fwrite(parts[i], 1, (size_t)sizes[i], f) == (size_t)sizes[i];
    }
    ok = (fclose(f) == 0) && ok;
    if (!ok) {
        remove(path);
        return BS_ERR_IO;
    }
    return BS_OK;
}

typedef int (*bs_job)(const char *, const char *, const char *);

/* Runs a job on the three Java path strings; a null path is an I/O error. */
static jint run_job(JNIEnv *env, bs_job job, jstring old_path, jstring new_path, jstring patch_path) {
    if (old_path == NULL || new_path == NULL || patch_path == NULL) {
        return BS_ERR_IO;
    }
    const char *old_chars = (*env)->GetStringUTFChars(env, old_path, NULL);
    const char *new_chars = (*env)->GetStringUTFChars(env, new_path, NULL);
    const char *patch_chars = (*env)->GetStringUTFChars(env, patch_path, NULL);
    jint rc = BS_ERR_MEMORY;
    if (old_chars != NULL && new_chars != NULL && patch_chars != NULL) {
        rc = job(old_chars, new_chars, patch_chars);
    }
    if (old_chars != NULL) (*env)->ReleaseStringUTFChars(env, old_path, old_chars);
    if (new_chars != NULL) (*env)->ReleaseStringUTFChars(env, new_path, new_chars);
    if (patch_chars != NULL) (*env)->ReleaseStringUTFChars(env, patch_path, patch_chars);
    return rc;
}

/* PatchUpdateUtil.bspatch(oldApkPath, desApkPath, patchPath): writes desApkPath. */
JNIEXPORT jint JNICALL
Java_org_brinomex_cocoslib_patchupdate_PatchUpdateUtil_bspatch(JNIEnv *env, jclass clazz,
        jstring old_path, jstring new_path, jstring patch_path) {
    (void)clazz;
    return run_job(env, bs_patch, old_path, new_path, patch_path);
}

/* PatchUpdateUtil.bsdiff(oldApkPath, desApkPath, patchPath): writes patchPath, which turns the
 * old file into desApkPath. */
JNIEXPORT jint JNICALL
Java_org_brinomex_cocoslib_patchupdate_PatchUpdateUtil_bsdiff(JNIEnv *env, jclass clazz,
        jstring old_path, jstring new_path, jstring patch_path) {
    (void)clazz;
    return run_job(env, bs_diff, old_path, new_path, patch_path);
}
