/*
 * Throws an IllegalArgumentException with no message, whatever the argument.
 */
package app.belvito.camera.service

public object IllegalArgumentThrower {
  public fun throwIllegalArgument(argument: Any) {
    throw IllegalArgumentException()
  }
}
