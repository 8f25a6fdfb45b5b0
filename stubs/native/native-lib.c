/*
 * Stand-in for native-lib, the app's JNI audio engine behind com.dorrotia.controlapp.audio
 * (AudioUtil, Recorder, SoundMeter, TonePlayer). The real engine streams to and from the phone's
 * audio devices; none exists here, so nothing is played or captured. Each stream instead runs
 * against the clock: whenever Java calls in, the frames that were due since the last call are
 * worked through at the stream's sample rate. The input (microphone) is silence; the tone player
 * renders its sine into an output buffer that no device plays; the recorder stores what it
 * captures and renders playback from it; the meter measures the level of its input in dBFS.
 * Plain C for any architecture; built by the Maven build with gcc into target/native.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TWO_PI 6.283185307179586

/* What AudioUtil hands over from AudioManager; typical phone values until it does. */
static int defaultSampleRate = 48000;
static int defaultFrameCount = 192;

/* A stream's clock: frames that were due since it started. */
typedef struct {
    int rate;
    int64_t startNs;
    int64_t framesDone;
} Clock;

static int64_t nowNs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000 + ts.tv_nsec;
}

static void clockStart(Clock *clock, int rate) {
    clock->rate = rate;
    clock->startNs = nowNs();
    clock->framesDone = 0;
}

/* Frames that came due since the last call. */
static int64_t clockDue(Clock *clock) {
    int64_t total = (int64_t) ((double) (nowNs() - clock->startNs) * clock->rate / 1e9);
    int64_t due = total - clock->framesDone;
    clock->framesDone = total;
    return due;
}

/* No capture device: the microphone hears silence. */
static void captureInput(float *buffer, int64_t frames) {
    memset(buffer, 0, (size_t) frames * sizeof(float));
}

static jobject keepCallback(JNIEnv *env, jobject callback) {
    return callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
}

static void dropCallback(JNIEnv *env, jobject callback) {
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_AudioUtil_native_1setDefaultStreamValues(JNIEnv *env, jobject thiz,
        jint sampleRate, jint frameCount) {
    defaultSampleRate = sampleRate;
    defaultFrameCount = frameCount;
}

/* ---- Recorder: one mono take in bufferCount buffers of one second each ---- */

enum { RECORDER_IDLE = 0, RECORDER_RECORDING = 1, RECORDER_PLAYING = 2 };
#define RECORDER_BUFFER_COUNT 10

typedef struct {
    jobject callback;
    int initialized;
    int inputDeviceId, outputDeviceId, inputVolume, outputVolume;
    int sampleRate, channelCount, bufferSize, bufferCount;
    float *samples;
    int burst;
    float *output;          /* the last burst of playback, as it would reach the output device */
    int state;
    int saving;
    int bufferIndex;
    int recordPosition;
    int playPosition;
    Clock clock;
} Recorder;

static int recorderCapacity(const Recorder *r) {
    return r->bufferSize * r->bufferCount;
}

/* Works through the frames that came due while recording or playing. */
static void recorderAdvance(Recorder *r) {
    if (r->state == RECORDER_RECORDING) {
        int64_t due = clockDue(&r->clock);
        if (!r->saving) {
            return;
        }
        int64_t room = recorderCapacity(r) - r->recordPosition;
        int64_t n = due < room ? due : room;
        float *at = r->samples + r->recordPosition;
        captureInput(at, n);
        for (int64_t i = 0; i < n; i++) {
            at[i] *= r->inputVolume / 100.0f;
        }
        r->recordPosition += (int) n;
        if (r->recordPosition > 0) {
            r->bufferIndex = (r->recordPosition - 1) / r->bufferSize;
        }
        if (r->recordPosition == recorderCapacity(r)) {
            r->state = RECORDER_IDLE;
        }
    } else if (r->state == RECORDER_PLAYING) {
        int64_t due = clockDue(&r->clock);
        int64_t left = r->recordPosition - r->playPosition;
        int64_t n = due < left ? due : left;
        int64_t from = n > r->burst ? n - r->burst : 0;
        for (int64_t i = from; i < n; i++) {
            r->output[i - from] = r->samples[r->playPosition + i] * (r->outputVolume / 100.0f);
        }
        r->playPosition += (int) n;
        if (r->playPosition > 0) {
            r->bufferIndex = (r->playPosition - 1) / r->bufferSize;
        }
        if (r->playPosition == r->recordPosition) {
            r->state = RECORDER_IDLE;
        }
    }
}

static Recorder *recorderOf(jlong handle) {
    Recorder *r = (Recorder *) (intptr_t) handle;
    recorderAdvance(r);
    return r;
}

JNIEXPORT jlong JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1create(JNIEnv *env, jclass cls, jobject callback) {
    Recorder *r = calloc(1, sizeof(Recorder));
    r->callback = keepCallback(env, callback);
    r->channelCount = 1;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1initialize(JNIEnv *env, jclass cls, jlong handle,
        jint inputDeviceId, jint outputDeviceId, jint inputVolume, jint outputVolume) {
    Recorder *r = recorderOf(handle);
    r->inputDeviceId = inputDeviceId;
    r->outputDeviceId = outputDeviceId;
    r->inputVolume = inputVolume;
    r->outputVolume = outputVolume;
    if (!r->initialized) {
        r->sampleRate = defaultSampleRate;
        r->bufferSize = defaultSampleRate;
        r->bufferCount = RECORDER_BUFFER_COUNT;
        r->samples = calloc((size_t) recorderCapacity(r), sizeof(float));
        r->burst = defaultFrameCount;
        r->output = calloc((size_t) r->burst, sizeof(float));
        r->initialized = 1;
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1deinitialize(JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = recorderOf(handle);
    r->state = RECORDER_IDLE;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1delete(JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = (Recorder *) (intptr_t) handle;
    dropCallback(env, r->callback);
    free(r->samples);
    free(r->output);
    free(r);
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1startRecord(JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = recorderOf(handle);
    if (r->initialized && r->recordPosition < recorderCapacity(r)) {
        r->state = RECORDER_RECORDING;
        clockStart(&r->clock, r->sampleRate);
    }
}

/* Trimming drops the last buffer if the take stopped part-way through it. */
JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1stopRecord(JNIEnv *env, jclass cls, jlong handle,
        jboolean trimLastRecord) {
    Recorder *r = recorderOf(handle);
    if (r->state == RECORDER_RECORDING) {
        r->state = RECORDER_IDLE;
    }
    if (trimLastRecord && r->initialized) {
        r->recordPosition -= r->recordPosition % r->bufferSize;
        if (r->playPosition > r->recordPosition) {
            r->playPosition = r->recordPosition;
        }
    }
}

/* Plays the take from the play position, or from its start once it was played to the end. */
JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1startPlay(JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = recorderOf(handle);
    if (r->initialized && r->state == RECORDER_IDLE && r->recordPosition > 0) {
        if (r->playPosition >= r->recordPosition) {
            r->playPosition = 0;
        }
        r->state = RECORDER_PLAYING;
        clockStart(&r->clock, r->sampleRate);
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1stopPlay(JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = recorderOf(handle);
    if (r->state == RECORDER_PLAYING) {
        r->state = RECORDER_IDLE;
    }
}

JNIEXPORT jint JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1getState(JNIEnv *env, jclass cls, jlong handle) {
    return recorderOf(handle)->state;
}

JNIEXPORT jint JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1getBufferIndex(JNIEnv *env, jclass cls, jlong handle) {
    return recorderOf(handle)->bufferIndex;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1setBufferIndex(JNIEnv *env, jclass cls, jlong handle,
        jint index) {
    Recorder *r = recorderOf(handle);
    if (index >= 0 && index < r->bufferCount) {
        r->bufferIndex = index;
    }
}

JNIEXPORT jint JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1getPlayPosition(JNIEnv *env, jclass cls, jlong handle) {
    return recorderOf(handle)->playPosition;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1setPlayPosition(JNIEnv *env, jclass cls, jlong handle,
        jint position) {
    Recorder *r = recorderOf(handle);
    r->playPosition = position < 0 ? 0 : position > r->recordPosition ? r->recordPosition : position;
    if (r->state == RECORDER_PLAYING) {
        clockStart(&r->clock, r->sampleRate);
    }
}

JNIEXPORT jint JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1getRecordPosition(JNIEnv *env, jclass cls, jlong handle) {
    return recorderOf(handle)->recordPosition;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1setRecordPosition(JNIEnv *env, jclass cls, jlong handle,
        jint position) {
    Recorder *r = recorderOf(handle);
    int capacity = recorderCapacity(r);
    r->recordPosition = position < 0 ? 0 : position > capacity ? capacity : position;
    if (r->playPosition > r->recordPosition) {
        r->playPosition = r->recordPosition;
    }
    if (r->state == RECORDER_RECORDING) {
        clockStart(&r->clock, r->sampleRate);
    }
}

/* sampleRate, channelCount, bufferSize, bufferCount, then the recorded samples of buffer bufferIndex. */
JNIEXPORT jfloatArray JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1getInfo(JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = recorderOf(handle);
    int start = r->bufferIndex * r->bufferSize;
    int count = r->recordPosition - start;
    if (count < 0) {
        count = 0;
    } else if (count > r->bufferSize) {
        count = r->bufferSize;
    }
    float header[4] = { (float) r->sampleRate, (float) r->channelCount, (float) r->bufferSize, (float) r->bufferCount };
    jfloatArray info = (*env)->NewFloatArray(env, 4 + count);
    (*env)->SetFloatArrayRegion(env, info, 0, 4, header);
    if (count > 0) {
        (*env)->SetFloatArrayRegion(env, info, 4, count, r->samples + start);
    }
    return info;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_Recorder_native_1setSaving(JNIEnv *env, jclass cls, jlong handle,
        jboolean isSaving) {
    recorderOf(handle)->saving = isSaving ? 1 : 0;
}

/* ---- SoundMeter: the level of the input over the last burst, in dBFS ---- */

typedef struct {
    int sampleRate;
    int started;
    float volume;
    int burst;
    float *input;
    Clock clock;
} SoundMeter;

static void meterAdvance(SoundMeter *m) {
    if (!m->started) {
        return;
    }
    int64_t due = clockDue(&m->clock);
    if (due < m->burst) {
        return;
    }
    captureInput(m->input, m->burst);
    double sum = 0;
    for (int i = 0; i < m->burst; i++) {
        sum += (double) m->input[i] * m->input[i];
    }
    m->volume = (float) (20.0 * log10(sqrt(sum / m->burst)));
}

static SoundMeter *meterOf(jlong handle) {
    SoundMeter *m = (SoundMeter *) (intptr_t) handle;
    meterAdvance(m);
    return m;
}

JNIEXPORT jlong JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1create(JNIEnv *env, jclass cls) {
    SoundMeter *m = calloc(1, sizeof(SoundMeter));
    m->volume = -INFINITY;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1initialize(JNIEnv *env, jclass cls, jlong handle,
        jfloat value) {
    SoundMeter *m = meterOf(handle);
    m->sampleRate = (int) value;
    if (m->input == NULL) {
        m->burst = defaultFrameCount;
        m->input = calloc((size_t) m->burst, sizeof(float));
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1deinitialize(JNIEnv *env, jclass cls, jlong handle) {
    SoundMeter *m = meterOf(handle);
    m->started = 0;
    m->volume = -INFINITY;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1delete(JNIEnv *env, jclass cls, jlong handle) {
    SoundMeter *m = (SoundMeter *) (intptr_t) handle;
    free(m->input);
    free(m);
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1start(JNIEnv *env, jclass cls, jlong handle) {
    SoundMeter *m = meterOf(handle);
    if (m->input != NULL && !m->started) {
        m->started = 1;
        clockStart(&m->clock, m->sampleRate);
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1stop(JNIEnv *env, jclass cls, jlong handle) {
    meterOf(handle)->started = 0;
}

JNIEXPORT jfloat JNICALL
Java_com_dorrotia_controlapp_audio_SoundMeter_native_1getVolume(JNIEnv *env, jclass cls, jlong handle) {
    return meterOf(handle)->volume;
}

/* ---- TonePlayer: a sine on the chosen ear's channel of a stereo output ---- */

typedef struct {
    jobject callback;
    int sampleRate;
    int started;
    int ear;                /* 0 left, 1 right: the channel the tone goes to */
    float frequency;
    float amplitude;
    double phase;
    int burst;
    float *output;          /* the last burst, interleaved left/right */
    Clock clock;
} TonePlayer;

/* Renders the frames that came due; only the last burst is kept, earlier ones just move the phase. */
static void toneAdvance(TonePlayer *p) {
    if (!p->started || p->sampleRate <= 0) {
        return;
    }
    int64_t due = clockDue(&p->clock);
    double step = TWO_PI * p->frequency / p->sampleRate;
    if (due > p->burst) {
        p->phase = fmod(p->phase + step * (double) (due - p->burst), TWO_PI);
        due = p->burst;
    }
    memmove(p->output, p->output + 2 * due, (size_t) (p->burst - due) * 2 * sizeof(float));
    float *at = p->output + 2 * (p->burst - due);
    for (int64_t i = 0; i < due; i++) {
        float sample = (float) (p->amplitude * sin(p->phase));
        at[2 * i] = p->ear == 0 ? sample : 0.0f;
        at[2 * i + 1] = p->ear == 1 ? sample : 0.0f;
        p->phase = fmod(p->phase + step, TWO_PI);
    }
}

static TonePlayer *toneOf(jlong handle) {
    TonePlayer *p = (TonePlayer *) (intptr_t) handle;
    toneAdvance(p);
    return p;
}

JNIEXPORT jlong JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1create(JNIEnv *env, jclass cls, jobject callback) {
    TonePlayer *p = calloc(1, sizeof(TonePlayer));
    p->callback = keepCallback(env, callback);
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1initialize(JNIEnv *env, jclass cls, jlong handle,
        jfloat value) {
    TonePlayer *p = toneOf(handle);
    p->sampleRate = (int) value;
    if (p->output == NULL) {
        p->burst = defaultFrameCount;
        p->output = calloc((size_t) p->burst * 2, sizeof(float));
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1deinitialize(JNIEnv *env, jclass cls, jlong handle) {
    toneOf(handle)->started = 0;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1delete(JNIEnv *env, jclass cls, jlong handle) {
    TonePlayer *p = (TonePlayer *) (intptr_t) handle;
    dropCallback(env, p->callback);
    free(p->output);
    free(p);
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1start(JNIEnv *env, jclass cls, jlong handle) {
    TonePlayer *p = toneOf(handle);
    if (p->output != NULL && !p->started) {
        p->started = 1;
        clockStart(&p->clock, p->sampleRate);
    }
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1stop(JNIEnv *env, jclass cls, jlong handle) {
    toneOf(handle)->started = 0;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1setEar(JNIEnv *env, jclass cls, jlong handle, jint value) {
    toneOf(handle)->ear = value;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1setFrequency(JNIEnv *env, jclass cls, jlong handle,
        jfloat frequency) {
    toneOf(handle)->frequency = frequency;
}

JNIEXPORT void JNICALL
Java_com_dorrotia_controlapp_audio_TonePlayer_native_1setAmplitude(JNIEnv *env, jclass cls, jlong handle,
        jfloat level) {
    toneOf(handle)->amplitude = level;
}
