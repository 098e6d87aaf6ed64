/*
 * An optional transport capability, which ApiClient requires for authenticated binary downloads.
 */
package cn.pririvo.aitutor.service

import java.io.IOException

interface BinaryTransport { @Throws(IOException::class) fun download(request: ApiRequest): BinaryResponse }
