// Example app, kept out of the library's jar: sets the SDK up, puts a mark, connects, and opens a
// window with two screens; a click on the first moves to the second.
package io.ellarix.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.singleWindowApplication
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.compose.EllarixScreenHost

@Suppress("DEPRECATION")
fun main() {
    val sdk = EllarixCoreSDK.setup(apiToken = "example-token", version = "1.0") as EllarixCoreSDK
    EllarixCoreSDK.mark("example-start")
    sdk.connect()
    singleWindowApplication(title = "Ellarix example") {
        var onSecond by remember { mutableStateOf(false) }
        if (!onSecond) {
            EllarixScreenHost("First", "screen", rememberCount = 1, effectCount = 0) {
                BasicText("First screen: click to open the second", Modifier.fillMaxSize().clickable { onSecond = true })
            }
        } else {
            EllarixScreenHost("Second", "screen", rememberCount = 0, effectCount = 0) {
                BasicText("Second screen")
            }
        }
    }
}
