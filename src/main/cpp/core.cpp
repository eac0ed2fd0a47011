// core.cpp: document, compositing, view, history, layer queries, touch dispatch, pictures.
#include "engine.h"
#include <algorithm>
#include <cmath>
#include <cstring>
#include <set>
#include <thread>

Engine g;

// ---- small helpers ----

void Rect::add(const Rect& o) {
    if (o.empty()) return;
    if (empty()) { *this = o; return; }
    l = std::min(l, o.l); t = std::min(t, o.t); r = std::max(r, o.r); b = std::max(b, o.b);
}

Rect Rect::clip(int w, int h) const {
    Rect c{std::max(l, 0), std::max(t, 0), std::min(r, w), std::min(b, h)};
    if (c.empty()) c = Rect();
    return c;
}

uint32_t* Layer::mut() {
    if (!px) return nullptr;
    if (px.use_count() > 1) px = std::make_shared<Pixels>(*px);
    return px->data();
}

Layer new_layer(int bpp, int w, int h, const std::string& name) {
    Layer L;
    L.bpp = bpp;
    L.name = name;
    if (bpp == 0) L.blend = 0;
    else L.px = std::make_shared<Pixels>((size_t)w * h, 0u);
    return L;
}

bool valid_layer(int i) { return i >= 0 && i < (int)g.doc.layers.size(); }

// Runs fn(y0, y1) over the rows 0..n, split over worker threads when multi-thread is on.
template <class F> static void rows(int n, F fn) {
    int k = g.multi ? (int)std::min(4u, std::max(1u, std::thread::hardware_concurrency())) : 1;
    if (k < 2 || n < 64) { fn(0, n); return; }
    std::vector<std::thread> th;
    for (int i = 0; i < k; i++) th.emplace_back(fn, n * i / k, n * (i + 1) / k);
    for (auto& t : th) t.join();
}

// ---- compositing ----

static float U8[256];
static struct InitU8 { InitU8() { for (int i = 0; i < 256; i++) U8[i] = i / 255.f; } } initU8;

uint32_t layer_pixel(const Layer& L, const uint32_t* p, int i) {
    if (L.bpp == 32) return p[i];
    uint32_t a = p[i] >> 24;
    if (L.bpp == 1) a = a >= 128 ? 255 : 0;
    return a << 24 | (L.color & 0xFFFFFF);
}

static float blend_ch(int mode, float cb, float cs) {
    switch (mode) {
    case 2: return cb * cs;
    case 3: return std::min(1.f, cb + cs);
    case 4: return 1 - cb;
    case 5: return cb <= 0.5f ? 2 * cs * cb : 1 - 2 * (1 - cs) * (1 - cb);
    case 6: return cs + cb - cs * cb;
    case 7: return std::max(cb, cs);
    case 8: return std::min(cb, cs);
    case 9: return std::fabs(cb - cs);
    case 10: return cb <= 0 ? 0 : cs >= 1 ? 1 : std::min(1.f, cb / (1 - cs));
    case 11: return cb >= 1 ? 1 : cs <= 0 ? 0 : 1 - std::min(1.f, (1 - cb) / cs);
    default: return cs;
    }
}

// dst: premultiplied RGBA floats (the backdrop); src: straight RGBA floats.
static void blend_row(float* dst, const float* src, int n, int mode) {
    for (int k = 0; k < n; k++, dst += 4, src += 4) {
        float as = src[3];
        if (as <= 0) continue;
        float ab = dst[3];
        if (mode <= 1 || ab <= 0) {
            for (int c = 0; c < 3; c++) dst[c] = src[c] * as + dst[c] * (1 - as);
        } else {
            for (int c = 0; c < 3; c++) {
                float cb = dst[c] / ab;
                dst[c] = src[c] * as * (1 - ab) + as * ab * blend_ch(mode, cb, src[c]) + dst[c] * (1 - as);
            }
        }
        dst[3] = as + ab * (1 - as);
    }
}

// First index of the children of folder f (they run from there up to f-1).
static int children_start(const std::vector<Layer>& ls, int f, int lo) {
    int s = f;
    while (s > lo && ls[s - 1].indent > ls[f].indent) s--;
    return s;
}

// Composites layers [a,b) of one group onto out (premultiplied, n pixels from x0 on row y).
static void composite_range(const std::vector<Layer>& ls, int w, int a, int b, int x0, int y, int n, float* out) {
    std::vector<int> nodes;  // the group's own members, top first
    for (int i = b - 1; i >= a;) {
        nodes.push_back(i);
        i = ls[i].bpp == 0 ? children_start(ls, i, a) - 1 : i - 1;
    }
    std::vector<float> src((size_t)n * 4), mask;
    bool baseHidden = false;
    for (int k = (int)nodes.size() - 1; k >= 0; k--) {
        int i = nodes[k];
        const Layer& L = ls[i];
        bool clipped = L.clipping && !mask.empty();
        if (!L.clipping) { mask.clear(); baseHidden = !L.visible; }
        if (!L.visible || (clipped && baseHidden)) {
            if (!L.clipping) mask.assign(n, 0.f);
            continue;
        }
        float op = L.alpha / 255.f;
        if (L.bpp == 0) {
            int s = children_start(ls, i, a);
            std::vector<float> grp((size_t)n * 4, 0.f);
            if (L.blend == 0) std::copy(out, out + n * 4, grp.begin());
            composite_range(ls, w, s, i, x0, y, n, grp.data());
            if (L.blend == 0) {
                for (int p = 0; p < n; p++) {
                    float f = op * (clipped ? mask[p] : 1.f);
                    for (int c = 0; c < 4; c++) out[p * 4 + c] += (grp[p * 4 + c] - out[p * 4 + c]) * f;
                }
                if (!L.clipping) { mask.resize(n); for (int p = 0; p < n; p++) mask[p] = grp[p * 4 + 3]; }
                continue;
            }
            for (int p = 0; p < n; p++) {
                float ga = grp[p * 4 + 3], inv = ga > 0 ? 1 / ga : 0;
                for (int c = 0; c < 3; c++) src[p * 4 + c] = grp[p * 4 + c] * inv;
                src[p * 4 + 3] = ga;
            }
        } else {
            const uint32_t* px = L.get() + (size_t)y * w + x0;
            for (int p = 0; p < n; p++) {
                uint32_t c = layer_pixel(L, px, p);
                src[p * 4] = U8[c >> 16 & 255]; src[p * 4 + 1] = U8[c >> 8 & 255];
                src[p * 4 + 2] = U8[c & 255]; src[p * 4 + 3] = U8[c >> 24];
            }
        }
        if (!L.clipping) { mask.resize(n); for (int p = 0; p < n; p++) mask[p] = src[p * 4 + 3]; }
        for (int p = 0; p < n; p++) src[p * 4 + 3] *= op * (clipped ? mask[p] : 1.f);
        blend_row(out, src.data(), n, L.blend);
    }
}

void composite_layers(const std::vector<Layer>& layers, int w, int h, const Rect& r0, uint32_t* out) {
    Rect r = r0.clip(w, h);
    if (r.empty()) return;
    int n = r.r - r.l;
    rows(r.b - r.t, [&](int y0, int y1) {
        std::vector<float> row((size_t)n * 4);
        for (int y = r.t + y0; y < r.t + y1; y++) {
            std::fill(row.begin(), row.end(), 0.f);
            composite_range(layers, w, 0, (int)layers.size(), r.l, y, n, row.data());
            uint32_t* o = out + (size_t)y * w + r.l;
            for (int p = 0; p < n; p++) {
                float a = row[p * 4 + 3];
                if (a <= 0) { o[p] = 0; continue; }
                auto ch = [&](int c) { return (uint32_t)std::lround(std::min(1.f, row[p * 4 + c] / a) * 255); };
                o[p] = (uint32_t)std::lround(std::min(1.f, a) * 255) << 24 | ch(0) << 16 | ch(1) << 8 | ch(2);
            }
        }
    });
}

static Pixels s_merged;
static int s_mw = 0, s_mh = 0;
static Rect s_mdirty;

void invalidate(const Rect& r) {
    s_mdirty.add(r.clip(g.doc.w, g.doc.h));
    g.changed = true;
}

void invalidate_all() { invalidate(Rect{0, 0, g.doc.w, g.doc.h}); }

const uint32_t* merged() {
    if (s_mw != g.doc.w || s_mh != g.doc.h) {
        s_mw = g.doc.w; s_mh = g.doc.h;
        s_merged.assign((size_t)s_mw * s_mh, 0u);
        s_mdirty = Rect{0, 0, s_mw, s_mh};
    }
    if (!s_mdirty.empty()) {
        composite_layers(g.doc.layers, s_mw, s_mh, s_mdirty, s_merged.data());
        s_mdirty = Rect();
    }
    return s_merged.data();
}

// ---- history ----

struct Step { Doc doc; int code; };
static std::vector<Step> s_hist;
static int s_cur = 0;
static const int HIST_MAX = 50;

void hist_clear() {
    s_hist.clear();
    s_hist.push_back({g.doc, INST_NONE});
    s_cur = 0;
}

void hist_push(int code) {
    if (s_hist.empty()) hist_clear();
    s_hist.resize(s_cur + 1);
    s_hist.push_back({g.doc, code});
    if ((int)s_hist.size() > HIST_MAX + 1) s_hist.erase(s_hist.begin());
    s_cur = (int)s_hist.size() - 1;
}

static void set_doc(const Doc& d) {
    bool resized = d.w != g.doc.w || d.h != g.doc.h;
    g.doc = d;
    if (resized) { select_reset(); zoom_fit(); }
    invalidate_all();
}

void hist_revert() {
    if (s_hist.empty()) hist_clear();
    set_doc(s_hist[s_cur].doc);
}

// ---- view transform ----

void client_to_image(float cx, float cy, float& ix, float& iy) {
    float ux = (cx - g.cw * 0.5f) / g.zoom, uy = (cy - g.ch * 0.5f) / g.zoom;
    if (g.mirror) ux = -ux;
    float c = std::cos(g.rot), s = std::sin(g.rot);
    ix = g.icx + c * ux - s * uy;
    iy = g.icy + s * ux + c * uy;
}

void image_to_client(float ix, float iy, float& cx, float& cy) {
    float dx = ix - g.icx, dy = iy - g.icy;
    float c = std::cos(g.rot), s = std::sin(g.rot);
    float ux = c * dx + s * dy, uy = -s * dx + c * dy;
    if (g.mirror) ux = -ux;
    cx = g.cw * 0.5f + g.zoom * ux;
    cy = g.ch * 0.5f + g.zoom * uy;
}

static void set_zoom(float z) { g.zoom = std::min(64.f, std::max(0.01f, z)); }

void zoom_fit() {
    set_zoom(std::min((float)g.cw / g.doc.w, (float)g.ch / g.doc.h));
    g.icx = g.doc.w * 0.5f;
    g.icy = g.doc.h * 0.5f;
}

// ---- bitmaps ----

static jmethodID bmp_method(JNIEnv* env, jobject bmp, const char* name, const char* sig) {
    jclass c = env->GetObjectClass(bmp);
    jmethodID m = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    return m;
}

bool bmp_size(JNIEnv* env, jobject bmp, int& w, int& h) {
    if (!bmp) return false;
    w = env->CallIntMethod(bmp, bmp_method(env, bmp, "getWidth", "()I"));
    h = env->CallIntMethod(bmp, bmp_method(env, bmp, "getHeight", "()I"));
    if (env->ExceptionCheck()) { env->ExceptionClear(); return false; }
    return w > 0 && h > 0;
}

bool bmp_read(JNIEnv* env, jobject bmp, Pixels& px, int& w, int& h) {
    if (!bmp_size(env, bmp, w, h)) return false;
    jintArray a = env->NewIntArray(w * h);
    if (!a) { env->ExceptionClear(); return false; }
    env->CallVoidMethod(bmp, bmp_method(env, bmp, "getPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    bool ok = !env->ExceptionCheck();
    if (ok) {
        px.resize((size_t)w * h);
        env->GetIntArrayRegion(a, 0, w * h, (jint*)px.data());
    } else env->ExceptionClear();
    env->DeleteLocalRef(a);
    return ok;
}

// Writes the rectangle r of px (stride: px's row length) to the same place in the bitmap.
static void bmp_write_rect(JNIEnv* env, jobject bmp, const uint32_t* px, int stride, Rect r) {
    int w, h;
    if (!bmp_size(env, bmp, w, h)) return;
    r = r.clip(w, h);
    if (r.empty()) return;
    int rw = r.r - r.l, rh = r.b - r.t;
    jintArray a = env->NewIntArray(rw * rh);
    if (!a) { env->ExceptionClear(); return; }
    for (int y = 0; y < rh; y++) env->SetIntArrayRegion(a, y * rw, rw, (const jint*)px + (size_t)(r.t + y) * stride + r.l);
    env->CallVoidMethod(bmp, bmp_method(env, bmp, "setPixels", "([IIIIIII)V"), a, 0, rw, r.l, r.t, rw, rh);
    if (env->ExceptionCheck()) env->ExceptionClear();
    env->DeleteLocalRef(a);
}

void bmp_write(JNIEnv* env, jobject bmp, const uint32_t* px, int w, int h) {
    bmp_write_rect(env, bmp, px, w, Rect{0, 0, w, h});
}

jintArray make_ints(JNIEnv* env, const int* v, int n) {
    jintArray a = env->NewIntArray(n);
    env->SetIntArrayRegion(a, 0, n, (const jint*)v);
    return a;
}

jfloatArray make_floats(JNIEnv* env, const float* v, int n) {
    jfloatArray a = env->NewFloatArray(n);
    env->SetFloatArrayRegion(a, 0, n, v);
    return a;
}

std::string jstr(JNIEnv* env, jstring s) {
    if (!s) return std::string();
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

// ---- rendering ----

static uint32_t over_bg(uint32_t c, int x, int y) {
    uint32_t bg = g.checker && ((x >> 4) + (y >> 4)) & 1 ? 0xE0 : 0xFF;
    uint32_t a = c >> 24;
    if (a == 255) return c;
    auto ch = [&](int s) { return ((c >> s & 255) * a + bg * (255 - a) + 127) / 255 << s; };
    return 0xFF000000 | ch(16) | ch(8) | ch(0);
}

// Straight ARGB of the composite at image point (fx, fy), bilinear between pixel centres.
static uint32_t sample_bilinear(const uint32_t* m, int w, int h, float fx, float fy) {
    fx -= 0.5f; fy -= 0.5f;
    int x0 = (int)std::floor(fx), y0 = (int)std::floor(fy);
    float tx = fx - x0, ty = fy - y0;
    int xs[2] = {std::min(std::max(x0, 0), w - 1), std::min(std::max(x0 + 1, 0), w - 1)};
    int ys[2] = {std::min(std::max(y0, 0), h - 1), std::min(std::max(y0 + 1, 0), h - 1)};
    float acc[4] = {0, 0, 0, 0};
    for (int j = 0; j < 2; j++)
        for (int i = 0; i < 2; i++) {
            uint32_t c = m[(size_t)ys[j] * w + xs[i]];
            float wt = (i ? tx : 1 - tx) * (j ? ty : 1 - ty) * U8[c >> 24];
            acc[0] += wt * (c >> 16 & 255); acc[1] += wt * (c >> 8 & 255); acc[2] += wt * (c & 255); acc[3] += wt;
        }
    if (acc[3] <= 0) return 0;
    auto ch = [&](int k) { return (uint32_t)std::min(255.f, acc[k] / acc[3] + 0.5f); };
    return (uint32_t)(acc[3] * 255 + 0.5f) << 24 | ch(0) << 16 | ch(1) << 8 | ch(2);
}

static Pixels s_base, s_view;  // the view without and with the overlays, cw*ch

// Samples the composite into s_base over the client rectangle r.
static void render_base(Rect r) {
    if ((int)s_base.size() != g.cw * g.ch) { s_base.assign((size_t)g.cw * g.ch, 0xFF707070); r = Rect{0, 0, g.cw, g.ch}; }
    r = r.clip(g.cw, g.ch);
    if (r.empty()) return;
    const uint32_t* m = merged();
    int w = g.doc.w, h = g.doc.h;
    float ox, oy, ax, ay, bx, by;
    client_to_image(0.5f, 0.5f, ox, oy);
    client_to_image(1.5f, 0.5f, ax, ay);
    client_to_image(0.5f, 1.5f, bx, by);
    float dxx = ax - ox, dxy = ay - oy, dyx = bx - ox, dyy = by - oy;
    // Smooth sampling where pixels are resampled; from 4x on the pixels show as squares (and the grid).
    bool smooth = g.viewAA && g.zoom < 4 && (g.zoom != 1 || g.rot != 0), grid = g.grid && g.zoom >= 8;
    rows(r.b - r.t, [&](int y0, int y1) {
        for (int y = r.t + y0; y < r.t + y1; y++) {
            uint32_t* o = s_base.data() + (size_t)y * g.cw;
            for (int x = r.l; x < r.r; x++) {
                float fx = ox + x * dxx + y * dyx, fy = oy + x * dxy + y * dyy;
                int ix = (int)std::floor(fx), iy = (int)std::floor(fy);
                if (ix < 0 || iy < 0 || ix >= w || iy >= h) { o[x] = 0xFF707070; continue; }
                uint32_t c = smooth ? sample_bilinear(m, w, h, fx, fy) : m[(size_t)iy * w + ix];
                c = over_bg(c, x, y);
                if (grid && (ix != (int)std::floor(fx - dxx) || iy != (int)std::floor(fy - dxy) ||
                             ix != (int)std::floor(fx - dyx) || iy != (int)std::floor(fy - dyy)))
                    c = 0xFF000000 | (((c & 0xFEFEFE) >> 1) + 0x404040);
                o[x] = c;
            }
        }
    });
}

static void compose_view() {
    s_view = s_base;
    if (g.tool == TOOL_BRUSH) paint_overlay(s_view.data(), g.cw, g.ch);
    select_overlay(s_view.data(), g.cw, g.ch);
}

void render(JNIEnv* env, jobject v) {
    if (!v) return;
    render_base(Rect{0, 0, g.cw, g.ch});
    compose_view();
    bmp_write(env, v, s_view.data(), g.cw, g.ch);
}

void render_image_rect(JNIEnv* env, jobject v, const Rect& ir) {
    if (!v || ir.empty()) return;
    if ((int)s_base.size() != g.cw * g.ch) { render(env, v); g.dirty.add(Rect{0, 0, g.cw, g.ch}); return; }
    float xs[4], ys[4];
    image_to_client(ir.l, ir.t, xs[0], ys[0]);
    image_to_client(ir.r, ir.t, xs[1], ys[1]);
    image_to_client(ir.l, ir.b, xs[2], ys[2]);
    image_to_client(ir.r, ir.b, xs[3], ys[3]);
    Rect c{(int)std::floor(*std::min_element(xs, xs + 4)) - 2, (int)std::floor(*std::min_element(ys, ys + 4)) - 2,
           (int)std::ceil(*std::max_element(xs, xs + 4)) + 2, (int)std::ceil(*std::max_element(ys, ys + 4)) + 2};
    c = c.clip(g.cw, g.ch);
    if (c.empty()) return;
    render_base(c);
    compose_view();
    bmp_write_rect(env, v, s_view.data(), g.cw, c);
    g.dirty.add(c);
}

// ---- document ----

static bool s_touching = false;  // a touch began on the canvas and has not ended
static int s_touchTool = TOOL_BRUSH;
static float s_lastX = 0, s_lastY = 0;

static void new_document(int w, int h) {
    filter_end();
    g.doc = Doc();
    g.doc.w = std::min(std::max(w, 1), 10000);
    g.doc.h = std::min(std::max(h, 1), 10000);
    Layer L = new_layer(32, g.doc.w, g.doc.h, "Layer 1");
    std::fill(L.px->begin(), L.px->end(), 0xFFFFFFFFu);
    g.doc.layers.push_back(L);
    g.rot = 0;
    select_reset();
    zoom_fit();
    invalidate_all();
    hist_clear();
}

// Every MainActivity creation: a fresh view and tool state, as Java's own start values assume.
JNIFN(void, initialize)(JNIEnv*, jclass, jint w, jint h) {
    g = Engine();
    s_touching = false;
    new_document(w, h);
    g.changed = false;
}

JNIFN(void, nNew)(JNIEnv*, jclass, jint w, jint h) { new_document(w, h); }

JNIFN(jint, nWidth)(JNIEnv*, jclass) { return g.doc.w; }
JNIFN(jint, nHeight)(JNIEnv*, jclass) { return g.doc.h; }

JNIFN(void, nOpenBitmap)(JNIEnv* env, jclass, jobject bmp) {
    Pixels px;
    int w, h;
    if (!bmp_read(env, bmp, px, w, h)) return;
    new_document(w, h);
    if (w != g.doc.w || h != g.doc.h) return;
    *g.doc.layers[0].px = px;
    invalidate_all();
    hist_clear();
}

JNIFN(void, nImportBitmap)(JNIEnv* env, jclass, jobject bmp) {
    Pixels px;
    int w, h;
    if (!bmp_read(env, bmp, px, w, h)) return;
    filter_end();
    transform_cancel();
    Doc& d = g.doc;
    int at = valid_layer(d.active) ? d.active + 1 : (int)d.layers.size();
    Layer L = new_layer(32, d.w, d.h, "Layer " + std::to_string(d.layers.size() + 1));
    if (valid_layer(d.active)) L.indent = d.layers[d.active].indent;
    uint32_t* o = L.mut();
    for (int y = 0; y < std::min(h, d.h); y++)
        std::copy(px.begin() + (size_t)y * w, px.begin() + (size_t)y * w + std::min(w, d.w), o + (size_t)y * d.w);
    d.layers.insert(d.layers.begin() + at, L);
    d.active = at;
    invalidate_all();
    hist_push(INST_INSERT);
}

JNIFN(void, nRasterize)(JNIEnv* env, jclass, jobject bmp, jboolean alpha) {
    int bw, bh;
    if (!bmp_size(env, bmp, bw, bh)) return;
    const uint32_t* m = merged();
    Pixels out((size_t)bw * bh);
    for (int y = 0; y < bh; y++)
        for (int x = 0; x < bw; x++) {
            uint32_t c = m[(size_t)(y * g.doc.h / bh) * g.doc.w + x * g.doc.w / bw];
            if (!alpha) {
                uint32_t a = c >> 24;
                auto ch = [&](int s) { return ((c >> s & 255) * a + 255 * (255 - a) + 127) / 255 << s; };
                c = 0xFF000000 | ch(16) | ch(8) | ch(0);
            }
            out[(size_t)y * bw + x] = c;
        }
    bmp_write(env, bmp, out.data(), bw, bh);
}

JNIFN(void, nSetTmpFolder)(JNIEnv* env, jclass, jstring s) { g.tmpFolder = jstr(env, s); }
JNIFN(jboolean, nChanged)(JNIEnv*, jclass) { return g.changed; }

JNIFN(jint, nUseKB)(JNIEnv*, jclass) {
    std::set<const Pixels*> seen;
    size_t bytes = 0;
    auto count = [&](const Doc& d) {
        for (auto& L : d.layers)
            if (L.px && seen.insert(L.px.get()).second) bytes += L.px->size() * 4;
    };
    count(g.doc);
    for (auto& s : s_hist) count(s.doc);
    bytes += s_merged.size() * 4 + (s_base.size() + s_view.size()) * 4;
    return (jint)(bytes / 1024);
}

// ---- view ----

JNIFN(void, nResize)(JNIEnv*, jclass, jint w, jint h) {
    g.cw = std::max(1, (int)w);
    g.ch = std::max(1, (int)h);
}

JNIFN(void, nPaint)(JNIEnv* env, jclass, jobject v) { render(env, v); }

JNIFN(void, nZoomFit)(JNIEnv*, jclass) { zoom_fit(); }

JNIFN(void, nZoomSet)(JNIEnv* env, jclass, jobject v, jfloat z) {
    set_zoom(z);
    render(env, v);
}

JNIFN(void, nZoomMul)(JNIEnv* env, jclass, jobject v, jfloat s, jfloat, jfloat) {
    // About the client centre, as Java's pinch preview shows it.
    if (s > 0) set_zoom(g.zoom * s);
    render(env, v);
}

JNIFN(void, nViewMove)(JNIEnv*, jclass, jfloat x, jfloat y) {
    float ux = x / g.zoom, uy = y / g.zoom;
    if (g.mirror) ux = -ux;
    float c = std::cos(g.rot), s = std::sin(g.rot);
    g.icx -= c * ux - s * uy;
    g.icy -= s * ux + c * uy;
}

JNIFN(void, nSetViewRotate)(JNIEnv* env, jclass, jobject v, jfloat a) {
    g.rot = a;
    render(env, v);
}

JNIFN(void, nSetViewCenter)(JNIEnv*, jclass, jfloat x, jfloat y) { g.icx = x; g.icy = y; }
JNIFN(jfloat, nViewZoom)(JNIEnv*, jclass) { return g.zoom; }
JNIFN(jfloat, nViewRot)(JNIEnv*, jclass) { return g.rot; }
JNIFN(void, nSetViewAA)(JNIEnv*, jclass, jboolean b) { g.viewAA = b; }

JNIFN(jfloatArray, nClientToImage)(JNIEnv* env, jclass, jfloat x, jfloat y) {
    float p[2];
    client_to_image(x, y, p[0], p[1]);
    return make_floats(env, p, 2);
}

JNIFN(jfloatArray, nImageToClient)(JNIEnv* env, jclass, jfloat x, jfloat y) {
    float p[2];
    image_to_client(x, y, p[0], p[1]);
    return make_floats(env, p, 2);
}

JNIFN(void, nMirror)(JNIEnv* env, jclass, jobject v) {
    g.mirror = !g.mirror;
    render(env, v);
}

JNIFN(jboolean, nInMirror)(JNIEnv*, jclass) { return g.mirror; }
JNIFN(void, nSetCheckerBG)(JNIEnv*, jclass, jboolean b) { g.checker = b; }
JNIFN(void, nSetPixelGrid)(JNIEnv*, jclass, jboolean b) { g.grid = b; }
JNIFN(void, nSetMultiThread)(JNIEnv*, jclass, jboolean b) { g.multi = b; }
JNIFN(void, nSetBrushInterpolate)(JNIEnv*, jclass, jboolean b) { g.interp = b; }
JNIFN(void, nSetCurveBarHeight)(JNIEnv*, jclass, jint h) { g.curveBar = h; }

// Navigator: the whole image fitted and centred, with the visible area framed.
static void navi_layout(float& s, float& ox, float& oy) {
    s = std::max(1e-4f, std::min((g.naviW - 4.f) / g.doc.w, (g.naviH - 4.f) / g.doc.h));
    ox = (g.naviW - g.doc.w * s) * 0.5f;
    oy = (g.naviH - g.doc.h * s) * 0.5f;
}

JNIFN(void, nNaviResize)(JNIEnv*, jclass, jint w, jint h) {
    g.naviW = std::max(1, (int)w);
    g.naviH = std::max(1, (int)h);
}

JNIFN(void, nNaviPaint)(JNIEnv* env, jclass, jobject v) {
    int w, h;
    if (!bmp_size(env, v, w, h)) return;
    g.naviW = w; g.naviH = h;
    float s, ox, oy;
    navi_layout(s, ox, oy);
    const uint32_t* m = merged();
    Pixels out((size_t)w * h, 0xF0C0C0C0);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int ix = (int)std::floor((x + 0.5f - ox) / s), iy = (int)std::floor((y + 0.5f - oy) / s);
            if (ix >= 0 && iy >= 0 && ix < g.doc.w && iy < g.doc.h) out[(size_t)y * w + x] = over_bg(m[(size_t)iy * g.doc.w + ix], x, y);
        }
    float cx[5], cy[5];
    float px[5] = {0, (float)g.cw, (float)g.cw, 0, 0}, py[5] = {0, 0, (float)g.ch, (float)g.ch, 0};
    for (int k = 0; k < 5; k++) {
        client_to_image(px[k], py[k], cx[k], cy[k]);
        cx[k] = ox + cx[k] * s; cy[k] = oy + cy[k] * s;
    }
    for (int k = 0; k < 4; k++) {
        int n = (int)std::max(std::fabs(cx[k + 1] - cx[k]), std::fabs(cy[k + 1] - cy[k])) + 1;
        n = std::min(n, 4 * (w + h));
        for (int i = 0; i <= n; i++) {
            int x = (int)std::floor(cx[k] + (cx[k + 1] - cx[k]) * i / n), y = (int)std::floor(cy[k] + (cy[k + 1] - cy[k]) * i / n);
            if (x >= 0 && y >= 0 && x < w && y < h) out[(size_t)y * w + x] = 0xFFFF0000;
        }
    }
    bmp_write(env, v, out.data(), w, h);
}

JNIFN(jfloatArray, nNaviClientToImage)(JNIEnv* env, jclass, jint x, jint y) {
    float s, ox, oy;
    navi_layout(s, ox, oy);
    float p[2] = {std::min(std::max((x - ox) / s, 0.f), (float)g.doc.w),
                  std::min(std::max((y - oy) / s, 0.f), (float)g.doc.h)};
    return make_floats(env, p, 2);
}

// View cache: the whole image, unrotated, at a zoom that fits the given size, mirrored with the view.
JNIFN(jfloatArray, nGetViewCacheSize)(JNIEnv* env, jclass, jint mw, jint mh) {
    float z = std::min(1.f, std::min((float)std::max(1, (int)mw) / g.doc.w, (float)std::max(1, (int)mh) / g.doc.h));
    float v[3] = {std::max(1.f, std::floor(g.doc.w * z)), std::max(1.f, std::floor(g.doc.h * z)), z};
    return make_floats(env, v, 3);
}

JNIFN(void, nGetViewCache)(JNIEnv* env, jclass, jobject bmp) {
    int w, h;
    if (!bmp_size(env, bmp, w, h)) return;
    const uint32_t* m = merged();
    Pixels out((size_t)w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int sx = g.mirror ? w - 1 - x : x;
            out[(size_t)y * w + x] = over_bg(m[(size_t)(y * g.doc.h / h) * g.doc.w + sx * g.doc.w / w], x, y);
        }
    bmp_write(env, bmp, out.data(), w, h);
}

JNIFN(void, nClearDirty)(JNIEnv*, jclass) { g.dirty = Rect(); }

JNIFN(jintArray, nGetDirty)(JNIEnv* env, jclass) {
    if (g.dirty.empty()) return nullptr;
    int r[4] = {g.dirty.l, g.dirty.t, g.dirty.r - g.dirty.l, g.dirty.b - g.dirty.t};
    return make_ints(env, r, 4);
}

// ---- tools and colours ----

JNIFN(void, nSetPressureGamma)(JNIEnv*, jclass, jfloat v) { g.gamma = v; }
JNIFN(void, nSetColor)(JNIEnv*, jclass, jint r, jint gg, jint b) { g.fg = 0xFF000000 | (r & 255) << 16 | (gg & 255) << 8 | (b & 255); }
JNIFN(void, nSetColorBG)(JNIEnv*, jclass, jint r, jint gg, jint b) { g.bg = 0xFF000000 | (r & 255) << 16 | (gg & 255) << 8 | (b & 255); }
JNIFN(void, nSetTool)(JNIEnv*, jclass, jint t) { g.tool = t; }
JNIFN(jint, nGetTool)(JNIEnv*, jclass) { return g.tool; }

JNIFN(jint, nFloatingToolbarMode)(JNIEnv*, jclass) {
    switch (g.tool) {
    case TOOL_BRUSH: return 1;
    case TOOL_BUCKET: return 2;
    case TOOL_SELECT: return 3;
    case TOOL_GRAD: return 4;
    default: return 0;
    }
}

JNIFN(void, nSetSelectMode)(JNIEnv*, jclass, jint m) { g.selectMode = m; }
JNIFN(jint, nGetSelectMode)(JNIEnv*, jclass) { return g.selectMode; }
JNIFN(void, nSetSnapMode)(JNIEnv*, jclass, jint m) { g.snapMode = m; }
JNIFN(jint, nGetSnapMode)(JNIEnv*, jclass) { return g.snapMode; }

// ---- touches: Move and End count only after a Begin ----


static void touch(JNIEnv* env, jobject v, int phase, float x, float y, float p) {
    if (s_touchTool == TOOL_SELECT) select_touch(env, v, phase, x, y);
    else paint_touch(env, v, phase, x, y, p);
    s_lastX = x; s_lastY = y;
}

JNIFN(void, nTouchBegin)(JNIEnv* env, jclass, jobject v, jfloat x, jfloat y, jfloat p) {
    if (s_touching) touch(env, v, TOUCH_END, s_lastX, s_lastY, p);
    s_touching = true;
    s_touchTool = g.tool;
    touch(env, v, TOUCH_BEGIN, x, y, p);
}

JNIFN(void, nTouchMove)(JNIEnv* env, jclass, jobject v, jfloat x, jfloat y, jfloat p) {
    if (s_touching) touch(env, v, TOUCH_MOVE, x, y, p);
}

JNIFN(void, nTouchEnd)(JNIEnv* env, jclass, jobject v, jfloat x, jfloat y, jfloat p) {
    if (!s_touching) return;
    s_touching = false;
    touch(env, v, TOUCH_END, x, y, p);
}

JNIFN(void, nCancelBrush)(JNIEnv* env, jclass, jobject v) {
    if (!s_touching) return;
    s_touching = false;
    touch(env, v, TOUCH_CANCEL, s_lastX, s_lastY, 0);
    if (g.tool != TOOL_SELECT) hist_revert();  // the select tool restores its own state, an open transform included
    render(env, v);
}

// ---- undo ----

static int step_to(JNIEnv* env, jobject v, int to) {
    if (s_touching) {
        s_touching = false;
        touch(env, v, TOUCH_CANCEL, s_lastX, s_lastY, 0);
    }
    filter_end();
    transform_cancel();
    int code = to < s_cur ? s_hist[s_cur].code : s_hist[to].code;
    s_cur = to;
    set_doc(s_hist[to].doc);
    render(env, v);
    return code;
}

JNIFN(jint, nUndo)(JNIEnv* env, jclass, jobject v) { return s_cur > 0 ? step_to(env, v, s_cur - 1) : INST_NONE; }
JNIFN(jint, nRedo)(JNIEnv* env, jclass, jobject v) { return s_cur + 1 < (int)s_hist.size() ? step_to(env, v, s_cur + 1) : INST_NONE; }
JNIFN(jboolean, nCanUndo)(JNIEnv*, jclass) { return s_cur > 0; }
JNIFN(jboolean, nCanRedo)(JNIEnv*, jclass) { return s_cur + 1 < (int)s_hist.size(); }

// ---- layer queries ----

JNIFN(jint, nGetLayerNum)(JNIEnv*, jclass) { return (jint)g.doc.layers.size(); }

// The panel rows, bottom first: every layer but those inside a closed folder.
JNIFN(jintArray, nGetLayerIndex)(JNIEnv* env, jclass) {
    const auto& ls = g.doc.layers;
    std::vector<int> rows;
    std::vector<std::pair<int, bool>> open;  // folders above: indent, shown and open
    for (int i = (int)ls.size() - 1; i >= 0; i--) {
        while (!open.empty() && open.back().first >= ls[i].indent) open.pop_back();
        bool shown = open.empty() || open.back().second;
        if (shown) rows.push_back(i);
        if (ls[i].bpp == 0) open.push_back({ls[i].indent, shown && ls[i].folderOpen});
    }
    std::reverse(rows.begin(), rows.end());
    return make_ints(env, rows.data(), (int)rows.size());
}

JNIFN(jint, nGetActiveLayer)(JNIEnv*, jclass) { return valid_layer(g.doc.active) ? g.doc.active : 0; }
JNIFN(void, nSetActiveLayer)(JNIEnv*, jclass, jint i) { if (valid_layer(i)) g.doc.active = i; }

static const Layer& layer_at(int i) {
    static const Layer none;
    return valid_layer(i) ? g.doc.layers[i] : none;
}

JNIFN(jstring, nGetLayerName)(JNIEnv* env, jclass, jint i) { return env->NewStringUTF(layer_at(i).name.c_str()); }
JNIFN(jint, nGetLayerColor)(JNIEnv*, jclass, jint i) { return (jint)(0xFF000000 | layer_at(i).color); }
JNIFN(jint, nGetLayerIndent)(JNIEnv*, jclass, jint i) { return layer_at(i).indent; }
JNIFN(jint, nGetLayerAlpha)(JNIEnv*, jclass, jint i) { return layer_at(i).alpha; }
JNIFN(jboolean, nGetLayerClipping)(JNIEnv*, jclass, jint i) { return layer_at(i).clipping; }
JNIFN(jboolean, nGetLayerVisible)(JNIEnv*, jclass, jint i) { return layer_at(i).visible; }
JNIFN(jint, nGetLayerBlend)(JNIEnv*, jclass, jint i) { return layer_at(i).blend; }
JNIFN(jboolean, nGetLayerLockAlpha)(JNIEnv*, jclass, jint i) { return layer_at(i).lockAlpha; }
JNIFN(jint, nGetLayerBpp)(JNIEnv*, jclass, jint i) { return layer_at(i).bpp; }
JNIFN(jboolean, nGetFolderOpen)(JNIEnv*, jclass, jint i) { return layer_at(i).folderOpen; }

static void thumb_size(int& w, int& h) {
    float s = 128.f / std::max(g.doc.w, g.doc.h);
    w = std::max(1, (int)std::lround(g.doc.w * s));
    h = std::max(1, (int)std::lround(g.doc.h * s));
}

JNIFN(jintArray, nGetLayerThumbSize)(JNIEnv* env, jclass, jint) {
    int s[2];
    thumb_size(s[0], s[1]);
    return make_ints(env, s, 2);
}

JNIFN(void, nGetLayerThumb)(JNIEnv* env, jclass, jint i, jobject bmp) {
    int w, h;
    if (!bmp_size(env, bmp, w, h)) return;
    Pixels out((size_t)w * h, 0u);
    const Layer& L = layer_at(i);
    if (const uint32_t* p = L.get())
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[(size_t)y * w + x] = layer_pixel(L, p, (y * g.doc.h / h) * g.doc.w + x * g.doc.w / w);
    bmp_write(env, bmp, out.data(), w, h);
}

// ---- colour ----

void rgb_hsv(float r, float g, float b, float& h, float& s, float& v) {
    float mx = std::max(r, std::max(g, b)), mn = std::min(r, std::min(g, b)), d = mx - mn;
    v = mx; s = mx > 0 ? d / mx : 0; h = 0;
    if (d > 0) {
        if (mx == r) h = std::fmod((g - b) / d + 6, 6.f);
        else if (mx == g) h = (b - r) / d + 2;
        else h = (r - g) / d + 4;
    }
}
void hsv_rgb(float h, float s, float v, float& r, float& g, float& b) {
    h = std::fmod(std::fmod(h, 6.f) + 6, 6.f);
    float c = v * s, x = c * (1 - std::fabs(std::fmod(h, 2.f) - 1)), m = v - c;
    int i = (int)h;
    float rr[6] = {c, x, 0, 0, x, c}, gg[6] = {x, c, c, x, 0, 0}, bb[6] = {0, 0, x, c, c, x};
    r = rr[i % 6] + m; g = gg[i % 6] + m; b = bb[i % 6] + m;
}
