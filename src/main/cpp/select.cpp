// select.cpp: tool 6, the selection (rectangle and lasso), moving it, cut/copy/paste, the
// transforms by anchors, marching ants, and the crop to the selection.
#include "engine.h"
#include <algorithm>
#include <cmath>

namespace {

struct Pt { double x = 0, y = 0; };

// The selection: a coverage mask made for a document of w*h (a mismatch counts as no selection).
struct Sel {
    int w = 0, h = 0;
    std::vector<uint8_t> m;
    Rect b;                           // bounds of the covered pixels
    bool exists() const { return w == g.doc.w && h == g.doc.h && !b.empty(); }
};
Sel sel;

// The clipboard: the selected pixels with their coverage, and where they were.
struct Clip { int x = 0, y = 0, w = 0, h = 0; Pixels px; std::vector<uint8_t> m; };
Clip clip;

// The floating part of a move or a transform: the selected pixels lifted off the active layer.
// The layer holds what the part lies over with the part drawn at the quad q; orig stays aside.
struct Float {
    bool on = false;
    int layer = -1;
    std::shared_ptr<Pixels> orig;     // the layer as it was
    std::shared_ptr<Pixels> under;    // what the part lies over: orig, or the layer before a paste
    std::vector<uint8_t> mask;        // the selection as it was (document size)
    Rect src;                         // the lifted rectangle
    Pixels px;                        // its pixels, alpha scaled by the coverage
    std::vector<uint8_t> m;           // its coverage
    Pt q[4], q0[4];                   // corners of src (tl, tr, br, bl) in image px; q0 at the drag's start
    Rect drawn;                       // where the layer may differ from orig
};
Float fl;

// The last paste: the layer before and after it, and the selection it made. While the layer and
// the selection are still those, the clipboard's pixels are the piece a drag or transform lifts.
struct Paste { int layer = -1; std::shared_ptr<Pixels> before, after; std::vector<uint8_t> mask; };
Paste pasted;

enum { DRAG_NONE, DRAG_SELECT, DRAG_MOVE, DRAG_ANCHOR, DRAG_BODY };
int drag = DRAG_NONE, dragMode = 0, anchor = 0;
std::vector<Pt> pts;                  // client px of a new selection
Pt start;                             // image px where the drag began
bool moving = false, transforming = false;
int ttype = 0, anchorRange = 16, phase = 0;

Rect unite(Rect a, const Rect& b) {
    if (a.empty()) return b;
    if (b.empty()) return a;
    a.l = std::min(a.l, b.l); a.t = std::min(a.t, b.t); a.r = std::max(a.r, b.r); a.b = std::max(a.b, b.b);
    return a;
}

bool raster_active() {
    return valid_layer(g.doc.active) && g.doc.layers[g.doc.active].bpp != 0 && g.doc.layers[g.doc.active].px;
}

void set_mask(std::vector<uint8_t>&& m) {
    sel = Sel();
    sel.w = g.doc.w; sel.h = g.doc.h; sel.m = std::move(m);
    Rect& b = sel.b;
    b.l = sel.w; b.t = sel.h;
    for (int y = 0; y < sel.h; y++)
        for (int x = 0; x < sel.w; x++)
            if (sel.m[size_t(y) * sel.w + x]) {
                b.l = std::min(b.l, x); b.r = std::max(b.r, x + 1); b.t = std::min(b.t, y); b.b = std::max(b.b, y + 1);
            }
    if (b.empty()) sel = Sel();
}

// Pixels whose centre lies inside the polygon (even-odd), image px.
std::vector<uint8_t> fill_poly(const std::vector<Pt>& p) {
    int w = g.doc.w, h = g.doc.h;
    std::vector<uint8_t> m(size_t(w) * h, 0);
    if (p.size() < 3) return m;
    double y0 = p[0].y, y1 = p[0].y;
    for (const Pt& a : p) { y0 = std::min(y0, a.y); y1 = std::max(y1, a.y); }
    std::vector<double> xs;
    for (int y = std::max(0, int(std::floor(y0))); y < std::min(h, int(std::ceil(y1)) + 1); y++) {
        double cy = y + 0.5;
        xs.clear();
        for (size_t i = 0; i < p.size(); i++) {
            const Pt& a = p[i];
            const Pt& b = p[(i + 1) % p.size()];
            if ((a.y <= cy) != (b.y <= cy)) xs.push_back(a.x + (cy - a.y) * (b.x - a.x) / (b.y - a.y));
        }
        std::sort(xs.begin(), xs.end());
        for (size_t k = 0; k + 1 < xs.size(); k += 2) {
            int from = std::max(0, int(std::ceil(xs[k] - 0.5))), to = std::min(w, int(std::ceil(xs[k + 1] - 0.5)));
            for (int x = from; x < to; x++) m[size_t(y) * w + x] = 255;
        }
    }
    return m;
}

uint32_t scale_alpha(uint32_t p, int c) {
    return (p & 0xFFFFFF) | (((p >> 24) * c / 255) << 24);
}

uint32_t over(uint32_t d, uint32_t s) {
    int sa = s >> 24;
    if (sa == 0) return d;
    if (sa == 255) return s;
    int da = d >> 24;
    int oa = sa * 255 + da * (255 - sa);
    uint32_t out = uint32_t((oa + 127) / 255) << 24;
    for (int sh = 0; sh < 24; sh += 8) {
        int c = (int((s >> sh) & 255) * sa * 255 + int((d >> sh) & 255) * da * (255 - sa) + oa / 2) / oa;
        out |= uint32_t(c) << sh;
    }
    return out;
}

// Maps image points into the lifted rectangle's own pixels (a projective map: src's corners to q).
struct Warp {
    double m[9];
    int sw = 0, sh = 0;
    bool set(const Pt* q, int w, int h) {
        sw = w; sh = h;
        double dx1 = q[1].x - q[2].x, dx2 = q[3].x - q[2].x, dx3 = q[0].x - q[1].x + q[2].x - q[3].x;
        double dy1 = q[1].y - q[2].y, dy2 = q[3].y - q[2].y, dy3 = q[0].y - q[1].y + q[2].y - q[3].y;
        double a, b, c = q[0].x, d, e, f = q[0].y, gg = 0, hh = 0;
        double den = dx1 * dy2 - dx2 * dy1;
        if (std::fabs(dx3) > 1e-9 || std::fabs(dy3) > 1e-9) {
            if (std::fabs(den) < 1e-12) return false;
            gg = (dx3 * dy2 - dx2 * dy3) / den;
            hh = (dx1 * dy3 - dx3 * dy1) / den;
        }
        a = q[1].x - q[0].x + gg * q[1].x; b = q[3].x - q[0].x + hh * q[3].x;
        d = q[1].y - q[0].y + gg * q[1].y; e = q[3].y - q[0].y + hh * q[3].y;
        // the adjugate inverts it up to a factor, which the division drops
        m[0] = e - f * hh; m[1] = c * hh - b; m[2] = b * f - c * e;
        m[3] = f * gg - d; m[4] = a - c * gg; m[5] = c * d - a * f;
        m[6] = d * hh - e * gg; m[7] = b * gg - a * hh; m[8] = a * e - b * d;
        return std::fabs(a * m[0] + b * m[3] + c * m[6]) > 1e-9;  // the determinant
    }
    // local px of the image point x,y; false outside the rectangle
    bool local(double x, double y, double& u, double& v) const {
        double W = m[6] * x + m[7] * y + m[8];
        if (std::fabs(W) < 1e-12) return false;
        u = (m[0] * x + m[1] * y + m[2]) / W * sw;
        v = (m[3] * x + m[4] * y + m[5]) / W * sh;
        return u >= -1e-6 && v >= -1e-6 && u <= sw + 1e-6 && v <= sh + 1e-6;
    }
};

// Bilinear sample of the floating pixels (premultiplied), at local px u,v.
uint32_t sample(double u, double v) {
    int sw = fl.src.r - fl.src.l, sh = fl.src.b - fl.src.t;
    double x = u - 0.5, y = v - 0.5;
    int x0 = int(std::floor(x)), y0 = int(std::floor(y));
    double ax = x - x0, ay = y - y0;
    if (ax < 1e-4) ax = 0; else if (ax > 1 - 1e-4) { ax = 0; x0++; }
    if (ay < 1e-4) ay = 0; else if (ay > 1 - 1e-4) { ay = 0; y0++; }
    double acc[4] = {0, 0, 0, 0};
    for (int k = 0; k < 4; k++) {
        int xx = x0 + (k & 1), yy = y0 + (k >> 1);
        double wgt = ((k & 1) ? ax : 1 - ax) * ((k >> 1) ? ay : 1 - ay);
        if (wgt == 0 || xx < 0 || yy < 0 || xx >= sw || yy >= sh) continue;
        uint32_t p = fl.px[size_t(yy) * sw + xx];
        double a = (p >> 24) * wgt;
        acc[3] += a;
        for (int c = 0; c < 3; c++) acc[c] += ((p >> (c * 8)) & 255) * a;
    }
    int a = int(acc[3] + 0.5);
    if (a <= 0) return 0;
    uint32_t out = uint32_t(std::min(a, 255)) << 24;
    for (int c = 0; c < 3; c++) out |= uint32_t(std::min(255, int(acc[c] / acc[3] + 0.5))) << (c * 8);
    return out;
}

Rect quad_bounds(const Pt* q) {
    double l = q[0].x, t = q[0].y, r = q[0].x, b = q[0].y;
    for (int i = 1; i < 4; i++) {
        l = std::min(l, q[i].x); t = std::min(t, q[i].y); r = std::max(r, q[i].x); b = std::max(b, q[i].y);
    }
    Rect R;
    R.l = std::max(0, int(std::floor(l))); R.t = std::max(0, int(std::floor(t)));
    R.r = std::min(g.doc.w, int(std::ceil(r))); R.b = std::min(g.doc.h, int(std::ceil(b)));
    if (R.empty()) R = Rect();
    return R;
}

void src_corners(Pt* q) {
    const Rect& b = fl.src;
    q[0].x = b.l; q[0].y = b.t; q[1].x = b.r; q[1].y = b.t; q[2].x = b.r; q[2].y = b.b; q[3].x = b.l; q[3].y = b.b;
}

// Lift the selected pixels of the active layer.
bool lift() {
    if (!raster_active() || !sel.exists()) return false;
    bool paste = pasted.layer == g.doc.active && pasted.after == g.doc.layers[g.doc.active].px && pasted.mask == sel.m;
    fl = Float();
    fl.on = true;
    fl.layer = g.doc.active;
    fl.orig = g.doc.layers[fl.layer].px;
    fl.under = paste ? pasted.before : fl.orig;
    fl.mask = paste ? std::vector<uint8_t>(sel.m.size(), 0) : sel.m;
    fl.src = fl.drawn = sel.b;
    int sw = sel.b.r - sel.b.l, sh = sel.b.b - sel.b.t;
    fl.px.resize(size_t(sw) * sh);
    fl.m.resize(size_t(sw) * sh);
    for (int y = 0; y < sh; y++)
        for (int x = 0; x < sw; x++) {
            size_t i = size_t(sel.b.t + y) * g.doc.w + sel.b.l + x, j = size_t(y) * sw + x;
            fl.m[j] = sel.m[i];
            fl.px[j] = paste ? clip.px[size_t(sel.b.t + y - clip.y) * clip.w + sel.b.l + x - clip.x]
                             : scale_alpha((*fl.orig)[i], sel.m[i]);
        }
    src_corners(fl.q);
    src_corners(fl.q0);
    return true;
}

// Draw the floating part at fl.q into the layer; returns the image area that changed.
Rect place() {
    Layer& L = g.doc.layers[fl.layer];
    int W = g.doc.w;
    Rect R = quad_bounds(fl.q), U = unite(fl.drawn, R);
    uint32_t* d = L.mut();
    const uint32_t* o = fl.under->data();
    for (int y = U.t; y < U.b; y++)
        for (int x = U.l; x < U.r; x++) {
            size_t i = size_t(y) * W + x;
            d[i] = scale_alpha(o[i], 255 - fl.mask[i]);
        }
    Warp wp;
    double u, v;
    if (wp.set(fl.q, fl.src.r - fl.src.l, fl.src.b - fl.src.t))
        for (int y = R.t; y < R.b; y++)
            for (int x = R.l; x < R.r; x++)
                if (wp.local(x + 0.5, y + 0.5, u, v)) {
                    size_t i = size_t(y) * W + x;
                    d[i] = over(d[i], sample(u, v));
                }
    fl.drawn = unite(R, fl.src);  // the hole too: a revert of the document (nCancelBrush) may fill it
    invalidate(U);
    return U;
}

// Put the layer back as it was.
void restore() {
    if (fl.on && valid_layer(fl.layer) && g.doc.layers[fl.layer].px) {
        g.doc.layers[fl.layer].px = fl.orig;
        invalidate(unite(fl.drawn, fl.src));
    }
    fl = Float();
}

// Keep the floating part where it is: the selection follows it, and the edit is recorded.
void commit() {
    Pt c[4];
    src_corners(c);
    bool same = true;
    for (int i = 0; i < 4; i++) same = same && c[i].x == fl.q[i].x && c[i].y == fl.q[i].y;
    if (same || !valid_layer(fl.layer)) { restore(); return; }
    place();
    std::vector<uint8_t> m(size_t(g.doc.w) * g.doc.h, 0);
    Rect R = quad_bounds(fl.q);
    Warp wp;
    double u, v;
    int sw = fl.src.r - fl.src.l;
    if (wp.set(fl.q, sw, fl.src.b - fl.src.t))
        for (int y = R.t; y < R.b; y++)
            for (int x = R.l; x < R.r; x++)
                if (wp.local(x + 0.5, y + 0.5, u, v)) {
                    int lx = std::min(sw - 1, int(u)), ly = std::min(fl.src.b - fl.src.t - 1, int(v));
                    if (fl.m[size_t(ly) * sw + lx] >= 128) m[size_t(y) * g.doc.w + x] = 255;
                }
    fl = Float();
    set_mask(std::move(m));
    hist_push(INST_RECT);
}

// Is the image point inside the selection as it is shown (floating or not)?
bool inside(double x, double y, const Warp* wp) {
    if (wp) {
        double u, v;
        if (!wp->local(x, y, u, v)) return false;
        int sw = fl.src.r - fl.src.l, sh = fl.src.b - fl.src.t;
        return fl.m[size_t(std::min(sh - 1, int(v))) * sw + std::min(sw - 1, int(u))] >= 128;
    }
    if (x < 0 || y < 0 || x >= sel.w || y >= sel.h) return false;
    return sel.m[size_t(y) * sel.w + size_t(x)] != 0;
}

void put(uint32_t* view, int cw, int ch, int x, int y, uint32_t c) {
    if (x >= 0 && y >= 0 && x < cw && y < ch) view[size_t(y) * cw + x] = c;
}

void line(uint32_t* view, int cw, int ch, float x0, float y0, float x1, float y1) {
    int n = int(std::max(std::fabs(x1 - x0), std::fabs(y1 - y0))) + 1;
    for (int i = 0; i <= n; i++) {
        int x = int(std::lround(x0 + (x1 - x0) * i / n)), y = int(std::lround(y0 + (y1 - y0) * i / n));
        put(view, cw, ch, x, y, ((i / 4 + phase) & 1) ? 0xFF000000 : 0xFFFFFFFF);
    }
}

// Marching ants along the selection's edge (and the transform's frame and anchors), client px.
void draw_overlay(uint32_t* view, int cw, int ch) {
    bool floating = fl.on;
    if (!floating && !sel.exists()) return;
    Warp wp;
    if (floating && !wp.set(fl.q, fl.src.r - fl.src.l, fl.src.b - fl.src.t)) return;
    Pt c[4];
    if (floating) std::copy(fl.q, fl.q + 4, c);
    else {
        c[0].x = c[3].x = sel.b.l; c[1].x = c[2].x = sel.b.r; c[0].y = c[1].y = sel.b.t; c[2].y = c[3].y = sel.b.b;
    }
    float l = 1e9f, t = 1e9f, r = -1e9f, b = -1e9f, cx[4], cy[4];
    for (int i = 0; i < 4; i++) {
        image_to_client(float(c[i].x), float(c[i].y), cx[i], cy[i]);
        l = std::min(l, cx[i]); t = std::min(t, cy[i]); r = std::max(r, cx[i]); b = std::max(b, cy[i]);
    }
    int x0 = std::max(0, int(l) - 2), y0 = std::max(0, int(t) - 2);
    int x1 = std::min(cw, int(r) + 3), y1 = std::min(ch, int(b) + 3);
    if (x0 < x1 && y0 < y1) {
        float ox, oy, ax, ay, bx, by;
        client_to_image(0, 0, ox, oy);
        client_to_image(1, 0, ax, ay);
        client_to_image(0, 1, bx, by);
        int w = x1 - x0 + 2, h = y1 - y0 + 2;
        std::vector<uint8_t> in(size_t(w) * h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double px = x0 - 1 + x + 0.5, py = y0 - 1 + y + 0.5;
                in[size_t(y) * w + x] = inside(ox + (ax - ox) * px + (bx - ox) * py, oy + (ay - oy) * px + (by - oy) * py,
                                               floating ? &wp : nullptr);
            }
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                size_t i = size_t(y) * w + x;
                if (in[i] && !(in[i - 1] && in[i + 1] && in[i - w] && in[i + w])) {
                    int vx = x0 - 1 + x, vy = y0 - 1 + y;
                    put(view, cw, ch, vx, vy, (((vx + vy) / 4 + phase) & 1) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
    }
    if (!transforming) return;
    for (int i = 0; i < 4; i++) line(view, cw, ch, cx[i], cy[i], cx[(i + 1) % 4], cy[(i + 1) % 4]);
    int s = std::max(3, anchorRange / 3);
    for (int i = 0; i < 4; i++)
        for (int y = -s; y <= s; y++)
            for (int x = -s; x <= s; x++)
                put(view, cw, ch, int(cx[i]) + x, int(cy[i]) + y,
                    (std::abs(x) == s || std::abs(y) == s) ? 0xFF000000 : 0xFFFFFFFF);
}

bool enabled(int type) {
    if (transforming || !raster_active() || type < 0 || type > 4) return false;
    if (type == 2) return !clip.px.empty();
    return sel.exists();
}

bool inside_quad(const Pt* q, double x, double y) {
    bool in = false;
    for (int i = 0, j = 3; i < 4; j = i++)
        if ((q[i].y > y) != (q[j].y > y) && x < (q[j].x - q[i].x) * (y - q[i].y) / (q[j].y - q[i].y) + q[i].x) in = !in;
    return in;
}

void end_drag(JNIEnv* env, jobject v, bool cancel) {
    int d = drag;
    drag = DRAG_NONE;
    if (d == DRAG_SELECT) {
        if (cancel) return;
        std::vector<Pt> poly;
        if (dragMode == 0 && pts.size() >= 2) {
            Pt a = pts.front(), b = pts.back();
            poly = {a, {b.x, a.y}, b, {a.x, b.y}};
        } else if (dragMode == 1) poly = pts;
        for (Pt& p : poly) {
            float ix, iy;
            client_to_image(float(p.x), float(p.y), ix, iy);
            p.x = ix; p.y = iy;
        }
        set_mask(fill_poly(poly));
    } else if (d == DRAG_MOVE) {
        moving = false;
        if (cancel) restore();
        else commit();
    } else if (d == DRAG_ANCHOR || d == DRAG_BODY) {
        if (cancel) {
            std::copy(fl.q0, fl.q0 + 4, fl.q);
            place();
        }
    } else return;
    render(env, v);
}

}  // namespace

const uint8_t* selection_mask() { return sel.exists() ? sel.m.data() : nullptr; }

void select_touch(JNIEnv* env, jobject v, int ph, float cx, float cy) {
    float ix, iy;
    client_to_image(cx, cy, ix, iy);
    if (ph == TOUCH_BEGIN) {
        if (drag != DRAG_NONE) end_drag(env, v, false);
        start.x = ix; start.y = iy;
        if (transforming) {
            if (!fl.on) return;
            std::copy(fl.q, fl.q + 4, fl.q0);
            float best = float(anchorRange) * anchorRange + 1;
            for (int i = 0; i < 4; i++) {
                float ax, ay;
                image_to_client(float(fl.q[i].x), float(fl.q[i].y), ax, ay);
                float dd = (ax - cx) * (ax - cx) + (ay - cy) * (ay - cy);
                if (dd < best) { best = dd; anchor = i; drag = DRAG_ANCHOR; }
            }
            if (drag == DRAG_NONE && inside_quad(fl.q, ix, iy)) drag = DRAG_BODY;
        } else if (sel.exists() && inside(ix, iy, nullptr) && lift()) {
            drag = DRAG_MOVE;
            moving = true;
        } else {
            drag = DRAG_SELECT;
            dragMode = g.selectMode;
            pts.assign(1, Pt{cx, cy});
        }
        return;
    }
    if (drag == DRAG_NONE) return;
    if (ph == TOUCH_CANCEL) { end_drag(env, v, true); return; }
    if (drag == DRAG_SELECT) {
        if (dragMode == 0) pts.resize(1);
        if (pts.back().x != cx || pts.back().y != cy) pts.push_back(Pt{cx, cy});
    } else {
        double dx = ix - start.x, dy = iy - start.y;
        if (drag != DRAG_ANCHOR) { dx = std::round(dx); dy = std::round(dy); }
        if (drag != DRAG_ANCHOR || ttype == 1) {
            for (int i = 0; i < 4; i++)
                if (drag != DRAG_ANCHOR || i == anchor) { fl.q[i].x = fl.q0[i].x + dx; fl.q[i].y = fl.q0[i].y + dy; }
        } else {
            // scale and rotate about the centre so that the anchor follows the touch
            double mx = 0, my = 0;
            for (int i = 0; i < 4; i++) { mx += fl.q0[i].x / 4; my += fl.q0[i].y / 4; }
            double ux = fl.q0[anchor].x - mx, uy = fl.q0[anchor].y - my, vx = ux + dx, vy = uy + dy;
            double n = ux * ux + uy * uy;
            if (n < 1e-9) return;
            double ca = (ux * vx + uy * vy) / n, sa = (ux * vy - uy * vx) / n;
            for (int i = 0; i < 4; i++) {
                double px = fl.q0[i].x - mx, py = fl.q0[i].y - my;
                fl.q[i].x = mx + ca * px - sa * py;
                fl.q[i].y = my + sa * px + ca * py;
            }
        }
        Rect U = place();
        U.l -= 2; U.t -= 2; U.r += 2; U.b += 2;
        render_image_rect(env, v, U.clip(g.doc.w, g.doc.h));
    }
    if (ph == TOUCH_END) end_drag(env, v, false);
}

void select_overlay(uint32_t* view, int cw, int ch) { draw_overlay(view, cw, ch); }

void select_reset() {
    sel = Sel();
    fl = Float();
    pasted = Paste();
    drag = DRAG_NONE;
    moving = transforming = false;
}

bool transform_cancel() {
    if (!transforming) return false;
    restore();
    drag = DRAG_NONE;
    transforming = false;
    return true;
}

JNIFN(void, nSetAnchorRange)(JNIEnv*, jclass, jint r) { anchorRange = r; }

JNIFN(void, nSelectClear)(JNIEnv*, jclass) {
    transform_cancel();
    sel = Sel();
}

JNIFN(jboolean, nSelectExists)(JNIEnv*, jclass) { return sel.exists(); }
JNIFN(jboolean, nSelectMoving)(JNIEnv*, jclass) { return moving; }
JNIFN(jboolean, nSelectTransforming)(JNIEnv*, jclass) { return transforming; }
JNIFN(jboolean, nSelectCutCopyPasteEnabled)(JNIEnv*, jclass, jint type) { return enabled(type); }

JNIFN(void, nSelectCutCopyPaste)(JNIEnv* env, jclass, jint type, jobject v) {
    if (!enabled(type) || type > 2) return;
    Layer& L = g.doc.layers[g.doc.active];
    int W = g.doc.w;
    if (type == 2) {
        pasted = Paste();
        pasted.before = L.px;
        uint32_t* d = L.mut();
        std::vector<uint8_t> m(size_t(W) * g.doc.h, 0);
        Rect R;
        R.l = clip.x; R.t = clip.y; R.r = clip.x + clip.w; R.b = clip.y + clip.h;
        R = R.clip(W, g.doc.h);
        for (int y = R.t; y < R.b; y++)
            for (int x = R.l; x < R.r; x++) {
                size_t i = size_t(y) * W + x, j = size_t(y - clip.y) * clip.w + x - clip.x;
                if (!clip.m[j]) continue;
                d[i] = over(d[i], clip.px[j]);
                m[i] = clip.m[j];
            }
        set_mask(std::move(m));
        pasted.layer = g.doc.active;
        pasted.after = L.px;
        pasted.mask = sel.m;
        invalidate(R);
    } else {
        const Rect& b = sel.b;
        clip = Clip();
        pasted = Paste();
        clip.x = b.l; clip.y = b.t; clip.w = b.r - b.l; clip.h = b.b - b.t;
        clip.px.resize(size_t(clip.w) * clip.h);
        clip.m.resize(clip.px.size());
        const uint32_t* s = L.get();
        for (int y = b.t; y < b.b; y++)
            for (int x = b.l; x < b.r; x++) {
                size_t i = size_t(y) * W + x, j = size_t(y - b.t) * clip.w + x - b.l;
                clip.m[j] = sel.m[i];
                clip.px[j] = scale_alpha(s[i], sel.m[i]);
            }
        if (type == 1) return;
        uint32_t* d = L.mut();
        for (int y = b.t; y < b.b; y++)
            for (int x = b.l; x < b.r; x++) {
                size_t i = size_t(y) * W + x;
                d[i] = scale_alpha(d[i], 255 - sel.m[i]);
            }
        invalidate(b);
    }
    hist_push(INST_RECT);
    render(env, v);
}

JNIFN(void, nBeginSelectTransform)(JNIEnv*, jclass, jint type) {
    if (!enabled(type == 1 ? 4 : 3) || !lift()) return;
    transforming = true;
    ttype = type;
}

JNIFN(jboolean, nCancelSelectTransform)(JNIEnv*, jclass) { return transform_cancel(); }

JNIFN(void, nDoneSelectTransform)(JNIEnv*, jclass) {
    if (!transforming) return;
    drag = DRAG_NONE;
    transforming = false;
    if (fl.on) commit();
}

JNIFN(jintArray, nTransformAnchor)(JNIEnv* env, jclass) {
    int v[8] = {0, 0};
    if (!transforming || !fl.on) return make_ints(env, v, 2);
    for (int i = 0; i < 4; i++) {
        float x, y;
        image_to_client(float(fl.q[i].x), float(fl.q[i].y), x, y);
        v[i * 2] = int(std::lround(x));
        v[i * 2 + 1] = int(std::lround(y));
    }
    return make_ints(env, v, 8);
}

JNIFN(void, nAnts)(JNIEnv* env, jclass, jobject v) {
    if (!v || (!fl.on && !sel.exists())) return;
    Pixels px;
    int w, h;
    if (!bmp_read(env, v, px, w, h)) return;
    Pixels shown = px;
    phase++;
    draw_overlay(px.data(), w, h);
    // The phase is one for all views: when another view's ticks left this one's ants where they
    // were, step once more, so the ants always move on the view given.
    if (px == shown) { phase++; draw_overlay(px.data(), w, h); }
    bmp_write(env, v, px.data(), w, h);
}

JNIFN(void, nCanvasCrop)(JNIEnv*, jclass) {
    transform_cancel();
    if (!sel.exists()) return;
    Rect b = sel.b;
    int w = b.r - b.l, h = b.b - b.t;
    for (Layer& L : g.doc.layers) {
        if (!L.px) continue;
        auto np = std::make_shared<Pixels>(size_t(w) * h);
        for (int y = 0; y < h; y++)
            std::copy_n(L.px->data() + size_t(b.t + y) * g.doc.w + b.l, w, np->data() + size_t(y) * w);
        L.px = np;
    }
    g.doc.w = w;
    g.doc.h = h;
    select_reset();
    invalidate_all();
    hist_push(INST_ALL);
    zoom_fit();
}
