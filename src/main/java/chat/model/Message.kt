/*
 * Models a chat message and its nested parts as Kotlin data classes that Gson reads and writes
 * through the @SerializedName keys, with enums that repeat the wire strings. Messages are
 * immutable values, so the companion's with* extensions and create* factories are the way to
 * produce changed or new instances, and each goes through the generated copy or the constructor.
 * The derived properties canHandOff, isBotMessageWithType and formattedTime read meta, isBot and
 * the time fields on every access. cachedText is declared in the class body rather than the
 * constructor, so equals, hashCode and copy ignore it, and every copied message starts with it
 * unset.
 */
package chat.model

import android.text.TextUtils
import android.util.Patterns
import validation.RangeRule
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import util.Formats
import java.util.regex.Pattern

/**
 * Model for messages between the bot or agents and customer
 * @param acknowledgementKey      acknowledgement key
 * @param conversationId          conversation id
 * @param chatId                  chat id
 * @param messageType             [MessageType] of the message
 * @param status                  [MessageStatus] sending state of the message
 * @param id                      id of the message
 * @param uniqueID                unique id of the message
 * @param message                 message sent by the agent or customer
 * @param serverTime              server time
 * @param clientTime              client time
 * @param sender                  sender
 * @param senderName              name of the sender
 * @param displayName             display name of the sender
 * @param sequenceId              sequence id
 * @param rChatId                 rChatID
 * @param attachment              [Attachment] object which holds info about the attached file
 * @param meta                    [Meta] object which holds list of widgets of info message
 * @param respondedMessage        [RespondedMessage] object which holds values of responded message if any
 * @param isBot                   *true* if message is a bot message. *false* if not
 * @param isRead                  Message read by agent
 * @param isTyping                Agent is typing
 * @param mode                    [MessageMode] for specific notification type [MessageMode.Trigger] is used.
 * @param infoMessage             [InfoMessage]
 */
data class Message (
    @SerializedName("acknowledgement_key") val acknowledgementKey: String?,
    @SerializedName("conversation_id") val conversationId: String?,
    @SerializedName("chat_id") val chatId: String,
    @SerializedName("message_type") val messageType: MessageType,
    @SerializedName("status") val status: MessageStatus = MessageStatus.Sending,
    @SerializedName("message_id") @get:JvmName("getMessageId") val id: String,
    @SerializedName("message_uid") val uniqueID: String = "",
    @SerializedName("message") val message: String? = null,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("server_time") val serverTime: Long = -1L,
    @SerializedName("client_time") val clientTime: Long = -1L,
    @SerializedName("sender") val sender: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("sequence_id") val sequenceId: Long? = null,
    @SerializedName("r_chat_id") val rChatId: String? = null,
    @SerializedName("attachment") val attachment: Attachment? = null,
    @SerializedName("meta") val meta: Meta? = null,
    @SerializedName("responded_message") val respondedMessage: RespondedMessage? = null,
    @SerializedName("is_bot") val isBot: Boolean = false,
    @SerializedName("read_status") @get:JvmName("getReadStatus") val isRead: Boolean? = null,
    @SerializedName("is_typing") val isTyping: Boolean? = null,
    @SerializedName("mode") val mode: MessageMode? = null,
    @SerializedName("info_message") val infoMessage: InfoMessage? = null,
    @SerializedName("extras") val extras: Extras? = null,
    @SerializedName("previous_message_time") val previousMessageTime: Long = -2,

    // helper
    val isFirstMessage: Boolean = false,
    val isLastMessage: Boolean = false
) {

    // cached formatted time, used instead of formatting the client time
    var cachedText: String? = null

    // Each constant carries its wire string twice: once in the annotation Gson reads and once in
    // stringValue, so code can send the string back without reflection. The constants fall into
    // plain content types, input widgets, display widgets and control entries, as the inline
    // comments group them.
    enum class MessageType(val stringValue: String) {

        @SerializedName("question")
        Question("question"),
        @SerializedName("text")
        Text("text"),
        @SerializedName("image")
        Image("image"),
        @SerializedName("audio")
        Audio("audio"),
        @SerializedName("video")
        Video("video"),
        @SerializedName("file")
        File("file"),
        /**
         * Inside this enum the bare name InfoMessage resolves to this constant and not to the
         * nested Message.InfoMessage class. That is why fromValue can return it unqualified.
         */
        @SerializedName("info")
        InfoMessage("info"),
        @SerializedName("feedback")
        Feedback("feedback"),
        /**
         * The wire string "applogs" does not resemble the constant name, so searches by name alone
         * will miss it.
         */
        @SerializedName("applogs")
        RequestLog("applogs"),
        @SerializedName("inline_form")
        InlineForm("inline_form"),
        @SerializedName("article")
        Article("article"),

        // input widget
        @SerializedName("select")
        WidgetSingleSelection("select"),
        @SerializedName("happiness-rating")
        WidgetHappinessRating("happiness-rating"),
        @SerializedName("like")
        WidgetLikeRating("like"),
        @SerializedName("multiple-select")
        WidgetMultiSelect("multiple-select"),
        @SerializedName("calendar")
        WidgetCalendar("calendar"),
        @SerializedName("star-rating")
        WidgetStarRating("star-rating"),
        @SerializedName("range-calendar")
        WidgetRangeCalendar("range-calendar"),
        @SerializedName("timeslots")
        WidgetTimeslots("timeslots"),
        @SerializedName("date-timeslots")
        WidgetDateTimeslots("date-timeslots"),
        /**
         * This constant and Location are distinct types: "widget_location" selects the input
         * widget, and "location" selects the plain content type listed in defaultTypes.
         */
        @SerializedName("widget_location")
        WidgetLocation("widget_location"),
        @SerializedName("slider")
        WidgetSlider("slider"),
        @SerializedName("range-slider")
        WidgetRangeSlider("range-slider"),
        /**
         * Gson accepts only "name" here, because the annotation has no alternate spelling.
         * "visitor_name" reaches this constant only through fromValue.
         */
        @SerializedName("name")
        WidgetInputName("name"),
        @SerializedName("email")
        WidgetInputEmail("email"),
        @SerializedName("tel")
        WidgetInputTelephone("tel"),
        @SerializedName("url")
        WidgetInputUrl("url"),
        @SerializedName("drop-down")
        WidgetInputDropdown("drop-down"),
        @SerializedName("password")
        WidgetInputPassword("password"),

        // display widget
        @SerializedName("images")
        WidgetImage("images"),
        @SerializedName("links")
        WidgetLinks("links"),
        @SerializedName("articles")
        WidgetArticles("articles"),
        @SerializedName("single-product")
        WidgetSingleProduct("single-product"),
        @SerializedName("multiple-product")
        WidgetMultipleProduct("multiple-product"),
        @SerializedName("suggestions")
        WidgetSuggestions("suggestions"),
        /**
         * "widget_video" is a display widget, separate from the plain Video type built from
         * "video".
         */
        @SerializedName("widget_video")
        WidgetVideo("widget_video"),
        @SerializedName("location")
        Location("location"),

        // other
        @SerializedName("skip")
        Skip("skip"),
        @SerializedName("reopen_question")
        ReopenQuestion("reopen_question"),
        @SerializedName("load_more")
        LoadMore("load_more");


        /**
         * The helpers here work on raw strings and type sets, independently of Gson decoding.
         */
        companion object {

            /**
             * Maps wire strings to types, as Gson does through the annotations. "visitor_name" is
             * accepted as a second spelling of WidgetInputName. Any unknown value comes back as Text.
             */
            fun fromValue(value: String): MessageType {
                // Matching is exact and case-sensitive. For example, "star-rating" gives
                // WidgetStarRating, but "Image" or "IMAGE" fall to the else branch and give Text.
                // So do the empty string and any value added on the server before it is listed
                // here.
                return when(value) {
                    "question" -> Question
                    "text" -> Text
                    "image" -> Image
                    "audio" -> Audio
                    "video" -> Video
                    "file" -> File
                    "info" -> InfoMessage
                    "feedback" -> Feedback
                    "applogs" -> RequestLog
                    "inline_form" -> InlineForm
                    "article" -> Article
                    "select" -> WidgetSingleSelection
                    "happiness-rating" -> WidgetHappinessRating
                    "like" -> WidgetLikeRating
                    "multiple-select" -> WidgetMultiSelect
                    "calendar" -> WidgetCalendar
                    "star-rating" -> WidgetStarRating
                    "range-calendar" -> WidgetRangeCalendar
                    "timeslots" -> WidgetTimeslots
                    "date-timeslots" -> WidgetDateTimeslots
                    "widget_location" -> WidgetLocation
                    "slider" -> WidgetSlider
                    "range-slider" -> WidgetRangeSlider
                    "name" -> WidgetInputName
                    "visitor_name" -> WidgetInputName
                    "email" -> WidgetInputEmail
                    "tel" -> WidgetInputTelephone
                    "url" -> WidgetInputUrl
                    "drop-down" -> WidgetInputDropdown
                    "password" -> WidgetInputPassword
                    "images" -> WidgetImage
                    "links" -> WidgetLinks
                    "articles" -> WidgetArticles
                    "single-product" -> WidgetSingleProduct
                    "multiple-product" -> WidgetMultipleProduct
                    "suggestions" -> WidgetSuggestions
                    "widget_video" -> WidgetVideo
                    "location" -> Location
                    "skip" -> Skip
                    "reopen_question" -> ReopenQuestion
                    "load_more" -> LoadMore
                    else -> Text
                }
            }

            /**
             * Holds the seven plain content types. It includes Location but none of the Widget*
             * types, so any widget type fails isDefault.
             */
            @JvmStatic
            val defaultTypes: List<MessageType> =
                listOf(Question, Text, Image, Audio, Video, File, Location)

            /**
             * Uses a linear contains over the seven-entry list, so the answer follows the list
             * exactly. For example, isDefault(WidgetLocation) is false and isDefault(Location) is
             * true.
             */
            @JvmStatic
            fun isDefault(type: MessageType): Boolean {
                return defaultTypes.contains(type)
            }
        }
    }

    // Tracks the client-side send lifecycle of a message. A newly constructed Message starts as
    // Sending unless a status is passed in.
    enum class MessageStatus {
        @SerializedName("sending")
        Sending,
        @SerializedName("uploading")
        Uploading,
        @SerializedName("sent")
        Sent,
        @SerializedName("failure")
        Failure;

        companion object {
            /**
             * Any string other than the three listed maps to Failure, including "failure" itself,
             * the empty string and different casing. For example, "Sent" gives Failure, not Sent.
             */
            fun fromValue(value: String): MessageStatus =
                when (value) {
                    "sending" -> Sending
                    "uploading" -> Uploading
                    "sent" -> Sent
                    else -> Failure // "failure" -> is also here by default
                }

        }
    }

    // Carries both file data (ids, name, size, url, dimensions, blur preview) and event data such
    // as operation users, transfer details and ratings. userList and transferDetails stay as raw
    // JsonArray, so readers must walk them by hand. size defaults to 0 when absent.
    data class Attachment(
        @SerializedName("mode") val mode: String? = null,
        @SerializedName("fileId") val fileId: String? = null,
        @SerializedName("id") val id: String? = null,
        @SerializedName("attachment_id")  val attachmentId: String? = null,
        @SerializedName("content") val content: String? = null,
        @SerializedName("blur_image") val blurImage: String? = null,
        @SerializedName("size") val size: Long = 0,
        @SerializedName("name") val fileName: String? = null,
        @SerializedName("url") val url: String? = null,
        @SerializedName("dimensions") val dimensions: Dimension? = null,

        @SerializedName("operation_user") val operationUser: User? = null,
        @SerializedName("user_list") val userList: JsonArray? = null,
        @SerializedName("transferdetails") val transferDetails: JsonArray? = null,
        @SerializedName("hideemailview") val hideEmailView: String? = null,
        @SerializedName("ratingmessage") val ratingMessage: String? = null,
        @SerializedName("rating") val rating: Int? = null,

        @SerializedName("msg_time") val messageTime: Long? = null,
        @SerializedName("time") val time: Long? = null,
        @SerializedName("userid") val userId: String? = null,
        @SerializedName("type") val type: String? = null,

        @SerializedName("rejected_users")
        val rejectedUsers: String? = null

    ) {

        /**
         * Both sides are nullable Doubles, so a reader computing an aspect ratio has to handle
         * either side missing.
         */
        data class Dimension(
            @SerializedName("height")
            val height: Double?,
            @SerializedName("width")
            val width: Double?
        )
    }

    // Every property is nullable and none has a default, so Kotlin callers constructing a Meta
    // must pass all of them explicitly. operationUser and userList are kept as raw JsonElement,
    // unlike the typed User used for creator and lastModifier. The hand_off flag here is a
    // separate value from Message.canHandOff, which does not read it.
    data class Meta(
        @SerializedName("display_card")
        val displayCard: DisplayCard?,
        @SerializedName("input_card")
        val inputCard: InputCard?,
        @SerializedName("hand_off")
        val canHandOff: Boolean?,
        @SerializedName("handoff_config")
        val handOffConfiguration: HandOffConfiguration?,
        @SerializedName("typing_delay")
        val typingDelay: Long?,
        @SerializedName("version")
        val version: Int?,
        // items are kept untyped
        @SerializedName("suggestions")
        val suggestions: List<Any>?,
        @SerializedName("operation_user")
        val operationUser: JsonElement?,
        @SerializedName("card_data") // card_data object
        val cardData: CardData?,
        @SerializedName("skippable")
        val isSkippable: Boolean?,
        @SerializedName("action")
        val action: String?,
        @SerializedName("form_msg")
        val isFormMessage: Boolean?,
        @SerializedName("campaign_suggestions")
        val campaignSuggestions: List<String>?,
        @SerializedName("hide_input")
        val hideInput: Boolean?,
        @SerializedName("resource_type")
        val resourceType: String?,
        @SerializedName("creator")
        val creator: User?,
        @SerializedName("last_modifier") val lastModifier: User?,
        @SerializedName("title") val resourceTitle: String?,
        @SerializedName("behaviour") val behaviour: String?,
        @SerializedName("last_modified_time") val lastModifiedTime: Long?,
        @SerializedName("created_time") val createdTime: Long?,
        @SerializedName("user_list") val userList: JsonElement?,
        @SerializedName("mode") val mode: String?,
        @SerializedName("allow_typing") val allowTyping: Boolean?,
        @SerializedName("id") val resourceId: String?,
        @SerializedName("field_name") val fieldName: String?,
        @SerializedName("meta_type") val metaType: ContentModerationType?

    ) {

        // type of the content moderation
        enum class ContentModerationType {
            /**
             * These three map the meta_type strings for content moderation. Any other meta_type
             * string leaves metaType without one of these constants.
             */
            @SerializedName("content_moderation_warning")
            ContentModerationWaring,
            @SerializedName("content_moderation_close")
            ContentModerationClose,
            @SerializedName("content_moderation_block")
            ContentModerationBlock
        }

        // Unlike Message, its fields are var, so a DisplayCard instance can be changed in place
        // after decoding. type reuses MessageType to name the display widget the card belongs to.
        data class DisplayCard(
            @SerializedName("image") var image: String?,
            @SerializedName("image_position") var imagePosition: ImagePosition?,
            @SerializedName("type") var type: MessageType?,
            @SerializedName("elements") var elements: List<Element>?,
            @SerializedName("links") var links: List<Link>?,
            @SerializedName("actions") var actions: List<Action>?,
            @SerializedName("url") var url: String?,
            @SerializedName("description") var description: String?,
            @SerializedName("articles") var articles: List<Any>?,
            @SerializedName("validate") var validation: InputValidation?,
            @SerializedName("hide_label") var isHideLabel: Boolean?,
            @SerializedName("title") var title: String?,
            @SerializedName("subtitle") var subTitle: String?,
            @SerializedName("phrases") var phrases: List<Phrase>?,
            @SerializedName("link_info") var linkInfo: LinkInfo?
        ) {
            /**
             * One entry of a product or carousel style card, each with its own optional action
             * list.
             */
            data class Element(
                @SerializedName("id") var id: String?,
                @SerializedName("image") var image: String?,
                @SerializedName("title") var title: String?,
                @SerializedName("subtitle") var subTitle: String?,
                @SerializedName("actions") var actions: List<Action>?
            )

            /**
             * Only "fit" and "fill" are mapped, so imagePosition is null when the key is absent.
             */
            enum class ImagePosition {
                @SerializedName("fit")
                Fit,
                @SerializedName("fill")
                Fill
            }

            /**
             * Input validation for input widgets.
             *
             * ## [format] can be one of following.
             * - **number** - if it's a number
             * - **phoneno** - if it's a phone number
             * - **email** - if it's a email
             * - **website** - if it's a web address
             * - **name** - if it's a person's name
             * - a digits or length range rule
             *
             * ## [error] custom error message to be shown, if the format is not met.
             */
            data class InputValidation(
                @SerializedName("format") var format: String,
                @SerializedName("error") var error: String
            ) {

                /**
                 * @return - whether the input is valid for the given format.
                 */
                fun isValid(message: String): Boolean {
                    // format is matched exactly and case-sensitively. The four named checks trim
                    // characters up to ' ' first, but the range rules below test the untrimmed
                    // message. Example for "number": " 42 " trims to "42" and passes.
                    // TextUtils.isDigitsOnly returns true for an empty string, so a blank input
                    // also passes "number". For "phoneno", "+1 555-123-4567" matches the grouped
                    // form, and "12345678" matches the plain 8 to 11 digit form. matches()
                    // requires the whole trimmed text to fit the pattern.
                    return when (format) {
                        "number" -> TextUtils.isDigitsOnly(message.trim { it <= ' ' })
                        "phoneno" -> Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))")
                            .matcher(message.trim { it <= ' ' }).matches()
                        "name" -> true // accept whatever is passed
                        "email" -> Patterns.EMAIL_ADDRESS.matcher(message.trim { it <= ' ' }).matches()
                        "website" -> Patterns.WEB_URL.matcher(message.trim { it <= ' ' }).matches()
                        else -> {

                            // validate digits range {x} {x-y}
                            RangeRule(RangeRule.DIGITS).run {
                                // run makes the RangeRule the receiver, so matches and group refer
                                // to that rule. Returning null when the format does not fit lets
                                // the elvis fall through to the length rule. A true or false
                                // result stops the chain there.
                                if (matches(format)) {
                                    // The limits are inclusive. For example, a format whose
                                    // captured range is "3-5" gives 3..5, so "12345" passes, "12"
                                    // fails, and " 123" fails because the leading space is not a
                                    // digit.
                                    val limits = parseLimits(group(1))
                                    // all digits and inside the given digits range
                                    TextUtils.isDigitsOnly(message)
                                            && message.length in limits.first..limits.second
                                } else null
                            } ?:

                            // validate length range {x} {x-y}
                            RangeRule(RangeRule.LENGTH).run {
                                // This is reached only when the digits rule did not match the
                                // format. If neither rule matches, the trailing true accepts any
                                // message.
                                if (matches(format)) {
                                    // Length counts every character, including spaces. A range of
                                    // "10" gives 0..10, so an 11 character message fails while the
                                    // empty string passes.
                                    val limits = parseLimits(group(1))
                                    // inside the given length range
                                    message.length in limits.first..limits.second
                                } else null
                            } ?: true // all other cases are valid
                        }
                    }
                }

                /**
                 * @param limitRange range to parse. Expected variation according to the user input can be
                 * - x     -> 0 .. x
                 * - x-y   -> x .. y
                 */
                private fun parseLimits(limitRange: String): Pair<Int, Int> {
                    // A range without a dash becomes a zero-based range. For example, "8" gives
                    // 0..8.
                    return if (!limitRange.contains("-")) Pair(0, Formats.parseInt(limitRange))
                    else limitRange.split("-").dropLastWhile { it.isEmpty() }.run {
                        // Only the first two pieces are read, so "2-6" gives 2..6 and "1-2-3"
                        // gives 1..2. The pieces are trimmed, so "2 - 6" works too. Trailing empty
                        // pieces are dropped before indexing, which means a range such as "3-"
                        // leaves fewer than two pieces and this[1] has none to read.
                        Pair(Formats.parseInt(this[0].trim { it <= ' ' }), Formats.parseInt(this[1].trim { it <= ' ' }))
                    }
                }
            }

            /**
             * name, type, link and clientActionName are all optional strings. Which of them matter
             * depends on the action type given by the server.
             */
            data class Action(
                @SerializedName("label") var label: String?,
                @SerializedName("name") var name: String?,
                @SerializedName("type") var type: String?,
                @SerializedName("link") var link: String?,
                @SerializedName("clientaction_name") var clientActionName: String?
            )

            /**
             * Data for one entry of the links display widget: its text, target URL and icon.
             */
            data class Link(
                @SerializedName("text") var text: String?,
                @SerializedName("url") var url: String?,
                @SerializedName("icon") var icon: String?
            )

            /**
             * Holds the preview metadata of a shared link: thumbnail, title, favicon and provider.
             */
            data class LinkInfo (
                @SerializedName("thumbnail_url") var thumbnailUrl: String?,
                @SerializedName("title") var title: String?,
                @SerializedName("favicon_link") var favIconLink: String?,
                @SerializedName("provider_url") var providerUrl: String?,
                @SerializedName("provider_name") var providerName: String?,
                @SerializedName("url") var url: String?
            )

            /**
             * One suggested phrase, with only its text taken from the payload.
             */
            data class Phrase(@SerializedName("text") var text: String?)
        }

        // Describes the input widget the user must answer. type selects the widget, and the
        // remaining fields apply only to some widgets, as the inline comments group them.
        // maximumSelection, minimumSelection and values are non-nullable, so Kotlin callers must
        // always supply them. options and timeSlots stay raw JsonElement, so each widget parses
        // its own shape.
        data class InputCard(
            @SerializedName("placeholder") var placeholder: String?,
            @SerializedName("type") var type: MessageType?,
            @SerializedName("error") var error: List<String>?,
            @SerializedName("options") var options: JsonElement?,
            @SerializedName("level") var level: Int?,
            // selection widget props
            @SerializedName("max_selection")  var maximumSelection: Int,
            @SerializedName("min_selection")  var minimumSelection: Int,
            @SerializedName("time") var isTime: Boolean?,
            @SerializedName("tz") var isTimeZone: Boolean?,
            @SerializedName("to") var to: String?,
            @SerializedName("from") var from: String?,
            @SerializedName("format") var format: String?,
            @SerializedName("timeformat") var timeFormat: String?,
            @SerializedName("slots") var timeSlots: JsonElement?,
            @SerializedName("values") var values: List<Any>,
            // location input widget
            @SerializedName("radius") var radius: String?,
            @SerializedName("label") var label: String?,
            @SerializedName("lat") var latitude: String?,
            @SerializedName("lng") var longitude: String?,
            @SerializedName("value") var value: String?,
            @SerializedName("country_code") var countryCode: String?,
            @SerializedName("multiple") var isMultiple: Boolean?,
            @SerializedName("select_label") var selectLabel: String?
        )

        // card_data object; its content is described by the `type` property.
        data class CardData(
            @SerializedName("type") var type: String?,
            @SerializedName("value") var value: Value?
        ) {
            // Holds the payload fields for image and location cards. Latitude and longitude arrive
            // as strings, so a reader must convert them before any arithmetic.
            data class Value(
                @SerializedName("image") var image: String?,
                @SerializedName("lat") var latitude: String?,
                @SerializedName("lng") var longitude: String?,
                @SerializedName("state") var state: String?,
                @SerializedName("street") var street: String?
            )
        }

        // Both texts are non-nullable Strings, so Kotlin code creating one must provide both.
        data class HandOffConfiguration(
            @SerializedName("text") var text: String,
            @SerializedName("ack") var acknowledgement: String
        )

        // Extensions declared in a companion need that companion in scope, or an import of the
        // function, when used from Kotlin. @JvmStatic exposes it to Java as a static method that
        // takes the Meta as its first argument.
        companion object {

            @JvmStatic
            fun Meta.withFormMessage(value: Boolean): Meta {
                // copy keeps every other field. Setting isFormMessage to true is one of the two
                // conditions Message.canHandOff checks.
                return copy(isFormMessage = value)
            }

        }

    }

    // The time field is a String here, unlike the Long times on Message. userList is typed as a
    // single User, not a list.
    data class InfoMessage(
        @SerializedName("message") var message: String?,
        @SerializedName("mode") var mode: String?,
        @SerializedName("time") var time: String?,
        @SerializedName("user_list") var userList: User?,
        @SerializedName("operation_user") var operationUser: User?,
        @SerializedName("transfer_to") var transferTo: User?,
    ) {

        /**
         * value holds the raw mode string for each kind of event. Strings must be compared
         * exactly, and BotTransferMissed is lowercase unlike the rest. MissedChat and ChatMissed
         * are separate constants with different strings.
         */
        enum class InfoMessageType(val value: String) {
            AddSupportRepresentative("ADDSUPPORTREP"),
            AcceptTransfer("ACCEPT_TRANSFER"),
            AcceptForward("ACCEPT_FORWARD"),
            ForwardSupport("FORWARD_SUPPORT"),
            JoinSupport("JOIN_SUPPORT"),
            ReOpen("REOPEN"),
            EndChat("END_CHAT"),
            MissedChat("MISSED_CHAT"),
            ChatMissed("CHAT_MISSED"),
            BotTransferMissed("bot_transfer_missed"),
            ChatMonitorJoin("CHATMONITOR_JOIN"),
            Transfer("TRANSFER")
        }
    }

    // Only "trigger" is mapped, so Message.mode is either Trigger or null.
    enum class MessageMode {
        @SerializedName("trigger")
        Trigger
    }

    enum class Position {
        Top,
        Bottom
    }

    // Each helper returns a new Message and leaves the receiver untouched. Because copy only
    // carries constructor properties, the result always has cachedText reset to null.
    companion object {

        /**
         * The new attachment replaces the old one as a whole; fields of the old attachment are not
         * merged in.
         */
        @JvmStatic
        fun Message.withAttachment(attachment: Attachment): Message {
            return copy(attachment = attachment)
        }

        fun Message.withInfoMessage(infoMessage: InfoMessage): Message {
            return copy(infoMessage = infoMessage)
        }

        /**
         * As with the other helpers, the supplied Meta replaces the old one entirely.
         */
        @JvmStatic
        fun Message.withMeta(meta: Meta): Message {
            return copy(meta = meta)
        }

        /**
         * Status changes go through copy, so any holder of the old instance still sees the
         * previous status.
         */
        @JvmStatic
        fun Message.withStatus(status: MessageStatus): Message {
            return copy(status = status)
        }

        /**
         * Setting the bot flag changes isBotMessageWithType, which requires isBot to be true.
         */
        @JvmStatic
        fun Message.withBot(value: Boolean): Message {
            return copy(isBot = value)
        }

        /**
         * Builds a plain message from numeric ids and times, leaving attachment, meta, responded
         * message and extras at their defaults.
         */
        fun createMessage(
            acknowledgementKey: String?,
            conversationId: String?,
            chatId : String,
            messageType: MessageType,
            status: MessageStatus,
            messageId: Long,
            uniqueID: String,
            message: String?,
            serverTime: Long,
            clientTime: Long,
            sender: String?,
            displayName: String?
        ): Message {
            // The numeric id becomes its decimal string. For example, 42L gives id "42".
            // displayName fills both senderName and displayName, and isBot stays false.
            return Message (
                acknowledgementKey = acknowledgementKey,
                conversationId = conversationId,
                chatId = chatId,
                messageType = messageType,
                status = status,
                id = messageId.toString(),
                uniqueID = uniqueID,
                message = message,
                serverTime = serverTime,
                clientTime = clientTime,
                sender = sender,
                senderName = displayName,
                displayName = displayName
            )
        }

        /**
         * Works like createMessage, except that it also sets meta. Here acknowledgementKey is
         * non-nullable, unlike in createMessage.
         */
        fun createMessageWithMeta(
            acknowledgementKey: String,
            conversationId: String?,
            chatId : String,
            messageType: MessageType,
            status: MessageStatus,
            messageId: Long,
            uniqueID: String,
            message: String?,
            serverTime: Long,
            clientTime: Long,
            sender: String?,
            displayName: String?,
            meta: Meta?
        ): Message {
            // Every other field, including isBot and attachment, keeps its constructor default.
            return Message (
                acknowledgementKey = acknowledgementKey,
                conversationId = conversationId,
                chatId = chatId,
                messageType = messageType,
                status = status,
                id = messageId.toString(),
                uniqueID = uniqueID,
                message = message,
                serverTime = serverTime,
                clientTime = clientTime,
                sender = sender,
                senderName = displayName,
                displayName = displayName,
                meta = meta
            )

        }

        /**
         * Works like createMessage, except that it records the message being answered, and
         * acknowledgementKey must be non-null.
         */
        fun createMessageWithResponse(
            acknowledgementKey: String,
            conversationId: String?,
            chatId : String,
            messageType: MessageType,
            status: MessageStatus,
            messageId: Long,
            uniqueID: String,
            message: String?,
            serverTime: Long,
            clientTime: Long,
            sender: String?,
            displayName: String?,
            respondedMessage: RespondedMessage?
        ): Message {
            // The id is converted to a string the same way as in the other factories, so ids from
            // all three match in format.
            return Message (
                acknowledgementKey = acknowledgementKey,
                conversationId = conversationId,
                chatId = chatId,
                messageType = messageType,
                status = status,
                id = messageId.toString(),
                uniqueID = uniqueID,
                message = message,
                serverTime = serverTime,
                clientTime = clientTime,
                sender = sender,
                senderName = displayName,
                displayName = displayName,
                respondedMessage = respondedMessage
            )
        }

    }

    // Worked out from meta on every read rather than stored, so copies with a different meta give
    // a new answer.
    val canHandOff : Boolean
        get() {
            // A missing meta falls to the elvis and yields false.
            return meta?.run {
                // isFormMessage must be exactly true, so null counts as false. suggestions only
                // has to be non-null, so an empty list still counts. For example, isFormMessage
                // true with suggestions of [] gives true.
                isFormMessage == true && suggestions != null
            } ?: false
        }

    // True only for bot messages whose meta has an input card naming a widget type.
    val isBotMessageWithType : Boolean
        get() {
            // The elvis binds tighter than &&, so a missing meta gives isBot && false. When isBot
            // is false the meta is never read.
            return isBot && meta?.run {
                // Only the presence of a type matters; a Text type would pass as well as a widget
                // type.
                inputCard?.type != null
            } ?: false
        }

    // Prefers cachedText, then whatever Formats.formatTime returns for clientTime, then the empty
    // string. clientTime is -1 when it was never set.
    val formattedTime: String
        get() = cachedText ?: Formats.formatTime(clientTime) ?: ""

    // value is typed Any, so Gson builds generic objects for it, such as strings, numbers, maps or
    // lists, rather than Value. Readers must check its runtime type. @JvmOverloads gives Java
    // constructors taking zero to three arguments.
    data class RespondedMessage @JvmOverloads constructor(
        @SerializedName("type") val type: MessageType? = null,
        @SerializedName("value") val value: Any? = null,
        @SerializedName("id") val id: String? = null
    ) {

        /**
         * Describes one chosen option of a widget answer as a value and label pair.
         */
        data class Value(
            @SerializedName("value") val value: String? = null,
            @SerializedName("label") val label: String? = null
        ) {
            // a value without a value is never equal to another one
            override fun equals(other: Any?): Boolean {
                // Equality needs a non-null value plus equal value and label. For example,
                // ("1","One") equals ("1","One"), but ("1","One") differs from ("1",null). List
                // lookups such as contains or indexOf use this rule.
                return other is Value && value != null && value == other.value && label == other.label
            }

            companion object {
                @JvmStatic
                fun List<Value>.toValueStrings(): List<String> {
                    // Keeps only entries with a label and returns the labels in order. For
                    // example, [("1","A"), ("2",null), ("3","C")] gives ["A","C"].
                    return filter { it.label != null }.map { it.label ?: "" }
                }
            }
        }
    }

    // When reading, Gson takes the id from "id" or "lsuid" and the image key from "image_file_key"
    // or "image_fkey". When writing, it always uses the first name.
    data class User(
        @SerializedName("name") var name: String?,
        @SerializedName(value = "id", alternate = ["lsuid"]) var id: String?,
        @SerializedName(value = "image_file_key", alternate = ["image_fkey"]) var imageFileKey: String?
    )

    // Holds local file and media data used around uploads and playback. The getter names are
    // overridden for Java as getFilePath and getFormattedDuration. mediaDuration stays at -1 and
    // localFileSize at 0 until they are set.
    data class Extras(

        // ATTACHMENT //
        @SerializedName("local_file_path")
        @get:JvmName("getFilePath") val localFilePath: String? = null,
        @SerializedName("local_file_name")        // upload related
        val localFileName: String? = null,
        @SerializedName("local_file_size")
        val localFileSize: Long = 0L,
        @SerializedName("media_duration")
        val mediaDuration: Long = -1L,         // for audio/video message this holds the media duration
        @SerializedName("media_duration_text")
        @get:JvmName("getFormattedDuration") val mediaDurationText: String? = null, // text for audio/video media duration

        // used to identify the upload file type
        @SerializedName("upload_file_type")
        val uploadFileType: UploadFileType? = null,

        @SerializedName("is_trigger_chat_invite")
        val isTriggerChatInvite: Boolean? = null
    )
}
