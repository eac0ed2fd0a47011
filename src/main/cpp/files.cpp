// files.cpp: the document files. MDP (the app's own format) and PSD (Adobe's layered format, 8 bits, RGB),
// and the thumbnails the galleries read from them.
//
// MDP, all numbers big-endian:
//   "MDP\x1a", u32 version 1, i32 w, h, i32 thumb w, h, thumb pixels (u32 ARGB each),
//   i32 layer count, i32 active layer, then each layer bottom to top:
//   i32 bpp, u32 name length, name bytes (modified UTF-8), u32 colour, i32 indent, alpha, blend,
//   u8 visible, clipping, lock alpha, folder open, and unless a folder its w*h pixels as runs:
//   u32 n with the top bit set and one value repeated n times, or n without it and n values.
#include "engine.h"
#include <cstdio>
#include <cstring>

namespace {

const int MAX_SIZE = 16384, THUMB = 256;

typedef std::vector<uint8_t> Bytes;

// ---- byte helpers ----
void put8(Bytes& b, int v) { b.push_back((uint8_t)v); }
void put16(Bytes& b, int v) { put8(b, v >> 8); put8(b, v); }
void put32(Bytes& b, uint32_t v) { put16(b, v >> 16); put16(b, v & 0xFFFF); }
void put_str(Bytes& b, const char* s) { b.insert(b.end(), s, s + strlen(s)); }
void set32(Bytes& b, size_t at, uint32_t v) { for (int k = 0; k < 4; k++) b[at + k] = (uint8_t)(v >> (24 - 8 * k)); }

struct Reader {
    const uint8_t* p; size_t n, pos = 0; bool bad = false;
    Reader(const uint8_t* d, size_t len) : p(d), n(len) {}
    bool has(size_t k) { if (bad || k > n - pos) bad = true; return !bad; }
    uint32_t u8() { return has(1) ? p[pos++] : 0; }
    uint32_t u16() { uint32_t v = u8() << 8; return v | u8(); }
    uint32_t u32() { uint32_t v = u16() << 16; return v | u16(); }
    int i32() { return (int)u32(); }
    const uint8_t* take(size_t k) { if (!has(k)) return nullptr; const uint8_t* r = p + pos; pos += k; return r; }
    void skip(size_t k) { take(k); }
};

bool read_file(const std::string& path, Bytes& out) {
    FILE* f = fopen(path.c_str(), "rb");
    if (!f) return false;
    uint8_t buf[65536];
    size_t k;
    while ((k = fread(buf, 1, sizeof buf, f)) > 0) out.insert(out.end(), buf, buf + k);
    bool ok = !ferror(f);
    fclose(f);
    return ok;
}

bool write_file(const std::string& path, const Bytes& b) {
    FILE* f = fopen(path.c_str(), "wb");
    if (!f) return false;
    bool ok = fwrite(b.data(), 1, b.size(), f) == b.size();
    return fclose(f) == 0 && ok;
}

// Fits w x h into THUMB x THUMB (never enlarging), averaging with alpha weights.
void make_thumb(const uint32_t* src, int w, int h, Pixels& out, int& tw, int& th) {
    int m = w > h ? w : h;
    tw = w, th = h;
    if (m > THUMB) { tw = (int)((int64_t)w * THUMB / m); th = (int)((int64_t)h * THUMB / m); }
    if (tw < 1) tw = 1;
    if (th < 1) th = 1;
    out.assign((size_t)tw * th, 0);
    for (int y = 0; y < th; y++) {
        int y0 = (int)((int64_t)y * h / th), y1 = (int)((int64_t)(y + 1) * h / th);
        if (y1 <= y0) y1 = y0 + 1;
        for (int x = 0; x < tw; x++) {
            int x0 = (int)((int64_t)x * w / tw), x1 = (int)((int64_t)(x + 1) * w / tw);
            if (x1 <= x0) x1 = x0 + 1;
            uint64_t a = 0, r = 0, gg = 0, bb = 0, n = 0;
            for (int j = y0; j < y1; j++)
                for (int i = x0; i < x1; i++) {
                    uint32_t c = src[(size_t)j * w + i], ca = c >> 24;
                    a += ca; r += ca * ((c >> 16) & 255); gg += ca * ((c >> 8) & 255); bb += ca * (c & 255); n++;
                }
            if (!a) continue;
            out[(size_t)y * tw + x] = (uint32_t)((a + n / 2) / n) << 24 | (uint32_t)((r + a / 2) / a) << 16 |
                                      (uint32_t)((gg + a / 2) / a) << 8 | (uint32_t)((bb + a / 2) / a);
        }
    }
}

// The thumbnails of the files last sized by the galleries.
struct Thumb { Pixels px; int w = 1, h = 1; } thumbMDP, thumbPSD;

jintArray thumb_size(JNIEnv* env, Thumb& t, bool ok, int w, int h) {
    if (!ok) { t.w = t.h = 1; t.px.assign(1, 0); w = h = 1; }
    int v[4] = {t.w, t.h, w, h};
    return make_ints(env, v, 4);
}

void thumb_fill(JNIEnv* env, jobject bmp, const Thumb& t) {
    int w, h;
    if (bmp_size(env, bmp, w, h) && w == t.w && h == t.h && t.px.size() == (size_t)w * h) bmp_write(env, bmp, t.px.data(), w, h);
}

// The document replaces the current one: history cleared, selection reset, to be written on stop.
void replace_doc(Doc& d) {
    filter_end();
    g.doc = std::move(d);
    g.rot = 0;  // Java turns its view back upright after every open
    select_reset();
    invalidate_all();
    hist_clear();
    g.changed = true;
}

// A layer's pixels, transparent ones when it has none.
const uint32_t* pixels_of(const Layer& L, Pixels& none) {
    if (L.get()) return L.get();
    none.assign((size_t)g.doc.w * g.doc.h, 0);
    return none.data();
}

// The document as it is, without a filter preview.
void settle() { if (filter_active()) filter_end(); }

// ---- MDP ----
bool mdp_header(Reader& r, int& w, int& h, Thumb& t) {
    const uint8_t* m = r.take(4);
    if (!m || memcmp(m, "MDP\x1a", 4) || r.u32() != 1) return false;
    w = r.i32(), h = r.i32();
    int tw = r.i32(), th = r.i32();
    if (r.bad || w < 1 || h < 1 || w > MAX_SIZE || h > MAX_SIZE || tw < 1 || th < 1 || tw > THUMB || th > THUMB) return false;
    if (!r.has((size_t)tw * th * 4)) return false;
    t.w = tw, t.h = th;
    t.px.resize((size_t)tw * th);
    for (auto& c : t.px) c = r.u32();
    return true;
}

void rle_put(Bytes& b, const uint32_t* p, size_t n) {
    size_t i = 0;
    while (i < n) {
        size_t k = 1;
        while (i + k < n && p[i + k] == p[i] && k < 0x7FFFFFFF) k++;
        if (k >= 3) { put32(b, 0x80000000u | (uint32_t)k); put32(b, p[i]); i += k; continue; }
        size_t j = i;  // literals up to the next run of 3
        while (j < n && !(j + 2 < n && p[j] == p[j + 1] && p[j] == p[j + 2]) && j - i < 0x7FFFFFFF) j++;
        put32(b, (uint32_t)(j - i));
        for (; i < j; i++) put32(b, p[i]);
    }
}

bool rle_get(Reader& r, uint32_t* out, size_t n) {
    size_t i = 0;
    while (i < n && !r.bad) {
        uint32_t head = r.u32(), k = head & 0x7FFFFFFF;
        if (!k || k > n - i) return false;
        if (head & 0x80000000u) { uint32_t c = r.u32(); for (uint32_t j = 0; j < k; j++) out[i++] = c; }
        else { if (!r.has((size_t)k * 4)) return false; for (uint32_t j = 0; j < k; j++) out[i++] = r.u32(); }
    }
    return !r.bad;
}

bool save_mdp(const std::string& path) {
    settle();
    const Doc& d = g.doc;
    Bytes b;
    put_str(b, "MDP\x1a");
    put32(b, 1); put32(b, d.w); put32(b, d.h);
    Pixels t; int tw, th;
    make_thumb(merged(), d.w, d.h, t, tw, th);
    put32(b, tw); put32(b, th);
    for (uint32_t c : t) put32(b, c);
    put32(b, (uint32_t)d.layers.size()); put32(b, d.active);
    Pixels none;
    for (const Layer& L : d.layers) {
        put32(b, L.bpp);
        put32(b, (uint32_t)L.name.size()); b.insert(b.end(), L.name.begin(), L.name.end());
        put32(b, L.color); put32(b, L.indent); put32(b, L.alpha); put32(b, L.blend);
        put8(b, L.visible); put8(b, L.clipping); put8(b, L.lockAlpha); put8(b, L.folderOpen);
        if (L.bpp) rle_put(b, pixels_of(L, none), (size_t)d.w * d.h);
    }
    return write_file(path, b);
}

bool open_mdp(const std::string& path) {
    Bytes f;
    if (!read_file(path, f)) return false;
    Reader r(f.data(), f.size());
    Doc d; Thumb t;
    if (!mdp_header(r, d.w, d.h, t)) return false;
    int n = r.i32();
    d.active = r.i32();
    if (r.bad || n < 1 || n > 100000 || d.active < 0 || d.active >= n) return false;
    for (int i = 0; i < n; i++) {
        Layer L;
        L.bpp = r.i32();
        uint32_t len = r.u32();
        const uint8_t* s = r.take(len);
        if (!s) return false;
        L.name.assign((const char*)s, len);
        L.color = r.u32(); L.indent = r.i32(); L.alpha = r.i32(); L.blend = r.i32();
        L.visible = r.u8(); L.clipping = r.u8(); L.lockAlpha = r.u8(); L.folderOpen = r.u8();
        if (r.bad || (L.bpp != 0 && L.bpp != 1 && L.bpp != 8 && L.bpp != 32) || L.indent < 0 || L.indent > n ||
            L.alpha < 0 || L.alpha > 255 || L.blend < 0 || L.blend > 11) return false;
        if (L.bpp) {
            L.px = std::make_shared<Pixels>((size_t)d.w * d.h);
            if (!rle_get(r, L.px->data(), L.px->size())) return false;
        }
        d.layers.push_back(std::move(L));
    }
    if (r.pos != f.size()) return false;
    replace_doc(d);
    return true;
}

// ---- PSD ----
const char* BLEND_KEYS[12] = {"pass", "norm", "mul ", "lddg", "norm", "over", "scrn", "lite", "dark", "diff", "div ", "idiv"};

int blend_code(const uint8_t* k) {
    for (int i = 0; i < 12; i++)
        if (i != 4 && !memcmp(k, BLEND_KEYS[i], 4)) return i;
    return 1;
}

// PackBits, one row.
void packbits(Bytes& b, const uint8_t* p, int n) {
    int i = 0;
    while (i < n) {
        int k = 1;
        while (i + k < n && p[i + k] == p[i] && k < 128) k++;
        if (k >= 2) { put8(b, 1 - k); put8(b, p[i]); i += k; continue; }
        int j = i;
        while (j < n && j - i < 128 && !(j + 1 < n && p[j] == p[j + 1])) j++;
        put8(b, j - i - 1);
        b.insert(b.end(), p + i, p + j);
        i = j;
    }
}

bool unpackbits(Reader& r, uint8_t* out, int n, size_t len) {
    size_t end = r.pos + len;
    if (!r.has(len)) return false;
    int i = 0;
    while (r.pos < end && i < n) {
        int c = (int8_t)r.u8();
        if (c >= 0) {
            if (c + 1 > n - i || r.pos + c + 1 > end) return false;
            memcpy(out + i, r.take(c + 1), c + 1); i += c + 1;
        } else if (c != -128) {
            if (1 - c > n - i || r.pos >= end) return false;
            memset(out + i, r.u8(), 1 - c); i += 1 - c;
        }
    }
    r.pos = end;
    return i == n;
}

// Channel planes (RLE, byte counts of all rows first) of w x h ARGB pixels; shift picks the byte.
void put_planes(Bytes& b, const uint32_t* px, int w, int h, const int* shifts, int nch) {
    size_t counts = b.size();
    b.resize(b.size() + (size_t)nch * h * 2);
    std::vector<uint8_t> row(w);
    for (int c = 0; c < nch; c++)
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) row[x] = (uint8_t)(px[(size_t)y * w + x] >> shifts[c]);
            size_t at = b.size();
            packbits(b, row.data(), w);
            size_t len = b.size() - at, k = counts + ((size_t)c * h + y) * 2;
            b[k] = (uint8_t)(len >> 8), b[k + 1] = (uint8_t)len;
        }
}

// Reads nch planes of w x h (compression already read) into out, each plane to its shift.
bool get_planes(Reader& r, int comp, int w, int h, int nch, uint32_t* out, const int* shifts) {
    std::vector<uint8_t> row(w);
    std::vector<uint32_t> lens;
    if (comp == 1) {
        if (!r.has((size_t)nch * h * 2)) return false;
        for (int i = 0; i < nch * h; i++) lens.push_back(r.u16());
    } else if (comp != 0) return false;
    for (int c = 0; c < nch; c++)
        for (int y = 0; y < h; y++) {
            if (comp == 0) { const uint8_t* p = r.take(w); if (!p) return false; memcpy(row.data(), p, w); }
            else if (!unpackbits(r, row.data(), w, lens[(size_t)c * h + y])) return false;
            if (shifts[c] < 0) continue;
            for (int x = 0; x < w; x++) {
                uint32_t& o = out[(size_t)y * w + x];
                o = (o & ~(0xFFu << shifts[c])) | (uint32_t)row[x] << shifts[c];
            }
        }
    return true;
}

const int ARGB_SHIFTS[4] = {24, 16, 8, 0};   // alpha, red, green, blue
const int RGBA_SHIFTS[4] = {16, 8, 0, 24};   // the merged image: red, green, blue, alpha

void put_luni(Bytes& b, const std::string& s) {
    std::vector<uint16_t> u;  // modified UTF-8 to UTF-16
    for (size_t i = 0; i < s.size();) {
        uint8_t c = s[i];
        uint32_t v = c; int k = 1;
        if (c >= 0xF0 && i + 3 < s.size()) v = (c & 7) << 18 | (s[i + 1] & 63) << 12 | (s[i + 2] & 63) << 6 | (s[i + 3] & 63), k = 4;
        else if (c >= 0xE0 && i + 2 < s.size()) v = (c & 15) << 12 | (s[i + 1] & 63) << 6 | (s[i + 2] & 63), k = 3;
        else if (c >= 0xC0 && i + 1 < s.size()) v = (c & 31) << 6 | (s[i + 1] & 63), k = 2;
        i += k;
        if (v >= 0x10000) { v -= 0x10000; u.push_back(0xD800 | v >> 10); u.push_back(0xDC00 | (v & 0x3FF)); }
        else u.push_back(v);
    }
    put_str(b, "8BIMluni");
    size_t len = 4 + u.size() * 2;
    len = (len + 3) & ~(size_t)3;
    put32(b, len);
    size_t at = b.size();
    put32(b, u.size());
    for (uint16_t c : u) put16(b, c);
    while (b.size() < at + len) put8(b, 0);
}

std::string from_utf16(const uint8_t* p, size_t n) {
    std::string s;
    for (size_t i = 0; i < n; i++) {
        uint32_t v = p[2 * i] << 8 | p[2 * i + 1];
        if (v && v < 0x80) s += (char)v;
        else if (v < 0x800) { s += (char)(0xC0 | v >> 6); s += (char)(0x80 | (v & 63)); }
        else { s += (char)(0xE0 | v >> 12); s += (char)(0x80 | (v >> 6 & 63)); s += (char)(0x80 | (v & 63)); }
    }
    return s;
}

// One layer record; px null gives a group record with an empty rectangle. section: lsct type or -1.
void put_record(Bytes& rec, Bytes& data, const Layer& L, const std::string& name, int w, int h,
                const uint32_t* px, int section, int blend) {
    int rw = px ? w : 0, rh = px ? h : 0;
    put32(rec, 0); put32(rec, 0); put32(rec, rh); put32(rec, rw);
    put16(rec, 4);
    for (int c = 0; c < 4; c++) {
        size_t at = data.size();
        put16(data, 1);
        if (px) put_planes(data, px, rw, rh, ARGB_SHIFTS + c, 1);
        put16(rec, c - 1);
        put32(rec, data.size() - at);
    }
    put_str(rec, "8BIM"); put_str(rec, BLEND_KEYS[blend]);
    put8(rec, L.alpha); put8(rec, L.clipping); put8(rec, (L.lockAlpha ? 1 : 0) | (L.visible ? 0 : 2) | 8); put8(rec, 0);
    size_t extra = rec.size();
    put32(rec, 0);
    put32(rec, 0); put32(rec, 0);  // no mask, no blending ranges
    std::string pn;
    for (char c : name) if (pn.size() < 255) pn += (c & 0x80) ? '?' : c;
    put8(rec, pn.size()); put_str(rec, pn.c_str());
    while ((pn.size() + 1) % 4) put8(rec, 0), pn += ' ';
    put_luni(rec, name);
    if (section >= 0) {
        put_str(rec, "8BIMlsct"); put32(rec, 12); put32(rec, section); put_str(rec, "8BIM"); put_str(rec, BLEND_KEYS[blend]);
    }
    set32(rec, extra, rec.size() - extra - 4);
}

bool save_psd(const std::string& path) {
    settle();
    const Doc& d = g.doc;
    int w = d.w, h = d.h, n = (int)d.layers.size();
    Bytes b;
    put_str(b, "8BPS"); put16(b, 1); for (int i = 0; i < 6; i++) put8(b, 0);
    put16(b, 4); put32(b, h); put32(b, w); put16(b, 8); put16(b, 3);
    put32(b, 0); put32(b, 0);  // no colour mode data, no image resources

    // Records bottom to top; a group is its end marker, its children, then the folder record.
    Bytes rec, data;
    int count = 0;
    Layer end;
    Pixels px((size_t)w * h), none;
    for (int i = 0; i < n; i++) {
        for (int f = i; f < n; f++) {  // folders whose run of children starts here
            if (d.layers[f].bpp) continue;
            int s = f;
            while (s > 0 && d.layers[s - 1].indent > d.layers[f].indent) s--;
            if (s == i) { put_record(rec, data, end, "</Layer group>", w, h, nullptr, 3, 1); count++; }
        }
        const Layer& L = d.layers[i];
        if (L.bpp) {
            const uint32_t* p = pixels_of(L, none);
            for (size_t k = 0; k < px.size(); k++) px[k] = layer_pixel(L, p, (int)k);
            put_record(rec, data, L, L.name, w, h, px.data(), -1, L.blend == 0 ? 1 : L.blend);
        } else {
            put_record(rec, data, L, L.name, w, h, nullptr, L.folderOpen ? 1 : 2, L.blend);
        }
        count++;
    }
    size_t lm = b.size();
    put32(b, 0); put32(b, 0);
    put16(b, -count);  // negative: the merged image's fourth channel is its transparency
    b.insert(b.end(), rec.begin(), rec.end());
    b.insert(b.end(), data.begin(), data.end());
    while ((b.size() - lm - 8) % 4) put8(b, 0);
    set32(b, lm + 4, b.size() - lm - 8);
    put32(b, 0);  // no global layer mask
    set32(b, lm, b.size() - lm - 4);

    put16(b, 1);
    put_planes(b, merged(), w, h, RGBA_SHIFTS, 4);
    return write_file(path, b);
}

struct Psd {
    int w = 0, h = 0, nch = 0;
    size_t layers = 0, merged = 0;  // offsets of the layer info and the merged image
};

bool psd_header(Reader& r, Psd& p) {
    const uint8_t* m = r.take(4);
    if (!m || memcmp(m, "8BPS", 4) || r.u16() != 1) return false;
    r.skip(6);
    p.nch = r.u16(); p.h = r.i32(); p.w = r.i32();
    int depth = r.u16(), mode = r.u16();
    if (r.bad || depth != 8 || mode != 3 || p.nch < 3 || p.nch > 56 || p.w < 1 || p.h < 1 || p.w > MAX_SIZE || p.h > MAX_SIZE)
        return false;
    r.skip(r.u32());  // colour mode data
    r.skip(r.u32());  // image resources
    uint32_t len = r.u32();
    p.layers = r.pos;
    r.skip(len);
    p.merged = r.pos;
    return !r.bad;
}

// The merged image; its fourth channel is the transparency when the layer count is negative.
bool psd_merged(Reader& r, const Psd& p, Pixels& out) {
    bool alpha = false;
    r.pos = p.layers;
    if (p.merged - p.layers >= 6 && r.u32() >= 2) alpha = (int16_t)r.u16() < 0;
    r.pos = p.merged;
    int comp = r.u16();
    out.assign((size_t)p.w * p.h, alpha ? 0 : 0xFF000000);
    int shifts[56];
    for (int c = 0; c < p.nch; c++) shifts[c] = c < 3 || (c == 3 && alpha) ? RGBA_SHIFTS[c] : -1;
    return get_planes(r, comp, p.w, p.h, p.nch, out.data(), shifts);
}

bool open_psd(const std::string& path) {
    Bytes f;
    if (!read_file(path, f)) return false;
    Reader r(f.data(), f.size());
    Psd p;
    if (!psd_header(r, p)) return false;
    Doc d;
    d.w = p.w, d.h = p.h;
    int n = 0;
    r.pos = p.layers;
    if (p.merged - p.layers >= 4 && r.u32() >= 2) {
        n = (int16_t)r.u16();
        if (n < 0) n = -n;
    }
    struct Ch { int id; uint32_t len; };
    struct Rec { Layer L; int t, l, b, rr, section = -1; std::vector<Ch> ch; };
    std::vector<Rec> recs(n);
    for (Rec& e : recs) {
        e.t = r.i32(); e.l = r.i32(); e.b = r.i32(); e.rr = r.i32();
        int nc = r.u16();
        for (int c = 0; c < nc && !r.bad; c++) { int id = (int16_t)r.u16(); e.ch.push_back({id, r.u32()}); }
        const uint8_t* sig = r.take(4);
        const uint8_t* key = r.take(4);
        if (!sig || !key || memcmp(sig, "8BIM", 4)) return false;
        e.L.blend = blend_code(key);
        e.L.alpha = r.u8(); e.L.clipping = r.u8() != 0;
        int flags = r.u8();
        e.L.lockAlpha = flags & 1; e.L.visible = !(flags & 2);
        r.u8();
        uint32_t extra = r.u32();
        size_t end = r.pos + extra;
        if (!r.has(extra)) return false;
        r.skip(r.u32());  // mask
        r.skip(r.u32());  // blending ranges
        int pl = r.u8();
        const uint8_t* pn = r.take(pl);
        for (int k = 0; pn && k < pl; k++) {  // Latin-1 until a Unicode name comes
            uint8_t u[2] = {0, pn[k]};
            e.L.name += from_utf16(u, 1);
        }
        r.skip((4 - (pl + 1) % 4) % 4);
        while (!r.bad && r.pos + 12 <= end) {
            const uint8_t* s = r.take(4);
            const uint8_t* k = r.take(4);
            uint32_t len = r.u32();
            if (!s || (memcmp(s, "8BIM", 4) && memcmp(s, "8B64", 4)) || len > end - r.pos) break;
            size_t next = r.pos + len + (len & 1);
            if (!memcmp(k, "luni", 4) && len >= 4) {
                uint32_t m = r.u32();
                if (m <= (len - 4) / 2) e.L.name = from_utf16(r.take(m * 2), m);
            } else if ((!memcmp(k, "lsct", 4) || !memcmp(k, "lsdk", 4)) && len >= 4) {
                e.section = r.u32();
                if (len >= 12) { r.skip(4); e.L.blend = blend_code(r.take(4)); }
            }
            r.pos = next;
        }
        if (r.bad || end > f.size()) return false;
        r.pos = end;
    }
    // Channel image data, record after record.
    int depth = 0;
    for (Rec& e : recs) {
        int rw = e.rr - e.l, rh = e.b - e.t;
        bool folder = e.section == 1 || e.section == 2, marker = e.section == 3;
        Pixels px;
        if (!folder && !marker) {
            if (rw < 0 || rh < 0 || (int64_t)rw * rh > ((int64_t)1 << 26)) return false;
            px.assign((size_t)rw * rh, 0xFF000000);
        }
        for (const Ch& c : e.ch) {
            size_t next = r.pos + c.len;
            if (!r.has(c.len)) return false;
            int shift = c.id == -1 ? 24 : c.id >= 0 && c.id < 3 ? 16 - 8 * c.id : -1;
            if (c.len >= 2 && !px.empty() && shift >= 0) {
                int comp = r.u16();
                if (!get_planes(r, comp, rw, rh, 1, px.data(), &shift)) return false;
            }
            r.pos = next;
        }
        if (marker) { depth++; continue; }
        if (folder) {
            if (depth > 0) depth--;
            e.L.bpp = 0; e.L.folderOpen = e.section == 1;
        } else {
            e.L.bpp = 32;
            if (e.L.blend == 0) e.L.blend = 1;
            e.L.px = std::make_shared<Pixels>((size_t)d.w * d.h, 0);
            uint32_t* o = e.L.px->data();
            for (int y = 0; y < rh; y++) {
                int dy = e.t + y;
                if (dy < 0 || dy >= d.h) continue;
                for (int x = 0; x < rw; x++) {
                    int dx = e.l + x;
                    if (dx >= 0 && dx < d.w) o[(size_t)dy * d.w + dx] = px[(size_t)y * rw + x];
                }
            }
        }
        e.L.indent = depth;
        d.layers.push_back(std::move(e.L));
    }
    if (d.layers.empty()) {  // a flat file: its merged image becomes the one layer
        Pixels m;
        if (!psd_merged(r, p, m)) return false;
        d.layers.push_back(new_layer(32, d.w, d.h, "Layer 1"));
        d.layers[0].px = std::make_shared<Pixels>(std::move(m));
    }
    d.active = (int)d.layers.size() - 1;
    replace_doc(d);
    return true;
}

}  // namespace

JNIFN(jboolean, nOpenMDP)(JNIEnv* env, jclass, jstring path) { return open_mdp(jstr(env, path)); }
JNIFN(jboolean, nSaveMDP)(JNIEnv* env, jclass, jstring path) { return save_mdp(jstr(env, path)); }
JNIFN(jboolean, nOpenPSD)(JNIEnv* env, jclass, jstring path) { return open_psd(jstr(env, path)); }
JNIFN(jboolean, nSavePSD)(JNIEnv* env, jclass, jstring path) { return save_psd(jstr(env, path)); }

JNIFN(jintArray, nGetThumbSizeMDP)(JNIEnv* env, jclass, jstring path) {
    Bytes f;
    int w = 1, h = 1;
    bool ok = read_file(jstr(env, path), f);
    if (ok) { Reader r(f.data(), f.size()); ok = mdp_header(r, w, h, thumbMDP); }
    return thumb_size(env, thumbMDP, ok, w, h);
}

JNIFN(jintArray, nGetThumbSizePSD)(JNIEnv* env, jclass, jstring path) {
    Bytes f;
    Psd p;
    Pixels m;
    bool ok = read_file(jstr(env, path), f);
    if (ok) { Reader r(f.data(), f.size()); ok = psd_header(r, p) && psd_merged(r, p, m); }
    if (ok) make_thumb(m.data(), p.w, p.h, thumbPSD.px, thumbPSD.w, thumbPSD.h);
    return thumb_size(env, thumbPSD, ok, p.w, p.h);
}

JNIFN(void, nGetThumbMDP)(JNIEnv* env, jclass, jobject bmp) { thumb_fill(env, bmp, thumbMDP); }
JNIFN(void, nGetThumbPSD)(JNIEnv* env, jclass, jobject bmp) { thumb_fill(env, bmp, thumbPSD); }
