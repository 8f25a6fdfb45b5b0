/*
 * Declares a final class with no fields, methods or constructors, so it cannot be subclassed.
 */
package app.device.control;

final public class LorvevelSwitchMaps
{

}
