/*
 * Declares the Retrofit services of an Intellect server and the Simple XML classes for its XML
 * answers. Methods returning Response hand the status to the caller, as IntellectArming does with
 * isSuccessful. Methods returning a body or a parsed type throw on a failed status, and versionRaw
 * keeps the Response for its Date header. The XML classes are strict=false, so unknown elements
 * are skipped, and optional parts keep their field defaults when they are absent.
 */
package com.pelrafen.api.intellect

import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.intellect.Entity
import com.pelrafen.model.intellect.IntellectAction
import com.pelrafen.model.intellect.IntellectDateTime
import com.pelrafen.model.intellect.IntellectEvent
import com.pelrafen.model.intellect.PersonDetail
import com.pelrafen.model.intellect.map.Floor
import com.pelrafen.model.push.PushClear
import com.pelrafen.model.push.PushRegistration
import com.pelrafen.model.push.PushSnooze
import com.pelrafen.model.push.PushTest
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The Retrofit services of an Intellect server. Each route is named "<service>/<method>" after its method; arguments
 * travel as query parameters of the same names, times as IntellectDateTime text.
 */
interface IntellectApi {

    interface Configuration {
        @GET("Configuration/objects")
        suspend fun objects(): List<Entity>

        @GET("Configuration/persons")
        suspend fun persons(): List<PersonItem>

        /** The server's version as text; its Date header is the server's clock. */
        @GET("Configuration/versionRaw")
        suspend fun versionRaw(): Response<ResponseBody>

        @GET("Configuration/favicon")
        suspend fun favicon(): ResponseBody

        @GET("Configuration/plans")
        suspend fun plans(): List<Floor>
    }

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor.
     */
    class PersonItem(val person: PersonDetail = PersonDetail())

    interface Actions {
        /**
         * Returns a Response so the caller reads the status, and IntellectArming passes ARM or
         * DISARM with an empty extra.
         */
        @POST("Actions/executeAction")
        suspend fun executeAction(@Query("objectId") objectId: String, @Query("action") action: String, @Query("extra") extra: String): Response<ResponseBody>

        @GET("Actions/objectActions")
        suspend fun objectActions(@Query("objectId") objectId: String): List<IntellectAction>

        /** Whether each armable object is armed, by object id. */
        @GET("Actions/armStates")
        suspend fun armStates(): Map<String, Boolean>
    }

    interface Barcode {
        /**
         * Returns the raw Response and leaves the status to the caller.
         */
        @POST("Barcode/send")
        suspend fun send(@Query("code") code: String, @Query("tags") tags: String): Response<ResponseBody>
    }

    interface Events {
        /**
         * objectId and type narrow the results, and IntellectEvents passes empty strings to ask
         * for all events.
         */
        @GET("Events/events")
        suspend fun events(
            @Query("from") from: IntellectDateTime,
            @Query("to") to: IntellectDateTime,
            @Query("offset") offset: Int,
            @Query("count") count: Int,
            @Query("objectId") objectId: String,
            @Query("type") type: String,
        ): List<IntellectEvent>
    }

    interface Archive {
        /**
         * limit and offset page through the intervals, and Intervals.more says whether more remain
         * past this page.
         */
        @GET("Archive/intervals")
        suspend fun intervals(
            @Query("camId") camId: String,
            @Query("from") from: IntellectDateTime,
            @Query("to") to: IntellectDateTime,
            @Query("limit") limit: Int,
            @Query("offset") offset: Int,
            @Query("threshold") threshold: Long,
        ): Intervals

        @GET("Archive/depth")
        suspend fun depth(@Query("camId") camId: String): Depth

        @GET("Archive/frameLive")
        suspend fun frameLive(@Query("camId") camId: String, @Query("height") height: Int): ResponseBody

        /**
         * The body is the frame image, and a null bounds leaves the parameter out, since Retrofit
         * skips null query values.
         */
        @GET("Archive/frameArchive")
        suspend fun frameArchive(
            @Query("camId") camId: String,
            @Query("time") time: IntellectDateTime,
            @Query("height") height: Int,
            @Query("bounds") bounds: String?,
        ): ResponseBody
    }

    interface TelemetryIntl {
        /**
         * Returns nothing, so a failed status shows up only as an exception.
         */
        @POST("TelemetryIntl/move")
        suspend fun move(@Query("telemetryId") telemetryId: String, @Query("action") action: String, @Query("mode") mode: String, @Query("value") value: Float)

        @GET("TelemetryIntl/presets")
        suspend fun presets(@Query("telemetryId") telemetryId: String): Presets

        @POST("TelemetryIntl/presetGo")
        suspend fun presetGo(@Query("telemetryId") telemetryId: String, @Query("presetId") presetId: Int)
    }

    interface Audio {
        /**
         * Streaming keeps Retrofit from buffering the whole body, so AudioChunks can read it as it
         * arrives.
         */
        @Streaming
        @GET("Audio/live")
        suspend fun live(@Query("micId") micId: String): ResponseBody

        @Streaming
        @GET("Audio/archive")
        suspend fun archive(@Query("micId") micId: String, @Query("from") from: IntellectDateTime, @Query("to") to: IntellectDateTime): ResponseBody

        /**
         * The audio goes as the request body, and type comes from AudioTypedOutput.type.
         */
        @POST("Audio/out")
        suspend fun out(@Query("speakerId") speakerId: String, @Query("type") type: String, @Body data: RequestBody): ResponseBody

        @POST("Audio/stop")
        suspend fun stop(@Query("micId") micId: String)
    }

    interface PushNotifications {
        @POST("PushNotifications/register")
        suspend fun register(@Body body: PushRegistration)

        @POST("PushNotifications/unregister")
        suspend fun unregister(@Query("deviceId") deviceId: String)

        @POST("PushNotifications/test")
        suspend fun test(@Body body: PushTest)

        @POST("PushNotifications/clear")
        suspend fun clear(@Body body: PushClear)

        @POST("PushNotifications/snooze")
        suspend fun snooze(@Body body: PushSnooze)
    }

    interface BuildingPlanMedia {
        @GET("BuildingPlanMedia/image")
        suspend fun image(@Query("planId") planId: String): ResponseBody
    }

    /** <intervals more="false"><interval from=".." to=".."/>...</intervals> */
    @Root(name = "intervals", strict = false)
    class Intervals {
        /**
         * An absent more stays false, so isComplete() reports true.
         */
        @field:Attribute(required = false)
        var more: Boolean = false

        /**
         * inline = true reads the interval elements directly under the root, with no wrapping list
         * element.
         */
        @field:ElementList(entry = "interval", inline = true, required = false)
        var interval: MutableList<Record> = mutableListOf()

        fun intervalsAsTimeIntervals() = interval.map {
            // Each from and to text is parsed by IntellectDateTime and taken as dateUtc, so a
            // record from A to B becomes TimeInterval.create(A, B).
            TimeInterval.create(IntellectDateTime(it.from).dateUtc, IntellectDateTime(it.to).dateUtc)
        }

        fun isComplete() = !more
    }

    @Root(strict = false)
    class Record {
        /**
         * Required, since Attribute defaults to required = true: a record without from or to fails
         * the parse.
         */
        @field:Attribute
        var from: String = ""

        @field:Attribute
        var to: String = ""
    }

    /** <depth><count>1</count><record from=".." to=".."/></depth> */
    @Root(name = "depth", strict = false)
    class Depth {
        /**
         * Stays 0 when the count element is absent.
         */
        @field:Element(required = false)
        var count: Int = 0

        /**
         * Stays null, not empty, when no record element comes.
         */
        @field:ElementList(entry = "record", inline = true, required = false)
        var record: MutableList<Record>? = null
    }

    /** <presets><preset id="1" label=".."/>...</presets> */
    @Root(name = "presets", strict = false)
    class Presets {
        @field:ElementList(entry = "preset", inline = true, required = false)
        var preset: MutableList<Preset> = mutableListOf()
    }

    @Root(strict = false)
    class Preset {
        /**
         * A preset without id fails the parse, and one without label keeps the empty label.
         */
        @field:Attribute
        var id: Int = 0

        @field:Attribute(required = false)
        var label: String = ""
    }
}
