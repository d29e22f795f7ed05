/*
 * The native side of www.vscomm.net.jni.Native: the codecs of the app, over FFmpeg's libraries.
 * In every call the first array argument is the output.
 *
 * - ADPCMEnc*: 505 mono 16-bit samples in, one 256-byte IMA ADPCM block (WAV layout) out.
 * - AACCodec*: one AAC frame (ADTS) in, 16-bit little-endian mono PCM out; the byte count back.
 * - AVCodec*: one H.264 Annex B access unit in; a picture out as Android ARGB ints, with
 *   (width << 16) | height back, or 0 when no picture comes out.
 * - MP4Mixer*: AddFrame collects frames, Convert writes them to the .mp4 at the path set.
 *   type: 0 is an H.264 Annex B access unit, 1 an AAC frame with its ADTS header; any other
 *   type is refused (AddFrame answers -1).
 *   channel: the camera channel the frame came from; a mixer records one camera, so it is
 *   not used.
 *   Video frames are timed by when they were added (the last one lasts as long as the one
 *   before it, or 40 ms), audio frames by their 1024 samples each.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/opt.h>
#include <libavutil/time.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_www_vscomm_net_jni_Native_##name

/* Opens a codec context; the name picks an encoder, else the id a decoder. */
static AVCodecContext *open_codec(enum AVCodecID id, const char *encoder, AVDictionary **opts,
                                  void (*setup)(AVCodecContext *))
{
    const AVCodec *codec = encoder ? avcodec_find_encoder_by_name(encoder) : avcodec_find_decoder(id);
    AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!ctx)
        return NULL;
    if (setup)
        setup(ctx);
    if (avcodec_open2(ctx, codec, opts) < 0)
        avcodec_free_context(&ctx);
    return ctx;
}

/* One open codec with its frame and packet, and the converter its output needs. */
typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    SwrContext *swr;        /* AAC: to 16-bit mono */
    struct SwsContext *sws; /* H.264: to ARGB */
} Codec;

/* The handle of a codec around ctx, or 0 when ctx did not open. */
static jlong codec_new(AVCodecContext *ctx)
{
    if (!ctx)
        return 0;
    Codec *c = calloc(1, sizeof(*c));
    c->ctx = ctx;
    c->frame = av_frame_alloc();
    c->pkt = av_packet_alloc();
    return (jlong)(intptr_t)c;
}

static void codec_free(jlong obj)
{
    Codec *c = (Codec *)(intptr_t)obj;
    avcodec_free_context(&c->ctx);
    av_frame_free(&c->frame);
    av_packet_free(&c->pkt);
    swr_free(&c->swr);
    sws_freeContext(c->sws);
    free(c);
}

/* pkt holds len bytes of array from offset; -1 when they are not all there. */
static int array_packet(JNIEnv *env, AVPacket *pkt, jbyteArray array, jint offset, jint len)
{
    if (len <= 0 || offset < 0 || offset + len > (*env)->GetArrayLength(env, array) || av_new_packet(pkt, len) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, array, offset, len, (jbyte *)pkt->data);
    return 0;
}

/* ---- IMA ADPCM encoder ---- */

#define ADPCM_BLOCK 256
#define ADPCM_SAMPLES 505

static void adpcm_setup(AVCodecContext *ctx)
{
    ctx->sample_rate = 16000;
    ctx->sample_fmt = AV_SAMPLE_FMT_S16;
    av_channel_layout_default(&ctx->ch_layout, 1);
}

static AVCodecContext *adpcm_open(void)
{
    AVDictionary *opts = NULL;
    av_dict_set_int(&opts, "block_size", ADPCM_BLOCK, 0);
    AVCodecContext *ctx = open_codec(AV_CODEC_ID_NONE, "adpcm_ima_wav", &opts, adpcm_setup);
    av_dict_free(&opts);
    return ctx;
}

JNI(jlong, ADPCMEncCreate)(JNIEnv *env, jclass cls)
{
    AVCodecContext *ctx = adpcm_open();
    if (ctx && ctx->frame_size != ADPCM_SAMPLES)
        avcodec_free_context(&ctx);
    return codec_new(ctx);
}

JNI(void, ADPCMEncReset)(JNIEnv *env, jclass cls, jlong obj)
{
    Codec *e = (Codec *)(intptr_t)obj;
    avcodec_free_context(&e->ctx);
    e->ctx = adpcm_open();
}

JNI(void, ADPCMEncClose)(JNIEnv *env, jclass cls, jlong obj)
{
    codec_free(obj);
}

/* Encodes len samples (a short block is padded with silence); returns the bytes written. */
JNI(jint, ADPCMEncEncode)(JNIEnv *env, jclass cls, jlong obj, jbyteArray out, jshortArray pcm, jint len)
{
    Codec *e = (Codec *)(intptr_t)obj;
    if (!e->ctx || len <= 0 || len > ADPCM_SAMPLES || len > (*env)->GetArrayLength(env, pcm))
        return 0;
    e->frame->nb_samples = ADPCM_SAMPLES;
    e->frame->format = AV_SAMPLE_FMT_S16;
    av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout);
    if (av_frame_get_buffer(e->frame, 0) < 0)
        return 0;
    memset(e->frame->data[0], 0, ADPCM_SAMPLES * 2);
    (*env)->GetShortArrayRegion(env, pcm, 0, len, (jshort *)e->frame->data[0]);
    int n = 0;
    if (avcodec_send_frame(e->ctx, e->frame) >= 0 && avcodec_receive_packet(e->ctx, e->pkt) >= 0) {
        n = FFMIN(e->pkt->size, (*env)->GetArrayLength(env, out));
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)e->pkt->data);
        av_packet_unref(e->pkt);
    }
    av_frame_unref(e->frame);
    return n;
}

/* ---- AAC decoder ---- */

JNI(jlong, AACCodecCreate)(JNIEnv *env, jclass cls)
{
    return codec_new(open_codec(AV_CODEC_ID_AAC, NULL, NULL, NULL));
}

JNI(void, AACCodecClose)(JNIEnv *env, jclass cls, jlong obj)
{
    codec_free(obj);
}

/* Decodes size bytes of in; returns the PCM bytes written to out, 0 when nothing decodes. */
JNI(jint, AACCodecDecode)(JNIEnv *env, jclass cls, jlong obj, jbyteArray out, jbyteArray in, jint size)
{
    Codec *d = (Codec *)(intptr_t)obj;
    if (array_packet(env, d->pkt, in, 0, size) < 0)
        return 0;
    int written = 0, cap = (*env)->GetArrayLength(env, out) / 2;
    if (avcodec_send_packet(d->ctx, d->pkt) >= 0) {
        while (avcodec_receive_frame(d->ctx, d->frame) >= 0) {
            if (!d->swr) {
                AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
                swr_alloc_set_opts2(&d->swr, &mono, AV_SAMPLE_FMT_S16, d->frame->sample_rate,
                                    &d->frame->ch_layout, d->frame->format, d->frame->sample_rate, 0, NULL);
                if (swr_init(d->swr) < 0)
                    swr_free(&d->swr);
            }
            if (d->swr && written < cap) {
                int16_t *pcm = malloc((cap - written) * 2);
                uint8_t *dst[1] = {(uint8_t *)pcm};
                int n = swr_convert(d->swr, dst, cap - written, (const uint8_t **)d->frame->extended_data,
                                    d->frame->nb_samples);
                if (n > 0) {
                    (*env)->SetByteArrayRegion(env, out, written * 2, n * 2, (const jbyte *)pcm);
                    written += n;
                }
                free(pcm);
            }
            av_frame_unref(d->frame);
        }
    }
    av_packet_unref(d->pkt);
    return written * 2;
}

/* ---- H.264 decoder to ARGB ---- */

static void h264_setup(AVCodecContext *ctx)
{
    ctx->thread_count = 1;
    ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
}

JNI(jlong, AVCodecCreate)(JNIEnv *env, jclass cls)
{
    return codec_new(open_codec(AV_CODEC_ID_H264, NULL, NULL, h264_setup));
}

JNI(void, AVCodecClose)(JNIEnv *env, jclass cls, jlong obj)
{
    codec_free(obj);
}

JNI(jint, AVCodecDecoderRGB)(JNIEnv *env, jclass cls, jlong obj, jintArray rgb, jbyteArray data, jint offset,
                             jint len)
{
    Codec *d = (Codec *)(intptr_t)obj;
    if (array_packet(env, d->pkt, data, offset, len) < 0)
        return 0;
    int ret = 0;
    if (avcodec_send_packet(d->ctx, d->pkt) >= 0 && avcodec_receive_frame(d->ctx, d->frame) >= 0) {
        int w = d->frame->width, h = d->frame->height;
        if ((jlong)w * h <= (*env)->GetArrayLength(env, rgb) && w < 0x8000 && h <= 0xffff) {
            d->sws = sws_getCachedContext(d->sws, w, h, d->frame->format, w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR,
                                          NULL, NULL, NULL);
            jint *pixels = (*env)->GetPrimitiveArrayCritical(env, rgb, NULL);
            uint8_t *dst[1] = {(uint8_t *)pixels};
            int stride[1] = {w * 4};
            if (d->sws && pixels)
                ret = sws_scale(d->sws, (const uint8_t *const *)d->frame->data, d->frame->linesize, 0, h, dst,
                                stride) == h ? (w << 16) | h : 0;
            if (pixels)
                (*env)->ReleasePrimitiveArrayCritical(env, rgb, pixels, 0);
        }
        av_frame_unref(d->frame);
    }
    av_packet_unref(d->pkt);
    return ret;
}

/* ---- MP4 mixer ---- */

typedef struct {
    int type;
    int64_t ms;
    int size;
    uint8_t data[];
} Frame;

typedef struct {
    char *path;
    Frame **frames;
    int count, cap;
} Mixer;

JNI(jlong, MP4MixerCreate)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Mixer));
}

JNI(jlong, MP4MixerSetFilePath)(JNIEnv *env, jclass cls, jlong obj, jstring path)
{
    Mixer *m = (Mixer *)(intptr_t)obj;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(m->path);
    m->path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNI(void, MP4MixerClose)(JNIEnv *env, jclass cls, jlong obj)
{
    Mixer *m = (Mixer *)(intptr_t)obj;
    for (int i = 0; i < m->count; i++)
        free(m->frames[i]);
    free(m->frames);
    free(m->path);
    free(m);
}

/* Returns the number of frames collected, or -1 when the frame is refused. */
JNI(jint, MP4MixerAddFrame)(JNIEnv *env, jclass cls, jlong obj, jbyte type, jbyte channel, jbyteArray frame,
                            jint len)
{
    Mixer *m = (Mixer *)(intptr_t)obj;
    if ((type != 0 && type != 1) || len <= 0 || len > (*env)->GetArrayLength(env, frame))
        return -1;
    if (m->count == m->cap) {
        m->cap = m->cap ? m->cap * 2 : 256;
        m->frames = realloc(m->frames, m->cap * sizeof(Frame *));
    }
    Frame *f = malloc(sizeof(Frame) + len);
    f->type = type;
    f->ms = av_gettime() / 1000;
    f->size = len;
    (*env)->GetByteArrayRegion(env, frame, 0, len, (jbyte *)f->data);
    m->frames[m->count++] = f;
    return m->count;
}

/* Start of the next Annex B start code at or after i (or len), and its length in sc. */
static int next_start(const uint8_t *p, int len, int i, int *sc)
{
    for (; i + 3 <= len; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
            *sc = (i > 0 && p[i - 1] == 0) ? 4 : 3;
            return i - (*sc - 3);
        }
    }
    *sc = 0;
    return len;
}

/* The SPS and PPS units of the first video frame that has them, as the stream's extradata. */
static int h264_extradata(Mixer *m, AVCodecParameters *par)
{
    uint8_t buf[1024];
    int n = 0;
    for (int i = 0; i < m->count && n == 0; i++) {
        const Frame *f = m->frames[i];
        for (int sc, start = next_start(f->data, f->size, 0, &sc); f->type == 0 && start + sc < f->size;) {
            int body = start + sc;
            start = next_start(f->data, f->size, body, &sc);
            int type = f->data[body] & 0x1f;
            if ((type == 7 || type == 8) && n + 4 + start - body <= (int)sizeof(buf)) {
                memcpy(buf + n, "\0\0\0\1", 4);
                memcpy(buf + n + 4, f->data + body, start - body);
                n += 4 + start - body;
            }
        }
    }
    if (n == 0)
        return -1;
    par->extradata = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE);
    memcpy(par->extradata, buf, n);
    par->extradata_size = n;
    return 0;
}

/* The picture size from the first frames that decode. */
static int h264_size(Mixer *m, AVCodecParameters *par)
{
    AVCodecContext *ctx = open_codec(AV_CODEC_ID_H264, NULL, NULL, h264_setup);
    AVPacket *pkt = av_packet_alloc();
    for (int i = 0; ctx && i < m->count && ctx->width == 0; i++) {
        if (m->frames[i]->type != 0 || av_new_packet(pkt, m->frames[i]->size) < 0)
            continue;
        memcpy(pkt->data, m->frames[i]->data, m->frames[i]->size);
        avcodec_send_packet(ctx, pkt);
        av_packet_unref(pkt);
    }
    int ok = ctx && ctx->width > 0;
    if (ok) {
        par->width = ctx->width;
        par->height = ctx->height;
    }
    av_packet_free(&pkt);
    avcodec_free_context(&ctx);
    return ok ? 0 : -1;
}

static const int adts_rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static int adts_header(const Frame *f)
{
    if (f->size < 7 || f->data[0] != 0xff || (f->data[1] & 0xf6) != 0xf0)
        return 0;
    return (f->data[1] & 1) ? 7 : 9;
}

/* The AudioSpecificConfig from the first ADTS header. */
static int aac_extradata(AVCodecParameters *par, const Frame *f)
{
    int profile = (f->data[2] >> 6) + 1, rate = (f->data[2] >> 2) & 0xf;
    int channels = ((f->data[2] & 1) << 2) | (f->data[3] >> 6);
    if (rate > 12 || channels == 0)
        return -1;
    par->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
    par->extradata[0] = (profile << 3) | (rate >> 1);
    par->extradata[1] = ((rate & 1) << 7) | (channels << 3);
    par->extradata_size = 2;
    par->sample_rate = adts_rates[rate];
    av_channel_layout_default(&par->ch_layout, channels);
    par->frame_size = 1024;
    return 0;
}

/* Writes the collected frames; returns how many were written, or -1. */
JNI(jint, MP4MixerConvert)(JNIEnv *env, jclass cls, jlong obj)
{
    Mixer *m = (Mixer *)(intptr_t)obj;
    AVFormatContext *oc = NULL;
    AVStream *vs = NULL, *as = NULL;
    int written = 0;
    if (!m->path || avformat_alloc_output_context2(&oc, NULL, "mp4", m->path) < 0)
        return -1;
    for (int i = 0; i < m->count; i++) {
        Frame *f = m->frames[i];
        if (f->type == 0 && !vs) {
            vs = avformat_new_stream(oc, NULL);
            vs->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
            vs->codecpar->codec_id = AV_CODEC_ID_H264;
            vs->time_base = (AVRational){1, 1000};
            if (h264_extradata(m, vs->codecpar) < 0 || h264_size(m, vs->codecpar) < 0)
                goto fail;
        } else if (f->type == 1 && !as && adts_header(f)) {
            as = avformat_new_stream(oc, NULL);
            as->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
            as->codecpar->codec_id = AV_CODEC_ID_AAC;
            if (aac_extradata(as->codecpar, f) < 0)
                goto fail;
            as->time_base = (AVRational){1, as->codecpar->sample_rate};
        }
    }
    if ((!vs && !as) || avio_open(&oc->pb, m->path, AVIO_FLAG_WRITE) < 0)
        goto fail;
    if (avformat_write_header(oc, NULL) < 0)
        goto fail;
    AVPacket *pkt = av_packet_alloc();
    int64_t first_ms = -1, last_video = -1, duration = 40, audio_samples = 0;
    for (int i = 0; i < m->count; i++) {
        Frame *f = m->frames[i];
        int skip = f->type == 1 ? adts_header(f) : 0;
        if ((f->type == 0 && !vs) || (f->type == 1 && (!as || skip == 0)) || av_new_packet(pkt, f->size - skip) < 0)
            continue;
        memcpy(pkt->data, f->data + skip, f->size - skip);
        if (f->type == 0) {
            if (first_ms < 0)
                first_ms = f->ms;
            int64_t ts = FFMAX(f->ms - first_ms, last_video + 1);
            last_video = ts;
            for (int j = i + 1; j < m->count; j++) {
                if (m->frames[j]->type == 0) {
                    duration = FFMAX(m->frames[j]->ms - first_ms - ts, 1);
                    break;
                }
            }
            pkt->stream_index = vs->index;
            pkt->pts = pkt->dts = av_rescale_q(ts, (AVRational){1, 1000}, vs->time_base);
            pkt->duration = av_rescale_q(duration, (AVRational){1, 1000}, vs->time_base);
            for (int sc, start = next_start(f->data, f->size, 0, &sc); start + sc < f->size;
                 start = next_start(f->data, f->size, start + sc, &sc))
                if ((f->data[start + sc] & 0x1f) == 5)
                    pkt->flags |= AV_PKT_FLAG_KEY;
        } else {
            pkt->stream_index = as->index;
            pkt->pts = pkt->dts = av_rescale_q(audio_samples, (AVRational){1, as->codecpar->sample_rate}, as->time_base);
            pkt->duration = av_rescale_q(1024, (AVRational){1, as->codecpar->sample_rate}, as->time_base);
            audio_samples += 1024;
            pkt->flags |= AV_PKT_FLAG_KEY;
        }
        if (av_interleaved_write_frame(oc, pkt) >= 0)
            written++;
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    av_write_trailer(oc);
    avio_closep(&oc->pb);
    avformat_free_context(oc);
    return written;
fail:
    if (oc->pb)
        avio_closep(&oc->pb);
    avformat_free_context(oc);
    return -1;
}
