package util;

/** The type SharedInstance hands out: it declares no members. */
public interface Provider {
}
