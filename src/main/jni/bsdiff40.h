/*
 * The bsdiff 4.0 patch format, as read by bspatch.c and written by bsdiff.c:
 *   0  "BSDIFF40"
 *   8  length of the compressed control block
 *  16  length of the compressed diff block
 *  24  length of the new file
 *  32  control block, diff block, extra block: each one bzip2 stream.
 * The three lengths, and every number of the control block, are 8-byte little-endian
 * sign-magnitude integers (the top bit of the last byte is the sign).
 * The control block is a list of triples (x, y, z): add x bytes of the diff block to x bytes of
 * the old file, copy y bytes of the extra block, then move the old position by z.
 * Every function returns 0 on success.
 */
#ifndef BSDIFF40_H
#define BSDIFF40_H

#include <stdint.h>

#define BS_MAGIC "BSDIFF40"
#define BS_HEADER_SIZE 32

enum {
    BS_OK = 0,
    BS_ERR_IO = -1,      /* a file cannot be read or written */
    BS_ERR_PATCH = -2,   /* the patch is not a valid bsdiff 4.0 patch for this file */
    BS_ERR_MEMORY = -3,  /* out of memory */
    BS_ERR_SIZE = -4     /* a file is too large */
};

void bs_put_offset(int64_t value, unsigned char *out);
int64_t bs_get_offset(const unsigned char *in);

/* Reads a whole file into a new buffer (one spare byte, so that it is never malloc(0)). */
int bs_read_file(const char *path, unsigned char **data, int64_t *size);
/* Writes the parts in order into a new file at path; the file is removed when it fails. */
int bs_write_file(const char *path, const unsigned char *const *parts, const int64_t *sizes,
                  int count);

int bs_diff(const char *old_path, const char *new_path, const char *patch_path);
int bs_patch(const char *old_path, const char *new_path, const char *patch_path);

#endif
