package errors;

/** Thrown when a permission state maps to no known status. */
public final class IllegalPermissionStateException extends RuntimeException {}
