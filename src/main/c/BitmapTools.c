/*
 * Native filters of it.up.core.image.BitmapTools.
 * Pixels are read and written only through android.graphics.Bitmap's Java methods
 * (getPixels, setPixels, createBitmap), one row at a time, as non-premultiplied ARGB ints.
 */
#include <jni.h>
#include <stdlib.h>

enum { OP_GRAY, OP_SEPIA, OP_BOOST, OP_INVERT, OP_EQUAL, OP_NOISE };
enum { GRAY_AVERAGE, GRAY_MAX, GRAY_MIN, GRAY_RED, GRAY_GREEN, GRAY_BLUE };

typedef struct
{
	int op;
	int mode;                  /* grayscale mode */
	double f[4];               /* boost factors: r, g, b, a */
	unsigned char map[4][256]; /* equalization maps: r, g, b, a */
	int max;                   /* noise magnitude */
} Params;

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

static int noise(int v, int max) { return clamp(v + rand() % (2 * max + 1) - max); }

static jint filter(jint p, const Params *q)
{
	int a = (p >> 24) & 0xff, r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff, v;
	switch (q->op)
	{
	case OP_GRAY:
		switch (q->mode)
		{
		case GRAY_MAX: v = r > g ? r : g; v = v > b ? v : b; break;
		case GRAY_MIN: v = r < g ? r : g; v = v < b ? v : b; break;
		case GRAY_RED: v = r; break;
		case GRAY_GREEN: v = g; break;
		case GRAY_BLUE: v = b; break;
		default: v = (r + g + b) / 3; break;
		}
		r = g = b = v;
		break;
	case OP_SEPIA:
	{
		int sr = clamp((int) (0.393 * r + 0.769 * g + 0.189 * b));
		int sg = clamp((int) (0.349 * r + 0.686 * g + 0.168 * b));
		b = clamp((int) (0.272 * r + 0.534 * g + 0.131 * b));
		r = sr;
		g = sg;
		break;
	}
	case OP_BOOST:
		r = clamp((int) (r * q->f[0]));
		g = clamp((int) (g * q->f[1]));
		b = clamp((int) (b * q->f[2]));
		a = clamp((int) (a * q->f[3]));
		break;
	case OP_INVERT:
		r = 255 - r; g = 255 - g; b = 255 - b;
		break;
	case OP_EQUAL:
		r = q->map[0][r]; g = q->map[1][g]; b = q->map[2][b]; a = q->map[3][a];
		break;
	case OP_NOISE:
		r = noise(r, q->max); g = noise(g, q->max); b = noise(b, q->max);
		break;
	}
	return (jint) (((unsigned) a << 24) | (r << 16) | (g << 8) | b);
}

/*
 * Filters the rectangle (x, y, w, h) of in. In place it writes the rectangle back into in and
 * returns NULL; otherwise it returns a new ARGB_8888 bitmap of w x h holding the filtered
 * rectangle. A Java exception raised by a Bitmap call is left pending and NULL is returned.
 */
static jobject run(JNIEnv *env, jobject in, jint x, jint y, jint w, jint h, int inPlace, const Params *q)
{
	jclass cBitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID mGet = (*env)->GetMethodID(env, cBitmap, "getPixels", "([IIIIIII)V");
	jmethodID mSet = (*env)->GetMethodID(env, cBitmap, "setPixels", "([IIIIIII)V");
	jobject out = in;
	jintArray row;
	jint *buf;
	int i, j;

	if (in == NULL) return NULL;
	if (!inPlace)
	{
		jclass cConfig = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
		jobject argb = (*env)->GetStaticObjectField(env, cConfig,
				(*env)->GetStaticFieldID(env, cConfig, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
		out = (*env)->CallStaticObjectMethod(env, cBitmap,
				(*env)->GetStaticMethodID(env, cBitmap, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
				w, h, argb);
		if ((*env)->ExceptionCheck(env) || out == NULL) return NULL;
	}
	row = (*env)->NewIntArray(env, w);
	if (row == NULL) return NULL;
	for (j = 0; j < h; j++)
	{
		(*env)->CallVoidMethod(env, in, mGet, row, 0, w, x, y + j, w, 1);
		if ((*env)->ExceptionCheck(env)) return NULL;
		buf = (*env)->GetIntArrayElements(env, row, NULL);
		if (buf == NULL) return NULL;
		for (i = 0; i < w; i++)
			buf[i] = filter(buf[i], q);
		(*env)->ReleaseIntArrayElements(env, row, buf, 0);
		(*env)->CallVoidMethod(env, out, mSet, row, 0, w, inPlace ? x : 0, inPlace ? y + j : j, w, 1);
		if ((*env)->ExceptionCheck(env)) return NULL;
	}
	return inPlace ? NULL : out;
}

static Params simple(int op, int mode)
{
	Params q = { 0 };
	q.op = op;
	q.mode = mode;
	return q;
}

/* ---- Grayscale ---- */

JNIEXPORT jobject JNICALL Java_it_up_core_image_BitmapTools_applyGrayscaleNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jint mode)
{
	Params q = simple(OP_GRAY, mode);
	return run(env, in, x, y, w, h, 0, &q);
}

JNIEXPORT void JNICALL Java_it_up_core_image_BitmapTools_applyGrayscaleInPlaceNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jint mode)
{
	Params q = simple(OP_GRAY, mode);
	run(env, in, x, y, w, h, 1, &q);
}

/* ---- Sepia ---- */

JNIEXPORT jobject JNICALL Java_it_up_core_image_BitmapTools_applySepiaNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h)
{
	Params q = simple(OP_SEPIA, 0);
	return run(env, in, x, y, w, h, 0, &q);
}

JNIEXPORT void JNICALL Java_it_up_core_image_BitmapTools_applySepiaInPlaceNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h)
{
	Params q = simple(OP_SEPIA, 0);
	run(env, in, x, y, w, h, 1, &q);
}

/* ---- Boost ---- */

static Params boost(jdouble r, jdouble g, jdouble b, jdouble a)
{
	Params q = simple(OP_BOOST, 0);
	q.f[0] = r; q.f[1] = g; q.f[2] = b; q.f[3] = a;
	return q;
}

JNIEXPORT jobject JNICALL Java_it_up_core_image_BitmapTools_applyBoostNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jdouble r, jdouble g, jdouble b, jdouble a)
{
	Params q = boost(r, g, b, a);
	return run(env, in, x, y, w, h, 0, &q);
}

JNIEXPORT void JNICALL Java_it_up_core_image_BitmapTools_applyBoostInPlaceNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jdouble r, jdouble g, jdouble b, jdouble a)
{
	Params q = boost(r, g, b, a);
	run(env, in, x, y, w, h, 1, &q);
}

/* ---- Invert ---- */

JNIEXPORT jobject JNICALL Java_it_up_core_image_BitmapTools_applyInvertNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h)
{
	Params q = simple(OP_INVERT, 0);
	return run(env, in, x, y, w, h, 0, &q);
}

JNIEXPORT void JNICALL Java_it_up_core_image_BitmapTools_applyInvertInPlaceNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h)
{
	Params q = simple(OP_INVERT, 0);
	run(env, in, x, y, w, h, 1, &q);
}

/* ---- Equalization: one 256-byte map per channel, values read unsigned ---- */

static int maps(JNIEnv *env, Params *q, jbyteArray r, jbyteArray g, jbyteArray b, jbyteArray a)
{
	jbyteArray m[4] = { r, g, b, a };
	int k;
	*q = simple(OP_EQUAL, 0);
	for (k = 0; k < 4; k++)
		(*env)->GetByteArrayRegion(env, m[k], 0, 256, (jbyte *) q->map[k]);
	return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jobject JNICALL Java_it_up_core_image_BitmapTools_applyEqualizationNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jbyteArray r, jbyteArray g, jbyteArray b, jbyteArray a)
{
	Params q;
	return maps(env, &q, r, g, b, a) ? run(env, in, x, y, w, h, 0, &q) : NULL;
}

JNIEXPORT void JNICALL Java_it_up_core_image_BitmapTools_applyEqualizationInPlaceNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jbyteArray r, jbyteArray g, jbyteArray b, jbyteArray a)
{
	Params q;
	if (maps(env, &q, r, g, b, a)) run(env, in, x, y, w, h, 1, &q);
}

/* ---- Random noise: each of r, g, b gets its own value in [-max, max]; alpha is kept ---- */

JNIEXPORT jobject JNICALL Java_it_up_core_image_BitmapTools_applyRandomNoiseNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jint max)
{
	Params q = simple(OP_NOISE, 0);
	q.max = max;
	return run(env, in, x, y, w, h, 0, &q);
}

JNIEXPORT void JNICALL Java_it_up_core_image_BitmapTools_applyRandomNoiseInPlaceNative(JNIEnv *env, jclass c, jobject in, jint x, jint y, jint w, jint h, jint max)
{
	Params q = simple(OP_NOISE, 0);
	q.max = max;
	run(env, in, x, y, w, h, 1, &q);
}
