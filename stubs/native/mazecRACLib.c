/*
 * mazecRACLib: a STAND-IN for the commercial native handwriting recognizer that MazecRACLibJNI,
 * RACConfig and RACExecContext bind to (and ConvertEngine, for RACConfig's settings). The real
 * engine is not rebuilt; this small library only lets the project's code run, computing every
 * answer from the strokes it is given:
 *  - strokes are split into character blocks where the horizontal gap is wide against the guideline
 *    height, and into words where it is wider than the word-spacing coefficient times that height;
 *  - each block's normalised strokes are compared with a few built-in one- and two-stroke shapes
 *    and with the forms learned for the recognizer; candidates the filter excludes, or not written
 *    in the scripts of the recognizer's language, are left out;
 *  - for Latin languages a block is a word, whose candidates are made of its letters' candidates;
 *  - learned forms are kept in the file set by recognizer_setLearningDictinaryPath.
 * Built by the pom with gcc into target/native/libmazecRACLib.so (empty.c gives the other three).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RAC(name) JNICALL Java_com_zenvitec_mazec_MazecRACLibJNI_##name
#define PKG "com/zenvitec/mazec/"
#define RS 16           /* points per resampled stroke */
#define RW 32           /* points per resampled whole path */
#define MAXC 10         /* candidates per block */
#define CHAR_GAP 0.1f   /* a gap wider than this times the line height ends a character */

typedef struct { int ns; const int *cnt; const float *xy; } Shape;   /* xy: x,y pairs */
typedef struct { int ns; float *st; float wh[RW * 2]; } Prep;         /* normalised, resampled */

typedef struct { char *ch; int ns; int *cnt; float *xy; float top, base; long when; } Entry;
typedef struct { char *path; Entry *e; int n; } Store;
typedef struct { int mode, refs; char *lang; Store st[2]; } Recognizer;   /* st[type - 1] */

typedef struct { int ns, np; int *cnt, *off; float *xy, *bb; jlong *ord; } Ink;
typedef struct { int n, *s; float l, t, r, b; int brk, nc, sel, picked; char **c; } Block;
typedef struct {
	int refs; Recognizer *rec; Ink k;
	float top, base, coef; int filter;
	float *split, *join; int nsplit, njoin;
	Block *b; int nb;
	Block alt[3][2]; int altn[3], nalt;
} Result;
/* The guideline height of a result, 1 without guidelines. */
static float result_height(const Result *r) { return r->base > r->top ? r->base - r->top : 1; }
typedef struct { int n; jlong *ord; char *text; } Sel;   /* text NULL: a block selection */
typedef struct { Recognizer *rec; float g[4], coef; int filter; Sel *sel; int nsel; Result *last; } Context;
typedef struct { char *lang; int filter, conv, learn; } Config;
typedef struct { volatile int canceled; } Exec;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct { char lang[32]; int type, limit; } limits[16];
static int nlimits;

/* ---------------------------------------------------------------- built-in shapes */

/* The texts of a shape, most likely first; its strokes in a unit box, y downwards. */
typedef struct { const char *texts[6]; int ns; int cnt[2]; float xy[34]; Prep p; } Tpl;
static Tpl tpl[] = {
	{ { "l", "1", "I", "|", "ㅣ" }, 1, { 2 }, { .5f, 0, .5f, 1 } },
	{ { "-", "一", "ー", "ㅡ" }, 1, { 2 }, { 0, .5f, 1, .5f } },
	{ { "/", "ノ" }, 1, { 2 }, { 1, 0, 0, 1 } },
	{ { "v", "V" }, 1, { 3 }, { 0, 0, .5f, 1, 1, 0 } },
	{ { "へ", "ヘ", "^" }, 1, { 3 }, { 0, .7f, .3f, .3f, 1, .9f } },
	{ { "o", "0", "O", "〇", "ㅇ" }, 1, { 17 }, { 0 } },   /* a loop from the top, anticlockwise: filled in below */
	{ { "+", "十", "t" }, 2, { 2, 2 }, { 0, .5f, 1, .5f, .5f, 0, .5f, 1 } },
	{ { "x", "X", "×", "メ" }, 2, { 2, 2 }, { 0, 0, 1, 1, 1, 0, 0, 1 } },
	{ { "=", "二", "ニ", "こ" }, 2, { 2, 2 }, { .1f, .3f, .9f, .3f, 0, .7f, 1, .7f } },
};
#define NTPL ((int)(sizeof tpl / sizeof tpl[0]))

static void resample(const float *p, int n, float *o, int m)
{
	float len = 0, acc = 0;
	int i, j = 0, k;
	if (n <= 0) { memset(o, 0, sizeof(float) * 2 * m); return; }
	for (i = 1; i < n; i++) len += hypotf(p[2 * i] - p[2 * i - 2], p[2 * i + 1] - p[2 * i - 1]);
	for (k = 0; k < m; k++) {
		float d = len * k / (m - 1), sl = 0;
		while (j < n - 1) {
			sl = hypotf(p[2 * j + 2] - p[2 * j], p[2 * j + 3] - p[2 * j + 1]);
			if (sl > 0 && acc + sl >= d) break;
			acc += sl;
			j++;
		}
		if (j >= n - 1) { o[2 * k] = p[2 * n - 2]; o[2 * k + 1] = p[2 * n - 1]; continue; }
		float t = (d - acc) / sl;
		o[2 * k] = p[2 * j] + t * (p[2 * j + 2] - p[2 * j]);
		o[2 * k + 1] = p[2 * j + 1] + t * (p[2 * j + 3] - p[2 * j + 1]);
	}
}

/* Centres the shape on its bounding box, scales its longer side to 1 and resamples it. */
static void prep(const Shape *s, Prep *p)
{
	int i, np = 0, off = 0;
	float x0 = 1e30f, y0 = 1e30f, x1 = -1e30f, y1 = -1e30f;
	for (i = 0; i < s->ns; i++) np += s->cnt[i];
	for (i = 0; i < np; i++) {
		x0 = fminf(x0, s->xy[2 * i]); x1 = fmaxf(x1, s->xy[2 * i]);
		y0 = fminf(y0, s->xy[2 * i + 1]); y1 = fmaxf(y1, s->xy[2 * i + 1]);
	}
	float sc = fmaxf(x1 - x0, y1 - y0), *t = malloc(sizeof(float) * 2 * (np + 1));
	if (sc < 1e-6f) sc = 1;
	for (i = 0; i < np; i++) {
		t[2 * i] = (s->xy[2 * i] - (x0 + x1) / 2) / sc;
		t[2 * i + 1] = (s->xy[2 * i + 1] - (y0 + y1) / 2) / sc;
	}
	p->ns = s->ns;
	p->st = malloc(sizeof(float) * 2 * RS * (s->ns + 1));
	for (i = 0; i < s->ns; off += s->cnt[i++]) resample(t + 2 * off, s->cnt[i], p->st + 2 * RS * i, RS);
	resample(t, np, p->wh, RW);
	free(t);
}

static float pdist(const float *a, const float *b, int m, int rev)
{
	float d = 0;
	for (int k = 0; k < m; k++) {
		int j = rev ? m - 1 - k : k;
		d += hypotf(a[2 * k] - b[2 * j], a[2 * k + 1] - b[2 * j + 1]);
	}
	return d / m;
}

/* Either drawing direction of a stroke matches. */
static float sdist(const float *a, const float *b, int m) { return fminf(pdist(a, b, m, 0), pdist(a, b, m, 1)); }

/* Stroke by stroke when the counts agree (two strokes in either order), else the whole path. */
static float shape_dist(const Prep *a, const Prep *b)
{
	if (a->ns != b->ns || a->ns == 0) return sdist(a->wh, b->wh, RW) + 0.3f * abs(a->ns - b->ns);
	float d = 0;
	for (int i = 0; i < a->ns; i++) d += sdist(a->st + 2 * RS * i, b->st + 2 * RS * i, RS);
	if (a->ns == 2)
		d = fminf(d, sdist(a->st, b->st + 2 * RS, RS) + sdist(a->st + 2 * RS, b->st, RS));
	return d / a->ns;
}

static void init_templates(void)
{
	static int done;
	if (done) return;
	for (int k = 0; k < 17; k++) {
		tpl[5].xy[2 * k] = .5f - .5f * sinf(2 * (float)M_PI * k / 16);
		tpl[5].xy[2 * k + 1] = .5f - .5f * cosf(2 * (float)M_PI * k / 16);
	}
	for (int i = 0; i < NTPL; i++) {
		Shape s = { tpl[i].ns, tpl[i].cnt, tpl[i].xy };
		prep(&s, &tpl[i].p);
	}
	done = 1;
}

/* ---------------------------------------------------------------- characters and filters */

/* Reads one code point of (modified) UTF-8. */
static unsigned utf8(const char **s)
{
	const unsigned char *p = (const unsigned char *)*s;
	unsigned c = *p++;
	if (c >= 0xE0) { c = (c & 0x0F) << 12 | (p[0] & 0x3F) << 6 | (p[1] & 0x3F); p += 2; }
	else if (c >= 0xC0) { c = (c & 0x1F) << 6 | (p[0] & 0x3F); p++; }
	*s = (const char *)p;
	return c;
}

/* Category bits as HwrCandidatesView reads them: 1 hiragana, 2 katakana, 4 alphabet, 8 number,
 * 16 symbol, 32 kanji, 256 hangul. The long vowel mark is katakana and hiragana. */
static int category(unsigned c)
{
	if (c == 0x30FC) return 2 | 1;
	if (c >= 0x3041 && c <= 0x309F) return 1;
	if ((c >= 0x30A0 && c <= 0x30FF) || (c >= 0xFF66 && c <= 0xFF9F)) return 2;
	if ((c >= '0' && c <= '9') || (c >= 0xFF10 && c <= 0xFF19)) return 8;
	if ((c | 0x20) >= 'a' && (c | 0x20) <= 'z') return 4;
	if ((c >= 0xFF21 && c <= 0xFF3A) || (c >= 0xFF41 && c <= 0xFF5A)) return 4;
	if (c >= 0xC0 && c <= 0x24F && c != 0xD7 && c != 0xF7) return 4;
	if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || c == 0x3005 || c == 0x3007) return 32;
	if ((c >= 0xAC00 && c <= 0xD7A3) || (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F)) return 256;
	return 16;
}

static int is_upper(unsigned c) { return (c >= 'A' && c <= 'Z') || (c >= 0xFF21 && c <= 0xFF3A) || (c >= 0xC0 && c <= 0xDE); }
static int is_lower(unsigned c) { return (c >= 'a' && c <= 'z') || (c >= 0xFF41 && c <= 0xFF5A) || (c >= 0xDF && c <= 0xFF); }

#define LATIN (4 | 8 | 16)

/* The categories of the scripts a language is written in: letters, digits and symbols, and for
 * the CJK languages (as LocaleUtil names them) their own scripts as well. */
static int scripts(const char *lang)
{
	static const struct { const char *lang; int k; } cjk[] = {
		{ "ja_JP", 1 | 2 | 32 }, { "zh_CN", 32 }, { "zh_TW", 32 }, { "ko_KR", 256 } };
	for (int i = 0; i < 4; i++) if (lang && !strcmp(lang, cjk[i].lang)) return LATIN | cjk[i].k;
	return LATIN;
}

/* Filter codes of MazecIms / MenuSelectFilter: 0 all, 1 hiragana, 2 katakana, 3 alphabet, 4 number,
 * 7 symbol, 8 kanji, 9 upper case, 10 lower case, 11 alphanumeric, 12 hangul. Characters outside
 * the scripts (see scripts) are not allowed either. */
static int allowed(int filter, int kinds, const char *text)
{
	while (*text) {
		unsigned c = utf8(&text);
		int k = category(c), ok;
		if (!(k & kinds)) return 0;
		switch (filter) {
		case 1: ok = k & 1; break;
		case 2: ok = k & 2; break;
		case 3: ok = k & 4; break;
		case 4: ok = k & 8; break;
		case 7: ok = k & 16; break;
		case 8: ok = k & 32; break;
		case 9: ok = (k & 4) && is_upper(c); break;
		case 10: ok = (k & 4) && is_lower(c); break;
		case 11: ok = k & (4 | 8); break;
		case 12: ok = k & 256; break;
		default: ok = 1;
		}
		if (!ok) return 0;
	}
	return 1;
}

/* ---------------------------------------------------------------- strokes and blocks */

static void ink_free(Ink *k) { free(k->cnt); free(k->off); free(k->xy); free(k->bb); free(k->ord); memset(k, 0, sizeof *k); }

/* Copies the parallel arrays the Java side flattens: ns strokes of cnt[i] points each. */
static int ink_read(JNIEnv *e, Ink *k, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ord, int ns)
{
	memset(k, 0, sizeof *k);
	if (!xs || !ys || !cnt || ns < 0 || (*e)->GetArrayLength(e, cnt) < ns) return 0;
	k->ns = ns;
	k->cnt = calloc(ns + 1, sizeof(int));
	k->off = calloc(ns + 1, sizeof(int));
	k->ord = calloc(ns + 1, sizeof(jlong));
	k->bb = calloc(4 * (ns + 1), sizeof(float));
	(*e)->GetIntArrayRegion(e, cnt, 0, ns, k->cnt);
	for (int i = 0; i < ns; i++) {
		if (k->cnt[i] < 0) k->cnt[i] = 0;
		k->off[i] = k->np;
		k->np += k->cnt[i];
		k->ord[i] = i;
	}
	if (ord && (*e)->GetArrayLength(e, ord) >= ns) (*e)->GetLongArrayRegion(e, ord, 0, ns, k->ord);
	if ((*e)->GetArrayLength(e, xs) < k->np || (*e)->GetArrayLength(e, ys) < k->np) { ink_free(k); return 0; }
	float *x = malloc(sizeof(float) * (k->np + 1)), *y = malloc(sizeof(float) * (k->np + 1));
	(*e)->GetFloatArrayRegion(e, xs, 0, k->np, x);
	(*e)->GetFloatArrayRegion(e, ys, 0, k->np, y);
	k->xy = malloc(sizeof(float) * 2 * (k->np + 1));
	for (int i = 0; i < k->np; i++) { k->xy[2 * i] = x[i]; k->xy[2 * i + 1] = y[i]; }
	free(x); free(y);
	for (int i = 0; i < ns; i++) {
		float *b = k->bb + 4 * i, *p = k->xy + 2 * k->off[i];
		if (!k->cnt[i]) continue;
		b[0] = b[2] = p[0]; b[1] = b[3] = p[1];
		for (int j = 1; j < k->cnt[i]; j++) {
			b[0] = fminf(b[0], p[2 * j]); b[2] = fmaxf(b[2], p[2 * j]);
			b[1] = fminf(b[1], p[2 * j + 1]); b[3] = fmaxf(b[3], p[2 * j + 1]);
		}
	}
	return 1;
}

static float *floats(JNIEnv *e, jfloatArray a, int *n)
{
	*n = a ? (*e)->GetArrayLength(e, a) : 0;
	float *f = malloc(sizeof(float) * (*n + 1));
	if (*n) (*e)->GetFloatArrayRegion(e, a, 0, *n, f);
	return f;
}

static void block_free(Block *b)
{
	for (int i = 0; i < b->nc; i++) free(b->c[i]);
	free(b->c); free(b->s);
	memset(b, 0, sizeof *b);
}

static void block_bounds(const Ink *k, Block *b)
{
	b->l = b->t = 1e30f; b->r = b->b = -1e30f;
	for (int i = 0; i < b->n; i++) {
		const float *q = k->bb + 4 * b->s[i];
		b->l = fminf(b->l, q[0]); b->t = fminf(b->t, q[1]);
		b->r = fmaxf(b->r, q[2]); b->b = fmaxf(b->b, q[3]);
	}
}

static float centre(const Block *b) { return (b->l + b->r) / 2; }

static int by_left(const void *a, const void *b)
{
	const Block *p = a, *q = b;
	return p->l < q->l ? -1 : p->l > q->l ? 1 : p->s[0] - q->s[0];
}

static int cmp_int(const void *a, const void *b) { return *(const int *)a - *(const int *)b; }

static Block block_of(const Ink *k, const int *s, int n)
{
	Block b = { 0 };
	b.s = malloc(sizeof(int) * (n + 1));
	memcpy(b.s, s, sizeof(int) * n);
	b.n = n;
	qsort(b.s, n, sizeof(int), cmp_int);
	block_bounds(k, &b);
	return b;
}

/* Sorts the blocks, marks a word break before a block whose gap exceeds the word gap (coef times
 * the height, words only when coef > 0) or that a split position separates from the one before;
 * a join position then removes such a break or, with merge, joins the two blocks. */
static void order_blocks(const Ink *k, Block *b, int *nb, float h, float coef,
	const float *split, int nsplit, const float *join, int njoin, int merge)
{
	int i, j;
	for (i = 0; i < *nb; i++) { qsort(b[i].s, b[i].n, sizeof(int), cmp_int); block_bounds(k, &b[i]); }
	qsort(b, *nb, sizeof(Block), by_left);
	float right = -1e30f;
	for (i = 0; i < *nb; i++) {
		b[i].brk = 0;
		if (i && coef > 0) {
			b[i].brk = b[i].l - right > fmaxf(coef, CHAR_GAP) * h;
			for (j = 0; j < nsplit; j++) b[i].brk |= centre(&b[i - 1]) < split[j] && split[j] <= centre(&b[i]);
		}
		right = fmaxf(right, b[i].r);
	}
	for (j = 0; j < njoin; j++)
		for (i = 1; i < *nb; i++) {
			if (!(centre(&b[i - 1]) < join[j] && join[j] <= centre(&b[i]))) continue;
			if (b[i].brk) { b[i].brk = 0; break; }
			if (!merge) break;
			b[i - 1].s = realloc(b[i - 1].s, sizeof(int) * (b[i - 1].n + b[i].n));
			memcpy(b[i - 1].s + b[i - 1].n, b[i].s, sizeof(int) * b[i].n);
			b[i - 1].n += b[i].n;
			qsort(b[i - 1].s, b[i - 1].n, sizeof(int), cmp_int);
			block_bounds(k, &b[i - 1]);
			block_free(&b[i]);
			memmove(b + i, b + i + 1, sizeof(Block) * (*nb - i - 1));
			(*nb)--;
			break;
		}
}

static int has_ord(const Sel *s, jlong o)
{
	for (int i = 0; i < s->n; i++) if (s->ord[i] == o) return 1;
	return 0;
}

/* Character blocks: strokes sorted by their left edge join the block before them unless the gap
 * to its right edge is wider than CHAR_GAP times the height. Split positions cut a block in two,
 * block selections (sel entries without text) group their strokes. Returns the block count. */
static int segment(const Ink *k, float h, float coef, const float *split, int nsplit,
	const float *join, int njoin, const Sel *sel, int nsel, Block **out)
{
	int i, j, n = k->ns, nl = 0, *lab = malloc(sizeof(int) * (n + 1)), *idx = malloc(sizeof(int) * (n + 1));
	float right = 0;
	for (i = 0; i < n; i++) idx[i] = i;
	for (i = 1; i < n; i++)   /* insertion sort by left edge, stable */
		for (j = i; j > 0 && k->bb[4 * idx[j - 1]] > k->bb[4 * idx[j]]; j--) { int t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
	for (i = 0; i < n; i++) {
		const float *q = k->bb + 4 * idx[i];
		if (i == 0 || q[0] - right > CHAR_GAP * h) { nl++; right = q[2]; }
		lab[idx[i]] = nl - 1;
		right = fmaxf(right, q[2]);
	}
	for (j = 0; j < nsplit; j++) {
		int L, lo, hi, nlab = nl;
		for (L = 0; L < nlab; L++) {
			for (lo = hi = 0, i = 0; i < n; i++)
				if (lab[i] == L) { if ((k->bb[4 * i] + k->bb[4 * i + 2]) / 2 < split[j]) lo = 1; else hi = 1; }
			if (!lo || !hi) continue;
			for (i = 0; i < n; i++)
				if (lab[i] == L && (k->bb[4 * i] + k->bb[4 * i + 2]) / 2 >= split[j]) lab[i] = nl;
			nl++;
		}
	}
	for (j = 0; j < nsel; j++) {
		if (sel[j].text) continue;
		for (i = 0; i < n; i++) if (has_ord(&sel[j], k->ord[i])) lab[i] = nl;
		nl++;
	}
	Block *b = calloc(nl + 1, sizeof(Block));
	int nb = 0;
	for (int L = 0; L < nl; L++) {
		Block *c = &b[nb];
		for (i = 0; i < n; i++) if (lab[i] == L) { c->s = realloc(c->s, sizeof(int) * (c->n + 1)); c->s[c->n++] = i; }
		if (c->n) nb++;
	}
	free(lab); free(idx);
	order_blocks(k, b, &nb, h, coef, split, nsplit, join, njoin, 1);
	*out = b;
	return nb;
}

/* Blocks without a word break before them join the block before: one block a word. Returns the
 * block count. */
static int join_words(const Ink *k, Block *b, int nb)
{
	int nw = 0;
	for (int i = 0; i < nb; i++) {
		if (i && !b[i].brk) {
			Block *w = &b[nw - 1];
			w->s = realloc(w->s, sizeof(int) * (w->n + b[i].n));
			memcpy(w->s + w->n, b[i].s, sizeof(int) * b[i].n);
			w->n += b[i].n;
			block_free(&b[i]);
		} else if (i != nw) {
			b[nw++] = b[i];
		} else {
			nw++;
		}
	}
	for (int i = 0; i < nw; i++) { qsort(b[i].s, b[i].n, sizeof(int), cmp_int); block_bounds(k, &b[i]); }
	return nw;
}

/* ---------------------------------------------------------------- ranking */

typedef struct { const char *text; float d; int seq; } Cand;

static int by_score(const void *a, const void *b)
{
	const Cand *p = a, *q = b;
	return p->d < q->d ? -1 : p->d > q->d ? 1 : p->seq - q->seq;
}

static Shape block_shape(const Ink *k, const Block *b, int **cnt, float **xy)
{
	int i, np = 0;
	*cnt = malloc(sizeof(int) * (b->n + 1));
	for (i = 0; i < b->n; i++) np += (*cnt)[i] = k->cnt[b->s[i]];
	*xy = malloc(sizeof(float) * 2 * (np + 1));
	for (np = 0, i = 0; i < b->n; np += k->cnt[b->s[i++]])
		memcpy(*xy + 2 * np, k->xy + 2 * k->off[b->s[i]], sizeof(float) * 2 * k->cnt[b->s[i]]);
	Shape s = { b->n, *cnt, *xy };
	return s;
}

/* A candidate selection for exactly the block's strokes is selected (put in front when it is not
 * among the candidates). */
static void choose(const Ink *k, Block *b, const Sel *sel, int nsel)
{
	int i, j;
	for (j = 0; j < nsel; j++) {
		if (!sel[j].text || sel[j].n != b->n) continue;
		for (i = 0; i < b->n && has_ord(&sel[j], k->ord[b->s[i]]); i++);
		if (i < b->n) continue;
		for (i = 0; i < b->nc && strcmp(b->c[i], sel[j].text); i++);
		if (i == b->nc) {   /* not among them: put in front */
			if (b->nc == MAXC) free(b->c[--b->nc]);
			memmove(b->c + 1, b->c, sizeof(char *) * b->nc++);
			b->c[i = 0] = strdup(sel[j].text);
		}
		b->sel = i;
		b->picked = 1;
	}
}

/* Ranks the block's candidates: built-in shapes and the recognizer's learned forms (preferred),
 * the filter's exclusions and other scripts than the language's left out; then chooses. */
static void rank(const Recognizer *rec, const Ink *k, Block *b, int filter, const Sel *sel, int nsel)
{
	int i, j, n = 0, *cnt, m = 0, kinds = scripts(rec ? rec->lang : NULL);
	float *xy;
	Shape s = block_shape(k, b, &cnt, &xy);
	Prep p, q;
	init_templates();
	prep(&s, &p);
	for (i = 0; rec && i < 2; i++) m += rec->st[i].n;
	Cand *c = malloc(sizeof(Cand) * (m + 6 * NTPL));
	for (i = 0; i < NTPL; i++) {
		float d = shape_dist(&p, &tpl[i].p);
		for (j = 0; j < 6 && tpl[i].texts[j]; j++, n++) c[n] = (Cand){ tpl[i].texts[j], d, n };
	}
	for (i = 0; rec && i < 2; i++)
		for (j = 0; j < rec->st[i].n; j++) {
			Entry *e = &rec->st[i].e[j];
			Shape es = { e->ns, e->cnt, e->xy };
			prep(&es, &q);
			c[n] = (Cand){ e->ch, shape_dist(&p, &q) * 0.5f, n };
			n++;
			free(q.st);
		}
	qsort(c, n, sizeof(Cand), by_score);
	b->c = calloc(MAXC + 1, sizeof(char *));
	b->nc = b->sel = b->picked = 0;
	for (i = 0; i < n && b->nc < MAXC; i++) {
		int dup = 0;
		for (j = 0; j < b->nc; j++) dup |= !strcmp(b->c[j], c[i].text);
		if (!dup && allowed(filter, kinds, c[i].text)) b->c[b->nc++] = strdup(c[i].text);
	}
	choose(k, b, sel, nsel);
	free(c); free(p.st); free(cnt); free(xy);
}

/* The block's letters, split as segment splits characters: its strokes by left edge, the next
 * letter where the gap to the right edge before is wider than CHAR_GAP times the height. */
static int letters(const Ink *k, const Block *b, float h, Block **out)
{
	int i, j, n = 0, *s = malloc(sizeof(int) * (b->n + 1));
	float right;
	memcpy(s, b->s, sizeof(int) * b->n);
	for (i = 1; i < b->n; i++)   /* by left edge */
		for (j = i; j > 0 && k->bb[4 * s[j - 1]] > k->bb[4 * s[j]]; j--) { int t = s[j]; s[j] = s[j - 1]; s[j - 1] = t; }
	*out = calloc(b->n + 1, sizeof(Block));
	for (i = 0; i < b->n; i = j) {
		for (right = k->bb[4 * s[i] + 2], j = i + 1; j < b->n && k->bb[4 * s[j]] - right <= CHAR_GAP * h; j++)
			right = fmaxf(right, k->bb[4 * s[j] + 2]);
		(*out)[n++] = block_of(k, s + i, j - i);
	}
	free(s);
	return n;
}

/* Ranks a block of a Latin language as a word: each letter is ranked, and the words made of their
 * candidates are ranked by the sum of the candidates' places, best first (a beam of MAXC words,
 * ties in the order made). Other languages and one-letter words are ranked as one character. */
static void rank_word(const Recognizer *rec, const Ink *k, Block *b, int filter, float h, const Sel *sel, int nsel)
{
	Block *l = NULL;
	Cand w[MAXC], x[MAXC * MAXC];
	int i, j, q, n = 1, nx, nl = scripts(rec ? rec->lang : NULL) == LATIN ? letters(k, b, h, &l) : 0;
	if (nl < 2) {
		for (i = 0; i < nl; i++) block_free(&l[i]);
		free(l);
		rank(rec, k, b, filter, sel, nsel);
		return;
	}
	w[0] = (Cand){ strdup(""), 0, 0 };
	for (i = 0; i < nl; i++) {
		rank(rec, k, &l[i], filter, NULL, 0);
		for (nx = 0, j = 0; j < n; free((char *)w[j++].text))
			for (q = 0; q < l[i].nc; q++, nx++) {
				char *t = malloc(strlen(w[j].text) + strlen(l[i].c[q]) + 1);
				x[nx] = (Cand){ strcat(strcpy(t, w[j].text), l[i].c[q]), w[j].d + q, nx };
			}
		qsort(x, nx, sizeof(Cand), by_score);
		for (j = 0; j < nx; j++) if (j < MAXC) w[j] = x[j]; else free((char *)x[j].text);
		n = nx < MAXC ? nx : MAXC;
		block_free(&l[i]);
	}
	free(l);
	b->c = calloc(MAXC + 1, sizeof(char *));
	b->sel = b->picked = 0;
	for (b->nc = 0; b->nc < n; b->nc++) b->c[b->nc] = (char *)w[b->nc].text;
	choose(k, b, sel, nsel);
}

/* ---------------------------------------------------------------- recognizer, learning store */

static void rec_release(Recognizer *r)
{
	if (!r || --r->refs > 0) return;
	for (int t = 0; t < 2; t++) {
		for (int i = 0; i < r->st[t].n; i++) { free(r->st[t].e[i].ch); free(r->st[t].e[i].cnt); free(r->st[t].e[i].xy); }
		free(r->st[t].e); free(r->st[t].path);
	}
	free(r->lang); free(r);
}

static Store *store(Recognizer *r, int type) { return r && (type == 1 || type == 2) ? &r->st[type - 1] : NULL; }

/* One entry a line: time top base strokes counts... x y... character */
static void store_save(const Store *s)
{
	FILE *f = s->path ? fopen(s->path, "w") : NULL;
	if (!f) return;
	for (int i = 0; i < s->n; i++) {
		Entry *e = &s->e[i];
		int np = 0;
		fprintf(f, "%ld %g %g %d", e->when, e->top, e->base, e->ns);
		for (int j = 0; j < e->ns; j++) { fprintf(f, " %d", e->cnt[j]); np += e->cnt[j]; }
		for (int j = 0; j < 2 * np; j++) fprintf(f, " %g", e->xy[j]);
		fprintf(f, " %s\n", e->ch);
	}
	fclose(f);
}

static void store_add(Store *s, Entry e)
{
	s->e = realloc(s->e, sizeof(Entry) * (s->n + 1));
	s->e[s->n++] = e;
}

static void store_delete(Store *s, int i)
{
	free(s->e[i].ch); free(s->e[i].cnt); free(s->e[i].xy);
	memmove(s->e + i, s->e + i + 1, sizeof(Entry) * (s->n - i - 1));
	s->n--;
}

static void store_load(Store *s)
{
	char *line = NULL, *p;
	size_t cap = 0;
	FILE *f = fopen(s->path, "r");
	while (s->n) store_delete(s, s->n - 1);
	if (!f) return;
	while (getline(&line, &cap, f) > 0) {
		Entry e = { 0 };
		int np = 0;
		e.when = strtol(line, &p, 10);
		e.top = strtof(p, &p);
		e.base = strtof(p, &p);
		e.ns = (int)strtol(p, &p, 10);
		if (e.ns <= 0 || e.ns > 1000) continue;
		e.cnt = malloc(sizeof(int) * e.ns);
		for (int j = 0; j < e.ns; j++) np += e.cnt[j] = (int)strtol(p, &p, 10);
		e.xy = malloc(sizeof(float) * (2 * np + 1));
		for (int j = 0; j < 2 * np; j++) e.xy[j] = strtof(p, &p);
		p += *p == ' ';
		p[strcspn(p, "\n")] = 0;
		e.ch = strdup(p);
		store_add(s, e);
	}
	free(line);
	fclose(f);
}

static int limit_of(const char *lang, int type)
{
	for (int i = 0; i < nlimits; i++)
		if (limits[i].type == type && lang && !strcmp(limits[i].lang, lang)) return limits[i].limit;
	return 0;
}

/* Adds a form to the store (the oldest goes when the language's limit is reached) and saves it. */
static int learn(Recognizer *r, int type, const char *ch, int ns, const int *cnt, const float *xy, float top, float base)
{
	Store *s = store(r, type);
	int np = 0, lim = limit_of(r ? r->lang : NULL, type);
	if (!s || !ch || !*ch || ns <= 0) return -1;
	for (int i = 0; i < ns; i++) np += cnt[i];
	if (!np) return -1;
	while (lim > 0 && s->n >= lim) store_delete(s, 0);
	Entry e = { strdup(ch), ns, malloc(sizeof(int) * ns), malloc(sizeof(float) * 2 * np), top, base, (long)time(NULL) };
	memcpy(e.cnt, cnt, sizeof(int) * ns);
	memcpy(e.xy, xy, sizeof(float) * 2 * np);
	store_add(s, e);
	store_save(s);
	return s->n - 1;
}

static jobject info_object(JNIEnv *env, const Store *s, int type, int i)
{
	jclass c = (*env)->FindClass(env, PKG "recognizer/HwRecognitionLearningInfo");
	if (!s || i < 0 || i >= s->n) {
		jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(I)V");
		return (*env)->NewObject(env, c, m, -1);
	}
	Entry *e = &s->e[i];
	int np = 0;
	char date[32];
	time_t t = e->when;
	for (int j = 0; j < e->ns; j++) np += e->cnt[j];
	jfloatArray pts = (*env)->NewFloatArray(env, 2 * np);
	jintArray cnt = (*env)->NewIntArray(env, e->ns);
	(*env)->SetFloatArrayRegion(env, pts, 0, 2 * np, e->xy);
	(*env)->SetIntArrayRegion(env, cnt, 0, e->ns, e->cnt);
	strftime(date, sizeof date, "%Y/%m/%d %H:%M:%S", localtime(&t));
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;[F[IFFLjava/lang/String;III)V");
	return (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, e->ch), pts, cnt, e->top, e->base,
		(*env)->NewStringUTF(env, date), type, i, 0);
}

/* ---------------------------------------------------------------- results */

static void result_release(Result *r)
{
	if (!r || --r->refs > 0) return;
	for (int i = 0; i < r->nb; i++) block_free(&r->b[i]);
	for (int i = 0; i < r->nalt; i++) for (int j = 0; j < r->altn[i]; j++) block_free(&r->alt[i][j]);
	free(r->b); free(r->split); free(r->join);
	ink_free(&r->k);
	rec_release(r->rec);
	free(r);
}

/* Sets an element of a Java array and drops the local reference, as loops make many. */
static void put(JNIEnv *e, jobjectArray a, int i, jobject o)
{
	(*e)->SetObjectArrayElement(e, a, i, o);
	(*e)->DeleteLocalRef(e, o);
}

static jobject candidates_object(JNIEnv *env, const Result *r, const Block *b)
{
	jclass cc = (*env)->FindClass(env, PKG "recognizer/HwCandidate");
	jclass hc = (*env)->FindClass(env, PKG "recognizer/HwCandidates");
	jmethodID cm = (*env)->GetMethodID(env, cc, "<init>", "(Ljava/lang/String;)V");
	jmethodID hm = (*env)->GetMethodID(env, hc, "<init>", "(II[L" PKG "recognizer/HwCandidate;[JI)V");
	jobjectArray a = (*env)->NewObjectArray(env, b->nc, cc, NULL);
	jlongArray o = (*env)->NewLongArray(env, b->n);
	for (int i = 0; i < b->nc; i++) {
		jstring s = (*env)->NewStringUTF(env, b->c[i]);
		put(env, a, i, (*env)->NewObject(env, cc, cm, s));
		(*env)->DeleteLocalRef(env, s);
	}
	for (int i = 0; i < b->n; i++) (*env)->SetLongArrayRegion(env, o, i, 1, &r->k.ord[b->s[i]]);
	return (*env)->NewObject(env, hc, hm, b->n ? b->s[0] : 0, b->n ? b->s[b->n - 1] : 0, a, o, b->sel);
}

static jobject stroke_block(JNIEnv *env, const Ink *k, const Block *b, float top, float base, float l, float r)
{
	jclass c = (*env)->FindClass(env, PKG "stroke/StrokeBlock");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(FFFFFFFF[J)V");
	jlongArray o = (*env)->NewLongArray(env, b ? b->n : 0);
	for (int i = 0; b && i < b->n; i++) (*env)->SetLongArrayRegion(env, o, i, 1, &k->ord[b->s[i]]);
	float t = b ? b->t : top, bt = b ? b->b : base;
	return (*env)->NewObject(env, c, m, l, t, r, bt, l, fminf(t, top), r, fmaxf(bt, base), o);
}

/* The stroke index of an order, or -1. */
static int stroke_of(const Ink *k, jlong o)
{
	for (int i = 0; i < k->ns; i++) if (k->ord[i] == o) return i;
	return -1;
}

/* ================================================================ JNI: MazecRACLibJNI */

JNIEXPORT void RAC(setIMResourceDirectory)(JNIEnv *e, jclass c, jstring path)
{
	/* the stand-in reads no language resources */
}

JNIEXPORT jstring RAC(getVersion)(JNIEnv *e, jclass c, jlong h)
{
	return (*e)->NewStringUTF(e, "stand-in recognizer 1.0");
}

static char *jstr(JNIEnv *e, jstring s)
{
	if (!s) return NULL;
	const char *u = (*e)->GetStringUTFChars(e, s, NULL);
	char *d = strdup(u);
	(*e)->ReleaseStringUTFChars(e, s, u);
	return d;
}

JNIEXPORT jlong RAC(createRecognizer)(JNIEnv *e, jclass c, jint mode, jstring lang)
{
	Recognizer *r = calloc(1, sizeof *r);
	r->mode = mode;
	r->refs = 1;
	r->lang = jstr(e, lang);
	return (jlong)(intptr_t)r;
}

JNIEXPORT void RAC(destroyRecognizer)(JNIEnv *e, jclass c, jlong h)
{
	pthread_mutex_lock(&lock);
	rec_release((Recognizer *)(intptr_t)h);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong RAC(createContext)(JNIEnv *e, jclass c, jlong h)
{
	Recognizer *r = (Recognizer *)(intptr_t)h;
	if (!r) return 0;
	Context *x = calloc(1, sizeof *x);
	pthread_mutex_lock(&lock);
	r->refs++;
	pthread_mutex_unlock(&lock);
	x->rec = r;
	return (jlong)(intptr_t)x;
}

static void clear_selection(Context *x)
{
	for (int i = 0; i < x->nsel; i++) { free(x->sel[i].ord); free(x->sel[i].text); }
	free(x->sel);
	x->sel = NULL;
	x->nsel = 0;
}

JNIEXPORT void RAC(destroyContext)(JNIEnv *e, jclass c, jlong h, jlong hc)
{
	Context *x = (Context *)(intptr_t)hc;
	if (!x) return;
	pthread_mutex_lock(&lock);
	clear_selection(x);
	result_release(x->last);
	rec_release(x->rec);
	free(x);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void RAC(setGuidelines)(JNIEnv *e, jclass c, jlong h, jfloat top, jfloat midTop, jfloat midBottom, jfloat bottom)
{
	Context *x = (Context *)(intptr_t)h;
	if (x) { x->g[0] = top; x->g[1] = midTop; x->g[2] = midBottom; x->g[3] = bottom; }
}

JNIEXPORT void RAC(setWordspacingCoef)(JNIEnv *e, jclass c, jlong h, jfloat coef)
{
	Context *x = (Context *)(intptr_t)h;
	if (x) x->coef = coef;
}

JNIEXPORT void RAC(setFilter)(JNIEnv *e, jclass c, jlong h, jint filter)
{
	Context *x = (Context *)(intptr_t)h;
	if (x) x->filter = filter;
}

/* The context forgets its strokes: the last result and the selections made on it. */
JNIEXPORT void RAC(clearStrokes)(JNIEnv *e, jclass c, jlong h)
{
	Context *x = (Context *)(intptr_t)h;
	if (!x) return;
	pthread_mutex_lock(&lock);
	result_release(x->last);
	x->last = NULL;
	clear_selection(x);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void RAC(clearHwSelection)(JNIEnv *e, jclass c, jlong h)
{
	Context *x = (Context *)(intptr_t)h;
	if (!x) return;
	pthread_mutex_lock(&lock);
	clear_selection(x);
	pthread_mutex_unlock(&lock);
}

/* A selection for a set of strokes replaces the ones that share strokes with it. */
static void add_selection(Context *x, const jlong *ord, int n, char *text)
{
	for (int i = 0; i < x->nsel; i++) {
		int shared = 0;
		for (int j = 0; j < n; j++) shared |= has_ord(&x->sel[i], ord[j]);
		if (!shared || (!text) != (!x->sel[i].text)) continue;
		free(x->sel[i].ord); free(x->sel[i].text);
		x->sel[i--] = x->sel[--x->nsel];
	}
	x->sel = realloc(x->sel, sizeof(Sel) * (x->nsel + 1));
	Sel *s = &x->sel[x->nsel++];
	s->n = n;
	s->ord = malloc(sizeof(jlong) * (n + 1));
	memcpy(s->ord, ord, sizeof(jlong) * n);
	s->text = text;
}

/* The strokes with these orders are to be read as text in the next recognition. */
JNIEXPORT void RAC(setHwCandidateSelection)(JNIEnv *e, jclass c, jlong h, jlongArray blocks, jint n, jstring text, jint index)
{
	Context *x = (Context *)(intptr_t)h;
	if (!x || !blocks || !text || n <= 0 || (*e)->GetArrayLength(e, blocks) < n) return;
	jlong *o = malloc(sizeof(jlong) * n);
	(*e)->GetLongArrayRegion(e, blocks, 0, n, o);
	pthread_mutex_lock(&lock);
	add_selection(x, o, n, jstr(e, text));
	pthread_mutex_unlock(&lock);
	free(o);
}

/* Each of the width slices of stroke orders is to be one block in the next recognition. */
JNIEXPORT void RAC(setHwBlockSelection)(JNIEnv *e, jclass c, jlong h, jlongArray blocks, jintArray counts, jint width)
{
	Context *x = (Context *)(intptr_t)h;
	if (!x || !blocks || !counts || width <= 0 || (*e)->GetArrayLength(e, counts) < width) return;
	int n = (*e)->GetArrayLength(e, blocks), *cnt = malloc(sizeof(int) * width), off = 0;
	jlong *o = malloc(sizeof(jlong) * (n + 1));
	(*e)->GetLongArrayRegion(e, blocks, 0, n, o);
	(*e)->GetIntArrayRegion(e, counts, 0, width, cnt);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < width && cnt[i] >= 0 && off + cnt[i] <= n; off += cnt[i++])
		if (cnt[i]) add_selection(x, o + off, cnt[i], NULL);
	pthread_mutex_unlock(&lock);
	free(o); free(cnt);
}

/* The form HwRecognitionContext calls: the 13th argument carries the recognition filter and the
 * two position arrays the user's split and join x positions (either may be null). */
JNIEXPORT jlong RAC(recognize__J_3F_3F_3I_3J_3FIFFFFFI_3F_3FJ)(JNIEnv *e, jclass c, jlong hctx,
	jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ids, jfloatArray times, jint n,
	jfloat top, jfloat midTop, jfloat midBottom, jfloat bottom, jfloat coef, jint filter,
	jfloatArray splits, jfloatArray joins, jlong hexec)
{
	Context *x = (Context *)(intptr_t)hctx;
	Exec *ex = (Exec *)(intptr_t)hexec;
	if (!x || (ex && ex->canceled)) return 0;
	Result *r = calloc(1, sizeof *r);
	if (!ink_read(e, &r->k, xs, ys, cnt, ids, n)) { free(r); return 0; }
	r->split = floats(e, splits, &r->nsplit);
	r->join = floats(e, joins, &r->njoin);
	r->top = midTop;
	r->base = midBottom;
	if (r->base <= r->top) { r->top = x->g[1]; r->base = x->g[2]; }
	r->coef = coef;
	r->filter = filter ? filter : x->filter;
	r->refs = 2;   /* the Java result and the context's last result */
	pthread_mutex_lock(&lock);
	r->rec = x->rec;
	r->rec->refs++;
	float h = result_height(r);
	r->nb = segment(&r->k, h, coef, r->split, r->nsplit, r->join, r->njoin, x->sel, x->nsel, &r->b);
	if (scripts(r->rec->lang) == LATIN) r->nb = join_words(&r->k, r->b, r->nb);
	for (int i = 0; i < r->nb; i++) {
		if (ex && ex->canceled) {
			r->refs = 1;
			result_release(r);
			pthread_mutex_unlock(&lock);
			return 0;
		}
		rank_word(r->rec, &r->k, &r->b[i], r->filter, h, x->sel, x->nsel);
	}
	result_release(x->last);
	x->last = r;
	pthread_mutex_unlock(&lock);
	return (jlong)(intptr_t)r;
}

static jobjectArray block_array(JNIEnv *e, jfloatArray xs, jfloatArray ys, jintArray cnt, jlongArray ids,
	int n, float top, float base, float coef, int words)
{
	Ink k;
	Block *b;
	if (!ink_read(e, &k, xs, ys, cnt, ids, n)) return NULL;
	int nb = segment(&k, base > top ? base - top : 1, coef, NULL, 0, NULL, 0, NULL, 0, &b);
	if (words) nb = join_words(&k, b, nb);
	jobjectArray a = (*e)->NewObjectArray(e, nb, (*e)->FindClass(e, PKG "stroke/StrokeBlock"), NULL);
	for (int i = 0; i < nb; i++) {
		put(e, a, i, stroke_block(e, &k, &b[i], top, base, b[i].l, b[i].r));
		block_free(&b[i]);
	}
	free(b);
	ink_free(&k);
	return a;
}

/* HwStrokes passes the stroke orders as penTimeSec, its top and base lines, and the word-spacing
 * coefficient as recoverySizeMidBottom. */
JNIEXPORT jobjectArray RAC(getWordStrokeBlocks)(JNIEnv *e, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt,
	jlongArray ids, jfloatArray times, jint n, jfloat top, jfloat base, jfloat coef)
{
	return block_array(e, xs, ys, cnt, ids, n, top, base, coef, 1);
}

JNIEXPORT jobjectArray RAC(getCharStrokeBlocks)(JNIEnv *e, jclass c, jfloatArray xs, jfloatArray ys, jintArray cnt,
	jlongArray ids, jfloatArray times, jint n, jfloat top, jfloat base)
{
	return block_array(e, xs, ys, cnt, ids, n, top, base, 0, 0);
}

JNIEXPORT void RAC(HwRecognitionResult_1destroy)(JNIEnv *e, jclass c, jlong h)
{
	pthread_mutex_lock(&lock);
	result_release((Result *)(intptr_t)h);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint RAC(HwRecognitionResult_1getCandidatesCount)(JNIEnv *e, jclass c, jlong h)
{
	Result *r = (Result *)(intptr_t)h;
	return r ? r->nb : 0;
}

JNIEXPORT jobject RAC(HwRecognitionResult_1getCandidatesAt)(JNIEnv *e, jclass c, jlong h, jint i)
{
	Result *r = (Result *)(intptr_t)h;
	if (!r || i < 0 || i >= r->nb) return NULL;
	pthread_mutex_lock(&lock);
	jobject o = candidates_object(e, r, &r->b[i]);
	pthread_mutex_unlock(&lock);
	return o;
}

/* One block per block of the result (a word for Latin languages, else a character), and an empty
 * block over the gap where a word ends. */
JNIEXPORT jobjectArray RAC(HwRecognitionResult_1getStrokeBlocks)(JNIEnv *e, jclass c, jlong h)
{
	Result *r = (Result *)(intptr_t)h;
	if (!r) return NULL;
	pthread_mutex_lock(&lock);
	int n = r->nb, j = 0;
	for (int i = 0; i < r->nb; i++) n += r->b[i].brk;
	jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, PKG "stroke/StrokeBlock"), NULL);
	for (int i = 0; i < r->nb; i++) {
		Block *b = &r->b[i];
		if (b->brk) {
			float l = r->b[i - 1].r, rt = b->l;
			put(e, a, j++, stroke_block(e, &r->k, NULL, r->top, r->base, fminf(l, rt), fmaxf(l, rt)));
		}
		put(e, a, j++, stroke_block(e, &r->k, b, r->top, r->base, b->l, b->r));
	}
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jstring RAC(HwRecognitionResult_1getTopCandidateString)(JNIEnv *e, jclass c, jlong h, jstring space)
{
	Result *r = (Result *)(intptr_t)h;
	if (!r) return NULL;
	char *sp = jstr(e, space), *s;
	size_t len = 1, ls = sp ? strlen(sp) : 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < r->nb; i++) len += ls + (r->b[i].nc ? strlen(r->b[i].c[r->b[i].sel]) : 0);
	s = calloc(len, 1);
	for (int i = 0; i < r->nb; i++) {
		if (r->b[i].brk && sp) strcat(s, sp);
		if (r->b[i].nc) strcat(s, r->b[i].c[r->b[i].sel]);
	}
	pthread_mutex_unlock(&lock);
	jstring j = (*e)->NewStringUTF(e, s);
	free(s); free(sp);
	return j;
}

/* Alternatives for the block holding stroke st: joined with the block before, joined with the block
 * after, and split in two at its widest inner gap. Kept for getAltBlocks. */
JNIEXPORT jint RAC(HwRecognitionResult_1getAltBlocksCount)(JNIEnv *e, jclass c, jlong h, jint st, jint ed)
{
	Result *r = (Result *)(intptr_t)h;
	int k = -1, i, j;
	if (!r) return 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < r->nalt; i++) for (j = 0; j < r->altn[i]; j++) block_free(&r->alt[i][j]);
	r->nalt = 0;
	for (i = 0; i < r->nb; i++) for (j = 0; j < r->b[i].n; j++) if (r->b[i].s[j] == st) k = i;
	if (k < 0) {
		pthread_mutex_unlock(&lock);
		return 0;
	}
	int *s = malloc(sizeof(int) * (r->k.ns + 1));
	for (int d = -1; d <= 1; d += 2) {
		if (k + d < 0 || k + d >= r->nb) continue;
		memcpy(s, r->b[k].s, sizeof(int) * r->b[k].n);
		memcpy(s + r->b[k].n, r->b[k + d].s, sizeof(int) * r->b[k + d].n);
		r->alt[r->nalt][0] = block_of(&r->k, s, r->b[k].n + r->b[k + d].n);
		r->altn[r->nalt++] = 1;
	}
	Block *b = &r->b[k];
	if (b->n > 1) {
		int best = 1, n = b->n;
		float gap = -1e30f, right;
		memcpy(s, b->s, sizeof(int) * n);
		for (i = 1; i < n; i++)   /* by left edge */
			for (j = i; j > 0 && r->k.bb[4 * s[j - 1]] > r->k.bb[4 * s[j]]; j--) { int t = s[j]; s[j] = s[j - 1]; s[j - 1] = t; }
		for (right = r->k.bb[4 * s[0] + 2], i = 1; i < n; right = fmaxf(right, r->k.bb[4 * s[i++] + 2]))
			if (r->k.bb[4 * s[i]] - right > gap) { gap = r->k.bb[4 * s[i]] - right; best = i; }
		r->alt[r->nalt][0] = block_of(&r->k, s, best);
		r->alt[r->nalt][1] = block_of(&r->k, s + best, n - best);
		r->altn[r->nalt++] = 2;
	}
	free(s);
	float ht = result_height(r);
	for (i = 0; i < r->nalt; i++) for (j = 0; j < r->altn[i]; j++) rank_word(r->rec, &r->k, &r->alt[i][j], r->filter, ht, NULL, 0);
	pthread_mutex_unlock(&lock);
	return r->nalt;
}

JNIEXPORT jobjectArray RAC(HwRecognitionResult_1getAltBlocks)(JNIEnv *e, jclass c, jlong h, jint i)
{
	Result *r = (Result *)(intptr_t)h;
	if (!r || i < 0 || i >= r->nalt) return NULL;
	pthread_mutex_lock(&lock);
	jobjectArray a = (*e)->NewObjectArray(e, r->altn[i], (*e)->FindClass(e, PKG "recognizer/HwCandidates"), NULL);
	for (int j = 0; j < r->altn[i]; j++) put(e, a, j, candidates_object(e, r, &r->alt[i][j]));
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jboolean RAC(HwRecognitionResult_1selectCandidate)(JNIEnv *e, jclass c, jlong h, jint i, jstring text, jint start)
{
	Result *r = (Result *)(intptr_t)h;
	int j, ok = 0;
	if (!r || !text || i < 0 || i >= r->nb) return JNI_FALSE;
	char *t = jstr(e, text);
	pthread_mutex_lock(&lock);
	for (j = 0; j < r->b[i].nc; j++)
		if (!strcmp(r->b[i].c[j], t)) { r->b[i].sel = j; r->b[i].picked = ok = 1; break; }
	pthread_mutex_unlock(&lock);
	free(t);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Makes each slice of stroke orders one block of the result; the blocks they take strokes from
 * keep the rest. */
JNIEXPORT jboolean RAC(HwRecognitionResult_1setActive)(JNIEnv *e, jclass c, jlong h, jlongArray orders, jintArray counts, jint n)
{
	Result *r = (Result *)(intptr_t)h;
	if (!r || !orders || !counts || n <= 0 || (*e)->GetArrayLength(e, counts) < n) return JNI_FALSE;
	int no = (*e)->GetArrayLength(e, orders), *cnt = malloc(sizeof(int) * n), *s = malloc(sizeof(int) * (no + 1)), i, j, sum = 0;
	jlong *o = malloc(sizeof(jlong) * (no + 1));
	(*e)->GetLongArrayRegion(e, orders, 0, no, o);
	(*e)->GetIntArrayRegion(e, counts, 0, n, cnt);
	pthread_mutex_lock(&lock);
	float ht = result_height(r);
	for (i = 0; i < n; i++) sum += cnt[i] > 0 ? cnt[i] : 0;
	for (i = 0; i < no && (s[i] = stroke_of(&r->k, o[i])) >= 0; i++);
	if (i < no || sum != no) {
		pthread_mutex_unlock(&lock);
		free(cnt); free(s); free(o);
		return JNI_FALSE;
	}
	for (i = 0; i < r->nb; i++) {   /* take the slices' strokes out of their blocks */
		Block *b = &r->b[i];
		int m = 0, changed = 0;
		for (j = 0; j < b->n; j++) {
			int in = 0;
			for (int q = 0; q < no; q++) in |= s[q] == b->s[j];
			if (in) changed = 1; else b->s[m++] = b->s[j];
		}
		b->n = m;
		if (!changed) continue;
		Block t = block_of(&r->k, b->s, m);
		block_free(b);
		*b = t;
		if (!m) { block_free(b); memmove(b, b + 1, sizeof(Block) * (r->nb - i - 1)); r->nb--; i--; continue; }
		rank_word(r->rec, &r->k, b, r->filter, ht, NULL, 0);
	}
	r->b = realloc(r->b, sizeof(Block) * (r->nb + n + 1));
	for (i = 0, j = 0; i < n; i++) {
		if (cnt[i] <= 0) continue;
		r->b[r->nb] = block_of(&r->k, s + j, cnt[i]);
		rank_word(r->rec, &r->k, &r->b[r->nb++], r->filter, ht, NULL, 0);
		j += cnt[i];
	}
	order_blocks(&r->k, r->b, &r->nb, ht, r->coef, r->split, r->nsplit, r->join, r->njoin, 0);
	pthread_mutex_unlock(&lock);
	free(cnt); free(s); free(o);
	return JNI_TRUE;
}

/* ---------------------------------------------------------------- learning */

JNIEXPORT void RAC(setRecognitionLearningLimit)(JNIEnv *e, jclass c, jstring lang, jint type, jint limit)
{
	char *l = jstr(e, lang);
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < nlimits && !(limits[i].type == type && l && !strcmp(limits[i].lang, l)); i++);
	if (i < 16 && l) {
		snprintf(limits[i].lang, sizeof limits[i].lang, "%s", l);
		limits[i].type = type;
		limits[i].limit = limit;
		if (i == nlimits) nlimits++;
	}
	pthread_mutex_unlock(&lock);
	free(l);
}

JNIEXPORT void RAC(recognizer_1setLearningDictinaryPath)(JNIEnv *e, jclass c, jlong h, jint type, jstring dir)
{
	Store *s = store((Recognizer *)(intptr_t)h, type);
	if (!s) return;
	pthread_mutex_lock(&lock);
	free(s->path);
	s->path = jstr(e, dir);
	if (s->path) store_load(s);
	pthread_mutex_unlock(&lock);
}

/* HwRecognizer passes the character first, the strokes' top and base lines as the box, and the
 * device tag (not kept) before the learning type. */
JNIEXPORT jobject RAC(recognizer_1learnCharacter)(JNIEnv *e, jclass c, jlong h, jstring character,
	jfloatArray xs, jfloatArray ys, jintArray cnt, jfloat top, jfloat base, jstring tag, jint type)
{
	Recognizer *r = (Recognizer *)(intptr_t)h;
	Ink k;
	int i = -1;
	char *ch = jstr(e, character);
	if (r && cnt && ink_read(e, &k, xs, ys, cnt, NULL, (*e)->GetArrayLength(e, cnt))) {
		pthread_mutex_lock(&lock);
		i = learn(r, type, ch, k.ns, k.cnt, k.xy, top, base);
		pthread_mutex_unlock(&lock);
		ink_free(&k);
	}
	free(ch);
	pthread_mutex_lock(&lock);
	jobject o = info_object(e, store(r, type), type, i);
	pthread_mutex_unlock(&lock);
	return o;
}

/* Implicit learning: each block of the context's last result whose candidate the user picked is
 * learned as that candidate. The third argument is the device tag (not kept). */
JNIEXPORT jobjectArray RAC(recognizer_1learnSelectedRecogCand)(JNIEnv *e, jclass c, jlong h, jlong hctx, jstring tag)
{
	Recognizer *rec = (Recognizer *)(intptr_t)h;
	Context *x = (Context *)(intptr_t)hctx;
	int n = 0, *cnt;
	float *xy;
	pthread_mutex_lock(&lock);
	Result *r = x ? x->last : NULL;
	for (int i = 0; r && i < r->nb; i++) {
		Block *b = &r->b[i];
		if (!b->picked || !b->nc) continue;
		Shape s = block_shape(&r->k, b, &cnt, &xy);
		n += learn(rec, 1, b->c[b->sel], s.ns, cnt, xy, r->top, r->base) >= 0;
		free(cnt); free(xy);
	}
	jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, PKG "recognizer/HwRecognitionLearningInfo"), NULL);
	for (int i = 0; i < n; i++)   /* the last n entries: the limit may have dropped older ones */
		put(e, a, i, info_object(e, store(rec, 1), 1, store(rec, 1)->n - n + i));
	pthread_mutex_unlock(&lock);
	return a;
}

JNIEXPORT jint RAC(recognizer_1getLearingCount)(JNIEnv *e, jclass c, jlong h, jint type)
{
	Store *s = store((Recognizer *)(intptr_t)h, type);
	return s ? s->n : 0;
}

JNIEXPORT jobject RAC(recognizer_1getLearnedEntry)(JNIEnv *e, jclass c, jlong h, jint type, jint i)
{
	Store *s = store((Recognizer *)(intptr_t)h, type);
	if (!s || i < 0 || i >= s->n) return NULL;
	pthread_mutex_lock(&lock);
	jobject o = info_object(e, s, type, i);
	pthread_mutex_unlock(&lock);
	return o;
}

/* Deletes the entry at the info's type and index if it still holds the info's character. */
JNIEXPORT jint RAC(recognizer_1deleteLearnedEntry)(JNIEnv *e, jclass c, jlong h, jobject info)
{
	if (!info) return -1;
	jclass k = (*e)->GetObjectClass(e, info);
	int type = (*e)->GetIntField(e, info, (*e)->GetFieldID(e, k, "mLearningType", "I"));
	int i = (*e)->GetIntField(e, info, (*e)->GetFieldID(e, k, "mIndex", "I")), ret = -1;
	char *ch = jstr(e, (*e)->GetObjectField(e, info, (*e)->GetFieldID(e, k, "mCharacter", "Ljava/lang/String;")));
	Store *s = store((Recognizer *)(intptr_t)h, type);
	pthread_mutex_lock(&lock);
	if (s && ch && i >= 0 && i < s->n && !strcmp(s->e[i].ch, ch)) {
		store_delete(s, i);
		store_save(s);
		ret = 0;
	}
	pthread_mutex_unlock(&lock);
	free(ch);
	return ret;
}

JNIEXPORT jint RAC(recognizer_1resetLearning)(JNIEnv *e, jclass c, jlong h, jint type)
{
	Store *s = store((Recognizer *)(intptr_t)h, type);
	if (!s) return -1;
	pthread_mutex_lock(&lock);
	while (s->n) store_delete(s, s->n - 1);
	store_save(s);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* The learning info objects this stand-in builds carry no native handle. */
JNIEXPORT void RAC(destroyRecognitionLearningInfo)(JNIEnv *e, jclass c, jlong h)
{
}

/* The categories of the text's first character, most likely first (see category). */
JNIEXPORT jintArray RAC(categoryForText)(JNIEnv *e, jclass c, jstring text, jstring lang, jint flags)
{
	static const int order[] = { 2, 1, 4, 8, 32, 256, 16 };
	int out[7], n = 0;
	char *t = jstr(e, text);
	if (!t || !*t) { free(t); return NULL; }
	const char *p = t;
	int k = category(utf8(&p));
	free(t);
	for (int i = 0; i < 7; i++) if (k & order[i]) out[n++] = order[i];
	jintArray a = (*e)->NewIntArray(e, n);
	(*e)->SetIntArrayRegion(e, a, 0, n, out);
	return a;
}

/* ================================================================ JNI: RACConfig */

#define CFG(name) JNICALL Java_com_zenvitec_mazec_RACConfig_##name

/* Conversion and its learning are on until the setters turn them off. */
JNIEXPORT jlong CFG(createJNI)(JNIEnv *e, jclass c)
{
	Config *g = calloc(1, sizeof(Config));
	if (g) g->conv = g->learn = 1;
	return (jlong)(intptr_t)g;
}

JNIEXPORT void CFG(destroyJNI)(JNIEnv *e, jclass c, jlong h)
{
	Config *g = (Config *)(intptr_t)h;
	if (g) { free(g->lang); free(g); }
}

JNIEXPORT void CFG(setLanguageJNI)(JNIEnv *e, jclass c, jlong h, jstring lang)
{
	Config *g = (Config *)(intptr_t)h;
	if (g) { free(g->lang); g->lang = jstr(e, lang); }
}

JNIEXPORT void CFG(setFilterJNI)(JNIEnv *e, jclass c, jlong h, jint filter)
{
	Config *g = (Config *)(intptr_t)h;
	if (g) g->filter = filter;
}

JNIEXPORT void CFG(setConversionEnabledJNI)(JNIEnv *e, jclass c, jlong h, jboolean on)
{
	Config *g = (Config *)(intptr_t)h;
	if (g) g->conv = on;
}

JNIEXPORT void CFG(setConversionLearningEnabledJNI)(JNIEnv *e, jclass c, jlong h, jboolean on)
{
	Config *g = (Config *)(intptr_t)h;
	if (g) g->learn = on;
}

/* ================================================================ JNI: ConvertEngine */

/* ConvertEngine's own: the RACConfig settings it honours, read where the config keeps them. */

#define CNV(name) JNICALL Java_com_zenvitec_mazec_converter_ConvertEngine_##name

JNIEXPORT jboolean CNV(isConversionEnabledJNI)(JNIEnv *e, jclass c, jlong h)
{
	return h && ((Config *)(intptr_t)h)->conv ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean CNV(isConversionLearningEnabledJNI)(JNIEnv *e, jclass c, jlong h)
{
	return h && ((Config *)(intptr_t)h)->learn ? JNI_TRUE : JNI_FALSE;
}

/* ================================================================ JNI: RACExecContext */

#define EXC(name) JNICALL Java_com_zenvitec_mazec_RACExecContext_##name

JNIEXPORT jlong EXC(createJNI)(JNIEnv *e, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(Exec)); }
JNIEXPORT void EXC(destroyJNI)(JNIEnv *e, jclass c, jlong h) { free((Exec *)(intptr_t)h); }

JNIEXPORT void EXC(cancelJNI)(JNIEnv *e, jclass c, jlong h)
{
	if (h) ((Exec *)(intptr_t)h)->canceled = 1;
}

JNIEXPORT jboolean EXC(isCanceledJNI)(JNIEnv *e, jclass c, jlong h)
{
	return h && ((Exec *)(intptr_t)h)->canceled ? JNI_TRUE : JNI_FALSE;
}
