/*
 * libSohuMBlog: the native side of com.sohu.t.api.FiltersNative. Only the old photo effect
 * (老照片) is called by the app.
 */
#include <jni.h>

static int clamp(int c)
{
	return c < 0 ? 0 : (c > 255 ? 255 : c);
}

/*
 * 老照片: sepia tones, faded, printed on the paper texture of mask (one ARGB pixel per image
 * pixel; transparent counts as black). Returns a new array of width * height pixels.
 */
JNIEXPORT jintArray JNICALL Java_com_sohu_t_api_FiltersNative_jniFilterOldPoster(JNIEnv *env,
		jclass clazz, jintArray pixels, jintArray mask, jint width, jint height)
{
	jsize n = width * height;
	jintArray result = (*env)->NewIntArray(env, n);
	if (result == NULL)
		return NULL;
	jint *src = (*env)->GetIntArrayElements(env, pixels, NULL);
	jint *msk = (*env)->GetIntArrayElements(env, mask, NULL);
	jint *dst = (*env)->GetIntArrayElements(env, result, NULL);
	for (jsize i = 0; i < n; i++) {
		unsigned int p = (unsigned int) src[i], m = (unsigned int) msk[i];
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
		int sr = (r * 393 + g * 769 + b * 189) / 1000;
		int sg = (r * 349 + g * 686 + b * 168) / 1000;
		int sb = (r * 272 + g * 534 + b * 131) / 1000;
		int a = m >> 24;
		int paper = ((((m >> 16) & 0xff) * 299 + ((m >> 8) & 0xff) * 587 + (m & 0xff) * 114) / 1000) * a / 255;
		int k = 170 + paper * 85 / 255;
		sr = (30 + clamp(sr) * 80 / 100) * k / 255;
		sg = (30 + clamp(sg) * 80 / 100) * k / 255;
		sb = (30 + clamp(sb) * 80 / 100) * k / 255;
		dst[i] = (jint) ((p & 0xff000000u) | ((unsigned int) clamp(sr) << 16)
				| ((unsigned int) clamp(sg) << 8) | (unsigned int) clamp(sb));
	}
	(*env)->ReleaseIntArrayElements(env, pixels, src, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, mask, msk, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, result, dst, 0);
	return result;
}
