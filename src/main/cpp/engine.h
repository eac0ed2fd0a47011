// NativeLib: the painting engine behind MainActivity's native methods.
// engine.h holds the state every part shares: the document, its history, the view and the tools' settings.
// core.cpp: document, compositing, view, history, layer queries, touch dispatch, pictures.
// paint.cpp: tools 0-5 (brushes, move, fill, bucket, gradient), eyedropper, brush preview, snap rulers.
// layers.cpp: layer operations. select.cpp: tool 6, selection and transform, crop.
// files.cpp: MDP and PSD. canvas.cpp: canvas resize, resolution, rotation and the filters.
#pragma once
#include <jni.h>
#include <cstdint>
#include <memory>
#include <string>
#include <vector>

#define JNIFN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_org_talvavan_layerpainthd_MainActivity_##name

// Undo codes that Java branches on.
enum { INST_NONE = 0, INST_RECT = 3, INST_ADD = 11, INST_DELETE = 12, INST_INSERT = 13, INST_INSERTS = 14,
       INST_MERGE = 21, INST_MOVE = 22, INST_ALL = 50 };
// Touch phases handed to the tools.
enum { TOUCH_BEGIN = 0, TOUCH_MOVE = 1, TOUCH_END = 2, TOUCH_CANCEL = 3 };
enum { TOOL_BRUSH = 0, TOOL_MOVE = 2, TOOL_FILL = 3, TOOL_BUCKET = 4, TOOL_GRAD = 5, TOOL_SELECT = 6 };

struct Rect {
    int l = 0, t = 0, r = 0, b = 0;  // right and bottom exclusive
    bool empty() const { return r <= l || b <= t; }
    void add(const Rect& o);           // union
    Rect clip(int w, int h) const;     // intersection with 0,0,w,h
};

typedef std::vector<uint32_t> Pixels;  // ARGB ints, as Bitmap.getPixels gives them, not premultiplied

// One layer. bpp 32: colour pixels. bpp 8 and 1: only the alpha byte counts, as coverage, shown in the
// layer colour (1-bit shows coverage >= 128 as full). bpp 0: a folder, px is null.
// Folders: the list is bottom to top; a folder stands above its children, which follow it downwards
// with a larger indent (a folder at indent d owns the run of layers just below it with indent > d).
struct Layer {
    int bpp = 32;
    std::string name;                 // modified UTF-8 as JNI gives it
    uint32_t color = 0xFF000000;      // 8 and 1 bit layers
    int indent = 0;
    int alpha = 255;                  // 0..255
    int blend = 1;                    // 0 pass-through (folders), 1 normal .. 11 burn
    bool visible = true, clipping = false, lockAlpha = false, folderOpen = true;
    std::shared_ptr<Pixels> px;       // w*h, shared with history snapshots: write only through mut()

    const uint32_t* get() const { return px ? px->data() : nullptr; }
    uint32_t* mut();                  // copy-on-write: clones the buffer when a snapshot shares it
};

struct Doc {
    int w = 1200, h = 1200;
    std::vector<Layer> layers;        // index 0 = bottom
    int active = 0;
};

struct Engine {
    Doc doc;

    // view (client px = pixels of the Bitmap v)
    int cw = 1, ch = 1;               // client size from nResize
    float zoom = 1, rot = 0;          // client px per image px; radians
    bool mirror = false;
    float icx = 600, icy = 600;       // image point at the client centre
    bool checker = false, grid = false, viewAA = true, multi = false, interp = true;
    int naviW = 1, naviH = 1;
    int curveBar = 0;

    // tools and colours
    int tool = TOOL_BRUSH, selectMode = 0, snapMode = 0;
    uint32_t fg = 0xFF000000, bg = 0xFFFFFFFF;
    float gamma = 1;
    bool brushAA = true, bucketAA = true;   // floating bar settings Java never re-sends (paint.cpp)
    int bucketExtend = 0, gradMode = 0, gradFill = 0;

    // files
    bool changed = false;
    std::string tmpFolder;

    // dirty rectangle of the last touch, client px
    Rect dirty;
};
extern Engine g;

// ---- core.cpp: helpers for every part ----
Layer new_layer(int bpp, int w, int h, const std::string& name);   // transparent, folders get no pixels
bool valid_layer(int i);
// Compositing. merged() is the composite of the document, kept up to date from invalidate().
void invalidate(const Rect& imageRect);  // pixels there changed: composite and thumbnails redo it; sets changed
void invalidate_all();                   // whole document, also after the layer list or the size changed
const uint32_t* merged();                // w*h ARGB, transparent where nothing is
void composite_layers(const std::vector<Layer>& layers, int w, int h, const Rect& r, uint32_t* out);
uint32_t layer_pixel(const Layer& L, const uint32_t* p, int i);  // ARGB of a pixel as shown (8/1 bit tinted)

// History: snapshots of the document (pixels are shared copy-on-write).
void hist_push(int code);       // after an edit: record the current document as a new step with its code
void hist_revert();             // drop uncommitted changes: back to the last recorded document
void hist_clear();              // the current document becomes the only step (new, open)

// View transform.
void client_to_image(float cx, float cy, float& ix, float& iy);
void image_to_client(float ix, float iy, float& cx, float& cy);
void zoom_fit();
// Rendering into the view bitmap (null: nothing is drawn). render() draws the whole view;
// render_image_rect() redraws only the client area over an image rectangle and adds it to g.dirty.
void render(JNIEnv* env, jobject v);
void render_image_rect(JNIEnv* env, jobject v, const Rect& imageRect);

// Bitmaps, through the Bitmap's own Java methods. Keep no reference past the call.
bool bmp_size(JNIEnv* env, jobject bmp, int& w, int& h);
bool bmp_read(JNIEnv* env, jobject bmp, Pixels& px, int& w, int& h);
void bmp_write(JNIEnv* env, jobject bmp, const uint32_t* px, int w, int h);  // w, h: the bitmap's size
jintArray make_ints(JNIEnv* env, const int* v, int n);
jfloatArray make_floats(JNIEnv* env, const float* v, int n);
std::string jstr(JNIEnv* env, jstring s);
// HSV with h in 0..6 (sixths of a turn), all else 0..1.
void rgb_hsv(float r, float g, float b, float& h, float& s, float& v);
void hsv_rgb(float h, float s, float v, float& r, float& g, float& b);

// Hooks the parts define.
void paint_touch(JNIEnv* env, jobject v, int phase, float cx, float cy, float pressure); // tools 0-5
void select_touch(JNIEnv* env, jobject v, int phase, float cx, float cy);                // tool 6
void paint_overlay(uint32_t* view, int cw, int ch);   // snap guides, drawn by render() while the brush tool is on
void select_overlay(uint32_t* view, int cw, int ch);  // selection outline and transform anchors
void select_reset();                                  // the document was replaced or changed size
bool filter_active();                                 // a filter preview is on (canvas.cpp)
void filter_end();                                    // drop a filter preview (before undo, open, ...)
bool transform_cancel();                              // cancel a selection transform; true when one was on
const uint8_t* selection_mask();                      // w*h coverage of the selection, null when none (select.cpp)
