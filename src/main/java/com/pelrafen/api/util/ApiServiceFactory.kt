package com.pelrafen.api.util

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Makes the Retrofit services of a server at url: bodies as JSON, as XML, or as they are (ResponseBody). Every
 * request carries authHeader as its Authorization, unless it is empty.
 */
class ApiServiceFactory(val url: HttpUrl, val authHeader: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(Constants.Timeouts.RestApi.Connect, TimeUnit.SECONDS)
        .readTimeout(Constants.Timeouts.RestApi.Read, TimeUnit.SECONDS)
        .writeTimeout(Constants.Timeouts.RestApi.Write, TimeUnit.SECONDS)
        .addInterceptor {
            val request = it.request()
            it.proceed(if (authHeader.isEmpty()) request else request.newBuilder().header("Authorization", authHeader).build())
        }
        .build()

    fun <T> createJsonService(service: Class<T>): T = create(service, GsonConverterFactory.create())

    fun <T> createXmlService(service: Class<T>): T =
        create(service, SimpleXmlConverterFactory.createNonStrict(Persister(AnnotationStrategy())))

    fun <T> createSimpleService(service: Class<T>): T = create(service, null)

    private fun <T> create(service: Class<T>, converter: Converter.Factory?): T =
        Retrofit.Builder()
            .baseUrl(if (url.encodedPath.endsWith("/")) url else url.newBuilder().addPathSegment("").build())
            .client(http)
            .apply { if (converter != null) addConverterFactory(converter) }
            .build()
            .create(service)
}
