/*
 * Native part of PhotoActivity.getChange: pastes the user's face (the captured PhotoSortrView
 * picture, in mask pixels) through the mask's transparent face hole into the model picture's face
 * box, its colours matched per channel to the model's face by mean and spread, and writes a JPEG.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <sys/stat.h>

#define STBI_ONLY_PNG
#define STBI_ONLY_JPEG
#define STB_IMAGE_STATIC
#define STB_IMAGE_IMPLEMENTATION
#include <stb_image.h>
#define STB_IMAGE_WRITE_STATIC
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include <stb_image_write.h>

/* Average of the source pixels that cover box pixel (dx, dy) when the box (bw x bh) is stretched
 * over the whole source (sw x sh, 4 channels). */
static void sample(const unsigned char *src, int sw, int sh, int bw, int bh, int dx, int dy, float *out)
{
	int x0 = (int) ((long) dx * sw / bw), x1 = (int) ((long) (dx + 1) * sw / bw);
	int y0 = (int) ((long) dy * sh / bh), y1 = (int) ((long) (dy + 1) * sh / bh);
	int x, y, c, n = 0;
	if (x1 <= x0) x1 = x0 + 1;
	if (y1 <= y0) y1 = y0 + 1;
	if (x1 > sw) x1 = sw;
	if (y1 > sh) y1 = sh;
	for (c = 0; c < 4; c++) out[c] = 0;
	for (y = y0; y < y1; y++)
		for (x = x0; x < x1; x++, n++)
			for (c = 0; c < 4; c++) out[c] += src[((long) y * sw + x) * 4 + c];
	for (c = 0; c < 4; c++) out[c] = n ? out[c] / n : 0;
}

static int merge_face(const char *maskPath, const char *mergePath, const char *modelPath,
		const char *resultPath, int rate, int bx1, int by1, int bx2, int by2)
{
	int mw, mh, gw, gh, w, h, n, x, y, c, ret = 0;
	unsigned char *mask = NULL, *merge = NULL, *model = NULL;
	float *face = NULL;
	double sum[2][3] = {{0}}, sq[2][3] = {{0}}, wsum = 0, gain[3], mean[2][3];
	char dir[4096];
	char *slash;

	if (rate < 1) rate = 1;
	mask = stbi_load(maskPath, &mw, &mh, &n, 4);
	merge = stbi_load(mergePath, &gw, &gh, &n, 4);
	model = stbi_load(modelPath, &w, &h, &n, 3);
	if (!mask || !merge || !model) {
		ret = !mask ? 2 : !merge ? 3 : 4;
		goto out;
	}
	/* The face box and the mask were enlarged by rate; the model picture was not. */
	bx1 /= rate; by1 /= rate; bx2 /= rate; by2 /= rate;
	int bw = bx2 - bx1, bh = by2 - by1;
	if (bw <= 0 || bh <= 0) {
		ret = 5;
		goto out;
	}
	/* Per box pixel: merge RGB and the weight of the face (1 - mask alpha). */
	face = malloc(sizeof(float) * 4 * bw * bh);
	if (!face) {
		ret = 7;
		goto out;
	}
	for (y = 0; y < bh; y++) {
		for (x = 0; x < bw; x++) {
			float m[4], g[4], *f = face + ((long) y * bw + x) * 4;
			int px = bx1 + x, py = by1 + y;
			sample(mask, mw, mh, bw, bh, x, y, m);
			sample(merge, gw, gh, bw, bh, x, y, g);
			f[0] = g[0]; f[1] = g[1]; f[2] = g[2];
			f[3] = 1.0f - m[3] / 255.0f;
			if (px < 0 || py < 0 || px >= w || py >= h || f[3] <= 0) {
				f[3] = 0;
				continue;
			}
			for (c = 0; c < 3; c++) {
				double s = f[c], d = model[((long) py * w + px) * 3 + c];
				sum[0][c] += f[3] * s; sq[0][c] += f[3] * s * s;
				sum[1][c] += f[3] * d; sq[1][c] += f[3] * d * d;
			}
			wsum += f[3];
		}
	}
	for (c = 0; c < 3; c++) {
		double sdv[2];
		for (n = 0; n < 2; n++) {
			mean[n][c] = wsum > 0 ? sum[n][c] / wsum : 0;
			sdv[n] = wsum > 0 ? sqrt(fmax(sq[n][c] / wsum - mean[n][c] * mean[n][c], 0)) : 0;
		}
		/* The spread is matched within 1/2..2, so a flat model face keeps the user's features. */
		gain[c] = sdv[0] > 1e-3 ? fmin(fmax(sdv[1] / sdv[0], 0.5), 2.0) : 1.0;
	}
	for (y = 0; y < bh; y++) {
		for (x = 0; x < bw; x++) {
			float *f = face + ((long) y * bw + x) * 4;
			if (f[3] <= 0) continue;
			unsigned char *d = model + ((long) (by1 + y) * w + bx1 + x) * 3;
			for (c = 0; c < 3; c++) {
				double v = (f[c] - mean[0][c]) * gain[c] + mean[1][c];
				v = v < 0 ? 0 : v > 255 ? 255 : v;
				d[c] = (unsigned char) lround(d[c] * (1 - f[3]) + v * f[3]);
			}
		}
	}
	/* Creates the result's folders when missing. */
	strncpy(dir, resultPath, sizeof(dir) - 1);
	dir[sizeof(dir) - 1] = 0;
	for (slash = strchr(dir + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
		*slash = 0;
		mkdir(dir, 0755);
		*slash = '/';
	}
	if (!stbi_write_jpg(resultPath, w, h, 3, model, 95)) ret = 6;
out:
	free(face);
	stbi_image_free(mask);
	stbi_image_free(merge);
	stbi_image_free(model);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_melletec_changeface_activity_PhotoActivity_getChange(JNIEnv *env,
		jobject thiz, jstring maskImageFileUrl, jstring mergeImageUrl, jstring modelFileUrl,
		jstring resultImageFileUrl, jint resizeRate, jint bx1, jint by1, jint bx2, jint by2)
{
	const char *p[4] = {NULL, NULL, NULL, NULL};
	jstring s[4] = {maskImageFileUrl, mergeImageUrl, modelFileUrl, resultImageFileUrl};
	int i, ret = 1;
	for (i = 0; i < 4; i++) {
		if (!s[i] || !(p[i] = (*env)->GetStringUTFChars(env, s[i], NULL)))
			goto out;
	}
	ret = merge_face(p[0], p[1], p[2], p[3], resizeRate, bx1, by1, bx2, by2);
out:
	for (i = 0; i < 4; i++)
		if (p[i]) (*env)->ReleaseStringUTFChars(env, s[i], p[i]);
	return ret;
}
