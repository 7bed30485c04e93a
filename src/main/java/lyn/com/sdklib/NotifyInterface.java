package lyn.com.sdklib;

/**
 * Receives the game's commands from U3D; the result is the reply's data.
 */
public interface NotifyInterface {
    Object U3dToSdk(int cmd, String data);
}
