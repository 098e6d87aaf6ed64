package cn.pririvo.aitutor.service

/** Sends one request to the service and returns its status and body. */
interface HttpTransport {
    fun execute(request: ApiRequest): ApiResponse
}
