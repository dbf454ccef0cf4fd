package com.dorsavel.sdks.tracking.internal.network

internal interface HttpTransport {
    suspend fun execute(request: HttpRequest): HttpResponse

    /**
     * Does nothing by default, so implementations need not override it.
     */
    fun shutdown() {}
}
