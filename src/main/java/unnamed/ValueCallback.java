/*
 * Single-method callback that receives an int together with an object value.
 */
package unnamed;

public interface ValueCallback {
    void accept(int i, Object obj);
}
