package top.fenvevik.mytv.legacy.activities;

import android.app.Activity;
import android.os.Bundle;

import top.fenvevik.mytv.legacy.R;

import unnamed.AppConfig;

/** The main screen: the live channel player and its overlays. */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this);
        setContentView(R.layout.activity_main);
    }
}
