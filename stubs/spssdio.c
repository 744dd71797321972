/*
 * Stand-in for the SPSS I/O library (libspssdio.so.1), which can't be had here. It exports the
 * spss* functions that SPSSIO and SPSSTimeUtil call, with the arguments and out-parameters they
 * pass, and the result codes of ../shared/spssio-codes.md. The file work is done by ReadStat:
 * opening for read parses the whole .sav file, the write calls collect dictionary and cases, and
 * closing writes the file with ReadStat's sav writer. The type 7 records that ReadStat neither
 * writes nor reports (attributes, roles, multiple response sets, variable sets, code page and
 * date info), or reads or writes in another form than PSPP (alignment, value labels and missing
 * values of strings longer than 8 bytes), are read from the dictionary and written here.
 */
#include <readstat.h>

#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define API __attribute__((visibility("default")))

enum {
    SPSS_OK = 0, SPSS_FILE_OERROR = 1, SPSS_FILE_WERROR = 2, SPSS_FILE_RERROR = 3, SPSS_FITAB_FULL = 4,
    SPSS_INVALID_HANDLE = 5, SPSS_INVALID_FILE = 6, SPSS_NO_MEMORY = 7, SPSS_OPEN_RDMODE = 8,
    SPSS_OPEN_WRMODE = 9, SPSS_INVALID_VARNAME = 10, SPSS_DICT_EMPTY = 11, SPSS_VAR_NOTFOUND = 12,
    SPSS_DUP_VAR = 13, SPSS_NUME_EXP = 14, SPSS_STR_EXP = 15, SPSS_INVALID_VARTYPE = 17,
    SPSS_INVALID_MISSFOR = 18, SPSS_INVALID_COMPSW = 19, SPSS_INVALID_PRFOR = 20, SPSS_INVALID_WRFOR = 21,
    SPSS_INVALID_DATE = 22, SPSS_INVALID_TIME = 23, SPSS_DICT_COMMIT = 30, SPSS_DICT_NOTCOMMIT = 31,
    SPSS_EXC_STRVALUE = 47, SPSS_CANNOT_FREE = 48, SPSS_INVALID_CASE = 50, SPSS_INVALID_MEASURELEVEL = 56,
    SPSS_INVALID_VARHANDLE = 58, SPSS_INVALID_ENCODING = 59, SPSS_INVALID_ATTRNAME = 75, SPSS_INVALID_ROLE = 79,
    SPSS_INVALID_PASSWORD = 80,
    SPSS_FILE_END = -5, SPSS_NO_VARSETS = -6, SPSS_NO_LABELS = -8, SPSS_NO_LABEL = -9,
    SPSS_NO_CASEWGT = -10, SPSS_NO_DATEINFO = -11, SPSS_NO_MULTRESP = -12
};

/* format types of the .sav file, by code */
static const char *FORMATS[] = {
    [1] = "A", [2] = "AHEX", [3] = "COMMA", [4] = "DOLLAR", [5] = "F", [6] = "IB", [7] = "PIBHEX", [8] = "P",
    [9] = "PIB", [10] = "PK", [11] = "RB", [12] = "RBHEX", [15] = "Z", [16] = "N", [17] = "E", [20] = "DATE",
    [21] = "TIME", [22] = "DATETIME", [23] = "ADATE", [24] = "JDATE", [25] = "DTIME", [26] = "WKDAY",
    [27] = "MONTH", [28] = "MOYR", [29] = "QYR", [30] = "WKYR", [31] = "PCT", [32] = "DOT", [33] = "CCA",
    [34] = "CCB", [35] = "CCC", [36] = "CCD", [37] = "CCE", [38] = "EDATE", [39] = "SDATE"
};
#define NFORMATS ((int) (sizeof(FORMATS) / sizeof(FORMATS[0])))

/* attributes: name, array index (0 for a single value) and value, in the order they were set */
typedef struct {
    int n;
    char **name, **value;
    int *index;
} attrs_t;

typedef struct {
    char *name;
    int type;                   /* 0 numeric, else the string width */
    int fmt[3];                 /* format: type, decimals, width; ReadStat writes it as print and write format */
    char *label;
    int columns, align, measure, role;
    int missfmt;
    double nmiss[3];
    char *cmiss[3];
    int nlabels;
    double *nvalues;
    char **cvalues, **labels;
    attrs_t attrs;
    char *labelset;             /* read: ReadStat's name of the value label set */
} var_t;

typedef struct {
    double d;
    char *s;
} cell_t;

typedef struct {
    int mode;                   /* 0 free, 1 read, 2 write */
    char *path;
    int nvars;
    var_t *vars;
    char id[65];
    int compression, weight, codepage, committed;
    char encoding[65];
    attrs_t attrs;
    char *mrsets, *varsets;
    int ndate;
    int32_t *date;
    long ncases, cap, cursor;   /* cases held, room, case read last (read) */
    cell_t *cells;              /* ncases * nvars */
} file_t;

#define MAX_FILES 64
static file_t files[MAX_FILES];
static int interface_encoding = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* memory handed to the caller, freed only through the spssFree* calls or when its file is closed */
typedef struct handed_s {
    void *p;
    int count, strings, owner;
    struct handed_s *next;
} handed_t;
static handed_t *handed;

static void *hand(int owner, void *p, int count, int strings) {
    handed_t *h = calloc(1, sizeof *h);
    h->p = p;
    h->count = count;
    h->strings = strings;
    h->owner = owner;
    pthread_mutex_lock(&lock);
    h->next = handed;
    handed = h;
    pthread_mutex_unlock(&lock);
    return p;
}

static void release(handed_t *h) {
    if (h->strings)
        for (int i = 0; i < h->count; i++)
            free(((char **) h->p)[i]);
    free(h->p);
    free(h);
}

/* frees p if the library handed it out; frees all of owner's memory when p is NULL and owner >= 0 */
static int take_back(void *p, int owner) {
    int found = 0;
    pthread_mutex_lock(&lock);
    for (handed_t **h = &handed; *h;) {
        if ((p && (*h)->p == p) || (!p && (*h)->owner == owner)) {
            handed_t *t = *h;
            *h = t->next;
            release(t);
            found = 1;
        } else {
            h = &(*h)->next;
        }
    }
    pthread_mutex_unlock(&lock);
    return found ? SPSS_OK : SPSS_CANNOT_FREE;
}

static char *dup(const char *s) {
    return strdup(s ? s : "");
}

/* copies s into a buffer of size bytes, cut at a UTF-8 character boundary */
static void copy_cut(char *dst, const char *s, size_t size) {
    size_t n = strlen(s);
    if (n >= size) {
        n = size - 1;
        while (n > 0 && (s[n] & 0xC0) == 0x80)
            n--;
    }
    memcpy(dst, s, n);
    dst[n] = 0;
}

/* ---------- attributes ---------- */

static void attrs_add(attrs_t *a, const char *name, int index, const char *value) {
    for (int i = 0; i < a->n; i++) {
        if (strcmp(a->name[i], name) == 0 && (index < 0 || a->index[i] == index)) {
            if (index >= 0) {
                free(a->value[i]);
                a->value[i] = dup(value);
                return;
            }
            free(a->name[i]);
            free(a->value[i]);
            memmove(a->name + i, a->name + i + 1, (a->n - i - 1) * sizeof(char *));
            memmove(a->value + i, a->value + i + 1, (a->n - i - 1) * sizeof(char *));
            memmove(a->index + i, a->index + i + 1, (a->n - i - 1) * sizeof(int));
            a->n--;
            i--;
        }
    }
    a->name = realloc(a->name, (a->n + 1) * sizeof(char *));
    a->value = realloc(a->value, (a->n + 1) * sizeof(char *));
    a->index = realloc(a->index, (a->n + 1) * sizeof(int));
    a->name[a->n] = dup(name);
    a->value[a->n] = dup(value);
    a->index[a->n++] = index < 0 ? 0 : index;
}

static void attrs_free(attrs_t *a) {
    for (int i = 0; i < a->n; i++) {
        free(a->name[i]);
        free(a->value[i]);
    }
    free(a->name);
    free(a->value);
    free(a->index);
    memset(a, 0, sizeof *a);
}

/* whether entry i is the first of its name */
static int attrs_first(const attrs_t *a, int i) {
    for (int j = 0; j < i; j++)
        if (strcmp(a->name[j], a->name[i]) == 0)
            return 0;
    return 1;
}

/* the entries of entry first's name, in index order */
static int attrs_group(const attrs_t *a, int first, int *out) {
    int k = 0;
    for (int j = first; j < a->n; j++)
        if (strcmp(a->name[j], a->name[first]) == 0) {
            int p = k++;
            while (p > 0 && a->index[out[p - 1]] > a->index[j]) {
                out[p] = out[p - 1];
                p--;
            }
            out[p] = j;
        }
    return k;
}

/* hands out names and texts; an attribute with several values gives name[1], name[2], ... */
static int attrs_get(int h, const attrs_t *a, char ***names, char ***texts, int *count) {
    char **nm = calloc(a->n + 1, sizeof(char *)), **tx = calloc(a->n + 1, sizeof(char *));
    int *group = calloc(a->n + 1, sizeof(int)), n = 0;
    for (int i = 0; i < a->n; i++) {
        if (!attrs_first(a, i))
            continue;
        int k = attrs_group(a, i, group);
        for (int j = 0; j < k; j++, n++) {
            char buf[300];
            if (k > 1)
                snprintf(buf, sizeof buf, "%s[%d]", a->name[i], j + 1);
            else
                snprintf(buf, sizeof buf, "%s", a->name[i]);
            nm[n] = dup(buf);
            tx[n] = dup(a->value[group[j]]);
        }
    }
    free(group);
    *names = hand(h, nm, n, 1);
    *texts = hand(h, tx, n, 1);
    *count = n;
    return SPSS_OK;
}

typedef struct {
    char *p;
    size_t n, cap;
} buf_t;

static void put(buf_t *b, const void *data, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 256;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, data, n);
    b->n += n;
}

static void puts_(buf_t *b, const char *s) {
    put(b, s, strlen(s));
}

/* name('value'\n'value'\n) for each attribute */
static void attrs_text(buf_t *b, const attrs_t *a) {
    int *group = calloc(a->n + 1, sizeof(int));
    for (int i = 0; i < a->n; i++) {
        if (!attrs_first(a, i))
            continue;
        puts_(b, a->name[i]);
        puts_(b, "(");
        int k = attrs_group(a, i, group);
        for (int j = 0; j < k; j++) {
            puts_(b, "'");
            puts_(b, a->value[group[j]]);
            puts_(b, "'\n");
        }
        puts_(b, ")");
    }
    free(group);
}

static var_t *find_var(file_t *f, const char *name, size_t len) {
    for (int i = 0; i < f->nvars; i++)
        if (strlen(f->vars[i].name) == len && strncasecmp(f->vars[i].name, name, len) == 0)
            return &f->vars[i];
    return NULL;
}

/* reads name('value'\n...)... from s up to end or '/'; the role of v comes from its $@Role */
static const char *attrs_parse(const char *s, const char *end, attrs_t *a, var_t *v) {
    while (s < end && *s != '/') {
        const char *name = s;
        while (s < end && *s != '(')
            s++;
        char *nm = strndup(name, s - name);
        int index = 0;
        for (s++; s < end && *s == '\'';) {
            buf_t value = {0};
            for (s++; s < end && !(*s == '\'' && (s + 1 >= end || s[1] == '\n')); s++)
                put(&value, s, 1);
            put(&value, "", 1);
            for (s++; s < end && *s == '\n'; s++)
                ;
            if (v && strcmp(nm, "$@Role") == 0)
                v->role = atoi(value.p);
            else
                attrs_add(a, nm, ++index, value.p);
            free(value.p);
        }
        free(nm);
        if (s < end && *s == ')')
            s++;
    }
    return s;
}

/* ---------- handles and variables ---------- */

static file_t *get_file(int h) {
    return h < 0 || h >= MAX_FILES || files[h].mode == 0 ? NULL : &files[h];
}

/* the file of handle h, or a return of the error; mode 1 asks for read, 2 for write, 0 for either */
#define FILE_OR_RETURN(f, h, want) \
    file_t *f = get_file(h); \
    if (!f) return SPSS_INVALID_HANDLE; \
    if ((want) && f->mode != (want)) return f->mode == 1 ? SPSS_OPEN_RDMODE : SPSS_OPEN_WRMODE;

#define VAR_OR_RETURN(v, f, name) \
    var_t *v = name ? find_var(f, name, strlen(name)) : NULL; \
    if (!v) return SPSS_VAR_NOTFOUND;

#define DICT_OR_RETURN(f) \
    if (f->committed) return SPSS_DICT_COMMIT;

static int new_file(const char *path, int mode) {
    pthread_mutex_lock(&lock);
    int h = 0;
    while (h < MAX_FILES && files[h].mode)
        h++;
    if (h < MAX_FILES) {
        memset(&files[h], 0, sizeof(file_t));
        files[h].mode = mode;
        files[h].path = dup(path);
        files[h].weight = -1;
        files[h].cursor = -1;
    }
    pthread_mutex_unlock(&lock);
    return h < MAX_FILES ? h : -1;
}

static void free_file(int h) {
    file_t *f = &files[h];
    for (int i = 0; i < f->nvars; i++) {
        var_t *v = &f->vars[i];
        free(v->name);
        free(v->label);
        free(v->labelset);
        for (int j = 0; j < 3; j++)
            free(v->cmiss[j]);
        for (int j = 0; j < v->nlabels; j++) {
            free(v->labels[j]);
            if (v->cvalues)
                free(v->cvalues[j]);
        }
        free(v->labels);
        free(v->cvalues);
        free(v->nvalues);
        attrs_free(&v->attrs);
        if (v->type)
            for (long c = 0; c < f->ncases + (f->mode == 2 && f->committed); c++)
                free(f->cells[c * f->nvars + i].s);
    }
    free(f->vars);
    free(f->cells);
    free(f->path);
    free(f->mrsets);
    free(f->varsets);
    free(f->date);
    attrs_free(&f->attrs);
    take_back(NULL, h);
    pthread_mutex_lock(&lock);
    f->mode = 0;
    pthread_mutex_unlock(&lock);
}

static var_t *add_var(file_t *f, const char *name, int type) {
    f->vars = realloc(f->vars, (f->nvars + 1) * sizeof(var_t));
    var_t *v = &f->vars[f->nvars++];
    memset(v, 0, sizeof *v);
    v->name = dup(name);
    v->type = type;
    v->fmt[0] = type ? 1 : 5;
    v->fmt[1] = type ? 0 : 2;
    v->fmt[2] = type ? type : 8;
    v->columns = 8;
    v->align = type ? 0 : 1;
    return v;
}

/* makes room for one more case, numbers system-missing and strings blank */
static void new_case(file_t *f) {
    if (f->ncases == f->cap) {
        f->cap = f->cap * 2 + 16;
        f->cells = realloc(f->cells, f->cap * (f->nvars ? f->nvars : 1) * sizeof(cell_t));
    }
    cell_t *c = &f->cells[f->ncases * f->nvars];
    for (int i = 0; i < f->nvars; i++) {
        c[i].d = -DBL_MAX;
        c[i].s = f->vars[i].type ? dup("") : NULL;
    }
}

static int32_t rd32(const unsigned char *p, int swap) {
    uint32_t v;
    memcpy(&v, p, 4);
    return (int32_t) (swap ? __builtin_bswap32(v) : v);
}

static void append_text(char **dst, const unsigned char *p, long n) {
    size_t old = *dst ? strlen(*dst) : 0;
    *dst = realloc(*dst, old + n + 1);
    memcpy(*dst + old, p, n);
    (*dst)[old + n] = 0;
}

/* the dictionary records that a variable takes: one for each 252 bytes of a string over 255 bytes */
static int segments(const var_t *v) {
    return v->type > 255 ? (v->type + 251) / 252 : 1;
}

/* subtype 22: for each variable its name, a byte of count, and count values of 8 blank-padded bytes */
static void read_long_missing(file_t *f, const unsigned char *d, const unsigned char *end, int swap) {
    while (d + 5 <= end) {
        int32_t k = rd32(d, swap);
        if (k < 0 || k > end - d - 5)
            return;
        var_t *v = find_var(f, (const char *) d + 4, k);
        int count = d[4 + k];
        d += 5 + k;
        for (int i = 0; i < count; i++, d += 4 + k) {
            if (d + 4 > end || (k = rd32(d, swap)) < 0 || k > end - d - 4)
                return;
            int n = k;
            while (n > 0 && d[3 + n] == ' ')
                n--;
            if (v && v->type && i < 3) {
                free(v->cmiss[i]);
                v->cmiss[i] = strndup((const char *) d + 4, n);
                v->missfmt = i + 1;
            }
        }
    }
}

/*
 * Walks the dictionary records of the .sav file in b and returns the offset of its record 999, or
 * -1. With a file, it takes the type 7 records that ReadStat does not report or reads wrongly.
 * Without one, it turns subtype 22 (missing values of long strings) into -1, which ReadStat skips:
 * it can't read that record as PSPP writes it.
 */
static long scan_dict(unsigned char *b, long len, file_t *f) {
    if (len < 176 || memcmp(b, "$FL", 3) != 0)
        return -1;
    int layout = rd32(b + 64, 0), swap = layout != 2 && layout != 3;
    long p = 176;
    while (p + 8 <= len) {
        int type = rd32(b + p, swap);
        if (type == 2) {
            if (p + 32 > len)
                return -1;
            int has_label = rd32(b + p + 8, swap), missing = rd32(b + p + 12, swap);
            p += 32;
            if (has_label && p + 4 <= len)
                p += 4 + (rd32(b + p, swap) + 3L) / 4 * 4;
            p += 8L * abs(missing);
        } else if (type == 3) {
            int n = rd32(b + p + 4, swap);
            for (p += 8; n-- > 0 && p + 9 <= len;)
                p += 8 + (b[p + 8] + 8L) / 8 * 8;
        } else if (type == 4) {
            p += 8 + 4L * rd32(b + p + 4, swap);
        } else if (type == 6) {
            p += 8 + 80L * rd32(b + p + 4, swap);
        } else if (type == 7) {
            if (p + 16 > len)
                return -1;
            int subtype = rd32(b + p + 4, swap);
            long n = (long) rd32(b + p + 8, swap) * rd32(b + p + 12, swap);
            const unsigned char *d = b + p + 16;
            if (!f && subtype == 22)
                memset(b + p + 4, 0xFF, 4);
            p += 16 + n;
            if (!f || n < 0 || p > len)
                continue;
            const char *s = (const char *) d, *end = s + n;
            if (subtype == 3 && n >= 32)
                f->codepage = rd32(d + 28, swap);
            else if (subtype == 11) {
                /* measure, width and alignment, or measure and alignment, of each record of type 2 */
                long records = 0;
                for (int i = 0; i < f->nvars; i++)
                    records += segments(&f->vars[i]);
                int per = n == 12 * records ? 3 : n == 8 * records ? 2 : 0;
                for (int i = 0, k = 0; per && i < f->nvars; k += segments(&f->vars[i++])) {
                    int align = rd32(d + 4 * (k * per + per - 1), swap);
                    if (align >= 0 && align <= 2)
                        f->vars[i].align = align;
                }
            } else if (subtype == 22 || subtype == -1)
                read_long_missing(f, d, d + n, swap);
            else if (subtype == 6) {
                f->ndate = (int) (n / 4);
                f->date = realloc(f->date, (f->ndate + 1) * sizeof(int32_t));
                for (int i = 0; i < f->ndate; i++)
                    f->date[i] = rd32(d + 4 * i, swap);
            } else if (subtype == 7)
                append_text(&f->mrsets, d, n);
            else if (subtype == 5)
                append_text(&f->varsets, d, n);
            else if (subtype == 17)
                attrs_parse(s, end, &f->attrs, NULL);
            else if (subtype == 18)
                while (s < end) {
                    const char *colon = memchr(s, ':', end - s);
                    if (!colon)
                        break;
                    var_t *v = find_var(f, s, colon - s);
                    attrs_t ignored = {0};
                    s = attrs_parse(colon + 1, end, v ? &v->attrs : &ignored, v ? v : NULL);
                    attrs_free(&ignored);
                    if (s < end && *s == '/')
                        s++;
                }
        } else if (type == 999) {
            return p;
        } else {
            return -1;
        }
    }
    return -1;
}

static unsigned char *read_all(const char *path, long *len) {
    FILE *fp = fopen(path, "rb");
    if (!fp)
        return NULL;
    buf_t b = {0};
    char chunk[65536];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, fp)) > 0)
        put(&b, chunk, n);
    fclose(fp);
    put(&b, "", 1);
    *len = (long) b.n - 1;
    return (unsigned char *) b.p;
}

/* ---------- reading through ReadStat ---------- */

/* ReadStat reads the file from memory, where scan_dict has hidden what it can't read */
typedef struct {
    const unsigned char *p;
    long len, pos;
} memory_t;

static int memory_open(const char *path, void *io) {
    (void) path;
    ((memory_t *) io)->pos = 0;
    return 0;
}

static int memory_close(void *io) {
    (void) io;
    return 0;
}

static readstat_off_t memory_seek(readstat_off_t offset, readstat_io_flags_t whence, void *io) {
    memory_t *m = io;
    long at = whence == READSTAT_SEEK_SET ? offset : whence == READSTAT_SEEK_CUR ? m->pos + offset : m->len + offset;
    if (at < 0 || at > m->len)
        return -1;
    return m->pos = at;
}

static ssize_t memory_read(void *buf, size_t n, void *io) {
    memory_t *m = io;
    if (n > (size_t) (m->len - m->pos))
        n = m->len - m->pos;
    memcpy(buf, m->p + m->pos, n);
    m->pos += n;
    return (ssize_t) n;
}

static readstat_error_t memory_update(long size, readstat_progress_handler progress, void *ctx, void *io) {
    (void) size, (void) progress, (void) ctx, (void) io;
    return READSTAT_OK;
}

typedef struct {
    char *set;
    readstat_value_t value;
    char *string, *label;
} vlabel_t;

typedef struct {
    file_t *f;
    int nlabels;
    vlabel_t *labels;
} read_ctx_t;

static int on_metadata(readstat_metadata_t *m, void *ctx) {
    file_t *f = ((read_ctx_t *) ctx)->f;
    copy_cut(f->id, readstat_get_file_label(m) ? readstat_get_file_label(m) : "", sizeof f->id);
    const char *enc = readstat_get_file_encoding(m);
    copy_cut(f->encoding, enc ? enc : "", sizeof f->encoding);
    f->compression = (int) readstat_get_compression(m);
    return READSTAT_HANDLER_OK;
}

/* format string such as F8.2 or DATETIME20 into type, decimals and width */
static void parse_format(const char *s, int *fmt) {
    char name[16] = "";
    int i = 0;
    while (s && s[i] >= 'A' && s[i] <= 'Z' && i < 15)
        name[i] = s[i], i++;
    name[i] = 0;
    for (int t = 1; t < NFORMATS; t++)
        if (FORMATS[t] && strcmp(FORMATS[t], name) == 0) {
            fmt[0] = t;
            fmt[2] = atoi(s + i);
            const char *dot = strchr(s + i, '.');
            fmt[1] = dot ? atoi(dot + 1) : 0;
        }
}

static int on_variable(int index, readstat_variable_t *rv, const char *val_labels, void *ctx) {
    file_t *f = ((read_ctx_t *) ctx)->f;
    int string = readstat_variable_get_type_class(rv) == READSTAT_TYPE_CLASS_STRING;
    int width = string ? (int) readstat_variable_get_storage_width(rv) : 0;
    (void) index; /* ReadStat hands the variables over in order */
    var_t *v = add_var(f, readstat_variable_get_name(rv), string ? (width ? width : 1) : 0);
    parse_format(readstat_variable_get_format(rv), v->fmt);
    if (string && (v->fmt[0] == 1 || v->fmt[0] == 2) && v->fmt[2] > 0)
        v->type = v->fmt[0] == 2 ? v->fmt[2] / 2 : v->fmt[2]; /* ReadStat rounds the width up to 8 */
    if (readstat_variable_get_label(rv) && *readstat_variable_get_label(rv))
        v->label = dup(readstat_variable_get_label(rv));
    v->columns = readstat_variable_get_display_width(rv);
    readstat_alignment_t a = readstat_variable_get_alignment(rv);
    v->align = a == READSTAT_ALIGNMENT_LEFT ? 0 : a == READSTAT_ALIGNMENT_RIGHT ? 1
        : a == READSTAT_ALIGNMENT_CENTER ? 2 : v->align;
    v->measure = (int) readstat_variable_get_measure(rv);
    int ranges = readstat_variable_get_missing_ranges_count(rv), discrete = 0, range = -1;
    for (int i = 0; i < ranges && i < 3; i++) {
        readstat_value_t lo = readstat_variable_get_missing_range_lo(rv, i);
        readstat_value_t hi = readstat_variable_get_missing_range_hi(rv, i);
        if (string) {
            v->cmiss[discrete++] = dup(readstat_string_value(lo));
        } else if (readstat_double_value(lo) != readstat_double_value(hi) && range < 0) {
            range = i;
        }
    }
    if (!string) {
        int k = range < 0 ? 0 : 2;
        if (range >= 0) {
            v->nmiss[0] = readstat_double_value(readstat_variable_get_missing_range_lo(rv, range));
            v->nmiss[1] = readstat_double_value(readstat_variable_get_missing_range_hi(rv, range));
        }
        for (int i = 0; i < ranges && k < 3; i++)
            if (i != range)
                v->nmiss[k++] = readstat_double_value(readstat_variable_get_missing_range_lo(rv, i));
        v->missfmt = range < 0 ? k : k == 2 ? -2 : -3;
    } else {
        v->missfmt = discrete;
    }
    if (val_labels && *val_labels)
        v->labelset = dup(val_labels);
    return READSTAT_HANDLER_OK;
}

static int on_fweight(readstat_variable_t *rv, void *ctx) {
    ((read_ctx_t *) ctx)->f->weight = readstat_variable_get_index(rv);
    return READSTAT_HANDLER_OK;
}

static int on_value_label(const char *set, readstat_value_t value, const char *label, void *ctx) {
    read_ctx_t *r = ctx;
    r->labels = realloc(r->labels, (r->nlabels + 1) * sizeof(vlabel_t));
    vlabel_t *l = &r->labels[r->nlabels++];
    l->set = dup(set);
    l->value = value;
    l->string = readstat_value_type(value) == READSTAT_TYPE_STRING ? dup(readstat_string_value(value)) : NULL;
    l->label = dup(label);
    return READSTAT_HANDLER_OK;
}

static int on_value(int obs, readstat_variable_t *rv, readstat_value_t value, void *ctx) {
    file_t *f = ((read_ctx_t *) ctx)->f;
    int i = readstat_variable_get_index(rv);
    while (f->ncases <= obs)
        new_case(f), f->ncases++;
    cell_t *c = &f->cells[(long) obs * f->nvars + i];
    if (f->vars[i].type) {
        free(c->s);
        c->s = dup(readstat_string_value(value));
    } else if (!readstat_value_is_system_missing(value)) {
        c->d = readstat_double_value(value);
    }
    return READSTAT_HANDLER_OK;
}

static int open_read(const char *path, const char *password, int *handle) {
    if (!path || !handle)
        return SPSS_FILE_OERROR;
    if (password && *password)
        return SPSS_INVALID_PASSWORD; /* ReadStat can't read encrypted files */
    long len;
    unsigned char *raw = read_all(path, &len);
    if (!raw)
        return SPSS_FILE_OERROR;
    int h = new_file(path, 1);
    if (h < 0) {
        free(raw);
        return SPSS_FITAB_FULL;
    }
    file_t *f = &files[h];
    read_ctx_t ctx = {f, 0, NULL};
    memory_t memory = {raw, len, 0};
    scan_dict(raw, len, NULL);
    readstat_parser_t *parser = readstat_parser_init();
    readstat_set_open_handler(parser, memory_open);
    readstat_set_close_handler(parser, memory_close);
    readstat_set_seek_handler(parser, memory_seek);
    readstat_set_read_handler(parser, memory_read);
    readstat_set_update_handler(parser, memory_update);
    readstat_set_io_ctx(parser, &memory);
    readstat_set_metadata_handler(parser, on_metadata);
    readstat_set_variable_handler(parser, on_variable);
    readstat_set_fweight_handler(parser, on_fweight);
    readstat_set_value_label_handler(parser, on_value_label);
    readstat_set_value_handler(parser, on_value);
    readstat_error_t err = readstat_parse_sav(parser, path, &ctx);
    readstat_parser_free(parser);
    for (int i = 0; i < f->nvars; i++) {
        var_t *v = &f->vars[i];
        for (int j = 0; v->labelset && j < ctx.nlabels; j++) {
            vlabel_t *l = &ctx.labels[j];
            if (strcmp(l->set, v->labelset) != 0 || (v->type != 0) != (l->string != NULL))
                continue;
            v->labels = realloc(v->labels, (v->nlabels + 1) * sizeof(char *));
            v->labels[v->nlabels] = dup(l->label);
            if (v->type) {
                v->cvalues = realloc(v->cvalues, (v->nlabels + 1) * sizeof(char *));
                v->cvalues[v->nlabels++] = dup(l->string);
            } else {
                v->nvalues = realloc(v->nvalues, (v->nlabels + 1) * sizeof(double));
                v->nvalues[v->nlabels++] = readstat_double_value(l->value);
            }
        }
    }
    for (int j = 0; j < ctx.nlabels; j++) {
        free(ctx.labels[j].set);
        free(ctx.labels[j].string);
        free(ctx.labels[j].label);
    }
    free(ctx.labels);
    if (err != READSTAT_OK) {
        free(raw);
        free_file(h);
        return SPSS_INVALID_FILE;
    }
    scan_dict(raw, len, f);
    free(raw);
    if (!f->codepage && strcasecmp(f->encoding, "UTF-8") == 0)
        f->codepage = 65001;
    *handle = h;
    return SPSS_OK;
}

API int spssOpenReadEx(const char *path, const char *password, int *handle) { return open_read(path, password, handle); }
API int spssOpenReadU8Ex(const char *path, const char *password, int *handle) { return open_read(path, password, handle); }

API int spssCloseRead(int h) {
    FILE_OR_RETURN(f, h, 1);
    free_file(h);
    return SPSS_OK;
}

/* ---------- writing through ReadStat ---------- */

static int open_write(const char *path, const char *password, int *handle) {
    if (!path || !handle)
        return SPSS_FILE_OERROR;
    if (password && *password)
        return SPSS_INVALID_PASSWORD; /* ReadStat can't write encrypted files */
    FILE *fp = fopen(path, "wb");
    if (!fp)
        return SPSS_FILE_OERROR;
    fclose(fp);
    int h = new_file(path, 2);
    if (h < 0)
        return SPSS_FITAB_FULL;
    files[h].compression = 1;
    *handle = h;
    return SPSS_OK;
}

API int spssOpenWrite(const char *path, int *handle) { return open_write(path, "", handle); }
API int spssOpenWriteU8(const char *path, int *handle) { return open_write(path, "", handle); }
API int spssOpenWriteEx(const char *path, const char *password, int *handle) { return open_write(path, password, handle); }
API int spssOpenWriteU8Ex(const char *path, const char *password, int *handle) { return open_write(path, password, handle); }

static ssize_t to_buffer(const void *data, size_t n, void *ctx) {
    put(ctx, data, n);
    return (ssize_t) n;
}

static void record7(buf_t *b, int subtype, const char *text, size_t n) {
    int32_t head[4] = {7, subtype, 1, (int32_t) n};
    put(b, head, sizeof head);
    put(b, text, n);
}

/* int32 width, then s cut or padded with blanks to width bytes */
static void put_padded(buf_t *b, const char *s, int32_t width) {
    int32_t n = (int32_t) strlen(s) < width ? (int32_t) strlen(s) : width;
    put(b, &width, 4);
    put(b, s, n);
    for (; n < width; n++)
        put(b, " ", 1);
}

/*
 * the type 7 records of attributes, roles, multiple response sets and variable sets, and of the
 * value labels (subtype 21) and missing values (subtype 22) of strings longer than 8 bytes
 */
static void extra_records(file_t *f, buf_t *out) {
    buf_t t = {0};
    for (int subtype = 21; subtype <= 22; subtype++) {
        for (int i = 0; i < f->nvars; i++) {
            var_t *v = &f->vars[i];
            int32_t count = subtype == 21 ? v->nlabels : v->missfmt, length = (int32_t) strlen(v->name);
            unsigned char byte = (unsigned char) count;
            if (v->type <= 8 || count <= 0)
                continue;
            put(&t, &length, 4);
            puts_(&t, v->name);
            if (subtype == 21) {
                put(&t, &v->type, 4);
                put(&t, &count, 4);
            } else {
                put(&t, &byte, 1);
            }
            for (int j = 0; j < count; j++) {
                put_padded(&t, subtype == 21 ? v->cvalues[j] : v->cmiss[j], subtype == 21 ? v->type : 8);
                if (subtype == 21)
                    put_padded(&t, v->labels[j], (int32_t) strlen(v->labels[j]));
            }
        }
        if (t.n)
            record7(out, subtype, t.p, t.n);
        t.n = 0;
    }
    if (f->attrs.n) {
        attrs_text(&t, &f->attrs);
        record7(out, 17, t.p, t.n);
        t.n = 0;
    }
    for (int i = 0; i < f->nvars; i++) {
        var_t *v = &f->vars[i];
        if (!v->attrs.n && !v->role)
            continue;
        if (t.n)
            puts_(&t, "/");
        puts_(&t, v->name);
        puts_(&t, ":");
        attrs_text(&t, &v->attrs);
        if (v->role) {
            char role[32];
            snprintf(role, sizeof role, "$@Role('%d'\n)", v->role);
            puts_(&t, role);
        }
    }
    if (t.n)
        record7(out, 18, t.p, t.n);
    const char *sets[2] = {f->mrsets, f->varsets};
    for (int i = 0; i < 2; i++) {
        if (!sets[i] || !*sets[i])
            continue;
        t.n = 0;
        puts_(&t, sets[i]);
        if (t.p[t.n - 1] != '\n')
            puts_(&t, "\n");
        record7(out, i == 0 ? 7 : 5, t.p, t.n);
    }
    free(t.p);
}

static void add_to64(char *p, int64_t delta) {
    int64_t v;
    memcpy(&v, p, 8);
    v += delta;
    memcpy(p, &v, 8);
}

static readstat_error_t write_sav(file_t *f, buf_t *b) {
    readstat_writer_t *w = readstat_writer_init();
    readstat_set_data_writer(w, to_buffer);
    readstat_writer_set_file_label(w, f->id);
    readstat_writer_set_compression(w, f->compression == 0 ? READSTAT_COMPRESS_NONE
        : f->compression == 2 ? READSTAT_COMPRESS_BINARY : READSTAT_COMPRESS_ROWS);
    readstat_variable_t **rv = calloc(f->nvars + 1, sizeof *rv);
    for (int i = 0; i < f->nvars; i++) {
        var_t *v = &f->vars[i];
        rv[i] = readstat_add_variable(w, v->name, v->type ? READSTAT_TYPE_STRING : READSTAT_TYPE_DOUBLE, v->type);
        char fmt[32];
        const char *name = v->fmt[0] > 0 && v->fmt[0] < NFORMATS && FORMATS[v->fmt[0]] ? FORMATS[v->fmt[0]] : "F";
        if (v->fmt[1] > 0)
            snprintf(fmt, sizeof fmt, "%s%d.%d", name, v->fmt[2], v->fmt[1]);
        else
            snprintf(fmt, sizeof fmt, "%s%d", name, v->fmt[2]);
        readstat_variable_set_format(rv[i], fmt);
        if (v->label)
            readstat_variable_set_label(rv[i], v->label);
        readstat_variable_set_display_width(rv[i], v->columns);
        readstat_variable_set_alignment(rv[i], v->align == 0 ? READSTAT_ALIGNMENT_LEFT
            : v->align == 2 ? READSTAT_ALIGNMENT_CENTER : READSTAT_ALIGNMENT_RIGHT);
        readstat_variable_set_measure(rv[i], (readstat_measure_t) v->measure);
        if (v->type) {
            for (int j = 0; v->type <= 8 && j < v->missfmt; j++) /* longer strings: extra_records */
                readstat_variable_add_missing_string_value(rv[i], v->cmiss[j]);
        } else {
            int first = v->missfmt < 0 ? 2 : 0, count = v->missfmt < 0 ? -v->missfmt : v->missfmt;
            if (v->missfmt < 0)
                readstat_variable_add_missing_double_range(rv[i], v->nmiss[0], v->nmiss[1]);
            for (int j = first; j < count; j++)
                readstat_variable_add_missing_double_value(rv[i], v->nmiss[j]);
        }
        if (v->nlabels && v->type <= 8) {
            char set[32];
            snprintf(set, sizeof set, "labels%d", i);
            readstat_label_set_t *ls = readstat_add_label_set(w, v->type ? READSTAT_TYPE_STRING : READSTAT_TYPE_DOUBLE, set);
            for (int j = 0; j < v->nlabels; j++) {
                if (v->type)
                    readstat_label_string_value(ls, v->cvalues[j], v->labels[j]);
                else
                    readstat_label_double_value(ls, v->nvalues[j], v->labels[j]);
            }
            readstat_variable_set_label_set(rv[i], ls);
        }
    }
    readstat_error_t err = readstat_begin_writing_sav(w, b, f->ncases);
    for (long c = 0; err == READSTAT_OK && c < f->ncases; c++) {
        err = readstat_begin_row(w);
        for (int i = 0; err == READSTAT_OK && i < f->nvars; i++) {
            cell_t *cell = &f->cells[c * f->nvars + i];
            if (f->vars[i].type)
                err = readstat_insert_string_value(w, rv[i], cell->s);
            else if (cell->d == -DBL_MAX)
                err = readstat_insert_missing_value(w, rv[i]);
            else
                err = readstat_insert_double_value(w, rv[i], cell->d);
        }
        if (err == READSTAT_OK)
            err = readstat_end_row(w);
    }
    if (err == READSTAT_OK)
        err = readstat_end_writing(w);
    readstat_writer_free(w);
    free(rv);
    return err;
}

API int spssCloseWrite(int h) {
    FILE_OR_RETURN(f, h, 2);
    buf_t b = {0}, extra = {0};
    int result = SPSS_OK;
    if (!f->committed) {
        result = SPSS_DICT_NOTCOMMIT; /* a file without a committed dictionary is not written */
    } else if (write_sav(f, &b) != READSTAT_OK) {
        result = SPSS_FILE_WERROR;
    } else {
        extra_records(f, &extra);
        long at = scan_dict((unsigned char *) b.p, (long) b.n, NULL);
        FILE *fp = fopen(f->path, "wb");
        if (at < 0 || !fp) {
            result = SPSS_FILE_WERROR;
        } else {
            if (extra.n && memcmp(b.p, "$FL3", 4) == 0 && at + 32 <= (long) b.n) {
                /* a zlib compressed file: its header and trailer hold absolute offsets */
                int64_t delta = (int64_t) extra.n, trailer, blocks;
                memcpy(&trailer, b.p + at + 16, 8);
                add_to64(b.p + at + 8, delta);
                add_to64(b.p + at + 16, delta);
                if (trailer + 24 <= (int64_t) b.n) {
                    int32_t n;
                    memcpy(&n, b.p + trailer + 20, 4);
                    for (blocks = 0; blocks < n && trailer + 24 + 24 * (blocks + 1) <= (int64_t) b.n; blocks++) {
                        add_to64(b.p + trailer + 24 + 24 * blocks, delta);
                        add_to64(b.p + trailer + 32 + 24 * blocks, delta);
                    }
                }
            }
            if (fwrite(b.p, 1, at, fp) != (size_t) at || fwrite(extra.p, 1, extra.n, fp) != extra.n
                || fwrite(b.p + at, 1, b.n - at, fp) != b.n - at)
                result = SPSS_FILE_WERROR;
        }
        if (fp && fclose(fp) != 0)
            result = SPSS_FILE_WERROR;
    }
    if (result != SPSS_OK)
        remove(f->path);
    free(b.p);
    free(extra.p);
    free_file(h);
    return result;
}

API int spssCommitHeader(int h) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    if (!f->nvars)
        return SPSS_DICT_EMPTY;
    f->committed = 1;
    new_case(f);
    return SPSS_OK;
}

/* whether ReadStat's sav writer takes name as the name of a variable */
static int valid_name(const char *name) {
    buf_t b = {0};
    readstat_writer_t *w = readstat_writer_init();
    readstat_set_data_writer(w, to_buffer);
    readstat_variable_t *v = readstat_add_variable(w, name, READSTAT_TYPE_DOUBLE, 0);
    readstat_error_t err = readstat_begin_writing_sav(w, &b, 0);
    if (err == READSTAT_OK)
        err = readstat_validate_variable(w, v);
    readstat_writer_free(w);
    free(b.p);
    return err == READSTAT_OK;
}

API int spssSetVarName(int h, const char *name, int type) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    if (!name || !valid_name(name))
        return SPSS_INVALID_VARNAME;
    if (type < 0 || type > 32767)
        return SPSS_INVALID_VARTYPE;
    if (find_var(f, name, strlen(name)))
        return SPSS_DUP_VAR;
    add_var(f, name, type);
    return SPSS_OK;
}

static int set_format(int h, const char *name, int type, int dec, int wid, int write) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    VAR_OR_RETURN(v, f, name);
    if (type <= 0 || type >= NFORMATS || !FORMATS[type] || (v->type != 0) != (type == 1 || type == 2))
        return write ? SPSS_INVALID_WRFOR : SPSS_INVALID_PRFOR;
    v->fmt[0] = type;
    v->fmt[1] = dec;
    v->fmt[2] = wid;
    return SPSS_OK;
}

API int spssSetVarPrintFormat(int h, const char *name, int type, int dec, int wid) { return set_format(h, name, type, dec, wid, 0); }
API int spssSetVarWriteFormat(int h, const char *name, int type, int dec, int wid) { return set_format(h, name, type, dec, wid, 1); }

API int spssGetVarPrintFormat(int h, const char *name, int *type, int *dec, int *wid) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    *type = v->fmt[0];
    *dec = v->fmt[1];
    *wid = v->fmt[2];
    return SPSS_OK;
}

API int spssGetVarWriteFormat(int h, const char *name, int *type, int *dec, int *wid) { return spssGetVarPrintFormat(h, name, type, dec, wid); }

/* setter of one int property of a variable, valid from 0 to max */
#define INT_SETTER(fn, field, max, invalid) \
    API int fn(int h, const char *name, int value) { \
        FILE_OR_RETURN(f, h, 2); \
        DICT_OR_RETURN(f); \
        VAR_OR_RETURN(v, f, name); \
        if (value < 0 || value > (max)) return invalid; \
        v->field = value; \
        return SPSS_OK; \
    }

#define INT_GETTER(fn, field) \
    API int fn(int h, const char *name, int *value) { \
        FILE_OR_RETURN(f, h, 0); \
        VAR_OR_RETURN(v, f, name); \
        *value = v->field; \
        return SPSS_OK; \
    }

INT_SETTER(spssSetVarAlignment, align, 2, SPSS_INVALID_VARTYPE)
INT_SETTER(spssSetVarMeasureLevel, measure, 3, SPSS_INVALID_MEASURELEVEL)
INT_SETTER(spssSetVarRole, role, 5, SPSS_INVALID_ROLE)
INT_SETTER(spssSetVarColumnWidth, columns, 255, SPSS_INVALID_VARTYPE)
INT_GETTER(spssGetVarAlignment, align)
INT_GETTER(spssGetVarMeasureLevel, measure)
INT_GETTER(spssGetVarRole, role)
INT_GETTER(spssGetVarColumnWidth, columns)

API int spssSetVarLabel(int h, const char *name, const char *label) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    VAR_OR_RETURN(v, f, name);
    free(v->label);
    v->label = label && *label ? dup(label) : NULL;
    return SPSS_OK;
}

API int spssGetVarLabelLong(int h, const char *name, char *label, int size, int *length) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    if (!v->label)
        return SPSS_NO_LABEL;
    if (size > 0)
        copy_cut(label, v->label, size);
    *length = (int) strlen(v->label);
    return SPSS_OK;
}

API int spssSetVarNMissingValues(int h, const char *name, int fmt, double m1, double m2, double m3) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    VAR_OR_RETURN(v, f, name);
    if (v->type)
        return SPSS_NUME_EXP;
    if (fmt < -3 || fmt > 3 || fmt == -1)
        return SPSS_INVALID_MISSFOR;
    v->missfmt = fmt;
    v->nmiss[0] = m1;
    v->nmiss[1] = m2;
    v->nmiss[2] = m3;
    return SPSS_OK;
}

API int spssGetVarNMissingValues(int h, const char *name, int *fmt, double *m1, double *m2, double *m3) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    if (v->type)
        return SPSS_NUME_EXP;
    *fmt = v->missfmt;
    *m1 = v->nmiss[0];
    *m2 = v->nmiss[1];
    *m3 = v->nmiss[2];
    return SPSS_OK;
}

API int spssSetVarCMissingValues(int h, const char *name, int fmt, const char *m1, const char *m2, const char *m3) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    VAR_OR_RETURN(v, f, name);
    if (!v->type)
        return SPSS_STR_EXP;
    const char *m[3] = {m1, m2, m3};
    if (fmt < 0 || fmt > 3)
        return SPSS_INVALID_MISSFOR;
    for (int i = 0; i < fmt; i++)
        if (!m[i] || strlen(m[i]) > 8)
            return SPSS_EXC_STRVALUE;
    for (int i = 0; i < 3; i++) {
        free(v->cmiss[i]);
        v->cmiss[i] = i < fmt ? dup(m[i]) : NULL;
    }
    v->missfmt = fmt;
    return SPSS_OK;
}

/* each value, at most 8 bytes, and NUL go into a buffer of 9 bytes */
API int spssGetVarCMissingValues(int h, const char *name, int *fmt, char *m1, char *m2, char *m3) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    if (!v->type)
        return SPSS_STR_EXP;
    char *m[3] = {m1, m2, m3};
    *fmt = v->missfmt;
    for (int i = 0; i < 3; i++)
        copy_cut(m[i], i < v->missfmt && v->cmiss[i] ? v->cmiss[i] : "", 9);
    return SPSS_OK;
}

static int set_value_label(int h, const char *name, double d, const char *s, const char *label, int string) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    VAR_OR_RETURN(v, f, name);
    if ((v->type != 0) != string)
        return string ? SPSS_STR_EXP : SPSS_NUME_EXP;
    int i = 0;
    while (i < v->nlabels && (string ? strcmp(v->cvalues[i], s ? s : "") != 0 : v->nvalues[i] != d))
        i++;
    if (i == v->nlabels) {
        v->labels = realloc(v->labels, (i + 1) * sizeof(char *));
        if (string) {
            v->cvalues = realloc(v->cvalues, (i + 1) * sizeof(char *));
            v->cvalues[i] = dup(s);
        } else {
            v->nvalues = realloc(v->nvalues, (i + 1) * sizeof(double));
            v->nvalues[i] = d;
        }
        v->nlabels++;
    } else {
        free(v->labels[i]);
    }
    v->labels[i] = dup(label);
    return SPSS_OK;
}

API int spssSetVarNValueLabel(int h, const char *name, double value, const char *label) { return set_value_label(h, name, value, NULL, label, 0); }
API int spssSetVarCValueLabel(int h, const char *name, const char *value, const char *label) { return set_value_label(h, name, 0, value, label, 1); }

static char **dup_strings(char **s, int n) {
    char **out = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++)
        out[i] = dup(s[i]);
    return out;
}

API int spssGetVarNValueLabels(int h, const char *name, double **values, char ***labels, int *count) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    *values = NULL;
    *labels = NULL;
    *count = 0;
    if (v->type)
        return SPSS_NUME_EXP;
    if (!v->nlabels)
        return SPSS_NO_LABELS;
    *values = hand(h, malloc(v->nlabels * sizeof(double)), 0, 0);
    memcpy(*values, v->nvalues, v->nlabels * sizeof(double));
    *labels = hand(h, dup_strings(v->labels, v->nlabels), v->nlabels, 1);
    *count = v->nlabels;
    return SPSS_OK;
}

API int spssGetVarCValueLabels(int h, const char *name, char ***values, char ***labels, int *count) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    *values = NULL;
    *labels = NULL;
    *count = 0;
    if (!v->type)
        return SPSS_STR_EXP;
    if (!v->nlabels)
        return SPSS_NO_LABELS;
    *values = hand(h, dup_strings(v->cvalues, v->nlabels), v->nlabels, 1);
    *labels = hand(h, dup_strings(v->labels, v->nlabels), v->nlabels, 1);
    *count = v->nlabels;
    return SPSS_OK;
}

static int free_pair(void *a, void *b) {
    int ra = a ? take_back(a, -1) : SPSS_OK, rb = b ? take_back(b, -1) : SPSS_OK;
    return ra != SPSS_OK ? ra : rb;
}

API int spssFreeVarNValueLabels(double *values, char **labels, int n) { (void) n; return free_pair(values, labels); }
API int spssFreeVarCValueLabels(char **values, char **labels, int n) { (void) n; return free_pair(values, labels); }
API int spssFreeVarNames(char **names, int *types, int n) { (void) n; return free_pair(names, types); }
API int spssFreeAttributes(char **names, char **texts, int n) { (void) n; return free_pair(names, texts); }
API int spssFreeMultRespDefs(char *defs) { return defs ? take_back(defs, -1) : SPSS_OK; }
API int spssFreeVariableSets(char *sets) { return sets ? take_back(sets, -1) : SPSS_OK; }
API int spssFreeDateVariables(long *info) { return info ? take_back(info, -1) : SPSS_OK; }

API int spssGetVarNames(int h, int *count, char ***names, int **types) {
    FILE_OR_RETURN(f, h, 0);
    char **nm = calloc(f->nvars + 1, sizeof(char *));
    int *ty = calloc(f->nvars + 1, sizeof(int));
    for (int i = 0; i < f->nvars; i++) {
        nm[i] = dup(f->vars[i].name);
        ty[i] = f->vars[i].type;
    }
    *names = hand(h, nm, f->nvars, 1);
    *types = hand(h, ty, 0, 0);
    *count = f->nvars;
    return SPSS_OK;
}

API int spssAddVarAttribute(int h, const char *name, const char *attr, int index, const char *text) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    VAR_OR_RETURN(v, f, name);
    if (!attr || !*attr)
        return SPSS_INVALID_ATTRNAME;
    attrs_add(&v->attrs, attr, index, text);
    return SPSS_OK;
}

API int spssGetVarAttributes(int h, const char *name, char ***names, char ***texts, int *count) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    return attrs_get(h, &v->attrs, names, texts, count);
}

/* names of the form name[n] set element n of the array name */
API int spssSetFileAttributes(int h, const char **names, const char **texts, int n) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    attrs_free(&f->attrs);
    for (int i = 0; i < n; i++) {
        const char *bracket = strchr(names[i], '[');
        if (bracket && bracket > names[i]) {
            char *base = strndup(names[i], bracket - names[i]);
            attrs_add(&f->attrs, base, atoi(bracket + 1), texts[i]);
            free(base);
        } else {
            attrs_add(&f->attrs, names[i], -1, texts[i]);
        }
    }
    return SPSS_OK;
}

API int spssGetFileAttributes(int h, char ***names, char ***texts, int *count) {
    FILE_OR_RETURN(f, h, 0);
    return attrs_get(h, &f->attrs, names, texts, count);
}

static int set_text(int h, int varsets, const char *text) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    char **field = varsets ? &f->varsets : &f->mrsets;
    free(*field);
    *field = text && *text ? dup(text) : NULL;
    return SPSS_OK;
}

API int spssSetMultRespDefs(int h, const char *defs) {
    return set_text(h, 0, defs);
}

API int spssSetVariableSets(int h, const char *sets) {
    return set_text(h, 1, sets);
}

API int spssGetMultRespDefsEx(int h, char **defs) {
    FILE_OR_RETURN(f, h, 0);
    if (!f->mrsets)
        return SPSS_NO_MULTRESP;
    *defs = hand(h, dup(f->mrsets), 0, 0);
    return SPSS_OK;
}

API int spssGetVariableSets(int h, char **sets) {
    FILE_OR_RETURN(f, h, 0);
    if (!f->varsets)
        return SPSS_NO_VARSETS;
    *sets = hand(h, dup(f->varsets), 0, 0);
    return SPSS_OK;
}

API int spssSetIdString(int h, const char *id) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    copy_cut(f->id, id ? id : "", sizeof f->id);
    return SPSS_OK;
}

API int spssGetIdString(int h, char *id) {
    FILE_OR_RETURN(f, h, 0);
    strcpy(id, f->id);
    return SPSS_OK;
}

API int spssSetCompression(int h, int compression) {
    FILE_OR_RETURN(f, h, 2);
    DICT_OR_RETURN(f);
    if (compression < 0 || compression > 2)
        return SPSS_INVALID_COMPSW;
    f->compression = compression;
    return SPSS_OK;
}

API int spssGetCompression(int h, int *compression) {
    FILE_OR_RETURN(f, h, 0);
    *compression = f->compression;
    return SPSS_OK;
}

API int spssGetCaseWeightVar(int h, char *name) {
    FILE_OR_RETURN(f, h, 0);
    if (f->weight < 0 || f->weight >= f->nvars)
        return SPSS_NO_CASEWGT;
    copy_cut(name, f->vars[f->weight].name, 65);
    return SPSS_OK;
}

API int spssGetFileEncoding(int h, char *encoding) {
    FILE_OR_RETURN(f, h, 0);
    strcpy(encoding, f->mode == 2 ? "UTF-8" : f->encoding);
    return SPSS_OK;
}

API int spssGetFileCodePage(int h, int *codepage) {
    FILE_OR_RETURN(f, h, 0);
    *codepage = f->mode == 2 ? 65001 : f->codepage;
    return SPSS_OK;
}

API int spssGetDateVariables(int h, int *count, long **info) {
    FILE_OR_RETURN(f, h, 0);
    if (!f->ndate)
        return SPSS_NO_DATEINFO;
    long *out = hand(h, calloc(f->ndate, sizeof(long)), 0, 0);
    for (int i = 0; i < f->ndate; i++)
        out[i] = f->date[i];
    *count = f->ndate;
    *info = out;
    return SPSS_OK;
}

API int spssSetInterfaceEncoding(int encoding) {
    if (encoding != 0 && encoding != 1)
        return SPSS_INVALID_ENCODING;
    interface_encoding = encoding;
    return SPSS_OK;
}

API int spssGetInterfaceEncoding(void) {
    return interface_encoding;
}

API int spssGetNumberofCases(int h, long *n) {
    FILE_OR_RETURN(f, h, 0);
    *n = f->ncases;
    return SPSS_OK;
}

API int spssGetEstimatedNofCases(int h, long *n) {
    return spssGetNumberofCases(h, n);
}

/* bytes of one case: eight for each number and for each started eight bytes of a string */
API int spssGetCaseSize(int h, long *size) {
    FILE_OR_RETURN(f, h, 0);
    *size = 0;
    for (int i = 0; i < f->nvars; i++)
        *size += f->vars[i].type ? (f->vars[i].type + 7) / 8 * 8 : 8;
    return SPSS_OK;
}

/* ---------- data ---------- */

API int spssGetVarHandle(int h, const char *name, double *handle) {
    FILE_OR_RETURN(f, h, 0);
    VAR_OR_RETURN(v, f, name);
    *handle = (double) (v - f->vars);
    return SPSS_OK;
}

/* the cell of variable handle vh in the current case, or NULL */
static cell_t *cell(file_t *f, double vh, int *type) {
    int i = (int) vh;
    if (vh != i || i < 0 || i >= f->nvars)
        return NULL;
    long c = f->mode == 1 ? f->cursor : f->ncases;
    if (c < 0 || c >= (f->mode == 1 ? f->ncases : f->cap))
        return NULL;
    *type = f->vars[i].type;
    return &f->cells[c * f->nvars + i];
}

API int spssReadCaseRecord(int h) {
    FILE_OR_RETURN(f, h, 1);
    if (f->cursor + 1 >= f->ncases)
        return SPSS_FILE_END;
    f->cursor++;
    return SPSS_OK;
}

API int spssGetValueNumeric(int h, double vh, double *value) {
    FILE_OR_RETURN(f, h, 1);
    int type;
    cell_t *c = cell(f, vh, &type);
    if (!c)
        return f->cursor < 0 ? SPSS_INVALID_CASE : SPSS_INVALID_VARHANDLE;
    if (type)
        return SPSS_NUME_EXP;
    *value = c->d;
    return SPSS_OK;
}

API int spssGetValueChar(int h, double vh, char *value, int size) {
    FILE_OR_RETURN(f, h, 1);
    int type;
    cell_t *c = cell(f, vh, &type);
    if (!c)
        return f->cursor < 0 ? SPSS_INVALID_CASE : SPSS_INVALID_VARHANDLE;
    if (!type)
        return SPSS_STR_EXP;
    if (size > 0)
        copy_cut(value, c->s, size);
    return SPSS_OK;
}

API int spssSetValueNumeric(int h, double vh, double value) {
    FILE_OR_RETURN(f, h, 2);
    if (!f->committed)
        return SPSS_DICT_NOTCOMMIT;
    int type;
    cell_t *c = cell(f, vh, &type);
    if (!c)
        return SPSS_INVALID_VARHANDLE;
    if (type)
        return SPSS_NUME_EXP;
    c->d = value;
    return SPSS_OK;
}

/* a value longer than the variable is cut to its width */
API int spssSetValueChar(int h, double vh, const char *value) {
    FILE_OR_RETURN(f, h, 2);
    if (!f->committed)
        return SPSS_DICT_NOTCOMMIT;
    int type;
    cell_t *c = cell(f, vh, &type);
    if (!c)
        return SPSS_INVALID_VARHANDLE;
    if (!type)
        return SPSS_STR_EXP;
    free(c->s);
    c->s = malloc(type + 1);
    copy_cut(c->s, value ? value : "", type + 1);
    return SPSS_OK;
}

API int spssCommitCaseRecord(int h) {
    FILE_OR_RETURN(f, h, 2);
    if (!f->committed)
        return SPSS_DICT_NOTCOMMIT;
    f->ncases++;
    new_case(f);
    return SPSS_OK;
}

/* ---------- dates and times: seconds since 14 October 1582 ---------- */

static long days_from_civil(long y, long m, long d) {
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

static void civil_from_days(long z, int *y, int *m, int *d) {
    z += 719468;
    long era = (z >= 0 ? z : z - 146096) / 146097, doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    *d = (int) (doy - (153 * mp + 2) / 5 + 1);
    *m = (int) (mp < 10 ? mp + 3 : mp - 9);
    *y = (int) (yoe + era * 400 + (*m <= 2));
}

#define EPOCH days_from_civil(1582, 10, 14)

API int spssConvertDate(int day, int month, int year, double *date) {
    if (month < 1 || month > 12 || day < 1)
        return SPSS_INVALID_DATE;
    int y, m, d;
    long days = days_from_civil(year, month, day);
    civil_from_days(days, &y, &m, &d);
    if (d != day || days < EPOCH)
        return SPSS_INVALID_DATE;
    *date = (double) (days - EPOCH) * 86400.0;
    return SPSS_OK;
}

API int spssConvertSPSSDate(int *day, int *month, int *year, double date) {
    if (date < 0 || !isfinite(date))
        return SPSS_INVALID_DATE;
    civil_from_days((long) floor(date / 86400.0) + EPOCH, year, month, day);
    return SPSS_OK;
}

API int spssConvertTime(long day, int hour, int minute, double second, double *time) {
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second >= 60)
        return SPSS_INVALID_TIME;
    *time = day * 86400.0 + hour * 3600.0 + minute * 60.0 + second;
    return SPSS_OK;
}

API int spssConvertSPSSTime(long *day, int *hour, int *minute, double *second, double time) {
    if (!isfinite(time))
        return SPSS_INVALID_TIME;
    *day = (long) floor(time / 86400.0);
    double rest = time - *day * 86400.0;
    *hour = (int) (rest / 3600);
    *minute = (int) ((rest - *hour * 3600.0) / 60);
    *second = rest - *hour * 3600.0 - *minute * 60.0;
    return SPSS_OK;
}
