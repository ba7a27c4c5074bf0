/*
 * Callback with one method that delivers a single string result.
 */
package app.callbacks;

public interface StringCallback {
    void onResult(String key);
}
