package pe.ixdetec.city

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.window.Dialog
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProbeTest {
    @get:Rule val rule = createComposeRule()

    private fun probe(content: @androidx.compose.runtime.Composable () -> Unit) {
        IdlingPolicies.setMasterPolicyTimeout(8, TimeUnit.SECONDS)
        var show by mutableStateOf(false)
        rule.setContent { MaterialTheme { Text("base"); if (show) content() } }
        rule.onNodeWithText("base").assertExists()
        rule.runOnUiThread { show = true }
        val t = System.currentTimeMillis()
        try { rule.onNodeWithText("OK").assertExists(); println("PROBE ok ${System.currentTimeMillis() - t}") }
        catch (e: Throwable) { println("PROBE fail " + e.javaClass.simpleName); throw e }
    }

    @Test fun alertWithTextField() = probe {
        AlertDialog(onDismissRequest = {}, confirmButton = { Text("OK") }, text = { TextField("", {}, label = { Text("L") }) })
    }
    @Test fun alertWithoutTextField() = probe {
        AlertDialog(onDismissRequest = {}, confirmButton = { Text("OK") }, text = { Text("x") })
    }
    @Test fun dialogWithBasicTextField() = probe {
        Dialog(onDismissRequest = {}) { Text("OK"); BasicTextField("", {}) }
    }
}
