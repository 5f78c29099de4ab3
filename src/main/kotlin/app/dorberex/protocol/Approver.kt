package app.dorberex.protocol

/** Quien puede aprobar en una organización; el resumen solo lo lista. */
class Approver
