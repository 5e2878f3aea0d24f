/*
 * The native library "cwr" that VertexUtils loads: vertex helpers over direct buffers.
 *
 * A car model vertex in the file is 12 floats: position (3), normal (3), normal map (4) and
 * texture coordinates (2). For upload it is packed into shorts, each attribute in its own slot of
 * four shorts: position at 0, normal at 4, normal map at 8 and texture coordinates at 12.
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <string.h>

static jshort to_short(float value)
{
    value = roundf(value);
    if (value > 32767.0f) return 32767;
    if (value < -32768.0f) return -32768;
    return (jshort) value;
}

static void pack(const float *src, jshort *dst, int count, float factor)
{
    for (int i = 0; i < count; i++) {
        dst[i] = to_short(src[i] * factor);
    }
}

/*
 * CarMesh passes: dstStride, the bytes of one packed vertex (32); srcStride, the floats of one file
 * vertex (12); targetOffset, the byte offset of the second pair of slots, normal map and texture
 * coordinates (16), so a slot is targetOffset / 2 bytes; scale, the factor for positions (13); and
 * shift, the factor for texture coordinates (3200). Normals and normal maps become normalized
 * shorts (-1..1 to -32767..32767). Unused shorts of a slot are 0.
 */
JNIEXPORT void JNICALL Java_com_meldenex_carwrapper_android_utils_VertexUtils_convertVertices(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint vertexCount,
        jint dstStride, jint srcStride, jint targetOffset, jfloat scale, jfloat shift)
{
    const float *in = (*env)->GetDirectBufferAddress(env, src);
    char *out = (*env)->GetDirectBufferAddress(env, dst);
    int slot = targetOffset / 2;
    for (int i = 0; i < vertexCount; i++) {
        const float *v = in + (size_t) i * srcStride;
        char *o = out + (size_t) i * dstStride;
        memset(o, 0, dstStride);
        pack(v, (jshort *) o, 3, scale);
        pack(v + 3, (jshort *) (o + slot), 3, 32767.0f);
        pack(v + 6, (jshort *) (o + 2 * slot), 4, 32767.0f);
        pack(v + 10, (jshort *) (o + 3 * slot), 2, shift);
    }
}

/*
 * Bounds of the positions, the first three floats of each vertex, with stride counted in floats.
 * With no vertices, min stays at FLT_MAX and max at -FLT_MAX.
 */
JNIEXPORT void JNICALL Java_com_meldenex_carwrapper_android_utils_VertexUtils_nativeGetMinMaxVertex(
        JNIEnv *env, jclass cls, jobject verts, jint stride, jint vertexCount, jobject min, jobject max)
{
    const float *in = (*env)->GetDirectBufferAddress(env, verts);
    float lo[3] = { FLT_MAX, FLT_MAX, FLT_MAX };
    float hi[3] = { -FLT_MAX, -FLT_MAX, -FLT_MAX };
    for (int i = 0; i < vertexCount; i++) {
        const float *v = in + (size_t) i * stride;
        for (int k = 0; k < 3; k++) {
            if (v[k] < lo[k]) lo[k] = v[k];
            if (v[k] > hi[k]) hi[k] = v[k];
        }
    }
    jclass pointClass = (*env)->GetObjectClass(env, min);
    const char *names[3] = { "x", "y", "z" };
    for (int k = 0; k < 3; k++) {
        jfieldID field = (*env)->GetFieldID(env, pointClass, names[k], "F");
        (*env)->SetFloatField(env, min, field, lo[k]);
        (*env)->SetFloatField(env, max, field, hi[k]);
    }
}
