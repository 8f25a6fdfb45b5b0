/*
 * Plain mutable holder pairing an access key string with a long expiry value; nothing here checks
 * or compares the expiry.
 */
package app.model2;

/**
 * Access key and its expiry time.
 */
public final class AccessToken {
    private long expire;
    private String key;

    public long getExpire() {
        return this.expire;
    }

    public String getKey() {
        return this.key;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
