package ir.sybevex.mukabbir.signals

/** One normalized pose landmark. [visibility] is the model's per-joint visibility score. */
class Lm(val x: Float, val y: Float, val visibility: Float)
