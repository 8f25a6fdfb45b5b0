package mmi;

/**
 * The name the SDK's MMI and ANC managers go by for their callers.
 */
public interface LorvevelMmiManager {
}
