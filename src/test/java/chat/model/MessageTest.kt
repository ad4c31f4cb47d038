/*
 * Tests the Message model in several areas: Gson parsing of a full server payload, the derived
 * canHandOff, isBotMessageWithType and formattedTime values, mapping of wire strings to enums,
 * input validation by format, the copy-style builders, and equality of RespondedMessage.Value.
 * message builds through createMessage and then copy and withBot, so each test varies only the
 * meta and bot flag. meta parses a standalone Meta fragment.
 */
package chat.model

import chat.model.Message.Companion.withAttachment
import chat.model.Message.Companion.withBot
import chat.model.Message.Companion.withMeta
import chat.model.Message.Companion.withStatus
import chat.model.Message.Meta.Companion.withFormMessage
import chat.model.Message.MessageStatus
import chat.model.Message.MessageType
import chat.model.Message.RespondedMessage.Value.Companion.toValueStrings
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.Formats

@RunWith(RobolectricTestRunner::class)
class MessageTest {

    /**
     * The payload fills every nested type at least once, so a single parse covers each field
     * mapping.
     */
    private val json = """{"acknowledgement_key":"ack","conversation_id":"conv","chat_id":"c1","message_type":"file",
        "status":"sent","message_id":"42","message_uid":"u42","message":"hi","client_time":1700000000000,"is_bot":true,
        "read_status":true,"mode":"trigger","sender":"op1",
        "attachment":{"name":"a.pdf","size":2048,"url":"files/1","dimensions":{"height":2.0,"width":3.0},
            "operation_user":{"name":"Ann","lsuid":"7","image_fkey":"k"}},
        "meta":{"form_msg":true,"suggestions":[],"display_card":{"image":"http://img","phrases":[{"text":"Yes"}],
            "validate":{"format":"email","error":"bad"}},"input_card":{"type":"drop-down","max_selection":2},
            "meta_type":"content_moderation_block"},
        "extras":{"local_file_path":"/tmp/a.pdf","local_file_size":2048,"upload_file_type":"file"},
        "responded_message":{"type":"text","value":"earlier","id":"41"},
        "info_message":{"message":"joined","transfer_to":{"name":"Bob","id":"8"}}}"""

    private fun message(meta: Message.Meta? = null, isBot: Boolean = false) = Message.createMessage(
        "ack", "conv", "c1", MessageType.Text, MessageStatus.Sending, 7L, "u7", "hello", 1L, 2L, "me", "Me"
    ).copy(meta = meta).withBot(isBot)

    private fun meta(metaJson: String): Message.Meta = Gson().fromJson(metaJson, Message.Meta::class.java)

    @Test
    fun readsMessageFromJson() {
        val message = Gson().fromJson(json, Message::class.java)
        assertEquals(MessageType.File, message.messageType)
        assertEquals(MessageStatus.Sent, message.status)
        assertEquals(Message.MessageMode.Trigger, message.mode)
        assertEquals("a.pdf", message.attachment?.fileName)
        assertEquals(2048L, message.attachment?.size)
        assertEquals(3.0, message.attachment?.dimensions?.width)
        assertEquals(Message.User("Ann", "7", "k"), message.attachment?.operationUser)
        assertEquals("Yes", message.meta?.displayCard?.phrases?.single()?.text)
        assertEquals(MessageType.WidgetInputDropdown, message.meta?.inputCard?.type)
        assertEquals(2, message.meta?.inputCard?.maximumSelection)
        assertEquals(Message.Meta.ContentModerationType.ContentModerationBlock, message.meta?.metaType)
        // Extras fields absent from the JSON come out as null and -1.
        assertEquals(Message.Extras("/tmp/a.pdf", null, 2048L, -1L, null, UploadFileType.File), message.extras)
        assertEquals(Message.RespondedMessage(MessageType.Text, "earlier", "41"), message.respondedMessage)
        assertEquals("Bob", message.infoMessage?.transferTo?.name)
        // The full payload yields true. The next test shows that form_msg alone, or suggestions
        // with form_msg false, yields false.
        assertTrue(message.canHandOff)
        assertTrue(message.isBotMessageWithType)
        assertEquals(Formats.formatTime(1700000000000), message.formattedTime)
        // Once cachedText is set, formattedTime returns it instead of formatting clientTime.
        message.cachedText = "now"
        assertEquals("now", message.formattedTime)
    }

    @Test
    fun derivedValuesFollowMetaAndBot() {
        assertFalse(message().canHandOff)
        assertFalse(message(meta("""{"form_msg":true}""")).canHandOff)
        assertFalse(message(meta("""{"form_msg":false,"suggestions":[]}""")).canHandOff)
        // isBotMessageWithType is false for a non-bot message with an input card, for a bot
        // message with an empty input card, and for a bot message without meta.
        assertFalse(message(meta("""{"input_card":{"type":"tel"}}""")).isBotMessageWithType)
        assertFalse(message(meta("""{"input_card":{}}"""), isBot = true).isBotMessageWithType)
        assertFalse(message(isBot = true).isBotMessageWithType)
        // A clientTime of -1 gives no formatted time.
        assertEquals("", message().copy(clientTime = -1L).formattedTime)
    }

    @Test
    fun mapsWireStrings() {
        assertEquals(MessageType.WidgetInputName, MessageType.fromValue("visitor_name"))
        // Strings that are not recognised fall back to Text.
        assertEquals(MessageType.Text, MessageType.fromValue("unknown"))
        // fromValue agrees with Gson's reading of every annotated constant
        MessageType.values().forEach { type ->
            assertEquals(type, MessageType.fromValue(type.stringValue))
            // Every constant must round-trip through both fromValue and Gson, so the two mappings
            // stay in step.
            assertEquals(type, Gson().fromJson("\"${type.stringValue}\"", MessageType::class.java))
        }
        assertEquals(MessageStatus.Uploading, MessageStatus.fromValue("uploading"))
        // Matching is case-sensitive: "Sent" does not match and falls back to Failure.
        assertEquals(MessageStatus.Failure, MessageStatus.fromValue("Sent"))
        assertTrue(Message.MessageType.isDefault(MessageType.Location))
        assertFalse(Message.MessageType.isDefault(MessageType.WidgetLocation))
    }

    @Test
    fun validatesInputByFormat() {
        fun valid(format: String, input: String) = Message.Meta.DisplayCard.InputValidation(format, "error").isValid(input)
        // number trims surrounding spaces, and empty input passes.
        assertTrue(valid("number", " 123 "))
        assertTrue(valid("number", ""))
        assertFalse(valid("number", "12a"))
        // phoneno allows plus signs, spaces, brackets and dashes; eight digits pass and five do
        // not.
        assertTrue(valid("phoneno", "+1 (555) 123-4567"))
        assertTrue(valid("phoneno", "12345678"))
        assertFalse(valid("phoneno", "12345"))
        assertTrue(valid("name", ""))
        assertTrue(valid("email", " a@b.co "))
        assertFalse(valid("email", "a@"))
        assertTrue(valid("website", "https://example.org/x"))
        assertFalse(valid("website", "not a site"))
        // digits{a-b} bounds the digit count inclusively, so five digits fail against 2 to 4.
        // Letters fail, and a trailing space is not trimmed here.
        assertTrue(valid("digits{2-4}", "1234"))
        assertFalse(valid("digits{2-4}", "12345"))
        assertFalse(valid("digits{4}", "12a"))
        assertFalse(valid("digits{3}", "12 "))
        // length{min-max} allows spaces around the dash, and a reversed range such as 5-3 rejects
        // the input.
        assertTrue(valid("length{3 - 5}", "abc"))
        assertFalse(valid("length{3-5}", "ab"))
        assertTrue(valid("length{2}", "ab"))
        assertFalse(valid("length{5-3}", "abcd"))
        // A format that is not recognised accepts any input.
        assertTrue(valid("anything else", "whatever"))
    }

    @Test
    fun buildsMessagesInCode() {
        val meta = meta("""{"display_card":{"title":"t"}}""")
        assertEquals(meta, message().withMeta(meta).meta)
        val message = Message.createMessageWithMeta("ack", null, "c1", MessageType.Text, MessageStatus.Sending, 9L, "u9", "hi", 1L, 2L, "me", "Me", meta)
        assertEquals("9", message.id)
        assertEquals("Me", message.senderName)
        // Messages built in code start with a previousMessageTime of -2.
        assertEquals(-2L, message.previousMessageTime)
        val sent = message.withStatus(MessageStatus.Sent).withAttachment(Message.Attachment(fileName = "f"))
        assertEquals(MessageStatus.Sent, sent.status)
        assertEquals("f", sent.attachment?.fileName)
        // withStatus returns a changed copy and leaves the original at Sending.
        assertEquals(MessageStatus.Sending, message.status)
        assertEquals(true, meta.withFormMessage(true).isFormMessage)
        // withFormMessage also returns a copy, so the original meta's flag stays null.
        assertNull(meta.isFormMessage)
        val responded = Message.createMessageWithResponse("ack", null, "c1", MessageType.Text, MessageStatus.Sent, 10L, "u", null, 1L, 2L, null, null, Message.RespondedMessage(id = "9"))
        assertEquals("9", responded.respondedMessage?.id)
    }

    @Test
    fun respondedValuesCompareByValueAndLabel() {
        val value = Message.RespondedMessage.Value("1", "a")
        assertEquals(value, Message.RespondedMessage.Value("1", "a"))
        assertNotEquals(value, Message.RespondedMessage.Value("1", "b"))
        val blank = Message.RespondedMessage.Value(null, "a")
        // A Value whose first field is null is not equal even to itself.
        assertNotEquals(blank, blank)
        // toValueStrings collects each Value's second field and drops the nulls, giving "a" and
        // "c".
        assertEquals(listOf("a", "c"), listOf(value, Message.RespondedMessage.Value("2", null), Message.RespondedMessage.Value("3", "c")).toValueStrings())
    }
}
