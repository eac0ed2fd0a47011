// canvas.cpp: canvas resolution, size and rotation (every layer), and the filters of the active layer.
#include "engine.h"
#include <algorithm>
#include <cmath>

static std::vector<Layer>& L() { return g.doc.layers; }

// Pixels as premultiplied floats (4 a pixel: a, r, g, b; colour scaled by a / 255) and back.
// Layers of 8 and 1 bit keep only the alpha byte, 1 bit as 0 or 255.
static std::vector<float> premul(const uint32_t* s, size_t n) {
    std::vector<float> f(n * 4);
    for (size_t i = 0; i < n; i++) {
        float a = s[i] >> 24;
        f[i * 4] = a;
        for (int c = 1; c < 4; c++) f[i * 4 + c] = ((s[i] >> (24 - 8 * c)) & 255) * a / 255;
    }
    return f;
}

static int clamp255(float v) { return std::min(255, std::max(0, (int)std::lround(v))); }

static void unpremul(const float* f, uint32_t* d, size_t n, int bpp) {
    for (size_t i = 0; i < n; i++, f += 4) {
        int a = clamp255(f[0]);
        if (bpp == 1) a = a >= 128 ? 255 : 0;
        uint32_t p = (uint32_t)a << 24;
        if (bpp == 32 && f[0] > 0)
            for (int c = 1; c < 4; c++) p |= (uint32_t)clamp255(f[c] * 255 / f[0]) << (24 - 8 * c);
        d[i] = bpp == 32 && a == 0 ? 0 : p;
    }
}

// ---- canvas ----

// The document takes the new size; the view is fitted again when the size changed.
static void canvas_done(int w, int h) {
    bool sized = w != g.doc.w || h != g.doc.h;
    g.doc.w = w;
    g.doc.h = h;
    select_reset();
    invalidate_all();
    if (sized) zoom_fit();
    hist_push(INST_ALL);
}

struct Tap { int j; float w; };

// Resampling weights from s samples to d: linear when enlarging, the area each source pixel
// covers when reducing.
static std::vector<std::vector<Tap>> taps(int s, int d) {
    std::vector<std::vector<Tap>> t(d);
    float sc = (float)s / d;
    for (int i = 0; i < d; i++) {
        if (sc > 1) {
            float l = i * sc, r = (i + 1) * sc;
            for (int j = (int)l; j < std::min(s, (int)std::ceil(r)); j++)
                t[i].push_back({j, (std::min(r, j + 1.f) - std::max(l, (float)j)) / sc});
        } else {
            float c = std::min(s - 1.f, std::max(0.f, (i + 0.5f) * sc - 0.5f));
            int j = std::min(s - 2, (int)c);
            if (j < 0) t[i].push_back({0, 1});
            else t[i] = {{j, j + 1 - c}, {j + 1, c - j}};
        }
    }
    return t;
}

JNIFN(void, nCanvasResolution)(JNIEnv*, jclass, jint nw, jint nh) {
    if (nw < 1 || nh < 1 || nw > 10000 || nh > 10000) return;
    int w = g.doc.w, h = g.doc.h;
    auto tx = taps(w, nw), ty = taps(h, nh);
    for (Layer& l : L()) {
        if (!l.px) continue;
        std::vector<float> s = premul(l.get(), (size_t)w * h), m((size_t)nw * h * 4, 0.f), o((size_t)nw * 4);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < nw; x++)
                for (const Tap& k : tx[x])
                    for (int c = 0; c < 4; c++) m[((size_t)y * nw + x) * 4 + c] += k.w * s[((size_t)y * w + k.j) * 4 + c];
        auto px = std::make_shared<Pixels>((size_t)nw * nh);
        for (int y = 0; y < nh; y++) {
            std::fill(o.begin(), o.end(), 0.f);
            for (const Tap& k : ty[y])
                for (size_t i = 0; i < o.size(); i++) o[i] += k.w * m[(size_t)k.j * nw * 4 + i];
            unpremul(o.data(), px->data() + (size_t)y * nw, nw, l.bpp);
        }
        l.px = px;
    }
    canvas_done(nw, nh);
}

// The content keeps its size and sits at the anchor: 0..8 row by row on a 3x3 grid (4 the centre).
JNIFN(void, nCanvasResize)(JNIEnv*, jclass, jint nw, jint nh, jint mode) {
    if (nw < 1 || nh < 1 || nw > 10000 || nh > 10000) return;
    int w = g.doc.w, h = g.doc.h;
    int ox = (mode % 3) * (nw - w) / 2, oy = (mode / 3) * (nh - h) / 2;
    for (Layer& l : L()) {
        if (!l.px) continue;
        auto px = std::make_shared<Pixels>((size_t)nw * nh, 0);
        const uint32_t* s = l.get();
        for (int y = std::max(0, oy); y < std::min(nh, oy + h); y++)
            for (int x = std::max(0, ox); x < std::min(nw, ox + w); x++)
                (*px)[(size_t)y * nw + x] = s[(size_t)(y - oy) * w + (x - ox)];
        l.px = px;
    }
    canvas_done(nw, nh);
}

// 0 rotate left (counter-clockwise), 1 rotate right, 2 flip horizontal, 3 flip vertical.
JNIFN(void, nCanvasRotate)(JNIEnv*, jclass, jint id) {
    if (id < 0 || id > 3) return;
    int w = g.doc.w, h = g.doc.h, nw = id < 2 ? h : w, nh = id < 2 ? w : h;
    for (Layer& l : L()) {
        if (!l.px) continue;
        auto px = std::make_shared<Pixels>((size_t)nw * nh);
        const uint32_t* s = l.get();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int X = id == 0 ? y : id == 1 ? h - 1 - y : id == 2 ? w - 1 - x : x;
                int Y = id == 0 ? w - 1 - x : id == 1 ? x : id == 2 ? y : h - 1 - y;
                (*px)[(size_t)Y * nw + X] = s[(size_t)y * w + x];
            }
        l.px = px;
    }
    canvas_done(nw, nh);
}

// ---- filters ----

// Hue turned by hu degrees, saturation and value scaled by sa and va percent (HSV).
static void hue(const uint32_t* s, uint32_t* d, int w, int h, int hu, int sa, int va) {
    for (size_t i = 0; i < (size_t)w * h; i++) {
        float r = (s[i] >> 16 & 255) / 255.f, gg = (s[i] >> 8 & 255) / 255.f, b = (s[i] & 255) / 255.f;
        float H, S, V;
        rgb_hsv(r, gg, b, H, S, V);
        H = std::fmod(H + hu / 60.f, 6.f);
        S = std::min(1.f, S * sa / 100);
        V = std::min(1.f, V * va / 100);
        float o[3];
        hsv_rgb(H, S, V, o[0], o[1], o[2]);
        for (int j = 0; j < 3; j++) o[j] *= 255;
        d[i] = (s[i] & 0xFF000000) | clamp255(o[0]) << 16 | clamp255(o[1]) << 8 | clamp255(o[2]);
    }
}

// Gaussian blur with the strength as sigma in image pixels (kernel radius 3 sigma).
static void gauss(const uint32_t* s, uint32_t* d, int w, int h, float sigma, int bpp) {
    int r = (int)std::ceil(sigma * 3);
    std::vector<float> k(2 * r + 1);
    for (int i = -r; i <= r; i++) k[i + r] = std::exp(-i * i / (2 * sigma * sigma));
    std::vector<float> a = premul(s, (size_t)w * h), t(a.size());
    for (int pass = 0; pass < 2; pass++) {
        int n = pass ? h : w, step = pass ? w : 1;
        for (int y = 0; y < (pass ? w : h); y++) {
            size_t base = pass ? y : (size_t)y * w;
            for (int x = 0; x < n; x++) {
                float acc[4] = {0, 0, 0, 0}, ws = 0;
                for (int i = std::max(-r, -x); i <= std::min(r, n - 1 - x); i++) {
                    const float* p = &a[(base + (size_t)(x + i) * step) * 4];
                    for (int c = 0; c < 4; c++) acc[c] += k[i + r] * p[c];
                    ws += k[i + r];
                }
                for (int c = 0; c < 4; c++) t[(base + (size_t)x * step) * 4 + c] = acc[c] / ws;
            }
        }
        a.swap(t);
    }
    unpremul(a.data(), d, (size_t)w * h, bpp);
}

// Cells of size x size from the top left corner, each filled with its mean.
static void mosaic(const uint32_t* s, uint32_t* d, int w, int h, int size, int bpp) {
    std::vector<float> a = premul(s, (size_t)w * h);
    for (int cy = 0; cy < h; cy += size)
        for (int cx = 0; cx < w; cx += size) {
            int ey = std::min(h, cy + size), ex = std::min(w, cx + size);
            float m[4] = {0, 0, 0, 0};
            for (int y = cy; y < ey; y++)
                for (int x = cx; x < ex; x++)
                    for (int c = 0; c < 4; c++) m[c] += a[((size_t)y * w + x) * 4 + c];
            for (int c = 0; c < 4; c++) m[c] /= (float)(ey - cy) * (ex - cx);
            for (int y = cy; y < ey; y++)
                for (int x = cx; x < ex; x++) unpremul(m, d + (size_t)y * w + x, 1, bpp);
        }
}

// Grey by luma (0.299 R + 0.587 G + 0.114 B), alpha kept.
static void mono(const uint32_t* s, uint32_t* d, int w, int h) {
    for (size_t i = 0; i < (size_t)w * h; i++) {
        uint32_t v = ((s[i] >> 16 & 255) * 299 + (s[i] >> 8 & 255) * 587 + (s[i] & 255) * 114 + 500) / 1000;
        d[i] = (s[i] & 0xFF000000) | v << 16 | v << 8 | v;
    }
}

// The preview: the active layer shows the filtered original until filter_end puts the original back.
static int fLayer = -1;
static std::shared_ptr<Pixels> fOrig;

bool filter_active() { return fLayer >= 0; }

void filter_end() {
    if (fLayer < 0) return;
    bool changed = g.changed;
    if (valid_layer(fLayer)) L()[fLayer].px = fOrig;
    fLayer = -1;
    fOrig.reset();
    invalidate_all();
    g.changed = changed;
}

// Hue and mono take colour layers; Gaussian and mosaic 8-bit layers too.
template <class F> static void filter_preview(bool mask, F f) {
    int a = g.doc.active;
    if (fLayer < 0) {
        if (!valid_layer(a) || !(L()[a].bpp == 32 || (mask && L()[a].bpp == 8))) return;
        fLayer = a;
        fOrig = L()[a].px;
    }
    auto px = std::make_shared<Pixels>(fOrig->size());
    f(fOrig->data(), px->data(), L()[fLayer].bpp);
    L()[fLayer].px = px;
    bool changed = g.changed;
    invalidate_all();
    g.changed = changed;
}

template <class F> static void filter_apply(bool mask, F f) {
    filter_end();
    int a = g.doc.active;
    if (!valid_layer(a) || !(L()[a].bpp == 32 || (mask && L()[a].bpp == 8))) return;
    auto px = std::make_shared<Pixels>(L()[a].px->size());
    f(L()[a].get(), px->data(), L()[a].bpp);
    L()[a].px = px;
    invalidate_all();
    hist_push(INST_ALL);
}

#define HUE [=](const uint32_t* s, uint32_t* d, int) { hue(s, d, g.doc.w, g.doc.h, hu, sa, va); }
#define GAUSS [=](const uint32_t* s, uint32_t* d, int bpp) { gauss(s, d, g.doc.w, g.doc.h, std::max(1.f, va), bpp); }
#define MOSAIC [=](const uint32_t* s, uint32_t* d, int bpp) { mosaic(s, d, g.doc.w, g.doc.h, std::max(1, (int)va), bpp); }

JNIFN(void, nFilterHuePreview)(JNIEnv*, jclass, jint hu, jint sa, jint va) { filter_preview(false, HUE); }
JNIFN(void, nFilterHue)(JNIEnv*, jclass, jint hu, jint sa, jint va) { filter_apply(false, HUE); }
JNIFN(void, nFilterGaussPreview)(JNIEnv*, jclass, jfloat va) { filter_preview(true, GAUSS); }
JNIFN(void, nFilterGauss)(JNIEnv*, jclass, jfloat va) { filter_apply(true, GAUSS); }
JNIFN(void, nFilterMosaicPreview)(JNIEnv*, jclass, jint va) { filter_preview(true, MOSAIC); }
JNIFN(void, nFilterMosaic)(JNIEnv*, jclass, jint va) { filter_apply(true, MOSAIC); }
JNIFN(void, nFilterMono)(JNIEnv*, jclass) {
    filter_apply(false, [](const uint32_t* s, uint32_t* d, int) { mono(s, d, g.doc.w, g.doc.h); });
}
JNIFN(void, nEndFilterMode)(JNIEnv*, jclass) { filter_end(); }
