/*
 * Starts the app by initializing the shared SlotViewModel with this activity, then showing
 * PachislotApp inside MyApplicationTheme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.SlotViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so it survives
     * configuration changes such as rotation.
     */
    private val viewModel: SlotViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            viewModel.initialize(this)
        } catch (_: Exception) {
            // Initialization errors are ignored so the UI still starts
        }
        setContent {
            MyApplicationTheme {
                PachislotApp(viewModel = viewModel)
            }
        }
    }
}
