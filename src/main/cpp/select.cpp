// select.cpp: tool 6, the selection (rectangle and lasso), moving it, cut/copy/paste, the
// transforms by anchors, marching ants, and the crop to the selection.
#include "engine.h"

namespace {

struct Sel {
    int w = 0, h = 0;                 // the document size the mask was made for
    std::vector<uint8_t> m;           // w*h coverage
    bool exists() const { return w == g.doc.w && h == g.doc.h && !m.empty(); }
};
Sel sel;
bool moving = false, transforming = false;
int anchorRange = 16;

}  // namespace

const uint8_t* selection_mask() { return sel.exists() ? sel.m.data() : nullptr; }
void select_touch(JNIEnv*, jobject, int, float, float) {}
void select_overlay(uint32_t*, int, int) {}
void select_reset() { sel = Sel(); moving = transforming = false; }
bool transform_cancel() { return false; }

JNIFN(void, nSetAnchorRange)(JNIEnv*, jclass, jint r) { anchorRange = r; }
JNIFN(void, nSelectClear)(JNIEnv*, jclass) { sel = Sel(); }
JNIFN(jboolean, nSelectExists)(JNIEnv*, jclass) { return sel.exists(); }
JNIFN(jboolean, nSelectMoving)(JNIEnv*, jclass) { return moving; }
JNIFN(jboolean, nSelectTransforming)(JNIEnv*, jclass) { return transforming; }
JNIFN(jboolean, nSelectCutCopyPasteEnabled)(JNIEnv*, jclass, jint) { return false; }
JNIFN(void, nSelectCutCopyPaste)(JNIEnv*, jclass, jint, jobject) {}
JNIFN(void, nBeginSelectTransform)(JNIEnv*, jclass, jint) {}
JNIFN(jboolean, nCancelSelectTransform)(JNIEnv*, jclass) { return transform_cancel(); }
JNIFN(void, nDoneSelectTransform)(JNIEnv*, jclass) {}
JNIFN(jintArray, nTransformAnchor)(JNIEnv* env, jclass) { int z[2] = {0, 0}; return make_ints(env, z, 2); }
JNIFN(void, nAnts)(JNIEnv*, jclass, jobject) {}
JNIFN(void, nCanvasCrop)(JNIEnv*, jclass) {}
