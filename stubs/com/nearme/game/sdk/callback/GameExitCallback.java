// Stand-in for the OPPO game-center SDK.
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
