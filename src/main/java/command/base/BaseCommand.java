package command.base;

/**
 * One command task of the 155x and 1562 update engines (written from its callers; the engines'
 * command classes extend it).
 */
public abstract class BaseCommand {

    /**
     * Set while a single-device action waits to be told to the listeners; the listener manager
     * clears it once every listener has heard the action.
     */
    public static boolean singleActionPending;
}
