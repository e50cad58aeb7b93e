/*
 * Writes a bsdiff 4.0 patch (see bsdiff40.h) that turns an old file into a new file.
 *
 * The old file's suffixes are sorted (prefix doubling with counting sorts), so that the longest
 * exact match of any place of the new file can be found by binary search. The new file is walked
 * with a current alignment (old position = new position + shift). Where an exact match is clearly
 * better than what the current alignment gives there, a block is closed: the part of the new file
 * since the last block start is covered by diff bytes under the old alignment as far as they help,
 * by diff bytes under the new alignment reaching back from the match, and by extra bytes between.
 */
#include <bzlib.h>
#include <stdlib.h>
#include <string.h>

#include "bsdiff40.h"

/* A match shorter than this is not followed; a better one must win by more than MARGIN bytes. */
#define MIN_SKIP 16
#define MARGIN 8

/* Suffix array of data[0..n): sa[k] is the start of the k-th smallest suffix. */
static int32_t *suffix_array(const unsigned char *data, int32_t n) {
    size_t buckets = (size_t)(n > 256 ? n : 256) + 1;
    int32_t *sa = malloc(sizeof(int32_t) * ((size_t)n + 1));
    int32_t *rank = malloc(sizeof(int32_t) * ((size_t)n + 1));
    int32_t *tmp = malloc(sizeof(int32_t) * ((size_t)n + 1));
    int32_t *count = calloc(buckets, sizeof(int32_t));
    if (sa == NULL || rank == NULL || tmp == NULL || count == NULL) {
        free(sa);
        sa = NULL;
        goto done;
    }
    /* Sort by the first byte. */
    for (int32_t i = 0; i < n; i++) count[data[i] + 1]++;
    for (size_t b = 1; b < 257; b++) count[b] += count[b - 1];
    for (int32_t i = 0; i < n; i++) sa[count[data[i]]++] = i;
    for (int32_t i = 0; i < n; i++) rank[i] = data[i];

    for (int32_t k = 1; n > 1; k <<= 1) {
        /* Order by the second key (rank at i + k; none sorts first), then stably by the first. */
        int32_t filled = 0;
        for (int32_t i = n - k > 0 ? n - k : 0; i < n; i++) tmp[filled++] = i;
        for (int32_t j = 0; j < n; j++) {
            if (sa[j] >= k) tmp[filled++] = sa[j] - k;
        }
        memset(count, 0, buckets * sizeof(int32_t));
        for (int32_t i = 0; i < n; i++) count[rank[i] + 1]++;
        for (size_t b = 1; b < buckets; b++) count[b] += count[b - 1];
        for (int32_t j = 0; j < n; j++) sa[count[rank[tmp[j]]]++] = tmp[j];

        /* New ranks: equal only when both halves are equal. */
        int32_t classes = 1;
        tmp[sa[0]] = 0;
        for (int32_t j = 1; j < n; j++) {
            int32_t a = sa[j - 1], b = sa[j];
            int32_t a2 = a + k < n ? rank[a + k] : -1, b2 = b + k < n ? rank[b + k] : -1;
            if (rank[a] != rank[b] || a2 != b2) classes++;
            tmp[b] = classes - 1;
        }
        int32_t *swap = rank;
        rank = tmp;
        tmp = swap;
        if (classes == n || k > n / 2) break;
    }
done:
    free(rank);
    free(tmp);
    free(count);
    return sa;
}

static int64_t common_prefix(const unsigned char *a, int64_t a_len, const unsigned char *b,
                             int64_t b_len) {
    int64_t limit = a_len < b_len ? a_len : b_len, i = 0;
    while (i < limit && a[i] == b[i]) i++;
    return i;
}

/* Longest prefix of target found anywhere in old; its old position goes to *pos. */
static int64_t longest_match(const unsigned char *old, int64_t old_size, const int32_t *sa,
                             const unsigned char *target, int64_t target_len, int64_t *pos) {
    *pos = 0;
    if (old_size == 0 || target_len == 0) {
        return 0;
    }
    int64_t lo = 0, hi = old_size - 1;
    while (hi - lo > 1) {
        int64_t mid = lo + (hi - lo) / 2;
        const unsigned char *s = old + sa[mid];
        int64_t s_len = old_size - sa[mid];
        int64_t same = common_prefix(s, s_len, target, target_len);
        if (same == target_len) {
            *pos = sa[mid];
            return same;
        }
        if (same == s_len || s[same] < target[same]) lo = mid; else hi = mid;
    }
    int64_t at_lo = common_prefix(old + sa[lo], old_size - sa[lo], target, target_len);
    int64_t at_hi = common_prefix(old + sa[hi], old_size - sa[hi], target, target_len);
    *pos = at_lo >= at_hi ? sa[lo] : sa[hi];
    return at_lo >= at_hi ? at_lo : at_hi;
}

/* Whether new[i] equals old[i + shift], an old position outside the file being no match. */
static int same_at(const unsigned char *old, int64_t old_size, const unsigned char *new_data,
                   int64_t i, int64_t shift) {
    int64_t o = i + shift;
    return o >= 0 && o < old_size && old[o] == new_data[i];
}

typedef struct {
    const unsigned char *old, *new_data;
    int64_t old_size;
    unsigned char *ctrl, *diff, *extra;
    int64_t ctrl_len, ctrl_cap, diff_len, extra_len;
} patch_parts;

/*
 * Closes the block that starts at new position start with alignment shift, before a match at new
 * position end with alignment next_shift (end is the new file's size for the last block). Returns
 * where the next block starts.
 */
static int64_t close_block(patch_parts *p, int64_t start, int64_t shift, int64_t end,
                           int64_t next_shift, int last) {
    const unsigned char *old = p->old, *nd = p->new_data;
    int64_t span = end - start;
    /* Forward: the length whose score (2 * matches - length) is best. */
    int64_t fwd = 0, score = 0, best = 0;
    for (int64_t i = 1; i <= span; i++) {
        score += same_at(old, p->old_size, nd, start + i - 1, shift) ? 1 : -1;
        if (score > best) {
            best = score;
            fwd = i;
        }
    }
    /* Backward from the match, under the next alignment. */
    int64_t back = 0;
    if (!last) {
        score = 0;
        best = 0;
        for (int64_t i = 1; i <= span && end - i + next_shift >= 0; i++) {
            score += same_at(old, p->old_size, nd, end - i, next_shift) ? 1 : -1;
            if (score > best) {
                best = score;
                back = i;
            }
        }
    }
    if (fwd + back > span) {
        /* They overlap: split where the old alignment keeps the most matches before the split
         * and the next one after it. */
        int64_t from = end - back, to = start + fwd, split = from;
        score = 0;
        best = 0;
        for (int64_t s = from; s < to; s++) {
            score += same_at(old, p->old_size, nd, s, shift) - same_at(old, p->old_size, nd, s, next_shift);
            if (score > best) {
                best = score;
                split = s + 1;
            }
        }
        fwd = split - start;
        back = end - split;
    }
    int64_t extra = span - fwd - back;
    int64_t next_start = end - back;

    if (p->ctrl_len + 24 > p->ctrl_cap) {
        int64_t cap = p->ctrl_cap * 2 + 24 * 64;
        unsigned char *grown = realloc(p->ctrl, (size_t)cap);
        if (grown == NULL) {
            return -1;
        }
        p->ctrl = grown;
        p->ctrl_cap = cap;
    }
    bs_put_offset(fwd, p->ctrl + p->ctrl_len);
    bs_put_offset(extra, p->ctrl + p->ctrl_len + 8);
    bs_put_offset(last ? 0 : (next_start + next_shift) - (start + fwd + shift), p->ctrl + p->ctrl_len + 16);
    p->ctrl_len += 24;
    for (int64_t i = 0; i < fwd; i++) {
        int64_t o = start + i + shift;
        unsigned char base = (o >= 0 && o < p->old_size) ? old[o] : 0;
        p->diff[p->diff_len++] = (unsigned char)(nd[start + i] - base);
    }
    memcpy(p->extra + p->extra_len, nd + start + fwd, (size_t)extra);
    p->extra_len += extra;
    return next_start;
}

/* Compresses data into a new buffer. */
static int compress_block(const unsigned char *data, int64_t length, unsigned char **out,
                          int64_t *out_length) {
    unsigned int cap = (unsigned int)(length + length / 100 + 600);
    *out = malloc(cap);
    if (*out == NULL) {
        return BS_ERR_MEMORY;
    }
    if (BZ2_bzBuffToBuffCompress((char *)*out, &cap, (char *)data, (unsigned int)length, 9, 0, 0) != BZ_OK) {
        return BS_ERR_MEMORY;
    }
    *out_length = cap;
    return BS_OK;
}

int bs_diff(const char *old_path, const char *new_path, const char *patch_path) {
    unsigned char *old = NULL, *nd = NULL;
    int64_t old_size = 0, new_size = 0;
    int32_t *sa = NULL;
    patch_parts p;
    memset(&p, 0, sizeof(p));
    unsigned char *blocks[3] = {NULL, NULL, NULL};
    int64_t block_sizes[3] = {0, 0, 0};

    int rc = bs_read_file(old_path, &old, &old_size);
    if (rc == BS_OK) rc = bs_read_file(new_path, &nd, &new_size);
    /* int32 suffix positions, and bzip2's unsigned int lengths */
    if (rc == BS_OK && (old_size >= INT32_MAX / 2 || new_size >= INT32_MAX / 2)) rc = BS_ERR_SIZE;
    if (rc == BS_OK) {
        sa = suffix_array(old, (int32_t)old_size);
        p.diff = malloc((size_t)new_size + 1);
        p.extra = malloc((size_t)new_size + 1);
        if (sa == NULL || p.diff == NULL || p.extra == NULL) rc = BS_ERR_MEMORY;
    }
    if (rc == BS_OK) {
        p.old = old;
        p.old_size = old_size;
        p.new_data = nd;
        int64_t start = 0, shift = 0, i = 0;
        while (i < new_size && rc == BS_OK) {
            int64_t pos;
            int64_t len = longest_match(old, old_size, sa, nd + i, new_size - i, &pos);
            int64_t kept = 0;
            for (int64_t j = i; j < i + len; j++) kept += same_at(old, old_size, nd, j, shift);
            if (len > kept + MARGIN) {
                /* A better alignment: close the block before it and follow it. */
                start = close_block(&p, start, shift, i, pos - i, 0);
                if (start < 0) rc = BS_ERR_MEMORY;
                shift = pos - i;
                i += len;
            } else if (len >= MIN_SKIP) {
                i += len; /* the current alignment does nearly as well here */
            } else {
                i++;
            }
        }
        if (rc == BS_OK && close_block(&p, start, shift, new_size, 0, 1) < 0) rc = BS_ERR_MEMORY;
    }
    if (rc == BS_OK) rc = compress_block(p.ctrl, p.ctrl_len, &blocks[0], &block_sizes[0]);
    if (rc == BS_OK) rc = compress_block(p.diff, p.diff_len, &blocks[1], &block_sizes[1]);
    if (rc == BS_OK) rc = compress_block(p.extra, p.extra_len, &blocks[2], &block_sizes[2]);
    if (rc == BS_OK) {
        unsigned char header[BS_HEADER_SIZE];
        memcpy(header, BS_MAGIC, 8);
        bs_put_offset(block_sizes[0], header + 8);
        bs_put_offset(block_sizes[1], header + 16);
        bs_put_offset(new_size, header + 24);
        const unsigned char *parts[4] = {header, blocks[0], blocks[1], blocks[2]};
        int64_t sizes[4] = {BS_HEADER_SIZE, block_sizes[0], block_sizes[1], block_sizes[2]};
        rc = bs_write_file(patch_path, parts, sizes, 4);
    }
    for (int b = 0; b < 3; b++) free(blocks[b]);
    free(p.ctrl);
    free(p.diff);
    free(p.extra);
    free(sa);
    free(nd);
    free(old);
    return rc;
}
