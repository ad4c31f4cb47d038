package chat.model

import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.net.Uri

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        RuntimeEnvironment.getApplication().contentResolver.query(Uri.parse("content://chat.library.provider/x"), null, null, null, null)
        assertNotNull(LiveChatUtil.application)
        assertNotNull(RuntimeEnvironment.getApplication().getString(chat.library.R.string.typing_text))
    }
}
