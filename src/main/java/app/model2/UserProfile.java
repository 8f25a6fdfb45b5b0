/*
 * Mutable holder for a user's name and email strings, with no validation or formatting.
 */
package app.model2;

public final class UserProfile {
    private String email;
    private String name;

    public String getEmail() {
        return this.email;
    }

    public String getName() {
        return this.name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }
}
