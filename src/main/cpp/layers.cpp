// layers.cpp: layer operations of the layer panel and the layer menu.
// A layer's block is the layer itself, or a folder with the run of layers it owns below it.
#include "engine.h"
#include <algorithm>

static std::vector<Layer>& L() { return g.doc.layers; }

// Lowest index of the block whose top row is i.
static int block_lo(int i) {
    int d = L()[i].indent, lo = i;
    if (L()[i].bpp == 0)
        while (lo > 0 && L()[lo - 1].indent > d) lo--;
    return lo;
}

// A row the panel shows: every folder that owns it is open.
static bool row_shown(int i) {
    int d = L()[i].indent;
    for (int k = i + 1; k < (int)L().size() && d > 0; k++)
        if (L()[k].indent < d) {
            if (!L()[k].folderOpen) return false;
            d = L()[k].indent;
        }
    return true;
}

// Moves the block [lo, hi] so that it starts at index to (counted in the list without the block),
// its indents shifted by dd.
static void move_block(int lo, int hi, int to, int dd) {
    std::vector<Layer> b(L().begin() + lo, L().begin() + hi + 1);
    for (Layer& x : b) x.indent += dd;
    L().erase(L().begin() + lo, L().begin() + hi + 1);
    L().insert(L().begin() + to, b.begin(), b.end());
    g.doc.active = to + (hi - lo);
}

// A new layer above the active one, at its depth, made active; folders pass through by default.
static void add_layer(int bpp, const char* kind) {
    int a = g.doc.active, at = valid_layer(a) ? a + 1 : (int)L().size();
    Layer n = new_layer(bpp, g.doc.w, g.doc.h, kind + std::to_string(L().size() + 1));
    n.indent = valid_layer(a) ? L()[a].indent : 0;
    if (bpp == 0) n.blend = 0;
    L().insert(L().begin() + at, n);
    g.doc.active = at;
    invalidate_all();
    hist_push(INST_ADD);
}

JNIFN(void, nAddLayer)(JNIEnv*, jclass) { add_layer(32, "Layer "); }
JNIFN(void, nAddLayer8)(JNIEnv*, jclass) { add_layer(8, "Layer "); }
JNIFN(void, nAddLayer1)(JNIEnv*, jclass) { add_layer(1, "Layer "); }
JNIFN(void, nAddLayerFolder)(JNIEnv*, jclass) { add_layer(0, "Folder "); }

JNIFN(jboolean, nCanLayerAdd)(JNIEnv*, jclass) { return true; }

JNIFN(jboolean, nCanLayerRemove)(JNIEnv*, jclass) {
    int a = g.doc.active;
    return valid_layer(a) && a - block_lo(a) + 1 < (int)L().size();
}

JNIFN(void, nDeleteLayer)(JNIEnv* env, jclass c) {
    if (!Java_org_talvavan_layerpainthd_MainActivity_nCanLayerRemove(env, c)) return;
    int lo = block_lo(g.doc.active);
    L().erase(L().begin() + lo, L().begin() + g.doc.active + 1);
    int a = lo - 1;
    if (a < 0)
        for (a = 0; a < (int)L().size() - 1 && !row_shown(a); a++) {}
    g.doc.active = a;
    invalidate_all();
    hist_push(INST_DELETE);
}

JNIFN(jboolean, nCanLayerUpper)(JNIEnv*, jclass) {
    return valid_layer(g.doc.active) && g.doc.active + 1 < (int)L().size();
}

JNIFN(jboolean, nCanLayerLower)(JNIEnv*, jclass) {
    int a = g.doc.active;
    return valid_layer(a) && (block_lo(a) > 0 || L()[a].indent > 0);
}

// Up: out of the folder when the block is its top child; into an open folder above (as its bottom
// child); past a layer or a closed folder.
JNIFN(void, nLayerUpper)(JNIEnv* env, jclass c) {
    if (!Java_org_talvavan_layerpainthd_MainActivity_nCanLayerUpper(env, c)) return;
    int hi = g.doc.active, lo = block_lo(hi), d = L()[hi].indent;
    if (L()[hi + 1].indent < d) {
        move_block(lo, hi, lo + 1, -1);
    } else {
        int s = hi + 1;
        while (s + 1 < (int)L().size() && L()[s].indent > d) s++;
        if (L()[s].bpp == 0 && L()[s].folderOpen) move_block(lo, hi, lo, 1);
        else move_block(lo, hi, s - (hi - lo), 0);
    }
    invalidate_all();
    hist_push(INST_MOVE);
}

// Down: out of the folder when the block is its bottom child; into an open folder below (as its top
// child); past a layer or a closed folder.
JNIFN(void, nLayerLower)(JNIEnv* env, jclass c) {
    if (!Java_org_talvavan_layerpainthd_MainActivity_nCanLayerLower(env, c)) return;
    int hi = g.doc.active, lo = block_lo(hi), d = L()[hi].indent;
    if (lo == 0 || L()[lo - 1].indent < d) {
        move_block(lo, hi, lo, -1);
    } else {
        int s = lo - 1;
        if (L()[s].bpp == 0 && L()[s].folderOpen) move_block(lo, hi, s, 1);
        else move_block(lo, hi, block_lo(s), 0);
    }
    invalidate_all();
    hist_push(INST_MOVE);
}

// Merge down: a layer onto the layer just below it in the same folder.
JNIFN(jboolean, nCanLayerMerge)(JNIEnv*, jclass) {
    int a = g.doc.active;
    return valid_layer(a) && a > 0 && L()[a].bpp != 0 && L()[a - 1].bpp != 0 &&
           L()[a - 1].indent == L()[a].indent;
}

// The composite of the given layers at full opacity, as one layer's pixels.
static std::shared_ptr<Pixels> flatten(std::vector<Layer> ls) {
    auto out = std::make_shared<Pixels>((size_t)g.doc.w * g.doc.h);
    composite_layers(ls, g.doc.w, g.doc.h, Rect{0, 0, g.doc.w, g.doc.h}, out->data());
    return out;
}

// The upper layer is drawn onto the lower with its own blend, opacity and clipping; the result
// keeps the lower layer's properties. Two 8 or 1 bit layers stay a coverage layer in the lower
// layer's colour; with a colour layer among them the result is a colour layer.
JNIFN(void, nLayerMerge)(JNIEnv* env, jclass c) {
    if (!Java_org_talvavan_layerpainthd_MainActivity_nCanLayerMerge(env, c)) return;
    int a = g.doc.active;
    Layer& lo = L()[a - 1];
    Layer base = lo, up = L()[a];
    base.alpha = 255; base.blend = 1; base.visible = true; base.clipping = false; base.indent = 0;
    up.indent = 0;
    auto px = flatten({base, up});
    if (lo.bpp != 32 && up.bpp != 32) {
        for (uint32_t& p : *px) {
            uint32_t al = p >> 24;
            p = (lo.bpp == 1 ? (al >= 128 ? 255u : 0u) : al) << 24;
        }
    } else {
        lo.bpp = 32;
    }
    lo.px = px;
    L().erase(L().begin() + a);
    g.doc.active = a - 1;
    invalidate_all();
    hist_push(INST_MERGE);
}

// A folder becomes one colour layer holding the composite of its contents, with the folder's name,
// opacity and visibility.
JNIFN(void, nLayerMergeFolder)(JNIEnv*, jclass) {
    int a = g.doc.active;
    if (!valid_layer(a) || L()[a].bpp != 0) return;
    int lo = block_lo(a);
    std::vector<Layer> in(L().begin() + lo, L().begin() + a);
    for (Layer& x : in) x.indent -= L()[a].indent + 1;
    Layer f = L()[a];
    f.bpp = 32;
    if (f.blend == 0) f.blend = 1;
    f.px = flatten(in);
    L().erase(L().begin() + lo, L().begin() + a + 1);
    L().insert(L().begin() + lo, f);
    g.doc.active = lo;
    invalidate_all();
    hist_push(INST_MERGE);
}

// A copy of the active block just above it, made active.
JNIFN(void, nLayerDuplicate)(JNIEnv*, jclass) {
    int a = g.doc.active;
    if (!valid_layer(a)) return;
    int lo = block_lo(a);
    std::vector<Layer> b(L().begin() + lo, L().begin() + a + 1);
    L().insert(L().begin() + a + 1, b.begin(), b.end());
    g.doc.active = a + (int)b.size();
    invalidate_all();
    hist_push(b.size() > 1 ? INST_INSERTS : INST_INSERT);
}

// 0 vertical (top to bottom), 1 horizontal (left to right).
JNIFN(void, nLayerFlip)(JNIEnv*, jclass, jint id) {
    int a = g.doc.active;
    if (!valid_layer(a) || L()[a].bpp == 0) return;
    int w = g.doc.w, h = g.doc.h;
    uint32_t* p = L()[a].mut();
    if (id == 0)
        for (int y = 0; y < h / 2; y++) std::swap_ranges(p + y * w, p + y * w + w, p + (h - 1 - y) * w);
    else
        for (int y = 0; y < h; y++) std::reverse(p + y * w, p + y * w + w);
    invalidate_all();
    hist_push(INST_ALL);
}

JNIFN(void, nClearLayer)(JNIEnv*, jclass) {
    int a = g.doc.active;
    if (!valid_layer(a) || L()[a].bpp == 0) return;
    L()[a].px = std::make_shared<Pixels>((size_t)g.doc.w * g.doc.h, 0);
    invalidate_all();
    hist_push(INST_ALL);
}

// A layer or folder clips to the one below it in the same folder; one that clips can always be released.
JNIFN(jboolean, nLayerClippable)(JNIEnv*, jclass, jint i) {
    if (!valid_layer(i)) return false;
    int lo = block_lo(i);
    return L()[i].clipping || (lo > 0 && L()[lo - 1].indent == L()[i].indent);
}

// Property edits are steps of the history like every other edit (code 50: the panel and the
// picture are redone on undo).
template <class T> static void set_prop(int i, T Layer::*m, T v, bool picture) {
    if (!valid_layer(i) || L()[i].*m == v) return;
    L()[i].*m = v;
    if (picture) invalidate_all();
    else g.changed = true;
    hist_push(INST_ALL);
}

JNIFN(void, nSetLayerVisible)(JNIEnv*, jclass, jint i, jboolean b) { set_prop(i, &Layer::visible, (bool)b, true); }
JNIFN(void, nSetLayerAlpha)(JNIEnv*, jclass, jint i, jint alpha) {
    set_prop(i, &Layer::alpha, std::min(255, std::max(0, (int)alpha)), true);
}
JNIFN(void, nSetLayerBlend)(JNIEnv*, jclass, jint i, jint mode) {
    set_prop(i, &Layer::blend, mode >= 0 && mode <= 11 ? (int)mode : 1, true);
}
JNIFN(void, nSetLayerClipping)(JNIEnv*, jclass, jint i, jboolean b) { set_prop(i, &Layer::clipping, (bool)b, true); }
JNIFN(void, nSetLayerLockAlpha)(JNIEnv*, jclass, jint i, jboolean b) { set_prop(i, &Layer::lockAlpha, (bool)b, false); }
JNIFN(void, nSetLayerColor)(JNIEnv*, jclass, jint i, jint color) {
    set_prop(i, &Layer::color, 0xFF000000u | (uint32_t)color, true);
}
JNIFN(void, nSetLayerName)(JNIEnv* env, jclass, jint i, jstring name) { set_prop(i, &Layer::name, jstr(env, name), false); }

// Opening or closing a folder only changes which rows the panel lists: no step of the history.
JNIFN(void, nSetFolderOpen)(JNIEnv*, jclass, jint i, jboolean b) {
    if (valid_layer(i)) L()[i].folderOpen = b;
}
