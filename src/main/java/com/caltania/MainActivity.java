/*
 * Plain stand-in for the engine's legacy manager activity (containers, shortcuts, settings and
 * input controls editors). It shows which menu item it was opened for; WinNsInputProfilesActivity
 * extends it for the input controls editor.
 */
package com.caltania;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aijiku.winns.R;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String section;
        int menuItemId = getIntent().getIntExtra("selected_menu_item_id", 0);
        if (getIntent().getBooleanExtra("edit_input_controls", false)) section = "输入控制方案";
        else if (menuItemId == R.id.menu_item_containers) section = "容器";
        else if (menuItemId == R.id.menu_item_shortcuts) section = "快捷方式";
        else if (menuItemId == R.id.menu_item_settings) section = "设置";
        else section = "容器";
        TextView placeholder = new TextView(this);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("Caltania 高级管理（占位）\n" + section);
        setContentView(placeholder);
    }
}
