#include "engine.h"

Engine g;
