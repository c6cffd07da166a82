// Stand-in for the Tauri runtime's JSArray: a JSON array.
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
