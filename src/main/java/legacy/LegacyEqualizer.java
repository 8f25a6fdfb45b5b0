package legacy;

/**
 * The equalizer as the preferences held it before format version 2 (written for the build: App's
 * migration parses the old "equalizer" value into it, but the first commit holds no file of it).
 * The migration only checks that the old value parses and then writes the default equalizer, so
 * no member of the old format is read.
 */
public final class LegacyEqualizer {
}
