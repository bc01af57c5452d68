/*
 * Pairs an image URL with the density that tags the decoded bitmap.
 */
package io.selmelor.wovnkt.image2

import java.net.URL

class ImageRequest(
    val url: URL,
    val density: Int
)
