package lyn.com.sdklib.unity;

/**
 * The game's entry for work that needs the app's permissions: exec runs the runnable once they
 * are granted.
 */
public interface UnityHandler {
    void exec(Runnable runnable);
}
