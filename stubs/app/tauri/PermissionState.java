// Stand-in for the Tauri runtime's PermissionState: whether all of an alias's permissions are granted.
package app.tauri;

public enum PermissionState {
    GRANTED,
    DENIED
}
