/*
 * Delivery thread for a listener: posted to main, or posted to background.
 */
package event.bus;

public enum ThreadMode
{
    UI_THREAD, BACKGROUND,
}
