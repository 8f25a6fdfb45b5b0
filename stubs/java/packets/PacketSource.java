package packets;

/**
 * Stand-in for the GAIA client library's sent packet as a reply names it: what a feature handler
 * (feature.FeatureHandler) is given beside a reply, null for a notification that answers nothing.
 */
public interface PacketSource {
}
