// Stand-in for Tauri's Android plugin annotations, which no registry here serves.
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin(val permissions: Array<Permission> = [])

annotation class Permission(val strings: Array<String> = [], val alias: String = "")

@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback

@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
