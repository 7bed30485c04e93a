package lyn.com.sdklib;

import java.util.concurrent.ExecutorService;

/**
 * Extra channel call that the game reaches with its own message; the result goes back to the game.
 */
public interface ExtInterface {
    String execute(String message, ExecutorService pool);
}
