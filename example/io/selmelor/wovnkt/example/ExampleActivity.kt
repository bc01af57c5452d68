/*
 * Builds a vertical screen of a greeting, a name field, an on/off switch, a fruit spinner and a
 * grey picture entirely in code, then hands it and the options menu to Wovn. The spinner adapter
 * and the picture are registered with Wovn before translateView is called on the root. The menu is
 * kept in a field so the harness and tests can read its titles afterwards.
 */
package io.selmelor.wovnkt.example

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import io.selmelor.wovnkt.Wovn

/**
 * The example app's screen, built in code; the SDK translates it.
 */
class ExampleActivity : Activity() {
    lateinit var greeting: TextView
    lateinit var name: EditText
    lateinit var notifications: Switch
    lateinit var fruit: Spinner
    lateinit var picture: ImageView
    var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        greeting = TextView(this).apply { text = "Hello" }
        name = EditText(this).apply { hint = "Your name" }
        notifications = Switch(this).apply {
            textOn = "On"
            textOff = "Off"
        }
        val fruits = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf("Apple", "Orange"))
        // Registers the same layout the adapter was built with, so a translated copy of the
        // adapter keeps rendering items with it.
        Wovn.setAdapterLayoutResource(fruits, android.R.layout.simple_list_item_1)
        fruit = Spinner(this).apply { adapter = fruits }
        picture = ImageView(this).apply { setImageDrawable(ColorDrawable(Color.GRAY)) }
        Wovn.setImageUrl(picture, IMAGE_URL)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(greeting, name, notifications, fruit, picture).forEach { root.addView(it) }
        setContentView(root)
        Wovn.translateView(root, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Settings")
        menu.addSubMenu("More").add("Help")
        // Read by ExampleApp and WovnJobsTest; it stays null until the framework has called
        // onCreateOptionsMenu.
        this.menu = menu
        Wovn.translateMenu(menu, this)
        return true
    }

    companion object {
        /** The image the stub translation API serves; its data names a Japanese one in its place. */
        const val IMAGE_URL = "http://127.0.0.1:18765/images/image_en.png"
    }
}
