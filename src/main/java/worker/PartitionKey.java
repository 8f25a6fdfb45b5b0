package worker;

import java.util.Objects;

/**
 * Key of one compared flash range: its address as hex and the role ("0" agent, "1" partner).
 */
public final class PartitionKey {
    public String address;
    public String role;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PartitionKey)) {
            return false;
        }
        PartitionKey other = (PartitionKey) o;
        return Objects.equals(address, other.address) && Objects.equals(role, other.role);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, role);
    }
}
