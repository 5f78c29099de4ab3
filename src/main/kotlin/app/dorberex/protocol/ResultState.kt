package app.dorberex.protocol

// Estado que muestra la ficha de resultado, derivado de los hechos crudos de la
// sesión (ver [ResultSheet.stateOf]).
enum class ResultState { Working, Permission, Question, Done, Stopped, Outside }
