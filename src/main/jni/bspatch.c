/*
 * Applies a bsdiff 4.0 patch (see bsdiff40.h) to an old file and writes the new file.
 */
#include <bzlib.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#include "bsdiff40.h"

/* One bzip2 stream of the patch, read in pieces. */
typedef struct {
    bz_stream stream;
    int open;
    int ended;
} block_reader;

static int block_open(block_reader *r, const unsigned char *data, int64_t length) {
    memset(r, 0, sizeof(*r));
    if (length > UINT_MAX || BZ2_bzDecompressInit(&r->stream, 0, 0) != BZ_OK) {
        return BS_ERR_PATCH;
    }
    r->open = 1;
    r->stream.next_in = (char *)data;
    r->stream.avail_in = (unsigned int)length;
    return BS_OK;
}

static void block_close(block_reader *r) {
    if (r->open) {
        BZ2_bzDecompressEnd(&r->stream);
        r->open = 0;
    }
}

/* Fills out with exactly length bytes; a stream that ends or breaks first is a bad patch. */
static int block_read(block_reader *r, unsigned char *out, int64_t length) {
    while (length > 0) {
        unsigned int piece = length > (1 << 30) ? (1u << 30) : (unsigned int)length;
        r->stream.next_out = (char *)out;
        r->stream.avail_out = piece;
        while (r->stream.avail_out > 0) {
            if (r->ended) {
                return BS_ERR_PATCH;
            }
            unsigned int in_before = r->stream.avail_in, out_before = r->stream.avail_out;
            int rc = BZ2_bzDecompress(&r->stream);
            if (rc == BZ_STREAM_END) {
                r->ended = 1;
            } else if (rc != BZ_OK) {
                return BS_ERR_PATCH;
            } else if (in_before == r->stream.avail_in && out_before == r->stream.avail_out) {
                return BS_ERR_PATCH; /* truncated: no input left and more output wanted */
            }
        }
        out += piece;
        length -= piece;
    }
    return BS_OK;
}

/* Rebuilds the new file from the old one and the patch, all in memory. */
static int apply(const unsigned char *old, int64_t old_size, const unsigned char *patch,
                 int64_t patch_size, unsigned char *out, int64_t out_size) {
    int64_t ctrl_length = bs_get_offset(patch + 8);
    int64_t diff_length = bs_get_offset(patch + 16);
    block_reader ctrl, diff, extra;
    const unsigned char *at = patch + BS_HEADER_SIZE;
    int rc = block_open(&ctrl, at, ctrl_length);
    int rc2 = block_open(&diff, at + ctrl_length, diff_length);
    int rc3 = block_open(&extra, at + ctrl_length + diff_length,
                         patch_size - BS_HEADER_SIZE - ctrl_length - diff_length);
    if (rc == BS_OK) rc = rc2;
    if (rc == BS_OK) rc = rc3;

    int64_t new_pos = 0, old_pos = 0;
    while (rc == BS_OK && new_pos < out_size) {
        unsigned char triple[24];
        rc = block_read(&ctrl, triple, sizeof(triple));
        if (rc != BS_OK) {
            break;
        }
        int64_t add = bs_get_offset(triple);
        int64_t copy = bs_get_offset(triple + 8);
        int64_t seek = bs_get_offset(triple + 16);
        if (add < 0 || copy < 0 || add > out_size - new_pos || copy > out_size - new_pos - add) {
            rc = BS_ERR_PATCH;
            break;
        }
        rc = block_read(&diff, out + new_pos, add);
        if (rc != BS_OK) {
            break;
        }
        /* Diff bytes are added to the old bytes; where the old position is outside the old file
         * the diff byte is the new byte itself. */
        for (int64_t i = 0; i < add; i++) {
            int64_t o = old_pos + i;
            if (o >= 0 && o < old_size) {
                out[new_pos + i] = (unsigned char)(out[new_pos + i] + old[o]);
            }
        }
        new_pos += add;
        old_pos += add;
        rc = block_read(&extra, out + new_pos, copy);
        new_pos += copy;
        old_pos += seek;
    }
    block_close(&ctrl);
    block_close(&diff);
    block_close(&extra);
    return rc;
}

int bs_patch(const char *old_path, const char *new_path, const char *patch_path) {
    unsigned char *patch = NULL, *old = NULL, *out = NULL;
    int64_t patch_size = 0, old_size = 0;
    int rc = bs_read_file(patch_path, &patch, &patch_size);
    if (rc != BS_OK) {
        return rc;
    }
    int64_t ctrl_length = -1, diff_length = -1, out_size = -1;
    if (patch_size >= BS_HEADER_SIZE && memcmp(patch, BS_MAGIC, 8) == 0) {
        ctrl_length = bs_get_offset(patch + 8);
        diff_length = bs_get_offset(patch + 16);
        out_size = bs_get_offset(patch + 24);
    }
    if (ctrl_length < 0 || diff_length < 0 || out_size < 0
            || ctrl_length > patch_size - BS_HEADER_SIZE
            || diff_length > patch_size - BS_HEADER_SIZE - ctrl_length) {
        rc = BS_ERR_PATCH;
    } else if ((uint64_t)out_size >= (uint64_t)SIZE_MAX) {
        rc = BS_ERR_SIZE;
    } else {
        rc = bs_read_file(old_path, &old, &old_size);
    }
    if (rc == BS_OK) {
        out = malloc((size_t)out_size + 1);
        rc = out != NULL ? apply(old, old_size, patch, patch_size, out, out_size) : BS_ERR_MEMORY;
    }
    if (rc == BS_OK) {
        const unsigned char *parts[1] = {out};
        rc = bs_write_file(new_path, parts, &out_size, 1);
    }
    free(out);
    free(old);
    free(patch);
    return rc;
}
