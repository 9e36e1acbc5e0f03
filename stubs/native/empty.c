/* Stand-in: an empty library under the name of one of the native recognizer's libraries
 * (MyScriptEngine, MyScriptText, MazecRecognizer), which MazecRACLibJNI loads before mazecRACLib. */
