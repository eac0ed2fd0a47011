// paint.cpp: tools 0-5 (brushes, move, fill, bucket, gradient), eyedropper, brush preview, snap rulers.
// Brush strokes run in image px on a Surface: the active layer, or the brush preview bitmap.
#include "engine.h"
#include <algorithm>
#include <cmath>

namespace {

enum { B_PEN = 0, B_WC = 1, B_AIR = 2, B_BITMAP = 3, B_SCATTER = 4, B_ERASER = 5, B_SCATTER_WC = 6, B_FINGER = 7 };
enum { SNAP_NONE = 0, SNAP_PARA = 1, SNAP_XY = 2, SNAP_RADIAL = 3, SNAP_VANISH = 4, SNAP_ELLIPSE = 5 };
const float PI = 3.14159265f;

// ---- settings, as BrushProperty.setNative and the floating bars send them ----
struct Brush {
    int mode = B_PEN;
    float size = 8, minR = 0, opaque = 1;   // size: diameter in image px; minR: width ratio at no pressure
    bool soft = false, pressW = true, pressT = false, iri = false, aa = true;  // aa: g.brushAA at the stroke
    int correction = 0;                     // 0..10
    int opt[8][7] = {{0}, {70, 30}, {0}, {50, 0, 1, 1, 30, 0}, {10, 30, 40, 1, 1, 30, 0}, {0},
                     {20, 70, 20, 1, 70, 30}, {0}};
    Pixels bmp;                             // copy of nSetBrushBitmap
    int bw = 0, bh = 0;
    std::vector<uint8_t> bmask;             // tint mask of the bitmap: its alpha, or its darkness when opaque
    int o(int i) const { return opt[mode][i]; }
};
Brush br;

struct Snap {
    bool para = false, radial = false, vanish = false, ellipse = false;  // set by the user
    float pdx = 1, pdy = 0;                  // parallel direction (image)
    float rx = 0, ry = 0, ex = 0, ey = 0;    // radial and ellipse centres (image)
    float v1[4] = {0}, v2[4] = {0};          // vanishing lines (image)
};
Snap sn;

// ---- colours: premultiplied floats ----
struct C4 { float r = 0, g = 0, b = 0, a = 0; };
C4 unpack(uint32_t p) {
    C4 c;
    c.a = (p >> 24) / 255.f;
    c.r = ((p >> 16) & 255) / 255.f * c.a;
    c.g = ((p >> 8) & 255) / 255.f * c.a;
    c.b = (p & 255) / 255.f * c.a;
    return c;
}
uint32_t pack(const C4& c) {
    float a = std::min(1.f, std::max(0.f, c.a));
    if (a <= 0.5f / 255) return 0;
    auto ch = [a](float v) { return (uint32_t)std::min(255.f, std::max(0.f, v / a * 255 + 0.5f)); };
    return ((uint32_t)(a * 255 + 0.5f) << 24) | (ch(c.r) << 16) | (ch(c.g) << 8) | ch(c.b);
}
C4 lerp(const C4& x, const C4& y, float k) {
    C4 c;
    c.r = x.r + (y.r - x.r) * k; c.g = x.g + (y.g - x.g) * k;
    c.b = x.b + (y.b - x.b) * k; c.a = x.a + (y.a - x.a) * k;
    return c;
}
C4 over(const C4& o, const C4& t, float k) {  // t laid over o with coverage k
    float f = 1 - t.a * k;
    C4 c;
    c.r = t.r * k + o.r * f; c.g = t.g * k + o.g * f; c.b = t.b * k + o.b * f; c.a = t.a * k + o.a * f;
    return c;
}
float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

// ---- the surface a tool writes on ----
struct Surface {
    uint32_t* px = nullptr;
    int w = 0, h = 0, bpp = 32;
    bool lock = false;
    const uint8_t* sel = nullptr;
};

// Writes res over the old pixel o at i, keeping the selection, lock transparency and 8/1-bit coverage.
void put(const Surface& s, int i, const C4& o, C4 res) {
    if (s.sel) res = lerp(o, res, s.sel[i] / 255.f);
    if (s.lock) {
        if (res.a > 0) {
            float k = o.a / res.a;
            res.r *= k; res.g *= k; res.b *= k;
        } else {
            res = o;
        }
        res.a = o.a;
    }
    if (s.bpp != 32) {
        float a = clamp01(res.a);
        if (s.bpp == 1) a = a >= 0.5f ? 1 : 0;
        s.px[i] = (uint32_t)(a * 255 + 0.5f) << 24;
        return;
    }
    s.px[i] = pack(res);
}

struct Rng {
    uint32_t s = 2463534242u;
    float next() { s ^= s << 13; s ^= s >> 17; s ^= s << 5; return (s & 0xFFFFFF) / 16777216.f; }
};

C4 fg_c4() { return unpack(g.fg | 0xFF000000); }

// The foreground colour with the bitmap brushes' colour and hue jitter (0..100).
C4 jitter(Rng& rnd, int cj, int hj) {
    C4 c = fg_c4();
    if (cj <= 0 && hj <= 0) return c;
    float h, s, v;
    rgb_hsv(c.r, c.g, c.b, h, s, v);
    h += (rnd.next() * 2 - 1) * hj / 100.f * 3;
    s = clamp01(s + (rnd.next() * 2 - 1) * cj / 100.f * 0.5f);
    v = clamp01(v + (rnd.next() * 2 - 1) * cj / 100.f * 0.5f);
    hsv_rgb(h, s, v, c.r, c.g, c.b);
    c.a = 1;
    return c;
}

// Coverage of a round tip of radius r at distance d from its centre.
float tip(float d, float r, bool soft, bool aa) {
    if (soft) {
        float c = 1 - d / std::max(r, 0.5f);
        return c <= 0 ? 0 : c * c * (3 - 2 * c);
    }
    if (aa) {
        float c = clamp01(r - d + 0.5f);
        return r < 0.5f ? c * r * 2 : c;
    }
    return d <= std::max(r, 0.5f) ? 1 : 0;
}

// ---- a stroke ----
struct Dab { float x, y, w, a, d; };

struct Stroke {
    Surface s;
    const uint32_t* orig = nullptr;  // the surface before the stroke (mask modes)
    std::vector<float> mask;         // pen, air, eraser: coverage of the stroke so far
    Rect box, step;                  // all changes, changes not yet shown
    Brush b;                         // the brush as it was when the stroke began
    bool snap = true, useCorr = true, interp = true;
    float ox = 0, oy = 0;            // first point (snap origin)
    int xyAxis = -1;                 // XY snap: 0 horizontal, 1 vertical, -1 undecided
    float sx = 0, sy = 0, sp = 0;    // corrected point
    float lx = 0, ly = 0, lp = 0;    // last point fed to the curve
    float mx = 0, my = 0, mp = 0;    // end of the curve drawn so far
    float next = 0, dist = 0;        // distance to the next dab, length so far
    float angle = 0;
    std::vector<Dab> dabs;           // pen with taper: redrawn at the end
    Rng rnd;
    C4 carry;                        // watercolour paint on the brush
    std::vector<C4> patch;           // finger: paint carried under the tip
    int pn = 0;
    bool patchSet = false;

    void touch(int l, int t, int r, int bt) {
        Rect q; q.l = l; q.t = t; q.r = r; q.b = bt;
        q = q.clip(s.w, s.h);
        if (q.empty()) return;
        box.add(q); step.add(q);
    }
    bool masked() const { return b.mode == B_PEN || b.mode == B_AIR || b.mode == B_ERASER; }

    float width(float p) const { return b.size * (b.pressW ? b.minR + (1 - b.minR) * p : 1); }
    float alpha(float p) const { return b.opaque * (b.pressT ? p : 1); }
    float taperLen() const { return b.size * 3 + 10; }

    float spacing(float w) const {
        switch (b.mode) {
        case B_BITMAP: return std::max(1.f, b.size * b.o(0) / 100.f);
        case B_SCATTER: case B_SCATTER_WC: return std::max(1.f, w * 0.3f);
        case B_PEN: case B_ERASER: return std::max(0.3f, w * 0.08f);
        default: return std::max(0.5f, w * 0.1f);
        }
    }

    // mask modes: the tip into the mask, then the mask onto the pixels around it
    void maskDab(float x, float y, float w, float a, bool show) {
        float r = w / 2, e = r + 1;
        int x0 = std::max(0, (int)std::floor(x - e)), x1 = std::min(s.w, (int)std::ceil(x + e) + 1);
        int y0 = std::max(0, (int)std::floor(y - e)), y1 = std::min(s.h, (int)std::ceil(y + e) + 1);
        bool soft = b.soft || b.mode == B_AIR;
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                float d = std::hypot(px + 0.5f - x, py + 0.5f - y);
                float c = tip(d, r, soft, b.aa);
                if (c <= 0) continue;
                float& m = mask[(size_t)py * s.w + px];
                if (b.mode == B_AIR) m += std::max(0.f, a - m) * c * 0.15f;
                else m = std::max(m, c * a);
            }
        if (show) composite(x0, y0, x1, y1);
        touch(x0, y0, x1, y1);
    }
    void composite(int x0, int y0, int x1, int y1) {
        C4 col = fg_c4(), none;
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                int i = py * s.w + px;
                C4 o = unpack(orig[i]);
                float m = mask[i];
                put(s, i, o, b.mode == B_ERASER ? lerp(o, none, m) : over(o, col, m));
            }
    }

    // watercolour: the paint on the brush picks up what is under the tip (mix) and is refilled with
    // the foreground colour (load), both per tip width travelled
    void pickUp(float x, float y, float r, int mix, int load, float f) {
        int x0 = std::max(0, (int)(x - r)), x1 = std::min(s.w, (int)(x + r) + 1);
        int y0 = std::max(0, (int)(y - r)), y1 = std::min(s.h, (int)(y + r) + 1);
        C4 sum; float n = 0;
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                if (std::hypot(px + 0.5f - x, py + 0.5f - y) > r) continue;
                C4 c = unpack(s.px[py * s.w + px]);
                sum.r += c.r; sum.g += c.g; sum.b += c.b; sum.a += c.a; n++;
            }
        if (n > 0) {
            sum.r /= n; sum.g /= n; sum.b /= n; sum.a /= n;
            carry = lerp(carry, sum, std::min(1.f, mix / 100.f * f * 2));
        }
        carry = lerp(carry, fg_c4(), std::min(1.f, load / 100.f * f));
    }
    void wcDab(float x, float y, float w, float a) {
        float r = w / 2, e = r + 1;
        pickUp(x, y, std::max(r, 1.f), b.o(0), b.o(1), spacing(w) / std::max(w, 1.f));
        int x0 = std::max(0, (int)std::floor(x - e)), x1 = std::min(s.w, (int)std::ceil(x + e) + 1);
        int y0 = std::max(0, (int)std::floor(y - e)), y1 = std::min(s.h, (int)std::ceil(y + e) + 1);
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                float c = tip(std::hypot(px + 0.5f - x, py + 0.5f - y), r, b.soft, b.aa);
                if (c <= 0) continue;
                int i = py * s.w + px;
                C4 o = unpack(s.px[i]);
                put(s, i, o, lerp(o, carry, c * a * 0.5f));
            }
        touch(x0, y0, x1, y1);
    }

    // finger: a patch of paint under the tip is carried along and mixed in
    void fingerDab(float x, float y, float w, float a) {
        if (pn == 0) {
            pn = (int)std::ceil(b.size / 2) + 2;
            patch.assign((size_t)(2 * pn + 1) * (2 * pn + 1), C4());
        }
        float r = std::min(w / 2, (float)pn - 1);
        int cx = (int)std::floor(x), cy = (int)std::floor(y), side = 2 * pn + 1;
        for (int dy = -pn; dy <= pn; dy++)
            for (int dx = -pn; dx <= pn; dx++) {
                int px = cx + dx, py = cy + dy;
                if (px < 0 || py < 0 || px >= s.w || py >= s.h) continue;
                C4& p = patch[(size_t)(dy + pn) * side + dx + pn];
                int i = py * s.w + px;
                C4 o = unpack(s.px[i]);
                if (!patchSet) { p = o; continue; }
                float c = tip(std::hypot(px + 0.5f - x, py + 0.5f - y), r, b.soft, b.aa);
                if (c <= 0) continue;
                put(s, i, o, lerp(o, p, c * a * 0.9f));
                p = lerp(p, o, 0.15f);
            }
        patchSet = true;
        touch(cx - pn, cy - pn, cx + pn + 1, cy + pn + 1);
    }

    // bitmap brushes: one stamp of the brush image, its longest side w, turned by ang
    void stamp(float x, float y, float w, float a, float ang, bool tint, const C4& col) {
        if (b.bw <= 0 || b.bh <= 0 || w <= 0) return;
        float sc = std::max(b.bw, b.bh) / w;             // bitmap px per surface px
        float hw = b.bw / sc / 2, hh = b.bh / sc / 2, e = std::hypot(hw, hh) + 1;
        float cs = std::cos(ang), sn = std::sin(ang);
        int x0 = std::max(0, (int)std::floor(x - e)), x1 = std::min(s.w, (int)std::ceil(x + e) + 1);
        int y0 = std::max(0, (int)std::floor(y - e)), y1 = std::min(s.h, (int)std::ceil(y + e) + 1);
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                float dx = px + 0.5f - x, dy = py + 0.5f - y;
                float u = (dx * cs + dy * sn) * sc + b.bw / 2.f, v = (-dx * sn + dy * cs) * sc + b.bh / 2.f;
                C4 t;
                if (b.aa) {  // bilinear
                    float fu = u - 0.5f, fv = v - 0.5f;
                    int iu = (int)std::floor(fu), iv = (int)std::floor(fv);
                    float ku = fu - iu, kv = fv - iv;
                    if (iu < -1 || iv < -1 || iu >= b.bw || iv >= b.bh) continue;
                    for (int k = 0; k < 4; k++) {
                        int uu = iu + (k & 1), vv = iv + (k >> 1);
                        if (uu < 0 || vv < 0 || uu >= b.bw || vv >= b.bh) continue;
                        float f = ((k & 1) ? ku : 1 - ku) * ((k >> 1) ? kv : 1 - kv);
                        int j = vv * b.bw + uu;
                        C4 q = tint ? col : unpack(b.bmp[j]);
                        float m = tint ? b.bmask[j] / 255.f : 1;
                        t.r += q.r * m * f; t.g += q.g * m * f; t.b += q.b * m * f; t.a += q.a * m * f;
                    }
                } else {
                    int uu = (int)std::floor(u), vv = (int)std::floor(v);
                    if (uu < 0 || vv < 0 || uu >= b.bw || vv >= b.bh) continue;
                    int j = vv * b.bw + uu;
                    if (tint) {
                        float m = b.bmask[j] / 255.f;
                        t = col; t.r *= m; t.g *= m; t.b *= m; t.a *= m;
                    } else {
                        t = unpack(b.bmp[j]);
                    }
                }
                if (t.a <= 0) continue;
                int i = py * s.w + px;
                C4 o = unpack(s.px[i]);
                put(s, i, o, over(o, t, a));
            }
        touch(x0, y0, x1, y1);
    }

    void dab(float x, float y, float p) {
        float w = width(p), a = alpha(p);
        if (b.mode == B_PEN && b.iri) {
            dabs.push_back({x, y, w, a, dist});
            w *= std::min(1.f, dist / taperLen());
        }
        switch (b.mode) {
        case B_PEN: case B_AIR: case B_ERASER: if (w > 0) maskDab(x, y, w, a, true); break;
        case B_WC: wcDab(x, y, w, a); break;
        case B_FINGER: fingerDab(x, y, w, a); break;
        case B_BITMAP: {
            float ang = b.o(2) ? rnd.next() * 2 * PI : b.o(1) ? angle : 0;
            bool tint = b.o(3) != 0;
            stamp(x, y, w, a, ang, tint, tint ? jitter(rnd, b.o(4), b.o(5)) : C4());
            break;
        }
        case B_SCATTER: case B_SCATTER_WC: {
            bool wc = b.mode == B_SCATTER_WC;
            int count = 1 + b.o(0) / 10;
            for (int k = 0; k < count; k++) {
                float rr = std::sqrt(rnd.next()) * w / 2, th = rnd.next() * 2 * PI;
                float qx = x + rr * std::cos(th), qy = y + rr * std::sin(th);
                float ps = w * b.o(1) / 100.f * (1 - b.o(2) / 100.f * rnd.next());
                float ang = b.o(3) ? rnd.next() * 2 * PI : 0;
                if (wc) {
                    pickUp(qx, qy, std::max(ps / 2, 1.f), b.o(4), b.o(5), 0.5f);
                    stamp(qx, qy, ps, a, ang, true, carry);
                } else {
                    bool tint = b.o(4) != 0;
                    stamp(qx, qy, ps, a, ang, tint, tint ? jitter(rnd, b.o(5), b.o(6)) : C4());
                }
            }
            break;
        }
        }
    }

    void begin(float x, float y, float p) {
        ox = x; oy = y; xyAxis = -1;
        sx = lx = mx = x; sy = ly = my = y; sp = lp = mp = p;
        dist = 0; next = 0; pn = 0; patchSet = false;
        carry = fg_c4();
        box = Rect(); step = Rect(); dabs.clear();
        if (b.mode == B_FINGER) fingerDab(x, y, width(p), alpha(p));  // loads the patch
        dab(x, y, p);
        next = spacing(width(p));
    }

    // one stretch of the stroke, from the current end to (x,y)
    void seg(float ax, float ay, float ap, float bx, float by, float bp) {
        float len = std::hypot(bx - ax, by - ay);
        if (len <= 0) return;
        angle = std::atan2(by - ay, bx - ax);
        float d = next;
        while (d <= len) {
            float t = d / len, p = ap + (bp - ap) * t;
            float keep = dist;
            dist = keep + d;
            dab(ax + (bx - ax) * t, ay + (by - ay) * t, p);
            dist = keep;
            d += spacing(width(p));
        }
        next = d - len;
        dist += len;
    }
    void curve(float x0, float y0, float p0, float cx, float cy, float cp, float x1, float y1, float p1) {
        float len = std::hypot(cx - x0, cy - y0) + std::hypot(x1 - cx, y1 - cy);
        int k = std::max(1, (int)std::ceil(len / 2));
        float px = x0, py = y0, pp = p0;
        for (int i = 1; i <= k; i++) {
            float t = (float)i / k, u = 1 - t;
            float qx = u * u * x0 + 2 * u * t * cx + t * t * x1, qy = u * u * y0 + 2 * u * t * cy + t * t * y1;
            float qp = u * u * p0 + 2 * u * t * cp + t * t * p1;
            seg(px, py, pp, qx, qy, qp);
            px = qx; py = qy; pp = qp;
        }
    }
    // a corrected point joins the curve
    void feed(float x, float y, float p) {
        if (interp) {
            float nx = (lx + x) / 2, ny = (ly + y) / 2, np = (lp + p) / 2;
            curve(mx, my, mp, lx, ly, lp, nx, ny, np);
            mx = nx; my = ny; mp = np;
        } else {
            seg(lx, ly, lp, x, y, p);
            mx = x; my = y; mp = p;
        }
        lx = x; ly = y; lp = p;
    }
    bool snapPoint(float& x, float& y);
    void add(float x, float y, float p) {
        if (snap && !snapPoint(x, y)) return;
        if (useCorr && b.correction > 0) {
            float k = 1.f / (1 + b.correction * 0.5f);
            sx += (x - sx) * k; sy += (y - sy) * k; sp += (p - sp) * k;
            feed(sx, sy, sp);
        } else {
            feed(x, y, p);
        }
    }
    void end(float x, float y, float p) {
        if (!snap || snapPoint(x, y)) {
            if (useCorr && b.correction > 0) feed(sx, sy, sp);
            feed(x, y, p);
        }
        if (interp) seg(mx, my, mp, lx, ly, lp);
        if (b.mode == B_PEN && b.iri && !dabs.empty() && !box.empty()) {  // taper both ends
            float D = dist, L = std::min(taperLen(), D / 2);
            for (int py = box.t; py < box.b; py++)
                std::fill(mask.begin() + (size_t)py * s.w + box.l, mask.begin() + (size_t)py * s.w + box.r, 0.f);
            for (const Dab& d : dabs) {
                float f = L > 0 ? std::min(1.f, std::min(d.d, D - d.d) / L) : 1;
                if (d.w * f > 0) maskDab(d.x, d.y, d.w * f, d.a, false);
            }
            Rect q = box;
            composite(q.l, q.t, q.r, q.b);
            step.add(q);
        }
    }
    void clearMask() {
        if (mask.empty() || box.empty()) return;
        for (int py = box.t; py < box.b; py++)
            std::fill(mask.begin() + (size_t)py * s.w + box.l, mask.begin() + (size_t)py * s.w + box.r, 0.f);
    }
};

// ---- snap rulers ----
float docCx() { return g.doc.w / 2.f; }
float docCy() { return g.doc.h / 2.f; }
void radialCentre(float& x, float& y) { if (sn.radial) { x = sn.rx; y = sn.ry; } else { x = docCx(); y = docCy(); } }
void ellipseCentre(float& x, float& y) { if (sn.ellipse) { x = sn.ex; y = sn.ey; } else { x = docCx(); y = docCy(); } }
// the vanishing point: where the two guide lines meet; false when they are parallel (dx,dy: their direction)
bool vanishPoint(float& x, float& y, float& dx, float& dy) {
    if (!sn.vanish) { x = docCx(); y = docCy(); return true; }
    float ax = sn.v1[2] - sn.v1[0], ay = sn.v1[3] - sn.v1[1], bx = sn.v2[2] - sn.v2[0], by = sn.v2[3] - sn.v2[1];
    float den = ax * by - ay * bx;
    dx = ax; dy = ay;
    if (std::fabs(den) < 1e-6f * (std::hypot(ax, ay) * std::hypot(bx, by) + 1e-9f)) return false;
    float t = ((sn.v2[0] - sn.v1[0]) * by - (sn.v2[1] - sn.v1[1]) * bx) / den;
    x = sn.v1[0] + ax * t; y = sn.v1[1] + ay * t;
    return true;
}
bool projectLine(float ox, float oy, float dx, float dy, float& x, float& y) {
    float l = std::hypot(dx, dy);
    if (l <= 0) return true;
    dx /= l; dy /= l;
    float t = (x - ox) * dx + (y - oy) * dy;
    x = ox + dx * t; y = oy + dy * t;
    return true;
}

// Puts a stroke point on the guide through the stroke's first point; false: hold it back (XY undecided).
bool Stroke::snapPoint(float& x, float& y) {
    switch (g.snapMode) {
    case SNAP_PARA: return projectLine(ox, oy, sn.pdx, sn.pdy, x, y);
    case SNAP_XY:
        if (xyAxis < 0) {
            float dx = x - ox, dy = y - oy;
            if (std::hypot(dx, dy) * g.zoom < 4) { x = ox; y = oy; return false; }
            xyAxis = std::fabs(dx) >= std::fabs(dy) ? 0 : 1;
        }
        if (xyAxis == 0) y = oy; else x = ox;
        return true;
    case SNAP_RADIAL: {
        float cx, cy;
        radialCentre(cx, cy);
        return projectLine(ox, oy, ox - cx, oy - cy, x, y);
    }
    case SNAP_VANISH: {
        float cx, cy, dx = 1, dy = 0;
        if (vanishPoint(cx, cy, dx, dy)) return projectLine(ox, oy, ox - cx, oy - cy, x, y);
        return projectLine(ox, oy, dx, dy, x, y);
    }
    case SNAP_ELLIPSE: {
        float cx, cy;
        ellipseCentre(cx, cy);
        float r0 = std::hypot(ox - cx, oy - cy), r = std::hypot(x - cx, y - cy);
        if (r0 <= 0 || r <= 0) return true;
        x = cx + (x - cx) / r * r0; y = cy + (y - cy) / r * r0;
        return true;
    }
    }
    return true;
}

// ---- the gesture on the document ----
struct Gesture {
    bool on = false;
    int tool = TOOL_BRUSH;
    float bx = 0, by = 0, cbx = 0, cby = 0;   // begin point, image and client
    int dx = 0, dy = 0;                       // move tool offset
    std::shared_ptr<Pixels> orig;             // the layer before the gesture
};
Gesture ges;
Stroke stroke;

float press(float p) {
    p = clamp01(p);
    return g.gamma == 1 ? p : std::pow(p, std::max(0.01f, g.gamma));
}

Layer* activeRaster() {
    if (!valid_layer(g.doc.active)) return nullptr;
    Layer& L = g.doc.layers[g.doc.active];
    if (L.bpp == 0 || !L.px) return nullptr;
    return &L;
}
Surface docSurface(Layer& L) {
    Surface s;
    s.px = L.mut(); s.w = g.doc.w; s.h = g.doc.h; s.bpp = L.bpp; s.lock = L.lockAlpha;
    s.sel = selection_mask();
    return s;
}
Rect fullRect() { Rect r; r.r = g.doc.w; r.b = g.doc.h; return r; }
void show(JNIEnv* env, jobject v, const Rect& r) {
    if (r.empty()) return;
    invalidate(r);
    render_image_rect(env, v, r);
}

// move tool: the layer as it was, shifted by the offset
void moveLayer(Layer& L) {
    Surface s = docSurface(L);
    const uint32_t* o = ges.orig->data();
    for (int y = 0; y < s.h; y++)
        for (int x = 0; x < s.w; x++) {
            int sx = x - ges.dx, sy = y - ges.dy, i = y * s.w + x;
            uint32_t p = (sx >= 0 && sy >= 0 && sx < s.w && sy < s.h) ? o[sy * s.w + sx] : 0;
            if (s.sel) {
                C4 a = unpack(o[i]);
                s.px[i] = pack(lerp(a, unpack(p), s.sel[i] / 255.f));
            } else {
                s.px[i] = p;
            }
        }
}

// fill tool: the client rectangle between the two points, as the image quad under it
Rect fillRect(Layer& L, float cx0, float cy0, float cx1, float cy1) {
    float qx[4], qy[4];
    client_to_image(cx0, cy0, qx[0], qy[0]);
    client_to_image(cx1, cy0, qx[1], qy[1]);
    client_to_image(cx1, cy1, qx[2], qy[2]);
    client_to_image(cx0, cy1, qx[3], qy[3]);
    float l = *std::min_element(qx, qx + 4), r = *std::max_element(qx, qx + 4);
    float t = *std::min_element(qy, qy + 4), b = *std::max_element(qy, qy + 4);
    Rect q; q.l = (int)std::floor(l); q.t = (int)std::floor(t); q.r = (int)std::ceil(r); q.b = (int)std::ceil(b);
    q = q.clip(g.doc.w, g.doc.h);
    if (q.empty()) return q;
    Surface s = docSurface(L);
    C4 col = fg_c4();
    for (int y = q.t; y < q.b; y++)
        for (int x = q.l; x < q.r; x++) {
            float px = x + 0.5f, py = y + 0.5f;
            int sgn = 0;
            bool in = true;
            for (int k = 0; k < 4 && in; k++) {
                int j = (k + 1) & 3;
                float c = (qx[j] - qx[k]) * (py - qy[k]) - (qy[j] - qy[k]) * (px - qx[k]);
                int sg = c > 0 ? 1 : c < 0 ? -1 : 0;
                if (sg && sgn && sg != sgn) in = false;
                if (sg) sgn = sg;
            }
            if (!in) continue;
            int i = y * s.w + x;
            C4 o = unpack(s.px[i]);
            put(s, i, o, over(o, col, 1));
        }
    return q;
}

// bucket: the area joined to the seed that has its colour, grown by the extend, edged by AA
Rect bucket(Layer& L, int sx, int sy) {
    Rect q;
    int w = g.doc.w, h = g.doc.h;
    if (sx < 0 || sy < 0 || sx >= w || sy >= h) return q;
    Surface s = docSurface(L);
    auto shown = [&](int i) { return unpack(layer_pixel(L, s.px, i)); };
    C4 seed = shown(sy * w + sx);
    auto diff = [&](int i) {
        C4 c = shown(i);
        return std::max(std::max(std::fabs(c.r - seed.r), std::fabs(c.g - seed.g)),
                        std::max(std::fabs(c.b - seed.b), std::fabs(c.a - seed.a)));
    };
    const float tol = 8 / 255.f;
    std::vector<float> cov((size_t)w * h, 0.f);
    std::vector<int> stack{sy * w + sx}, region;
    cov[sy * w + sx] = 1;
    while (!stack.empty()) {
        int i = stack.back(); stack.pop_back();
        region.push_back(i);
        int x = i % w, y = i / w;
        int nb[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
        for (int j : nb)
            if (j >= 0 && cov[j] == 0 && diff(j) <= tol) { cov[j] = 1; stack.push_back(j); }
    }
    auto grow = [&](std::vector<int>& edge, std::vector<int>& outer) {
        outer.clear();
        for (int i : edge) {
            int x = i % w, y = i / w;
            int nb[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int j : nb)
                if (j >= 0 && cov[j] == 0) { cov[j] = -1; outer.push_back(j); }
        }
    };
    std::vector<int> edge = region, outer;
    for (int k = 0; k < g.bucketExtend; k++) {
        grow(edge, outer);
        for (int j : outer) { cov[j] = 1; region.push_back(j); }
        edge.swap(outer);
    }
    if (g.bucketAA) {
        grow(edge, outer);
        for (int j : outer) {
            cov[j] = 1 - diff(j);
            region.push_back(j);
        }
    }
    C4 col = fg_c4();
    q.l = w; q.t = h;
    for (int i : region) {
        int x = i % w, y = i / w;
        q.l = std::min(q.l, x); q.t = std::min(q.t, y); q.r = std::max(q.r, x + 1); q.b = std::max(q.b, y + 1);
        float k = std::max(0.f, cov[i]);
        if (k <= 0) continue;
        C4 o = unpack(s.px[i]);
        put(s, i, o, over(o, col, k));
    }
    return q;
}

// gradient from (x0,y0) to (x1,y1): linear along the line, or circular around (x0,y0)
void gradient(Layer& L, float x0, float y0, float x1, float y1) {
    Surface s = docSurface(L);
    float dx = x1 - x0, dy = y1 - y0, l2 = dx * dx + dy * dy, l = std::sqrt(l2);
    C4 a = fg_c4(), b = g.gradFill == 0 ? unpack(g.bg | 0xFF000000) : C4();
    for (int y = 0; y < s.h; y++)
        for (int x = 0; x < s.w; x++) {
            float px = x + 0.5f - x0, py = y + 0.5f - y0, t;
            if (l2 <= 0) t = 1;
            else if (g.gradMode == 1) t = std::sqrt(px * px + py * py) / l;
            else t = (px * dx + py * dy) / l2;
            int i = y * s.w + x;
            C4 o = unpack(s.px[i]);
            put(s, i, o, over(o, lerp(a, b, clamp01(t)), 1));
        }
}

void strokeBegin(Layer& L, float x, float y, float p) {
    stroke.s = docSurface(L);
    stroke.orig = ges.orig->data();
    stroke.b = br;
    stroke.b.aa = g.brushAA;
    stroke.snap = true; stroke.useCorr = true; stroke.interp = g.interp; stroke.rnd = Rng();
    if (stroke.masked() && stroke.mask.size() != (size_t)g.doc.w * g.doc.h) stroke.mask.assign((size_t)g.doc.w * g.doc.h, 0.f);
    stroke.begin(x, y, p);
}

void endGesture(JNIEnv* env, jobject v, float cx, float cy, float p) {
    ges.on = false;
    Layer* L = activeRaster();
    if (!L || !ges.orig) { ges.orig.reset(); return; }
    float ix, iy;
    client_to_image(cx, cy, ix, iy);
    int code = INST_RECT;
    bool changed = true;
    Rect r;
    switch (ges.tool) {
    case TOOL_BRUSH:
        stroke.s.px = L->mut();
        stroke.end(ix, iy, press(p));
        r = stroke.step; stroke.step = Rect();
        stroke.clearMask();
        changed = !stroke.box.empty();
        break;
    case TOOL_MOVE: {
        int dx = (int)std::lround(ix - ges.bx), dy = (int)std::lround(iy - ges.by);
        if (dx != ges.dx || dy != ges.dy) {
            ges.dx = dx; ges.dy = dy;
            moveLayer(*L);
            r = fullRect();
        }
        code = INST_ALL;
        changed = ges.dx != 0 || ges.dy != 0;
        break;
    }
    case TOOL_FILL:
        r = fillRect(*L, ges.cbx, ges.cby, cx, cy);
        changed = !r.empty();
        break;
    case TOOL_BUCKET:
        r = bucket(*L, (int)std::floor(ges.bx), (int)std::floor(ges.by));
        changed = !r.empty();
        break;
    case TOOL_GRAD:
        gradient(*L, ges.bx, ges.by, ix, iy);
        r = fullRect();
        break;
    }
    show(env, v, r);
    ges.orig.reset();
    if (changed) hist_push(code);
}

}  // namespace

void paint_touch(JNIEnv* env, jobject v, int phase, float cx, float cy, float pressure) {
    float ix, iy;
    client_to_image(cx, cy, ix, iy);
    float p = press(pressure);
    if (phase == TOUCH_BEGIN) {
        ges.on = false;  // core ends an open gesture first; one still open here outlived initialize
        ges.orig.reset();
        Layer* L = activeRaster();
        if (!L || g.tool == TOOL_SELECT) return;
        ges.on = true; ges.tool = g.tool;
        ges.bx = ix; ges.by = iy; ges.cbx = cx; ges.cby = cy; ges.dx = ges.dy = 0;
        ges.orig = L->px;
        L->mut();
        if (ges.tool == TOOL_BRUSH) {
            strokeBegin(*L, ix, iy, p);
            Rect r = stroke.step; stroke.step = Rect();
            show(env, v, r);
        }
        return;
    }
    if (!ges.on) return;
    if (phase == TOUCH_CANCEL) {
        if (ges.tool == TOOL_BRUSH) stroke.clearMask();
        ges.on = false;
        ges.orig.reset();
        return;
    }
    if (phase == TOUCH_END) { endGesture(env, v, cx, cy, pressure); return; }
    Layer* L = activeRaster();
    if (!L) { ges.on = false; ges.orig.reset(); return; }
    if (ges.tool == TOOL_BRUSH) {
        stroke.s.px = L->mut();
        stroke.add(ix, iy, p);
        Rect r = stroke.step; stroke.step = Rect();
        show(env, v, r);
    } else if (ges.tool == TOOL_MOVE) {
        int dx = (int)std::lround(ix - ges.bx), dy = (int)std::lround(iy - ges.by);
        if (dx == ges.dx && dy == ges.dy) return;
        ges.dx = dx; ges.dy = dy;
        moveLayer(*L);
        show(env, v, fullRect());
    }
}

// ---- snap guides over the view ----
namespace {
void blendPx(uint32_t* view, int cw, int ch, int x, int y, uint32_t col, float k) {
    if (x < 0 || y < 0 || x >= cw || y >= ch || k <= 0) return;
    uint32_t& d = view[y * cw + x];
    int out = 0xFF000000;
    for (int sh = 0; sh < 24; sh += 8) {
        float a = (d >> sh) & 255, b = (col >> sh) & 255;
        out |= (int)(a + (b - a) * k + 0.5f) << sh;
    }
    d = out;
}
void guideLine(uint32_t* view, int cw, int ch, float x0, float y0, float x1, float y1) {
    float len = std::hypot(x1 - x0, y1 - y0);
    int n = (int)std::ceil(len);
    for (int i = 0; i <= n; i++) {
        float t = n ? (float)i / n : 0;
        blendPx(view, cw, ch, (int)(x0 + (x1 - x0) * t), (int)(y0 + (y1 - y0) * t), 0x3070FF, 0.6f);
    }
}
// a line through image point (x,y) with image direction (dx,dy), across the whole view
void guideThrough(uint32_t* view, int cw, int ch, float x, float y, float dx, float dy) {
    float ax, ay, bx, by;
    image_to_client(x, y, ax, ay);
    image_to_client(x + dx, y + dy, bx, by);
    float l = std::hypot(bx - ax, by - ay);
    if (l <= 0) return;
    float ux = (bx - ax) / l, uy = (by - ay) / l, e = (float)(cw + ch) * 2;
    guideLine(view, cw, ch, ax - ux * e, ay - uy * e, ax + ux * e, ay + uy * e);
}
void guideRays(uint32_t* view, int cw, int ch, float x, float y) {
    float cx, cy;
    image_to_client(x, y, cx, cy);
    float e = (float)(cw + ch) * 2 + std::hypot(cx - cw / 2.f, cy - ch / 2.f);
    for (int k = 0; k < 36; k++) {
        float a = k * PI / 18;
        guideLine(view, cw, ch, cx, cy, cx + std::cos(a) * e, cy + std::sin(a) * e);
    }
}
}  // namespace

void paint_overlay(uint32_t* view, int cw, int ch) {
    if (!view || g.tool != TOOL_BRUSH) return;
    switch (g.snapMode) {
    case SNAP_PARA: {
        float d = std::hypot(sn.pdx, sn.pdy), nx = -sn.pdy / d, ny = sn.pdx / d;
        float step = 48 / std::max(g.zoom, 0.01f), cx, cy;
        client_to_image(cw / 2.f, ch / 2.f, cx, cy);
        int k = (cw + ch) / 48 + 1;
        for (int i = -k; i <= k; i++) guideThrough(view, cw, ch, cx + nx * step * i, cy + ny * step * i, sn.pdx, sn.pdy);
        break;
    }
    case SNAP_RADIAL: { float x, y; radialCentre(x, y); guideRays(view, cw, ch, x, y); break; }
    case SNAP_VANISH: {
        float x, y, dx = 1, dy = 0;
        if (vanishPoint(x, y, dx, dy)) guideRays(view, cw, ch, x, y);
        else guideThrough(view, cw, ch, sn.v1[0], sn.v1[1], dx, dy);
        break;
    }
    case SNAP_ELLIPSE: {
        float x, y, cx, cy;
        ellipseCentre(x, y);
        image_to_client(x, y, cx, cy);
        float maxr = (float)(cw + ch);
        for (float r = 48; r < maxr; r += 48) {
            int n = (int)(r * 2 * PI) + 1;
            for (int i = 0; i < n; i++) {
                float a = i * 2 * PI / n;
                blendPx(view, cw, ch, (int)(cx + std::cos(a) * r), (int)(cy + std::sin(a) * r), 0x3070FF, 0.6f);
            }
        }
        guideLine(view, cw, ch, cx - 8, cy, cx + 8, cy);
        guideLine(view, cw, ch, cx, cy - 8, cx, cy + 8);
        break;
    }
    }
}

// ---- JNI ----
JNIFN(void, nSetBrushMode)(JNIEnv*, jclass, jint mode) { if (mode >= 0 && mode <= 7) br.mode = mode; }
JNIFN(void, nSetBrushSize)(JNIEnv*, jclass, jfloat size) { br.size = std::max(0.5f, size); }
JNIFN(void, nSetBrushMinR)(JNIEnv*, jclass, jfloat rad) { br.minR = clamp01(rad); }
JNIFN(void, nSetBrushOpaque)(JNIEnv*, jclass, jfloat opaque) { br.opaque = clamp01(opaque); }
JNIFN(void, nSetBrushSoftEdge)(JNIEnv*, jclass, jboolean b) { br.soft = b; }
JNIFN(void, nSetBrushPressWidth)(JNIEnv*, jclass, jboolean b) { br.pressW = b; }
JNIFN(void, nSetBrushPressTrans)(JNIEnv*, jclass, jboolean b) { br.pressT = b; }
JNIFN(void, nSetBrushIriNuki)(JNIEnv*, jclass, jboolean b) { br.iri = b; }
JNIFN(void, nSetBrushAA)(JNIEnv*, jclass, jboolean b) { g.brushAA = b; }
JNIFN(void, nSetBrushCorrection)(JNIEnv*, jclass, jint correction) { br.correction = std::max(0, std::min(10, (int)correction)); }
JNIFN(void, nSetBrushOption)(JNIEnv*, jclass, jint opt, jint value) { if (opt >= 0 && opt < 7) br.opt[br.mode][opt] = value; }
JNIFN(void, nSetBrushBitmap)(JNIEnv* env, jclass, jobject bmp) {
    Pixels px;
    int w, h;
    if (!bmp || !bmp_read(env, bmp, px, w, h) || w < 1 || h < 1) return;
    br.bmp.swap(px); br.bw = w; br.bh = h;
    bool alpha = false;
    for (uint32_t p : br.bmp) if ((p >> 24) < 255) { alpha = true; break; }
    br.bmask.resize(br.bmp.size());
    for (size_t i = 0; i < br.bmp.size(); i++) {
        uint32_t p = br.bmp[i];
        int lum = (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
        br.bmask[i] = alpha ? (uint8_t)(p >> 24) : (uint8_t)(255 - lum);
    }
}

JNIFN(void, nSetBrushSnapPara)(JNIEnv*, jclass, jfloat x1, jfloat y1, jfloat x2, jfloat y2) {
    float ax, ay, bx, by;
    client_to_image(x1, y1, ax, ay);
    client_to_image(x2, y2, bx, by);
    if (std::hypot(bx - ax, by - ay) <= 0) return;
    sn.pdx = bx - ax; sn.pdy = by - ay; sn.para = true;
}
static void vanishLine(float* l, float x1, float y1, float x2, float y2) {
    client_to_image(x1, y1, l[0], l[1]);
    client_to_image(x2, y2, l[2], l[3]);
    sn.vanish = true;
}
JNIFN(void, nSetBrushSnapVanish1)(JNIEnv*, jclass, jfloat x1, jfloat y1, jfloat x2, jfloat y2) { vanishLine(sn.v1, x1, y1, x2, y2); }
JNIFN(void, nSetBrushSnapVanish2)(JNIEnv*, jclass, jfloat x1, jfloat y1, jfloat x2, jfloat y2) { vanishLine(sn.v2, x1, y1, x2, y2); }
JNIFN(void, nSetBrushSnapRadial)(JNIEnv*, jclass, jfloat x, jfloat y) { client_to_image(x, y, sn.rx, sn.ry); sn.radial = true; }
JNIFN(void, nSetBrushSnapEllipse)(JNIEnv*, jclass, jfloat x, jfloat y) { client_to_image(x, y, sn.ex, sn.ey); sn.ellipse = true; }

JNIFN(void, nSetBucketExtend)(JNIEnv*, jclass, jint e) { g.bucketExtend = std::max(0, std::min(2, (int)e)); }
JNIFN(void, nSetBucketAA)(JNIEnv*, jclass, jboolean b) { g.bucketAA = b; }
JNIFN(void, nSetGradMode)(JNIEnv*, jclass, jint m) { g.gradMode = m; }
JNIFN(void, nSetGradFill)(JNIEnv*, jclass, jint f) { g.gradFill = f; }
JNIFN(jboolean, nBrushing)(JNIEnv*, jclass) { return ges.on && ges.tool == TOOL_BRUSH; }

JNIFN(jintArray, nSpoitColor)(JNIEnv* env, jclass, jint x, jint y) {
    float ix, iy;
    client_to_image(x + 0.5f, y + 0.5f, ix, iy);
    int px = (int)std::floor(ix), py = (int)std::floor(iy);
    uint32_t c = g.bg;
    if (px >= 0 && py >= 0 && px < g.doc.w && py < g.doc.h) {
        const uint32_t* m = merged();
        C4 o = m ? unpack(m[py * g.doc.w + px]) : C4();
        C4 white = unpack(0xFFFFFFFF);
        c = pack(over(white, o, 1));
    }
    int v[3] = {(int)((c >> 16) & 255), (int)((c >> 8) & 255), (int)(c & 255)};
    return make_ints(env, v, 3);
}

// A sample stroke with the current brush: an S across the bitmap, pressure rising then falling.
JNIFN(void, nGetBrushPreview)(JNIEnv* env, jclass, jobject bmp) {
    int w, h;
    if (!bmp || !bmp_size(env, bmp, w, h) || w < 1 || h < 1) return;
    Pixels px((size_t)w * h, 0), org;
    if (br.mode == B_ERASER) std::fill(px.begin(), px.end(), g.fg | 0xFF000000);
    if (br.mode == B_FINGER)
        for (int y = 0; y < h; y++) std::fill(px.begin() + (size_t)y * w, px.begin() + (size_t)y * w + w / 2, g.fg | 0xFF000000);
    org = px;
    Stroke s;
    s.s.px = px.data(); s.s.w = w; s.s.h = h;
    s.orig = org.data();
    s.b = br;
    s.b.aa = g.brushAA;
    s.b.size = std::min(br.size, h * 0.4f);
    s.snap = false; s.useCorr = false; s.interp = true;
    if (s.masked()) s.mask.assign(px.size(), 0.f);
    float m = s.b.size / 2 + 2;
    int n = 40;
    for (int i = 0; i <= n; i++) {
        float t = (float)i / n;
        float x = m + (w - 2 * m) * t, y = h / 2.f - std::sin(t * 2 * PI) * (h / 2.f - m);
        float p = std::sin(t * PI);
        if (i == 0) s.begin(x, y, p);
        else if (i < n) s.add(x, y, p);
        else s.end(x, y, p);
    }
    bmp_write(env, bmp, px.data(), w, h);
}
