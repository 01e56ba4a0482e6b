/**
 * Final Party subclass that adds no members of its own.
 */
public final class PartyDemo extends Party {

}
