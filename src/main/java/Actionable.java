/**
 * Marker interface extending {@link Screen} with no additional methods.
 */
public interface Actionable extends Screen {
}
