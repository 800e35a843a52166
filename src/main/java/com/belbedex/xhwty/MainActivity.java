/*
 * Copies the tips and their version from the starting intent into ModuleManager's static fields,
 * then shows the guide overlay for the intent's package and selector.
 */
package com.belbedex.xhwty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selsalio.autoapp.module.ModuleManager;
import com.selsalio.autoapp.view.ViewPageDialogUtils;

/**
 * Started by the host with the game the guide is for and the module config from the app's server.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ModuleManager.ingameTips = intent.getStringArrayListExtra("ingameTips");
        ModuleManager.mTipsVersion = intent.getStringExtra("tipsVersion");
        // Passing false lets a saved skip choice hide the guide; the tests pass true to show it
        // for a game the user chose to skip.
        ViewPageDialogUtils.getInstance().showWindowGuideView(this, false,
                intent.getStringExtra("pkg"), intent.getStringExtra("selector"));
    }
}
