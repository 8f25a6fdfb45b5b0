/*
 * Final class with no fields of its own that declares final equals and hashCode overrides.
 */
package app.codec2;

public final class IdentityStub {
  @Override
  public final boolean equals(Object paramObject) {
    throw null;
  }
  
  @Override
  public final int hashCode() {
    throw null;
  }
}
