package host;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import cn.norrovia.core.NorroViaManager;

import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game (the host's own activity, which is not part of this project): it hands its
 * lifecycle to NorroViaManager, sends game commands and keeps what NorroViaManager.JsonRpcCall
 * hands back to the game.
 */
public class GameActivity extends Activity implements NorroViaManager.JsonRpcListener {

    // what the SDK handed to the game, in order: {name, data}
    public final List<Object[]> received = new ArrayList<>();

    public boolean sendCommand(String name, JsonValue data) {
        return NorroViaManager.onGameCommand(name, data);
    }

    @Override
    public void onJsonRpcCall(String name, JsonValue data) {
        received.add(new Object[]{name, data});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorroViaManager.setJsonRpcListener(this);
        NorroViaManager.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NorroViaManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorroViaManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorroViaManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NorroViaManager.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NorroViaManager.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NorroViaManager.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NorroViaManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NorroViaManager.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back goes only to NorroViaManager: with no call to super.onBackPressed(), Android's
        // default of finishing the activity on back does not run here.
        NorroViaManager.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorroViaManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NorroViaManager.onAttachedToWindow();
    }
}
