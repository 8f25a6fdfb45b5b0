package transport;

/**
 * Stand-in for the GAIA client library's transport link: the link that a GaiaPlugin or Worker is
 * given to send through. The plugins use it only as a TransportBinding.
 */
public interface TransportLink {
}
